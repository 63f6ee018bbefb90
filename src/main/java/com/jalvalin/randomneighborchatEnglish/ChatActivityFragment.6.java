package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiImageView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import unnamed.NetworkRequest;
import unnamed.NetworkSingleton;
import unnamed.ImageStrategy;
import unnamed.RetryPolicy;
import unnamed.PostStringRequest;
import unnamed.JsonArray;
import unnamed.JsonRequest;
import unnamed.JsonObject;
import unnamed.ImageOptions;
import unnamed.RequestQueue;
import unnamed.Response;
import unnamed.NetworkError;
import unnamed.RoomPopup;
import unnamed.ImageRequestManager;
import unnamed.ContextCompat;
import unnamed.Emoji;
import unnamed.OnEmojiPopupClickListener;
import unnamed.OnEmojiClickListener;
import unnamed.OnEmojiPopupShownListener;
import unnamed.OnSoftKeyboardOpenListener;
import unnamed.OnEmojiPopupDismissListener;
import unnamed.OnSoftKeyboardCloseListener;

public class ChatActivityFragment extends AppCompatActivity implements MessagesFragment.OnFragmentInteractionListener,View.OnClickListener {
    public MediaRecorder mediaRecorder = null;
    public boolean isRecording = false;
    public  Context appContext;
    public int versionCode = 0;
    public String partnerName,partnerEmail,partnerGender,partnerAge,callerName,latitude;
    public ProgressDialog uploadDialog;
    public Button sendButton;
    public EmojiEditText messageInput;
    public LinearLayout backgroundLayout;
    public RoomPopup adapter;
    public TextView headerTextView,overlayText,statusView;
    public com.vanniktech.emoji.a emojiPopup;

    public int maxAttempts = 100;
    public int avatarSize = 250;
    public int dialogWidth = 500;
    public ProgressDialog blockProgressDialog;
    public FrameLayout mediaFrameLayout;

    public boolean isEmojiShown = false;

    /**
     * Shows a non-cancelable progress dialog and fetches the partner's picture as base64. It
     * writes the picture to the app's external pictures directory and records the path through
     * DataProvider. It then requests the partner's SUB_STATUS and builds the profile dialog from
     * the name, picture, gender, age and status.
     */
    public final void showProfileDialog(final String send) {



        // Not cancelable, so the dialog stays up until the code dismisses it.
        uploadDialog = new ProgressDialog(ChatActivityFragment.this);
        uploadDialog.setTitle(getResources().getString(R.string.gettingMyFriendInformation));
        uploadDialog.setMessage(getResources().getString(R.string.CA_waiting));
        uploadDialog.setCancelable(false);
        uploadDialog.setIndeterminate(true);
        uploadDialog.show();

        RequestQueue requestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        String url = "https://chat-backend.example/gcm_server_php/get_profile_pic_man.php?destemail=" + Uri.encode(partnerEmail);
        // method 0 = GET
        NetworkRequest<String> sr = new PostStringRequest(0, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if ((ChatActivityFragment.getProgressDialog(ChatActivityFragment.this) != null) && (ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).isShowing()))
                    ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).dismiss();

                File imgFile;
                String jsMessage;
                byte[] decodedString;
                FileOutputStream fos;
                try {

                    // A null body and an empty body are both treated as "no picture".
                    if (response == null) {
                        ChatActivityFragment.showProfilePicError(ChatActivityFragment.this);
                        return;
                    } else if (TextUtils.isEmpty(response)) {
                        ChatActivityFragment.showProfilePicError(ChatActivityFragment.this);
                        return;
                    }

                    // The body may carry text before the JSON array, so everything from the first
                    // '[' on is kept. With no '[' at all, indexOf returns -1 and substring(-1)
                    // throws StringIndexOutOfBoundsException. The catch below turns that into the
                    // retry toast.
                    jsMessage = response.substring(response.indexOf("["));

                    JsonArray jsonArray = new JsonArray(jsMessage);


                    // Only the first element of the array is used. An empty array throws and ends
                    // in the retry toast.
                    jsMessage = jsonArray.getJsonObject(0).getString("image_base64");


                    // A value of zero or one character counts as no picture.
                    if (jsMessage.length() > 1) {


                        // The file name comes from partnerEmail.hashCode(), so the same partner
                        // always maps to the same file and each download overwrites it. For
                        // example, the email "a" has hash 97, giving ProfilePic97.jpg. A negative
                        // hash keeps its minus sign in the name.
                        imgFile = new File(ChatActivityFragment.getAppContext(ChatActivityFragment.this).getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/ProfilePic" + partnerEmail.hashCode() + ".jpg");


                        // DEFAULT tolerates line breaks in the encoded text. Malformed base64
                        // throws IllegalArgumentException, which the catch below handles.
                        decodedString = Base64.decode(jsMessage, Base64.DEFAULT);
                        fos = new FileOutputStream(imgFile);
                        fos.write(decodedString);
                        fos.close();
                    } else {
                        ChatActivityFragment.showProfilePicError(ChatActivityFragment.this);
                        return;
                    }

                } catch (Exception ex) {
                    // Any failure while parsing, decoding or writing ends here, before the content
                    // provider is touched. So the row written below only ever points at a file
                    // whose write and close completed.
                    Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                    return;
                }



                // Any failure between here and queuing the status request is swallowed by the
                // outer catch with no toast. The first progress dialog has already been dismissed
                // by then.
                try {
                    ChatActivityFragment.loadProfileImage(ChatActivityFragment.this, imgFile.getAbsolutePath(), maxAttempts, maxAttempts);
                    // The existing row is deleted before inserting, which keeps this path at one
                    // row per useremail. The email is bound as a selection argument, so it needs
                    // no quoting.
                    getContentResolver().delete(DataProvider.profilePicUri, "useremail = ? ", new String[]{partnerEmail});
                    // The 2 is only an initial capacity; the four puts below still succeed.
                    ContentValues cv = new ContentValues(2);
                    cv.put("useremail", partnerEmail);
                    cv.put("picpath", imgFile.getAbsolutePath());
                    // Width and height both take maxAttempts, which is 100 from the field
                    // initializer.
                    cv.put("picwidth", maxAttempts);
                    cv.put("picheight", maxAttempts);

                    ChatActivityFragment.getAppContext(ChatActivityFragment.this).getContentResolver().insert(DataProvider.profilePicUri, cv);

                    // Copy of the picture file captured by the click listener and the image load
                    // inside the status callback.
                    final File finalImgFile = imgFile;


                    ChatActivityFragment.setProgressDialog(ChatActivityFragment.this, new ProgressDialog(ChatActivityFragment.this));
                    ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).setTitle(getResources().getString(R.string.gettingMyFriendInformation));
                    ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).setMessage(getResources().getString(R.string.CA_waiting));
                    ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).setCancelable(false);
                    ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).setIndeterminate(true);
                    ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).show();

                    RequestQueue requestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
                    String url = "https://chat-backend.example/gcm_server_php/getSubStatus_vol.php";




                    final HashMap<String, String> params = new HashMap<String, String>();
                    // The status lookup is keyed by partnerEmail, the same key used for the
                    // picture row.
                    params.put("sub_email", partnerEmail);

                    // method 1 = POST
                    JsonRequest jsonRequest = new JsonRequest(1, url, new JsonObject(params), new Response.Listener<JsonObject>() {
                        @Override
                        public void onResponse(JsonObject response) {

                            if ((ChatActivityFragment.getProgressDialog(ChatActivityFragment.this) != null) && (ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).isShowing()))
                                ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).dismiss();

                            if (!TextUtils.isEmpty(response.toString())) {


                                try {
                                    final String SUB_STATUS = response.getString("SUB_STATUS");


                                    if ((ChatActivityFragment.getProgressDialog(ChatActivityFragment.this) != null) && (ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).isShowing()))
                                        ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).dismiss();

                                    final Dialog d = new Dialog(ChatActivityFragment.this);
                                    d.setTitle(partnerName);
                                    // requestWindowFeature must run before setContentView below,
                                    // or Android throws. With the title bar removed, the setTitle
                                    // value is not shown; the name comes from tv instead.
                                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);


                                    LinearLayout ll = new LinearLayout(ChatActivityFragment.this);

                                    TextView tv = new TextView(ChatActivityFragment.this);
                                    tv.setText(partnerName);
                                    tv.setWidth(dialogWidth);
                                    tv.setPadding(4, 0, 4, 10);
                                    // -1 repeats the marquee indefinitely. The marquee only
                                    // scrolls for single-line text while the view is selected,
                                    // hence the setSelected(true) below.
                                    tv.setMarqueeRepeatLimit(-1);
                                    tv.setSingleLine(true);
                                    tv.setFocusable(true);
                                    tv.setFocusableInTouchMode(true);
                                    tv.setHorizontallyScrolling(true);
                                    tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                    tv.setGravity(Gravity.CENTER);
                                    tv.setSelected(true);


                                    ll.setOrientation(LinearLayout.VERTICAL);
                                    final ImageView iv = new ImageView(ChatActivityFragment.this);

                                    iv.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View view) {
                                            try {
                                                Intent intent = new Intent();
                                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                                Uri fileUri = FileProvider.e(ChatActivityFragment.this, "com.jalvalin.randomneighborchatEnglish.fileprovider", new File(finalImgFile.getAbsolutePath()));
                                                intent.setDataAndType(fileUri, "image/*");
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                startActivity(intent);
                                            } catch (Exception ex) {
                                            }
                                        }
                                    });

                                    try {

                                        // Every fetch rewrites the file at this same path.
                                        // Skipping the memory cache means each open decodes the
                                        // file again.
                                        ImageRequestManager.with(ChatActivityFragment.this).load(finalImgFile).apply(ImageOptions.overrideSize(avatarSize, avatarSize)).apply(ImageOptions.centerCrop()).apply(ImageOptions.skipMemoryCache(true)).apply(ImageOptions.diskCacheStrategy(ImageStrategy.ALL)).into(iv);


                                    } catch (Exception ex) {
                                        // This fallback runs only if the load call throws. For a
                                        // gender other than exactly "Male" or "Female", the
                                        // ImageView stays empty.
                                        try {
                                            if (partnerGender.equals("Male"))
                                                ImageRequestManager.with(ChatActivityFragment.this).load(R.drawable.avatar_male).apply(ImageOptions.overrideSize(avatarSize, avatarSize)).apply(ImageOptions.centerCrop()).into(iv);
                                            else if (partnerGender.equals("Female"))
                                                ImageRequestManager.with(ChatActivityFragment.this).load(R.drawable.avatar_female).apply(ImageOptions.overrideSize(avatarSize, avatarSize)).apply(ImageOptions.centerCrop()).into(iv);
                                        } catch (Exception ex1) {
                                        }
                                    }

                                    ll.addView(tv);
                                    ll.addView(iv);

                                    TextView genderTv = new TextView(ChatActivityFragment.this);

                                    // Only a trimmed value equal to "Male" gets the male label.
                                    // Every other value, including an empty one, gets the female
                                    // label. The age is inserted as received, for example "(25)".
                                    if (partnerGender.trim().equals("Male"))
                                        genderTv.setText(getString(R.string.vMale) + " (" + partnerAge + ") " + getString(R.string.vYears));
                                    else
                                        genderTv.setText(getString(R.string.vFemale) + " (" + partnerAge + ") " + getString(R.string.vYears));
                                    genderTv.setWidth(dialogWidth);
                                    genderTv.setGravity(Gravity.CENTER);
                                    genderTv.setPadding(4, 0, 4, 10);
                                    ll.addView(genderTv);

                                    // A null or empty status adds no line. A failure while
                                    // re-decoding skips only this line, and the dialog is still
                                    // shown.
                                    if ((SUB_STATUS != null) && (!TextUtils.isEmpty(SUB_STATUS))) {
                                        try {
                                            TextView statusTv = new TextView(ChatActivityFragment.this);
                                            // re-decode UTF-8 text that arrived read as CP1252
                                            String finalText = new String(SUB_STATUS.getBytes("CP1252"), "UTF-8");
                                            statusTv.setText(finalText);
                                            statusTv.setWidth(dialogWidth);
                                            statusTv.setGravity(Gravity.CENTER);
                                            statusTv.setPadding(4, 0, 4, 10);
                                            statusTv.setMarqueeRepeatLimit(-1);
                                            statusTv.setSingleLine(true);
                                            statusTv.setFocusable(true);
                                            statusTv.setFocusableInTouchMode(true);
                                            statusTv.setHorizontallyScrolling(true);
                                            statusTv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                            statusTv.setGravity(Gravity.CENTER);
                                            statusTv.setSelected(true);
                                            ll.addView(statusTv);
                                        } catch (Exception ex) {
                                        }
                                    }


                                    Button dialogButton = new Button(ChatActivityFragment.this);
                                    dialogButton.setText(R.string.OK);
                                    dialogButton.setOnClickListener(new OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            d.dismiss();

                                            ChatActivityFragment.finishAfterDialog(ChatActivityFragment.this);

                                        }
                                    });
                                    ll.addView(dialogButton);

                                    ScrollView sw = new ScrollView(ChatActivityFragment.this);
                                    sw.addView(ll);

                                    d.setContentView(sw);

                                    tv.setFreezesText(true);
                                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                                    tv.setTextColor(ContextCompat.getColor(ChatActivityFragment.this, R.color.colorPrimaryDark));
                                    tv.setSelected(true);
                                    d.show();
                                } catch (Exception exSum) {
                                    // A failure anywhere while building the dialog, including
                                    // reading SUB_STATUS, lands here. The user sees the retry
                                    // toast rather than a partial dialog.
                                    Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(NetworkError error) {

                            if (ChatActivityFragment.getProgressDialog(ChatActivityFragment.this) != null)
                                ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).dismiss();

                            Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> headers = new HashMap<String, String>();
                            headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                            return headers;
                        }
                    };

                    requestQueue.add(jsonRequest);

                } catch (Exception exx) {
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(NetworkError error) {



                if ((ChatActivityFragment.getProgressDialog(ChatActivityFragment.this) != null) && (ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).isShowing()))
                    ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).dismiss();

                Toast.makeText(ChatActivityFragment.this,R.string.pleaseTryAgain,Toast.LENGTH_SHORT).show();


            }
        });

        sr.setRetryPolicy(new RetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1.0F));

        sr.setShouldCache(false);


        requestQueue.add(sr);
    }

    /**
     * Only a dialog that is currently showing is dismissed and cleared. A non-showing dialog keeps
     * its reference.
     */
    public final void dismissPendingDialog() {

        if ((blockProgressDialog != null) && (blockProgressDialog.isShowing())) {
            blockProgressDialog.dismiss();
            blockProgressDialog = null;
        }

    }




    public final void setupEmojiPopup() {
        emojiPopup = com.vanniktech.emoji.a.i.b(backgroundLayout).c(new OnEmojiPopupClickListener() {
            @Override
            public void onEmojiPopupClick(View view) {

            }
        }).d(new OnEmojiClickListener() {
            @Override
            public void onEmojiClick(EmojiImageView emojiImageView, Emoji emoji) {

            }
        }).f(new OnEmojiPopupShownListener() {
            @Override
            public void onEmojiPopupShown() {
                // This icon and the one set on dismiss stay paired: the keyboard glyph while the
                // popup is open, the emoji glyph otherwise.
                ChatActivityFragment.getEmojiButton(ChatActivityFragment.this).setImageResource(R.drawable.ic_keyboard_grey_500_36dp);
            }
        }).h(new OnSoftKeyboardOpenListener() {
            @Override
            public void onSoftKeyboardOpen(final int i) {
            }
        }).e(new OnEmojiPopupDismissListener() {
            @Override
            public void onEmojiPopupDismiss() {
                ChatActivityFragment.getEmojiButton(ChatActivityFragment.this).setImageResource(R.drawable.emoji_people);
            }
        }).g(new OnSoftKeyboardCloseListener() {
            @Override
            public void onSoftKeyboardClose() {
                ChatActivityFragment.getEmojiPopup(ChatActivityFragment.this).b();
            }
        }).a(messageInput);
    }

    /**
     * Fetches and stores the partner's picture the same way as showProfileDialog, but silently.
     * Every failure and error response is ignored, with no dialog or toast. It writes to the same
     * ProfilePic file and DataProvider row.
     */
    public final void cacheProfilePicture(String email) {
        RequestQueue requestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        String url = "https://chat-backend.example/gcm_server_php/get_profile_pic.php?destemail=" + Uri.encode(partnerEmail);


        // method 0 = GET
        PostStringRequest sr = new PostStringRequest(0, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                File imgFile;
                String jsMessage;
                byte[] decodedString;
                FileOutputStream fos;
                try {

                    // Null and empty bodies return quietly, before any file or row is touched.
                    if (response == null) return;
                    else if (TextUtils.isEmpty(response)) return;

                    jsMessage = response.substring(response.indexOf("["));

                    JsonArray jsonArray = new JsonArray(jsMessage);
                    jsMessage = jsonArray.getJsonObject(0).getString("image_base64");


                    if (jsMessage.length() > 1) {

                        imgFile = new File(ChatActivityFragment.getAppContext(ChatActivityFragment.this).getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/ProfilePic" + partnerEmail.hashCode() + ".jpg");


                        decodedString = Base64.decode(jsMessage, Base64.DEFAULT);
                        fos = new FileOutputStream(imgFile);
                        fos.write(decodedString);
                        fos.close();
                    } else return;


                    // The row is replaced only after the file has been fully written and closed.
                    ChatActivityFragment.loadProfileImage(ChatActivityFragment.this, imgFile.getAbsolutePath(), maxAttempts, maxAttempts);
                    getContentResolver().delete(DataProvider.profilePicUri, "useremail = ? ", new String[]{partnerEmail});
                    ContentValues cv = new ContentValues(2);
                    cv.put("useremail", partnerEmail);
                    cv.put("picpath", imgFile.getAbsolutePath());
                    cv.put("picwidth", maxAttempts);
                    cv.put("picheight", maxAttempts);

                    ChatActivityFragment.getAppContext(ChatActivityFragment.this).getContentResolver().insert(DataProvider.profilePicUri, cv);


                } catch (Exception ex) {
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(NetworkError error) {

            }
        });

        requestQueue.add(sr);
    }


    /**
     * Runs only when the "globalblk" flag in the private "globalblkf" preferences is true;
     * otherwise nothing is shown. The dialog cannot be cancelled, so OK, which finishes the
     * activity, is the only way out.
     */
    public final void showBannedDialog() {
        try {
            boolean isBlocked = getSharedPreferences("globalblkf", 0).getBoolean("globalblk", false);
            if (isBlocked) {
                final TextView message = new TextView(this);
                final SpannableString s = new SpannableString(getText(R.string.youBannedMessage));
                // Linkify makes the email addresses in the message tappable. LinkMovementMethod is
                // needed for those taps to register inside a plain TextView.
                Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);
                message.setText(s);
                message.setMovementMethod(LinkMovementMethod.getInstance());

                AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyDialogTheme);
                builder.setView(message).setTitle(getResources().getString(R.string.youBanned)).setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                finish();
                            }
                        });


                Dialog dialog = builder.create();
                dialog.show();
            }
        } catch (Exception ex) {
        }
    }




}

package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import unnamed.AppUtils;
import unnamed.CompatHelper;
import unnamed.ImageOptions;
import unnamed.ImageRequestManager;
import unnamed.ImageStrategy;
import unnamed.ImageTarget;
import unnamed.ImageTransition;
import unnamed.JsonArray;
import unnamed.JsonObject;
import unnamed.JsonRequest;
import unnamed.NetworkError;
import unnamed.NetworkSingleton;
import unnamed.PostStringRequest;
import unnamed.RequestQueue;
import unnamed.Response;
import unnamed.RoomManager;
import unnamed.RoomPopup;

public class ChatActivityFragment extends AppCompatActivity
        implements MessagesFragment.OnFragmentInteractionListener,
        View.OnClickListener {
    public RoomManager chatHelper;
    public String partnerName;
    public String partnerEmail;
    public String partnerAge;
    public String partnerGender;
    public String partnerAvatar;
    public String latitude;
    public String longitude;

    public String senderEmail;
    public RoomPopup adapter;
    public MediaRecorder mediaRecorder = null;
    public boolean isRecording = false;
    public int versionCode = 0;
    public AlertDialog alertDialog2;
    public int maxAttempts = 100;
    /**
     * Avatars are requested at 250 by 250 pixels and then cropped.
     */
    public int avatarSize = 250;
    /**
     * Passed to TextView.setWidth, which takes pixels, not dp.
     */
    public int dialogWidth = 500;
    public LinearLayout backgroundLayout2;
    public Dialog blockedByDialog;
    public Dialog infoDialog;
    public CopyOnWriteArrayList<String> adminEmails;
    public ProgressDialog loadingDialog2;
    public ProgressDialog blockedByCheckDialog;
    public ProgressDialog blockedPeerCheckDialog;
    public ProgressDialog uploadDialog;
    public String cameraImagePath = "";
    public TextView headerTextView;

    public Uri cameraImageUri;

    @Override
    public void onRestart() {

        super.onRestart();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the capture target saved in onSaveInstanceState, so a camera result arriving
        // after the activity is recreated can still find its file. The keys must match the ones
        // written there.
        if(savedInstanceState.containsKey("cameraImageUri")){
            cameraImageUri = Uri.parse(savedInstanceState.getString("cameraImageUri"));
        }
        if(savedInstanceState.containsKey("cameraImagePath")){
            cameraImagePath = savedInstanceState.getString("cameraImagePath");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs before the two block checks, which read partnerEmail and put partnerName into their
        // dialog text.
        loadPartnerInfo();
        checkBlockedByPeer(partnerEmail);
        checkBlockedPeer(partnerEmail);

        // When not connected, nothing else starts. The only way out of the non-cancelable dialog
        // is OK, which finishes the activity.
        if (chatHelper.isConnected()) {
            showBannedDialog();
            // The notification id is partnerEmail.hashCode(). Cancelling only removes a
            // notification that was posted with that same id.
            AppUtils.cancelNotification(getApplicationContext(), partnerEmail.hashCode());
            checkPlayServices(getApplicationContext());
            startChatSession();
        } else {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this, R.style.MyDialogTheme);

            builder.setMessage(getResources().getString(R.string.Alrt_ConnectionError))
                    .setTitle(getResources().getString(R.string.Alrt_ConnectionError_Header))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ChatActivityFragment.this.finish();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // The URI is saved only once a capture has set it. cameraImagePath starts as "", so it is
        // written on every save unless something sets it to null.
        if(cameraImageUri!=null){
            outState.putString("cameraImageUri", cameraImageUri.toString());
        }
        if(cameraImagePath!=null){
            outState.putString("cameraImagePath",cameraImagePath);
        }
    }

    @Override
    public void onStart() {
        connectSocket();
        super.onStart();
    }

    @Override
    public void onStop() {

        // Socket listeners are removed on every stop. Failures are swallowed so execution always
        // reaches super.onStop(); Android throws if an activity's onStop skips the superclass
        // call.
        try {
            adapter.off("onlineNow", onlineNowValue);
            adapter.off("offlineNow", offlineNowValue);
            adapter.off("connect");
        } catch (Exception e) {

        }
        super.onStop();

    }

    /**
     * Looks in the local provider for a row whose blockeremail is the partner. Any row means the
     * partner has blocked this user, and a non-cancelable dialog then closes the chat on OK. The
     * query runs synchronously, so the progress dialog is shown and dismissed within this one
     * call.
     */
    public final void checkBlockedByPeer(String email) {
        // Holds only "0" or "1". If the query throws, for example because of a null cursor, the
        // value stays "0" and the partner is treated as not blocking.
        String count = "0";
        if (blockedByCheckDialog != null && blockedByCheckDialog.isShowing()) {
            blockedByCheckDialog.dismiss();
        }
        blockedByCheckDialog = new ProgressDialog(ChatActivityFragment.this);
        blockedByCheckDialog.setTitle(getResources().getString(R.string.LoadingNow));
        blockedByCheckDialog.setMessage(getResources().getString(R.string.CA_waiting));
        blockedByCheckDialog.setCancelable(false);
        blockedByCheckDialog.setIndeterminate(true);
        blockedByCheckDialog.show();
        String whereCondition = "blockeremail = ? ";
        // Only the normalized email is matched, so stored rows must use the same normalized form.
        String[] selectionArgs = new String[]{AppUtils.normalizeEmail(email)};
        try {
            Cursor localCursor = getContentResolver().query(DataProvider.BLOCKER_URI, null, whereCondition, selectionArgs, null);
            if (!localCursor.moveToFirst()) {
                localCursor.close();

            } else {
                localCursor.close();
                count = "1";
            }
        } catch (Exception ex) {
        }
        if (blockedByCheckDialog != null && blockedByCheckDialog.isShowing()) {
            blockedByCheckDialog.dismiss();
        }
        try {
            if (!TextUtils.isEmpty(count)) {
                if (Integer.parseInt(count) > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivityFragment.this, R.style.MyDialogTheme);
                    builder.setMessage(partnerName + " " + getResources().getString(R.string.hasblockedYou))
                            .setTitle(getResources().getString(R.string.YouAreBlocked))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                        finish();
                                    } catch (Exception ex) {

                                    }
                                }
                            });
                    blockedByDialog = builder.create();
                    blockedByDialog.show();
                }
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Sends the status update only when pushServiceType is 1; otherwise the call does nothing. The
     * request is fire-and-forget, and both the response and any error are ignored.
     */
    public final void updateMessageStatus(String messageId, String statusCode, String twoRegIDs) {
        if (GCMIntentService.pushServiceType == 1) {
            RequestQueue queue = NetworkSingleton
                    .getInstance(getApplicationContext()).getRequestQueue();
            queue.add(new PostStringRequest(1,
                    "https://chat-server.example/gcm_server_php/updateMessageStatus.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(NetworkError networkError) {

                        }
                    }) {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // The server reads these exact form field names.
                    params.put("messageID", messageId);
                    params.put("messageStatus", statusCode);
                    params.put("regid", twoRegIDs);

                    return params;
                }
            });
        }
    }

    /**
     * The mirror of checkBlockedByPeer, using the blockedemail column of BLOCKED_URI: a row means
     * this user blocked the partner. Here the dialog does not close the chat. Ignore just
     * dismisses it, and the other button unblocks.
     */
    public final void checkBlockedPeer(final String email) {
        String count = "0";
        if (blockedPeerCheckDialog != null && blockedPeerCheckDialog.isShowing()) {
            blockedPeerCheckDialog.dismiss();
        }
        blockedPeerCheckDialog = new ProgressDialog(ChatActivityFragment.this);
        blockedPeerCheckDialog.setTitle(getResources().getString(R.string.LoadingNow));
        blockedPeerCheckDialog.setMessage(getResources().getString(R.string.CA_waiting));
        blockedPeerCheckDialog.setCancelable(false);
        blockedPeerCheckDialog.setIndeterminate(true);
        blockedPeerCheckDialog.show();
        String whereCondition = "blockedemail = ? ";
        String[] selectionArgs = new String[]{AppUtils.normalizeEmail(email)};
        try {
            Cursor localCursor = getContentResolver().query(DataProvider.BLOCKED_URI, null, whereCondition, selectionArgs, null);
            if (!localCursor.moveToFirst()) {
                localCursor.close();

            } else {
                localCursor.close();
                count = "1";
            }
        } catch (Exception ex) {
        }

        if (blockedPeerCheckDialog != null && blockedPeerCheckDialog.isShowing()) {
            blockedPeerCheckDialog.dismiss();
        }
        try {
            if (!TextUtils.isEmpty(count)) {
                if (Integer.parseInt(count) > 0) {

                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(ChatActivityFragment.this, R.style.MyDialogTheme);

                    builder.setMessage(getResources().getString(R.string.YouBlockedThisPerson) + " (" + partnerName + ")")
                            .setTitle(getResources().getString(R.string.MemberIsBlocked))
                            .setCancelable(false)
                            .setNegativeButton(getString(R.string.IgnoreButton), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(getResources().getString(R.string.unblockMember),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Unblocking is skipped if the activity is already
                                            // finishing when the button is pressed.
                                            if (!isFinishing()) {
                                                if (ChatActivityFragment.this != null)
                                                    unblockMember(ChatActivityFragment.this);
                                            }
                                        }
                                    });

                    infoDialog = builder.create();
                    infoDialog.show();

                }
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Request code 6915 marks a chat picture, and 6991 in pickProfilePicture marks a profile
     * picture. The two codes must stay distinct so the results can be told apart.
     */
    public final void pickChatPicture() {
        Intent pickPhoto = new
                Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhoto.setType("image/*");
        pickPhoto.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(pickPhoto, getResources().getString(R.string.CA_PickPicture)),
                6915);
    }

    /**
     * The list is emptied or created before the request goes out. It stays empty until a response
     * arrives and stays empty if the request fails. A parse error partway through keeps the
     * entries already added.
     */
    public final void loadAdminEmails() {
        if (adminEmails != null) {
            adminEmails.clear();
        } else {
            // The callback adds entries after this method returns. A copy-on-write list lets other
            // code iterate over a snapshot while entries are being added.
            adminEmails = new CopyOnWriteArrayList<String>();
        }

        PostStringRequest stringRequest = new PostStringRequest(1,
                "https://chat-server.example/gcm_server_php/get_chatactivity_initializations.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // An empty body is ignored and leaves the list empty.
                        if (response.length() > 0) {
                            try {
                                JsonObject jsonObj = new JsonObject(response);
                                JsonArray adminsJsonArray = jsonObj.getObject("chatactivityinitials").getArray("publicadmins");
                                int length = adminsJsonArray.length();
                                for (int i = 0; i < length; i++) {
                                    JsonObject adminElement = adminsJsonArray.getObject(i);
                                    // server text arrives as CP1252 bytes of UTF-8 data
                                    adminEmails.add(new String(adminElement.getString("email").getBytes("CP1252"), "UTF-8"));
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(NetworkError error) {
                    }
                }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", senderEmail);
                return params;
            }
        };
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
    }

    /**
     * The bitmap is sized to the layout, so loading waits for a global layout pass; before that,
     * width and height can be 0.
     */
    public final void setBackgroundImage(final String imagePath) {

        try {
            backgroundLayout2 = (LinearLayout) findViewById(R.id.chatActivityBackgroundLinearLayout);
            ViewTreeObserver vto = backgroundLayout2.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int mHeight = backgroundLayout2.getHeight();
                    int mWidth = backgroundLayout2.getWidth();

                    File imgFile = new File(imagePath);
                    // Memory and disk caching are both skipped, so a file replaced at the same
                    // path is read fresh on each call.
                    ImageRequestManager.withContext(ChatActivityFragment.this.getApplicationContext()).asBitmap().load(imgFile)
                            .apply(ImageOptions.skipMemoryCacheOf(true)).apply(ImageOptions.diskCacheStrategyOf(ImageStrategy.NONE))
                            .intoTarget(new ImageTarget<Bitmap>(mWidth, mHeight) {
                                @Override
                                public void onResourceReady(Bitmap bitmap,  ImageTransition<? super Bitmap> transition) {
                                    backgroundLayout2.setBackground(new BitmapDrawable(getResources(), bitmap));
                                }

                                @Override
                                public void onLoadCleared(Drawable placeholder) {

                                }
                            });
                    // Removed after the first pass, so each call loads the image once rather than
                    // on every relayout.
                    backgroundLayout2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Fetches the partner's status from the server and builds a profile dialog in code. The dialog
     * shows the name, avatar, gender and age, the status when present, and an OK button.
     */
    public final void loadFriendInfo() {
        uploadDialog = new ProgressDialog(ChatActivityFragment.this);
        uploadDialog.setTitle(getResources().getString(R.string.gettingMyFriendInformation));
        uploadDialog.setMessage(getResources().getString(R.string.CA_waiting));
        uploadDialog.setCancelable(false);
        uploadDialog.setIndeterminate(true);
        uploadDialog.show();
        RequestQueue singleton = NetworkSingleton
                .getInstance(getApplicationContext()).getRequestQueue();
        JsonRequest jsonMove = new JsonRequest(1, "https://chat-server.example/gcm_server_php/getSubStatus_vol.php", new JsonObject(new HashMap<String, String>() {
            {
                // The server expects the partner email under the key sub_email.
                put("sub_email", partnerEmail);
            }
        }), new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject jsonObject) {
                if (getLoadingDialog(ChatActivityFragment.this) != null && getLoadingDialog(ChatActivityFragment.this).isShowing()) {
                    getLoadingDialog(ChatActivityFragment.this).dismiss();
                }
                if (!TextUtils.isEmpty(jsonObject.toString())) {
                    try {
                        String mSubStatus = jsonObject.getString("SUB_STATUS");
                        // This local dialog shadows the infoDialog field; the field is not touched
                        // here.
                        final Dialog infoDialog = new Dialog(ChatActivityFragment.this);
                        infoDialog.setTitle(partnerName);
                        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


                        LinearLayout linearLayout = new LinearLayout(ChatActivityFragment.this);
                        //make edit text as single line by using the properties of TextView
                        TextView partnerNameTextView = new TextView(ChatActivityFragment.this);
                        partnerNameTextView.setText(partnerName);
                        partnerNameTextView.setWidth(dialogWidth);
                        partnerNameTextView.setPadding(4, 0, 4, 10);


                        // A limit of -1 repeats the marquee forever. The marquee only scrolls
                        // while the view is single-line and selected, which is why setSingleLine
                        // and setSelected follow.
                        partnerNameTextView.setMarqueeRepeatLimit(-1);
                        partnerNameTextView.setSingleLine(true);
                        partnerNameTextView.setFocusable(true);
                        partnerNameTextView.setFocusableInTouchMode(true);
                        partnerNameTextView.setHorizontallyScrolling(true);
                        partnerNameTextView.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
                        partnerNameTextView.setGravity(Gravity.CENTER);
                        partnerNameTextView.setSelected(true);

                        linearLayout.setOrientation(LinearLayout.VERTICAL);

                        ImageView partnerAvatar1 = new ImageView(ChatActivityFragment.this);
                        String imageFilePath="";
                        try {
                            // partnerAvatar must parse as an int. A null or non-numeric value
                            // throws and falls back to the gender drawable.
                            imageFilePath = AppUtils.getAvatarPath(ChatActivityFragment.this, Integer.parseInt(partnerAvatar));
                            ImageRequestManager.withActivity(ChatActivityFragment.this).load(imageFilePath)
                                    .apply(ImageOptions.overrideOf(avatarSize, avatarSize)).apply(ImageOptions.cropTransform())
                                    .intoView(partnerAvatar1);
                        } catch (Exception iFF) {
                            try {
                                // A gender other than "Male" or "Female" gets no avatar image at
                                // all.
                                if (partnerGender.equals("Male")) {
                                    ImageRequestManager.withActivity(ChatActivityFragment.this).load(R.drawable.avatar_male)
                                            .apply(ImageOptions.overrideOf(avatarSize, avatarSize)).apply(ImageOptions.cropTransform())
                                            .intoView(partnerAvatar1);
                                } else if (partnerGender.equals("Female")) {
                                    ImageRequestManager.withActivity(ChatActivityFragment.this).load(R.drawable.avatar_female)
                                            .apply(ImageOptions.overrideOf(avatarSize, avatarSize)).apply(ImageOptions.cropTransform())
                                            .intoView(partnerAvatar1);
                                }
                            } catch (Exception ee) {

                            }
                        }

                        linearLayout.addView(partnerNameTextView);
                        linearLayout.addView(partnerAvatar1);

//        prepare the gender and age TextView
                        TextView genderNowList = new TextView(ChatActivityFragment.this);
                        // Any value that is not "Male" after trimming is shown with the female
                        // label.
                        if (partnerGender.trim().equals("Male")) {
                            genderNowList.setText(getString(R.string.vMale) + " (" + partnerAge + ") " + getString(R.string.vYears));
                        } else {
                            genderNowList.setText(getString(R.string.vFemale) + " (" + partnerAge + ") " + getString(R.string.vYears));
                        }

                        genderNowList.setWidth(dialogWidth);
                        genderNowList.setGravity(Gravity.CENTER);
                        genderNowList.setPadding(4, 0, 4, 10);
                        linearLayout.addView(genderNowList);
                        // The status row is added only when the server returned non-empty text.
                        if (mSubStatus != null && !TextUtils.isEmpty(mSubStatus)) {
                            try {
                                final TextView partnerStatusTextView = new TextView(ChatActivityFragment.this);
                                // This is the same CP1252-to-UTF-8 re-decoding used for the admin
                                // emails.
                                partnerStatusTextView.setText(new String(mSubStatus.getBytes("CP1252"), "UTF-8"));
                                partnerStatusTextView.setWidth(dialogWidth);
                                partnerStatusTextView.setGravity(Gravity.CENTER);
                                partnerStatusTextView.setPadding(4, 0, 4, 10);


                                //=====================================================================
                                partnerStatusTextView.setMarqueeRepeatLimit(-1);
                                partnerStatusTextView.setSingleLine(true);
                                partnerStatusTextView.setFocusable(true);
                                partnerStatusTextView.setFocusableInTouchMode(true);
                                partnerStatusTextView.setHorizontallyScrolling(true);
                                partnerStatusTextView.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
                                partnerStatusTextView.setGravity(Gravity.CENTER);
                                partnerStatusTextView.setSelected(true);
                                //=====================================================================

                                linearLayout.addView(partnerStatusTextView);
                            } catch (Exception ico) {

                            }
                        }
                        //set the "OK" button to close the dialog
                        Button okButton = new Button(ChatActivityFragment.this);
                        okButton.setText(R.string.OK);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                infoDialog.dismiss();
                                // Runs only after the dialog is dismissed with OK.
                                onInfoClosed(ChatActivityFragment.this);
                            }
                        });
                        linearLayout.addView(okButton);
                        ScrollView scrollView = new ScrollView(ChatActivityFragment.this);
                        scrollView.addView(linearLayout);
                        infoDialog.setContentView(scrollView);
                        partnerNameTextView.setFreezesText(true);
                        partnerNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                        partnerNameTextView.setTextColor(CompatHelper.getColor(ChatActivityFragment.this, R.color.colorPrimaryDark));
                        partnerNameTextView.setSelected(true);
                        infoDialog.show();
                    } catch (Exception e) {

                        // Any failure while building the dialog, including a missing SUB_STATUS
                        // key, ends here and shows a retry toast instead of the dialog.
                        Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(NetworkError networkError) {
                if (getLoadingDialog(ChatActivityFragment.this) != null) {
                    getLoadingDialog(ChatActivityFragment.this).dismiss();
                }
                Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Declares the body as form-encoded UTF-8 for the server.
                headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                return headers;
            }
        };
        singleton.add(jsonMove);
    }

    public final void pickProfilePicture() {
        Intent pickPhoto = new
                Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhoto.setType("image/*");
        pickPhoto.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(pickPhoto, getResources().getString(R.string.CA_PickPicture)),
                6991);
    }

    public void showSoftKeyboard(View view) {

        // The keyboard is shown only if the view actually takes focus.
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }

    }

    public final void reloadPartner(){
        cacheProfilePicture(partnerEmail);
    }


}

package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.JsonObject;
import unnamed.JsonRequest;
import unnamed.NetworkError;
import unnamed.NetworkRequest;
import unnamed.NetworkSingleton;
import unnamed.PostStringRequest;
import unnamed.RequestQueue;
import unnamed.Response;
import unnamed.RetryPolicy;
import unnamed.RoomPopup;

/**
 * Chat screen for one partner. Its public fields hold the current sender and partner identities,
 * and the upload and credit requests copy them into their payloads when they run.
 */
public class ChatActivityFragment extends AppCompatActivity implements View.OnClickListener, MessagesFragment.OnFragmentInteractionListener {
    public TextView statusView;
    public ProgressDialog creditDialog;
    public String senderEmail;
    public String deviceId;
    public String callerRegID;
    public String callerGender;
    public com.vanniktech.emoji.a emojiPopup;
    public TextView creditTextView;
    public ImageButton imageBTN;
    public ProgressDialog uploadDialog;
    public LinearLayout editTextLayout;
    public RoomPopup roomPopup;
    public MediaRecorder mediaRecorder = null;

    public int versionCode = 0;
    public boolean isPlayStoreBuild = true;

    public String partnerEmail, partnerGender;
    public String destRegID;
    public String callerName;
    public String callerAge;
    public String callerAvatar;
    public String rank;
    public String activityLevel;

    /**
     * Stores a recorded voice message at locationPath_ as an outgoing chat row, then uploads it
     * with the sender and partner details from this activity's fields. The row is kept and marked
     * sent only when the server reports success. Every other outcome deletes it and shows a retry
     * toast.
     */
    public final void uploadAudioSaved(String locationPath_) {
        // Insert the recorded voice message to db
        ContentValues contentValues = new ContentValues();
        contentValues.put("type", DataProvider.MessageType.OUTGOINGAudio.ordinal());
        contentValues.put("message", locationPath_);
        contentValues.put("receiverEmail", partnerEmail);
        contentValues.put("senderEmail", senderEmail);

        // The message row is inserted before the upload starts so the voice message shows in the
        // chat at once. Its row id is sent as outgoingID, and later the same id is used to mark
        // the row sent or to delete it.
        Uri uri = getContentResolver().insert(DataProvider.messagesUri, contentValues);
        // Stays empty when the insert returns null. An empty id makes the later update or delete
        // by "_id" match no row.
        String lastPathSegment = "";
        if (uri != null) {
            lastPathSegment = uri.toString();

            if (lastPathSegment.startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/messages/")) {
                lastPathSegment = lastPathSegment.substring(63);
            } else {
                lastPathSegment = "";
            }
        }

        final String finalLastPathSegment = lastPathSegment;
        uploadDialog = new ProgressDialog(ChatActivityFragment.this);
        uploadDialog.setTitle(getResources().getString(R.string.CA_UploadAudio));
        uploadDialog.setMessage(getResources().getString(R.string.CA_waiting));
        uploadDialog.setCancelable(true);
        uploadDialog.setIndeterminate(true);
        uploadDialog.show();

        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();

        Map<String, String> user = new HashMap<>();
        // The whole recorded file is read and sent as a Base64 string inside the JSON body, so
        // large recordings make large requests.
        user.put("encoded_string", AppUtils.encodeFileToBase64(new File(locationPath_)));
        user.put("audio_name", "myTest.3gpp");
        user.put("fromEmail", senderEmail);
        user.put("toEmail", partnerEmail);
        user.put("destRegID", destRegID);
        user.put("msg", "audio");
        user.put("callerName", callerName);
        user.put("callerGender", callerGender);
        user.put("callerAge", callerAge);
        user.put("callerRegID", callerRegID);
        user.put("callerAvatar", callerAvatar);
        user.put("outgoingID", String.valueOf(finalLastPathSegment));
        // Sent as "0" if versionCode was never assigned.
        user.put("versionCode", String.valueOf(versionCode));
        user.put("rank", rank);
        user.put("activitylevel", activityLevel);
        user.put("deviceid", deviceId);
        user.put("packageName", "com.jalvalin.randomneighborchatEnglish");

        NetworkRequest<JsonObject> jsonRequest = new JsonRequest(1, "https://ar.chat-backend.example/gcm_server_php/audio_upload_volM.php",
                new JsonObject(user), new Response.Listener<JsonObject>() {

            @Override
            public void onResponse(JsonObject response) {
                // Closes the dialog first so it goes away on every outcome, success or failure.
                if (getUploadDialog(ChatActivityFragment.this) != null) {
                    getUploadDialog(ChatActivityFragment.this).dismiss();
                }
                if (!TextUtils.isEmpty(response.toString())) {
                    try {
                        // Any status ending in "success" counts as sent. Every other value is
                        // treated as a failed upload.
                        if (response.getString("qstatus").endsWith("success")) {
                            ContentValues uploadcontentValues = new ContentValues();
                            // Setting msgstatus to 1 on the row inserted above marks this voice
                            // message as delivered.
                            uploadcontentValues.put("msgstatus", 1);
                            String selectionClause = "_id" + "=?";
                            String[] selectionArgs = {finalLastPathSegment};
                            getContentResolver().update(DataProvider.messagesUri, uploadcontentValues, selectionClause, selectionArgs);

                            Toast.makeText(ChatActivityFragment.this, getResources().getString(R.string.CA_AudioSent), Toast.LENGTH_SHORT).show();
                            onAudioSent(ChatActivityFragment.this);
                        } else {
                            // A rejected upload removes the row inserted above, so the chat does
                            // not keep a voice message the partner never got.
                            getContentResolver().delete(DataProvider.messagesUri, "_id" + " = ? ", new String[]{finalLastPathSegment});
                            Toast.makeText(ChatActivityFragment.this, getResources().getString(R.string.CA_RetryAnotherAudio), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // Covers a reply with no "qstatus" key or one that cannot be read. It
                        // fails the same way as a rejected upload.
                        getContentResolver().delete(DataProvider.messagesUri, "_id" + " = ? ", new String[]{finalLastPathSegment});
                        Toast.makeText(ChatActivityFragment.this, getResources().getString(R.string.CA_RetryAnotherAudio), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // An empty reply is also a failed upload, so the pending row is removed.
                    getContentResolver().delete(DataProvider.messagesUri, "_id" + " = ? ", new String[]{finalLastPathSegment});
                    Toast.makeText(ChatActivityFragment.this, getResources().getString(R.string.CA_RetryAnotherAudio), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(NetworkError error) {
                if (getUploadDialog(ChatActivityFragment.this) != null) {
                    getUploadDialog(ChatActivityFragment.this).dismiss();
                }
                // Network failures and timeouts end like the other failures: close the dialog,
                // drop the pending row and ask for another recording.
                getContentResolver().delete(DataProvider.messagesUri, "_id" + " = ? ", new String[]{finalLastPathSegment});
                Toast.makeText(ChatActivityFragment.this, getResources().getString(R.string.CA_RetryAnotherAudio), Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The body is the JSON object built from the map above, so the server is told to
                // parse JSON.
                headers.put("Content-Type", "application/json; charset=utf-8");

                return headers;
            }

        };
        jsonRequest.setRetryPolicy(new RetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1.0f));
// Adding request to request queue
        jsonRequest.setShouldCache(false);
        queue.add(jsonRequest);
    }

    /**
     * Opens the attach menu for image or video after a server credit check. On first use the
     * content policy is shown first. A picker opens only when the server reports credit above
     * zero.
     */
    public final void showAttachMenu(View v) {
        // Only Play Store builds may attach images or videos. Other builds get a toast and no
        // menu.
        if (!isPlayStoreBuild) {
            Toast.makeText(ChatActivityFragment.this, R.string.plzUsePlayStoreVersion, Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        boolean firstLaunchPlicyConten = prefs.getBoolean("firstLaunchplicyconten", true);
        if (firstLaunchPlicyConten) {
            // The flag is cleared before the policy dialog is shown, so the policy appears only
            // once per install even if the user taps cancel.
            prefs.edit().putBoolean("firstLaunchplicyconten", false).apply();
            TextView msg = new TextView(this);
            SpannableString s = new SpannableString(getText(R.string.contentPolicy));
            // Turns web links, emails and phone numbers in the policy text into links. The
            // movement method set next is what makes those links respond to taps.
            Linkify.addLinks(s, Linkify.ALL);
            msg.setText(s);
            msg.setMovementMethod(LinkMovementMethod.getInstance());
            msg.setTextColor(Color.WHITE);
            msg.setBackgroundColor(getResources().getColor(R.color.lightGrey));
            msg.setPadding(2, 0, 2, 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            builder.setView(msg).setTitle(getResources().getString(R.string.contentPolicyHeader))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // After the policy is accepted, this builds the same attach menu as
                            // the else branch below. Changes to menu handling must be made in both
                            // places.
                            PopupMenu popupMenu = new PopupMenu(ChatActivityFragment.this, v);
                            popupMenu.getMenuInflater().inflate(R.menu.attach_file_menu, popupMenu.getMenu());
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.attachImageMenuItem:
                                            // A new progress dialog is created for each credit
                                            // check and stored in the field so the listeners below
                                            // can close it.
                                            creditDialog = new ProgressDialog(ChatActivityFragment.this);
                                            //getcredit

                                            creditDialog.setTitle(getResources().getString(R.string.SyncInProgress_PD));
                                            creditDialog.setMessage(getResources().getString(R.string.br_DialogSendingPleaseWait));
                                            // Not cancelable. The dialog stays until the credit
                                            // request answers or fails, and both listeners close
                                            // it.
                                            creditDialog.setCancelable(false);
                                            creditDialog.setIndeterminate(true);
                                            creditDialog.show();

                                            RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();

                                            // Post params to be sent to the server
                                            NetworkRequest<String> sr = new PostStringRequest(1,
                                                    "https://ar.chat-backend.example/gcm_server_php/getCredit.php", (new Response.Listener<String>() {
                                                public void onResponse(String param_json) {
                                                    if (creditDialog != null && creditDialog.isShowing()) {
                                                        creditDialog.dismiss();
                                                        // The field is cleared after dismissing so a later
                                                        // check starts from a fresh dialog.
                                                        creditDialog = null;
                                                    }
                                                    try {

                                                        // The server replies with a plain integer count. A
                                                        // non-numeric reply throws here and ends in the "try
                                                        // again" toast.
                                                        int remainingCredit = Integer.parseInt(param_json);
                                                        // Only a positive count opens the picker. Zero or a
                                                        // negative count shows ":0" and hands over to
                                                        // handleNoCredit.
                                                        if (remainingCredit > 0) {
                                                            creditTextView.setVisibility(View.VISIBLE);
                                                            // Shows the remaining count, for example "<label>:3"
                                                            // when the reply is "3".
                                                            creditTextView.setText(getResources().getString(R.string.textView_Images_you_have) +
                                                                    ":" + remainingCredit);
                                                            Intent intent = new Intent(
                                                                    Intent.ACTION_PICK,
                                                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                            intent.setType("image/*");
                                                            // Asks for read access to the picked content URI so
                                                            // it can be opened when the result comes back.
                                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                            startActivityForResult(
                                                                    Intent.createChooser(intent,
                                                                            getResources().getString(
                                                                                    R.string.CA_PickPicture)),
                                                                    6910);


                                                        } else {

                                                            creditTextView.setVisibility(View.VISIBLE);
                                                            creditTextView.setText(getResources().getString(R.string.textView_Images_you_have) +
                                                                    ":" + 0);
                                                            // 0 is passed for images here and 1 for videos in
                                                            // the video branch.
                                                            handleNoCredit(ChatActivityFragment.this, 0);
                                                        }
                                                    } catch (Exception e) {
                                                        Toast.makeText(ChatActivityFragment.this,
                                                                R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
                                                    }

                                                }
                                            }), (new Response.ErrorListener() {
                                                public void onErrorResponse(NetworkError response) {
                                                    if (creditDialog != null && creditDialog.isShowing()) {
                                                        creditDialog.dismiss();
                                                        creditDialog = null;
                                                    }

                                                    Toast.makeText(ChatActivityFragment.this,
                                                            R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
                                                }
                                            })) {

                                                //Passing the request params
                                                @Override
                                                public Map<String, String> getParams() {
                                                    Map<String, String> params = new HashMap<>();
                                                    params.put("sub_email", senderEmail);
                                                    // Selects which credit the server counts:
                                                    // "no_of_images_pp" for images, "no_of_video_pp" for
                                                    // videos.
                                                    params.put("credit_type", "no_of_images_pp");

                                                    return params;
                                                }

                                            };
                                            sr.setRetryPolicy(new RetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1.0f));

// Adding request to request queue
                                            sr.setShouldCache(false);
                                            queue.add(sr);


                                            return true;
                                        case R.id.attachVideoMenuItem:
                                            creditDialog = new ProgressDialog(ChatActivityFragment.this);
                                            //getcredit

                                            creditDialog.setTitle(getResources().getString(R.string.SyncInProgress_PD));
                                            creditDialog.setMessage(getResources().getString(R.string.br_DialogSendingPleaseWait));
                                            creditDialog.setCancelable(false);
                                            creditDialog.setIndeterminate(true);
                                            creditDialog.show();

                                            RequestQueue queue_video_ = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();

                                            // Post params to be sent to the server
                                            NetworkRequest<String> sr_videoget_ = new PostStringRequest(1,
                                                    "https://ar.chat-backend.example/gcm_server_php/getCredit.php", (new Response.Listener<String>() {
                                                public void onResponse(String param_json) {
                                                    if (creditDialog != null && creditDialog.isShowing()) {
                                                        creditDialog.dismiss();
                                                        creditDialog = null;
                                                    }
                                                    try {

                                                        // Same integer reply as the image check, but it is
                                                        // counted against video credit.
                                                        int remainingCredit = Integer.parseInt(param_json);
                                                        if (remainingCredit > 0) {
                                                            creditTextView.setVisibility(View.VISIBLE);
                                                            creditTextView.setText(getResources().getString(R.string.textView_Videos_you_have) +
                                                                    ":" + remainingCredit);
                                                            Intent intent = new Intent(
                                                                    Intent.ACTION_PICK,
                                                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                                                            intent.setType("video/*");
                                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                            startActivityForResult(
                                                                    Intent.createChooser(intent,
                                                                            getResources().getString(
                                                                                    R.string.CA_PickVideo)),
                                                                    6925);


                                                        } else {

                                                            creditTextView.setVisibility(View.VISIBLE);
                                                            creditTextView.setText(getResources().getString(R.string.textView_Videos_you_have) +
                                                                    ":" + 0);
                                                            // 1 marks the video case for handleNoCredit.
                                                            handleNoCredit(ChatActivityFragment.this, 1);
                                                        }
                                                    } catch (Exception e) {
                                                        Toast.makeText(ChatActivityFragment.this,
                                                                R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
                                                    }

                                                }
                                            }), (new Response.ErrorListener() {
                                                public void onErrorResponse(NetworkError response) {
                                                    if (creditDialog != null && creditDialog.isShowing()) {
                                                        creditDialog.dismiss();
                                                        creditDialog = null;

                                                        Toast.makeText(ChatActivityFragment.this,
                                                                R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            })) {

                                                //Passing the request params
                                                @Override
                                                public Map<String, String> getParams() {
                                                    Map<String, String> params = new HashMap<>();
                                                    params.put("sub_email", senderEmail);
                                                    params.put("credit_type", "no_of_video_pp");

                                                    return params;
                                                }

                                            };
                                            sr_videoget_.setRetryPolicy(new RetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1.0f));

// Adding request to request queue
                                            sr_videoget_.setShouldCache(false);
                                            queue_video_.add(sr_videoget_);


                                            return true;
                                        default:
                                            return false;
                                    }
                                }
                            });


                            popupMenu.show();
                        }
                    })
                    .setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog ad = builder.create();
            ad.show();
        } else {
            // Once the policy has been seen, the attach menu opens directly with no dialog first.
            PopupMenu popupMenu = new PopupMenu(this, v);//creates a popup menu object
            popupMenu.getMenuInflater().inflate(R.menu.attach_file_menu, popupMenu.getMenu());//inflates the attach_file_menu into the popup menu object
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {

                        case R.id.attachImageMenuItem:
                            creditDialog = new ProgressDialog(ChatActivityFragment.this);
                            //getcredit

                            creditDialog.setTitle(getResources().getString(R.string.SyncInProgress_PD));
                            creditDialog.setMessage(getResources().getString(R.string.br_DialogSendingPleaseWait));
                            creditDialog.setCancelable(false);
                            creditDialog.setIndeterminate(true);
                            creditDialog.show();

                            RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();

                            NetworkRequest<String> sr = new PostStringRequest(1,
                                    "https://ar.chat-backend.example/gcm_server_php/getCredit.php",
                                    new Response.Listener<String>() {

                                        @Override
                                        public void onResponse(String param_json) {
                                            if (creditDialog != null && creditDialog.isShowing()) {
                                                creditDialog.dismiss();
                                            }
                                            try {

                                                // A reply that is not a number throws and shows the
                                                // "try again" toast instead of opening the picker.
                                                int remainingCredit = Integer.parseInt(param_json);
                                                if (remainingCredit > 0) {
                                                    creditTextView.setVisibility(View.VISIBLE);
                                                    creditTextView.setText(getResources().getString(R.string.textView_Images_you_have) +
                                                            ":" + remainingCredit);
                                                    Intent intent = new Intent(
                                                            Intent.ACTION_PICK,
                                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                    intent.setType("image/*");
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    startActivityForResult(
                                                            Intent.createChooser(intent,
                                                                    getResources().getString(
                                                                            R.string.CA_PickPicture)),
                                                            6910);


                                                } else {

                                                    creditTextView.setVisibility(View.VISIBLE);
                                                    creditTextView.setText(getResources().getString(R.string.textView_Images_you_have) +
                                                            ":" + 0);
                                                    handleNoCredit(ChatActivityFragment.this, 0);
                                                }
                                            } catch (Exception e) {
                                                Toast.makeText(ChatActivityFragment.this,
                                                        R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
                                            }

                                        }
                                    }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(NetworkError response) {
                                    if (creditDialog != null && creditDialog.isShowing()) {
                                        creditDialog.dismiss();
                                    }

                                    Toast.makeText(ChatActivityFragment.this,
                                            R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
                                }
                            }) {

                                //Passing the request params
                                @Override
                                public Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("sub_email", senderEmail);
                                    params.put("credit_type", "no_of_images_pp");

                                    return params;
                                }

                            };


                            // Unlike the first-launch path, this request is queued without its own
                            // retry policy or cache setting.
                            queue.add(sr);
                            return true;

                        case R.id.attachVideoMenuItem:
                            // In this path the video credit check is delegated to
                            // requestVideoCredit instead of being built inline.
                            requestVideoCredit(ChatActivityFragment.this);
                            return true;
                    }
                    // Menu items other than image and video are not handled here.
                    return false;
                }
            });
            popupMenu.show();
        }
    }
}

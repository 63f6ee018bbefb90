package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.vanniktech.emoji.EmojiTextView;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AlertHelper;
import unnamed.NetworkRequest;
import unnamed.NetworkSingleton;
import unnamed.PostStringRequest;
import unnamed.NetworkError;
import unnamed.RequestQueue;
import unnamed.Response;
import unnamed.RetryPolicy;

/**
 * Room chat screen for a user. It sends text, replies and emotes by writing each message to the
 * local provider first and then posting it to the server, and it manages image credit and the
 * per-room keep-login setting.
 */
public class RoomActivityUser extends AppCompatActivity implements MessagesFragmentRoomUser.RoomListener, View.OnClickListener {

    public EmojiTextView messageView;
    public EmojiTextView replySenderTextView;
    public Switch autoScrollSwitch;

    public String nickName;
    public String age;
    public String gender;
    public String regId;
    public String locLong;
    public String locLat;

    public String rank;
    public String activityLevel;
    public String deviceId;
    public CopyOnWriteArrayList<String> authorizedEmails;

    public ProgressDialog loadingDialog;

    public String email;
    public String avatar;
    public ProgressDialog membersProgressDialog;

    public String roomId;
    public String roomName = "";
    public String roomInfo = "";
    public ListView listView;
    public AlertHelper alertHelper = new AlertHelper();
    public MediaRecorder mediaRecorder = null;

    public int versionCode = 0;
    public boolean chatHidden = false;
    public String chatTextColor = "#808080";

    public boolean isPlayStoreBuild = true;
    public boolean isLoading = false;
    public TextView audioCreditTextView;

    /**
     * Three gates, in this order: chatHidden must be true, the user's email must be in
     * authorizedEmails, and the build must be the Play Store one. Only then is the image credit
     * fetched and, if positive, the image picker opened.
     */
    public final void checkImageCredit() {
        if (chatHidden) {
            if (authorizedEmails.contains(email)) {
                if (!isPlayStoreBuild) {
                    Toast.makeText(RoomActivityUser.this, R.string.plzUsePlayStoreVersion, Toast.LENGTH_SHORT).show();
                    return;
                }
                membersProgressDialog = new ProgressDialog(RoomActivityUser.this);
                membersProgressDialog.setTitle(getResources().getString(
                        R.string.SyncInProgress_PD));
                membersProgressDialog.setMessage(getResources().getString(
                        R.string.br_DialogSendingPleaseWait));
                // The dialog cannot be dismissed by the user. Both the response and the error
                // listener close it.
                membersProgressDialog.setCancelable(false);
                membersProgressDialog.setIndeterminate(true);
                membersProgressDialog.show();

                RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).
                        getRequestQueue();

                PostStringRequest strReq;
                strReq = new PostStringRequest(1,
                        "https://api.chatrooms.example/gcm_server_php/getCredit.php", new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        //handle success
                        if (getProgressDialog(RoomActivityUser.this) != null
                                && getProgressDialog(RoomActivityUser.this).isShowing()) {
                            getProgressDialog(RoomActivityUser.this).dismiss();
                        }

                        try {
                            // A non-numeric response throws NumberFormatException, which the catch
                            // below turns into a "try again" toast.
                            int credit = Integer.parseInt(response);
                            // With credit 3 the label reads "<ImagesToSend>:3" and the picker
                            // opens. Zero or a negative value shows ":0" and does not open the
                            // picker.
                            if (credit > 0) {
                                getStatusText(RoomActivityUser.this).setVisibility(View.VISIBLE);
                                getStatusText(RoomActivityUser.this).setText(
                                        getResources().getString(R.string.textView_ImagesToSend) + ":" + credit);

                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                intent.setType("image/*");
                                // Read permission is granted on the picked URI so the result
                                // handler can open the chosen image.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivityForResult(Intent.createChooser(intent, getResources().getString(
                                        R.string.CA_PickPicture)), getDefaultRequestCode());
                            } else {
                                getStatusText(RoomActivityUser.this).setVisibility(View.VISIBLE);
                                getStatusText(RoomActivityUser.this).setText(
                                        getResources().getString(R.string.textView_ImagesToSend) + ":0");
                                RoomActivityUser.callUpdateCreditsLabel(RoomActivityUser.this);
                            }

                        } catch (Exception e) {
                            Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
                        }


                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(NetworkError error) {

                        //handle error
                        if (getProgressDialog(RoomActivityUser.this) != null
                                && getProgressDialog(RoomActivityUser.this).isShowing()) {
                            getProgressDialog(RoomActivityUser.this).dismiss();
                        }

                        Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();

                    }
                }
                ) {

                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();

                        params.put("sub_email", RoomActivityUser.this.email);
                        // The credit type asks for the room image allowance of the given email.
                        params.put("credit_type", "no_of_images_room");

                        return params;
                    }
                };

                // This request keeps the queue's default retry and cache settings. No policy is
                // set here, unlike the send methods.
                queue.add(strReq);
            } else {
                // The email is not in authorizedEmails, so no request is made.
                showMessageDialog(getString(R.string.youarenotauthorized));
            }

        } else {
            Toast.makeText(this, R.string.br_DialogSendingPleaseWait, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inserts the emote into the local room table first, then posts it to the server. The row is
     * kept and marked sent on success, or deleted on any failure. Unlike text messages, no
     * textColor is stored or sent.
     */
    public final void sendEmoteToRoom(final String emo) {
        ContentValues values2 = new ContentValues();

        values2.put("roomid", roomId);
        // The message type is stored as the enum ordinal, so reordering DataProvider.MessageType
        // changes how rows already in the table are read back.
        values2.put("type", Integer.valueOf(DataProvider.MessageType.OUTGOINGEMO.ordinal()));
        values2.put("senderEmail", email);
        values2.put("message", emo);
        values2.put("email", email);

        values2.put("name",
                nickName);
        values2.put("gender",
                gender);
        values2.put("age",
                age);
        values2.put("gcm_regid",
                regId);
        values2.put("loclong",
                locLong);
        values2.put("loclat",
                locLat);

        values2.put("avatar",
                avatar);

        values2.put("rank",
                rank);
        values2.put("activitylevel",
                activityLevel);
        values2.put("device_id",
                deviceId);

        Uri uri = getContentResolver().insert(DataProvider.roomMessagesUri, values2);

        // Row id of the stored message, used to mark or remove it once the server answers
        String rowId = "";

        if (uri != null) {

            String strUri = uri.toString();
            if (strUri.startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/roommessages/")) {
                rowId = strUri.substring(67);
            }

        }

        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).
                getRequestQueue();

        final String pendingId = rowId;

        NetworkRequest<String> strReq;
        strReq = new PostStringRequest(1,
                "https://api.chatrooms.example/gcm_server_php/emouser_sendtoroom.php", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    if (!TextUtils.isEmpty(response)) {

                        // Only the end of the reply is checked, so a response with extra text
                        // before "success" still counts as delivered. Any other non-empty reply
                        // removes the local row.
                        if (response.endsWith("success")) {
                            ContentValues values = new ContentValues();
                            // msgstatus 1 marks the locally inserted row as accepted by the
                            // server.
                            values.put("msgstatus", Integer.valueOf(1));

                            // The update targets only the row inserted for this send, identified
                            // by pendingId.
                            getContentResolver().update(DataProvider.roomMessagesUri, values,
                                    "_id=?", new String[]{
                                            pendingId});
                        } else {
                            getContentResolver().delete(DataProvider.roomMessagesUri,
                                    "_id = ? ", new String[]{pendingId});

                            Toast.makeText(RoomActivityUser.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        getContentResolver().delete(DataProvider.roomMessagesUri,
                                "_id = ? ", new String[]{pendingId});

                        Toast.makeText(RoomActivityUser.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    getContentResolver().delete(DataProvider.roomMessagesUri,
                            "_id = ? ", new String[]{pendingId});

                    Toast.makeText(RoomActivityUser.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(NetworkError error) {
                //handle error
                getContentResolver().delete(DataProvider.roomMessagesUri,
                        "_id = ? ", new String[]{pendingId});

                Toast.makeText(RoomActivityUser.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
            }
        }
        ) {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("roomid", RoomActivityUser.this.roomId);
                params.put("fromEmail", RoomActivityUser.this.email);
                params.put("emo", emo);
                params.put("callerName",
                        RoomActivityUser.this.nickName);
                params.put("callerGender",
                        RoomActivityUser.this.gender);
                params.put("callerAge",
                        RoomActivityUser.this.age);
                params.put("callerRegID",
                        RoomActivityUser.this.regId);
                params.put("callerAvatar",
                        RoomActivityUser.this.avatar);
                params.put("roomName",
                        RoomActivityUser.this.roomName);
                params.put("versionCode", String.valueOf(RoomActivityUser.this.versionCode));
                params.put("rank", RoomActivityUser.this.rank);
                params.put("activitylevel", RoomActivityUser.this.activityLevel);
                params.put("deviceid", RoomActivityUser.this.deviceId);
                params.put("packageName", "com.jalvalin.randomneighborchatEnglish");
                return params;
            }
        };

        // Uses the same timeout and retry arguments as the text send methods, and caching is
        // turned off so every send reaches the server.
        strReq.setRetryPolicy(new RetryPolicy(
                GCMIntentService.requestTimeoutMs, 1,
                1.0f));
        // Disable the cache for this request
        strReq.setShouldCache(false);

        // Adding request to request queue
        queue.add(strReq);

    }

    /**
     * Entry point for sending typed text. It routes to sendReplyMessage or sendUserMessage.
     */
    public final void sendRoomMessage2(final String messag) {

        // A null or empty message is dropped without inserting a row or sending anything.
        if (!TextUtils.isEmpty(messag)) {

            // isLoading decides whether the text goes out as a reply or as a plain room message.
            if (isLoading) {
                sendReplyMessage(messag);
            } else {
                sendUserMessage(messag);
            }

        }

    }

    /**
     * Stores the outgoing message locally before the request so it shows up at once, then confirms
     * or removes that row depending on the server reply.
     */
    public final void sendUserMessage(final String messag) {

        ContentValues values = new ContentValues();

        values.put("roomid", roomId);
        values.put("type", Integer.valueOf(DataProvider.MessageType.OUTGOING.ordinal()));
        values.put("senderEmail", email);
        values.put("message", messag);
        values.put("email", email);

        values.put("name",
                nickName);
        values.put("gender",
                gender);
        values.put("age",
                age);
        values.put("gcm_regid",
                regId);
        values.put("loclong",
                locLong);
        values.put("loclat",
                locLat);

        values.put("avatar",
                avatar);

        values.put("rank",
                rank);
        values.put("activitylevel",
                activityLevel);
        values.put("device_id",
                deviceId);

        values.put("textColor",
                chatTextColor);

        Uri uri = getContentResolver().insert(DataProvider.roomMessagesUri, values);

        // Row id of the stored message, used to mark or remove it once the server answers
        String rowId = "";

        if (uri != null) {

            String strUri = uri.toString();
            if (strUri.startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/roommessages/")) {
                // 67 is the length of the roommessages prefix checked above, so only the row id
                // after the last slash is kept. The prefix literal and this offset must change
                // together.
                rowId = strUri.substring(67);
            }

        }

        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).
                getRequestQueue();

        final String pendingId = rowId;

        NetworkRequest<String> strReq;
        strReq = new PostStringRequest(1,
                "https://api.chatrooms.example/gcm_server_php/user_sendtoroom.php", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {


                    if (!TextUtils.isEmpty(response)) {


                        // Delivery is confirmed only when the reply ends with "success". In every
                        // other outcome (empty reply, other text, exception, network error) the
                        // optimistically inserted row is deleted and a toast is shown.
                        if (response.endsWith("success")) {
                            ContentValues values = new ContentValues();
                            values.put("msgstatus", Integer.valueOf(1));

                            getContentResolver().update(DataProvider.roomMessagesUri, values,
                                    "_id=?", new String[]{
                                            pendingId});

                        } else {
                            getContentResolver().delete(DataProvider.roomMessagesUri,
                                    "_id = ? ", new String[]{pendingId});

                            Toast.makeText(RoomActivityUser.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        getContentResolver().delete(DataProvider.roomMessagesUri,
                                "_id = ? ", new String[]{pendingId});

                        Toast.makeText(RoomActivityUser.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    getContentResolver().delete(DataProvider.roomMessagesUri,
                            "_id = ? ", new String[]{pendingId});

                    Toast.makeText(RoomActivityUser.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(NetworkError error) {
                //handle error
                getContentResolver().delete(DataProvider.roomMessagesUri,
                        "_id = ? ", new String[]{pendingId});

                Toast.makeText(RoomActivityUser.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();


            }
        }
        ) {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("roomid", RoomActivityUser.this.roomId);
                params.put("fromEmail", RoomActivityUser.this.email);
                params.put("msg", messag);
                params.put("callerName",
                        RoomActivityUser.this.nickName);
                params.put("callerGender",
                        RoomActivityUser.this.gender);
                params.put("callerAge",
                        RoomActivityUser.this.age);
                params.put("callerRegID",
                        RoomActivityUser.this.regId);
                params.put("callerAvatar",
                        RoomActivityUser.this.avatar);
                params.put("roomName",
                        RoomActivityUser.this.roomName);
                params.put("versionCode", String.valueOf(RoomActivityUser.this.versionCode));
                params.put("rank", RoomActivityUser.this.rank);
                params.put("activitylevel", RoomActivityUser.this.activityLevel);
                params.put("deviceid", RoomActivityUser.this.deviceId);
                params.put("textColor", RoomActivityUser.this.chatTextColor);
                params.put("packageName", "com.jalvalin.randomneighborchatEnglish");

                return params;
            }
        };

        // Disable the cache for this request
        strReq.setShouldCache(false);

        // Caching is disabled and the shared timeout is used so a repeated message is always
        // posted again rather than answered from cache.
        strReq.setRetryPolicy(new RetryPolicy(
                GCMIntentService.requestTimeoutMs, 1,
                1.0f));
        // Adding request to request queue
        queue.add(strReq);


    }

    /**
     * Like sendUserMessage, but the row and the request also carry the name and text of the
     * message being replied to, and success triggers a credit refresh.
     */
    public final void sendReplyMessage(final String messag) {

        ContentValues values = new ContentValues();

        values.put("roomid", roomId);
        values.put("type", Integer.valueOf(DataProvider.MessageType.OUTGOINGREPLY.ordinal()));
        values.put("senderEmail", email);
        values.put("message", messag);
        values.put("email", email);

        values.put("name",
                nickName);
        values.put("gender",
                gender);
        values.put("age",
                age);
        values.put("gcm_regid",
                regId);
        values.put("loclong",
                locLong);
        values.put("loclat",
                locLat);

        values.put("avatar",
                avatar);

        values.put("rank",
                rank);
        values.put("activitylevel",
                activityLevel);
        values.put("device_id",
                deviceId);

        // messageView supplies the replied-to sender's name and replySenderTextView the replied-to
        // text. Both are taken as they read at insert time.
        values.put("replySenderName",
                messageView.getText().toString());
        values.put("replySenderText",
                replySenderTextView.getText().toString());

        values.put("textColor",
                chatTextColor);

        Uri uri = getContentResolver().insert(DataProvider.roomMessagesUri, values);

        // Row id of the stored message, used to mark or remove it once the server answers
        String rowId = "";

        if (uri != null) {

            String strUri = uri.toString();
            if (strUri.startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/roommessages/")) {
                // Same 67-character prefix strip as the other send methods. A change to the
                // provider authority or path breaks all three in the same way.
                rowId = strUri.substring(67);
            }

        }

        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).
                getRequestQueue();

        final String pendingId = rowId;

        NetworkRequest<String> strReq;
        strReq = new PostStringRequest(1,
                "https://api.chatrooms.example/gcm_server_php/user_sendtoroomreply.php", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {


                    if (!TextUtils.isEmpty(response)) {


                        // Success is judged by the response suffix alone, just like the plain
                        // message path.
                        if (response.endsWith("success")) {

                            // Only the reply path refreshes credits after a successful send; plain
                            // messages and emotes do not.
                            RoomActivityUser.callUpdateCredits(RoomActivityUser.this);
                            ContentValues values = new ContentValues();
                            values.put("msgstatus", Integer.valueOf(1));

                            getContentResolver().update(DataProvider.roomMessagesUri, values,
                                    "_id=?", new String[]{
                                            pendingId});


                        } else {
                            getContentResolver().delete(DataProvider.roomMessagesUri,
                                    "_id = ? ", new String[]{pendingId});

                            Toast.makeText(RoomActivityUser.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        getContentResolver().delete(DataProvider.roomMessagesUri,
                                "_id = ? ", new String[]{pendingId});

                        Toast.makeText(RoomActivityUser.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    getContentResolver().delete(DataProvider.roomMessagesUri,
                            "_id = ? ", new String[]{pendingId});

                    Toast.makeText(RoomActivityUser.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(NetworkError error) {
                //handle error
                getContentResolver().delete(DataProvider.roomMessagesUri,
                        "_id = ? ", new String[]{pendingId});

                Toast.makeText(RoomActivityUser.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();


            }
        }
        ) {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("roomid", RoomActivityUser.this.roomId);
                params.put("fromEmail", RoomActivityUser.this.email);
                params.put("msg", messag);
                params.put("callerName",
                        RoomActivityUser.this.nickName);
                params.put("callerGender",
                        RoomActivityUser.this.gender);
                params.put("callerAge",
                        RoomActivityUser.this.age);
                params.put("callerRegID",
                        RoomActivityUser.this.regId);
                params.put("callerAvatar",
                        RoomActivityUser.this.avatar);
                params.put("roomName",
                        RoomActivityUser.this.roomName);
                params.put("versionCode", String.valueOf(RoomActivityUser.this.versionCode));
                params.put("rank", RoomActivityUser.this.rank);
                params.put("activitylevel", RoomActivityUser.this.activityLevel);
                params.put("deviceid", RoomActivityUser.this.deviceId);

                // The reply fields are read from the views again when the request body is built,
                // not copied from the values stored in the row above.
                params.put("sendertextreply",
                        RoomActivityUser.this.replySenderTextView.getText().toString());
                params.put("sendernamereply",
                        RoomActivityUser.this.messageView.getText().toString());
                params.put("textColor", RoomActivityUser.this.chatTextColor);
                params.put("packageName", "com.jalvalin.randomneighborchatEnglish");

                return params;
            }
        };

        // Disable the cache for this request
        strReq.setShouldCache(false);

        strReq.setRetryPolicy(new RetryPolicy(
                GCMIntentService.requestTimeoutMs, 1,
                1.0f));
        // Adding request to request queue
        queue.add(strReq);


    }

    /**
     * Only 0 and 1 are mapped. Any other value leaves the item's checked state unchanged.
     */
    public final void setMenuItemChecked(MenuItem menuItem, int keepLoginValue) {
        switch (keepLoginValue) {
            case 0:
                menuItem.setChecked(false);
                break;
            case 1:
                menuItem.setChecked(true);
                break;
        }
    }

    /**
     * Value 0 asks for confirmation before it is stored; any other value is stored at once.
     * Choosing cancel leaves the existing login row for the room as it was.
     */
    public final void confirmKeepLogin(final int keepLoginValue) {
        if (keepLoginValue == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(getResources().getString(
                    R.string.youNoLongerWillReceive))
                    .setTitle(getResources().getString(R.string.warningPrmpt))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    ContentResolver resolver = getContentResolver();
                                    Uri loginUri = DataProvider.inRoomsLoginUri;
                                    // Deleting before inserting keeps at most one login row per
                                    // room.
                                    resolver.delete(loginUri, "roomid = ? ", new String[]{roomId});

                                    ContentValues values = new ContentValues();

                                    values.put("roomid",
                                            roomId);
                                    // logedin is always written as "1" in both branches; only
                                    // keeplogin carries the chosen value, stored as text.
                                    values.put("logedin", "1");
                                    values.put("keeplogin", "" + keepLoginValue);

                                    getContentResolver().insert(loginUri, values);

                                    Toast.makeText(RoomActivityUser.this,
                                            R.string.doneprmpt, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                    )
                    .setNegativeButton(
                            getResources().getString(R.string.cancel_btn),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog adialog = builder.create();
            adialog.show();
        } else {
            ContentResolver resolver = getContentResolver();
            Uri loginUri = DataProvider.inRoomsLoginUri;
            // Same delete-then-insert as the confirmed branch, so the room ends up with exactly
            // the newly inserted login row.
            resolver.delete(loginUri, "roomid = ? ", new String[]{roomId});

            ContentValues values = new ContentValues();

            values.put("roomid",
                    roomId);
            values.put("logedin", "1");
            values.put("keeplogin", "" + keepLoginValue);

            getContentResolver().insert(loginUri, values);
        }
    }


}

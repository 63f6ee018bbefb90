package com.jalvalin.randomneighborchatEnglish;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.vanniktech.emoji.EmojiTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AlertHelper;
import unnamed.AppUtils;
import unnamed.ChatUser;
import unnamed.JsonArray;
import unnamed.JsonObject;
import unnamed.JsonRequest;
import unnamed.NetworkError;
import unnamed.NetworkRequest;
import unnamed.NetworkSingleton;
import unnamed.PostStringRequest;
import unnamed.RequestQueue;
import unnamed.Response;
import unnamed.RetryPolicy;
import unnamed.UserListAdapter;

/**
 * Room screen for a member. It uploads images, records audio messages, and loads the room's admin,
 * supervisor and image-permission email lists from the server.
 */
public class RoomActivityUser extends AppCompatActivity implements MessagesFragmentRoomUser.RoomListener, View.OnClickListener {
    public ProgressDialog billingProgressDialog;
    public ProgressDialog leavingDialog;
    public ProgressDialog membersProgressDialog;

    public String roomId;
    public String iconPath = "";
    public String ownerName = "";

    public ListView messageListView;

    public TextView audioCreditTextView;

    public String nickName;
    public String gender;
    public String age;
    public String regId;
    public String locLong;
    public String locLat;
    public String avatar;
    public String rank;
    public String activityLevel;
    public String email;
    public String deviceId;

    public boolean isLoading = false;

    public EmojiTextView messageView;
    public EmojiTextView replySenderTextView;
    public ImageView avatarView;

    public Context context;
    public CopyOnWriteArrayList<String> adminEmails;
    public CopyOnWriteArrayList<String> authorizedEmails;
    public CopyOnWriteArrayList<String> adminEmails2;
    public CopyOnWriteArrayList<ChatUser> admins;

    public UserListAdapter adminAdapter;
    public String emojiText = "";
    public AlertHelper alertHelper = new AlertHelper();
    public MediaRecorder mediaRecorder = null;
    public FrameLayout adContainer;
    public boolean chatHidden = false;

    /**
     * Credit product ids, ordered from five to fifteen.
     */
    public final String[] creditProductIds = {
            "credit_five_roomaudio_en", "credit_ten_roomaudio_en", "credit_fifteen_roomaudio_en"
    };
    /**
     * Uploads the image at path to the room. The local row is inserted first and then marked sent
     * or deleted according to the server reply.
     */
    public final void sendImageMessage(String path) {
        membersProgressDialog = new ProgressDialog(RoomActivityUser.this);
        membersProgressDialog.setTitle(getResources().getString(R.string.CA_UploadingImage));
        membersProgressDialog.setMessage(getResources().getString(R.string.CA_waiting));
        membersProgressDialog.setCancelable(false);
        membersProgressDialog
                .setIndeterminate(true);
        membersProgressDialog.show();


        // The outgoing image row is inserted locally before the upload starts, with the local file
        // path as the message. The image shows at once and is either marked sent or deleted when
        // the server answers.
        ContentValues values = new ContentValues();
        values.put("roomid", roomId);
        values.put("type",
                DataProvider.MessageType.OUTGOINGImage.ordinal());
        values.put("senderEmail", email);
        values.put("message", path);
        values.put("email", email);
        values.put("name", nickName);
        values.put("gender", gender);
        values.put("age", age);
        values.put("gcm_regid", regId);
        values.put("loclong", locLong);
        values.put("loclat", locLat);
        values.put("avatar", avatar);
        values.put("rank", rank);
        values.put("activitylevel", activityLevel);
        values.put("device_id", deviceId);

        Uri inserted = getContentResolver().insert(DataProvider.roomMessagesUri, values);
        String myId = "";
        if (inserted != null) {
            String id = inserted.toString();
            if (id.startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/roommessages/")) {
                myId = id.substring(67);
            }
        }
        final String insertedId = myId;

        //send to server
        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        Map<String, String> jsonParams = new HashMap<String, String>();
        // The whole image file is Base64-encoded into the JSON body in memory, so the request size
        // grows with the image, about 4 bytes for every 3.
        jsonParams.put("encoded_string", AppUtils.encodeFileToBase64(new File(path)));
        jsonParams.put("image_name", "myTest.jpg");

        jsonParams.put("fromEmail", email);
        jsonParams.put("toRoom", roomId);
        jsonParams.put("msg", "image");
        jsonParams.put("callerName", nickName);
        jsonParams.put("callerGender", gender);
        jsonParams.put("callerAge", age);
        jsonParams.put("callerRegID", regId);
        jsonParams.put("callerAvatar", avatar);
        jsonParams.put("fileMediaType", AppUtils.getMediaType(path));
        jsonParams.put("rank", rank);
        jsonParams.put("activitylevel", activityLevel);
        jsonParams.put("deviceid", deviceId);

        NetworkRequest<JsonObject> jsObjRequest = new JsonRequest(
                1, "https://ar.roomchat.example/gcm_server_php/user_image_upload_room_auth_only.php",
                new JsonObject(jsonParams),
                new Response.Listener<JsonObject>() {

                    @Override
                    public void onResponse(JsonObject response) {
                        // The upload dialog is dismissed first on both the success and error
                        // paths, before the result is handled.
                        if (getSyncDialog(RoomActivityUser.this) != null) {
                            getSyncDialog(RoomActivityUser.this).dismiss();
                        }

                        String resultResponse = response.toString();
                        if (!TextUtils.isEmpty(resultResponse)) {
                            try {

                                String res = response.getString("STATUS_RES");

                                // Any STATUS_RES value ending in "success" counts as delivered.
                                if (res.endsWith("success")) {
                                    //set status text 'Sent'
                                    ContentValues values = new ContentValues();
                                    // 1 is the sent value for msgstatus.
                                    values.put("msgstatus", 1);
                                    getContentResolver().update(DataProvider.roomMessagesUri,
                                            values,
                                            "_id=?", new String[]{insertedId});
                                    Toast.makeText(RoomActivityUser.this, getResources()
                                            .getString(R.string.CA_ImageSent), Toast.LENGTH_LONG).show();
                                    callStartSend(RoomActivityUser.this, "no_of_images_room");
                                } else {
                                    // A failed upload deletes the local row so no unsent image
                                    // stays in the room list. The same cleanup runs on a parse
                                    // error, an empty response and a network error.
                                    getContentResolver().delete(DataProvider.roomMessagesUri, "_id = ? ",
                                            new String[]{insertedId});
                                    Toast.makeText(RoomActivityUser.this,
                                            R.string.CA_RetryAnotherImage, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                getContentResolver().delete(DataProvider.roomMessagesUri, "_id = ? ",
                                        new String[]{insertedId});
                                Toast.makeText(RoomActivityUser.this,
                                        R.string.CA_RetryAnotherImage, Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            getContentResolver().delete(DataProvider.roomMessagesUri, "_id = ? ",
                                    new String[]{insertedId});
                            Toast.makeText(RoomActivityUser.this,
                                    R.string.CA_RetryAnotherImage, Toast.LENGTH_SHORT).show();
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(NetworkError error) {
                        if (getSyncDialog(RoomActivityUser.this) != null) {
                            getSyncDialog(RoomActivityUser.this).dismiss();
                        }

                        getContentResolver().delete(DataProvider.roomMessagesUri, "_id = ? ",
                                new String[]{insertedId});
                        Toast.makeText(RoomActivityUser.this,
                                R.string.CA_RetryAnotherImage, Toast.LENGTH_SHORT).show();
                    }

                }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The body is sent as JSON in UTF-8, to match the JsonObject passed to the
                // request.
                headers.put("Content-Type", "application/json; charset=utf-8");

                return headers;
            }


        };

        // Uses the same timeout as GCMIntentService.requestTimeoutMs.
        int socketTimeout = GCMIntentService.requestTimeoutMs;
        RetryPolicy policy = new RetryPolicy(socketTimeout, 1, 1.0F);

        jsObjRequest.setRetryPolicy(policy);
        // Cache is off so an upload response is never served from a stored result.
        jsObjRequest.setShouldCache(false);
        queue.add(jsObjRequest);
    }

    public void hideAudioCredit() {
        if (this.audioCreditTextView != null) {
            // 8 is View.GONE, so the view also gives up its layout space.
            this.audioCreditTextView.setVisibility(8);
        }
    }
    /**
     * Records up to 60000 ms of AMR-NB audio into a new 3GPP file while a modal dialog shows the
     * elapsed time. Stop or the time limit hands the file to callSetStatus.
     */
    public final void startAudioRecording() {
        final Dialog dialog = new Dialog(this);

        // The file goes in the app's own external music directory. The timestamp gives each
        // recording a new file name.
        final String audioPathFile =
                getApplicationContext().getExternalFilesDir(
                        Environment.DIRECTORY_MUSIC)
                        .getAbsolutePath()
                        + "/RC_Audio_O_"
                        +
                        AppUtils.getTimeStamp() + ".3gpp";

        mediaRecorder = new MediaRecorder();
        // MediaRecorder requires this order: audio source, then output format, then output file
        // and encoder, all before prepare(). Setting the format before the source, or the encoder
        // before the format, throws IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setOutputFile(audioPathFile);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        // Recording stops by itself after 60 seconds
        mediaRecorder.setMaxDuration(60000);
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    // Max duration, Stop and Cancel can all end the recording. The recorder is
                    // checked and then set to null after release, so only the first exit calls
                    // stop() and release().
                    if (getRecorder(RoomActivityUser.this) != null) {
                        getRecorder(RoomActivityUser.this).stop();
                        getRecorder(RoomActivityUser.this).release();
                        setRecorder(RoomActivityUser.this, null);

                        callSetStatus(RoomActivityUser.this, audioPathFile);
                    }
                    // The dialog is cancelled outside the check, so it closes even when another
                    // exit has already released the recorder.
                    dialog.cancel();
                }
            }
        });

        try {
            mediaRecorder.prepare();
            mediaRecorder.start();

            dialog.setTitle(R.string.RecordingNow);

            LinearLayout linearLayout = new LinearLayout(this);
            // 1 is LinearLayout.VERTICAL.
            linearLayout.setOrientation(1);
            ImageView imageView = new ImageView(this);
            final TextView textView = new TextView(this);

            imageView.setImageResource(17301669);
            linearLayout.addView(imageView);

            textView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            final ElapsedTimer timer = new ElapsedTimer(
                    textView, 1000L);
            linearLayout.addView(textView);
            // 17 is Gravity.CENTER.
            textView.setGravity(17);
            timer.start();

            Button mStopBtn = new Button(this);
            Button mCancelBtn = new Button(this);
            mCancelBtn.setText(R.string.cancel_btn);
            mCancelBtn.setOnClickListener(new View.OnClickListener() {
                // Cancel stops and releases the recorder but never passes audioPathFile to
                // callSetStatus, so the recording is not sent.
                public void onClick(View view) {
                    if (getRecorder(RoomActivityUser.this) != null) {
                        getRecorder(RoomActivityUser.this).stop();
                        getRecorder(RoomActivityUser.this).release();
                        setRecorder(RoomActivityUser.this, null);
                    }
                    timer.reset();
                    dialog.cancel();
                }
            });
            mStopBtn.setText(R.string.StopRecording);
            mStopBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (getRecorder(RoomActivityUser.this) != null) {
                        getRecorder(RoomActivityUser.this).stop();
                        getRecorder(RoomActivityUser.this).release();
                        setRecorder(RoomActivityUser.this, null);

                        // Only a recorder that was still active gets its file handed on. A second
                        // tap after max duration does nothing but close the dialog.
                        callSetStatus(RoomActivityUser.this, audioPathFile);
                    }
                    dialog.cancel();
                }
            });
            linearLayout.addView(mStopBtn);
            linearLayout.addView(mCancelBtn);

            // With back-press cancel turned off, the dialog closes only through Stop, Cancel or
            // the time limit. Each of those stops the recorder, so it is not left running behind a
            // dismissed dialog.
            dialog.setCancelable(false);
            dialog.setContentView(linearLayout);
            dialog.show();

        } catch (IOException e) {
        }
    }
    @Override
    public void onReplyRequested(String name, String message) {
        // Shows the reply bar with the quoted sender and text, and sets isLoading.
        this.isLoading = true;
        this.replySenderTextView.setText(name);
        this.messageView.setText(message);
        this.adContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Reloads room admins, supervisors, authorized senders, member count and icon. Optionally
     * shows a cancelable progress dialog while waiting.
     */
    public final void refreshRoomInfo(boolean showProgressDialog) {
        if (showProgressDialog) {
            leavingDialog = new ProgressDialog(RoomActivityUser.this);
            leavingDialog.setTitle(getResources().getString(R.string.PD_refreshRoomInfo));
            leavingDialog.setMessage(getResources().getString(R.string.PD_getRoomMembers_PleaseWait));
            leavingDialog.setCancelable(true);
            leavingDialog
                    .setIndeterminate(true);
            leavingDialog.show();
        }
        // The lists are cleared in place rather than replaced, so any holder of the same list
        // object sees the reset before the response refills it.
        if (this.adminEmails != null) {
            this.adminEmails.clear();
        } else {
            this.adminEmails = new CopyOnWriteArrayList<>();
        }
        if (this.authorizedEmails != null) {
            this.authorizedEmails.clear();
        } else {
            this.authorizedEmails = new CopyOnWriteArrayList<>();
        }
        this.chatHidden = false;
        if (this.adminEmails2 != null) {
            this.adminEmails2.clear();
        } else {
            this.adminEmails2 = new CopyOnWriteArrayList<>();
        }
        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        final PostStringRequest jsrUserRoomInfo = new PostStringRequest(1,
                "https://ar.roomchat.example/gcm_server_php/get_userroom_initials_all.php?",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // The refresh dialog is dismissed only if it is showing, because the
                        // caller may have passed false and never shown one.
                        if (getRoomProgressDialog(RoomActivityUser.this) != null && getRoomProgressDialog(RoomActivityUser.this).isShowing()) {
                            getRoomProgressDialog(RoomActivityUser.this).dismiss();
                        }
                        // An empty body skips all parsing, leaving the lists cleared above empty.
                        if (s.length() > 0) {
                            try {
                                JsonObject jsonRes = new JsonObject(s);
                                JsonObject root = jsonRes.getJsonObject("roominitials");
                                JsonArray roomAdminsArray = root.getJsonArray("roomadmins");
                                for (int i = 0; i < roomAdminsArray.length(); i++) {
                                    JsonObject roomAdminsObj = roomAdminsArray.getJsonObject(i);
                                    // Re-encoding to CP1252 and decoding as UTF-8 undoes UTF-8
                                    // text that was read as Windows-1252. For example, "é" arrives
                                    // as "Ã©"; its CP1252 bytes C3 A9 decode as UTF-8 back to "é".
                                    // Characters that CP1252 cannot hold come out as '?'.
                                    adminEmails.add(new String((roomAdminsObj.getString("email").getBytes("CP1252")), "UTF-8"));
                                }
                                JsonArray assignSupervisorsArray = root.getJsonArray("assignsupervisors");
                                for (int i = 0; i < assignSupervisorsArray.length(); i++) {
                                    JsonObject assignSupervisorsObj = assignSupervisorsArray.getJsonObject(i);
                                    adminEmails2.add(new String((assignSupervisorsObj.getString("email").getBytes("CP1252")), "UTF-8"));
                                }
                                JsonArray infoArray = root.getJsonArray("roomInfo");
                                // Only the first roomInfo entry is read. If the array is empty,
                                // this throws into the outer catch after the admin and supervisor
                                // lists are already filled, so those stay filled while the room
                                // info is skipped.
                                JsonObject infoObj = infoArray.getJsonObject(0);
                                String iconBase64 = infoObj.getString("icon_base64");
                                String ownerEmail = infoObj.getString("owner_email");
                                String roomname = new String(infoObj.getString("roomname").getBytes("CP1252"), "UTF-8");
                                String roomDescription = new String(infoObj.getString("room_desc").getBytes("CP1252"), "UTF-8");
                                String owneName = new String(infoObj.getString("name").getBytes("CP1252"), "UTF-8");
                                try {
                                    // Parsing and re-printing normalises the count, so "007"
                                    // becomes "7". A missing or non-numeric value becomes "0"
                                    // instead of aborting the whole parse.
                                    RoomActivityUser.this.emojiText = String.valueOf(Integer.parseInt(root.getString("roomNumberOfMember")));
                                } catch (Exception e1) {
                                    RoomActivityUser.this.emojiText = "0";
                                }
                                // The room info row is written and the action bar updated only
                                // when an icon is present. With an empty icon_base64, none of the
                                // parsed name, description or owner is stored.
                                if (!TextUtils.isEmpty(iconBase64)) {
                                    final java.io.File file = new java.io.File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                                            .getAbsolutePath() + "/" + "RandomChatPrivateRoom_" + RoomActivityUser.this.roomId + ".jpg");
                                    byte[] byteArray = Base64.decode(iconBase64, Base64.DEFAULT);
                                    FileOutputStream fos = new FileOutputStream(file);
                                    fos.write(byteArray);
                                    fos.close();
                                    RoomActivityUser.this.iconPath = file.getAbsolutePath();
                                    try {
                                        Cursor cursor = getContentResolver().query(DataProvider.userRoomInfoUri, null,
                                                "roomid=?", new String[]{RoomActivityUser.this.roomId}, null);
                                        // Delete followed by insert acts as a replace. Both
                                        // branches insert the same values, so there is at most one
                                        // userRoomInfo row per room id.
                                        if (cursor.moveToFirst()) {
                                            getContentResolver().delete(DataProvider.userRoomInfoUri,
                                                    "roomid = ? ",
                                                    new String[]{RoomActivityUser.this.roomId});
                                            ContentValues values = new ContentValues();
                                            values.put("roomid", RoomActivityUser.this.roomId);
                                            values.put("roomname", roomname);
                                            values.put("iconpath", RoomActivityUser.this.iconPath);
                                            values.put("roomdesc", roomDescription);
                                            values.put("owneremail", ownerEmail);
                                            values.put("urownername", owneName);
                                            values.put("urnofmem", RoomActivityUser.this.emojiText);
                                            getContentResolver().insert(DataProvider.userRoomInfoUri, values);
                                        } else {
                                            ContentValues values = new ContentValues();
                                            values.put("roomid", RoomActivityUser.this.roomId);
                                            values.put("roomname", roomname);
                                            values.put("iconpath", RoomActivityUser.this.iconPath);
                                            values.put("roomdesc", roomDescription);
                                            values.put("owneremail", ownerEmail);
                                            values.put("urownername", owneName);
                                            values.put("urnofmem", RoomActivityUser.this.emojiText);
                                            getContentResolver().insert(DataProvider.userRoomInfoUri, values);
                                        }
                                        cursor.close();
                                        updateActionBar();
                                    } catch (Exception e2) {
                                    }
                                }
                                // Authorized emails are parsed in their own try, so a missing
                                // "authorizesendroomimage" array still reaches
                                // setRecordingAudio(true).
                                try {
                                    JsonArray authorizeSendRoomImageArray = root.getJsonArray("authorizesendroomimage");
                                    for (int i = 0; i < authorizeSendRoomImageArray.length(); i++) {
                                        JsonObject authorizeSendRoomImageObj = authorizeSendRoomImageArray.getJsonObject(i);
                                        RoomActivityUser.this.authorizedEmails.add(new String((authorizeSendRoomImageObj.getString("email").getBytes("CP1252")), "UTF-8"));
                                    }
                                    setRecordingAudio(RoomActivityUser.this, true);
                                } catch (Exception e3) {
                                    setRecordingAudio(RoomActivityUser.this, true);
                                }
                            } catch (Exception e4) {
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(NetworkError volleyError) {
                        if (getRoomProgressDialog(RoomActivityUser.this) != null && getRoomProgressDialog(RoomActivityUser.this).isShowing()) {
                            getRoomProgressDialog(RoomActivityUser.this).dismiss();
                        }
                    }
                }
        ) {
            @Override
            public java.util.Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                // The room id is read when the request body is built, not when the request is
                // created.
                params.put("myroomid", RoomActivityUser.this.roomId);
                return params;
            }
        };
        queue.add(jsrUserRoomInfo);
    }

    public void showError(String errorMsg) {
        // Every message shown here starts with "Error: ".
        showMessageDialog("Error: " + errorMsg);
    }

    public final void showPurchaseProgress() {
        this.billingProgressDialog = new ProgressDialog(this);
        this.billingProgressDialog.setTitle(getResources().getString(R.string.purchaseInProgress));
        this.billingProgressDialog.setMessage(getResources().getString(R.string.purchaseInProgressMessage));
        this.billingProgressDialog.setCancelable(true);
        this.billingProgressDialog.setIndeterminate(true);
        this.billingProgressDialog.show();
    }
    /**
     * Lighter version of refreshRoomInfo. It fetches only the admin, supervisor and authorized
     * email lists, with no progress dialog and no room info or icon. Network errors are ignored.
     */
    public final void loadRoomInitials() {
        if (this.adminEmails != null) {
            this.adminEmails.clear();
        } else {
            this.adminEmails = new CopyOnWriteArrayList();
        }
        if (this.authorizedEmails != null) {
            this.authorizedEmails.clear();
        } else {
            this.authorizedEmails = new CopyOnWriteArrayList<>();
        }
        this.chatHidden = false;
        if (this.adminEmails2 != null) {
            this.adminEmails2.clear();
        } else {
            this.adminEmails2 = new CopyOnWriteArrayList<>();
        }
        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        final PostStringRequest jsrUserRoomInfo = new PostStringRequest(1,
                "https://ar.roomchat.example/gcm_server_php/get_userroom_initials.php",
                new Response.Listener<String>() {


                    @Override
                    public void onResponse(String s) {
                        if (s.length() > 0) {
                            try {
                                JsonObject jsonRes = new JsonObject(s);
                                JsonObject root = jsonRes.getJsonObject("roominitials");
                                JsonArray roomAdminsArray = root.getJsonArray("roomadmins");
                                for (int i = 0; i < roomAdminsArray.length(); i++) {
                                    JsonObject roomAdminsObj = roomAdminsArray.getJsonObject(i);
                                    adminEmails.add(new String((roomAdminsObj.getString("email").getBytes("CP1252")), "UTF-8"));
                                }
                                JsonArray assignSupervisorsArray = root.getJsonArray("assignsupervisors");
                                for (int i = 0; i < assignSupervisorsArray.length(); i++) {
                                    JsonObject assignSupervisorsObj = assignSupervisorsArray.getJsonObject(i);
                                    adminEmails2.add(new String((assignSupervisorsObj.getString("email").getBytes("CP1252")), "UTF-8"));
                                }
                                // Unlike refreshRoomInfo, a missing "authorizesendroomimage" array
                                // here throws before setRecordingAudio(true) is reached.
                                JsonArray authorizeSendRoomImageArray = root.getJsonArray("authorizesendroomimage");
                                for (int i = 0; i < authorizeSendRoomImageArray.length(); i++) {
                                    JsonObject authorizeSendRoomImageObj = authorizeSendRoomImageArray.getJsonObject(i);
                                    authorizedEmails.add(new String((authorizeSendRoomImageObj.getString("email").getBytes("CP1252")), "UTF-8"));
                                }
                                setRecordingAudio(RoomActivityUser.this, true);
                            } catch (Exception e) {
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(NetworkError volleyError) {
                    }
                }
        ) {
            @Override
            public java.util.Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("myroomid", RoomActivityUser.this.roomId);
                return params;
            }
        };
        queue.add(jsrUserRoomInfo);
    }

}

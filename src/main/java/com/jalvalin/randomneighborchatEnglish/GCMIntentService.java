/*
 * Receives Firebase Cloud Messaging data messages and turns each one into local state: rows in the
 * app's content provider, unread counters, launcher badges, notifications and acknowledgements
 * posted back to the chat server. onMessageReceived reads the "message" field and dispatches on
 * its text prefix. Text, reply and emoji payloads are stored at once. Image, audio and video
 * payloads carry only an id, so a fetch method downloads the Base64 body with Volley and stores
 * and notifies in its response callback. onNewToken hands each new token to registerDevice, which
 * saves it and syncs profile and block lists with the server.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import unnamed.AppUtils;
import me.leolin.shortcutbadger.ShortcutBadger;
import org.json.JSONArray;
import org.json.JSONObject;
import com.android.volley.VolleyError;
import com.android.volley.Request;
import unnamed.NetworkSingleton;
import androidx.core.app.NotificationCompat;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.DefaultRetryPolicy;

/**
 * The service is entered only through the Firebase callbacks and the Volley listeners it queues.
 * Almost every handler swallows its own exceptions, so a malformed payload ends handling silently
 * instead of crashing the service. Whatever was inserted or updated before the failure stays in
 * the provider, because nothing here runs inside a transaction.
 */
public class GCMIntentService extends FirebaseMessagingService {

    static public int mainRoomCodeDefault = 2, mainRoomNotifyDefault = 1, cleanRoomCodeDefault = 2, cleanRoomNotifyDefault = 1,
            adultRoomCodeDefault = 2, adultRoomNotifyDefault = 1, maxRoomEntries = 5, maxUserEntries = 5, privateChatDefault = 1,
            publicChatDefault = 1, mainRoomLoggedOut = 0, cleanRoomLoggedOut = 0, adultRoomLoggedOut = 0, roomStatusNone = 0;
    /**
     * messageStatusEnabled and broadcastStatusEnabled gate sendMessageStatus and
     * sendBroadcastStatus. Any value other than 1 turns those posts into no-ops. The fields are
     * public, static and not final, so any code in the app can switch the acknowledgements off
     * while the service is running.
     */
    static public int userStatusNone = 0, maxRetries=5, shortDelayMs = 2000, messageStatusEnabled = 1, imageFeatureEnabled = 1, broadcastStatusEnabled = 1;
    /**
     * requestTimeoutMs is the starting timeout of every retry policy set in this class, paired
     * with one retry and backoff multiplier 1.0. Volley adds timeout × multiplier before retrying,
     * so an unresponsive server holds a download for 60 000 ms, then 120 000 ms, before the error
     * listener runs.
     */
    static public int audioFeatureEnabled = 1, requestTimeoutMs = 60000, retryDelayMs = 3000, videoFeatureEnabled = 1;
    static public int roomFeatureEnabled = 1, userRoomFeatureEnabled = 1, postFeatureEnabled = 1, maxListSize = 20;

    static {
        new Random();
    }

    /**
     * Firebase calls this whenever a token is issued or rotated. registerDevice always saves the
     * token locally. It skips the server call and the AppUtils propagation when the stored profile
     * is still incomplete.
     */
    @Override
    public void onNewToken(String newToken) {

        registerDevice(newToken);

    }


    /**
     * Local configuration is loaded when the service instance is created, before Firebase hands it
     * any message or token, so it is in place for the first callback.
     */
    @Override
    public void onCreate() {

        AppUtils.loadLocalConfig(getApplicationContext());

    }


    // Updates the launcher badge with the stored unread count
    public final void checkPlayServices(Context context) {

        // The unread count is stored as a string and parsed here. A value such as "3" puts 3 on
        // the launcher icon and "0" clears the badge. A non-numeric or null value throws, the
        // empty catch swallows it, and the badge is left as it was.
        try {
            int status = Integer.parseInt(AppUtils.getUnreadCount(context));
            if (status != 0) {

                ShortcutBadger.applyCount(context, status);

            } else {

                ShortcutBadger.removeCount(context);

            }

        } catch (Exception e) {
        }

    }

    /**
     * Most branches strip their prefix with substring(n), where n is exactly the prefix length.
     * "ForwardToRoom." has 14 characters, so "ForwardToRoom.hello" stores "hello". Changing a
     * prefix means changing its offset as well. Text that matches no prefix falls through to the
     * final else and is handled as a plain private chat message.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {

        // The outer catch ends handling on any exception, including a NullPointerException from a
        // missing required field such as pendingMessages. The message is then dropped after any
        // inserts it already made.
        try {
            // Messages whose data map is empty are ignored, as are data messages without a
            // "message" key.
            if( message.getData().size() > 0 ) {
                String msg = message.getData().get("message");

                if(msg == null) {
                    return;
                }

                // Sender fields are read once here. Most branches need fromEmail, the room or post
                // id, callerName, callerGender, callerAge and callerRegId to be non-null, and skip
                // the message silently otherwise. roomName and recMediaType are assigned only in
                // the branches that use them.
                String fromEmail = message.getData().get("fromEmail"), callerName = message.getData().get("callerName"), callerGender = message.getData().get("callerGender"),
                        callerAge = message.getData().get("callerAge"), callerAvatar, callerRegId = message.getData().get("callerRegID"), packageName = "",
                        room_id = message.getData().get("toRoom"), roomName, recMediaType;

                // Map.get returns null for a missing key rather than throwing, so callerAvatar can
                // still be null after this block. A null avatar is stored as null in every row
                // built below.
                try {
                    callerAvatar = message.getData().get("callerAvatar");
                } catch (Exception ex) {
                    callerAvatar = "";
                }


                // packageName also stays null when the key is absent. The ForwardToRoom. branch
                // then throws inside isOwnPackage, and the outer catch drops that message.
                try {
                    packageName = message.getData().get("packageName");
                } catch (Exception ex) {
                    packageName = "";
                }

                // Only plain public room messages are checked against the app's own package name.
                // Every other branch accepts a message whatever packageName holds.
                if (msg.startsWith("ForwardToRoom.") && isOwnPackage(packageName)) {

                    if (fromEmail!= null && room_id != null && callerName != null && callerGender != null && callerAge != null && callerRegId != null) {

                        // Enter the room message into the room messages table as received
                        ContentValues values = new ContentValues();
                        // Each room row carries the message together with a snapshot of the sender
                        // profile: email, name, gender, age, registration id, avatar, rank,
                        // activity level and device id. A stored message therefore keeps the
                        // profile values that arrived with it, even if the sender changes them
                        // later.
                        values.put("roomid", room_id);
                        // The type column holds the enum ordinal. Reordering the
                        // DataProvider.MessageType constants would change the meaning of every row
                        // already stored.
                        values.put("type", DataProvider.MessageType.INCOMING.ordinal());
                        values.put("senderEmail", fromEmail);
                        values.put("message", msg.substring(14));
                        values.put("email", fromEmail);
                        values.put("name", callerName);
                        values.put("gender", callerGender);
                        values.put("age", callerAge);
                        values.put("gcm_regid", callerRegId);
                        values.put("avatar", callerAvatar);
                        values.put("rank", message.getData().get("rank"));
                        values.put("activitylevel", message.getData().get("activitylevel"));
                        values.put("textColor", message.getData().get("textColor"));
                        values.put("device_id", message.getData().get("deviceid"));
                        // This insert goes through the application context's resolver. Some later
                        // branches use the service's own resolver instead; both reach the same
                        // provider URIs.
                        getApplicationContext().getContentResolver().insert(DataProvider.roomMessagesUri, values);


                        // Unread bookkeeping runs for every stored room message. notifyRoomMessage
                        // may still decide to show nothing.
                        AppUtils.onRoomMessageReceived(getApplicationContext(), room_id);

                        // notifyRoomMessage notifies only for room ids "1", "3" and "4", and only
                        // while the loginToRoom preferences say the user is outside that room with
                        // notifications on.
                        notifyRoomMessage(getApplicationContext(), msg.substring(14), room_id, callerName);
                    }

                } else if (msg.startsWith("ForwardToRoomReply.")) {

                    // Same shape as the plain room message, but typed INCOMINGREPLY, with the
                    // quoted text added and no package check. "ForwardToRoomReply." cannot be
                    // caught by the "ForwardToRoom." test above: the character after
                    // "ForwardToRoom" is 'R' here and '.' there.
                    if (fromEmail != null && room_id != null && callerName != null && callerGender != null && callerAge != null && callerRegId != null) {


                        ContentValues values = new ContentValues();
                        values.put("roomid", room_id);
                        values.put("type", DataProvider.MessageType.INCOMINGREPLY.ordinal());
                        values.put("senderEmail", fromEmail);
                        values.put("message", msg.substring(19));
                        values.put("email", fromEmail);
                        values.put("name", callerName);
                        values.put("gender", callerGender);
                        values.put("age", callerAge);
                        values.put("gcm_regid", callerRegId);
                        values.put("avatar", callerAvatar);

                        values.put("rank", message.getData().get("rank"));
                        values.put("activitylevel", message.getData().get("activitylevel"));
                        values.put("device_id", message.getData().get("deviceid"));
                        // replySenderName and replySenderText keep the quoted message beside the
                        // reply. Both are null when the payload lacks sendernamereply or
                        // sendertextreply.
                        values.put("replySenderName", message.getData().get("sendernamereply"));
                        values.put("replySenderText", message.getData().get("sendertextreply"));
                        values.put("textColor", message.getData().get("textColor"));
                        getApplicationContext().getContentResolver().insert(DataProvider.roomMessagesUri, values);


                        AppUtils.onRoomMessageReceived(getApplicationContext(), room_id);
                        notifyRoomMessage(getApplicationContext(), msg.substring(19), room_id, callerName);
                    }

                } else if (msg.startsWith("EmoToRoom.")) {

                    if (fromEmail != null && room_id != null && callerName != null && callerGender != null && callerAge != null && callerRegId != null) {

                        ContentValues values = new ContentValues();
                        values.put("roomid", room_id);
                        values.put("type", DataProvider.MessageType.INCOMINGEMO.ordinal());
                        values.put("senderEmail", fromEmail);
                        // The text after the 10-character prefix "EmoToRoom." is stored as the
                        // message. The notification below shows the generic incomingemoji string
                        // instead. This branch writes no textColor column.
                        values.put("message", msg.substring(10));
                        values.put("email", fromEmail);
                        values.put("name", callerName);
                        values.put("gender", callerGender);
                        values.put("age", callerAge);
                        values.put("gcm_regid", callerRegId);
                        values.put("avatar", callerAvatar);

                        values.put("rank", message.getData().get("rank"));
                        values.put("activitylevel", message.getData().get("activitylevel"));
                        values.put("device_id", message.getData().get("deviceid"));

                        getApplicationContext().getContentResolver().insert(DataProvider.roomMessagesUri, values);


                        AppUtils.onRoomMessageReceived(getApplicationContext(), room_id);
                        notifyRoomMessage(getApplicationContext(), getString(R.string.incomingemoji), room_id, callerName);
                    }

                } else if (msg.startsWith("ImageToRoom.")) {

                    if (fromEmail != null && room_id != null && callerName != null && callerGender != null && callerAge != null && callerRegId != null) {

                        // An image room message carries only an id, and nothing is stored here.
                        // The row, unread update and notification all come later from the download
                        // callback, and only if the receive-images setting is on.
                        fetchRoomImageIfEnabled(msg.substring(12), fromEmail, room_id, callerName, callerGender,
                                callerAge, callerRegId, callerAvatar, message.getData().get("rank"), message.getData().get("activitylevel"), message.getData().get("deviceid"));
                    }
                } else if (msg.startsWith("AudioToRoom.")) {

                    if (fromEmail != null && room_id != null && callerName != null && callerGender != null && callerAge != null && callerRegId != null) {

                        // Audio works the same way. fetchRoomAudio checks the receive-audio
                        // setting and writes the row only after a download succeeds.
                        fetchRoomAudio(msg.substring(12), fromEmail, room_id, callerName, callerGender,
                                callerAge, callerRegId, callerAvatar, message.getData().get("rank"), message.getData().get("activitylevel"), message.getData().get("deviceid"));
                    }
                } else if (msg.startsWith("USERForwardToRoom.")) {

                    // User rooms share roomMessagesUri with the fixed rooms. They differ only by
                    // room id and by the call to onUserRoomMessageReceived instead of
                    // onRoomMessageReceived. roomName is read for the notification title and may
                    // be null without stopping the insert.
                    roomName = message.getData().get("roomName");

                    if (fromEmail != null && room_id != null && callerName != null && callerGender != null && callerAge != null && callerRegId != null) {


                        ContentValues values = new ContentValues();
                        values.put("roomid", room_id);
                        values.put("type", DataProvider.MessageType.INCOMING.ordinal());
                        values.put("senderEmail", fromEmail);
                        values.put("message", msg.substring(18));
                        values.put("email", fromEmail);
                        values.put("name", callerName);
                        values.put("gender", callerGender);
                        values.put("age", callerAge);
                        values.put("gcm_regid", callerRegId);
                        values.put("avatar", callerAvatar);

                        values.put("rank", message.getData().get("rank"));
                        values.put("activitylevel", message.getData().get("activitylevel"));
                        values.put("device_id", message.getData().get("deviceid"));
                        values.put("textColor", message.getData().get("textColor"));
                        this.getContentResolver().insert(DataProvider.roomMessagesUri, values);


                        AppUtils.onUserRoomMessageReceived(getApplicationContext(), room_id);

                        // notifyUserRoomMessage looks up the room in inRoomsLoginUri. It notifies
                        // only when that row says logged out and notifications on.
                        notifyUserRoomMessage(getApplicationContext(), msg.substring(18), room_id, callerName, roomName);
                    }

                } else if (msg.startsWith("USERForwardToRoomReply.")) {

                    roomName = message.getData().get("roomName");

                    if (fromEmail != null && room_id != null && callerName != null && callerGender != null && callerAge != null && callerRegId != null) {


                        ContentValues values = new ContentValues();
                        values.put("roomid", room_id);
                        values.put("type", DataProvider.MessageType.INCOMINGREPLY.ordinal());
                        values.put("senderEmail", fromEmail);
                        // 23 is the length of "USERForwardToRoomReply.", the longest prefix in
                        // this chain. "USERForwardToRoom." is tested earlier but cannot match this
                        // text, because its trailing '.' differs from the 'R' here.
                        values.put("message", msg.substring(23));
                        values.put("email", fromEmail);
                        values.put("name", callerName);
                        values.put("gender", callerGender);
                        values.put("age", callerAge);
                        values.put("gcm_regid", callerRegId);
                        values.put("avatar", callerAvatar);

                        values.put("rank", message.getData().get("rank"));
                        values.put("activitylevel", message.getData().get("activitylevel"));
                        values.put("device_id", message.getData().get("deviceid"));
                        values.put("replySenderName", message.getData().get("sendernamereply"));
                        values.put("replySenderText", message.getData().get("sendertextreply"));
                        values.put("textColor", message.getData().get("textColor"));
                        this.getContentResolver().insert(DataProvider.roomMessagesUri, values);



                        AppUtils.onUserRoomMessageReceived(getApplicationContext(), room_id);

                        notifyUserRoomMessage(getApplicationContext(), msg.substring(23), room_id, callerName, roomName);
                    }

                } else if (msg.startsWith("EMOUSERForwardToRoom.")) {

                    roomName = message.getData().get("roomName");

                    if (fromEmail != null && room_id != null && callerName != null && callerGender != null && callerAge != null && callerRegId != null) {



                        ContentValues values = new ContentValues();
                        values.put("roomid", room_id);
                        values.put("type", DataProvider.MessageType.INCOMINGEMO.ordinal());
                        values.put("senderEmail", fromEmail);
                        // 21 is the length of "EMOUSERForwardToRoom.". Because the text starts
                        // with "EMO", it cannot match the "USERForwardToRoom." test earlier in the
                        // chain.
                        values.put("message", msg.substring(21));
                        values.put("email", fromEmail);
                        values.put("name", callerName);
                        values.put("gender", callerGender);
                        values.put("age", callerAge);
                        values.put("gcm_regid", callerRegId);
                        values.put("avatar", callerAvatar);

                        values.put("rank", message.getData().get("rank"));
                        values.put("activitylevel", message.getData().get("activitylevel"));
                        values.put("device_id", message.getData().get("deviceid"));
                        getApplicationContext().getContentResolver().insert(DataProvider.roomMessagesUri, values);



                        AppUtils.onUserRoomMessageReceived(getApplicationContext(), room_id);

                        // As for fixed rooms, an emoji notification shows the generic
                        // incomingemoji string rather than the stored payload.
                        notifyUserRoomMessage(getApplicationContext(), getString(R.string.incomingemoji), room_id, callerName, roomName);
                    }

                } else if (msg.startsWith("USERImageToRoom.")) {

                    roomName = message.getData().get("roomName");
                    // fileMediaType becomes the extension of the saved image. A null or empty
                    // value makes fetchUserRoomImage fall back to .jpg.
                    recMediaType = message.getData().get("fileMediaType");

                    if (fromEmail != null && room_id != null && callerName != null && callerGender != null && callerAge != null && callerRegId != null) {

                        // Only the user-room image download receives the media type and room name.
                        // The fixed-room image download always saves .jpg and needs no room name,
                        // because its notification uses fixed room names.
                        fetchUserRoomImage(msg.substring(16), fromEmail, room_id, callerName, callerGender, callerAge, callerRegId, callerAvatar,
                                roomName, recMediaType, message.getData().get("rank"), message.getData().get("activitylevel"), message.getData().get("deviceid"));

                    }
                } else if (msg.startsWith("AudioToUserRoom.")) {

                    roomName = message.getData().get("roomName");

                    if (fromEmail != null && room_id != null && callerName != null && callerGender != null && callerAge != null && callerRegId != null) {

                        fetchUserRoomAudio(msg.substring(16), fromEmail, room_id, callerName, callerGender, callerAge, callerRegId, callerAvatar,
                                roomName, message.getData().get("rank"), message.getData().get("activitylevel"), message.getData().get("deviceid"));
                    }
                } else if (msg.startsWith("USERForwardToPost.")) {

                    // room_id is post id
                    room_id = message.getData().get("toPost");
                    // For posts, the null check tests the post id read from toPost instead of
                    // toRoom, so a post message need not carry toRoom. The post id is stored in
                    // the roomid column of postMessagesUri.
                    roomName = message.getData().get("postName");
                    if (fromEmail != null && room_id != null && callerName != null && callerGender != null && callerAge != null && callerRegId != null) {

                        ContentValues values = new ContentValues();
                        values.put("roomid", room_id);
                        values.put("type", DataProvider.MessageType.INCOMING.ordinal());
                        values.put("senderEmail", fromEmail);
                        values.put("message", msg.substring(18));
                        values.put("email", fromEmail);
                        values.put("name", callerName);
                        values.put("gender", callerGender);
                        values.put("age", callerAge);
                        values.put("gcm_regid", callerRegId);
                        values.put("avatar", callerAvatar);

                        values.put("rank", message.getData().get("rank"));
                        values.put("activitylevel", message.getData().get("activitylevel"));
                        values.put("device_id", message.getData().get("deviceid"));
                        values.put("textColor", message.getData().get("textColor"));
                        // Post messages go to their own table, postMessagesUri, and their unread
                        // state goes through onPostMessageReceived.
                        this.getContentResolver().insert(DataProvider.postMessagesUri, values);


                        AppUtils.onPostMessageReceived(getApplicationContext(), room_id);

                        // The argument order differs from notifyUserRoomMessage: id and post name
                        // come before the text and nickname here.
                        notifyPostIfOffline(getApplicationContext(), room_id, roomName, msg.substring(18), callerName);
                    }

                } else if (msg.startsWith("USERForwardToPostReply.")) {

                    // room_id is post id
                    room_id = message.getData().get("toPost");
                    roomName = message.getData().get("postName");

                    // The reply variant reads the post id from the same toPost key as the plain
                    // post message. It stores the quoted sender name and text as well.
                    if (fromEmail != null && room_id != null && callerName != null && callerGender != null && callerAge != null && callerRegId != null) {


                        ContentValues values = new ContentValues();
                        values.put("roomid", room_id);
                        values.put("type", DataProvider.MessageType.INCOMINGREPLY.ordinal());
                        values.put("senderEmail", fromEmail);
                        values.put("message", msg.substring(23));
                        values.put("email", fromEmail);
                        values.put("name", callerName);
                        values.put("gender", callerGender);
                        values.put("age", callerAge);
                        values.put("gcm_regid", callerRegId);
                        values.put("avatar", callerAvatar);

                        values.put("rank", message.getData().get("rank"));
                        values.put("activitylevel", message.getData().get("activitylevel"));
                        values.put("device_id", message.getData().get("deviceid"));
                        values.put("replySenderName", message.getData().get("sendernamereply"));
                        values.put("replySenderText", message.getData().get("sendertextreply"));
                        values.put("textColor", message.getData().get("textColor"));
                        this.getContentResolver().insert(DataProvider.postMessagesUri, values);


                        AppUtils.onPostMessageReceived(getApplicationContext(), room_id);

                        notifyPostIfOffline(getApplicationContext(), room_id, roomName, msg.substring(23), callerName);

                    }

                } else if (msg.startsWith("EMOUSERForwardToPost.")) {

                    // room_id is post id
                    room_id = message.getData().get("postid");
                    // The post id key is "postid" here, "toPost" in the text and reply branches,
                    // and "postID" in the audio branch. A payload that uses another key leaves
                    // room_id null, and the message is skipped.
                    roomName = message.getData().get("postName");
                    if (fromEmail != null && room_id != null && callerName != null && callerGender != null && callerAge != null && callerRegId != null) {

                        ContentValues values = new ContentValues();
                        values.put("roomid", room_id);
                        values.put("type", DataProvider.MessageType.INCOMINGEMO.ordinal());
                        values.put("senderEmail", fromEmail);
                        values.put("message", msg.substring(21));
                        values.put("email", fromEmail);
                        values.put("name", callerName);
                        values.put("gender", callerGender);
                        values.put("age", callerAge);
                        values.put("gcm_regid", callerRegId);
                        values.put("avatar", callerAvatar);

                        values.put("rank", message.getData().get("rank"));
                        values.put("activitylevel", message.getData().get("activitylevel"));
                        values.put("device_id", message.getData().get("deviceid"));
                        getApplicationContext().getContentResolver().insert(DataProvider.postMessagesUri, values);



                        AppUtils.onPostMessageReceived(getApplicationContext(), room_id);

                        notifyPostIfOffline(getApplicationContext(), room_id, roomName, getString(R.string.incomingemoji), callerName);
                    }

                } else if (msg.startsWith("AudioToUserPost.")) {

                    // room_id is post id
                    room_id = message.getData().get("postID");
                    // The post audio id follows the 16-character prefix "AudioToUserPost.".
                    // fetchPostAudio stores the row in postMessagesUri once the download succeeds.
                    roomName = message.getData().get("postName");
                    if (fromEmail != null && room_id != null && callerName != null && callerGender != null && callerAge != null && callerRegId != null) {

                        fetchPostAudio(msg.substring(16), fromEmail, room_id, callerName, callerGender, callerAge, callerRegId, callerAvatar,
                                roomName, message.getData().get("rank"), message.getData().get("activitylevel"), message.getData().get("deviceid"));
                    }

                } else if (msg.startsWith("KICKEDFromRoom.")) {

                    // A kick notice carries the room id after the 15-character prefix. Nothing is
                    // written to the provider here; all handling is in AppUtils.
                    roomName = message.getData().get("roomName");
                    AppUtils.onKickedFromRoom(getApplicationContext(), msg.substring(15), roomName, message.getData().get("roomOwnerName"));

                } else if (msg.startsWith("KICKEDFromUserRoom.")) {

                    roomName = message.getData().get("roomName");
                    AppUtils.onKickedFromUserRoom(getApplicationContext(), msg.substring(19), roomName, message.getData().get("roomOwnerName"));

                } else if (msg.startsWith("BLOCKEDFromChat.")) {

                    // Global chat blocking is only reported to AppUtils here. registerDevice
                    // separately sets the globalblk preference from the server's answer.
                    AppUtils.onBlockedFromChat(getApplicationContext());

                } else if (msg.startsWith("UNBLOCKEDFromChat.")) {

                    AppUtils.onUnblockedFromChat(getApplicationContext());

                } else if (msg.startsWith("BLOCKEDFromRoom.")) {

                    // Block state per room is one row per room. The delete-then-insert pair
                    // replaces any earlier row, so repeated BLOCKED and UNBLOCKED notices for room
                    // 7 leave a single row holding the latest blockstatus.
                    String roomId = msg.substring(16);
                    // Delete any old existing records
                    getApplicationContext().getContentResolver().delete(DataProvider.blockersRoomsUri, "roomid = ? ", new String[] { roomId });
                    // Store the record
                    ContentValues values = new ContentValues();
                    values.put("roomid", roomId);
                    values.put("blockstatus", "1");
                    getApplicationContext().getContentResolver().insert(DataProvider.blockersRoomsUri, values);

                    roomName = message.getData().get("roomName");
                    AppUtils.onBlockedFromRoom(getApplicationContext(), roomId, roomName, message.getData().get("roomOwnerName"));

                } else if (msg.startsWith("UNBLOCKEDFromRoom.")) {

                    // An unblock is stored as blockstatus "0" rather than by deleting the row, so
                    // the table records that the room was explicitly unblocked.
                    String roomId = msg.substring(18);
                    // Delete any old existing records
                    getApplicationContext().getContentResolver().delete(DataProvider.blockersRoomsUri, "roomid = ? ", new String[] { roomId });
                    // Store the record
                    ContentValues values = new ContentValues();
                    values.put("roomid", roomId);
                    values.put("blockstatus", "0");
                    getApplicationContext().getContentResolver().insert(DataProvider.blockersRoomsUri, values);


                    roomName = message.getData().get("roomName");
                    AppUtils.onUnblockedFromRoom(getApplicationContext(), roomId, roomName, message.getData().get("roomOwnerName"));

                } else if (msg.startsWith("BLOCKEDFromUserRoom.")) {

                    // User rooms use their own table, blockersUserRoomsUri, with the same
                    // one-row-per-room rule and the same "1" and "0" values.
                    String roomId = msg.substring(20);
                    // Delete any old existing records
                    getApplicationContext().getContentResolver().delete(DataProvider.blockersUserRoomsUri, "roomid = ? ", new String[] { roomId });
                    // Store the record
                    ContentValues values = new ContentValues();
                    values.put("roomid", roomId);
                    values.put("blockstatus", "1");
                    getApplicationContext().getContentResolver().insert(DataProvider.blockersUserRoomsUri, values);


                    roomName = message.getData().get("roomName");
                    AppUtils.onBlockedFromUserRoom(getApplicationContext(), roomId, roomName, message.getData().get("roomOwnerName"));

                } else if (msg.startsWith("UNBLOCKEDFromUserRoom.")) {

                    String roomId = msg.substring(22);
                    // Delete any old existing records
                    getApplicationContext().getContentResolver().delete(DataProvider.blockersUserRoomsUri, "roomid = ? ", new String[] { roomId });
                    // Store the record
                    ContentValues values = new ContentValues();
                    values.put("roomid", roomId);
                    values.put("blockstatus", "0");
                    getApplicationContext().getContentResolver().insert(DataProvider.blockersUserRoomsUri, values);


                    roomName = message.getData().get("roomName");
                    AppUtils.onUnblockedFromUserRoom(getApplicationContext(), roomId, roomName, message.getData().get("roomOwnerName"));

                } else if (msg.startsWith("BLOCKEDFromUser.")) {

                    // The blocker email is normalized before both the delete and the insert. The
                    // selection therefore matches rows that registerDevice wrote through the same
                    // normalizeEmail call.
                    String blocker_email = AppUtils.normalizeEmail(message.getData().get("blocker_email"));

                    // Delete any old existing records
                    getApplicationContext().getContentResolver().delete(DataProvider.blockersUri, "blockeremail = ? ", new String[] { blocker_email });
                    // Store the record
                    ContentValues values = new ContentValues();
                    values.put("blockeremail", blocker_email);
                    getApplicationContext().getContentResolver().insert(DataProvider.blockersUri, values);

                    String blockerName = message.getData().get("blockername");
                    AppUtils.onBlockedByUser(getApplicationContext(), blockerName, AppUtils.normalizeEmail(blocker_email));


                } else if (msg.startsWith("UNBLOCKEDFromUser.")) {

                    // Being unblocked by a user only removes the blocker row. Unlike blocking, no
                    // AppUtils callback runs and nothing new is inserted.
                    String blocker_email = AppUtils.normalizeEmail(message.getData().get("blocker_email"));

                    // Delete any old existing records
                    getApplicationContext().getContentResolver().delete(DataProvider.blockersUri, "blockeremail = ? ", new String[] { blocker_email });


                } else if (msg.equals("MESSAGESTATUS.")) {


                    ContentValues values = new ContentValues();
                    // Only rows whose current status is below the incoming one change, so a status
                    // never moves backwards. A stored 3 is left alone when a late 2 arrives.
                    // Message id and status are bound as selection arguments in that order.
                    values.put("msgstatus", message.getData().get("messageStatus"));
                    getApplicationContext().getContentResolver().update(DataProvider.messagesUri,
                            values, "_id =? AND msgstatus  < ? ",
                            new String[] { message.getData().get("messageID"), message.getData().get("messageStatus")});


                } else if (msg.equals("REMOVECONTENT.")) {


                    // For a private media message the message column holds a file path, so
                    // deleting that file is tried first. Any failure, including a text body that
                    // names no file or a null cursor, is ignored.
                    try {
                        Cursor cursorTemp = getApplicationContext().getContentResolver().query(DataProvider.messagesUri, new String[]{"message"}, "_id = ? ", new String[]{message.getData().get("messageid")}, null);
                        if (cursorTemp.moveToFirst()) {
                            try {
                                new File(cursorTemp.getString(cursorTemp.getColumnIndex("message"))).delete();
                            } catch (Exception exi) {
                            }
                        }

                        cursorTemp.close();
                    } catch (Exception exx) {
                    }


                    // The row delete sits outside the inner try, so it still runs when the query
                    // or the file removal failed.
                    getApplicationContext().getContentResolver().delete(DataProvider.messagesUri, "_id = ? ", new String[]{message.getData().get("messageid")});


                } else if (msg.equals("UpdatePendingMessages.")) {


                    ContentValues values = new ContentValues();
                    values.put("msgstatus", message.getData().get("msgStatus"));
                    // pendingMessages arrives as a list such as "(4,'5',6)". splitIdList turns it
                    // into ["4","5","6"], and one "?" is emitted per id, so every id is bound as
                    // an argument. selectionArgs then holds five entries: the three ids, then
                    // msgStatus for "msgstatus < ?" and sourceEmail for "receiverEmail = ?", in
                    // placeholder order.
                    String[] pendingIds = splitIdList(message.getData().get("pendingMessages"));
                    StringBuilder placeholders = new StringBuilder();
                    String[] selectionArgs = new String[pendingIds.length + 2];
                    for (int i = 0; i < pendingIds.length; i++) {
                        placeholders.append(i == 0 ? "?" : ",?");
                        selectionArgs[i] = pendingIds[i];
                    }
                    selectionArgs[pendingIds.length] = message.getData().get("msgStatus");
                    selectionArgs[pendingIds.length + 1] = message.getData().get("sourceEmail");
                    // Only messages sent to sourceEmail that are still below the new status are
                    // updated. This is the same forward-only rule as MESSAGESTATUS, applied to
                    // many ids in one update.
                    getApplicationContext().getContentResolver().update(DataProvider.messagesUri,
                            values, "_id IN (" + placeholders + ")" +
                                    " AND msgstatus  < ? AND  receiverEmail = ? ",
                            selectionArgs);


                } else if (msg.equals("UPDATEBROADCASTSTATUS.")) {

                    // Retrieve the broadcast record with the updated broadcastID
                    Cursor cursor = getContentResolver().query(DataProvider.broadcastMsgsUri, new String[]{"broadcastcontent"}, "_id =? ",
                            new String[]{message.getData().get("broadcastID")}, null);

                    // Without a cursor there is nothing to copy, and the message is dropped.
                    if (cursor == null) {
                        return;
                    }

                    // When the broadcast id is unknown locally, no outgoing copy is written, but
                    // the cursor is still closed below.
                    if (cursor.moveToFirst()) {

                        // The grey value is kept if reading the preference or the colour resource
                        // throws.
                        String textColor = "#808080";
                        try {
                            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            int chatTextColor = sharedPrefs.getInt(SettingsActivity.chatTextColorKey, getResources().getColor(R.color.defaultChatTextColor));
                            // Masking drops the alpha byte so the colour fits six hex digits. For
                            // example 0xFF336699 becomes "#336699".
                            textColor = String.format("#%06x", chatTextColor & 0x00ffffff);
                        } catch (Exception ex) {
                        }

                        // Store the broadcast content as an outgoing message to the destination
                        String content = cursor.getString(0);
                        // "N/A" is used as the sender email when no own email has been saved in
                        // myPref.
                        String ownEmail = getSharedPreferences("myPref", Context.MODE_PRIVATE).getString("email", "N/A");
                        ContentValues values = new ContentValues();
                        values.put("type", DataProvider.MessageType.OUTGOING.ordinal());
                        values.put("message", content);
                        values.put("receiverEmail", message.getData().get("destEmail"));
                        values.put("senderEmail", ownEmail);
                        // The copy is written with status 4 and incomingmsgreadflag 1. It is
                        // stored as the device's own outgoing message to destEmail, holding the
                        // broadcast's content.
                        values.put("msgstatus", 4);
                        values.put("incomingmsgreadflag", 1);
                        values.put("textColor", textColor);
                        getContentResolver().insert(DataProvider.messagesUri, values);
                    }

                    try {
                        cursor.close();
                    } catch (Exception ex) {
                    }

                } else if (msg.startsWith("BROADCASTMSG.")) {

                    // A broadcast needs the same six non-null fields as a private message, plus
                    // toEmail. If one is missing, the method returns before anything is stored or
                    // acknowledged.
                    String destEmail= message.getData().get("toEmail");
                    if (fromEmail==null || destEmail == null || callerName==null || callerGender == null || callerAge == null || callerRegId == null) {
                        return;
                    }

                    try {
                        // The new-messages table keeps one row per sender. The old row for
                        // fromEmail is deleted before the fresh profile row is inserted.
                        this.getContentResolver().delete(DataProvider.myNewMessagesUri, "email=?", new String[]{fromEmail});
                        ContentValues values_new = new ContentValues();
                        values_new.put("name", callerName);
                        values_new.put("email", fromEmail);
                        values_new.put("gender", callerGender);
                        values_new.put("age", callerAge);
                        values_new.put("gcm_regid", callerRegId);
                        values_new.put("flag", getResources().getString(R.string.GCMINtentService_tabToRead));
                        values_new.put("avatar", callerAvatar);
                        values_new.put("rank", message.getData().get("rank"));
                        values_new.put("activitylevel", message.getData().get("activitylevel"));
                        values_new.put("device_id", message.getData().get("deviceid"));
                        this.getContentResolver().insert(DataProvider.myNewMessagesUri, values_new);

                        // Store the broadcast as an incoming message that is already read
                        ContentValues values = new ContentValues(2);
                        // ContentValues(2) only sets the initial capacity; the map grows for the
                        // extra columns. The broadcast is stored as an incoming message already
                        // marked read.
                        values.put("type", DataProvider.MessageType.INCOMING.ordinal());
                        values.put("message", msg.substring(13));
                        values.put("senderEmail", fromEmail);
                        values.put("receiverEmail", destEmail);
                        values.put("incomingmsgreadflag", 1);
                        values.put("textColor", message.getData().get("textColor"));
                        getApplicationContext().getContentResolver().insert(DataProvider.messagesUri, values);

                        //Send an acknowledgement of broadcast delivery
                        String ownEmail = getSharedPreferences("myPref", Context.MODE_PRIVATE).getString("email", "N/A");
                        // The acknowledgement posts the broadcast id, the sender's registration id
                        // and this device's email as destEmail. It is sent only while
                        // broadcastStatusEnabled is 1.
                        sendBroadcastStatus(message.getData().get("broadcastID"), callerRegId, ownEmail);

                        // Mark the contact's tab as unread
                        values = new ContentValues();
                        values.put("flag", getResources().getString(R.string.GCMINtentService_tabToRead));
                        getApplicationContext().getContentResolver().update(DataProvider.myContactsUri, values, "email = ? ", new String[]{fromEmail});

                        try {
                            // The AppUtils updates have their own try, so a failure there still
                            // lets the notification and badge code below run.
                            AppUtils.updateIncomingContact(getApplicationContext(), callerRegId, callerName, fromEmail, callerAge, callerGender, callerAvatar);
                            AppUtils.storeIncomingBroadcast(getApplicationContext(), callerRegId, callerName, fromEmail, callerAge, callerGender, callerAvatar);
                            AppUtils.updateHistoryContact(getApplicationContext(), callerRegId, callerName, fromEmail, callerAge, callerGender, callerAvatar);
                            AppUtils.updateFavoriteContact(getApplicationContext(), callerRegId, callerName, fromEmail, callerAge, callerGender, callerAvatar);
                            AppUtils.refreshLists(getApplicationContext());
                        } catch (Exception ex) {
                        }

                    } catch (Exception ex) {
                    }

                    try {
                        String[] objData = new String[]{fromEmail, callerName, callerGender, callerAge, callerRegId, callerAvatar,
                                message.getData().get("rank"), message.getData().get("activitylevel"), message.getData().get("deviceid")};
                        // objData has a fixed order that buildChatNotification reads by index:
                        // email, name, gender, age, registration id, avatar, rank, activity level,
                        // device id. A shorter array throws inside buildChatNotification and is
                        // swallowed there.
                        buildChatNotification(getApplicationContext(), callerName, msg.substring(13), objData);
                    } catch (Exception ex) {
                    }

                    // The badge is refreshed last, after the AppUtils updates above have had their
                    // chance to change the stored unread count.
                    checkPlayServices(getApplicationContext());

                } else {

                    // Every remaining prefix, and any text with no known prefix, is a private chat
                    // payload addressed to toEmail. Six sender fields and toEmail must all be
                    // present.
                    String destEmail = message.getData().get("toEmail");
                    if (fromEmail == null || destEmail == null || callerName==null || callerGender == null || callerAge == null || callerRegId == null) {
                        return;
                    }


                    try {
                        ContentValues values_new = new ContentValues();
                        values_new.put("gcm_regid", callerRegId);
                        values_new.put("email", fromEmail);
                        values_new.put("name", callerName);
                        values_new.put("gender", callerGender);
                        values_new.put("age", callerAge);
                        values_new.put("flag", getResources().getString(R.string.GCMINtentService_tabToRead));
                        values_new.put("avatar", callerAvatar);

                        values_new.put("rank", message.getData().get("rank"));
                        values_new.put("activitylevel", message.getData().get("activitylevel"));
                        values_new.put("device_id", message.getData().get("deviceid"));
                        // As for broadcasts, the sender's new-messages row is replaced rather than
                        // duplicated. A failure here is ignored and the message is still
                        // processed.
                        this.getContentResolver().delete( DataProvider.myNewMessagesUri, "email=?", new String[]{fromEmail});
                        this.getContentResolver().insert(DataProvider.myNewMessagesUri, values_new);
                    } catch (Exception ex) {
                    }

                    // The 13-character prefix "Icomingemopp." marks a private emoji. Its payload
                    // is stored as INCOMINGEMO, and the notification shows the generic
                    // incomingemoji text.
                    if (msg.startsWith("Icomingemopp.")) {

                        try {

                            ContentValues values = new ContentValues();
                            values.put("type", DataProvider.MessageType.INCOMINGEMO.ordinal());
                            values.put("message", msg.substring(13));
                            values.put("senderEmail", fromEmail);
                            values.put("receiverEmail", destEmail);
                            // incomingmsgid keeps the sender's outgoingID next to the local row.
                            // The same outgoingID is used below as the id of the delivery status
                            // sent back.
                            values.put("incomingmsgid", message.getData().get("outgoingID"));

                            Uri messages = getApplicationContext().getContentResolver().insert(DataProvider.messagesUri, values);

                            String internalMsgId = null;
                            if (messages != null) {

                                String uriString = messages.toString();

                                // The local row id is the last path segment of the URI that insert
                                // returns: a URI ending in "/messages/57" yields "57". Any other
                                // URI shape, or a null result, leaves internalMsgId empty, and
                                // storeIncomingMessage receives the empty string.
                                if (uriString.startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/messages/")) {
                                    internalMsgId = uriString.substring("content://com.jalvalin.randomneighborchatEnglish.provider/messages/".length());
                                } else {
                                    internalMsgId = "";
                                }
                            } else {
                                internalMsgId = "";
                            }

                            // Report the message as delivered
                            sendMessageStatus(message.getData().get("outgoingID"), "2", callerRegId);
                            // Mark the contact's tab as unread
                            values = new ContentValues();
                            // Writing the tabToRead text into the contact's flag marks that
                            // conversation as unread in the contacts list. A sender who is not in
                            // myContactsUri matches no row, and nothing changes.
                            values.put("flag", getResources().getString(R.string.GCMINtentService_tabToRead));
                            getApplicationContext().getContentResolver().update(DataProvider.myContactsUri, values, "email = ? ", new String[]{fromEmail});

                            AppUtils.updateIncomingContact(getApplicationContext(), callerRegId, callerName, fromEmail, callerAge, callerGender, callerAvatar);
                            AppUtils.storeIncomingMessage(getApplicationContext(), callerRegId, callerName, fromEmail, callerAge, callerGender, callerAvatar, message.getData().get("outgoingID"), internalMsgId);
                            AppUtils.updateHistoryContact(getApplicationContext(), callerRegId, callerName, fromEmail, callerAge, callerGender, callerAvatar);
                            AppUtils.updateFavoriteContact(getApplicationContext(), callerRegId, callerName, fromEmail, callerAge, callerGender, callerAvatar);
                            AppUtils.refreshLists(getApplicationContext());

                        } catch (Exception ex) {
                        }
                        try {
                            String[] objData = new String[]{fromEmail,callerName,callerGender,callerAge,callerRegId,callerAvatar,
                                    message.getData().get("rank"), message.getData().get("activitylevel"), message.getData().get("deviceid")};

                            buildChatNotification(getApplicationContext(), callerName, getResources().getString(R.string.incomingemoji), objData);
                        } catch (Exception ex) {
                        }


                    } else if (msg.startsWith("ANewAudioOnWay.")) {


                        // Private media messages carry only an id. The download callback stores
                        // the row, sends the delivery status and notifies, so nothing is
                        // acknowledged if the download fails or the user's setting blocks it.
                        fetchAudio(msg.substring(15), fromEmail, destEmail, callerName, callerGender, callerAge, callerRegId, callerAvatar,
                                message.getData().get("outgoingID"), message.getData().get("rank"), message.getData().get("activitylevel"), message.getData().get("deviceid"));

                    } else if (msg.startsWith("ANewVideoOnWay.")) {

                        // Video follows the same path with its own receive-video setting. The
                        // callback also reports the local row id to the server.
                        fetchVideo(msg.substring(15), fromEmail, destEmail, callerName, callerGender,
                                callerAge, callerRegId, callerAvatar, message.getData().get("outgoingID"), message.getData().get("rank"), message.getData().get("activitylevel"), message.getData().get("deviceid"));

                    } else if (msg.startsWith("ANewImageOnWay.")) {

                        // The image wrapper checks the receive-images setting before fetchImage
                        // starts the download.
                        fetchImageIfEnabled(msg.substring(15), fromEmail, destEmail, callerName, callerGender,
                                callerAge, callerRegId, callerAvatar, message.getData().get("outgoingID"), message.getData().get("rank"), message.getData().get("activitylevel"), message.getData().get("deviceid"));

                    } else if (msg.startsWith("PrivateChatReply.")) {

                        // A private reply is stored as INCOMINGREPLY with the quoted sender name
                        // and text. Apart from that it follows the same store, acknowledge, flag
                        // and notify order as a plain message.
                        try {
                            ContentValues values = new ContentValues(2);
                            values.put("type", DataProvider.MessageType.INCOMINGREPLY.ordinal());
                            values.put("message", msg.substring(17));
                            values.put("senderEmail", fromEmail);
                            values.put("receiverEmail", destEmail);

                            values.put("replySenderName", message.getData().get("sendernamereply"));
                            values.put("replySenderText", message.getData().get("sendertextreply"));
                            values.put("incomingmsgid", message.getData().get("outgoingID"));
                            values.put("textColor", message.getData().get("textColor"));
                            Uri messages = getApplicationContext().getContentResolver().insert(DataProvider.messagesUri, values);
                            String internalMsgId = null;
                            if (messages != null) {

                                String uriString = messages.toString();

                                if (uriString.startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/messages/")) {
                                    internalMsgId = uriString.substring("content://com.jalvalin.randomneighborchatEnglish.provider/messages/".length());
                                } else {
                                    internalMsgId = "";
                                }
                            } else {
                                internalMsgId = "";
                            }


                            // Message delivery confirmed, send status update
                            sendMessageStatus(message.getData().get("outgoingID"), "2", callerRegId);

                            // Mark the contact's tab as unread
                            values = new ContentValues();
                            values.put("flag", getResources().getString(R.string.GCMINtentService_tabToRead));
                            getApplicationContext().getContentResolver().update(DataProvider.myContactsUri, values, "email = ? ", new String[]{fromEmail});

                            AppUtils.updateIncomingContact(getApplicationContext(), callerRegId, callerName, fromEmail, callerAge, callerGender, callerAvatar);
                            AppUtils.storeIncomingMessage(getApplicationContext(), callerRegId, callerName, fromEmail, callerAge, callerGender, callerAvatar, message.getData().get("outgoingID"), internalMsgId);
                            AppUtils.updateHistoryContact(getApplicationContext(), callerRegId, callerName, fromEmail, callerAge, callerGender, callerAvatar);
                            AppUtils.updateFavoriteContact(getApplicationContext(), callerRegId, callerName, fromEmail, callerAge, callerGender, callerAvatar);
                            AppUtils.refreshLists(getApplicationContext());

                        } catch (Exception ex) {
                        }

                        try {

                            String[] objData = new String[]{fromEmail, callerName, callerGender, callerAge, callerRegId, callerAvatar,
                                    message.getData().get("rank"), message.getData().get("activitylevel"), message.getData().get("deviceid")};
                            buildChatNotification(getApplicationContext(), callerName, msg.substring(17), objData);

                        } catch (Exception ex) {
                        }

                    } else {


                        // No prefix matched, so the whole text is stored unstripped. This
                        // sub-branch has no inner try: a failure in it skips the notification and
                        // the badge refresh, but the outer handler still catches it.
                        ContentValues values = new ContentValues(2);
                        values.put("type", DataProvider.MessageType.INCOMING.ordinal());
                        values.put("message", msg);
                        values.put("senderEmail", fromEmail);
                        values.put("receiverEmail", destEmail);
                        values.put("incomingmsgid", message.getData().get("outgoingID"));
                        values.put("textColor", message.getData().get("textColor"));
                        Uri messages = getApplicationContext().getContentResolver().insert(DataProvider.messagesUri, values);
                        String internalMsgId = null;
                        if (messages != null) {

                            String uriString = messages.toString();

                            if (uriString.startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/messages/")) {
                                internalMsgId = uriString.substring("content://com.jalvalin.randomneighborchatEnglish.provider/messages/".length());
                            } else {
                                internalMsgId = "";
                            }
                        } else {
                            internalMsgId = "";
                        }


                        // Message delivery confirmed, send status update
                        sendMessageStatus(message.getData().get("outgoingID"), "2", callerRegId);

                        // Mark the contact's tab as unread
                        values = new ContentValues();
                        values.put("flag", getResources().getString(R.string.GCMINtentService_tabToRead));
                        getApplicationContext().getContentResolver().update(DataProvider.myContactsUri, values, "email = ? ", new String[]{fromEmail});

                        AppUtils.updateIncomingContact(getApplicationContext(), callerRegId, callerName, fromEmail, callerAge, callerGender, callerAvatar);
                        AppUtils.storeIncomingMessage(getApplicationContext(), callerRegId, callerName, fromEmail, callerAge, callerGender, callerAvatar, message.getData().get("outgoingID"), internalMsgId);
                        AppUtils.updateHistoryContact(getApplicationContext(), callerRegId, callerName, fromEmail, callerAge, callerGender, callerAvatar);
                        AppUtils.updateFavoriteContact(getApplicationContext(), callerRegId, callerName, fromEmail, callerAge, callerGender, callerAvatar);
                        AppUtils.refreshLists(getApplicationContext());

                        try {

                            String[] objData = new String[]{fromEmail, callerName, callerGender, callerAge, callerRegId, callerAvatar,
                                    message.getData().get("rank"), message.getData().get("activitylevel"), message.getData().get("deviceid")};
                            // message.getData().get("message") is the same string as msg, so the
                            // notification shows the full text.
                            buildChatNotification(getApplicationContext(), callerName, message.getData().get("message"), objData);

                        } catch (Exception ex) {
                        }
                    }

                    // The badge refresh runs for every private path, including media ones. Their
                    // rows are written later by download callbacks, so the count read here does
                    // not yet include them.
                    checkPlayServices(getApplicationContext());
                }
            }
        } catch (Exception exx)
        {
        }
    }


    // Method to fetch user ROOM image from server every time a user image is received.
    public final void fetchUserRoomImage(String roomImageID, final String senderEmail, final String roomid, final String callerName, final String callerGender,
                                    final String callerAge, final String callerRegId, final String callerAvatar, final String roomName, final String fileMediaType,
                                    final String rank, final String activitylevel, final String deviceId ) {

        // The receive-images setting defaults to true, so images are fetched unless the user has
        // turned it off.
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(SettingsActivity.receiveImagesKey, true)) {
            return;
        }

        // The request joins the shared queue from NetworkSingleton. Its listener runs after
        // onMessageReceived has already returned, so all storing for images happens there.
        RequestQueue queue1 = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();

        String url_get_user_room_image = "https://chat-server.example/gcm_server_php/user_getRoomImage.php";

        Response.Listener<String> firstListener1 = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The body is parsed from its first '[', so any text before the JSON array is
                    // skipped. A body without '[' makes substring(-1) throw; the catch swallows
                    // it, and nothing is stored.
                    if (response.length() > 0) {
                        String string = response.substring(response.indexOf("["));
                        JSONArray jsonArray = new JSONArray(string);
                        JSONObject Data = jsonArray.getJSONObject(0);

                        String image_base64_String = Data.getString("image_base64");


                        // A Base64 value of length 0 or 1 counts as no image. The callback then
                        // stores nothing and shows no notification.
                        if (image_base64_String.length() > 1) {

                            File file;

                            // Get the file name right from the start
                            if (fileMediaType == null || fileMediaType.isEmpty()) {
                                // This name has no timestamp, so the same image id always writes
                                // the same file and a repeat overwrites it. Slashes and
                                // backslashes in the id become underscores, so "a/b" gives
                                // "RandomChatPrivRooma_b.jpg" in the pictures directory, not a
                                // subfolder.
                                file = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + ("RandomChatPrivRoom" + roomImageID + ".jpg").replace('/', '_').replace('\\', '_'));

                            } else {
                                file = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + ("RandomChatPrivRoom" + roomImageID + "." + fileMediaType).replace('/', '_').replace('\\', '_'));

                            }


                            // Flag 0 is Base64.DEFAULT. A malformed string throws
                            // IllegalArgumentException before the file is opened, so no empty file
                            // is left behind.
                            byte[] input = Base64.decode(image_base64_String, 0);
                            FileOutputStream fos1 = new FileOutputStream(file);
                            fos1.write(input);
                            fos1.close();

                            // Save the image path to the db

                            ContentValues valf = new ContentValues(2);
                            valf.put("type", DataProvider.MessageType.INCOMINGImage.ordinal());
                            valf.put("roomid", roomid);
                            valf.put("senderEmail", senderEmail);
                            // The message column holds the absolute path of the saved file, not
                            // the image bytes. The room screens read the picture from that path.
                            valf.put("message", file.getAbsolutePath());

                            valf.put("email", senderEmail);
                            valf.put("name", callerName);
                            valf.put("gender", callerGender);
                            valf.put("age", callerAge);
                            valf.put("gcm_regid", callerRegId);
                            valf.put("avatar", callerAvatar);

                            valf.put("rank", rank);
                            valf.put("activitylevel", activitylevel);
                            valf.put("device_id", deviceId);
                            getContentResolver().insert(DataProvider.roomMessagesUri, valf);


                            AppUtils.onUserRoomMessageReceived(getApplicationContext(), roomid);


                            // The listener is an anonymous class, so it passes the service
                            // instance explicitly to the static delegate. The delegate then calls
                            // the instance notification method on it.
                            GCMIntentService service = GCMIntentService.this;
                            delegateUserRoomNotification(service, service.getApplicationContext(), getString(R.string.recImagePrmpt), roomid, callerName, roomName);

                        }
                    }
                } catch (Exception e) {
                }
            }
        };

        // Network errors are ignored: no row, no notification and no further attempt beyond the
        // retry policy.
        Response.ErrorListener errorListener1 = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        Request stringRequest = new StringRequest(Request.Method.GET, url_get_user_room_image+"?imageID=" + roomImageID, firstListener1, errorListener1);
        // DefaultRetryPolicy(requestTimeoutMs, 1, 1.0F) allows one retry after a timeout, and
        // Volley doubles the timeout for it. Long downloads of large Base64 bodies get up to 60 s,
        // then 120 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(requestTimeoutMs, 1, 1.0F));
        // Caching is off, so every id is fetched from the server and never answered from Volley's
        // cache.
        stringRequest.setShouldCache(false);
        queue1.add(stringRequest);


    }


    // Method to fetch room image from server every time an image is received.
    public final void fetchRoomImageIfEnabled(String roomAudioID, final String senderEmail, final String roomid, final String callerName,
                            final String callerGender, final String callerAge, final String callerRegId, final String callerAvatar, final String rank,
                                         final String activitylevel, final String deviceId ) {

        // This wrapper only applies the receive-images setting. Its parameters run (id,
        // senderEmail, roomid) while fetchRoomImage takes (id, roomid, senderEmail), and the call
        // below reorders them to match.
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(SettingsActivity.receiveImagesKey, true)) {
            return;
        }

        fetchRoomImage(roomAudioID, roomid, senderEmail, callerName, callerGender, callerAge, callerRegId, callerAvatar, rank, activitylevel, deviceId);
    }



    // Method to fetch room image from server every time an image is received.
    public final void fetchRoomImage(String roomAudioID, final String roomid, final String senderEmail, final String callerName,
                                final String callerGender, final String callerAge, final String callerRegId, final String callerAvatar,
                                final String rank, final String activitylevel, final String deviceId ) {


        RequestQueue queue1 = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();

        String damAudioroom = "https://chat-server.example/gcm_server_php/getRoomImage.php";

        Response.Listener<String> firstListener1 = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Only this download checks the response for null before reading its length.
                    if (response != null) {
                        if (response.length() > 0) {
                            String string = response.substring(response.indexOf("["));
                            JSONArray jsonArray = new JSONArray(string);
                            JSONObject Data = jsonArray.getJSONObject(0);

                            String image_base64_String = Data.getString("image_base64");


                            if (image_base64_String.length() > 1) {

                                // A timestamp comes before the id, so repeated downloads of the
                                // same id create separate files rather than overwriting.
                                File file = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + ("RC_RI_" + AppUtils.timestamp() + "_" + roomAudioID + ".jpg").replace('/', '_').replace('\\', '_'));

                                byte[] input = Base64.decode(image_base64_String, 0);
                                FileOutputStream fos1 = new FileOutputStream(file);
                                fos1.write(input);
                                fos1.close();


                                // Save the image path to the db

                                ContentValues valf = new ContentValues(2);
                                valf.put("type", DataProvider.MessageType.INCOMINGImage.ordinal());
                                valf.put("roomid", roomid);
                                valf.put("senderEmail", senderEmail);
                                valf.put("message", file.getAbsolutePath());

                                valf.put("email", senderEmail);
                                valf.put("name", callerName);
                                valf.put("gender", callerGender);
                                valf.put("age", callerAge);
                                valf.put("gcm_regid", callerRegId);
                                valf.put("avatar", callerAvatar);

                                valf.put("rank", rank);
                                valf.put("activitylevel", activitylevel);
                                valf.put("device_id", deviceId);
                                getContentResolver().insert(DataProvider.roomMessagesUri, valf);


                                AppUtils.onRoomMessageReceived(getApplicationContext(), roomid);


                                GCMIntentService service = GCMIntentService.this;
                                // Rows count toward unread for any room id. The notification path,
                                // however, reaches notifyRoomMessage, which shows something only
                                // for rooms "1", "3" and "4".
                                delegateRoomNotification(service, service.getApplicationContext(), getString(R.string.recImagePrmpt), roomid, callerName);

                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        };

        Response.ErrorListener errorListener1 = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        Request stringRequest = new StringRequest(Request.Method.GET, damAudioroom+"?imageID=" + roomAudioID, firstListener1, errorListener1);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(requestTimeoutMs, 1, 1.0F));
        stringRequest.setShouldCache(false);
        queue1.add(stringRequest);


    }




    // Method to fetch image from server every time an image is received.
    public final void fetchImageIfEnabled(String imageID, final String senderEmail, final String receiverEmail, final String callerName,
                        final String callerGender, final String callerAge, final String callerRegId, final String callerAvatar,
                                     final String incomingmsgid, final String rank, final String activitylevel, final String deviceId ) {

        // Same gate as the room image wrapper. Here the parameter order is unchanged when passed
        // to fetchImage.
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(SettingsActivity.receiveImagesKey, true)) {
            return;
        }

        fetchImage(imageID, senderEmail, receiverEmail, callerName, callerGender, callerAge, callerRegId, callerAvatar, incomingmsgid, rank, activitylevel, deviceId);
    }



    // Method to fetch image from server every time an image is received.
    public final void fetchImage(final String imageID, final String senderEmail, final String receiverEmail, final String callerName,
                            final String callerGender, final String callerAge, final String callerRegId, final String callerAvatar,
                            final String incomingmsgid, final String rank, final String activitylevel, final String deviceId ) {

        RequestQueue queue1 = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();

        String damAudioo = "https://chat-server.example/gcm_server_php/getImage.php";

        Response.Listener<String> firstListener1 = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if (response.length() > 0) {
                        String string = response.substring(response.indexOf("["));
                        JSONArray jsonArray = new JSONArray(string);
                        JSONObject Data = jsonArray.getJSONObject(0);

                        String image_base64_String = Data.getString("image_base64");


                        if (image_base64_String.length() > 1) {

                            // The file name joins the id and a timestamp, so repeats do not
                            // overwrite. Path separators in the id are replaced as in the room
                            // image download.
                            File file = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + ("RandomChat"+ imageID + "_" + AppUtils.timestamp() + ".jpg").replace('/', '_').replace('\\', '_'));

                            byte[] input = Base64.decode(image_base64_String, 0);
                            FileOutputStream fos1 = new FileOutputStream(file);
                            fos1.write(input);
                            fos1.close();

                            // Save the image path and incoming message id to the db
                            ContentValues valf = new ContentValues(2);
                            valf.put("type", DataProvider.MessageType.INCOMINGImage.ordinal());
                            valf.put("message", file.getAbsolutePath());
                            valf.put("senderEmail", senderEmail);
                            valf.put("receiverEmail", receiverEmail);
                            // incomingmsgid is the sender's outgoingID from the push payload. It
                            // ties this row to the sender's copy, and the delivery status below
                            // uses it too.
                            valf.put("incomingmsgid", incomingmsgid);

                            Uri messages = getContentResolver().insert(DataProvider.messagesUri, valf);
                            String internalMsgId;
                            // The local id is taken from the insert URI exactly as in
                            // onMessageReceived. An empty string is sent on when the URI is null
                            // or has another form.
                            if (messages != null) {

                                String uriString = messages.toString();

                                if (uriString.startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/messages/")) {
                                    internalMsgId = uriString.substring("content://com.jalvalin.randomneighborchatEnglish.provider/messages/".length());
                                } else {
                                    internalMsgId = "";
                                }
                            } else {
                                internalMsgId = "";
                            }

                            // Message delivered, update server
                            delegateMessageStatus(GCMIntentService.this, incomingmsgid, "2", callerRegId);
                            // After the delivery status, the server receives the local row id
                            // together with the sender email, the sender's outgoing id and the
                            // image id.
                            delegateStoreImageId(GCMIntentService.this, internalMsgId, senderEmail, incomingmsgid, imageID);


                            ContentValues values = new ContentValues();
                            values.put("flag", getResources().getString(R.string.GCMINtentService_tabToRead));
                            // Marking the contact unread, then the AppUtils updates, happen only
                            // after the file was written and the row inserted.
                            getContentResolver().update(DataProvider.myContactsUri, values, "email = ? ", new String[]{senderEmail});

                            AppUtils.updateIncomingContact(getApplicationContext(), callerRegId, callerName, senderEmail, callerAge, callerGender, callerAvatar);
                            AppUtils.storeIncomingMessage(getApplicationContext(), callerRegId, callerName, senderEmail, callerAge, callerGender, callerAvatar, incomingmsgid, internalMsgId);
                            AppUtils.updateHistoryContact(getApplicationContext(), callerRegId, callerName, senderEmail, callerAge, callerGender, callerAvatar);
                            AppUtils.updateFavoriteContact(getApplicationContext(), callerRegId, callerName, senderEmail, callerAge, callerGender, callerAvatar);
                            AppUtils.refreshLists(getApplicationContext());

                            try {

                            String[] objData = new String[]{senderEmail,callerName,callerGender,
                                    callerAge,callerRegId,callerAvatar, rank, activitylevel, deviceId};
                            // The notification has its own try, so a failure there leaves the
                            // stored row and the acknowledgements in place.
                            showChatNotification(getApplicationContext(), callerName, getString(R.string.recImagePrmpt), objData);

                            } catch (Exception ex){}

                        }
                    }
                } catch (Exception e) {
                }
            }
        };

        Response.ErrorListener errorListener1 = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        Request stringRequest = new StringRequest(Request.Method.GET, damAudioo+"?imageID=" + imageID, firstListener1, errorListener1);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(requestTimeoutMs, 1, 1.0F));
        stringRequest.setShouldCache(false);
        queue1.add(stringRequest);


    }


    /**
     * Thin wrapper called by the download callbacks; it behaves exactly like
     * buildChatNotification.
     */
    public static void showChatNotification(Context context, String title1, String title2, String[] objData) {
        buildChatNotification(context, title1, title2, objData);
    }

    /**
     * Notifications are one per sender. The hashCode of the sender email is the channel id (as a
     * string) and the notify id, so a second message from the same email replaces the first. A
     * hash of 1048 gives channel "1048" and notification 1048. A tap opens ChatActivityFragment
     * with the sender fields taken from objData by index.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void buildChatNotification(Context context, String title1, String title2, String[] objData) {

       // When the global notifications setting is off, nothing is built. The caller's storage and
       // acknowledgement work has already happened by then.
       if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SettingsActivity.notificationsKey, true)) {
            return;
        }

        try {

            NotificationManager notMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String notificationID = objData[0].hashCode()+"";
            // Channels exist only from Android 8.0 (API 26). Calling createNotificationChannel
            // again with an existing id updates its name and description but keeps any importance
            // the user changed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = title1;
                String description = title2;
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(notificationID, name, importance);
                mChannel.setDescription(description);
                notMgr.createNotificationChannel(mChannel);
            }
            Intent notIntent = new Intent(context, ChatActivityFragment.class);
            notIntent.putExtra("regid", objData[4]);
            notIntent.putExtra("name", objData[1]);
            notIntent.putExtra("email", objData[0]);
            notIntent.putExtra("age", objData[3]);
            notIntent.putExtra("gender", objData[2]);
            // loclat and loclong are sent empty, and intitysouce is passed as "I".
            notIntent.putExtra("loclat", "");
            notIntent.putExtra("loclong", "");
            notIntent.putExtra("avatar", objData[5]);
            notIntent.putExtra("rank", objData[6]);
            notIntent.putExtra("activitylevel", objData[7]);
            notIntent.putExtra("deviceid", objData[8]);
            notIntent.putExtra("intitysouce", "I");
            // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TOP
            // brings an existing chat screen forward instead of stacking another one.
            notIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The request code is the hash of the sender name, while the notification id uses the
            // email hash. FLAG_UPDATE_CURRENT swaps in the new extras for an existing
            // PendingIntent with that request code. FLAG_IMMUTABLE satisfies the mutability flag
            // Android 12 requires.
            PendingIntent pIntent = PendingIntent.getActivity(context, objData[1].hashCode(), notIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, notificationID)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_stat_new_notification)
                        .setContentTitle(title1)
                        .setContentText(title2)
                        .setContentIntent(pIntent)
                        .setOnlyAlertOnce(false)
                        .setPriority(Notification.PRIORITY_DEFAULT);

                // setAutoCancel and the FLAG_AUTO_CANCEL line below both make a tap dismiss the
                // notification. DEFAULT_SOUND applies on versions that take sound from the
                // notification rather than its channel.
                Notification notification = mBuilder.build();

                // Hide the notification when the notification is clicked
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_SOUND;

                // The email hash is reused here, so it must match the channel id built above for
                // the replace-per-sender behaviour to hold.
                notMgr.notify(objData[0].hashCode(), notification);

        } catch (Exception ex) {
        }


    }

    public final void notifyUserRoomMessage(Context context, String chatMessage, String roomID, String nickname, String roomName) {
        try  {


            // One login row per user room is expected in inRoomsLoginUri. A null cursor or a null
            // column throws, and the catch turns that into no notification.
            Cursor cursor = getContentResolver().query(DataProvider.inRoomsLoginUri, null, "roomid=?", new String[]{roomID}, null);

            if(cursor.moveToFirst()){

                String logedin = cursor.getString(cursor.getColumnIndex("logedin"));
                String notStatus = cursor.getString(cursor.getColumnIndex("notificationstatus"));


                // A notification appears only for a row with logedin "0" and notificationstatus
                // "1". No row, or any other value, means silence.
                if(logedin.equals("0") && notStatus.equals("1")){
                    // The data array order (room id, room name, nickname) is the layout
                    // showUserRoomNotification reads by index.
                    showUserRoomNotification(context, chatMessage, new String[]{roomID, roomName, nickname});
                }
            }

            cursor.close();


        }catch (Exception ex){}
    }

    public final void notifyPostIfOffline(Context context, String roomID, String roomName, String chatMessage, String nickname) {
        try  {

            // Posts use the same rule against postLoginUri: a post row with logedin "0" and
            // notificationstatus "1" is the only case that notifies.
            Cursor cursor = getContentResolver().query(DataProvider.postLoginUri, null, "roomid=?", new String[]{roomID}, null);

            if(cursor.moveToFirst()){

                String logedin = cursor.getString(cursor.getColumnIndex("logedin"));
                String notStatus = cursor.getString(cursor.getColumnIndex("notificationstatus"));

                if(logedin.equals("0") && notStatus.equals("1")){
                    // The array order is post id, post name, nickname, as showPostNotification
                    // documents.
                    showPostNotification(context, chatMessage, new String[]{roomID, roomName, nickname});
                }
            }

            cursor.close();

        }catch (Exception ex){}
    }

    /**
     * These static forwarders let anonymous listener classes pass GCMIntentService.this
     * explicitly. Each one just calls the instance method on that, so that must not be null.
     */
    public static void delegateRoomNotification (GCMIntentService that, Context context, String chatMessage, String roomID, String nickname) {
        that.notifyRoomMessage( context, chatMessage, roomID, nickname);
    }
    public static void delegateUserRoomNotification (GCMIntentService that, Context context, String chatMessage, String roomID, String nickname, String roomName) {
        that.notifyUserRoomMessage( context, chatMessage, roomID, nickname, roomName);
    }
    public static void delegatePostNotification (GCMIntentService that, Context context, String roomID, String postName, String chatMessage, String nickname) {
        that.notifyPostIfOffline( context, roomID, postName, chatMessage, nickname);
    }

    /**
     * Only the three fixed rooms can notify. Each is checked against a pair of loginToRoom
     * preferences: its room entry must be 0 (also the default when absent) and its notification
     * switch must be 1 (default 1). A message for room "3" with cleanRoom 0 and cleanRoomNot 1
     * shows a notification titled with roomname_clean.
     */
    public final void notifyRoomMessage(Context context, String chatMessage, String roomid, String nickname) {
        try  {

            SharedPreferences sharedPref = getSharedPreferences("loginToRoom", Context.MODE_PRIVATE);
            int mainRoomID = sharedPref.getInt("mainRoom", 0);
            int cleanRoomID = sharedPref.getInt("cleanRoom", 0);
            int adultRoomID = sharedPref.getInt("adultRoom", 0);

            int atNot = sharedPref.getInt("mainRoomNot", 1);
            int crNot = sharedPref.getInt("cleanRoomNot", 1);
            int adNot = sharedPref.getInt("adultRoomNot", 1);



            if(roomid.equals("1")){
                if(mainRoomID == 0 && atNot == 1){
                    // The array follows the index layout described in showRoomNotification. The
                    // second value, "0", "1" or "2", becomes the roomicon extra, and the
                    // roommembers slot is left empty.
                    showRoomNotification(context,chatMessage, new String[]{"1", "0", "", getString(R.string.roomname_main),nickname});
                }
            }
            else if(roomid.equals("3")){
                if(cleanRoomID == 0 && crNot == 1){
                    showRoomNotification(context,chatMessage, new String[]{"3", "1", "", getString(R.string.roomname_clean),nickname});
                }
            }
            else if(roomid.equals("4")){
                if(adultRoomID == 0 && adNot == 1){
                    showRoomNotification(context,chatMessage, new String[]{"4", "2", "", getString(R.string.roomname_adult),nickname});
                }
            }



        }catch (Exception ex){}
    }

    // Create the notification to be shown with sound
    // Setup the source activity to direct the user to on notification tap event

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void showRoomNotification(Context context, String roomMessage, String[] data) {

        // datum index 0 is roomID
        // datum index 1 is roomIcon
        // datum index 2 is roomMembers, the whole room
        // datum index 3 is roomName
        // datum index 4 is the sender's nickname

       if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SettingsActivity.roomNotificationsKey, true)) {
            // Room, user-room and post notifications share one setting, roomNotificationsKey,
            // which is separate from the private chat notifications setting.
            return;
        }

        try {

            NotificationManager notMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The room name's hashCode serves as both channel id and notification id. Each fixed
            // room therefore keeps a single notification that newer messages replace.
            String notificationID = data[3].hashCode()+"";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = data[3];
                String description = data[4]+": "+roomMessage;
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(notificationID, name, importance);
                mChannel.setDescription(description);
                notMgr.createNotificationChannel(mChannel);
            }

            // Intent to start an activity when the notification is clicked (i.e., lands)
            Intent notIntent = new Intent(context, RoomActivity.class);
            // The room screen receives id, icon, members and name from the same data array that
            // built the notification.
            notIntent.putExtra("roomid", data[0]);

            notIntent.putExtra("roomicon", data[1]);
            notIntent.putExtra("roommembers", data[2]);
            notIntent.putExtra("roomname", data[3]);

            notIntent.putExtra("intitysouce", "I");
            notIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The request code equals the notification id, so FLAG_UPDATE_CURRENT refreshes the
            // extras for that same room.
            PendingIntent pIntent = PendingIntent.getActivity(context, data[3].hashCode(), notIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                        context, notificationID)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_stat_new_notification)
                        .setContentTitle(data[3])
                        .setContentText(data[4] + ": " + roomMessage)
                        .setContentIntent(pIntent)
                        .setOnlyAlertOnce(false)
                        .setPriority(Notification.PRIORITY_DEFAULT);

                Notification notification = mBuilder.build();

                // Hide the notification when the notification is clicked
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_SOUND;

                notMgr.notify(data[3].hashCode(), notification);
        } catch (Exception ex) {
        }


    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void showUserRoomNotification(Context context, String roomMessage, String[] data) {

        // datum index 0 is roomID
        // datum index 1 is roomName
        // datum index 2 is the sender's nickname

       if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SettingsActivity.roomNotificationsKey, true)) {
            return;
        }

        try {

            NotificationManager notMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id is the hash of id and name joined: room "12" named "Chess" hashes the string
            // "12Chess". That hash is the channel id, the request code and the notification id.
            String notificationID = (data[0]+data[1]).hashCode()+"";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = data[1];
                String description = data[2]+": "+roomMessage;
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(notificationID, name, importance);
                mChannel.setDescription(description);
                notMgr.createNotificationChannel(mChannel);
            }

            // Intent to start an activity when the notification is clicked (i.e., lands)
            Intent notIntent = new Intent(context, RoomActivityUser.class);
            // The user room screen gets only id and name plus the intitysouce marker.
            notIntent.putExtra("roomid", data[0]);
            notIntent.putExtra("roomname", data[1]);

            notIntent.putExtra("intitysouce", "I");
            notIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pIntent = PendingIntent.getActivity(context, (data[0]+data[1]).hashCode(), notIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                        context, notificationID)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_stat_new_notification)
                        .setContentTitle(data[1])
                        .setContentText(data[2] + ": " + roomMessage)
                        .setContentIntent(pIntent)
                        .setOnlyAlertOnce(false);

                // Unlike showRoomNotification, the builder sets no priority, so its default
                // priority applies where the channel does not decide.
                Notification notification = mBuilder.build();

                // Hide the notification when the notification is clicked
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_SOUND;

                notMgr.notify((data[0]+data[1]).hashCode(), notification);
        } catch (Exception ex) {
        }


    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void showPostNotification(Context context, String roomMessage, String[] data) {

        // datum index 0 is postID
        // datum index 1 is postName
        // datum index 2 is the sender's nickname

       if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SettingsActivity.roomNotificationsKey, true)) {
            return;
        }

        try {

            NotificationManager notMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Post notifications use the same id scheme as user rooms, built from post id plus
            // post name.
            String notificationID = (data[0]+data[1]).hashCode()+"";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = data[1];
                String description = data[2]+": "+roomMessage;
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(notificationID, name, importance);
                mChannel.setDescription(description);
                notMgr.createNotificationChannel(mChannel);
            }

            // Intent to start an activity when the notification is clicked (i.e., lands)

            Intent notIntent = new Intent(context, PostActivity.class);
            // The post screen receives postid and postname. No intitysouce extra is added here.
            notIntent.putExtra("postid", data[0]);
            notIntent.putExtra("postname", data[1]);

            notIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pIntent = PendingIntent.getActivity(context, (data[0]+data[1]).hashCode(), notIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                        context, notificationID)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_stat_new_notification)
                        .setContentTitle(data[1])
                        .setContentText(data[2] + ": " + roomMessage)
                        .setContentIntent(pIntent)
                        .setOnlyAlertOnce(false);

                Notification notification = mBuilder.build();

                // Hide the notification when the notification is clicked
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_SOUND;

                notMgr.notify((data[0]+data[1]).hashCode(), notification);
        } catch (Exception ex) {
        }


    }

    /**
     * Called from the download callbacks, which pass the service instance themselves.
     */
    public static void delegateMessageStatus (GCMIntentService that, String messageID, String messageStatus, String regid) {
        that.sendMessageStatus( messageID, messageStatus, regid);
    }

    public final void sendMessageStatus(final String messageID, final String messageStatus, final String regid) {

        // The whole post is skipped unless messageStatusEnabled is 1.
        if(messageStatusEnabled==1) {
            RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
            String urlupdateMessageStatus= "https://chat-server.example/gcm_server_php/updateMessageStatus.php";
            // The form fields are messageID, messageStatus and the sender's regid. Both listeners
            // are empty, so the result is never checked, and no retry policy beyond Volley's
            // default is set.
            StringRequest objectRequest = new StringRequest(Request.Method.POST, urlupdateMessageStatus,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {


                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }
            ) {
                @Override
                public Map<String, String> getParams() {
                    // Volley calls getParams when it builds the request body, so the captured
                    // final arguments are read at send time.
                    Map<String, String> params = new HashMap<>();
                    params.put("messageID", messageID);
                    params.put("messageStatus", messageStatus);
                    params.put("regid", regid);
                    return params;
                }
            };

            queue.add(objectRequest);
        }


    }

    public static void delegateStoreImageId (GCMIntentService that, String destMessageID, String senderEmail, String outgoingID, String orgID) {
        that.sendImageDestMessageId(destMessageID, senderEmail, outgoingID, orgID);
    }
    /**
     * Posts the local row id, sender email, the sender's outgoing id and the image id. The reply
     * is ignored, and no feature flag gates this call.
     */
    public final void sendImageDestMessageId(final String destMessageID, final String senderEmail, final String outgoingID, final String orgID) {

        String urlstoremessageid="https://chat-server.example/gcm_server_php/storeDestMsgIDForImage.php";
        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        StringRequest objectRequest = new StringRequest(Request.Method.POST, urlstoremessageid,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("messageID", destMessageID);
                params.put("fromEmail", senderEmail);
                params.put("outgoingID", outgoingID);
                params.put("orgID", orgID);
                return params;
            }
        };

        queue.add(objectRequest);

    }


    // Method to fetch a video from server every time a video is received.
    public final void fetchVideo( final String audioID, final String senderEmail, final String receiverEmail, final String callerName,
                            final String callerGender, final String callerAge, final String callerRegId, final String callerAvatar,
                            final String incomingmsgid, final String rank, final String activitylevel, final String deviceid ) {

        // Video has its own receiveVideoKey setting, which also defaults to true.
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(SettingsActivity.receiveVideoKey, true)) {
            return;
        }


        // Get a RequestQueue after get singleton via activity's getApplicationContext
        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();

        // The id is sent as the videoID query parameter, but the JSON field read from the reply is
        // still image_base64.
        String damAudioo = "https://chat-server.example/gcm_server_php/getVideo.php";

        Response.Listener<String> firstListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if (response.length() > 0) {
                        String string = response.substring(response.indexOf("["));
                        JSONArray jsonArray = new JSONArray(string);
                        JSONObject Data = jsonArray.getJSONObject(0);

                        String image_base64_String = Data.getString("image_base64");


                        if (image_base64_String.length() > 1) {

                            // Videos go to the movies directory as RC_Video_I_ plus a timestamp
                            // and .mp4. The id is not part of the name.
                            File file = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/RC_Video_I_" + AppUtils.timestamp() + ".mp4");

                            byte[] input = Base64.decode(image_base64_String, 0);
                            FileOutputStream fos = new FileOutputStream(file);
                            fos.write(input);
                            fos.close();



                            // Save the video path and incoming message id to the db

                            ContentValues values = new ContentValues(2);
                            values.put("type", DataProvider.MessageType.INCOMINGVIDEO.ordinal());

                            values.put("message", file.getAbsolutePath());
                            values.put("senderEmail", senderEmail);
                            values.put("receiverEmail", receiverEmail);
                            values.put("incomingmsgid", incomingmsgid);
                            Uri messages = getContentResolver().insert(DataProvider.messagesUri, values);
                            String internalMsgId;
                            if (messages != null) {

                                String uriString = messages.toString();

                                if (uriString.startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/messages/")) {
                                    internalMsgId = uriString.substring("content://com.jalvalin.randomneighborchatEnglish.provider/messages/".length());
                                } else {
                                    internalMsgId = "";
                                }
                            } else {
                                internalMsgId = "";
                            }

                            // Message delivered, update server
                            delegateMessageStatus(GCMIntentService.this, incomingmsgid, "2", callerRegId);
                            // Unlike the image path, the video report sends the local id, the
                            // video id and the outgoing id, but no sender email.
                            delegateStoreVideoId(GCMIntentService.this, internalMsgId, audioID, incomingmsgid);


                            ContentValues values2 = new ContentValues();
                            values2.put("flag", getResources().getString(R.string.GCMINtentService_tabToRead));
                            getContentResolver().update(DataProvider.myContactsUri, values2, "email = ? ", new String[]{senderEmail});

                            AppUtils.updateIncomingContact(getApplicationContext(), callerRegId, callerName, senderEmail, callerAge, callerGender, callerAvatar);
                            AppUtils.storeIncomingMessage(getApplicationContext(), callerRegId, callerName, senderEmail, callerAge, callerGender, callerAvatar, incomingmsgid, internalMsgId);
                            AppUtils.updateHistoryContact(getApplicationContext(), callerRegId, callerName, senderEmail, callerAge, callerGender, callerAvatar);
                            AppUtils.updateFavoriteContact(getApplicationContext(), callerRegId, callerName, senderEmail, callerAge, callerGender, callerAvatar);
                            AppUtils.refreshLists(getApplicationContext());

                            try {
                                String[] objData = new String[]{senderEmail,callerName,callerGender,callerAge,
                                        callerRegId,callerAvatar, rank, activitylevel, deviceid};
                                // The notification text is the recVideoPrmpt string, not any part
                                // of the payload.
                                showChatNotification(getApplicationContext(), callerName, getString(R.string.recVideoPrmpt), objData);

                            } catch (Exception ex){
                            }


                        }
                    }
                } catch (Exception e) {
                }
            }
        };

        Response.ErrorListener secondListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };


        Request stringRequest = new StringRequest(Request.Method.GET, damAudioo + "?videoID=" + audioID, firstListener, secondListener);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(requestTimeoutMs, 1, 1.0F));
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);

    }

    // Method to fetch post audio from server every time one is received.
    public final void fetchPostAudio( final String audioID, final String senderEmail, final String postID, final String callerName,
                                 final String callerGender, final String callerAge, final String callerRegId, final String callerAvatar,
                                 final String postName, final String rank, final String activitylevel, final String deviceid  ) {

        // All three audio downloads share receiveAudioKey, which defaults to true.
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(SettingsActivity.receiveAudioKey, true)) {
            return;
        }


        // Get a RequestQueue after get singleton via activity's getApplicationContext
        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();

        // The audio id is sent under the query name imageID, and the reply field is again
        // image_base64.
        String damAudioPost = "https://chat-server.example/gcm_server_php/user_getPostAudio.php";

        Response.Listener<String> firstListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if (response.length() > 0) {
                        String string = response.substring(response.indexOf("["));
                        JSONArray jsonArray = new JSONArray(string);
                        JSONObject Data = jsonArray.getJSONObject(0);

                        String image_base64_String = Data.getString("image_base64");


                        if (image_base64_String.length() > 1) {

                            // Audio is written as .3gpp in the music directory, named by timestamp
                            // only.
                            File file = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/RC_Audio_I_" + AppUtils.timestamp() + ".3gpp");

                            byte[] input = Base64.decode(image_base64_String, 0);
                            FileOutputStream fos = new FileOutputStream(file);
                            fos.write(input);
                            fos.close();

                            ContentValues valf = new ContentValues(2);
                            valf.put("type", DataProvider.MessageType.INCOMINGAudio.ordinal());
                            // The post id goes into the roomid column of postMessagesUri, as the
                            // post text branches do.
                            valf.put("roomid", postID);
                            valf.put("senderEmail", senderEmail);
                            valf.put("message", file.getAbsolutePath());

                            valf.put("email", senderEmail);
                            valf.put("name", callerName);
                            valf.put("gender", callerGender);
                            valf.put("age", callerAge);
                            valf.put("gcm_regid", callerRegId);
                            valf.put("avatar", callerAvatar);

                            valf.put("rank", rank);
                            valf.put("activitylevel", activitylevel);
                            valf.put("device_id", deviceid);
                            getContentResolver().insert(DataProvider.postMessagesUri, valf);


                            AppUtils.onPostMessageReceived(getApplicationContext(), postID);


                            GCMIntentService service = GCMIntentService.this;
                            // The notification appears only when the post's postLoginUri row says
                            // logged out with notifications on.
                            delegatePostNotification(service, service.getApplicationContext(), postID, postName, getString(R.string.recAudioPrmpt), callerName);

                        }
                    }
                } catch (Exception e) {
                }
            }
        };

        Response.ErrorListener secondListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };


        Request stringRequest = new StringRequest(Request.Method.GET, damAudioPost + "?imageID=" + audioID, firstListener, secondListener);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(requestTimeoutMs, 1, 1.0F));
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);

    }

    // Method to fetch room audio from server every time one is received.
    public final void fetchRoomAudio(String audioID, final String senderEmail, final String roomID, final String callerName,
                                 final String callerGender, final String callerAge, final String callerRegId, final String callerAvatar,
                                final String rank, final String activitylevel, final String deviceid ) {

        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(SettingsActivity.receiveAudioKey, true)) {
            return;
        }


        // Get a RequestQueue after get singleton via activity's getApplicationContext
        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();

        // Fixed-room audio comes from its own endpoint and lands in roomMessagesUri.
        String damAudioroom = "https://chat-server.example/gcm_server_php/getRoomAudio.php";

        Response.Listener<String> firstListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if (response.length() > 0) {
                        String string = response.substring(response.indexOf("["));
                        JSONArray jsonArray = new JSONArray(string);
                        JSONObject Data = jsonArray.getJSONObject(0);

                        String image_base64_String = Data.getString("image_base64");


                        if (image_base64_String.length() > 1) {

                            File file = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/RC_Audio_I_" + AppUtils.timestamp() + ".3gpp");

                            byte[] input = Base64.decode(image_base64_String, 0);
                            FileOutputStream fos = new FileOutputStream(file);
                            fos.write(input);
                            fos.close();

                            ContentValues valf = new ContentValues(2);
                            valf.put("type", DataProvider.MessageType.INCOMINGAudio.ordinal());
                            valf.put("roomid", roomID);
                            valf.put("senderEmail", senderEmail);
                            valf.put("message", file.getAbsolutePath());

                            valf.put("email", senderEmail);
                            valf.put("name", callerName);
                            valf.put("gender", callerGender);
                            valf.put("age", callerAge);
                            valf.put("gcm_regid", callerRegId);
                            valf.put("avatar", callerAvatar);

                            valf.put("rank", rank);
                            valf.put("activitylevel", activitylevel);
                            valf.put("device_id", deviceid);
                            getContentResolver().insert(DataProvider.roomMessagesUri, valf);

                            // Rows are stored for any room id, but unread counting and
                            // notification happen only for the fixed rooms "1", "3" and "4". The
                            // three branches are identical.
                            if (roomID.equals("1")) {

                                AppUtils.onRoomMessageReceived(getApplicationContext(), roomID);
                                GCMIntentService service = GCMIntentService.this;
                                delegateRoomNotification(service, service.getApplicationContext(), getString(R.string.recAudioPrmpt), roomID, callerName);


                            }else if (roomID.equals("3")) {

                                AppUtils.onRoomMessageReceived(getApplicationContext(), roomID);
                                GCMIntentService service = GCMIntentService.this;
                                delegateRoomNotification(service, service.getApplicationContext(), getString(R.string.recAudioPrmpt), roomID, callerName);

                            }else if (roomID.equals("4")) {

                                AppUtils.onRoomMessageReceived(getApplicationContext(), roomID);
                                GCMIntentService service = GCMIntentService.this;
                                delegateRoomNotification(service, service.getApplicationContext(), getString(R.string.recAudioPrmpt), roomID, callerName);

                            }

                        }
                    }
                } catch (Exception e) {
                }
            }
        };

        Response.ErrorListener secondListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };


        Request stringRequest = new StringRequest(Request.Method.GET, damAudioroom + "?imageID=" + audioID, firstListener, secondListener);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(requestTimeoutMs, 1, 1.0F));
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);

    }

    // Method to fetch user room audio from server every time one is received.
    public final void fetchUserRoomAudio(String audioID, final String senderEmail, final String roomID, final String callerName,
                                final String callerGender, final String callerAge, final String callerRegId, final String callerAvatar,
                                final String roomName, final String rank, final String activitylevel, final String deviceid  ) {

        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(SettingsActivity.receiveAudioKey, true)) {
            return;
        }


        // Get a RequestQueue after get singleton via activity's getApplicationContext
        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();

        // User-room audio has its own endpoint, but the same table and file naming as fixed-room
        // audio.
        String damAudioroom = "https://chat-server.example/gcm_server_php/user_getRoomAudio.php";

        Response.Listener<String> firstListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if (response.length() > 0) {
                        String string = response.substring(response.indexOf("["));
                        JSONArray jsonArray = new JSONArray(string);
                        JSONObject Data = jsonArray.getJSONObject(0);

                        String image_base64_String = Data.getString("image_base64");


                        if (image_base64_String.length() > 1) {

                            File file = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/RC_Audio_I_" + AppUtils.timestamp() + ".3gpp");

                            byte[] input = Base64.decode(image_base64_String, 0);
                            FileOutputStream fos = new FileOutputStream(file);
                            fos.write(input);
                            fos.close();

                            ContentValues valf = new ContentValues(2);
                            valf.put("type", DataProvider.MessageType.INCOMINGAudio.ordinal());
                            valf.put("roomid", roomID);
                            valf.put("senderEmail", senderEmail);
                            valf.put("message", file.getAbsolutePath());

                            valf.put("email", senderEmail);
                            valf.put("name", callerName);
                            valf.put("gender", callerGender);
                            valf.put("age", callerAge);
                            valf.put("gcm_regid", callerRegId);
                            valf.put("avatar", callerAvatar);

                            valf.put("rank", rank);
                            valf.put("activitylevel", activitylevel);
                            valf.put("device_id", deviceid);
                            getContentResolver().insert(DataProvider.roomMessagesUri, valf);


                            AppUtils.onUserRoomMessageReceived(getApplicationContext(), roomID);


                            GCMIntentService service = GCMIntentService.this;
                            // The room name passed in from the push payload becomes the
                            // notification title and part of its id.
                            delegateUserRoomNotification(service, service.getApplicationContext(), getString(R.string.recAudioPrmpt), roomID, callerName, roomName);

                        }
                    }
                } catch (Exception e) {
                }
            }
        };

        Response.ErrorListener secondListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };


        Request stringRequest = new StringRequest(Request.Method.GET, damAudioroom + "?imageID=" + audioID, firstListener, secondListener);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(requestTimeoutMs, 1, 1.0F));
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);

    }


    // Method to fetch private chat audio from server every time one is received.
    public final void fetchAudio(String audioID, final String senderEmail, final String receiverEmail, final String callerName,
                            final String callerGender, final String callerAge, final String callerRegId, final String callerAvatar,
                            final String incomingmsgid, final String rank, final String activitylevel, final String deviceid ) {

        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(SettingsActivity.receiveAudioKey, true)) {
            return;
        }

        // Get a RequestQueue after get singleton via activity's getApplicationContext
        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();

        // Private chat audio sends its id as audioID, unlike the room and post audio downloads.
        String damAudioo = "https://chat-server.example/gcm_server_php/getAudio.php";

        Response.Listener<String> firstListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if (response.length() > 0) {
                        String string = response.substring(response.indexOf("["));
                        JSONArray jsonArray = new JSONArray(string);
                        JSONObject Data = jsonArray.getJSONObject(0);

                        String image_base64_String = Data.getString("image_base64");


                        if (image_base64_String.length() > 1) {

                            File file = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/RC_Audio_I_" + AppUtils.timestamp() + ".3gpp");

                            byte[] input = Base64.decode(image_base64_String, 0);
                            FileOutputStream fos = new FileOutputStream(file);
                            fos.write(input);
                            fos.close();



                            // Save the audio path and incoming message id to the db

                            ContentValues values = new ContentValues(2);
                            values.put("type", DataProvider.MessageType.INCOMINGAudio.ordinal());

                            values.put("message", file.getAbsolutePath());
                            values.put("senderEmail", senderEmail);
                            values.put("receiverEmail", receiverEmail);
                            values.put("incomingmsgid", incomingmsgid);

                            // The private audio row keeps the sender's outgoingID in
                            // incomingmsgid. Its local id comes from the insert URI as in the
                            // image path.
                            Uri messages = getContentResolver().insert(DataProvider.messagesUri, values);
                            String internalMsgId;
                            if (messages != null) {

                                String uriString = messages.toString();

                                if (uriString.startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/messages/")) {
                                    internalMsgId = uriString.substring("content://com.jalvalin.randomneighborchatEnglish.provider/messages/".length());
                                } else {
                                    internalMsgId = "";
                                }
                            } else {
                                internalMsgId = "";
                            }

                            // Message delivered, update server
                                delegateMessageStatus(GCMIntentService.this, incomingmsgid, "2", callerRegId);

                            // Unlike images and videos, audio sends no local-id report after the
                            // delivery status; the flow continues straight to the unread flag.
                            ContentValues values2 = new ContentValues();
                            values2.put("flag", getResources().getString(R.string.GCMINtentService_tabToRead));
                            getContentResolver().update(DataProvider.myContactsUri, values2, "email = ? ", new String[]{senderEmail});

                            AppUtils.updateIncomingContact(getApplicationContext(), callerRegId, callerName, senderEmail, callerAge, callerGender, callerAvatar);
                            AppUtils.storeIncomingMessage(getApplicationContext(), callerRegId, callerName, senderEmail, callerAge, callerGender, callerAvatar, incomingmsgid, internalMsgId);
                            AppUtils.updateHistoryContact(getApplicationContext(), callerRegId, callerName, senderEmail, callerAge, callerGender, callerAvatar);
                            AppUtils.updateFavoriteContact(getApplicationContext(), callerRegId, callerName, senderEmail, callerAge, callerGender, callerAvatar);
                            AppUtils.refreshLists(getApplicationContext());

                            try {

                                String[] objData = new String[]{senderEmail,callerName,callerGender,callerAge,
                                        callerRegId,callerAvatar, rank, activitylevel, deviceid};
                                // The notification text is the recAudioPrmpt string.
                                showChatNotification(getApplicationContext(), callerName, getString(R.string.recAudioPrmpt), objData);

                            } catch (Exception ex){
                            }


                        }
                    }
                } catch (Exception e) {
                }
            }
        };

        Response.ErrorListener secondListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };


        Request stringRequest = new StringRequest(Request.Method.GET, damAudioo + "?audioID=" + audioID, firstListener, secondListener);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(requestTimeoutMs, 1, 1.0F));
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);

    }

    /**
     * Order matters here. The token is saved and copied into static fields first, then the profile
     * is checked, then one of two server calls is queued, and finally AppUtils passes the token to
     * stored rooms, user rooms and posts. An incomplete profile returns before the server call and
     * the AppUtils step.
     */
    public final void registerDevice(final String RegistrationID){

        // A final copy of the token is captured for getParams in both requests.
        final String registrationID = RegistrationID;

        String registered_email_local = "N/A";
        String name_local = "N/A";
        String avid_local = "N/A";

        final Context appContext=getApplicationContext();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        //Set the default status to the initial message for the user
        String subStatus = sharedPrefs.getString(SettingsActivity.subStatusKey, getString(R.string.defaultStatus));

        // Get a RequestQueue after get singleton via activity's getApplicationContext
        RequestQueue queue = NetworkSingleton.getInstance(appContext).getRequestQueue();

        // myPref holds the profile fields read below as well as the token written now.
        SharedPreferences sharedPref = appContext.getSharedPreferences("myPref", MODE_PRIVATE);


        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("regid", RegistrationID);

        // apply writes to disk asynchronously, but the in-memory preferences already return the
        // new regid to readers in this process.
        editor.apply();
        SharedPreferences sharedBLK = appContext.getSharedPreferences("globalblkf", MODE_PRIVATE);

        // The token is also copied into static fields of several screens, so they see it without
        // reading preferences.
        MainChatListFragment.userRegId = RegistrationID;
        MainActivity2.userRegId = RegistrationID;
        RoomsListFragment.regId = RegistrationID;
        FavoriteChatListFragment.selectedEmail = RegistrationID;
        HistoryContactsFragment.lastMessage =  RegistrationID;
        IncomingMessagesFragment.searchQuery =  RegistrationID;
        RoomsListFragmentUser.Actreg_id = RegistrationID;
        MediaShareFragment.sessionRegId = RegistrationID;



        final String registered_email = sharedPref.getString("email", registered_email_local);
        final String avid = sharedPref.getString("avatar", avid_local);

        final String name = sharedPref.getString("nickName", name_local);
        final String age = sharedPref.getString("age", "N/A");
        final String gender_selection = sharedPref.getString("gender", "N/A");
        final String LocLong = sharedPref.getString("LocLong", "N/A");
        final String LocLat = sharedPref.getString("LocLat", "N/A");

        final String devId = sharedPref.getString("deviceid", "N/A");

        // Any profile value still equal to its "N/A" default counts as not logged in. LocLong and
        // LocLat are not checked, so they may still be sent as "N/A".
        if(name.equals(name_local) || age.equals("N/A") || gender_selection.equals("N/A") || registered_email.equals(registered_email_local) || avid.equals(avid_local) || devId.equals("N/A")){

            // Not logged
            return;
        }

        // The flag defaults to true, so the very first complete-profile call takes the else branch
        // and registers. That branch sets the flag to false, and every later call sends an update
        // with the same fields to the other endpoint.
        if(!sharedPref.getBoolean("firstLaunchRegistrationRefreshed", true)) {

            StringRequest objectRequest = new StringRequest(Request.Method.POST, "https://chat-server.example/gcm_server_php/updateInfoWithDeviceIDModN.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {
                                if (!TextUtils.isEmpty(response)) {

                                    // The reply must be a JSON object holding an "updateinitials"
                                    // object. Anything else throws, and the outer catch leaves all
                                    // stored state unchanged.
                                    JSONObject jobjIn = new JSONObject(response);
                                    JSONObject mainObject = jobjIn.getJSONObject("updateinitials");
                                    try {

                                        // rank and activitylevel are parsed as integers and stored
                                        // back as strings. If either is missing or not numeric,
                                        // both fall back to "0".
                                        Integer rank = Integer.valueOf(mainObject.getString("rank"));
                                        Integer activitylevel = Integer.valueOf(mainObject.getString("activitylevel"));

                                        SharedPreferences sharedPref3 = getSharedPreferences("myPref", MODE_PRIVATE);
                                        SharedPreferences.Editor editor3 = sharedPref3.edit();
                                        editor3.putString("rank", String.valueOf(rank));
                                        editor3.putString("activitylevel", String.valueOf(activitylevel));
                                        editor3.apply();

                                    } catch (Exception ex) {
                                        SharedPreferences sharedPref3 = getSharedPreferences("myPref", MODE_PRIVATE);
                                        SharedPreferences.Editor editor3 = sharedPref3.edit();
                                        editor3.putString("rank", "0");
                                        editor3.putString("activitylevel", "0");
                                        editor3.apply();
                                    }



                                    // A blockinchatstatus above 0 sets globalblk to true. A
                                    // missing or non-numeric value throws here, and the outer
                                    // catch then skips every block list below.
                                    if (Integer.valueOf(mainObject.getString("blockinchatstatus")) > 0) {


                                        sharedBLK.edit().putBoolean("globalblk", true).apply();


                                    } else {

                                        sharedBLK.edit().putBoolean("globalblk", false).apply();

                                    }


                                    try {
                                        // Each block list replaces its table as a whole. If the
                                        // array is missing or an entry lacks a field, the catch
                                        // clears the table, so a half-written list is never kept.
                                        // An empty array also leaves the table empty.
                                        JSONArray blockStatusP = mainObject.getJSONArray("roomblockers");
                                        getContentResolver().delete(DataProvider.blockersRoomsUri, null, null);

                                        for (int i = 0; i < (blockStatusP.length()); i++) {

                                            JSONObject phpExBlock = blockStatusP.getJSONObject(i);
                                            ContentValues values = new ContentValues();
                                            values.put("roomid", phpExBlock.getString("roomid"));
                                            // blocked or not
                                            values.put("blockstatus", phpExBlock.getString("blocked"));
                                            getContentResolver().insert(DataProvider.blockersRoomsUri, values);

                                        }
                                    } catch (Exception ex) {
                                        // Delete any old existing records
                                        getContentResolver().delete(DataProvider.blockersRoomsUri, null, null);
                                    }

                                    try {
                                        // User-room blocks follow the same replace-or-clear rule
                                        // in blockersUserRoomsUri.
                                        JSONArray blockStatusP = mainObject.getJSONArray("userroomblockers");
                                        getContentResolver().delete(DataProvider.blockersUserRoomsUri, null, null);

                                        for (int i = 0; i < (blockStatusP.length()); i++) {

                                            JSONObject phpExBlock = blockStatusP.getJSONObject(i);
                                            ContentValues values = new ContentValues();
                                            values.put("roomid", phpExBlock.getString("roomid"));
                                            // blocked or not
                                            values.put("blockstatus", phpExBlock.getString("blocked"));
                                            getContentResolver().insert(DataProvider.blockersUserRoomsUri, values);

                                        }
                                    } catch (Exception ex) {
                                        // Delete any old existing records
                                        getContentResolver().delete(DataProvider.blockersUserRoomsUri, null, null);
                                    }

                                    try {

                                        JSONArray blockStatusP = mainObject.getJSONArray("blockerspp");
                                        getContentResolver().delete(DataProvider.blockersUri, null, null);
                                        for (int i = 0; i < (blockStatusP.length()); i++) {

                                            JSONObject phpExBlock = blockStatusP.getJSONObject(i);
                                            ContentValues values = new ContentValues();
                                            // email
                                            values.put("blockeremail", AppUtils.normalizeEmail(phpExBlock.getString("blocker_email")));
                                            getContentResolver().insert(DataProvider.blockersUri, values);

                                        }
                                    } catch (Exception ex) {
                                        // Delete any old existing records added before for blocked list
                                        getContentResolver().delete(DataProvider.blockersUri, null, null);

                                    }

                                    try {
                                        // Delete any old existing records added before for blocked list

                                        getContentResolver().delete(DataProvider.blockedUri, null, null);
                                        // Here the delete comes before the array lookup. The
                                        // outcome is the same: the blocked table ends empty when
                                        // the array is missing.
                                        JSONArray blockStatusP = mainObject.getJSONArray("blockedpp");
                                        for (int i = 0; i < (blockStatusP.length()); i++) {

                                            JSONObject phpExBlock = blockStatusP.getJSONObject(i);
                                            ContentValues values = new ContentValues();
                                            // email
                                            values.put("blockedemail", AppUtils.normalizeEmail(phpExBlock.getString("blocked_email")));
                                            getContentResolver().insert(DataProvider.blockedUri, values);

                                        }
                                    } catch (Exception ex) {

                                        getContentResolver().delete(DataProvider.blockedUri, null, null);
                                    }


                                }
                            } catch (Exception ex) {
                            }
                        }
                    },

                    new Response.ErrorListener() {

                        public void onErrorResponse(VolleyError error) {
                        }

                    }) {
                @Override
                public Map<String, String> getParams() {
                    // Both endpoints receive the same ten form fields. The early return keeps
                    // name, email, gender, age, avatar and device id from ever being "N/A".
                    Map<String, String> params = new HashMap<>();
                    params.put("regId", registrationID);
                    params.put("name", name);
                    params.put("email", registered_email);
                    params.put("gender", gender_selection);
                    params.put("age", age);
                    params.put("LocLong", LocLong);
                    params.put("LocLat", LocLat);
                    params.put("avatar", avid);
                    params.put("sub_status", subStatus);
                    params.put("deviceID", devId);

                    return params;
                }

            };

            // Same one-retry policy as the downloads, with caching off so each registration
            // reaches the server.
            objectRequest.setRetryPolicy(new DefaultRetryPolicy(requestTimeoutMs, 1, 1.0F));
            objectRequest.setShouldCache(false);
            queue.add(objectRequest);

        } else {

            // On first registration refresh then set the registration status to avoid refreshing for every call
            sharedPref.edit().putBoolean("firstLaunchRegistrationRefreshed", false).apply();

            // The flag is cleared before this request is sent. A registration that fails still
            // leads the next call to the update endpoint.
            StringRequest objectRequest = new StringRequest(Request.Method.POST, "https://chat-server.example/gcm_server_php/registerwithdeviceidModN.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {
                                if (!TextUtils.isEmpty(response)) {

                                    JSONObject jobjIn = new JSONObject(response);
                                    // The registration reply uses the key "registerinitials".
                                    // Otherwise it is parsed exactly like the update reply.
                                    JSONObject mainObject = jobjIn.getJSONObject("registerinitials");
                                    try {

                                        Integer rank = Integer.valueOf(mainObject.getString("rank"));
                                        Integer activitylevel = Integer.valueOf(mainObject.getString("activitylevel"));

                                        // This branch reads preferences through the captured
                                        // application context, and the update branch through the
                                        // service. Both open the same "myPref" file.
                                        SharedPreferences sharedPref2 = appContext.getSharedPreferences("myPref", MODE_PRIVATE);
                                        SharedPreferences.Editor editor2 = sharedPref2.edit();
                                        editor2.putString("rank", String.valueOf(rank));
                                        editor2.putString("activitylevel", String.valueOf(activitylevel));
                                        editor2.apply();

                                    } catch (Exception ex) {
                                        SharedPreferences sharedPref2 = appContext.getSharedPreferences("myPref", MODE_PRIVATE);
                                        SharedPreferences.Editor editor2 = sharedPref2.edit();
                                        editor2.putString("rank", "0");
                                        editor2.putString("activitylevel", "0");
                                        editor2.apply();
                                    }


                                    // globalblk is set from the reply here as well; a bad value
                                    // skips the block lists, as in the update branch.
                                    if (Integer.valueOf(mainObject.getString("blockinchatstatus")) > 0) {


                                        sharedBLK.edit().putBoolean("globalblk", true).apply();


                                    } else {

                                        sharedBLK.edit().putBoolean("globalblk", false).apply();

                                    }


                                    try {
                                        // Fixed-room blocks are replaced as a whole, or cleared
                                        // when the array cannot be read.
                                        JSONArray blockStatusP = mainObject.getJSONArray("roomblockers");
                                        // Delete any old existing records
                                        getContentResolver().delete(DataProvider.blockersRoomsUri, null, null);

                                        for (int i = 0; i < (blockStatusP.length()); i++) {

                                            JSONObject phpExBlock = blockStatusP.getJSONObject(i);
                                            ContentValues values = new ContentValues();
                                            values.put("roomid", phpExBlock.getString("roomid"));
                                            // blocked or not
                                            values.put("blockstatus", phpExBlock.getString("blocked"));
                                            getContentResolver().insert(DataProvider.blockersRoomsUri, values);

                                        }
                                    } catch (Exception ex) {
                                        // Delete any old existing records
                                        getContentResolver().delete(DataProvider.blockersRoomsUri, null, null);
                                    }

                                    try  {
                                        // User-room blocks are replaced or cleared in the same
                                        // way.
                                        JSONArray blockStatusP = mainObject.getJSONArray("userroomblockers");
                                        getContentResolver().delete(DataProvider.blockersUserRoomsUri, null, null);

                                        for (int i = 0; i < (blockStatusP.length()); i++) {

                                            JSONObject phpExBlock = blockStatusP.getJSONObject(i);
                                            ContentValues values = new ContentValues();
                                            values.put("roomid", phpExBlock.getString("roomid"));
                                            // blocked or not
                                            values.put("blockstatus", phpExBlock.getString("blocked"));
                                            getContentResolver().insert(DataProvider.blockersUserRoomsUri, values);

                                        }
                                    } catch (Exception ex) {
                                        // Delete any old existing records
                                        getContentResolver().delete(DataProvider.blockersUserRoomsUri, null, null);
                                    }

                                    try {

                                        // Blockers are replaced with normalized emails, or cleared
                                        // on any failure.
                                        JSONArray blockStatusP = mainObject.getJSONArray("blockerspp");
                                        getContentResolver().delete(DataProvider.blockersUri, null, null);

                                        for (int i = 0; i < (blockStatusP.length()); i++) {

                                            JSONObject phpExBlock = blockStatusP.getJSONObject(i);

                                            ContentValues values = new ContentValues();
                                            // email
                                            values.put("blockeremail", AppUtils.normalizeEmail(phpExBlock.getString("blocker_email")));
                                            getContentResolver().insert(DataProvider.blockersUri, values);

                                        }
                                    } catch (Exception ex) {
                                        // Delete any old existing records
                                        getContentResolver().delete(DataProvider.blockersUri, null, null);
                                    }

                                    try {
                                        // Delete any old existing records
                                        getContentResolver().delete(DataProvider.blockedUri, null, null);
                                        // Blocked emails are deleted first and then re-inserted
                                        // from the array; a failure leaves the table empty.
                                        JSONArray blockStatusP = mainObject.getJSONArray("blockedpp");
                                        for (int i = 0; i < (blockStatusP.length()); i++) {

                                            JSONObject phpExBlock = blockStatusP.getJSONObject(i);

                                            ContentValues values = new ContentValues();
                                            // email
                                            values.put("blockedemail", AppUtils.normalizeEmail(phpExBlock.getString("blocked_email")));

                                            getContentResolver().insert(DataProvider.blockedUri, values);

                                        }
                                    } catch (Exception ex) {

                                        // Delete any old existing records
                                        getContentResolver().delete(DataProvider.blockedUri, null, null);
                                    }

                                }
                            } catch (Exception ex) {
                            }
                        }
                    },

                    new Response.ErrorListener() {

                        public void onErrorResponse(VolleyError error) {
                        }

                    }) {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("regId", registrationID);
                    params.put("name", name);
                    params.put("email", registered_email);
                    params.put("gender", gender_selection);
                    params.put("age", age);
                    params.put("LocLong", LocLong);
                    params.put("LocLat", LocLat);
                    params.put("avatar", avid);
                    params.put("sub_status", subStatus);
                    params.put("deviceID", devId);

                    return params;
                }

            };

            objectRequest.setRetryPolicy(new DefaultRetryPolicy(requestTimeoutMs, 1, 1.0F));
            objectRequest.setShouldCache(false);
            queue.add(objectRequest);

        }

        // These run once the request is queued, not answered. Local rooms, user rooms and posts
        // get the new token even if the server call later fails.
        AppUtils.storeRegId(appContext, RegistrationID);
        AppUtils.updateRoomsRegId(appContext, RegistrationID);
        AppUtils.updateUserRoomsRegId(appContext, RegistrationID);
        AppUtils.updatePostsRegId(appContext, RegistrationID);

    }

    // Splits a list such as "(1,2,3)" into its single ids
    private static String[] splitIdList(String idList) {
        // A null list throws here. For "(4, '5', \"6\")" the parentheses are removed, the rest is
        // split on commas and each part is trimmed and unquoted, giving ["4","5","6"]. Empty
        // parts, as in "4,,5", are dropped.
        String trimmed = idList.trim();
        if (trimmed.startsWith("(")) {
            trimmed = trimmed.substring(1);
        }
        if (trimmed.endsWith(")")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        List<String> ids = new ArrayList<>();
        for (String part : trimmed.split(",")) {
            String id = part.trim();
            // Only a matching pair of one quote kind is removed, and only when the part has at
            // least two characters. "'7" stays as it is, and "''" becomes empty and is dropped.
            if (id.length() >= 2 && ((id.startsWith("'") && id.endsWith("'")) || (id.startsWith("\"") && id.endsWith("\"")))) {
                id = id.substring(1, id.length() - 1).trim();
            }
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }
        // The result length sets how many placeholders the UpdatePendingMessages handler builds,
        // so ids and placeholders always match in number.
        return ids.toArray(new String[0]);
    }

    // Method to check if event received is from same package
    public final boolean isOwnPackage(String packageName) {

        // This is an exact, case-sensitive comparison with the app's own package name. A null
        // argument throws NullPointerException.
        return (packageName.equals("com.jalvalin.randomneighborchatEnglish"));

    }

    public final void sendBroadcastStatus(final String broadcastID, final String regid, final String destEmail) {

        // The post is skipped unless broadcastStatusEnabled is 1.
        if(broadcastStatusEnabled==1) {
            RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
            String urlBroadcastStatus= "https://chat-server.example/gcm_server_php/updateBroadcastStatus.php";
            // The form carries the broadcast id, the sender's regid and this device's email under
            // the name destEmail. Both listeners are empty, so a failed post is not noticed.
            StringRequest objectRequest = new StringRequest(Request.Method.POST, urlBroadcastStatus,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }
            ) {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("broadcastID", broadcastID);
                    params.put("regid", regid);
                    params.put("destEmail", destEmail);
                    return params;
                }
            };

            queue.add(objectRequest);
        }


    }

    /**
     * Called from the video download callback, which passes the service instance itself.
     */
    public static void delegateStoreVideoId (GCMIntentService that, String destMessageID, String videoID, String outgoingID) {
        that.sendVideoDestMessageId(destMessageID, videoID, outgoingID);
    }
    public final void sendVideoDestMessageId(final String destMessageID, final String videoID, final String outgoingID) {

        // Posts the local row id, the video id and the sender's outgoing id. The reply is ignored,
        // and no feature flag gates this call.
        String storeaudioID="https://chat-server.example/gcm_server_php/storeDestMsgIDForVideo.php";
        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        StringRequest objectRequest = new StringRequest(Request.Method.POST, storeaudioID,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("messageID", destMessageID);
                params.put("videoID", videoID);
                params.put("outgoingID", outgoingID);
                return params;
            }
        };

        queue.add(objectRequest);
    }


}

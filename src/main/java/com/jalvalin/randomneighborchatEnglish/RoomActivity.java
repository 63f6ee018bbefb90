package com.jalvalin.randomneighborchatEnglish;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiTextView;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import unnamed.ActivityPermissions;
import unnamed.AlertHelper;
import unnamed.ChatUser;
import unnamed.ConsumeListener;
import unnamed.ConsumeRequest;
import unnamed.ContextPermissions;
import unnamed.EventEmitter;
import unnamed.JsonObject;
import unnamed.NetworkError;
import unnamed.NetworkSingleton;
import unnamed.PostStringRequest;
import unnamed.Response;
import unnamed.RoomManager;
import unnamed.RoomPopup;
import unnamed.UserListAdapter;

public class RoomActivity extends AppCompatActivity implements MessagesFragmentRoom.RoomCallbacks, View.OnClickListener {
    public static int chatListId = 6920;
    public static int popupListId = 6991;
    public final String classTag = RoomActivity.class.getSimpleName();
    public AlertHelper roomModel = new AlertHelper();
    public UserListAdapter blockedAdapter;
    public int blockedListId = 6940;
    public int listViewId = 6950;
    public int mainListId = 6960;
    public int maxCount = 100;
    public LinearLayout mLayout;
    public String roomName, roomIcon, activityLevel, gcmRegId, age, roomMembers, gender,
            deviceId, longitude, latitude, avatar, rank;
    public String roomId;
    public ProgressDialog progressDialog;
    public ProgressDialog pendingDialog;
    public ProgressDialog leavingDialog;
    public ProgressDialog blockedProgressDialog;
    public ProgressDialog connectDialog;
    public ProgressDialog adminProgressDialog;
    public UserListAdapter memberAdapter;
    public CopyOnWriteArrayList<ChatUser> members;
    public ListView roomListView;
    public EmojiEditText messageInput;
    public String userEmail;
    public ImageButton attachButton;
    public com.vanniktech.emoji.a emojiPopup;
    public SharedPreferences subscriptionPrefs;
    public ListView emoListView;
    public String recordingName = "";
    public int versionCode = 0;
    public LinearLayout backgroundLayout2;

    public ProgressDialog creditDialog;
    public com.android.billingclient.api.a billingClient;
    public ProgressDialog billingDialog;
    public ProgressDialog purchaseDialog;

    /**
     * These ids decide which owned in-app purchases processInAppPurchases consumes and turns into
     * credit. Adding an id here makes that product consumable.
     */
    public final String[] creditProductIds = new String[] {
            "credit_five_roomaudio_en",
            "credit_ten_roomaudio_en",
            "credit_fifteen_roomaudio_en",
            "credit_five_roomimages_en",
            "credit_ten_roomimages_en",
            "credit_fifteen_roomimages_en"
    };
    public boolean isPlayStoreVersion = true;


    public final BroadcastReceiver kickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(RoomActivity.this, intent.getStringExtra("name") + " "
                    + RoomActivity.this.getString(R.string.kickedYou) + " " + intent.getStringExtra("roomname") + ". "
                    + RoomActivity.this.getString(R.string.pleaseKeepPolite), Toast.LENGTH_LONG).show();
            // The toast is shown for a kick from any room, but the activity closes only when the
            // kick names this room. If the extra is missing, equals(null) is false and the
            // activity stays open.
            if (RoomActivity.this.roomId.equals(intent.getStringExtra("roomid"))) {
                finish();
            }
        }
    };
    public final BroadcastReceiver blockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(RoomActivity.this, intent.getStringExtra("name") + " "
                    + RoomActivity.this.getString(R.string.blockedYou) + " " + intent.getStringExtra("roomname") + ".", Toast.LENGTH_LONG).show();
            // As with a kick: the toast is always shown, but the activity finishes only when the
            // block targets this room.
            if (RoomActivity.this.roomId.equals(intent.getStringExtra("roomid"))) {
                finish();
            }
        }
    };
    public final BroadcastReceiver regIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // The new id is stored in the field first. getParams reads the fields when the queue
            // builds the request body, so it sends this id together with the current email, room
            // and device id. The server reply and errors are ignored.
            gcmRegId = intent.getStringExtra("regid");
            String uUrl = "https://chat-service.example/gcm_server_php/enter_room_dev.php";

            NetworkSingleton.getInstance(RoomActivity.this.getApplicationContext()).
                    getRequestQueue().add(new PostStringRequest(1, uUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // we got a response from the server.
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(NetworkError networkError) {
                }
            }) {

                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("regId", gcmRegId);
                    params.put("email", userEmail);
                    params.put("roomid", roomId);
                    params.put("deviceid", deviceId);


                    return params;
                }
            });
        }
    };
    public final BroadcastReceiver roomMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("roomid").equals(roomId)) {
                // The label is made visible only while auto-scroll is off, when a new message in
                // this room would not be scrolled into view. With auto-scroll on, it is hidden
                // again.
                if (!autoScrollSwitch.isChecked()) {
                    creditLabel.setVisibility(View.VISIBLE);
                } else {
                    creditLabel.setVisibility(View.GONE);
                }
            }
        }
    };
    public final BroadcastReceiver banReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            final TextView tvMessage = new TextView(context);
            final SpannableString s = new SpannableString(context.getText(R.string.youBannedMessage));
            // Linkify marks email addresses in the ban text as links. LinkMovementMethod is needed
            // for taps on those links to be handled by the TextView.
            Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);
            tvMessage.setText(s);
            tvMessage.setMovementMethod(LinkMovementMethod.getInstance());

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);

            // The dialog cannot be cancelled, so the OK button is the only way to dismiss it, and
            // that closes the activity.
            builder.setView(tvMessage)
                    .setTitle(RoomActivity.this.getResources().getString(R.string.youBanned))
                    .setCancelable(false)
                    .setPositiveButton(RoomActivity.this.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();

        }
    };
    public FrameLayout adContainer;

    public RoomPopup adRewardLoader;
    public InterstitialAd interstitialAd;
    public InterstitialAd loadedInterstitialAd;
    public ImageView backgroundImageView;
    public CopyOnWriteArrayList<String> authorizedEmails;
    public CopyOnWriteArrayList<String> adminEmails;
    public CopyOnWriteArrayList<String> adminEmails2;
    public String userType;
    public String countryCode;
    public boolean nonPersonalizedAds = false;
    public boolean isLoading = false;
    public String chatTextColor = "#808080";//default
    public CopyOnWriteArrayList<ChatUser> blockedMembers;
    public ListView mainListView;
    public UserListAdapter listAdapter;
    public CopyOnWriteArrayList<ChatUser> rooms;
    public Dialog dialog;
    public RoomManager roomManager;

    public Dialog alertDialog;
    public Switch autoScrollSwitch;
    public ProgressDialog adProgressDialog;
    public TextView creditLabel;
    public EmojiTextView infoText;
    public TextView emptyText;
    public TextView audioCreditText;
    public EmojiTextView noticeTitle;

    public MediaRecorder mediaRecorder = null;
    public ProgressDialog roomNameProgress;
    public String recordingFile = "";
    public boolean adVisible;

    static {
        new Random();
    }

    public RoomActivity() {
        // Listener for emoji messages arriving in a room; it is created but never registered.
        new EventEmitter.Listener() {
            @Override
            public void call(final Object... args) {
                RoomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // args[0] must be JSON text with every key read below. Any missing key
                            // throws, and the catch drops the whole message, including the insert,
                            // without notice.
                            String result = args[0].toString();
                            JsonObject json = new JsonObject(result);
                            ContentValues cv = new ContentValues();
                            cv.put("roomid", json.getString("roomid"));
                            // The message type is stored as the enum's ordinal. Reordering
                            // DataProvider.MessageType changes what stored rows mean.
                            cv.put("type", DataProvider.MessageType.INCOMINGEMO.ordinal());
                            cv.put("senderEmail", json.getString("fromEmail"));
                            cv.put("message", json.getString("emo"));
                            cv.put("email", json.getString("fromEmail"));
                            cv.put("name", json.getString("callerName"));
                            cv.put("gender", json.getString("callerGender"));
                            cv.put("age", json.getString("callerAge"));
                            cv.put("gcm_regid", json.getString("callerRegID"));
                            cv.put("avatar", json.getString("callerAvatar"));
                            cv.put("rank", json.getString("rank"));
                            cv.put("activitylevel", json.getString("activitylevel"));
                            cv.put("device_id", json.getString("deviceid"));
                            RoomActivity.this.getApplicationContext().getContentResolver().insert(DataProvider.roomMessagesUri
                                    , cv);
                            // The row is inserted for every room, but the label is updated only
                            // when the message belongs to the room this activity shows.
                            if (RoomActivity.this.roomId.equals(json.getString("roomid"))) {
                                if (!autoScrollSwitch.isChecked()) {
                                    creditLabel.setVisibility(View.VISIBLE);
                                } else {
                                    creditLabel.setVisibility(View.GONE);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // Listener for text messages arriving in a room; it is created but never registered.
        new EventEmitter.Listener() {
            @Override
            public void call(final Object... args) {
                RoomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String result = args[0].toString();
                            JsonObject json = new JsonObject(result);
                            ContentValues cv = new ContentValues();
                            cv.put("roomid", json.getString("roomid"));
                            // Stored as an ordinal, like the emoticon listener, so the enum order
                            // must stay stable.
                            cv.put("type", DataProvider.MessageType.INCOMING.ordinal());
                            cv.put("senderEmail", json.getString("fromEmail"));
                            cv.put("message", json.getString("msg"));
                            cv.put("email", json.getString("fromEmail"));
                            cv.put("name", json.getString("callerName"));
                            cv.put("gender", json.getString("callerGender"));
                            cv.put("age", json.getString("callerAge"));
                            cv.put("gcm_regid", json.getString("callerRegID"));
                            cv.put("avatar", json.getString("callerAvatar"));
                            cv.put("rank", json.getString("rank"));
                            cv.put("activitylevel", json.getString("activitylevel"));
                            cv.put("device_id", json.getString("deviceid"));

                            RoomActivity.this.getApplicationContext().getContentResolver().insert(DataProvider.roomMessagesUri
                                    , cv);
                            if (RoomActivity.this.roomId.equals(json.getString("roomid"))) {
                                if (!autoScrollSwitch.isChecked()) {
                                    creditLabel.setVisibility(View.VISIBLE);
                                } else {
                                    creditLabel.setVisibility(View.GONE);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        adVisible = false;
    }

    public final void clearRoomLogin() {
        // mark this room as logged out
        SharedPreferences.Editor ed = this.getSharedPreferences("loginToRoom", Context.MODE_PRIVATE).edit();
        // Only rooms "1", "3" and "4" have a login flag. For any other roomId the editor is
        // applied with no changes.
        if (roomId.equals("1")) {
            ed.putInt("mainRoom", 0);
        } else if (roomId.equals("3")) {
            ed.putInt("cleanRoom", 0);
        } else if (roomId.equals("4")) {
            ed.putInt("adultRoom", 0);
        }
        // apply() writes asynchronously, so the flag may not be on disk yet when the activity
        // ends.
        ed.apply();
    }


    public final void setupRoomList() {
        roomListView = new ListView(this);
        members = new CopyOnWriteArrayList<ChatUser>();
        memberAdapter = new UserListAdapter(this, R.layout.main_list_item, R.id.textName, members);

        roomListView.setAdapter(memberAdapter);
        // listViewId lets this programmatically created list be found by id and told apart in
        // context-menu handling.
        roomListView.setId(listViewId);

        // The member context menu is registered only for users in either admin list. adminEmails
        // and adminEmails2 must be set before this runs.
        if (this.adminEmails.contains(this.userEmail) || this.adminEmails2.contains(this.userEmail)) {
            registerForContextMenu(roomListView);
        }
        // The adapter and list are set up before loading, so loaded members land in an attached
        // adapter.
        loadRoomMembers();
    }

    public final void showPolicyIfFirstLaunch() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        // getPreferences is private to this activity. The flag is cleared before the policy screen
        // starts, so the screen appears only on the first launch.
        boolean firstStart = prefs.getBoolean("firstLaunchplicyra", true);
        if (firstStart) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("firstLaunchplicyra", false).apply();
            startActivity(new Intent(this, Policy_Activity_CRA.class));
        }
    }


    public final void restoreBillingPurchases() {
        // Consume any owned in-app credit purchases.
        processInAppPurchases();
    }

    public final void processInAppPurchases() {
        Purchase.a purchaseResult =
                billingClient.h("inapp");
        boolean billingClientSubscriptionsSupported = billingClient != null && purchaseResult.c() == 0 &&
                purchaseResult.b() != null;
        if (billingClientSubscriptionsSupported) {
            if (purchaseResult.b().size() > 0) {
                for (final Purchase purchase : purchaseResult.b()) {
                    try {
                        //check if inapp purchase matches any room credit
                        if (Arrays.asList(creditProductIds).contains(purchase.e())) {
                            ConsumeRequest consumeParams = ConsumeRequest.newBuilder()
                                    .setPurchaseToken(purchase.c())
                                    .build();
                            ConsumeListener consumeResponseListener =
                                    new ConsumeListener() {
                                        @Override
                                        public void onConsumeResponse(com.android.billingclient.api.c billingResult, String purchaseToken) {
                                            // Credit is granted only inside the consume callback
                                            // and only when the result reports 0. A consume that
                                            // does not report 0 grants nothing.
                                            if (billingResult.a() == 0) {

                                                RoomActivity.this.processPurchaseInCredit(purchase);
                                            }
                                        }
                                    };


                            billingClient.b(consumeParams, consumeResponseListener);

                        }

                    } catch (Exception e) {
                        dismissPurchaseProgress();
                        showError(getString(R.string.plzRestartTheApp));
                    }
                }
            }
        }
    }

    public final void checkRecordPermission() {
        int currentapiVersion = Build.VERSION.SDK_INT;
        // Runtime permission checks exist only from API 23 (M). Below that, the permission is
        // granted at install, so recording starts directly.
        if (currentapiVersion >= Build.VERSION_CODES.M) {
            if (ContextPermissions.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) { // Record Audio permission has not been granted.

                requestRecordPermission();

            } else {
                // Record Audio permission has been granted. Start recording.
                startAudioRecording();

            }
        } else {
            startAudioRecording();
        }

    }

    public final void registerReceivers() {
        registerAppReceiver(RoomActivity.this.roomMessageReceiver, new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_ROOMACTIVITY"));
        registerAppReceiver(RoomActivity.this.regIdReceiver, new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_UPDATE_REGID_TO_RA"));
        registerAppReceiver(RoomActivity.this.kickReceiver, new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_KICK_FROM_ROOM"));
        registerAppReceiver(RoomActivity.this.blockReceiver, new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_BLOCK_FROM_ROOM"));
        registerAppReceiver(RoomActivity.this.banReceiver, new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_BLOCK_FROM_CHAT_RA"));
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED limits these receivers to broadcasts sent by this app.
        // ContextCompat applies the flag on API levels that support it.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public final void requestRecordPermission() {
        // The rationale check's result is not used; the permission is always requested.
        ActivityPermissions.shouldShowRequestPermissionRationale(
                this, Manifest.permission.RECORD_AUDIO);
        // 119 identifies this request when the permission result comes back to the activity.
        ActivityPermissions.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}
                , 119);
    }

    /**
     * Throttles repeated identical text per room. The last text is stored under the key roomId and
     * its repeat count under roomId + "counter"; both persist across launches. A different text
     * sends at once and resets the count to 1. When the same text is repeated, the count grows,
     * and once it reaches GCMIntentService.maxUserEntries the text goes to verifyWithSafetyNet()
     * instead of sendMessage(). For example, with a limit of 3, the third identical text is not
     * sent.
     */
    public final void handleRoomMessage(String newmsg) {
        if (!isPlayStoreVersion) {
            Toast.makeText(this, R.string.plzUsePlayStoreVersion, Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences mySharedPreferences = getSharedPreferences("myroommsgs",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor myEditor = mySharedPreferences.edit();


        String lastmsg = mySharedPreferences.getString(roomId, "N/A");
        //if last msg equals to the new msg
        if (!lastmsg.equals("N/A")) {
            if (lastmsg.equals(newmsg)) {
                // The count is saved even when verification is triggered. It keeps rising, so
                // every later repeat of the same text also goes to verification until a different
                // text resets it.
                long counter = mySharedPreferences.getLong(roomId + "counter", 0) + 1;
                myEditor.putLong(roomId + "counter", counter);
                myEditor.putString(roomId, newmsg);
                myEditor.apply();

                if (counter >= GCMIntentService.maxUserEntries) {
                    verifyWithSafetyNet();
                } else {
                    sendMessage(newmsg);
                }

            } else {
                sendMessage(newmsg);
                myEditor.putLong(roomId + "counter", 1);
                myEditor.putString(roomId, newmsg);
                myEditor.commit();
            }

        } else {
            sendMessage(newmsg);
            myEditor.putLong(roomId + "counter", 1);
            myEditor.putString(roomId, newmsg);
            myEditor.commit();
        }

    }


    public final void requestCredits() {
        // Credit lookup and purchase are available only in the Play Store build. Other builds get
        // a toast and stop here.
        if (!isPlayStoreVersion) {
            Toast.makeText(this, R.string.plzUsePlayStoreVersion, Toast.LENGTH_SHORT).show();
            return;
        }

        this.creditDialog = new ProgressDialog(this);
        this.creditDialog.setTitle(getResources().getString(R.string.SyncInProgress_PD));
        this.creditDialog.setMessage(getResources().getString(R.string.br_DialogSendingPleaseWait));
        this.creditDialog.setCancelable(false);
        this.creditDialog.setIndeterminate(true);
        this.creditDialog.show();


        String insertUrl = "https://chat-service.example/gcm_server_php/getCredit.php";
        NetworkSingleton.getInstance(RoomActivity.this.getApplicationContext()).
                getRequestQueue().add(new PostStringRequest(1, insertUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The progress dialog is closed before the reply is handled, so it is
                        // closed on every reply. The error listener does the same.
                        if (creditDialog != null) {
                            if (creditDialog.isShowing()) {
                                creditDialog.dismiss();
                            }
                        }
                        try {
                            // The reply body must be a plain integer. Anything else throws and
                            // ends in the "try again" toast.
                            int totalAudioUsersCredit = Integer.parseInt(response);
                            // A positive credit count shows the count and moves on to recording.
                            // Zero or a negative value displays 0 and offers credit for purchase
                            // instead.
                            if (totalAudioUsersCredit > 0) {

                                audioCreditText.setVisibility(View.VISIBLE);
                                audioCreditText.setText(getResources().
                                        getString(R.string.textView_RoomAudio_you_have) + ":" + totalAudioUsersCredit);
                                //record audio
                                checkRecordPermission();


                            } else {

                                audioCreditText.setVisibility(View.VISIBLE);
                                audioCreditText.setText(getResources().
                                        getString(R.string.textView_RoomAudio_you_have) + ":" + 0);
                                //BUY AUDIO ROOM CREDIT
                                showAudioPriceDialog();

                            }
                        } catch (Exception e) {
                            Toast.makeText(RoomActivity.this, R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(NetworkError response) {
                if (creditDialog != null) {
                    if (creditDialog.isShowing()) {
                        creditDialog.dismiss();
                    }
                }
                Toast.makeText(RoomActivity.this, R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("sub_email", userEmail);
                // credit_type tells the server which credit balance to return, here the audio-room
                // count.
                params.put("credit_type", "no_of_audio_room");

                return params;
            }
        });
    }


    /**
     * Applies the same repeat throttle to emoticons under separate keys (roomId + "emo" and roomId
     * + "emocounter"). Emoticon and text repeats are counted independently. Unlike
     * handleRoomMessage, there is no isPlayStoreVersion check here.
     */
    public final void handleEmoticonMessage(String emoticonmsg) {


        SharedPreferences mySharedPreferences = getSharedPreferences("myroommsgs",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor myEditor = mySharedPreferences.edit();


        String lastemomsg = mySharedPreferences.getString(roomId + "emo", "N/A");
        //if last msg equals to the new msg
        if (!lastemomsg.equals("N/A")) {
            if (lastemomsg.equals(emoticonmsg)) {
                long emocounter = mySharedPreferences.getLong(roomId + "emocounter", 0) + 1;
                myEditor.putLong(roomId + "emocounter", emocounter);
                myEditor.putString(roomId + "emo", emoticonmsg);
                myEditor.apply();

                if (emocounter >= GCMIntentService.maxUserEntries) {
                    verifyWithSafetyNet();
                } else {

                    sendEmoji(emoticonmsg);
                }

            } else {
                sendEmoji(emoticonmsg);
                myEditor.putLong(roomId + "emocounter", 1);
                myEditor.putString(roomId + "emo", emoticonmsg);
                myEditor.commit();
            }


        } else {
            sendEmoji(emoticonmsg);

            myEditor.putLong(roomId + "emocounter", 1);
            myEditor.putString(roomId + "emo", emoticonmsg);
            myEditor.commit();
        }

    }


}

package com.jalvalin.randomneighborchatEnglish;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Build;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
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

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiTextView;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import unnamed.AlertHelper;
import unnamed.NetworkSingleton;
import unnamed.RoomManager;
import unnamed.RoomMember;
import unnamed.RoomPopup;
import unnamed.UserListAdapter;
import unnamed.bk;
import unnamed.ck;
import unnamed.mc1;
import unnamed.pk;
import unnamed.s0;
import unnamed.t31;
import unnamed.tq1;

/**
 * Room screen for a regular user. Incoming room events arrive as broadcasts, and text and emoji
 * sends are counted per room so that repeated identical sends go to verification instead of the
 * server.
 */
public class RoomActivityUser extends AppCompatActivity implements MessagesFragmentRoomUser.RoomListener, View.OnClickListener {
    public RoomManager connectivityChecker;
    public Context context;
    public RoomPopup chatAdapter;
    public EmojiEditText messageInput;
    public com.vanniktech.emoji.a emojiPopup;
    public LinearLayout backgroundLayout;
    public LinearLayout backgroundLayout2;
    public ListView listView;
    public FrameLayout adContainer;
    public ListView membersListView;
    public ListView blockedListView;
    public ImageView avatarView;
    public EmojiTextView messageView;
    public EmojiTextView replySenderTextView;
    public Switch autoScrollSwitch;
    public TextView audioCreditTextView;
    public TextView creditActivityText;
    public CopyOnWriteArrayList<String> nameList;
    public CopyOnWriteArrayList<String> emailList;
    public CopyOnWriteArrayList<String> idList;
    public CopyOnWriteArrayList<RoomMember> memberList;
    public CopyOnWriteArrayList<RoomMember> adminList;
    public CopyOnWriteArrayList<RoomMember> blockedList;

    public String iconPath = "";
    public String roomName = "";
    public String roomDesc = "";
    public String emojiText = "";
    public int blockedMembersViewId = 6915;
    public int membersListViewId = 6904;
    public int roomPortThree = 6990;
    public String roomId;
    public String gender;
    public String regId;
    public String email;
    public String nickName;
    public String avatar;
    public String age;
    public String locLat;
    public String locLong;
    public String deviceId;
    public String rank;
    public String activityLevel;
    public String ownerName;
    public String entitySource;
    public InterstitialAd interstitialAd;
    public InterstitialAd secondInterstitialAd;

    public AlertHelper alertHelper = new AlertHelper();
    public MediaRecorder mediaRecorder = null;
    public String draftText = "";
    public String lastMessage = "";
    public boolean adsNonPersonalized = false;
    public int versionCode = 0;
    public int imageSize = 100;
    public int iconSize = 250;
    public int longMessageLimit = 500;
    public boolean isPlayStoreBuild = true;
    public boolean chatHidden = false;
    public String chatTextColor = "#808080"; //gray

    public ImageButton emojiButton;
    public TextView creditInfoText;
    public static int PICK_IMAGE_REQUEST_CODE = 6991;

    public static int getDefaultRequestCode(){
        return  ALT_REQUEST_CODE;
    }

    public static int ALT_REQUEST_CODE = 6990;


    public UserListAdapter adapter;
    public UserListAdapter adminAdapter;
    public UserListAdapter memberAdapter;

    public ProgressDialog blockProgressDialog;
    public ProgressDialog kickProgressDialog;
    public ProgressDialog leavingDialog;
    public ProgressDialog alertProgressDialog;
    public ProgressDialog connectingDialog;
    public ProgressDialog membersProgressDialog;
    public ProgressDialog adminsProgressDialog;
    public ProgressDialog loadingDialog;
    public ProgressDialog adDialog;

    public Dialog alertDialog;
    public Dialog infoDialog;

    public SharedPreferences prefs;

    public com.android.billingclient.api.a billingClient;
    public ProgressDialog billingProgressDialog;

    /**
     * Shows a non-cancelable dialog, so the only way out is OK, which finishes the activity.
     */
    public final BroadcastReceiver bannedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            TextView aboutText = new TextView(context);
            SpannableString s = new SpannableString(context.getText(R.string.youBannedMessage));
            // Turns email addresses in the ban message into tappable links; the movement method
            // set below is needed for those taps to register.
            Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);
            aboutText.setText(s);
            aboutText.setMovementMethod(LinkMovementMethod.getInstance());

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(aboutText)
                    .setTitle(getResources().getString(R.string.youBanned))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    };

    public final BroadcastReceiver incomingMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String roomid = intent.getStringExtra("roomid");
            // Ignores messages for other rooms. The audio credit view is shown only while the
            // switch is unchecked.
            if (roomid.equals(roomId)) {
                if(!getMuteSwitch(RoomActivityUser.this).isChecked()){
                    getAudioCreditView(RoomActivityUser.this).setVisibility(View.VISIBLE);
                }else{
                    getAudioCreditView(RoomActivityUser.this).setVisibility(View.GONE);
                }

            }
        }
    };

    public final BroadcastReceiver kickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            Toast.makeText(RoomActivityUser.this, intent.getStringExtra("name") + " " + getString(R.string.kickedYou) + " "+ intent.getStringExtra("roomname") + ". " + getString(R.string.pleaseKeepPolite), Toast.LENGTH_LONG).show();
            // The toast is shown for a kick from any room, but only a kick from this room closes
            // the screen.
            if(roomId.equals(intent.getStringExtra("roomid"))) {
                finish();
            }
        }
    };

    public final BroadcastReceiver blockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            Toast.makeText(RoomActivityUser.this, intent.getStringExtra("name") + " " + getString(R.string.blockedYou) + " "+ intent.getStringExtra("roomname") + ".", Toast.LENGTH_LONG).show();
            // Same as the kick receiver: the toast is always shown, and the screen closes only for
            // this room.
            if(roomId.equals(intent.getStringExtra("roomid"))) {
                finish();
            }
        }
    };

    public final BroadcastReceiver regIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            regId = intent.getStringExtra("regid");
            NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue()
                    .a(new mc1(1, "https://ar.chatservice.example/gcm_server_php/user_enter_room_dev.php",
                            new t31.b<String>() {
                                @Override
                                public void a(String resultResponse) {
                                }
                            },
                            new t31.a() {
                                @Override
                                public void a(tq1 error) {
                                }
                            }){
                        @Override
                        public Map<String, String> t()
                        {
                            Map<String, String> params = new HashMap<>();
                            params.put("regId", regId);
                            params.put("email", email);
                            params.put("roomid", roomId);
                            params.put("deviceid", deviceId);
                            return params;
                        }
                    });
        }
    };

    /**
     * Only purchases of these products are consumed during restore. Any other product is left
     * alone.
     */
    public final String[] creditProductIds = {"credit_five_roomaudio_en", "credit_ten_roomaudio_en", "credit_fifteen_roomaudio_en"};
    public boolean billingReady = false;

    public static void callRestorePurchases(RoomActivityUser user) {
        user.restorePurchases();
    }

    public static ImageButton getEmojiButton(RoomActivityUser user) {
        return user.emojiButton;
    }

    public static void callConsumePurchase(RoomActivityUser user, Purchase purchase) {
        user.consumePurchase(purchase);
    }

    public static boolean callIsPurchased(RoomActivityUser user, Purchase purchase) {
        return user.isPurchased(purchase);
    }

    public static void callSendRoomAction(RoomActivityUser user, int action, String first, String second, String third) {
        user.sendRoomAction(action, first, second, third);
    }

    public static void callOpenCreditStore(RoomActivityUser user) {
        user.openCreditStore();
    }

    public static com.android.billingclient.api.a getBillingClient(RoomActivityUser user) {
        return user.billingClient;
    }

    public static void callLoadAds(RoomActivityUser user) {
        user.loadAds();
    }

    /**
     * These setters return the value they set so the listeners can use them inside an expression.
     */
    public static boolean setChatHidden(RoomActivityUser user, boolean hidden) {
        user.chatHidden = hidden;
        return hidden;
    }

    public static ProgressDialog getAdminsProgressDialog(RoomActivityUser user) {
        return user.adminsProgressDialog;
    }

    public static Switch getMuteSwitch(RoomActivityUser user) {
        return user.autoScrollSwitch;
    }

    public static TextView getAudioCreditView(RoomActivityUser user) {
        return user.audioCreditTextView;
    }

    public static void callLoadMembers(RoomActivityUser user) {
        user.loadMembers();
    }

    public static void callOnOptionChosen(RoomActivityUser user, int option) {
        user.onOptionChosen(option);
    }

    public static void callUpdateMenuItem(RoomActivityUser user, MenuItem item, int position) {
        user.updateMenuItem(item, position);
    }

    public static AlertHelper getAlertHelper(RoomActivityUser user) {
        return user.alertHelper;
    }

    public static void callLeaveRoom(RoomActivityUser user) {
        user.leaveRoom();
    }

    public static ListView getBlockedListView(RoomActivityUser user) {
        return user.blockedListView;
    }

    public static boolean setBillingReady(RoomActivityUser user, boolean ready) {
        user.billingReady = ready;
        return ready;
    }

    public static void callResetChat(RoomActivityUser user) {
        user.resetChat();
    }

    public static void callSendRoomMessage(RoomActivityUser user, String message) {
        user.sendRoomMessage(message);
    }

    public static ProgressDialog getSyncDialog(RoomActivityUser user) {
        return user.membersProgressDialog;
    }

    public static ListView getListView(RoomActivityUser user) {
        return user.listView;
    }

    public static ListView getMembersListView(RoomActivityUser user) {
        return user.membersListView;
    }

    public static void callSendRoomEmoji(RoomActivityUser user, String emoji) {
        user.sendRoomEmoji(emoji);
    }

    public static TextView getCreditText(RoomActivityUser user) {
        return user.creditInfoText;
    }

    public static void callCheckRecordPermission(RoomActivityUser user) {
        user.checkRecordPermission();
    }

    public static void callShowNoCredit(RoomActivityUser user) {
        user.showNoCredit();
    }

    public static com.vanniktech.emoji.a getEmojiPopup(RoomActivityUser user) {
        return user.emojiPopup;
    }

    public static MediaRecorder getMediaRecorder(RoomActivityUser user) {
        return user.mediaRecorder;
    }

    public static MediaRecorder setMediaRecorder(RoomActivityUser user, MediaRecorder recorder) {
        user.mediaRecorder = recorder;
        return recorder;
    }

    public static void callSendAudioMessage(RoomActivityUser user, String audio) {
        user.sendAudioMessage(audio);
    }

    public static TextView getCreditActivityText(RoomActivityUser user) {
        return user.creditActivityText;
    }

    public static void callRefreshRoom(RoomActivityUser user) {
        user.refreshRoom();
    }

    public static void callProcessServerResponse(RoomActivityUser user, String response) {
        user.processServerResponse(response);
    }

    public static RoomPopup getChatAdapter(RoomActivityUser user) {
        return user.chatAdapter;
    }

    public static void callHandlePurchase(RoomActivityUser user, Purchase purchase) {
        user.handlePurchase(purchase);
    }

    public static void callDismissLoadingDialog(RoomActivityUser user) {
        user.dismissLoadingDialog();
    }

    public final void restorePurchases() {
        restoreInAppPurchases();
    }


    public final void restoreInAppPurchases() {
        Purchase.a purchasesResult = billingClient.h("inapp");
        // Consumption is attempted only when the query returns code 0 with a purchase list.
        boolean purchasesRetrieved = billingClient != null && purchasesResult.c() == 0 && purchasesResult.b() != null;
        if (purchasesRetrieved) {
            if (purchasesResult.b().size() > 0) {
                for (Purchase purchase : purchasesResult.b()) {
                    try {
                        // Each purchase is handled on its own. An exception here shows the restart
                        // alert and the loop moves on to the next purchase.
                        if (Arrays.asList(creditProductIds).contains(purchase.e())) {

                            bk consumeParams = bk.b().b(purchase.c()).a();

                            ck listener2 = new ck() {
                                @Override
                                public void a(com.android.billingclient.api.c billingResult, String purchaseToken) {
                                    // The purchase is handed on only when the consume result code
                                    // is 0. Other codes are silently dropped.
                                    if (billingResult.a() == 0) {
                                        callConsumePurchase(RoomActivityUser.this, purchase);
                                    }
                                }
                            };
                            billingClient.b(consumeParams, listener2);
                        }
                    }catch (Exception e){
                        dismissLoadingDialog();
                        showAlert(getString(R.string.plzRestartTheApp));
                    }
                }
            }
        }
    }

    public final void checkRecordPermission(){
        // Runtime permission checks exist only from API 23; earlier versions grant the permission
        // at install, so recording starts directly. A result of 0 means granted.
        if (Build.VERSION.SDK_INT >= 23) {
            if (pk.a(this, Manifest.permission.RECORD_AUDIO) == 0) {
                // Do the recording
                startRecording();
            }else{
                requestRecordPermission();
            }
        }else{
            startRecording();
        }
    }

    public final void registerRoomReceivers(){
        registerLocalReceiver(incomingMessageReceiver,
                new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_ACTION_USER_ROOMACTIVITY"));

        registerLocalReceiver(regIdReceiver,
                new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_UPDATE_REGID_TO__USER_RA"));

        registerLocalReceiver(kickReceiver,
                new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_KICK_FROM_USER_ROOM"));

        registerLocalReceiver(blockReceiver,
                new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_BLOCK_FROM_USER_ROOM"));

        registerLocalReceiver(bannedReceiver,
                new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_BLOCK_FROM_CHAT_URA"));
    }

    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Context.RECEIVER_NOT_EXPORTED exists only from API 33, so older versions register
        // without the flag.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    public final void requestRecordPermission(){
        s0.q(this,Manifest.permission.RECORD_AUDIO);
        // Request code 119 must match the code checked when the permission result comes back.
        s0.p(RoomActivityUser.this, new String[]{Manifest.permission.RECORD_AUDIO}, 119);
    }

    public final void sendRoomMessage(String message) {

        // On non Play Store builds nothing is sent and no repeat counter is touched.
        if (!isPlayStoreBuild) {
            Toast.makeText(this, R.string.plzUsePlayStoreVersion, Toast.LENGTH_SHORT).show();
            return;
        }

        String val;
        long coun = 1;
        // "myroommsgs" stores, per room, the last text sent under the room id and how many times
        // in a row it was sent under roomId + "counter".
        SharedPreferences sp = getSharedPreferences("myroommsgs", 0);
        SharedPreferences.Editor spe = sp.edit();

        val = sp.getString(roomId, "N/A");
        if (!val.equals("N/A")) {
            // A repeat of the last text bumps the counter. If the counter is missing, it restarts
            // from 0, so the first repeat stores 1. Once the count reaches
            // GCMIntentService.maxUserEntries, the message is not sent and verification runs
            // instead. With a limit of 3: the first send stores 1, the first repeat 2, and the
            // second repeat 3, which goes to verification.
            if (val.equals(message)) {
                coun = sp.getLong(roomId+"counter", 0);
                coun++;
                spe.putLong(roomId+"counter", coun);
                spe.putString(roomId, message);
                // apply writes in the background; the new count is already visible to the next
                // read in this process.
                spe.apply();

                if(coun >= GCMIntentService.maxUserEntries){
                    runRecaptchaVerification();
                }else {
                    // A different text resets the count to 1 and is always sent, whatever the
                    // previous count was.
                    sendRoomMessage2(message);
                }
            } else{
                //new message is different from old 1, so add new
                sendRoomMessage2(message);
                spe.putLong(roomId+"counter", 1);
                spe.putString(roomId, message);
                spe.commit();
            }
        }else{
            //no entry in sp so send message in the normal way
            sendRoomMessage2(message);
            //add it to sp file so we can detect when user is spamming
            spe.putLong(roomId+"counter", 1);
            spe.putString(roomId, message);
            spe.commit();
        }



    }

    public final void fetchAudioCredits() {
        if (!isPlayStoreBuild) {
            Toast.makeText(this, R.string.plzUsePlayStoreVersion, Toast.LENGTH_SHORT).show();
            return;
        }

        // Kept in membersProgressDialog so both callbacks can reach it through getSyncDialog and
        // dismiss it. It cannot be cancelled by the user, so those dismissals are the only way it
        // closes.
        membersProgressDialog = new ProgressDialog(this);
        membersProgressDialog.setTitle(getResources().getString(R.string.SyncInProgress_PD));
        membersProgressDialog.setMessage(getResources().getString(R.string.br_DialogSendingPleaseWait));
        membersProgressDialog.setCancelable(false); // disable dismiss by tapping outside
        membersProgressDialog.setIndeterminate(true);
        membersProgressDialog.show();

        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue()
                .a(new mc1(1, "https://ar.chatservice.example/gcm_server_php/getCredit.php",
                        new t31.b<String>() {
                            @Override
                            public void a(String resultResponse) {
                                if(getSyncDialog(RoomActivityUser.this)!=null&&getSyncDialog(RoomActivityUser.this).isShowing()) {
                                    getSyncDialog(RoomActivityUser.this).dismiss();
                                }
                                try{
                                    // The reply must be a plain integer. For "3", the text shows
                                    // ":3" and recording is requested. For "0" or a negative
                                    // number, it shows ":0" and the no-credit prompt opens. A
                                    // non-numeric reply only shows a retry toast.
                                    int result = Integer.parseInt(resultResponse);
                                    if (result  > 0) {
                                        getCreditText(RoomActivityUser.this).setVisibility(View.VISIBLE);
                                        getCreditText(RoomActivityUser.this).setText(getResources().getString(R.string.textView_RoomAudio_you_have)+ ":" + result);
                                        callCheckRecordPermission(RoomActivityUser.this);
                                    } else {
                                        getCreditText(RoomActivityUser.this).setVisibility(View.VISIBLE);
                                        getCreditText(RoomActivityUser.this).setText(getResources().getString(R.string.textView_RoomAudio_you_have)+ ":0");
                                        callShowNoCredit(RoomActivityUser.this);
                                    }
                                }catch (Exception e){
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
                                }

                            }
                        },
                        new t31.a() {
                            @Override
                            public void a(tq1 error) {
                                if(getSyncDialog(RoomActivityUser.this)!=null&&getSyncDialog(RoomActivityUser.this).isShowing()) {
                                    getSyncDialog(RoomActivityUser.this).dismiss();
                                }
                                // A network error shows the same retry toast as a reply that
                                // cannot be parsed.
                                Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
                            }
                        }) {
                    @Override
                    public Map<String, String> t() {
                        Map<String, String> params = new HashMap<>();
                        params.put("sub_email", email);
                        // Asks for the audio room credit count of this email.
                        params.put("credit_type", "no_of_audio_room");
                        return params;
                    }
                });
    }

    /**
     * Uses the same repeat rule as sendRoomMessage, but under the separate keys roomId + "emo" and
     * roomId + "emocounter". Repeats of a text and repeats of an emoji are therefore counted
     * independently.
     */
    public final void sendRoomEmoji(String emojiText) {
        String val;
        long coun = 1;
        SharedPreferences sp = getSharedPreferences("myroommsgs", 0);
        SharedPreferences.Editor spe = sp.edit();

        val = sp.getString(roomId +"emo", "N/A");
        if (!val.equals("N/A")) {
            if (val.equals(emojiText)) {
                coun = sp.getLong(roomId+"emocounter", 0);
                coun++;
                spe.putLong(roomId+"emocounter", coun);
                spe.putString(roomId +"emo", emojiText);
                spe.apply();

                // Reaching GCMIntentService.maxUserEntries identical emoji in a row runs
                // verification instead of sending.
                if(coun >= GCMIntentService.maxUserEntries){
                    runRecaptchaVerification();
                }else {
                    sendEmoteToRoom(emojiText);
                }
            } else{
                //new message is different from old 1, so add new
                spe.putLong(roomId+"emocounter", 1);
                spe.putString(roomId +"emo", emojiText);
                spe.commit();
                sendEmoteToRoom(emojiText);
            }
        }else{
            //no entry in sp so send message in the normal way
            spe.putLong(roomId+"emocounter", 1);
            spe.putString(roomId +"emo", emojiText);
            spe.commit();
            sendEmoteToRoom(emojiText);
        }
    }


}

/*
 * Runs a one-to-one chat screen. onCreate fills the public partner fields from the launching
 * intent and the user's own fields from stored preferences, and most network requests read these
 * fields when they build their params. Each outgoing message is inserted into the local messages
 * table first and then posted. The row id taken from the insert URI travels as outgoingID, and the
 * row is marked sent (msgstatus 1) on success or deleted on failure. Sending an image or video
 * first checks server credit; with none left, credit packs are bought through the billing client,
 * consumed, verified by the server and credited. onStart attaches presence listeners, onResume
 * runs block checks, and onDestroy dismisses dialogs, removes unsent rows and unregisters
 * receivers.
 */
package com.jalvalin.randomneighborchatEnglish;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputEditText;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiImageView;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener;
import com.vanniktech.emoji.listeners.OnEmojiClickListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardOpenListener;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import me.leolin.shortcutbadger.ShortcutBadger;
import org.json.JSONArray;
import org.json.JSONObject;
import unnamed.AppUtils;
import unnamed.EmojiAdapter;
import unnamed.UiBlocker;
import unnamed.NetworkSingleton;
import unnamed.RoomManager;
/**
 * Chat screen for one partner. Its public fields hold the current sender and partner identities,
 * and the upload and credit requests copy them into their payloads when they run.
 * Chat screen for one partner. It handles in-app purchase prompts, interstitial ads, voice
 * recording, emoji sending and conversation deletion.
 */
public class ChatActivityFragment extends AppCompatActivity implements MessagesFragment.OnFragmentInteractionListener, View.OnClickListener {

    // attributes for holding current peer data
    public String destRegID;
    /**
     * partnerName, partnerGender and partnerAge come straight from the launch intent and are never
     * refreshed while the screen is open. The title, the subtitle and both profile dialogs read
     * them directly, so a null gender makes the trim and equals calls in those places throw.
     */
    public String partnerName;
    /**
     * The partner's email is the key for almost everything here: presence events, local message
     * and block queries, notification ids (its hashCode), the repeat counters in "mypchatmsgs" and
     * the profile-picture file name. It must be non-null from onCreate on.
     */
    public String partnerEmail;
    public String partnerAge;
    public String partnerGender;
    /**
     * Rank and activity level are passed through unchanged into the history and contacts rows;
     * only the activity-level dialog sends a new value for the partner to the server.
     */
    public String partnerRank;
    public String partnerAvatar;
    public String partnerActivityLevel;
    /**
     * onCreate replaces a missing loclat or loclong extra with "N/A", so these are never null when
     * sent in a report or stored in the history row. displayCountry then cannot parse "N/A" as a
     * double and shows no country.
     */
    public String latitude, longitude, adminPass;
    /**
     * The partner's device id is sent as "deviceid" by the block, unblock and admin device-block
     * requests, so those requests name the partner's device rather than this one.
     */
    public String partnerDeviceId;
    // data of the current user
    public String senderEmail;
    /**
     * Loaded from the "nickName" preference, where a missing key gives "N/A". startVoiceRecording
     * uploads a finished recording only when this value, after trimming, is not "N/A".
     */
    public String callerName;
    public String callerGender;
    public String callerAge;
    /**
     * Read from the "regid" preference at start and replaced by regIdReceiver whenever a new id is
     * broadcast. Every later request that sends callerRegID picks up the newest value, because
     * params are built when a request is dispatched.
     */
    public String callerRegID;
    public String myLocLong;
    public String myLocLat;
    public String callerAvatar;
    /**
     * These three values of the current user go out with every text, reply, emoji, image, video
     * and audio message, and deviceId is also sent by the repeat-message block in verifyRecaptcha.
     */
    public String rank, activityLevel, deviceId;
    // variable to know the entry source of the chat activity
    public String source;
    //Emoji Popup view
    //-------------------------------------
    public EmojiPopup emojiPopup;
    /**
     * setupEmojiPopup swaps this button's icon: it shows a keyboard while the emoji popup is open
     * and the emoji face again after the popup is dismissed.
     */
    public ImageButton emojiImageButton;
    // message input editText
    public EmojiEditText mEditTextMessage;
    //-------------------------------------
    public ImageView attachFileImageView;
    /**
     * Bound to the send_Audio_btn_fr view; onClick routes its taps to onRecordAudioClicked, which
     * checks the build and the microphone permission before recording.
     */
    public ImageView menuCA_fr;
    // send button
    public Button bt_send2;
    public LinearLayout ll_edit_text_layout;
    /**
     * onSaveInstanceState writes this as a string, and onRestoreInstanceState parses it back, so
     * it survives the activity being recreated while another app is in front.
     */
    public Uri cameraImageUri;
    /**
     * The reply preview strip. reply() shows it and hideOverlay, the hide button and a confirmed
     * reply hide it; its width is kept equal to the input row by the layout listener in onCreate.
     */
    public FrameLayout mediaFrameLayout;
    /**
     * Holds the quoted text of the message being replied to. sendChatReply stores it in the local
     * row as replySenderText and sends it to the server as sendertextreply.
     */
    public TextView overlayText;
    public ImageView hideMediaButton;
    /**
     * The partner's online marker. It is never hidden through visibility; presence events and
     * checkOnlineStatus only change its alpha between 0 and 1.
     */
    public TextView statusView;
    /**
     * Shows the remaining image or video credit. It is filled by the credit checks, by successful
     * uploads (IMAGE_CREDIT and VIDEO_CREDIT) and by the add-credit responses after a purchase.
     */
    public TextView creditTextView;
    public TextView countryTextView;
    public TextView infoTextView;
    public ProgressDialog blockingDialog;
    public ProgressDialog pRecaptcha;
    /**
     * creditDialog covers the credit checks started from the attach menu and requestVideoCredit.
     * uploadDialog is shared by uploads, the friend-info dialog and the profile dialog, so a new
     * flow replaces a dialog from an earlier one.
     */
    public ProgressDialog creditDialog, uploadDialog;
    public ProgressDialog loadingDialog, adProgressDialog;
    public ProgressDialog clearMessagesDialog;
    public ProgressDialog blockedByCheckDialog;
    public ProgressDialog blockedPeerCheckDialog;
    /**
     * blockProgressDialog is the dialog that showPurchaseProgress opens and dismissPendingDialog
     * closes during a purchase. progressDialog is the credit-transfer progress that
     * getCreditTransferDialog returns.
     */
    public ProgressDialog blockProgressDialog, progressDialog;
    public ProgressDialog activityLevelProgress;
    // for in-app purchases
    //in-app billing
    public BillingClient billingClient;
    // layout for chat background
    public LinearLayout backgroundLayout2;
    /**
     * onResume asks it whether the chat connection is up; when isConnected is false the screen
     * shows a connection error whose only button closes it.
     */
    public RoomManager chatHelper;
    /**
     * interstitialAd is loaded once on entry and shown as soon as it loads. interstitialAd2 is
     * kept loaded by requestInterstitialAd and shown by the two counter methods after successful
     * sends.
     */
    public InterstitialAd interstitialAd, interstitialAd2;
    public Dialog activityLevelDialog;
    public Dialog blockedByDialog;
    public Dialog infoDialog, optionsDialog;
    public Dialog emojiDialog;
    /**
     * Starts null and is created by the first loadAdminEmails call in onResume, then cleared and
     * refilled on each resume. showActivityLevelDialog and showBlockDialog accept the user only
     * when senderEmail is in this list.
     */
    public CopyOnWriteArrayList <String> adminEmails;
    public AlertDialog alertDialog, alertDialog2;
    // auto scrolling switch declaration
    public Switch autoScrollSwitch;
    public TextView headerTextView;
    /**
     * The "myCurrentSubscriptions" preferences. Its noads flag skips ad setup in onCreate and ends
     * both interstitial counters early. The notifywhenonline and displaycountries flags come from
     * the same file.
     */
    public SharedPreferences subscriptionPrefs;
    /**
     * Obtained from the application object in connectSocket, so the same socket outlives this
     * screen. onStop only removes the listeners this screen added.
     */
    public Socket socket;
    // app context
    public  Context appContext;
    public final String logTag = ChatActivityFragment.class.getSimpleName();
    /**
     * Non-null only while a recording is running. Stop, cancel, the 60-second limit and onDestroy
     * each release it and set it back to null, so a later press can start a new recorder.
     */
    public MediaRecorder mediaRecorder = null;
    /**
     * Holds the pack SKU picked in the image or video purchase dialog. The preselected first row
     * fires no click, so pressing continue without tapping uses whatever value is already stored
     * here, and only an empty value falls back to the five-pack SKU.
     */
    public String pendingMessage = "";
    // when true, only non-personalized ads are requested
    public boolean isRecording = false;
    /**
     * Set from AppUtils.getVersionCode in onCreate and sent as "versionCode" with messages, credit
     * additions and notify requests.
     */
    public int versionCode=0;
    /**
     * These are starting values only. onCreate replaces thumbnailSize, avatarSize and dialogWidth
     * with sizes in pixels.
     */
    public int thumbnailSize = 100;
    public int avatarSize = 250;
    public int dialogWidth = 500;
    /**
     * Saved and restored with the instance state together with cameraImageUri; onSaveInstanceState
     * skips it when null.
     */
    public String cameraImagePath = "";
    /**
     * True while the reply preview is open. sendTextMessage reads it to choose sendChatReply over
     * sendChatMessage, and hideOverlay and the hide button set it back to false.
     */
    public boolean isEmojiShown = false;
    /**
     * A "#rrggbb" string. applyChatTextColor sets it from the settings and also colours the input
     * box; each text or reply row stores it as textColor, and the requests send it with the
     * message.
     */
    public String defaultColor = "#808080";
    /**
     * checkPlayStoreVersion clears this for installs that did not come from the store. When false,
     * attaching, recording, the emoji grid and text sending each show a toast instead of acting.
     */
    public boolean isPlayStoreBuild=true;
    // consumable private media packs
    public final String [ ] privateMediaSkus = new String[]{ "five_private_images_en",
            "five_private_videos_en","ten_private_images_en","ten_private_videos_en","twenty_private_images_en","twenty_private_videos_en"};
    // marks the partner as online
    public Emitter.Listener onlineNowValue = new Emitter.Listener () {
        // Runs on the socket's event thread, so the alpha change is posted to the UI thread. A
        // missing argument, unparsable JSON or a missing emailAdr key throws, and the empty catch
        // drops the event without any visible effect.
        @Override
        public void call(final Object... args) {
            try {
                // The first argument is expected to carry JSON such as {"emailAdr": "..."}.
                // toString gives JSON text for both a String payload and a JSONObject payload, so
                // either form parses here.
                String responseString = args[0].toString();
                String emailAdr = new JSONObject (responseString).getString("emailAdr");
                // Presence events for every user arrive on the shared socket, so only an event
                // whose emailAdr equals the current partner changes the marker. connectSocket
                // attaches this listener in onStart, after onCreate has set partnerEmail.
                if (partnerEmail.equals(emailAdr)) {
                    runOnUiThread(() -> setStatusAlpha(1.0f));
                }
            } catch (Exception ignored) {}
        }
    };

    // marks the partner as offline
    public Emitter.Listener offlineNowValue = new Emitter.Listener () {
        @Override
        public void call(final Object... args) {
            try {
                String responseString = args[0].toString();
                String emailAdr = new JSONObject (responseString).getString("emailAdr");
                // if it the event of the intended peer
                if (partnerEmail.equals(emailAdr)) {
                    // Alpha 0 makes the marker invisible while it keeps its place in the layout,
                    // so the toolbar does not shift when the partner goes offline and comes back.
                    runOnUiThread(() -> setStatusAlpha(0.0f));
                }
            } catch (Exception ignored) {}
        }
    };

    // block receiver
    public final BroadcastReceiver blockedReceiver = new BroadcastReceiver() {
        // The toast appears for any user who blocks this one, even while the chat is open with
        // someone else; the screen closes only when blockerEmail equals the current partner. A
        // missing blockerEmail extra makes equals return false, and the chat stays open.
        @Override
        public void onReceive(Context context, Intent intent) {
            // display that you have been blocked
            Toast.makeText(ChatActivityFragment.this,intent.getStringExtra("blockerName") + " "+getString(R.string.hasblockedYou),Toast.LENGTH_LONG).show();
            if (partnerEmail.equals(intent.getStringExtra("blockerEmail"))) {
                // close current activity
                ChatActivityFragment.this.finish();
            }
        }
    };
    // updates the stored registration id when it changes
    public final BroadcastReceiver regIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps callerRegID in step with a registration id that changes while the chat is
            // open.
            // callerRegID becomes null if the broadcast carries no "regid" extra.
            callerRegID = intent.getStringExtra("regid");
        }
    };

    // when a new message is received
    public final BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The email extra must be present, because email.equals is called on it directly.
            // Broadcasts about other users only toast the sender's name, and no read receipt or
            // header change follows for them.
            String name = intent.getStringExtra("name");
            String email = intent.getStringExtra("email");
            UiBlocker.acquire(getApplicationContext());
            if (!email.equals(partnerEmail)) {
                // display that you have received a message from
                Toast.makeText(ChatActivityFragment.this,getResources().getString(R.string.CA_NewMessageFrom)+":"+name ,Toast.LENGTH_LONG).show();
            } else {
                // For the current partner the new-messages prompt is shown while auto-scroll is
                // off and hidden while it is on, matching bindToggleListener, which also hides the
                // prompt when auto-scroll is switched on.
                if (! autoScrollSwitch.isChecked()) {
                    headerTextView.setVisibility(View.VISIBLE);
                } else {
                    headerTextView.setVisibility(View.GONE);
                }
            }
            UiBlocker.release();
        }
    };

    // when a new message is received
    public final BroadcastReceiver newMessageWithIdReceiver = new BroadcastReceiver() {
        // Handles the same cases as newMessageReceiver and adds read receipts for messages from
        // the open partner, because the message is on screen when it arrives.
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getStringExtra("name");
            String email = intent.getStringExtra("email");
            UiBlocker.acquire(getApplicationContext());
            if (!email.equals(partnerEmail)) {
                // display that you have received a message from
                Toast.makeText(ChatActivityFragment.this,getResources().getString(R.string.CA_NewMessageFrom)+":"+name ,Toast.LENGTH_LONG).show();
            } else {
                if (!autoScrollSwitch.isChecked()) {
                    headerTextView.setVisibility(View.VISIBLE);
                } else {
                    headerTextView.setVisibility(View.GONE);
                }
                // incomingid is the server's id of the message and hereid the local row id. The
                // server update is skipped unless imageFeatureEnabled is 1, but the local read
                // flag is set either way.
                String messageId = intent.getStringExtra("incomingid");
                if (messageId != null) {
                    // update the message status in the server to read
                    updateMessageStatus(messageId, "3", destRegID);
                    // update the message read flag in the local SQLite db
                    markMessageRead(intent.getStringExtra("hereid"));
                }
            }
            UiBlocker.release();
        }
    };

    // receiver of the event where the user is banned from using this service
    public final BroadcastReceiver bannedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // The banned text is wrapped in a SpannableString so Linkify can turn email addresses
            // in it into links; setting LinkMovementMethod is what makes those links respond to
            // taps inside the dialog.
            TextView bannedMessageView = new TextView(context);
            SpannableString s = new SpannableString(context.getText(R.string.youBannedMessage));
            Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);
            bannedMessageView.setText(s);
            bannedMessageView.setMovementMethod(LinkMovementMethod.getInstance());
            android.app.AlertDialog.Builder alertDialogBuilder1 = new android.app.AlertDialog.Builder(context);
            // The dialog cannot be cancelled with back or an outside tap, so OK, which finishes
            // the activity, is the only way out of it.
            alertDialogBuilder1.setView(bannedMessageView).setTitle(getResources().getString(R.string.youBanned))
                    .setCancelable(false).setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // close the chat activity
                    ChatActivityFragment.this.finish();
                }
            });
            // create an alert dialog
            final android.app.AlertDialog alertDialog1 = alertDialogBuilder1.create();
            alertDialog1.show();
        }
    };

    public ChatActivityFragment() {
        // receiver that reports the user as online to the chat server; it is never registered
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // socket stays null until connectSocket runs in onStart, so the emit is guarded;
                // any JSON or emit failure is dropped by the empty catch.
                if (socket != null) {
                    try {
                        JSONObject onlineData = new JSONObject();
                        onlineData.put("emailAdr", senderEmail);
                        onlineData.put("moduleNumber", "0");
                        socket.emit("GetOnLine", onlineData.toString());
                    } catch (Exception ignored) {}
                }
            }
        };
    }

    /**
     * Builds the billing client with one purchase listener that handles every flow launched from
     * the two purchase dialogs, then connects. Once setup succeeds, packs the user still owns are
     * consumed and credited through consumePurchases. onCreate calls this last, and onDestroy ends
     * the connection and clears the field.
     */
    public final void setupBillingClient() {

        billingClient = BillingClient.newBuilder(this)
                .setListener(new PurchasesUpdatedListener () {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        // Response code 0 is OK in the billing library: each returned purchase is
                        // consumed, and the consume callback verifies it with the server before
                        // credits are added. Code 1 is the user cancelling; it and every other
                        // code close the purchase progress and show the same toast.
                        if (billingResult.getResponseCode() == 0 && purchases != null) {
                            for (Purchase purchase : purchases) {
                                consumePurchase(purchase);
                            }
                        } else if (billingResult.getResponseCode() == 1) {
                            dismissPendingDialog();
                            Toast.makeText(ChatActivityFragment.this, R.string.purchaseNotDone, Toast.LENGTH_SHORT).show();
                        } else {
                            dismissPendingDialog();
                            Toast.makeText(ChatActivityFragment.this, R.string.purchaseNotDone, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .enablePendingPurchases()
                .build();

        // A freshly built client is not ready, so the connection is started here.
        // onBillingServiceDisconnected is empty, so this code makes no attempt to reconnect if the
        // service drops later.
        if (!billingClient.isReady()) {
            billingClient.startConnection(new BillingClientStateListener () {
                @Override
                public void onBillingServiceDisconnected() {
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Consuming starts only after setup reports OK, because queryPurchases and
                    // consumeAsync need a connected client.
                    if (billingResult.getResponseCode() == 0) {
                        consumePurchases();
                    }
                }
            });
        }
    }

    /**
     * verifyPurchase uses this test to treat any purchase that is not yet in the purchased state,
     * such as a pending one, as a failed verification, even when the server reports success.
     */
    public final boolean isPurchased(Purchase purchase) {
        // 1 is the purchased state
        return purchase.getPurchaseState() == 1;
    }

    /**
     * Runs from the MobileAds initialization callback, so only for users without the noads flag. A
     * user stored as inside the EEA (notInEEA false) who declined personalization (personalizedAds
     * false) gets isRecording true, and both ad loaders add the npa extra. Missing keys count as
     * outside the EEA with consent given.
     */
    public final void loadAdPreferences() {
        final SharedPreferences sharedprefs = getSharedPreferences("sharedprefads", Context.MODE_PRIVATE);
        final boolean notInEEA = sharedprefs.getBoolean("notInEEA", true);
        // if in EEA and user refused to consent then just load non-personalised ads
        if (!notInEEA && !sharedprefs.getBoolean("personalizedAds", true)) {
            isRecording = true;
        } else {
            isRecording = false;
        }
        // The first interstitial is loaded only when source is "I" and the video feature flag
        // is 1. The second one is always requested.
        if (source.equals("I") && GCMIntentService.videoFeatureEnabled == 1) {
            // loadInterstitialAd shows its ad as soon as it loads, after a short progress dialog,
            // so this is the entry ad. source is never null here, because onCreate replaces a
            // missing extra with a single space.
            loadInterstitialAd();
        }
        requestInterstitialAd();
    }

    /**
     * "N/A", which is also the default, is the marker for no custom background, and the layout
     * then gets the default chat colour. The Cancel-background menu item writes "N/A" and calls
     * this again; any failure, including a missing layout, is swallowed.
     */
    public final void setBackground(){
        // restore background color & image of the chat activity
        try {
            SharedPreferences pref = getSharedPreferences("myBackgroundsSP", MODE_PRIVATE);
            String imageUrl = pref.getString("RC_CA_BG_Image","N/A");
            if (imageUrl.equals("N/A")) {
                backgroundLayout2 = (LinearLayout) findViewById(R.id.chatActivityBackgroundLinearLayout);
                backgroundLayout2.setBackgroundColor(getResources().getColor(R.color.chatBackground));
            } else {
                // setBackgroundImage waits for the first layout pass, so the stored file is
                // decoded at the layout's measured size.
                setBackgroundImage(imageUrl);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Keeps interstitialAd2 loaded for the two counter methods. The field is cleared first, so no
     * earlier ad can be shown while the new one loads. After the ad is dismissed or fails to show,
     * the next one is requested at once.
     */
    public final void requestInterstitialAd() {
        interstitialAd2 = null;
        AdRequest adRequest;
        // npa set to "1" in the AdMob adapter's extras bundle is the ad request flag for
        // non-personalized ads; without it a plain request is built.
        if (isRecording) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class,extras)
                    .build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }
        InterstitialAd.load(this, getString(R.string.interstitial_randomchat_adID), adRequest,
                new InterstitialAdLoadCallback () {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failed load just leaves the field null. maybeShowInterstitialAd*
                        // request a new ad on a later send when they find the field empty below
                        // their threshold.
                        interstitialAd2 = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd2 = ad;
                        interstitialAd2.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent()  {
                                interstitialAd2 = null;
                                requestInterstitialAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                interstitialAd2 = null;
                                requestInterstitialAd();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // The field is cleared as soon as the ad is on screen, so the
                                // counters cannot show the same ad object twice. The next ad is
                                // requested in the dismissal callback.
                                interstitialAd2 = null;
                            }
                        });
                    }
                });
    }

    /**
     * Turns the stored ARGB int into "#rrggbb": masking with 0x00ffffff drops the alpha byte and
     * %06x pads with zeros. For example 0xFFFF0000 gives "#ff0000" and 0xFF0000FF gives "#0000ff".
     * The string form is kept because it is stored and sent with each text message.
     */
    public final void applyChatTextColor (){
        try {
            defaultColor = String.format("#%06x", PreferenceManager.getDefaultSharedPreferences(ChatActivityFragment.this).getInt(SettingsActivity.chatTextColorKey, ContextCompat.getColor(ChatActivityFragment.this, R.color.defaultChatTextColor)) & 0x00ffffff);
        } catch (Exception ignored){
            // getInt throws if the stored value is not an int, and grey is then used instead of
            // the settings colour.
            defaultColor ="#808080"; //grey
        }
        try {
            // Only the input box is coloured here. Sent messages carry defaultColor themselves, so
            // the list can show each message in the colour it was sent with.
            mEditTextMessage .setTextColor(Color.parseColor(defaultColor));
        } catch (Exception ignored){
        }
    }

    /**
     * Copies the current user's identity from "myPref" into fields. Missing keys become "N/A",
     * except rank and activity level, which become "0". onCreate calls this twice, and nothing in
     * this class writes "myPref" between the two calls.
     */
    public final void loadUserPrefs() {
            //initialize user data
            SharedPreferences pref = getSharedPreferences("myPref", MODE_PRIVATE);
            callerName = pref.getString("nickName", "N/A");
            callerAge = pref.getString("age", "N/A");
            callerGender = pref.getString("gender", "N/A");
            senderEmail = pref.getString("email", "N/A");
            callerRegID = pref.getString("regid", "N/A");
            myLocLong = pref.getString("LocLong", "N/A");
            myLocLat = pref.getString("LocLat", "N/A");
            callerAvatar = pref.getString("avatar","N/A");
            rank = pref.getString("rank", "0");
            activityLevel = pref.getString("activitylevel","0");
            deviceId = pref.getString("deviceid", "N/A");

    }

    /**
     * messageId is the local _id taken from the hereid extra, not the server id; exactly one row
     * is expected to match it.
     */
    public final void markMessageRead( String messageId) {
        // update the local SQLite database
        ContentValues values = new ContentValues();
        values.put("incomingmsgreadflag", Integer.valueOf(1));
        getContentResolver().update(DataProvider.messagesUri,values, "_id=?", new String[]{messageId});
    }

    /**
     * Collects the server ids (incomingmsgid) of the partner's unread incoming rows and sends them
     * in one request with status 3. Only when the server's answer ends with "Success" are those
     * same rows marked read locally, so after a failed request they stay unread and are sent again
     * the next time the chat opens.
     */
    public final void markPendingMessagesRead  ( ) {
        // all previous unseen incoming messages from the partner should be set as seen
        Cursor cursor = this.getContentResolver().query(DataProvider.messagesUri, new String[]{"incomingmsgid"},
                "senderEmail = ?  AND incomingmsgreadflag = ?",
                new String[]{partnerEmail,"0"}, null);
        // The cursor is used without a null check. On an empty result moveToFirst leaves
        // isAfterLast true, so the loop body never runs.
        cursor.moveToFirst();
        // Builds a SQL-style list for the server. For ids 12 and 15 the text grows to
        // "('12','15'," and becomes "('12','15')" once the last character is replaced below. The
        // same ids also go into the list used for the local update.
        String listOfUnReadIncomingMessageIds = "(";
        final List<String> unreadIncomingMessageIds = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            if (cursor.getColumnName(0) != null) {
                try {
                    // Null and empty ids are skipped, so a row without a server id is neither
                    // reported to the server nor marked read here.
                    if (cursor.getString(0) != null && !TextUtils.isEmpty(cursor.getString(0))) {
                        listOfUnReadIncomingMessageIds += "\'" + cursor.getString(0) + "\',";
                        unreadIncomingMessageIds.add(cursor.getString(0));
                    }
                } catch (Exception ignored) {}
            }
            cursor.moveToNext();
        }
        cursor.close();
        // The last character is replaced by ")". With ids it is the trailing comma; with none it
        // is the opening "(" itself, giving just ")" of length 1. The shortest real list, one
        // one-character id, is "('7')" of length 5, which is why the check below uses 5.
        listOfUnReadIncomingMessageIds = listOfUnReadIncomingMessageIds.substring(0, listOfUnReadIncomingMessageIds.length() - 1) + ")";
        // only execute the procedure if there is at least one unread incoming message
        if (listOfUnReadIncomingMessageIds.length() >= 5) {
            // Copied into a final local because the anonymous request reads it later, when Volley
            // builds the body.
            final String preparedListOfUnReadIncomingMessageIds = listOfUnReadIncomingMessageIds;
            StringRequest postStringRequest = new StringRequest(Request.Method.POST,
                    "https://chat-server.example/gcm_server_php/update_pending_messages_read.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(final String response) {
                            try {
                               // Here the answer only has to end with "Success" with a capital S,
                               // while the send handlers look for lowercase "success".
                               if (response.endsWith("Success")) {
                                    //update the pending local message to be read incoming message
                                    ContentValues values = new ContentValues();
                                    values.put("incomingmsgreadflag", Integer.valueOf(1));
                                    // bind the ids as arguments instead of pasting them into the selection
                                    StringBuilder placeholders = new StringBuilder();
                                    // One placeholder per id plus a last slot for partnerEmail.
                                    // For two ids the selection is "incomingmsgid IN (?,?) AND
                                    // senderEmail = ?" with the arguments id1, id2 and
                                    // partnerEmail.
                                    String[] selectionArgs = new String[unreadIncomingMessageIds.size() + 1];
                                    for (int i = 0; i < unreadIncomingMessageIds.size(); i++) {
                                        placeholders.append(i == 0 ? "?" : ",?");
                                        selectionArgs[i] = unreadIncomingMessageIds.get(i);
                                    }
                                    selectionArgs[unreadIncomingMessageIds.size()] = partnerEmail;
                                    getContentResolver().update(DataProvider.messagesUri, values, "incomingmsgid IN (" + placeholders + ") AND senderEmail = ? ",
                                            selectionArgs);
                                }
                            } catch (Exception ignored) {}
                        }
                    },
                    new Response.ErrorListener() {
                        // Nothing local changes on failure, so the same rows are collected and
                        // sent again the next time onCreate runs.
                        @Override
                        public void onErrorResponse(final VolleyError networkError) {
                            // Cant connect to the server , no need to handle this exception
                        }
                    }) {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // The partner's registration id goes with the list, and msgStatus "3" is the
                    // same read code updateMessageStatus uses.
                    params.put("destRegID",destRegID);
                    params.put("pendingMessages",preparedListOfUnReadIncomingMessageIds);
                    params.put("sourceEmail",senderEmail);
                    params.put("msgStatus","3");
                    return params;
                }
            };
            NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(postStringRequest);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState!=null){
            cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
            cameraImagePath = savedInstanceState.getString("cameraImagePath");}

        // The layout must be set before any findViewById below; it also hosts the msg_list_fr
        // messages fragment that bindToggleListener looks up later.
        setContentView(R.layout.activity_chat_activity_fragment);
        //------------------------------------------------------------------------

        chatHelper = new RoomManager(this);
        //------------------------------------------------------------------------
        // get user input............ from the opening activity....
        Intent passedIntent = getIntent();
        //--------------------------------------------------------------------------------------------------------------------------------------
        partnerEmail = passedIntent.getStringExtra("email"); // the email of the partner
        //--------------------------------------------------------------------------------------------------------------------------------------
        partnerName = passedIntent.getStringExtra("name");// the name of the partner
        // partnerGender must not be null: the subtitle below calls trim on it, and loadFriendInfo
        // and showProfileDialog call equals on it.
        partnerGender = passedIntent.getStringExtra("gender");// the gender of the partner
        partnerAge = passedIntent.getStringExtra("age");// the age of the partner
        // The partner's registration id, sent as destRegID with every outgoing message and as
        // regid with the block requests.
        destRegID = passedIntent.getStringExtra("regid");// the registration id of the partner
        latitude = passedIntent.getStringExtra("loclat");
        longitude = passedIntent.getStringExtra("loclong");

        // These defaults keep the coordinates non-null for the report, the history row and
        // displayCountry; "N/A" fails displayCountry's parse, so no country is shown.
        if(latitude==null){latitude="N/A";}
        if(longitude==null){longitude="N/A";}

        // Rank, activity level and device id may stay null when the extras are missing. They are
        // copied into the history and contact rows and sent as they are.
        partnerRank = passedIntent.getStringExtra("rank");
        partnerActivityLevel = passedIntent.getStringExtra("activitylevel");
        partnerDeviceId = passedIntent.getStringExtra("deviceid");
        //-----------------------------------------------------------------------------
        try {
            // The extra key "intitysouce" names the entry source. A missing value becomes a single
            // space, which never equals "I", so loadAdPreferences then skips the entry ad.
            source = passedIntent.getStringExtra("intitysouce");
            if(source==null) {source = " ";}
        }catch (Exception exption){
            source = " ";
            }
        //-----------------------------------------------------------------------------
subscriptionPrefs = getSharedPreferences("myCurrentSubscriptions",MODE_PRIVATE);
// With the noads flag set, the ads SDK is never initialized and neither interstitial is loaded.
// The two counter methods also check this flag before doing anything.
boolean isPaidMember = subscriptionPrefs.getBoolean("noads", false);

        if(!isPaidMember) {
            // Initialize the Mobile Ads SDK.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    loadAdPreferences();
                }
            });


        }
        //-----------------------------------------------------------------------------
        appContext = this;
        versionCode  = AppUtils.getVersionCode(this);
        //-----------------------------------------------------------------------------
        setSupportActionBar((Toolbar) findViewById(R.id.toolbarChatActivity));
        // getSupportActionBar returns the toolbar only after setSupportActionBar, so every
        // action-bar call in onCreate comes after that call.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //-----------------------------------------------------------------------------
        ImageView bt_send = (ImageView) findViewById(R.id.send_btn_fr);
        attachFileImageView = (ImageView) findViewById(R.id.attach_file_btn_fr);
        menuCA_fr = (ImageView) findViewById(R.id.send_Audio_btn_fr);
        bt_send2 = (Button) findViewById(R.id.send_emo_btn_fr);
        creditTextView = (TextView) findViewById(R.id.textView_youHaveCredit);
        countryTextView = (TextView) findViewById(R.id.textView_country);
        //-----------------------------------------------------------------------------
        autoScrollSwitch = (Switch) findViewById(R.id.autoScrollSwitch_CA);
        //-----------------------------------------------------------------------------
        headerTextView = (TextView) findViewById(R.id.newMsgsDownPrmpt);
        //-----------------------------------------------------------------------------
        statusView = (TextView) findViewById(R.id.textView_OnLine);
        ll_edit_text_layout = (LinearLayout)findViewById(R.id.ll_edit_text);
        mediaFrameLayout = (FrameLayout) findViewById(R.id.mediaFrameLayout);
        overlayText = (TextView)findViewById(R.id.textSenderText);
    //-----------------------------------------------------------------------------
        // keep the media preview as wide as the message input, aligned to the right/end
        ll_edit_text_layout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    // This listener is never removed, so it runs after every layout pass of the
                    // input row; the width check just below is what stops it from setting params
                    // on every pass.
                    @Override
                    public void onGlobalLayout() {
                        // Only a new width is set: setting params asks for another layout pass.
                        if (getMediaFrameLayout(ChatActivityFragment.this).getLayoutParams().width == ll_edit_text_layout.getWidth()) return;
                       // A new LayoutParams carries the new width, and the alignment rules are
                       // added to it before it is set again. For a 720 px input row the preview
                       // becomes 720 px wide and wraps its content in height.
                       getMediaFrameLayout(ChatActivityFragment.this).setLayoutParams(new android.widget.RelativeLayout.LayoutParams(
                                ll_edit_text_layout.getWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getMediaFrameLayout(ChatActivityFragment.this).getLayoutParams();
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_END);
                        getMediaFrameLayout(ChatActivityFragment.this).setLayoutParams(params);

                    }

                }
        );
    //-----------------------------------------------------------------------------
        hideMediaButton = (ImageView) findViewById(R.id.hideMedia);
        // Closing the preview also clears isEmojiShown, so the next send goes out as a plain
        // message rather than a reply.
        hideMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isEmojiShown = false;
                getMediaFrameLayout(ChatActivityFragment.this).setVisibility(View.GONE);
            }
        });

    //-----------------------------------------------------------------------------
        bt_send.setOnClickListener(this);
        attachFileImageView.setOnClickListener(this);
        menuCA_fr.setOnClickListener(this);
        bt_send2.setOnClickListener(this);

        // The message box must be found before setupEmojiPopup, which builds the popup on it, and
        // before applyChatTextColor colours it.
        mEditTextMessage = (EmojiEditText)findViewById(R.id.msg_edit_fr);
        // Also the root view passed to EmojiPopup.Builder in setupEmojiPopup.
        backgroundLayout2 = (LinearLayout)findViewById(R.id.chatActivityBackgroundLinearLayout);
        //---------------------------------------------------------------------
        emojiImageButton = (ImageButton) findViewById(R.id.emoji_btn);
        // Must run after mEditTextMessage and backgroundLayout2 are found, since the popup is
        // built from both.
        setupEmojiPopup();
        emojiImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emojiPopup.toggle();
            }
        });
    //-----------------------------------------------------------------------------
        setBackground();
    //-----------------------------------------------------------------------------
        loadUserPrefs(); // the request of deleteMessagesByEmail sends the user's email (senderEmail)
        // Starts a server request whose callback deletes the local rows and files of messages the
        // server lists for this pair of users.
        deleteMessagesByEmail();
    //-----------------------------------------------------------------------------
        applyChatTextColor();
    //-----------------------------------------------------------------------------
        caharageActivity_NotificationPermission();
        // The dp sizes are set first, so they stay in use if the window measurement below fails or
        // reports no width.
        avatarSize = AppUtils.dpToPx(250,this);
        dialogWidth = AppUtils.dpToPx(500,this);
    //---------------------------------------------------------------------------------
        // scale the image sizes to the usable screen width
        try {
            int displayWidthPx;

            // API 30 and later measure the current window and subtract the system-bar insets on
            // the left and right; older versions use the display's widthPixels.
            if (Build.VERSION.SDK_INT >= 30) {
                final WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();
                final Insets insets = metrics.getWindowInsets()
                        .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

                displayWidthPx  = metrics.getBounds().width()  - insets.left - insets.right;
            }

            else{
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                displayWidthPx = displayMetrics.widthPixels;
            }

            // A zero or negative width keeps the dp-based sizes set above, and so does any
            // exception, which the empty catch swallows. For example, a 1080 px wide window gives
            // avatarSize 540 and dialogWidth 756.
            if (displayWidthPx > 0) {
                avatarSize = (int) (displayWidthPx * 0.5f);
                dialogWidth = (int)(displayWidthPx * 0.7f);
            }
        }catch(Exception exp){ }
    //---------------------------------------------------------------------------------
        Intent i = getIntent();

        // Only when the launch intent carries an avatar is the toolbar logo loaded from it, and
        // thumbnailSize is resized only in this branch; otherwise it keeps its initial value of
        // 100.
        if(i.hasExtra("avatar")){
            // 100 dp in pixels is the size kept when the action-bar height attribute cannot be
            // resolved below.
            thumbnailSize = AppUtils.dpToPx(100,this);

            try {
                partnerAvatar = getIntent().getStringExtra("avatar");

                // Calculate ActionBar height
                TypedValue tv = new TypedValue();
                if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                    // The avatar is sized to 90% of the theme's action bar height. For a 56 dp bar
                    // at density 3.0 that is 168 px, giving thumbnailSize 151. If the attribute can't be
                    // resolved, the 100 dp value stays.
                    thumbnailSize = (int) (actionBarHeight * .9f);
                }

                // partnerAvatar must be a decimal integer. Anything else throws here, the empty catch
                // swallows it, and the toolbar call after the load is skipped as well.
                Glide.with(getApplicationContext()).asBitmap().load(AppUtils.getAvatarResource(getApplicationContext(), Integer.parseInt(partnerAvatar)))
                        .apply(RequestOptions.centerCropTransform())
                        .apply(RequestOptions.circleCropTransform())
                        .apply(RequestOptions.skipMemoryCacheOf(true))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                        .into(new CustomTarget<Bitmap>(thumbnailSize, thumbnailSize) {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                // setLogo shows the bitmap because setDisplayUseLogoEnabled(true)
                                // is called right after the load is started; the load finishes
                                // later, on the main thread.
                                if (resource != null) {
                                    Drawable drawable = new BitmapDrawable(getResources(), resource);
                                    getSupportActionBar().setLogo(drawable);
                                }
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }
                        });

                // Turns on the logo slot; the partner image reaches it asynchronously through the
                // target above.
                getSupportActionBar().setDisplayUseLogoEnabled(true);
            } catch (Exception e) {
            }
        }
        //-------------------------------------------------------------------

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The upload-avatar icon is set for every partner; the partner image is placed through
        // setLogo.
        getSupportActionBar().setIcon(R.drawable.uploadavatar);



        // The partner's name is the toolbar title; it is null when the intent has no name extra.
        getSupportActionBar().setTitle(partnerName);

        // Any value other than "Male" after trimming, including "Female" or an empty string, gives
        // the female subtitle. For age 25 the subtitle reads as the male text, then " (25) ", then
        // the years text.
        if (partnerGender.trim().equals("Male")) {
            getSupportActionBar().setSubtitle(getString(R.string.vMale) + " " + "(" + partnerAge + ") " + getString(R.string.vYears));

        } else {
            getSupportActionBar().setSubtitle(getString(R.string.vFemale) + " " + "(" + partnerAge + ") " + getString(R.string.vYears));

        }
    //===============================================================================
    //== show the partner's stored picture, otherwise reload the partner ==========
    //===============================================================================
        try{

            // Looks for a cached picture of this partner. cacheProfilePicture and
            // showProfileDialog write these rows. If a row exists and its file is still present,
            // the file becomes the logo at the stored size; otherwise the picture is fetched
            // again.
            Cursor myCursor = getContentResolver().query(DataProvider.profilePicUri, null, "useremail = ?", new String[]{ String.valueOf(partnerEmail) }, null);
            if (myCursor.moveToFirst()) {
                // The sizes were stored as ints and come back through getString, so parseInt reads
                // the thumbnailSize that was in use when the picture was cached.
                int width = Integer.parseInt(myCursor.getString(myCursor.getColumnIndex("picwidth")));
                int height = Integer.parseInt(myCursor.getString(myCursor.getColumnIndex("picheight")));
                String pathAsphotoName = myCursor.getString(myCursor.getColumnIndex("picpath"));

                File f = new File(pathAsphotoName);
                if (f.exists()) {
                    Glide.with(getApplicationContext()).asBitmap().load(f)
                            .apply(RequestOptions.centerCropTransform())
                            .apply(RequestOptions.circleCropTransform())
                            .apply(RequestOptions.skipMemoryCacheOf(true))
                            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                            .into(new CustomTarget<Bitmap>(width, height) {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    if (resource != null) {
                                        Drawable drawable = new BitmapDrawable(getResources(), resource);
                                        getSupportActionBar().setLogo(drawable);
                                    }
                                }

                                @Override
                                public void onLoadCleared(Drawable placeholder) {
                                }
                            });
                }
                else{


                    // The row points to a file that no longer exists, so the picture is downloaded
                    // again and the row is replaced.
                    reload_partner();
                }


            }
            else{


                // No cached row yet, so the picture is fetched from the server for the first time.
                reload_partner();
            }
            myCursor.close();

        } catch (Exception ex) {
        }

        //-----------------------------------------------------------------------------
     loadUserPrefs();
        // Writes the partner into the history table on a background thread, after the second
        // loadUserPrefs call.
        syncProfile();
        //========================================================================
        registerReceivers();
        //========================================================================
        bindToggleListener();
        //========================================================================
        markPendingMessagesRead();
        // Resets only the emoji repeat counter each time the chat opens; the text repeat counter
        // in the same file is not reset here.
        resetEmoCounter();
        //========================================================================
        checkPlayStoreVersion();
    //========================================================================
        displayCountry();
    //========================================================================
        showPolicyOnFirstLaunch();
        //========================================================================
        setupBillingClient();
        //========================================================================


  }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_activity_fr_menu, menu);
        return true;
    }

    /**
     * Dismisses each dialog that is still showing so none is left attached to a finished window,
     * then deletes unconfirmed rows, unregisters the five receivers and ends billing. All of these
     * steps share one try, so an exception in any of them skips the ones after it. The recorder
     * release below sits outside the try and always runs.
     */
    @Override
    public void onDestroy() {
        try {
            if (adProgressDialog != null && adProgressDialog.isShowing()) {
                adProgressDialog.dismiss();
                adProgressDialog = null;
            }
            if (blockProgressDialog != null && blockProgressDialog.isShowing()) {
                blockProgressDialog.dismiss();
                blockProgressDialog =null;
            }
            if (blockedByDialog != null && blockedByDialog.isShowing()) {
                blockedByDialog.dismiss();
                blockedByDialog=null;
            }
            if (uploadDialog != null && uploadDialog.isShowing()) {
                uploadDialog.dismiss();
                uploadDialog=null;
            }
            if (blockingDialog != null && blockingDialog.isShowing()) {
                blockingDialog.dismiss();
                blockingDialog=null;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog=null;
            }
            if (infoDialog != null && infoDialog.isShowing()) {
                infoDialog.dismiss();
                infoDialog=null;
            }
            if (activityLevelDialog != null && activityLevelDialog.isShowing()) {
                activityLevelDialog.dismiss();
                activityLevelDialog=null;
            }
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog =null;
            }
            if (creditDialog != null && creditDialog.isShowing()) {
                creditDialog.dismiss();
                creditDialog=null;
            }
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
                alertDialog=null;
            }
            if (clearMessagesDialog != null && clearMessagesDialog.isShowing()) {
                clearMessagesDialog.dismiss();
                clearMessagesDialog=null;
            }
            if (activityLevelProgress != null && activityLevelProgress.isShowing()) {
                activityLevelProgress.dismiss();
                activityLevelProgress=null;
            }
            if (alertDialog2 != null && alertDialog2.isShowing()) {
                alertDialog2.dismiss();
                alertDialog2=null;
            }
            if (pRecaptcha != null && pRecaptcha.isShowing()) {
                pRecaptcha.dismiss();
                pRecaptcha = null;
            }

    // Removes this partner's rows of the listed types whose msgstatus is still 0, that is rows
    // whose send was never confirmed. The delete runs on a background thread.
    deleteConversation();
            unregisterReceivers();
        //=====================================================

            if (billingClient != null) {
                // The field is nulled so consumePurchase finds no client and shows its
                // setup-failed toast instead of calling into a closed connection.
                billingClient.endConnection();
                billingClient = null;
            }
        } catch (Exception e) {
        }

        //=====================================================
        if (mediaRecorder != null) {
            // A recording still running when the screen is destroyed is released without stop, and
            // its file is not uploaded.
            mediaRecorder.release();
            mediaRecorder = null;
        }
        super.onDestroy();
    }

    //================================================================================
    //==== Buttons of the toolbar ==================================================
    //================================================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            //-------------------------------------------------------------------
            case R.id.action_settings:
                // Opens the settings screen; the chat text colour chosen there is read by
                // applyChatTextColor on the next onCreate.
                Intent i = new Intent(ChatActivityFragment.this,SettingsActivity.class);
                startActivity(i);

                return true;
            //-------------------------------------------------------------------
            case R.id.action_ProfilePicture_ChatActivity_fr:
                Intent intent = new Intent(this, ProfilePictureManager.class);
                startActivity(intent);


                return true;
            //-------------------------------------------------------------------
            case R.id.menu_userroomactivity_changebackground:
                // pickProfilePicture starts the gallery with request code 6991, and
                // onActivityResult saves the picked image as the chat background.
                pickProfilePicture();
                return true;
            //-------------------------------------------------------------------
            case R.id.menu_userroomactivity_Cancelbackground:
        //bring back the default background
        SharedPreferences MyBackgroundPreference = this.getSharedPreferences("myBackgroundsSP",MODE_PRIVATE);
        // Writing the "N/A" marker makes setBackground fall back to the default colour; the copied
        // image file itself is not deleted here.
        SharedPreferences.Editor sheredprefferenceEditor_backgrounds = MyBackgroundPreference.edit();
        sheredprefferenceEditor_backgrounds.putString("RC_CA_BG_Image","N/A");
        sheredprefferenceEditor_backgrounds.apply();
        setBackground();
        return true;
            //-------------------------------------------------------------------
            case R.id.action_report_fr:
                // Opens the report form; the report carries both users' details and the typed
                // text.
                showReportDialog();
                return true;
            //-------------------------------------------------------------------
            case R.id.action_GeneralBlock_fr:
                // Admin-only device block; other users get the admin-only toast.
                showBlockDialog();
                return true;
            //-------------------------------------------------------------------
            case R.id.add_favorite_CA_fr:
            addToFavorites();
                return true;
            //-------------------------------------------------------------------
            case R.id.action_notifyme_fr:
                // Only users with the notifywhenonline subscription flag see the on/off choice.
                showNotifyDialog();
                return true;
            //-------------------------------------------------------------------
            case R.id.clear_messages_CA_fr:
                // Asks for confirmation before deleting the whole local conversation with this
                // partner.
                confirmDeleteConversation();
                return true;
            //-------------------------------------------------------------------
            case R.id.action_setActivityLevel:
                // Admin-only: sets the partner's activity level on the server.
                showActivityLevelDialog();
                return true;
            //-------------------------------------------------------------------
            case R.id.action_block_fr:
                    // Blocks the partner on the server with blockstatus "1". On success the local
                    // blocked table gets a row for the normalized email, which checkBlockedPeer
                    // finds on the next resume.
                    NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(Request.Method.POST,
                            "https://backend.example/gcm_server_php/block_user_dev_Mod.php",

                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {

                                    String reultStatus = "";

                                    try {
                                        // The reply must be JSON with blockStatus.qstatus. An
                                        // empty body, unparsable JSON, a missing key or any status
                                        // other than "success" all end in the same retry toast,
                                        // and the local table is left unchanged.
                                        if (!TextUtils.isEmpty(response)) {
                                            final JSONObject jsonObject = new JSONObject(response);
                                            final JSONObject jsonObjectPost = jsonObject.getJSONObject("blockStatus");
                                            reultStatus = jsonObjectPost.getString("qstatus");
                                            if(reultStatus.equals("success")){

                                                //---------------------------------------------------
                                                //-- ADD THIS USER TO BLOCKED DATABASE  -------------
                                                //---------------------------------------------------
                                                ContentResolver contentResolver = getContentResolver();
                                                //Deleting any old record of this user first...
                                                contentResolver.delete(DataProvider.blockedUri,"blockedemail" + " = ? ", new String[] { AppUtils.normalizeEmail(partnerEmail)});
                                                //-----------------------------------------------------------------
                                                //Then register the new one.......
                                                ContentValues cv = new ContentValues();
                                                // The email is normalized as in checkBlockedPeer and
                                                // blockUser, so all three read and write the same
                                                // row. Deleting any old row first keeps one row per
                                                // blocked email.
                                                cv.put("blockedemail", AppUtils.normalizeEmail(partnerEmail));
                                                getContentResolver().insert(DataProvider.blockedUri, cv);
                                                //------------------------------------------------------

                                                String blockReportNotification = callerName+" "+getString(R.string.MemberIsBlocked)+" "+partnerName;
                                                // The notice is only shown to this user in a dialog;
                                                // unblocking, by contrast, also sends a chat message
                                                // to the partner.
                                                showMessageDialog(blockReportNotification);

                                            }else{
                                                Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                            }
                                        }else{
                                            Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception ex) {
                                        Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                    }

                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError e) {

                                    Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();

                                }
                            }) {
                        @Override
                        public Map<String, String> getParams() {

                            Map<String, String> params = new HashMap<>();
                            // Same endpoint and fields as blockUser except blockstatus, which is
                            // "1" here; deviceid is the partner's device id.
                            params.put("blocker_email", senderEmail);
                            params.put("blocked_email", partnerEmail);
                            params.put("regid", destRegID);
                            params.put("blockername", callerName);
                            params.put("blockstatus", "1");
                            params.put("deviceid", partnerDeviceId);
                            return params;
                        }
                    });

                return true;
            //-------------------------------------------------------------------
            case R.id.action_unblock_fr:
                // blockUser posts blockstatus "0" to the block endpoint, which is how this menu
                // item unblocks.
                blockUser();
                return true;
            //-------------------------------------------------------------------
            case R.id.get_my_friend_Information_fr:
                // reloadMessages opens the partner's profile dialog, downloading the picture and
                // status text again.
                reloadMessages();
                return true;
            //-------------------------------------------------------------------
            case R.id.help_ChatActivity_fr:

                Intent intentHelp = new Intent(ChatActivityFragment.this,HelpActivity.class);
                startActivity(intentHelp);

                return true;
            //-------------------------------------------------------------------
            case R.id.action_unitTransfer:
                //send the credit to the current user....
                showCreditTransferDialog();
                // The transfer itself happens in the dialog's positive button; returning true here
                // only marks the item as handled.
                return true;


            // The toolbar's up arrow closes the chat like back does.
            case android.R.id.home:

                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        // Clears the contact's flag column for this partner each time the chat leaves the
        // foreground; addToFavorites and syncProfile also write an empty flag.
        ContentValues cr_deleteWhenCloseOnly = new ContentValues();
        cr_deleteWhenCloseOnly.put("flag", "");
        getContentResolver().update(DataProvider.myContactsUri, cr_deleteWhenCloseOnly, "email = ? ", new String[]{ partnerEmail });


        //============================================
        // delete pictures of this partner
        //============================================
try{
        // Deletes the partner's rows from the new-messages table; any failure is ignored, so
        // pausing continues.
        getContentResolver().delete(DataProvider.myNewMessagesUri,"email" + " = ? ", new String[] { partnerEmail} );
}catch(Exception exp){}
        //==========================================


        AppUtils.onChatPaused(ChatActivityFragment.this);
        // The notification id is the partner email's hashCode(), so it must match the id used when
        // the notification was posted. partnerEmail has to be non-null at this point.
        AppUtils.cancelNotification(getApplicationContext(),partnerEmail.hashCode());

        // Refreshes the launcher badge with the unread count each time the chat is paused.
        checkPlayServices(getApplicationContext());



        super.onPause();

    }

    /**
     * Only 119, the record-audio request, gets handling here; 120, the notification request from
     * caharageActivity_NotificationPermission, needs no follow-up and returns at once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 119 is the record-audio permission request
        if (requestCode != 119) {
            return;
        }
        // An empty grantResults array means the request was interrupted, and it is treated the
        // same as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startVoiceRecording();
        } else {
            Toast.makeText(this, getString(R.string.PermissionErrorRecordAudio), Toast.LENGTH_LONG).show();
        }
    }

    // asks for the permission to post the chat notifications (Android 13 and later)
    public final void caharageActivity_NotificationPermission() {
        // Asked only on API 33 and later, where posting notifications needs a runtime grant; on
        // older versions the permission needs no request.
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 120);
        }
    }

    @Override
    public void onRestart() {

        super.onRestart();
    }

    /**
     * Parses the URI from the string form written by onSaveInstanceState; each key is read only if
     * it was saved.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
        // The partner's online status is asked for before the two block checks.
        refreshOnlineStatus();
        checkBlockedByPeer(partnerEmail);
        checkBlockedPeer(partnerEmail);

        // Without a connection the screen shows a non-cancellable error whose button finishes it.
        // With one, it shows the ban dialog if the user is banned, clears the partner's
        // notification, refreshes the badge and reloads the admin list.
        if (chatHelper.isConnected()) {
            showBannedDialog();
            // The notification id is partnerEmail.hashCode(), the same id onPause cancels.
            AppUtils.cancelNotification(getApplicationContext(), partnerEmail.hashCode());
            checkPlayServices(getApplicationContext());
            // Reloaded on every resume, so admin-only menu items use the current server list.
            loadAdminEmails();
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
        // Both keys are written only when set, and onRestoreInstanceState checks that each key is
        // present before reading it.
        if(cameraImageUri!=null){
            outState.putString("cameraImageUri", cameraImageUri.toString());
        }
        if(cameraImagePath!=null){
            outState.putString("cameraImagePath",cameraImagePath);
        }
    }

    @Override
    public void onStart() {
        // Runs before super.onStart; the presence listeners are added again on every start because
        // onStop removes them.
        connectSocket();
        super.onStart();
    }

    @Override
    public void onStop() {

        try {
            // If connectSocket never set socket, the null dereference is absorbed by the catch and
            // onStop still calls super.
            socket.off("onlineNow", onlineNowValue);
            socket.off("offlineNow", offlineNowValue);
            // off with only an event name removes every listener for "connect", including the one
            // connectSocket added.
            socket.off("connect");
        } catch (Exception e) {

        }
        super.onStop();

    }

    /**
     * Checks the local blockers table for the partner's normalized email; a row means the partner
     * has blocked this user, and a non-cancellable dialog then closes the screen. The progress
     * dialog is shown and dismissed within this same call, around the query.
     */
    public final void checkBlockedByPeer(String email) {
        // count is "0" or "1" and is parsed further down. Any exception during the query leaves
        // "0", so an error counts as not blocked.
        String count = "0";
        if (blockedByCheckDialog != null && blockedByCheckDialog.isShowing()) {
            blockedByCheckDialog.dismiss();
        }
        // onResume calls this on every resume, so any earlier check dialog still showing is
        // dismissed before a new one is made.
        blockedByCheckDialog = new ProgressDialog(ChatActivityFragment.this);
        blockedByCheckDialog.setTitle(getResources().getString(R.string.LoadingNow));
        blockedByCheckDialog.setMessage(getResources().getString(R.string.CA_waiting));
        blockedByCheckDialog.setCancelable(false);
        blockedByCheckDialog.setIndeterminate(true);
        blockedByCheckDialog.show();
        String whereCondition = "blockeremail = ? ";
        String[] selectionArgs = new String[]{AppUtils.normalizeEmail(email)};
        try {
            Cursor localCursor = getContentResolver().query(DataProvider.blockersUri, null, whereCondition, selectionArgs, null);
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
                    // Kept in blockedByDialog so onDestroy can dismiss it if the screen goes away
                    // first.
                    blockedByDialog = builder.create();
                    blockedByDialog.show();
                }
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Sends the status update only when imageFeatureEnabled is 1; otherwise the call does nothing. The
     * request is fire-and-forget, and both the response and any error are ignored.
     */
    public final void updateMessageStatus(String messageId, String statusCode, String twoRegIDs) {
        // The flag is read from GCMIntentService at call time, so its current value decides each
        // call.
        if (GCMIntentService.imageFeatureEnabled == 1) {
            RequestQueue queue = NetworkSingleton
                    .getInstance(getApplicationContext()).getRequestQueue();
            queue.add(new StringRequest(Request.Method.POST,
                    "https://chat-server.example/gcm_server_php/updateMessageStatus.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError networkError) {

                        }
                    }) {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("messageID", messageId);
                    params.put("messageStatus", statusCode);
                    // The caller passes the partner's registration id here, and it is sent as
                    // regid.
                    params.put("regid", twoRegIDs);

                    return params;
                }
            });
        }
    }

    /**
     * Works like checkBlockedByPeer in the other direction: a row in the blocked table means this
     * user has blocked the partner. Ignore closes the dialog and leaves the chat open; the other
     * button unblocks through blockUser.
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
        // The same normalization as the insert in the action_block_fr handler, so the lookup
        // matches the stored row.
        String[] selectionArgs = new String[]{AppUtils.normalizeEmail(email)};
        try {
            Cursor localCursor = getContentResolver().query(DataProvider.blockedUri, null, whereCondition, selectionArgs, null);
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
                                            // isFinishing is checked so no unblock request starts
                                            // for a screen that is already closing.
                                            if (!isFinishing()) {
                                                if (ChatActivityFragment.this != null)
                                                    blockUser();
                                            }
                                        }
                                    });

                    // Kept in infoDialog so onDestroy can dismiss it; showNotifyDialog writes the
                    // same field.
                    infoDialog = builder.create();
                    infoDialog.show();

                }
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Request code 6915 makes onActivityResult ask for a logo size before sending the picked
     * image.
     */
    public final void pickChatPicture() {
        Intent pickPhoto = new
                Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Intent.setType clears the data URI set in the constructor, so the chooser receives a
        // plain image pick by MIME type.
        pickPhoto.setType("image/*");
        pickPhoto.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(pickPhoto, getResources().getString(R.string.CA_PickPicture)),
                6915);
    }

    /**
     * Replaces the admin list with the emails the server returns. The list is cleared first and
     * stays empty until the response arrives, so admin-only items refuse in that time; an error or
     * unparsable reply leaves it empty.
     */
    public final void loadAdminEmails() {
        if (adminEmails != null) {
            adminEmails.clear();
        } else {
            adminEmails = new CopyOnWriteArrayList<String>();
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://chat-server.example/gcm_server_php/get_chatactivity_initializations.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Volley delivers the body as a string; an empty body skips parsing and
                        // leaves the list empty.
                        if (response.length() > 0) {
                            try {
                                JSONObject jsonObj = new JSONObject(response);
                                JSONArray adminsJsonArray = jsonObj.getJSONObject("chatactivityinitials").getJSONArray("publicadmins");
                                int length = adminsJsonArray.length();
                                for (int i = 0; i < length; i++) {
                                    JSONObject adminElement = adminsJsonArray.getJSONObject(i);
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
                    public void onErrorResponse(VolleyError error) {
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
     * Defers the decode until the layout has been measured, so the bitmap is requested at the
     * layout's width and height rather than at the image's full size. The listener removes itself
     * after the first pass.
     */
    public final void setBackgroundImage(final String imagePath) {

        try {
            backgroundLayout2 = (LinearLayout) findViewById(R.id.chatActivityBackgroundLinearLayout);
            ViewTreeObserver vto = backgroundLayout2.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // These are the measured sizes; for example a 1080 by 1920 px layout asks
                    // Glide for a 1080 by 1920 bitmap.
                    int mHeight = backgroundLayout2.getHeight();
                    int mWidth = backgroundLayout2.getWidth();

                    File imgFile = new File(imagePath);
                    // Memory and disk caches are both skipped, so the file at imagePath is read
                    // again on every load.
                    Glide.with(ChatActivityFragment.this.getApplicationContext()).asBitmap().load(imgFile)
                            .apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                            .into(new CustomTarget<Bitmap>(mWidth, mHeight) {
                                @Override
                                public void onResourceReady(Bitmap bitmap,  Transition<? super Bitmap> transition) {
                                    backgroundLayout2.setBackground(new BitmapDrawable(getResources(), bitmap));
                                }

                                @Override
                                public void onLoadCleared(Drawable placeholder) {

                                }
                            });
                    // Removing the listener here keeps later layout passes from starting more
                    // loads.
                    backgroundLayout2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Fetches the partner's status text and shows it in a dialog built in code, with the avatar
     * image and the gender and age line. showProfilePicError calls this when no picture can be
     * fetched.
     */
    public final void loadFriendInfo() {
        // uploadDialog is reused here, and getLoadingDialog returns that same field, which is how
        // the callbacks below find and dismiss it.
        uploadDialog = new ProgressDialog(ChatActivityFragment.this);
        uploadDialog.setTitle(getResources().getString(R.string.gettingMyFriendInformation));
        uploadDialog.setMessage(getResources().getString(R.string.CA_waiting));
        uploadDialog.setCancelable(false);
        uploadDialog.setIndeterminate(true);
        uploadDialog.show();
        RequestQueue singleton = NetworkSingleton
                .getInstance(getApplicationContext()).getRequestQueue();
        // Method 1 is POST. The body is a JSON object holding sub_email, while getHeaders below
        // declares a form-encoded content type.
        JsonObjectRequest jsonMove = new JsonObjectRequest(1, "https://chat-server.example/gcm_server_php/getSubStatus_vol.php", new JSONObject(new HashMap<String, String>() {
            {
                put("sub_email", partnerEmail);
            }
        }), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (getLoadingDialog(ChatActivityFragment.this) != null && getLoadingDialog(ChatActivityFragment.this).isShowing()) {
                    getLoadingDialog(ChatActivityFragment.this).dismiss();
                }
                if (!TextUtils.isEmpty(jsonObject.toString())) {
                    try {
                        // getString throws when SUB_STATUS is missing, and the catch then shows
                        // the retry toast instead of the dialog.
                        String mSubStatus = jsonObject.getString("SUB_STATUS");
                        final Dialog infoDialog = new Dialog(ChatActivityFragment.this);
                        infoDialog.setTitle(partnerName);
                        // requestWindowFeature has to come before setContentView, which is called
                        // further down.
                        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


                        LinearLayout linearLayout = new LinearLayout(ChatActivityFragment.this);
                        //make edit text as single line by using the properties of TextView
                        TextView partnerNameTextView = new TextView(ChatActivityFragment.this);
                        partnerNameTextView.setText(partnerName);
                        partnerNameTextView.setWidth(dialogWidth);
                        partnerNameTextView.setPadding(4, 0, 4, 10);


                        // -1 repeats the marquee forever. A TextView marquee runs only when it is
                        // single-line, scrolls horizontally and is selected, which is why all of
                        // these are set.
                        partnerNameTextView.setMarqueeRepeatLimit(-1);
                        partnerNameTextView.setSingleLine(true);
                        partnerNameTextView.setFocusable(true);
                        partnerNameTextView.setFocusableInTouchMode(true);
                        partnerNameTextView.setHorizontallyScrolling(true);
                        partnerNameTextView.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
                        partnerNameTextView.setGravity(Gravity.CENTER);
                        partnerNameTextView.setSelected(true);

                        linearLayout.setOrientation(LinearLayout.VERTICAL);

                        ImageView partnerAvatarView = new ImageView(ChatActivityFragment.this);
                        String imageFilePath="";
                        try {
                            // partnerAvatar is parsed as an avatar number. If it is null or not an
                            // integer, parseInt throws and the gender's default picture is used; a
                            // gender other than "Male" or "Female" then shows no picture.
                            imageFilePath = AppUtils.getAvatarPath(ChatActivityFragment.this, Integer.parseInt(partnerAvatar));
                            Glide.with(ChatActivityFragment.this).load(imageFilePath)
                                    .apply(RequestOptions.overrideOf(avatarSize, avatarSize)).apply(RequestOptions.centerCropTransform())
                                    .into(partnerAvatarView);
                        } catch (Exception iFF) {
                            try {
                                if (partnerGender.equals("Male")) {
                                    Glide.with(ChatActivityFragment.this).load(R.drawable.avatar_male)
                                            .apply(RequestOptions.overrideOf(avatarSize, avatarSize)).apply(RequestOptions.centerCropTransform())
                                            .into(partnerAvatarView);
                                } else if (partnerGender.equals("Female")) {
                                    Glide.with(ChatActivityFragment.this).load(R.drawable.avatar_female)
                                            .apply(RequestOptions.overrideOf(avatarSize, avatarSize)).apply(RequestOptions.centerCropTransform())
                                            .into(partnerAvatarView);
                                }
                            } catch (Exception ee) {

                            }
                        }

                        linearLayout.addView(partnerNameTextView);
                        linearLayout.addView(partnerAvatarView);

//        prepare the gender and age TextView
                        TextView genderNowList = new TextView(ChatActivityFragment.this);
                        // The same gender rule as the subtitle: anything other than "Male" after
                        // trimming shows the female text.
                        if (partnerGender.trim().equals("Male")) {
                            genderNowList.setText(getString(R.string.vMale) + " (" + partnerAge + ") " + getString(R.string.vYears));
                        } else {
                            genderNowList.setText(getString(R.string.vFemale) + " (" + partnerAge + ") " + getString(R.string.vYears));
                        }

                        genderNowList.setWidth(dialogWidth);
                        genderNowList.setGravity(Gravity.CENTER);
                        genderNowList.setPadding(4, 0, 4, 10);
                        linearLayout.addView(genderNowList);
                        if (mSubStatus != null && !TextUtils.isEmpty(mSubStatus)) {
                            try {
                                final TextView partnerStatusTextView = new TextView(ChatActivityFragment.this);
                                // Same CP1252-to-UTF-8 re-decode as the admin list, applied to the
                                // status text.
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
                                // After the dialog closes, focus returns to the message box and
                                // the keyboard is requested.
                                showSoftKeyboard(mEditTextMessage);
                            }
                        });
                        linearLayout.addView(okButton);
                        ScrollView scrollView = new ScrollView(ChatActivityFragment.this);
                        scrollView.addView(linearLayout);
                        infoDialog.setContentView(scrollView);
                        partnerNameTextView.setFreezesText(true);
                        partnerNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                        partnerNameTextView.setTextColor(ContextCompat.getColor(ChatActivityFragment.this, R.color.colorPrimaryDark));
                        partnerNameTextView.setSelected(true);
                        infoDialog.show();
                    } catch (Exception e) {

                        Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError networkError) {
                // On error the dialog is dismissed without the isShowing check used on success.
                if (getLoadingDialog(ChatActivityFragment.this) != null) {
                    getLoadingDialog(ChatActivityFragment.this).dismiss();
                }
                Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                return headers;
            }
        };
        singleton.add(jsonMove);
    }

    /**
     * Request code 6991 makes onActivityResult copy the picked image and store it as the chat
     * background.
     */
    public final void pickProfilePicture() {
        Intent pickPhoto = new
                Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhoto.setType("image/*");
        pickPhoto.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(pickPhoto, getResources().getString(R.string.CA_PickPicture)),
                6991);
    }

    /**
     * requestFocus returns false when the view cannot take focus, and then no keyboard is asked
     * for; SHOW_IMPLICIT lets the system decline the request.
     */
    public void showSoftKeyboard(View view) {

        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }

    }

    /**
     * Downloads the partner's picture again; the new file replaces the cached one and becomes the
     * toolbar logo.
     */
    public final void reload_partner(){
        cacheProfilePicture(partnerEmail);
    }


    // delete the messages the server reports as bad images
    public final void deleteMessagesByEmail() {

        final String url_get_Messages_BADIMAGE = "https://chat-server.example/gcm_server_php/getmessageid_BADIMAGE.php";
        // The server answers with a JSON array, possibly after other text; each element names a
        // message id on each side of the pair. For each id the stored file is deleted first, then
        // the local row.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url_get_Messages_BADIMAGE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {

                            // Everything before the first "[" is dropped. Without a "[", indexOf
                            // returns -1, substring throws, and the catch leaves the table as it
                            // was.
                            response = response.substring(response.indexOf("["));

                            JSONArray jsonArray = new JSONArray(response);
                            for (int i = 0; i < jsonArray.length(); i++) {


                                String orgmsgID;
                                String destmsgID;

                                JSONObject innerObj = jsonArray.getJSONObject(i);
                                orgmsgID = innerObj.getString("orgmessageid");
                                destmsgID = innerObj.getString("destmessageid");


                                // The files go before the rows, because deleteMessageAudio needs
                                // the row to read the stored path.
                                deleteMessageAudio(orgmsgID);
                                deleteMessageAudio(destmsgID);


                                getApplicationContext().getContentResolver().delete(DataProvider.messagesUri,
                                        "_id = ? ",
                                        new String[]{orgmsgID});

                                getApplicationContext().getContentResolver().delete(DataProvider.messagesUri,
                                        "_id = ? ",
                                        new String[]{destmsgID});


                            }


                        } catch (Exception e) {


                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {


            @Override
            public Map<String, String> getParams() {
                // Posting params
                Map<String, String> params = new HashMap<>();


                // orgemail is this user and destemail the partner.
                params.put("orgemail", senderEmail);
                params.put("destemail", partnerEmail);

                return params;
            }

        };
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue()
                .add(postRequest);


    }

    /**
     * Sets the launcher badge to the unread count, which AppUtils returns as a string; 0 removes
     * the badge. A count that is not a number makes parseInt throw to the caller.
     */
    public final void checkPlayServices(Context cntxt) {
        int status = Integer.parseInt(AppUtils.getUnreadCount(cntxt));
        if (status == 0) {
            ShortcutBadger.removeCount(cntxt);
        } else {
            ShortcutBadger.applyCount(cntxt, status);
        }
    }


    /**
     * Back first closes the emoji popup, and only a second press leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (emojiPopup != null && emojiPopup.isShowing()) {
            emojiPopup.dismiss();
        } else {
            super.onBackPressed();
        }
    }


    // handling picked images and videos

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 6991 chat background, 6910 outgoing image after the credit check, 6915
        // image sent after a size dialog, 6920 profile picture, 6925 outgoing video. Each branch
        // copies the picked content into an app file first, and later steps read that copy.
        super.onActivityResult(requestCode, resultCode, data);
        Uri imageUri;
        if (requestCode == 6991
                && resultCode == RESULT_OK && null != data) {

            imageUri = data.getData();

            // The copy's path is saved under RC_CA_BG_Image, the same key setBackground reads the
            // next time the screen opens.
            String ImgabsPath = AppUtils.copyUriToFile(ChatActivityFragment.this, imageUri, 0, "RC_CA_BG_Image");

            SharedPreferences.Editor edit = getSharedPreferences("myBackgroundsSP", 0).edit();
            edit.putString("RC_CA_BG_Image", ImgabsPath);
            edit.apply();

            setBackgroundImage(ImgabsPath);

        } else if (requestCode == 6910 && resultCode == RESULT_OK && null != data) {

            imageUri = data.getData();
            String ImgPath = "";
            try {

                ImgPath = AppUtils.copyUriToFile(ChatActivityFragment.this, imageUri, 0, "RC_OutImage");
                File f = new File(ImgPath);
                // 2097152 bytes is 2 MiB. A larger image opens a dialog whose button reopens the
                // picker with the same code 6910, so the user can pick again until the file is
                // small enough or they cancel.
                if (f.length() <= 2097152L)
                    sendImageMessage(ImgPath);
                else {
                    //show popup for MaxImageSize
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.MaxImageSizeWarningPost))
                            .setTitle(getResources().getString(R.string.MaxImageSizeWarningHeader))
                            .setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.ChooseAnotherImage),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent FileIntent = new Intent(Intent.ACTION_PICK,
                                                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                            FileIntent.setType("image/*");
                                            FileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                            startActivityForResult(Intent.createChooser(FileIntent,
                                                    getResources().getString(R.string.CA_PickPicture)), 6910);
                                        }
                                    }
                            )
                            .setNegativeButton(getResources().getString(R.string.cancelButton),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                    AlertDialog alert = builder.create();
                    alert.show();


                }


            } catch (Exception ex) {
                Toast.makeText(ChatActivityFragment.this, this.getString(R.string.ErrorUploadImage), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 6915 && resultCode == RESULT_OK && null != data) {

            final String imageAbsPath = AppUtils.copyUriToFile(ChatActivityFragment.this, data.getData(), 0, "ImageForDest");

            try {


                // Shows the logo_size dialog. Both the OK path and its failure path call
                // sendImageMessage with the same file, so the image is sent whatever is typed into
                // the size fields.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Get the layout inflater
                LayoutInflater inflater = this.getLayoutInflater();
                View rootView = inflater.inflate(R.layout.logo_size_dialog, null);


                final EditText width = (EditText) rootView.findViewById(R.id.EditText_Logo_width);
                final EditText height = (EditText) rootView.findViewById(R.id.EditText_Logo_height);

                builder.setView(rootView)
                        // Add action buttons
                        .setPositiveButton(R.string.LogoSize_Button_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    int widthValue = AppUtils.dpToPx(Integer.parseInt(width.getText().toString()), ChatActivityFragment.this);
                                    int heightValue = AppUtils.dpToPx(Integer.parseInt(height.getText().toString()), ChatActivityFragment.this);


                                    sendImageMessage(imageAbsPath);


                                } catch (Exception ex) { //Error in Reading Width and Height, send the default size
                                    try {

                                        sendImageMessage(imageAbsPath);
                                    } catch (Exception e) {

                                    }

                                }
                            }
                        })
                        .setNegativeButton(R.string.LogoSize_Button_CANCEL, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                // Create the AlertDialog object and show it
                AlertDialog dialog = builder.create();
                dialog.show();


            } catch (Exception ez) {
            }

        } else if (requestCode == 6920 && resultCode == RESULT_OK && null != data) {

            imageUri = data.getData();
            final String abs_path = AppUtils.copyUriToFile(ChatActivityFragment.this, imageUri, 0, "myProfc");
            try {

                File d = new File(abs_path);
                // 1048576 bytes is 1 MiB, half the limit for chat images; a larger file reopens
                // the picker with code 6920.
                if (d.length() <= 1048576L) {
                    uploadProfilePic(abs_path);
                } else {
                    //show popup for MaxImageSize to select another image
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.MaxImageSizeWarning))
                            .setTitle(getResources().getString(R.string.MaxImageSizeWarningHeader))
                            .setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.ChooseAnotherImage),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent FileIntent = new Intent(Intent.ACTION_PICK,
                                                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                            FileIntent.setType("image/*");
                                            FileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                            startActivityForResult(Intent.createChooser(FileIntent,
                                                    getResources().getString(R.string.CA_PickPicture)), 6920);
                                        }
                                    }
                            )
                            .setNegativeButton(getResources().getString(R.string.cancelButton),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }


            } catch (Exception e) {
                Toast.makeText(ChatActivityFragment.this, ChatActivityFragment.this.getString(R.string.ErrorUploadImage), Toast.LENGTH_LONG).show();
            }

        } else if (requestCode == 6925 && resultCode == RESULT_OK && data != null) {

            imageUri = data.getData();
            try {


                String ImgPath = AppUtils.copyUriToFile(ChatActivityFragment.this, imageUri, 1, "RC_OutVideo");
                File f = new File(ImgPath);
                // 5242880 bytes is 5 MiB. A larger video opens the same kind of dialog, which
                // reopens the video picker with code 6925.
                if (f.length() <= 5242880L)
                    sendVideoMessage(ImgPath);
                else {
                    //show popup for MaxVideoSize
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.MaxVideoSizeWarning))
                            .setTitle(getResources().getString(R.string.MaxVideoSizeWarningHeader))
                            .setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.ChooseAnotherVideo),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent FileIntent = new Intent(Intent.ACTION_PICK,
                                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                                            FileIntent.setType("video/*");
                                            FileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                            startActivityForResult(Intent.createChooser(FileIntent,
                                                    getResources().getString(R.string.CA_PickVideo)), 6925);
                                        }
                                    }
                            )
                            .setNegativeButton(getResources().getString(R.string.cancelButton),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                    AlertDialog alert = builder.create();
                    alert.show();


                }


            } catch (Exception ex) {
                // Video copy or send failures are logged with the stack trace and then reported
                // with the upload-video toast.
                Log.e(logTag, " " + ex.getMessage());
                ex.printStackTrace();
                Toast.makeText(ChatActivityFragment.this, this.getString(R.string.ErrorUploadVideo), Toast.LENGTH_LONG).show();
            }
        }


    }


    @Override
    public void onClick(View v) {

        // A send clears the box whenever no exception is thrown, even when nothing is sent because
        // the text was empty, the build is not from the store or the captcha was asked for.
        switch (v.getId()) {
            case R.id.attach_file_btn_fr:
                showAttachMenu(v);
                break;
            case R.id.send_btn_fr:
                try {
                    sendTextIfNotRepeated(mEditTextMessage.getText().toString());
                    mEditTextMessage.setText(null);
                } catch (Exception e) {
                    Toast.makeText(this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.send_emo_btn_fr:
                showEmojiPicker();
                break;
            case R.id.send_Audio_btn_fr:
                onRecordAudioClicked();
                break;
        }
    }

    /**
     * Re-encodes the picked file as a JPEG at quality 100 and base64-encodes it with flag 0
     * (DEFAULT, with line breaks) for the JSON body. On success the old local copy is deleted and
     * the same bytes are written to a ProfilePic file named from senderEmail's hash, whose path is
     * saved as myPicPath.
     */
    public final void uploadProfilePic(String filePath) {
        try {
            Bitmap pictureBitmap;
            ByteArrayOutputStream baos;
            // decodeFile returns null for a file it cannot decode, and the compress call then
            // throws into the outer catch, which shows the retry toast.
            pictureBitmap = BitmapFactory.decodeFile(filePath);
            baos = new ByteArrayOutputStream();
            if (pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)) {
                byte[] byte_arr = baos.toByteArray();
                final String encodedString = Base64.encodeToString(byte_arr, 0);
                uploadDialog = new ProgressDialog(ChatActivityFragment.this);
                uploadDialog.setTitle(getResources().getString(R.string.UploadProfilePicProgressDialog));
                uploadDialog.setMessage(getResources().getString(R.string.CA_waiting));
                // This upload dialog can be cancelled, which only hides it; the request keeps
                // running.
                uploadDialog.setCancelable(true);
                uploadDialog.setIndeterminate(true);
                uploadDialog.show();

                // Instantiate the RequestQueue.
                RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
                String url = "https://api.chatserver.example/gcm_server_php/upload_profile_pic_vol.php";
                Map<String, String> postParam = new HashMap<>();
                postParam.put("encoded_string", encodedString);
                postParam.put("image_name", "myTest.jpg");
                postParam.put("fromEmail", senderEmail);
                postParam.put("toEmail", partnerEmail);
                postParam.put("destRegID", destRegID);
                postParam.put("msg", "image");
                postParam.put("callerName", callerName);
                postParam.put("callerGender", callerGender);
                postParam.put("callerAge", callerAge);
                postParam.put("callerRegID", callerRegID);
                postParam.put("callerAvatar", callerAvatar);
                JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                        url,
                        new JSONObject(postParam),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (getUploadDialog(ChatActivityFragment.this) != null) {
                                    getUploadDialog(ChatActivityFragment.this).dismiss();
                                }
                                if (!TextUtils.isEmpty(response.toString())) {
                                    // get a local instance of SharedPreferences
                                    try {
                                        String STATUS_RES = response.getString("STATUS_RES");
                                        // The server status only has to end with "Success" for the
                                        // local copy to be replaced.
                                        if (STATUS_RES.endsWith("Success")) {
                                            try {
                                                SharedPreferences pic = getSharedPreferences(
                                                        "myProfilePicture", MODE_PRIVATE);
                                                String localPicPath = pic.getString(
                                                        "myPicPath", "N/A");
                                                if (!localPicPath.equals("N/A")) {
                                                    try {
                                                        File localPic = new File(localPicPath);
                                                        localPic.delete();
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                                Toast.makeText(ChatActivityFragment.this,
                                                        getResources().
                                                                getString(R.string.UploadProfilePicSuccess),
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                                String path = getApplicationContext().
                                                        getExternalFilesDir(
                                                                Environment.DIRECTORY_PICTURES).
                                                        getAbsolutePath();
                                                // Named from senderEmail.hashCode(), the same scheme
                                                // showProfileDialog uses for the partner's file, so
                                                // each account maps to one file that is overwritten
                                                // (the stream opens with append false).
                                                path += "/ProfilePic" + senderEmail.hashCode() +
                                                        ".jpg";
                                                File file = new File(path);
                                                byte[] decodedString =
                                                        Base64.decode(encodedString, Base64.DEFAULT);
                                                FileOutputStream os =
                                                        new FileOutputStream(file, false);
                                                os.write(decodedString);
                                                os.close();
                                                SharedPreferences.Editor editor =
                                                        getSharedPreferences("myProfilePicture",
                                                                MODE_PRIVATE).edit();
                                                editor.putString("myPicPath", file.getAbsolutePath());
                                                editor.apply();
                                            } catch (Exception e) {
                                                Toast.makeText(ChatActivityFragment.this,
                                                        getResources().
                                                                getString(R.string.
                                                                        CA_RetryAnotherImage),
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        } else {
                                            Toast.makeText(ChatActivityFragment.this,
                                                    getResources().
                                                            getString(R.string.
                                                                    CA_RetryAnotherImage),
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(ChatActivityFragment.this,
                                                getResources().
                                                        getString(R.string.
                                                                CA_RetryAnotherImage),
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                } else {
                                    Toast.makeText(ChatActivityFragment.this,
                                            getResources().
                                                    getString(R.string.
                                                            CA_RetryAnotherImage),
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getUploadDialog(ChatActivityFragment.this) != null) {
                            getUploadDialog(ChatActivityFragment.this).dismiss();
                        }
                        Toast.makeText(ChatActivityFragment.this,
                                getResources().
                                        getString(R.string.
                                                CA_RetryAnotherImage),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "application/json;charset=UTF-8");
                        return headers;
                    }
                };
                queue.add(jsonRequest);
            }
        } catch (Exception e) {
            Toast.makeText(ChatActivityFragment.this,
                    getResources().
                            getString(R.string.
                                    CA_RetryAnotherImage),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Asks the server for the partner's presence. A number above 0 shows the online marker and 0
     * or less hides it, while a body that is not a number, or a network error, shows the partner
     * as online.
     */
    public final void checkOnlineStatus() {
        // Instantiate the RequestQueue.
        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        String url = "https://api.chatserver.example/gcm_server_php/getOnlineStatus.php";
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if (Integer.parseInt(response) > 0) {
                                setOverlayAlpha(ChatActivityFragment.this,1f);
                            } else {
                                setOverlayAlpha(ChatActivityFragment.this,0f);
                            }
                        } catch (Exception e) {
                            setOverlayAlpha(ChatActivityFragment.this,1f);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setOverlayAlpha(ChatActivityFragment.this,1f);
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> postParam = new HashMap<>();
                postParam.put("sub_email", partnerEmail);
                return postParam;
            }
        };
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Posts the captcha token and secret to the reCAPTCHA siteverify service. A passing check only
     * shows a warning and keeps the chat open. A failing one posts a device block for this user
     * and closes the screen whatever that request returns.
     */
    public void verifyRecaptcha(String secretKey, String gRecaptchaResponse) {
        pRecaptcha = new ProgressDialog(ChatActivityFragment.this);
        pRecaptcha.setTitle(getResources().getString(R.string.verifyRecaptchaPDText));
        pRecaptcha.setMessage(getResources().getString(R.string.br_DialogSendingPleaseWait));
        pRecaptcha.setCancelable(false);
        pRecaptcha.setIndeterminate(true);
        pRecaptcha.show();
        // Instantiate the RequestQueue.
        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        String url = "https://www.google.com/recaptcha/api/siteverify";
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(1, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (pRecaptcha != null && pRecaptcha.isShowing()) {
                            pRecaptcha.dismiss();
                        }
                        try {
                            JSONObject obj = new JSONObject(response);
                            // success is read with getString and compared to "true"; getString
                            // turns a JSON boolean into the text "true" or "false".
                            boolean successVal = obj.getString("success").equals("true");
                            if (successVal) {
                                Toast.makeText(ChatActivityFragment.this, R.string.pleaseStopRepeatMsgs,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // Instantiate the RequestQueue.
                                RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext())
                                        .getRequestQueue();
                                String url = "https://api.chatserver.example/gcm_server_php/" +
                                        "block_in_rc_deviceid.php";
                                // Request a string response from the provided URL.
                                StringRequest stringRequest = new StringRequest(1, url,
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                finish();
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        finish();
                                    }
                                }) {
                                    @Override
                                    public Map<String, String> getParams() {
                                        Map<String, String> postParam = new HashMap<>();
                                        // blockeremail carries a fixed marker instead of an email,
                                        // and email, regid and deviceid are this user's own
                                        // values.
                                        postParam.put("blockeremail", "Repeatingmessages");
                                        postParam.put("email", senderEmail);
                                        postParam.put("regid", callerRegID);
                                        postParam.put("blockstatus", "1");
                                        postParam.put("deviceid", deviceId);
                                        return postParam;
                                    }
                                };
                                // Add the request to the RequestQueue.
                                queue.add(stringRequest);
                            }
                        } catch (Exception e){
                            // Unparsable verification replies also close the screen.
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the screen closes only if the progress dialog was still
                // showing.
                if (pRecaptcha != null && pRecaptcha.isShowing()) {
                    pRecaptcha.dismiss();
                    finish();
                }
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> postParam = new HashMap<>();
                postParam.put("secret", secretKey);
                postParam.put("response", gRecaptchaResponse);
                return postParam;
            }
        };
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Called through the fragment listener to start a reply. It stores the quoted text and shows
     * the preview, and isEmojiShown true sends the next message through sendChatReply.
     */
    @Override
    public void reply(String replyMsg) {
        isEmojiShown = true;
        overlayText.setText(replyMsg);
        mediaFrameLayout.setVisibility(View.VISIBLE);
    }

    public final void refreshOnlineStatus() {
        // Online state is asked for over HTTP here; the socket presence events in connectSocket
        // keep it current afterwards.
        checkOnlineStatus();
    }

    /**
     * Runs the SafetyNet reCAPTCHA with the key that AppUtils.decodeKey returns, and the callbacks
     * are tied to this activity. A cancel or any failure closes the chat. An empty token does
     * nothing, so the chat stays open and the repeat counter is unchanged.
     */
    public final void showRecaptcha() {
        SafetyNet.getClient(this).verifyWithRecaptcha(
                        AppUtils.decodeKey(getString(R.string.recaptchaSiteKey)))
                .addOnCanceledListener(this,
                        new OnCanceledListener() {
                            @Override
                            public void onCanceled() {
                                finish();
                            }
                        })
                .addOnSuccessListener(this,
                        new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                            @Override
                            public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
                                // Indicates communication with reCAPTCHA service was
                                // successful.
                                String userResponseToken = response.getTokenResult();
                                // Only a non-empty token is checked on the server, with the secret
                                // that decodeKey returns.
                                if (!userResponseToken.isEmpty()) {
                                    verifyRecaptcha(AppUtils.decodeKey(getString(R.string.
                                            recaptchaSecrecKey)), userResponseToken);
                                }
                            }
                        })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (e instanceof ApiException) {
                            // An error occurred when communicating with the
                            // reCAPTCHA service.
                            ApiException apiException = (ApiException) e;
                            apiException.getStatusCode();
                            Toast.makeText(ChatActivityFragment.this, R.string.
                                            errortimeout,
                                    Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            // A different, unknown type of error occurred.
                            Toast.makeText(ChatActivityFragment.this, R.string.
                                            errortimeout,
                                    Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                });
    }

    /**
     * Part of the fragment listener interface; it answers with the partner's email, not the user's
     * own.
     */
    @Override
    public String getUserEmail() {
        return partnerEmail;
    }

    /**
     * Credits a pack only when all three conditions hold: the purchase is in the purchased state,
     * the server's status is "success", and the token the server returns equals the purchase
     * token. The SKU then picks the kind and count, so ten_private_videos_en adds 10 video
     * credits.
     */
    public final void verifyPurchase(final Purchase purchase) {
        // Instantiate the RequestQueue.
        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        String url = "https://api.chatserver.example/gcm_server_php/verifyNew.php";

        // Request a string response from the provided URL.
        Request<String> stringRequest = new
                StringRequest(1, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONArray jsonArr;
                        JSONObject responseBody;
                        String validationResult = "fail", responseMsg, fromResults, signature = " ";

                        try {
                            // The body may carry text before the JSON array; only the first
                            // element's status and purchaserToken are read.
                            int start = response.indexOf("[");
                            response = response.substring(start);
                            jsonArr = new JSONArray(response);
                            responseBody = jsonArr.getJSONObject(0);
                            validationResult = responseBody.getString("status");
                            signature = responseBody.getString("purchaserToken");
                            fromResults = signature;
                            // From here signature holds the original purchase JSON, which the
                            // credit request sends as originalJson.
                            signature = purchase.getOriginalJson();
                        } catch (Exception e) {
                            signature = " ";
                            validationResult = "fail";
                            // On any parse failure fromResults is a space, so it can never match
                            // the purchase token and the check below fails.
                            fromResults = " ";
                        }
                        if (isPurchased(purchase))
                            responseMsg = validationResult;
                        else
                            responseMsg = "fail";

                        // Only the first SKU is read. A SKU that is verified but not in the list
                        // of six falls through with no credit and no message.
                        if (responseMsg.equals("success") && fromResults.equals(purchase.getPurchaseToken())) {
                            // The purchase is valid, add credits
                            if (purchase.getSkus().get(0).equals("five_private_videos_en"))
                                addVideoCredits(ChatActivityFragment.this, 5,
                                        signature, getResources().
                                                getString(R.string.success_add_Five_Vids_dialog));
                            else if (purchase.getSkus().get(0).equals("ten_private_videos_en"))
                                addVideoCredits(ChatActivityFragment.this, 10,
                                        signature, getResources().
                                                getString(R.string.success_add_Ten_Vids_dialog));
                            else if (purchase.getSkus().get(0).equals("twenty_private_videos_en"))
                                addVideoCredits(ChatActivityFragment.this, 20,
                                        signature, getResources().
                                                getString(R.string.success_add_Twenty_Vids_dialog));
                            else if (purchase.getSkus().get(0).equals("five_private_images_en"))
                                addImageCredits(ChatActivityFragment.this, 5,
                                        signature, getResources().
                                                getString(R.string.success_add_Five_Imgs_dialog));
                            else if (purchase.getSkus().get(0).equals("ten_private_images_en"))
                                addImageCredits(ChatActivityFragment.this, 10,
                                        signature, getResources().
                                                getString(R.string.success_add_Ten_Imgs_dialog));
                            else if (purchase.getSkus().get(0).equals("twenty_private_images_en"))
                                addImageCredits(ChatActivityFragment.this, 20,
                                        signature, getResources().
                                                getString(R.string.success_add_Twenty_Imgs_dialog));
                        } else {
                            // Credit Verification Failed
                            hidePurchaseProgress(ChatActivityFragment.this);
                            final Toast toast = Toast.makeText(ChatActivityFragment.this,
                                    R.string.Alrt_IabBilling_Setup_Failed,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                        // The progress is hidden on every path, including right after the failure
                        // toast.
                        hidePurchaseProgress(ChatActivityFragment.this);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidePurchaseProgress(ChatActivityFragment.this);
                final Toast toast = Toast.makeText(ChatActivityFragment.this,
                        R.string.pleaseTryAgain,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> postParam = new HashMap<>();
                postParam.put("myResponseData", purchase.getOriginalJson());
                postParam.put("mySignature", purchase.getSignature());
                return postParam;
            }
        };
        // Add the request to the RequestQueue.
        int socketTimeout = GCMIntentService.requestTimeoutMs;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                1,
                1.0f);
        stringRequest.setRetryPolicy(policy);
        // Not cached, so a repeated verification always reaches the server.
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    /**
     * Consumes a newly bought pack before crediting it: verifyPurchase runs only from the consume
     * callback, so a pack is credited after its token is consumed, and the same pack can be bought
     * again. Purchases whose first SKU is not a private-media pack are neither consumed nor
     * verified here.
     */
    public final void consumePurchase(final Purchase purchase) {
        if (billingClient == null) {
            final Toast toast = Toast.makeText(ChatActivityFragment.this,
                    R.string.Alrt_IabBilling_Setup_Failed,
                    Toast.LENGTH_LONG);
            toast.show();
            dismissPendingDialog();
        } else {
            // Only the first SKU of the purchase is checked against the six pack ids.
            boolean valid = Arrays.asList(privateMediaSkus).contains(purchase.getSkus().get(0));
            if (valid) {
                try {
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    ConsumeResponseListener listener = new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult,
                                                      String purchaseToken) {
                            // A failed consume does not verify or credit the purchase here;
                            // queryAndConsumePurchases finds it again on the next setup.
                            if (billingResult.getResponseCode() == 0) {
                                // Grant entitlement to the user.
                                verifyPurchase(purchase);
                            }
                        }
                    };

                    billingClient.consumeAsync(consumeParams, listener);

                } catch (Exception e) {
                    //dismiss dialog and show message
                    dismissPendingDialog();
                    ChatActivityFragment.this.showErrorMessage(getString(R.string.plzRestartTheApp));
                }
            }
        }
    }

    /**
     * Closes the reply preview and returns sending to plain messages; called after a confirmed
     * reply and after the conversation is deleted.
     */
    public final void hideOverlay(){
        isEmojiShown = false;
        mediaFrameLayout.setVisibility(View.GONE);
    }


    /**
     * Non-cancellable, and OK finishes the screen; checkPlayStoreVersion uses it to close installs
     * that did not come from the store.
     */
    public final void showConnectionError(String message) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder1.setMessage(message)
                .setTitle(this.getResources().getString(R.string.Alrt_ConnectionError_Header))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Open only to users with the notifywhenonline subscription flag. Both buttons post to the
     * same script, with notify_status "1" to turn notifications about this partner on and "0" to
     * turn them off.
     */
    public final void showNotifyDialog() {
        if (getSharedPreferences("myCurrentSubscriptions", 0).getBoolean("notifywhenonline", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            builder.setMessage(getResources().getString(R.string.chooseNotificationStatus) + " " + partnerName)
                    .setTitle(getResources().getString(R.string.notifyDialogTitle))
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.donotNotifyMe), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NetworkSingleton.getInstance(ChatActivityFragment.this.getApplicationContext())
                                    .getRequestQueue()
                                    .add(new StringRequest(1,
                                            "https://api.chatservice.example/gcm_server_php/notify_me.php",
                                            new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String response) {
                                                    Toast.makeText(ChatActivityFragment.this,
                                                            R.string.notificationDisabled, Toast.LENGTH_SHORT).show();
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    Toast.makeText(ChatActivityFragment.this,
                                                            R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                                }
                                            }) {
                                        @Override
                                        public Map<String, String> getParams() {
                                            Map<String, String> params = new HashMap<>();
                                            params.put("notified_email", ChatActivityFragment.this.senderEmail);
                                            params.put("notifier_email", ChatActivityFragment.this.partnerEmail);
                                            params.put("notify_status", "0");
                                            params.put("versionCode", String.valueOf(ChatActivityFragment.this.versionCode));
                                            // The app's package name goes with the request, as it
                                            // does with the message and credit requests.
                                            params.put("packageName", "com.jalvalin.randomneighborchatEnglish");
                                            return params;
                                        }
                                    });
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.notifyMe), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NetworkSingleton.getInstance(ChatActivityFragment.this.getApplicationContext())
                                    .getRequestQueue()
                                    .add(new StringRequest(1,
                                            "https://api.chatservice.example/gcm_server_php/notify_me.php",
                                            new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String response) {
                                                    Toast.makeText(ChatActivityFragment.this,
                                                            R.string.notificationEnabled, Toast.LENGTH_SHORT).show();
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    Toast.makeText(ChatActivityFragment.this,
                                                            R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                                }
                                            }) {
                                        @Override
                                        public Map<String, String> getParams() {
                                            Map<String, String> params = new HashMap<>();
                                            params.put("notified_email", ChatActivityFragment.this.senderEmail);
                                            params.put("notifier_email", ChatActivityFragment.this.partnerEmail);
                                            params.put("notify_status", "1");
                                            params.put("versionCode", String.valueOf(ChatActivityFragment.this.versionCode));
                                            params.put("packageName", "com.jalvalin.randomneighborchatEnglish");
                                            return params;
                                        }
                                    });
                        }
                    });
            (infoDialog = builder.create()).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            builder.setMessage(getString(R.string.youareNotSubscribed));
            builder.setNeutralButton(getString(R.string.OK), null);
            builder.create().show();
        }
    }

    // shows the policy screen once, on the first launch
    public final void showPolicyOnFirstLaunch() {
        // getPreferences(0) is this activity's own private preference file. The flag is written
        // before the policy screen starts, so the screen is opened only once even if the user
        // leaves it at once.
        SharedPreferences preferences = getPreferences(0);
        if (preferences.getBoolean("firstLaunchplicyca", true)) {
            preferences.edit().putBoolean("firstLaunchplicyca", false).apply();
            startActivity(new Intent(this, Policy_Activity_CRA.class));
        }
    }

    public final void consumePurchases() {
        // Called from the billing setup callback, so the client is connected when this runs.
        queryAndConsumePurchases();
    }

    // consumes owned private media packs so they can be credited and bought again
    public final void queryAndConsumePurchases() {
        // queryPurchases is the synchronous query of the billing API in use here. Each owned
        // private-media pack is consumed and then verified, which credits packs still owned from
        // earlier sessions.
        Purchase.PurchasesResult purchasesResult = billingClient != null ? billingClient.queryPurchases("inapp") : null;
        if (purchasesResult != null && purchasesResult.getResponseCode() == 0
                && purchasesResult.getPurchasesList() != null && purchasesResult.getPurchasesList().size() > 0) {
            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                try {
                    if (Arrays.asList(privateMediaSkus).contains(purchase.getSkus().get(0))) {
                        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken()).build();
                        ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                if (billingResult.getResponseCode() == 0) {
                                    verifyPurchase(purchase);
                                }
                            }
                        };
                        billingClient.consumeAsync(consumeParams, consumeListener);
                    }
                } catch (Exception ex) {
                    // Failures are handled per purchase, so one bad purchase does not stop the
                    // loop; the error dialog can then appear once for each failure.
                    dismissPendingDialog();
                    showErrorMessage(getString(R.string.plzRestartTheApp));
                }
            }
        }
    }

    /**
     * Records only on store builds. On API 23 and later the microphone permission is checked at
     * runtime, and a grant that comes later starts recording from onRequestPermissionsResult.
     */
    public final void onRecordAudioClicked() {
        if (!isPlayStoreBuild) {
            Toast.makeText(this, R.string.plzUsePlayStoreVersion, Toast.LENGTH_SHORT).show();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                startVoiceRecording();
            } else {
                requestRecordAudioPermission();
            }
        } else {
            startVoiceRecording();
        }
    }

    /**
     * RECEIVER_NOT_EXPORTED limits each receiver to broadcasts sent from within the app;
     * unregisterReceivers removes the same five in onDestroy.
     */
    public final void registerReceivers() {
        registerReceiver(newMessageWithIdReceiver,
                new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_ChatActivity"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(newMessageReceiver,
                new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_ChatActivity_Broadcast"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(regIdReceiver,
                new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_UPDATE_REGID_TO_CA"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(blockedReceiver,
                new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_BLOCK_FROM_USER"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(bannedReceiver,
                new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_BLOCK_FROM_CHAT_CA"), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Sends a free-text report with both users' details, including registration ids and
     * coordinates. The progress is kept in clearMessagesDialog, so onDestroy can dismiss it.
     */
    public final void showReportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        // getParams reads this field when the request body is built, after the report dialog has
        // already closed.
        EditText reportText = new EditText(this);
        reportText.setHint(R.string.reportMemberContentHint);
        builder.setTitle(getString(R.string.reportAbout) + " (" + partnerName + ")").setView(reportText)
                .setPositiveButton(R.string.sendReport, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChatActivityFragment.this.clearMessagesDialog = new ProgressDialog(ChatActivityFragment.this);
                        ChatActivityFragment.this.clearMessagesDialog.setTitle(R.string.reportInProgress);
                        ChatActivityFragment fragment = ChatActivityFragment.this;
                        fragment.clearMessagesDialog.setMessage(fragment.getString(R.string.br_DialogSendingPleaseWait));
                        ChatActivityFragment.this.clearMessagesDialog.setCancelable(true);
                        ChatActivityFragment.this.clearMessagesDialog.setIndeterminate(true);
                        ChatActivityFragment.this.clearMessagesDialog.show();
                        NetworkSingleton.getInstance(ChatActivityFragment.this.getApplicationContext())
                                .getRequestQueue()
                                .add(new StringRequest(Request.Method.POST,
                                        "https://api.chatservice.example/gcm_server_php/reportthisperson.php",
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                ProgressDialog progressDialog = ChatActivityFragment.this.clearMessagesDialog;
                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                }
                                                Toast.makeText(ChatActivityFragment.this,
                                                        "(" + ChatActivityFragment.this.partnerName + ") "
                                                                + ChatActivityFragment.this.getString(R.string.reportingSuccess),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                ProgressDialog progressDialog = ChatActivityFragment.this.clearMessagesDialog;
                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                }
                                                Toast.makeText(ChatActivityFragment.this,
                                                        R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                            }
                                        }) {
                                    @Override
                                    public Map<String, String> getParams() {
                                        Map<String, String> params = new HashMap<>();
                                        params.put("orgEmail", ChatActivityFragment.this.senderEmail);
                                        params.put("orgName", ChatActivityFragment.this.callerName);
                                        params.put("orgGender", ChatActivityFragment.this.callerGender);
                                        params.put("orgAge", ChatActivityFragment.this.callerAge);
                                        params.put("orgmyRegID", ChatActivityFragment.this.callerRegID);
                                        params.put("orgLocLong", ChatActivityFragment.this.myLocLong);
                                        params.put("orgLocLat", ChatActivityFragment.this.myLocLat);
                                        params.put("orgAvatar", ChatActivityFragment.this.callerAvatar);
                                        params.put("email", ChatActivityFragment.this.partnerEmail);
                                        params.put("name", ChatActivityFragment.this.partnerName);
                                        params.put("gender", ChatActivityFragment.this.partnerGender);
                                        params.put("age", ChatActivityFragment.this.partnerAge);
                                        params.put("myRegID", ChatActivityFragment.this.destRegID);
                                        params.put("loclat", ChatActivityFragment.this.latitude);
                                        params.put("loclong", ChatActivityFragment.this.longitude);
                                        params.put("avatar", ChatActivityFragment.this.partnerAvatar);
                                        params.put("reportContent", reportText.getText().toString());
                                        return params;
                                    }
                                });
                    }
                }).setNegativeButton(R.string.br_NegativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        (alertDialog = builder.create()).show();
    }

    public final void requestRecordAudioPermission() {
        // The rationale answer is not used; the permission request always follows with code 119.
        ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.RECORD_AUDIO");
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO"}, 119);
    }

    // counts identical text messages in a row and asks for a captcha once the limit is reached
    public final void sendTextIfNotRepeated(String message) {
        // State lives in "mypchatmsgs": the key partnerEmail holds the last text sent to this
        // partner and partnerEmail+"counter" how many times in a row it was sent. With a limit of
        // 3, sending "hi" three times counts 1, 2 and 3, and the third asks for the captcha
        // instead of sending.
        SharedPreferences sharedPreferences = getSharedPreferences("mypchatmsgs", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String lastMessage = sharedPreferences.getString(partnerEmail, "N/A");
        if (!lastMessage.equals("N/A")) {
            if (lastMessage.equals(message)) {
                // The counter is saved before the check, so after the limit each further repeat
                // also asks for the captcha; only a different text resets it to 1.
                long counter = sharedPreferences.getLong(partnerEmail + "counter", 0L) + 1L;
                editor.putLong(partnerEmail + "counter", counter);
                editor.putString(partnerEmail, message);
                editor.apply();
                if (counter >= GCMIntentService.maxRoomEntries) {
                    showRecaptcha();
                } else {
                    sendTextMessage(message);
                }
            } else {
                sendTextMessage(message);
                editor.putLong(partnerEmail + "counter", 1L);
                editor.putString(partnerEmail, message);
                // commit writes at once while the repeat path uses apply; both store the same two
                // keys.
                editor.commit();
            }
        } else {
            sendTextMessage(message);
            editor.putLong(partnerEmail + "counter", 1L);
            editor.putString(partnerEmail, message);
            editor.commit();
        }
    }

    /**
     * Adds a purchased image pack on the server and sends the purchase JSON as originalJson. It
     * then shows the returned total and the success message. addVideoCredits calls a script of the
     * same name with credit_type "no_of_video_pp".
     */
    public final void addPrivateImageCredits(int creditCount, String originalJson, String message) {
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue()
                .add(new StringRequest(1, "https://api.chatservice.example/gcm_server_php/AddVids.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The response body is shown as the new total without being
                                // parsed.
                                ChatActivityFragment.this.creditTextView.setVisibility(View.VISIBLE);
                                ChatActivityFragment.this.creditTextView.setText(ChatActivityFragment.this.getResources()
                                        .getString(R.string.textView_Images_you_have) + ":" + response);
                                ChatActivityFragment.this.showMessageDialog(message);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ChatActivityFragment.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ChatActivityFragment fragment = ChatActivityFragment.this;
                                        fragment.showMessageDialog(fragment.getString(R.string.pleaseTryAgain));
                                    }
                                });
                            }
                        }) {
                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("sub_email", ChatActivityFragment.this.senderEmail);
                        params.put("NoOfCredit", String.valueOf(creditCount));
                        // The credit kind is the same "no_of_images_pp" that the image credit
                        // check asks for.
                        params.put("credit_type", "no_of_images_pp");
                        params.put("versionCode", String.valueOf(ChatActivityFragment.this.versionCode));
                        params.put("packageName", "com.jalvalin.randomneighborchatEnglish");
                        params.put("originalJson", originalJson);
                        return params;
                    }
                });
    }

    // counts identical emojis in a row and asks for a captcha once the limit is reached
    public final void sendEmojiIfNotRepeated(String emoji) {
        SharedPreferences sharedPreferences = getSharedPreferences("mypchatmsgs", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Uses separate keys, partnerEmail+"emo" and partnerEmail+"emocounter", so emoji repeats
        // and text repeats are counted apart.
        String lastEmoji = sharedPreferences.getString(partnerEmail + "emo", "N/A");
        if (!lastEmoji.equals("N/A")) {
            if (lastEmoji.equals(emoji)) {
                long counter = sharedPreferences.getLong(partnerEmail + "emocounter", 0L) + 1L;
                editor.putLong(partnerEmail + "emocounter", counter);
                editor.putString(partnerEmail + "emo", emoji);
                editor.apply();
                if (counter >= GCMIntentService.maxRoomEntries) {
                    showRecaptcha();
                } else if (!TextUtils.isEmpty(emoji)) {
                    sendEmoji(emoji);
                }
            } else if (!TextUtils.isEmpty(emoji)) {
                sendEmoji(emoji);
                editor.putLong(partnerEmail + "emocounter", 1L);
                editor.putString(partnerEmail + "emo", emoji);
                editor.commit();
            }
        } else if (!TextUtils.isEmpty(emoji)) {
            sendEmoji(emoji);
            editor.putLong(partnerEmail + "emocounter", 1L);
            editor.putString(partnerEmail + "emo", emoji);
            editor.commit();
        }
    }

    /**
     * Adds the partner to the contacts table only once. When a row for the email already exists it
     * is left untouched, and a toast says so.
     */
    public final void addToFavorites() {
        try {
            ContentResolver contentResolver = getContentResolver();
            Uri favoritesUri = DataProvider.myContactsUri;
            Cursor cursor = contentResolver.query(favoritesUri, null, "email=?", new String[]{partnerEmail}, null);
            if (!cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("name", partnerName);
                values.put("email", partnerEmail);
                values.put("gender", partnerGender);
                values.put("age", partnerAge);
                values.put("gcm_regid", destRegID);
                values.put("loclong", longitude);
                values.put("flag", "");
                values.put("loclat", latitude);
                values.put("avatar", partnerAvatar);
                values.put("rank", partnerRank);
                values.put("activitylevel", partnerActivityLevel);
                values.put("device_id", partnerDeviceId);
                getContentResolver().insert(favoritesUri, values);
                Toast.makeText(this,
                        partnerName + " " + getResources().getString(R.string.CA_AddedToFavorites),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this,
                        partnerName + " " + getResources().getString(R.string.CA_AlreadyInFavorites),
                        Toast.LENGTH_LONG).show();
            }
            cursor.close();
        } catch (Exception ex) {}
    }

    // stores the outgoing emoji locally, then sends it; the local row is removed if sending fails
    public final void sendEmoji(String emoji) {
        ContentValues values = new ContentValues();
        // The type column stores the enum ordinal, so the order of the MessageType constants is
        // part of the stored data.
        values.put("type", Integer.valueOf(DataProvider.MessageType.OUTGOINGEMO.ordinal()));
        values.put("message", emoji);
        values.put("receiverEmail", partnerEmail);
        values.put("senderEmail", senderEmail);
        Uri uri = getContentResolver().insert(DataProvider.messagesUri, values);
        String uriString;
        String outgoingId;
        // When the insert returns null or a URI outside the messages prefix, outgoingId stays ""
        // and the later update or delete matches no row.
        if (uri != null
                && (uriString = uri.toString()).startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/messages/")) {
            // the row id follows the 67-character messages prefix
            outgoingId = uriString.substring(67);
        } else {
            outgoingId = "";
        }
        RequestQueue requestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        Request<String> emojiRequest = new StringRequest(Request.Method.POST,
                "https://api.chatservice.example/gcm_server_php/send_emo_pp.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if (!TextUtils.isEmpty(response)) {
                                // Success means the body ends with "success". Any other body, an
                                // empty body, an exception or a network error deletes the local
                                // row, so no unsent emoji stays in the list.
                                if (!response.endsWith("success")) {
                                    ChatActivityFragment.this.getContentResolver()
                                            .delete(DataProvider.messagesUri, "_id = ? ", new String[]{outgoingId});
                                    Toast.makeText(ChatActivityFragment.this,
                                            R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                                } else {
                                    ContentValues statusValues = new ContentValues();
                                    // msgstatus 1 marks the row confirmed. Rows still at 0 are the
                                    // ones deleteConversation removes in onDestroy.
                                    statusValues.put("msgstatus", Integer.valueOf(1));
                                    ChatActivityFragment.this.getContentResolver()
                                            .update(DataProvider.messagesUri, statusValues, "_id=?", new String[]{outgoingId});
                                }
                            } else {
                                ChatActivityFragment.this.getContentResolver()
                                        .delete(DataProvider.messagesUri, "_id = ? ", new String[]{outgoingId});
                                Toast.makeText(ChatActivityFragment.this,
                                        R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            ChatActivityFragment.this.getContentResolver()
                                    .delete(DataProvider.messagesUri, "_id = ? ", new String[]{outgoingId});
                            Toast.makeText(ChatActivityFragment.this,
                                    R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ChatActivityFragment.this.getContentResolver()
                                .delete(DataProvider.messagesUri, "_id = ? ", new String[]{outgoingId});
                        Toast.makeText(ChatActivityFragment.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("fromEmail", ChatActivityFragment.this.senderEmail);
                params.put("toEmail", ChatActivityFragment.this.partnerEmail);
                params.put("destRegID", ChatActivityFragment.this.destRegID);
                params.put("emotype", emoji);
                params.put("callerName", ChatActivityFragment.this.callerName);
                params.put("callerGender", ChatActivityFragment.this.callerGender);
                params.put("callerAge", ChatActivityFragment.this.callerAge);
                params.put("callerRegID", ChatActivityFragment.this.callerRegID);
                params.put("callerAvatar", ChatActivityFragment.this.callerAvatar);
                params.put("outgoingID", outgoingId);
                params.put("versionCode", String.valueOf(ChatActivityFragment.this.versionCode));
                params.put("rank", ChatActivityFragment.this.rank);
                params.put("activitylevel", ChatActivityFragment.this.activityLevel);
                params.put("deviceid", ChatActivityFragment.this.deviceId);
                params.put("packageName", "com.jalvalin.randomneighborchatEnglish");
                return params;
            }
        };
        // requestTimeoutMs with one retry and a backoff multiplier of 1.0; caching is off, so
        // every POST reaches the server.
        emojiRequest.setRetryPolicy(new DefaultRetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1.0F));
        emojiRequest.setShouldCache(false);
        requestQueue.add(emojiRequest);
    }

    /**
     * Rewrites the partner's history row on a background thread. An existing row is deleted and
     * inserted again with the current values, so the history holds one row per email with fresh
     * details.
     */
    public final void syncProfile()
    {
        Thread t = new Thread(new Runnable()
                              {
                                  @Override
                                  public void run()
                                  {
                                      try {
                                          ContentResolver cr = ChatActivityFragment.this.getContentResolver();
                                          Uri uri = DataProvider.myHistoryUri;
                                          Cursor cur = cr.query(uri, null, "email = ?", new String[]{String.valueOf(ChatActivityFragment.this.partnerEmail)}, null);
                                          // The cursor is used without a null check; a null cursor
                                          // or any provider error ends in the empty catch and the
                                          // history is left as it was.
                                          if(!cur.moveToFirst())
                                          {
                                              ContentValues cv = new ContentValues();
                                              cv.put("name", ChatActivityFragment.this.partnerName);
                                              cv.put("email", ChatActivityFragment.this.partnerEmail);
                                              cv.put("gender", ChatActivityFragment.this.partnerGender);
                                              cv.put("age", ChatActivityFragment.this.partnerAge);
                                              cv.put("gcm_regid", ChatActivityFragment.this.destRegID);
                                              cv.put("loclong", ChatActivityFragment.this.longitude);
                                              cv.put("flag", "");
                                              cv.put("loclat", ChatActivityFragment.this.latitude);
                                              cv.put("avatar", ChatActivityFragment.this.partnerAvatar);
                                              cv.put("rank", ChatActivityFragment.this.partnerRank);
                                              cv.put("activitylevel", ChatActivityFragment.this.partnerActivityLevel);
                                              cv.put("device_id", ChatActivityFragment.this.partnerDeviceId);

                                              ChatActivityFragment.this.getContentResolver().insert(uri, cv);
                                          }
                                          else {
                                              ChatActivityFragment.this.getContentResolver().delete(uri, "email = ? ", new String[]{ChatActivityFragment.this.partnerEmail});
                                              ContentValues cv = new ContentValues();
                                              cv.put("name", ChatActivityFragment.this.partnerName);
                                              cv.put("email", ChatActivityFragment.this.partnerEmail);
                                              cv.put("gender", ChatActivityFragment.this.partnerGender);
                                              cv.put("age", ChatActivityFragment.this.partnerAge);
                                              cv.put("gcm_regid", ChatActivityFragment.this.destRegID);
                                              cv.put("loclong", ChatActivityFragment.this.longitude);
                                              cv.put("flag", "");
                                              cv.put("loclat", ChatActivityFragment.this.latitude);
                                              cv.put("avatar", ChatActivityFragment.this.partnerAvatar);
                                              cv.put("rank", ChatActivityFragment.this.partnerRank);
                                              cv.put("activitylevel", ChatActivityFragment.this.partnerActivityLevel);
                                              cv.put("device_id", ChatActivityFragment.this.partnerDeviceId);
                                              ChatActivityFragment.this.getContentResolver().insert(uri, cv);
                                          }
                                          cur.close();
                                      } catch (Exception localException) {}
                                  }
                              }
        );
        t.start();
    }

    /**
     * Gate for every typed message: builds not from the store get a toast, empty text is dropped,
     * and isEmojiShown chooses the reply path while the preview is open.
     */
    public final void sendTextMessage(String message)
    {
        if (this.isPlayStoreBuild) {
            if (!TextUtils.isEmpty(message)) {
                if (this.isEmojiShown) {
                    sendChatReply(message);
                } else {
                    sendChatMessage(message);
                }
            }
        } else {
            Toast.makeText(this, R.string.plzUsePlayStoreVersion, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds a purchased video pack on the server and shows the new total; a null msg skips the
     * success dialog.
     */
    public final void addVideoCredits(final int creditsVal, final String originalJson, final String msg)
    {
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(1, "https://chat-server.example/gcm_server_php/AddVids.php", new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                ChatActivityFragment.this.creditTextView.setVisibility(View.VISIBLE);
                ChatActivityFragment.this.creditTextView.setText(ChatActivityFragment.this.getResources().getString(R.string.textView_Videos_you_have) + ":" + response);
                if (msg != null) {
                    ChatActivityFragment.this.showMessageDialog(msg);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error dialog is posted with runOnUiThread, which also puts it on the main
                // thread when called from there.
                ChatActivityFragment.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatActivityFragment.this.showMessageDialog(ChatActivityFragment.this.getString(R.string.pleaseTryAgain));
                    }
                });
            }
        })
        {
            @Override
            public Map<String, String> getParams() {
                Map localHashMap = new HashMap();
                localHashMap.put("sub_email", ChatActivityFragment.this.senderEmail);
                localHashMap.put("NoOfCredit", String.valueOf(creditsVal));
                localHashMap.put("credit_type", "no_of_video_pp");
                localHashMap.put("versionCode", String.valueOf(ChatActivityFragment.this.versionCode));
                localHashMap.put("packageName", "com.jalvalin.randomneighborchatEnglish");
                localHashMap.put("originalJson", originalJson);
                return localHashMap;
            }
        });
    }

    /**
     * Inserts the text as an OUTGOING row with the current colour, so it shows in the list before
     * the server answers, then posts it. The row's id goes with the request as outgoingID.
     */
    public final void sendChatMessage(String message)
    {
        ContentValues cv = new ContentValues();
        cv.put("type", Integer.valueOf(DataProvider.MessageType.OUTGOING.ordinal()));
        cv.put("message", message);
        cv.put("receiverEmail", this.partnerEmail);
        cv.put("senderEmail", this.senderEmail);
        cv.put("textColor", this.defaultColor);
        Uri url = getContentResolver().insert(DataProvider.messagesUri, cv);
        String msgId = "";
        // The row id follows the 67-character messages URI prefix
        if ((url != null) && (url.toString().startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/messages/"))) {
            msgId = url.toString().substring(67);
        }
        final String outgoingId = msgId;

        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        Request<String> sendChat = new StringRequest(Request.Method.POST, "https://chat-server.example/gcm_server_php/send_chat_message.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if (!TextUtils.isEmpty(response)) {
                        // The body has to end with lowercase "success"; otherwise the row is
                        // deleted and the cannot-send toast appears.
                        if (response.endsWith("success")) {
                            ContentValues cv = new ContentValues();
                            cv.put("msgstatus", Integer.valueOf(1));
                            getContentResolver().update(DataProvider.messagesUri, cv, "_id=?", new String[]{outgoingId});
                        } else {
                            getContentResolver().delete(DataProvider.messagesUri, "_id = ? ", new String[]{outgoingId});
                            Toast.makeText(ChatActivityFragment.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        getContentResolver().delete(DataProvider.messagesUri, "_id = ? ", new String[]{outgoingId});
                        Toast.makeText(ChatActivityFragment.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    getContentResolver().delete(DataProvider.messagesUri, "_id = ? ", new String[]{outgoingId});
                    Toast.makeText(ChatActivityFragment.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                getContentResolver().delete(DataProvider.messagesUri, "_id = ? ", new String[]{outgoingId});
                Toast.makeText(ChatActivityFragment.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            public Map<String, String> getParams()
            {
                Map localHashMap = new HashMap();
                localHashMap.put("fromEmail", ChatActivityFragment.this.senderEmail);
                localHashMap.put("toEmail", ChatActivityFragment.this.partnerEmail);
                localHashMap.put("destRegID", ChatActivityFragment.this.destRegID);
                localHashMap.put("msg", message);
                localHashMap.put("callerName", ChatActivityFragment.this.callerName);
                localHashMap.put("callerGender", ChatActivityFragment.this.callerGender);
                localHashMap.put("callerAge", ChatActivityFragment.this.callerAge);
                localHashMap.put("callerRegID", ChatActivityFragment.this.callerRegID);
                localHashMap.put("callerAvatar", ChatActivityFragment.this.callerAvatar);
                localHashMap.put("outgoingID", outgoingId);
                localHashMap.put("versionCode", String.valueOf(ChatActivityFragment.this.versionCode));
                localHashMap.put("rank", ChatActivityFragment.this.rank);
                localHashMap.put("activitylevel", ChatActivityFragment.this.activityLevel);
                localHashMap.put("deviceid", ChatActivityFragment.this.deviceId);
                localHashMap.put("textColor", ChatActivityFragment.this.defaultColor);
                localHashMap.put("packageName", "com.jalvalin.randomneighborchatEnglish");
                return localHashMap;
            }
        };
        // One retry after requestTimeoutMs; caching is off so a resend is never answered from
        // cache.
        sendChat.setRetryPolicy(new DefaultRetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1.0F));
        sendChat.setShouldCache(false);
        queue.add(sendChat);
    }

    /**
     * A neutral button with a null listener just closes the dialog.
     */
    public void showMessageDialog(String message)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        alert.setMessage(message);
        alert.setNeutralButton(getString(R.string.OK), null);
        alert.create().show();
    }

    /**
     * The socket belongs to the application and is shared, and this screen only adds and removes
     * its own listeners. On every connect the listener announces this user with goOnLine, and
     * connect is called only when the socket is not already connected.
     */
    public final void connectSocket()
    {
        this.socket = ((SocketInstance)getApplication()).getSocket();

        this.socket.on("onlineNow", onlineNowValue);
        this.socket.on("offlineNow", offlineNowValue);

        this.socket.on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject messageData = new JSONObject();
                try {
                    messageData.put("emailAdr", ChatActivityFragment.this.senderEmail);
                    // Emit failures are ignored; presence for this user then depends on the next
                    // connect.
                    socket.emit("goOnLine", messageData.toString());
                } catch (Exception localException) {}
            }
        });
        if (!this.socket.connected())
        {
            this.socket.connect();
        }
    }

    /**
     * Checks the server's remaining video credit. A positive count opens the video picker with
     * code 6925, while zero or less opens the video purchase dialog; the attach menu uses this
     * path once the content policy has been shown.
     */
    public final void requestVideoCredit()
    {
        this.creditDialog = new ProgressDialog(this);
        this.creditDialog.setTitle(getResources().getString(R.string.SyncInProgress_PD));
        this.creditDialog.setMessage(getResources().getString(R.string.br_DialogSendingPleaseWait));
        this.creditDialog.setCancelable(false);
        this.creditDialog.setIndeterminate(true);
        this.creditDialog.show();

        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(1, "https://chat-server.example/gcm_server_php/getCredit.php", new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                if ((ChatActivityFragment.this.creditDialog != null) && (ChatActivityFragment.this.creditDialog.isShowing())) {
                    ChatActivityFragment.this.creditDialog.dismiss();
                }
                try
                {
                    int credit;
                    if ((ChatActivityFragment.this.creditDialog != null) && (ChatActivityFragment.this.creditDialog.isShowing())) {
                        ChatActivityFragment.this.creditDialog.dismiss();
                    }
                    // A body that is not a number throws here and ends in the retry toast.
                    credit = Integer.parseInt(response);

                    if (credit > 0)
                    {
                        ChatActivityFragment.this.creditTextView.setVisibility(View.VISIBLE);
                        ChatActivityFragment.this.creditTextView.setText(ChatActivityFragment.this.getResources().getString(R.string.textView_Videos_you_have) + ":" + credit);

                        Intent pickVideoIntent = new Intent("android.intent.action.PICK",
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                        pickVideoIntent.setType("video/*");
                        pickVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        ChatActivityFragment.this.startActivityForResult(
                                Intent.createChooser(pickVideoIntent, ChatActivityFragment.this.getResources().getString(R.string.CA_PickVideo)),
                                6925);
                    }
                    else
                    {
                        ChatActivityFragment.this.creditTextView.setVisibility(View.VISIBLE);
                        ChatActivityFragment.this.creditTextView.setText(ChatActivityFragment.this.getResources().getString(R.string.textView_Videos_you_have) + ":0");

                        // selectView(1) opens the video purchase dialog.
                        selectView(1);
                    }
                }
                catch (Exception e)
                {
                    Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if ((ChatActivityFragment.this.creditDialog != null) && (ChatActivityFragment.this.creditDialog.isShowing())) {
                    ChatActivityFragment.this.creditDialog.dismiss();
                }
                try {
                    Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
                }
                catch (Exception localException) {}
            }
        })
        {
            @Override
            public Map<String, String> getParams() {
                Map localHashMap = new HashMap();
                localHashMap.put("sub_email", ChatActivityFragment.this.senderEmail);
                localHashMap.put("credit_type", "no_of_video_pp");
                return localHashMap;
            }
        });
    }

    /**
     * Like sendChatMessage, but the row also stores the quoted text and the request sends it as
     * sendertextreply. The preview is closed only after the server confirms, so after a failure
     * the quote is still showing and the reply can be sent again.
     */
    public final void sendChatReply(String message)
    {
        ContentValues cv = new ContentValues();
        cv.put("type", Integer.valueOf(DataProvider.MessageType.OUTGOINGREPLY.ordinal()));
        cv.put("message", message);
        cv.put("receiverEmail", this.partnerEmail);
        cv.put("senderEmail", this.senderEmail);
        // overlayText is read again when the params are built, so both copies match unless the
        // preview changes in between.
        cv.put("replySenderText", this.overlayText.getText().toString());
        cv.put("textColor", this.defaultColor);
        Uri url = getContentResolver().insert(DataProvider.messagesUri, cv);
        String msgId = "";
        // The row id follows the 67-character messages URI prefix
        if ((url != null) && (url.toString().startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/messages/"))) {
            msgId = url.toString().substring(67);
        }
        final String outgoingId = msgId;

        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        Request<String> sendChat = new StringRequest(Request.Method.POST, "https://chat-server.example/gcm_server_php/send_chat_message_reply.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if (!TextUtils.isEmpty(response)) {
                        if (response.endsWith("success")) {
                            hideOverlay();
                            ContentValues cv = new ContentValues();
                            cv.put("msgstatus", Integer.valueOf(1));
                            getContentResolver().update(DataProvider.messagesUri, cv, "_id=?", new String[]{outgoingId});
                        } else {
                            getContentResolver().delete(DataProvider.messagesUri, "_id = ? ", new String[]{outgoingId});
                            Toast.makeText(ChatActivityFragment.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        getContentResolver().delete(DataProvider.messagesUri, "_id = ? ", new String[]{outgoingId});
                        Toast.makeText(ChatActivityFragment.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    getContentResolver().delete(DataProvider.messagesUri, "_id = ? ", new String[]{outgoingId});
                    Toast.makeText(ChatActivityFragment.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                getContentResolver().delete(DataProvider.messagesUri, "_id = ? ", new String[]{outgoingId});
                Toast.makeText(ChatActivityFragment.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            public Map<String, String> getParams() {
                Map localHashMap = new HashMap();
                localHashMap.put("fromEmail", ChatActivityFragment.this.senderEmail);
                localHashMap.put("toEmail", ChatActivityFragment.this.partnerEmail);
                localHashMap.put("destRegID", ChatActivityFragment.this.destRegID);
                localHashMap.put("msg", message);
                localHashMap.put("callerName", ChatActivityFragment.this.callerName);
                localHashMap.put("callerGender", ChatActivityFragment.this.callerGender);
                localHashMap.put("callerAge", ChatActivityFragment.this.callerAge);
                localHashMap.put("callerRegID", ChatActivityFragment.this.callerRegID);
                localHashMap.put("callerAvatar", ChatActivityFragment.this.callerAvatar);
                localHashMap.put("outgoingID", outgoingId);
                localHashMap.put("versionCode", String.valueOf(ChatActivityFragment.this.versionCode));
                localHashMap.put("rank", ChatActivityFragment.this.rank);
                localHashMap.put("activitylevel", ChatActivityFragment.this.activityLevel);
                localHashMap.put("deviceid", ChatActivityFragment.this.deviceId);
                localHashMap.put("sendertextreply", overlayText.getText().toString());
                localHashMap.put("textColor", ChatActivityFragment.this.defaultColor);
                localHashMap.put("packageName", "com.jalvalin.randomneighborchatEnglish");

                return localHashMap;
            }
        };
        sendChat.setRetryPolicy(new DefaultRetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1.0F));
        sendChat.setShouldCache(false);
        queue.add(sendChat);
    }

    /**
     * Sends a finished recording. It inserts an OUTGOINGAudio row holding the file path and
     * base64-encodes the whole file into the JSON body. When qstatus ends with "success" the row
     * is marked sent, a toast appears and the send counts toward the primary interstitial.
     */
    public final void uploadAudioSaved(String locationPath_) {
        // Insert the recorded voice message to db
        ContentValues contentValues = new ContentValues();
        contentValues.put("type", DataProvider.MessageType.OUTGOINGAudio.ordinal());
        contentValues.put("message", locationPath_);
        contentValues.put("receiverEmail", partnerEmail);
        contentValues.put("senderEmail", senderEmail);

        Uri uri = getContentResolver().insert(DataProvider.messagesUri, contentValues);
        String lastPathSegment = "";
        if (uri != null) {
            lastPathSegment = uri.toString();

            if (lastPathSegment.startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/messages/")) {
                lastPathSegment = lastPathSegment.substring(67);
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
        // The whole file is encoded in memory; startVoiceRecording caps recordings at 60 seconds,
        // which bounds the size.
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
        user.put("versionCode", String.valueOf(versionCode));
        user.put("rank", rank);
        user.put("activitylevel", activityLevel);
        user.put("deviceid", deviceId);
        user.put("packageName", "com.jalvalin.randomneighborchatEnglish");

        Request<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, "https://ar.chat-backend.example/gcm_server_php/audio_upload_volM.php",
                new JSONObject(user), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (getUploadDialog(ChatActivityFragment.this) != null) {
                    getUploadDialog(ChatActivityFragment.this).dismiss();
                }
                if (!TextUtils.isEmpty(response.toString())) {
                    try {
                        if (response.getString("qstatus").endsWith("success")) {
                            ContentValues uploadcontentValues = new ContentValues();
                            uploadcontentValues.put("msgstatus", 1);
                            String selectionClause = "_id" + "=?";
                            String[] selectionArgs = {finalLastPathSegment};
                            getContentResolver().update(DataProvider.messagesUri, uploadcontentValues, selectionClause, selectionArgs);

                            Toast.makeText(ChatActivityFragment.this, getResources().getString(R.string.CA_AudioSent), Toast.LENGTH_SHORT).show();
                            // Only audio sends advance the counter toward the primary
                            // interstitial.
                            maybeShowInterstitialAdPrimary();
                        } else {
                            getContentResolver().delete(DataProvider.messagesUri, "_id" + " = ? ", new String[]{finalLastPathSegment});
                            Toast.makeText(ChatActivityFragment.this, getResources().getString(R.string.CA_RetryAnotherAudio), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        getContentResolver().delete(DataProvider.messagesUri, "_id" + " = ? ", new String[]{finalLastPathSegment});
                        Toast.makeText(ChatActivityFragment.this, getResources().getString(R.string.CA_RetryAnotherAudio), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    getContentResolver().delete(DataProvider.messagesUri, "_id" + " = ? ", new String[]{finalLastPathSegment});
                    Toast.makeText(ChatActivityFragment.this, getResources().getString(R.string.CA_RetryAnotherAudio), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getUploadDialog(ChatActivityFragment.this) != null) {
                    getUploadDialog(ChatActivityFragment.this).dismiss();
                }
                getContentResolver().delete(DataProvider.messagesUri, "_id" + " = ? ", new String[]{finalLastPathSegment});
                Toast.makeText(ChatActivityFragment.this, getResources().getString(R.string.CA_RetryAnotherAudio), Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");

                return headers;
            }

        };
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1.0f));
// Adding request to request queue
        jsonRequest.setShouldCache(false);
        queue.add(jsonRequest);
    }

    /**
     * On first use the content policy is shown once, using the firstLaunchplicyconten flag in this
     * activity's preferences, and the attach menu opens from its OK button; after that the menu
     * opens directly. Images check image credit first, and videos check video credit, inline on
     * first use and through requestVideoCredit afterwards.
     */
    public final void showAttachMenu(View v) {
        if (!isPlayStoreBuild) {
            Toast.makeText(ChatActivityFragment.this, R.string.plzUsePlayStoreVersion, Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        boolean firstLaunchPlicyConten = prefs.getBoolean("firstLaunchplicyconten", true);
        if (firstLaunchPlicyConten) {
            // The flag is cleared before the dialog shows, so cancelling the dialog still counts
            // as having seen the policy.
            prefs.edit().putBoolean("firstLaunchplicyconten", false).apply();
            TextView msg = new TextView(this);
            SpannableString s = new SpannableString(getText(R.string.contentPolicy));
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
                            PopupMenu popupMenu = new PopupMenu(ChatActivityFragment.this, v);
                            popupMenu.getMenuInflater().inflate(R.menu.attach_file_menu, popupMenu.getMenu());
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

                                            // Post params to be sent to the server
                                            Request<String> sr = new StringRequest(1,
                                                    "https://ar.chat-backend.example/gcm_server_php/getCredit.php", (new Response.Listener<String>() {
                                                public void onResponse(String param_json) {
                                                    if (creditDialog != null && creditDialog.isShowing()) {
                                                        creditDialog.dismiss();
                                                        creditDialog = null;
                                                    }
                                                    try {

                                                        // The credit must be a plain integer; the picker
                                                        // opens with code 6910 only when it is above zero.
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
                                                            // handleNoCredit with 0 opens the image purchase
                                                            // dialog.
                                                            handleNoCredit(ChatActivityFragment.this, 0);
                                                        }
                                                    } catch (Exception e) {
                                                        Toast.makeText(ChatActivityFragment.this,
                                                                R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
                                                    }

                                                }
                                            }), (new Response.ErrorListener() {
                                                public void onErrorResponse(VolleyError response) {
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
                                                    params.put("credit_type", "no_of_images_pp");

                                                    return params;
                                                }

                                            };
                                            // Same timeout and retry as the send requests.
                                            sr.setRetryPolicy(new DefaultRetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1.0f));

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
                                            Request<String> sr_videoget_ = new StringRequest(1,
                                                    "https://ar.chat-backend.example/gcm_server_php/getCredit.php", (new Response.Listener<String>() {
                                                public void onResponse(String param_json) {
                                                    if (creditDialog != null && creditDialog.isShowing()) {
                                                        creditDialog.dismiss();
                                                        creditDialog = null;
                                                    }
                                                    try {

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
                                                            // handleNoCredit with 1 opens the video purchase
                                                            // dialog.
                                                            handleNoCredit(ChatActivityFragment.this, 1);
                                                        }
                                                    } catch (Exception e) {
                                                        Toast.makeText(ChatActivityFragment.this,
                                                                R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
                                                    }

                                                }
                                            }), (new Response.ErrorListener() {
                                                public void onErrorResponse(VolleyError response) {
                                                    // Here the toast is inside the isShowing check, so
                                                    // it appears only when the progress dialog was still
                                                    // up.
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
                                            sr_videoget_.setRetryPolicy(new DefaultRetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1.0f));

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
            // Same menu as the first-use path, but videos go through requestVideoCredit, which
            // uses the chat-server credit script.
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

                            Request<String> sr = new StringRequest(1,
                                    "https://ar.chat-backend.example/gcm_server_php/getCredit.php",
                                    new Response.Listener<String>() {

                                        @Override
                                        public void onResponse(String param_json) {
                                            if (creditDialog != null && creditDialog.isShowing()) {
                                                creditDialog.dismiss();
                                            }
                                            try {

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
                                public void onErrorResponse(VolleyError response) {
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


                            // No retry policy or cache setting is applied to this request, so
                            // Volley's defaults hold.
                            queue.add(sr);
                            return true;

                        case R.id.attachVideoMenuItem:
                            requestVideoCredit();
                            return true;
                    }
                    return false;
                }
            });
            popupMenu.show();
        }
    }

	/**
	 * Loads a local image file as a circle-cropped bitmap at the given size and sets it as the
	 * toolbar logo; a missing file leaves the logo unchanged.
	 */
	public final void loadThumbnail(String localPartnerAvatarPath, int width,
			int height) {
		try {
			File file = new File(localPartnerAvatarPath);
			if (file.exists()) {
				int viewWidth = width;
				int viewHeight = height;
				Glide.with(this)
						.asBitmap()
						.load(file)
						.apply(RequestOptions.centerCropTransform())
						.apply(RequestOptions.circleCropTransform())
						.apply(RequestOptions.skipMemoryCacheOf(true))
						.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
						.into(new CustomTarget<Bitmap>(viewWidth, viewHeight) {
							@Override
							public void onResourceReady(Bitmap bitmap,
									Transition<? super Bitmap> transition) {
								// The action bar is checked again, since the load can finish after
								// the toolbar is gone.
								if (bitmap != null && getSupportActionBar() != null) {
									getSupportActionBar().setLogo(new BitmapDrawable(getResources(), bitmap));
								}
							}

							@Override
							public void onLoadCleared(Drawable placeholder) {}
						});
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Handle sending an image.
	 *
	 * @param path
	 *            the path of the image.
	 */
	public final void sendImageMessage(final String path) {

		// Uses the shared uploadDialog; this one can be cancelled, which only hides it while the
		// upload continues.
		uploadDialog = new ProgressDialog(ChatActivityFragment.this);

		uploadDialog.setTitle(getResources().getString(
				R.string.CA_UploadingImage));
		uploadDialog.setMessage(getResources().getString(R.string.CA_waiting));
		uploadDialog.setCancelable(true);
		uploadDialog.setIndeterminate(true);
		uploadDialog.show();

		// The row stores the file path in message, so the image shows at once; the row is deleted
		// if the upload fails.
		final ContentValues values = new ContentValues();
		values.put("type", DataProvider.MessageType.OUTGOINGImage.ordinal());
		values.put("message", path);
		values.put("receiverEmail", partnerEmail);
		values.put("senderEmail", senderEmail);

		Uri result = getContentResolver()
				.insert(DataProvider.messagesUri, values);
		// The row id follows the messages URI prefix
		final String mArg3;
		if (result != null) {
			String s = result.toString();
			if (s.startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/messages/")) {
				// The prefix is 67 characters long, so only the row id is kept; for example
				// ".../messages/42" gives "42". A result outside this prefix leaves the id empty.
				mArg3 = s.substring(67);
			} else {
				mArg3 = "";
			}
		} else {
			mArg3 = "";
		}

		RequestQueue requestQueue = NetworkSingleton.getInstance(
				getApplicationContext()).getRequestQueue();
		HashMap<String, String> postData = new HashMap<String, String>();
		// The whole file is base64-encoded into the JSON body. onActivityResult caps 6910 picks at
		// 2 MiB before calling this; the 6915 path sends without that check.
		postData.put("encoded_string",
				AppUtils.encodeFileToBase64(new File(path)));
		postData.put("image_name", "myTest.jpg");
		postData.put("fromEmail", senderEmail);
		postData.put("toEmail", partnerEmail);
		postData.put("destRegID", destRegID);
		postData.put("msg", "image");
		postData.put("callerName", callerName);
		postData.put("callerGender", callerGender);
		postData.put("callerAge", callerAge);
		postData.put("callerRegID", callerRegID);
		postData.put("callerAvatar", callerAvatar);
		postData.put("outgoingID", mArg3);
		postData.put("versionCode", String.valueOf(versionCode));
		postData.put("rank", rank);
		postData.put("activitylevel", activityLevel);
		postData.put("deviceid", deviceId);
		postData.put("packageName", "com.jalvalin.randomneighborchatEnglish");

		JsonObjectRequest jsArrayRequest = new JsonObjectRequest(
				1, "https://chat-server.example/gcm_server_php/image_upload_paid_volM.php",
				new JSONObject(postData),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						if (ChatActivityFragment.getUploadDialog(ChatActivityFragment.this) != null)
							ChatActivityFragment.getUploadDialog(ChatActivityFragment.this).dismiss();
						if (!TextUtils.isEmpty(response.toString())) {

							try {
								// Any qstatus not ending in "success" deletes the row and shows
								// the retry toast.
								if (!response.getString("qstatus").endsWith(
										"success")) {
									getContentResolver()
											.delete(DataProvider.messagesUri,
													"_id = ? ",
													new String[] { mArg3 });
									Toast.makeText(
											ChatActivityFragment.this,
											getResources()
													.getString(R.string.CA_RetryAnotherImage),
											Toast.LENGTH_SHORT).show();

								} else {
									ContentValues updatedValues = new ContentValues();
									updatedValues.put(
											"msgstatus", 1);
									getContentResolver().update(
											DataProvider.messagesUri,
											updatedValues,
											"_id=?",
											new String[] { mArg3 });
									Toast.makeText(
											ChatActivityFragment.this,
											getResources()
													.getString(R.string.CA_ImageSent),
											Toast.LENGTH_SHORT).show();
									try {
										creditTextView.setVisibility(View.VISIBLE);
										String creditString = getResources()
												.getString(
														R.string.textView_Images_you_have)
												+ ":"
												+ String.valueOf(response
														.get("IMAGE_CREDIT"));
										creditTextView.setText(creditString);

									} catch (Exception e) {

									}
									// Successful image sends count toward the secondary
									// interstitial threshold.
									maybeShowInterstitialAdSecondary();

								}
							} catch (Exception e) {
								getContentResolver().delete(
										DataProvider.messagesUri,
										"_id = ? ",
										new String[] { mArg3 });
								Toast.makeText(ChatActivityFragment.this,
										getResources()
												.getString(R.string.CA_RetryAnotherImage),
										Toast.LENGTH_SHORT).show();

							}

						} else {
							getContentResolver().delete(
									DataProvider.messagesUri,
									"_id = ? ",
									new String[] { mArg3 });
							Toast.makeText(ChatActivityFragment.this,
									getResources()
											.getString(R.string.CA_RetryAnotherImage),
									Toast.LENGTH_SHORT).show();

						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (ChatActivityFragment.getUploadDialog(ChatActivityFragment.this) != null)
							ChatActivityFragment.getUploadDialog(ChatActivityFragment.this).dismiss();
						getContentResolver().delete(DataProvider.messagesUri,
								"_id = ? ",
								new String[] { mArg3 });
						Toast.makeText(
								ChatActivityFragment.this,
								getResources().getString(
										R.string.CA_RetryAnotherImage),
								Toast.LENGTH_SHORT).show();

					}
				}) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("Content-Type", "application/json; charset=utf-8");
				return params;
			}

		};
		jsArrayRequest.setRetryPolicy(new DefaultRetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1f));
		jsArrayRequest.setShouldCache(false);
		requestQueue.add(jsArrayRequest);
	}

	/**
	 * The switch drives MessagesFragment's scroll-to-bottom flag. If reaching the fragment throws,
	 * the switch is flipped back so it matches the list; a null fragment changes nothing and
	 * leaves the switch as tapped.
	 */
	public final void bindToggleListener() {
		autoScrollSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ChatActivityFragment.getAutoScrollSwitch(ChatActivityFragment.this).isChecked()) {

					try {
						MessagesFragment mFragment = (MessagesFragment) getSupportFragmentManager()
								.findFragmentById(R.id.msg_list_fr);

						if (mFragment != null) {
							mFragment.setScrollToBottom(true);
							// Turning auto-scroll on also hides the new-messages prompt, since the
							// list will follow new messages.
							headerTextView
									.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						Toast.makeText(ChatActivityFragment.this,
								R.string.pleaseWaitForLoading,
								Toast.LENGTH_SHORT).show();
						ChatActivityFragment.getAutoScrollSwitch(ChatActivityFragment.this).setChecked(false);
					}
				} else {
					try {
						MessagesFragment mFragment = (MessagesFragment) getSupportFragmentManager()
								.findFragmentById(R.id.msg_list_fr);

						if (mFragment != null) {
							mFragment.setScrollToBottom(false);
						}
					} catch (Exception e) {
						Toast.makeText(ChatActivityFragment.this,
								R.string.pleaseWaitForLoading,
								Toast.LENGTH_SHORT).show();
						ChatActivityFragment.getAutoScrollSwitch(ChatActivityFragment.this).setChecked(true);
					}

				}
			}
		});
	}

	/**
	 * Admin-only: lets an admin set the partner's activity level to 1, 2 or 3 for low, medium and
	 * high. The admin's own email is sent as setteremail.
	 */
	public final void showActivityLevelDialog() {
		if (adminEmails.contains(senderEmail)) {

			final String[] lb2Items = {
					getString(R.string.lowactive),
					getString(R.string.mediumactive),
					getString(R.string.highactive) };

			AlertDialog.Builder lb2Builder = new AlertDialog.Builder(this,
					R.style.MyDialogTheme);
			lb2Builder.setTitle(R.string.activitylevel);

			lb2Builder.setSingleChoiceItems(lb2Items, 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							((AlertDialog) dialog).getListView().setTag(
									new Integer(whichButton));
						}
					});

			// A one-element array lets the inner getParams read the value set in the click
			// handler.
			final Integer[] indexSet = new Integer[1];
			lb2Builder.setPositiveButton(R.string.doneprmpt,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							Integer index = (Integer) ((AlertDialog) dialog)
									.getListView().getTag();
							// With no tap the tag is null, so the preselected first item, index 0
							// (low), is used.
							if (index == null)
								index = 0;
							// The server level is the index plus 1, so medium, index 1, is sent as
							// "2".
							indexSet[0] = (index + 1);

							activityLevelProgress = new ProgressDialog(
									ChatActivityFragment.this);

							activityLevelProgress
									.setTitle(R.string.setactivitylevel);
							activityLevelProgress
									.setMessage(getString(R.string.br_DialogSendingPleaseWait));
							activityLevelProgress.setCancelable(true);
							activityLevelProgress.setIndeterminate(true);
							activityLevelProgress.show();

							RequestQueue queue = NetworkSingleton.getInstance(
									getApplicationContext()).getRequestQueue();

							StringRequest stringRequest = new StringRequest(
									Request.Method.POST,
									"https://chat-server.example/gcm_server_php/setActivityLevel.php",
									new Response.Listener<String>() {

										@Override
										public void onResponse(String response) {
											if (activityLevelProgress != null)

											{
												activityLevelProgress.dismiss();
											}
											if (!TextUtils.isEmpty(response)) {

												if (response.endsWith("success")) {
													Toast.makeText(
															ChatActivityFragment.this,
															getString(R.string.taskDonePrmpt),
															Toast.LENGTH_SHORT)
															.show();
												}

												else {
													Toast.makeText(
															ChatActivityFragment.this,
															getString(R.string.pleaseTryAgain),
															Toast.LENGTH_SHORT)
															.show();
												}

											}

											else {
												Toast.makeText(
														ChatActivityFragment.this,
														getString(R.string.pleaseTryAgain),
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									}, new Response.ErrorListener() {

										@Override
										public void onErrorResponse(VolleyError error) {
											if (activityLevelProgress != null)

											{
												activityLevelProgress.dismiss();
											}
											Toast.makeText(
													ChatActivityFragment.this,
													getString(R.string.pleaseTryAgain),
													Toast.LENGTH_SHORT).show();
										}
									}) {

								@Override
								public Map<String, String> getParams() {
									Map<String, String> params = new HashMap<String, String>();

									params.put("email",
											partnerEmail);
									params.put("activitylevel",
											String.valueOf(indexSet[0]));
									params.put("setteremail",
											senderEmail);

									return params;
								}

							};

							queue.add(stringRequest);

						}
					})
					.setNegativeButton(R.string.cancel_btn,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			lb2Builder.create().show();
		} else {
			Toast.makeText(this, R.string.adminuseonly, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Handle a sending a video.
	 *
	 * @param path
	 *            the path of the video.
	 */
	public final void sendVideoMessage(final String path) {

		// The row is inserted before the progress dialog appears, so the video shows in the list
		// while it uploads.
		final ContentValues values = new ContentValues();

		values.put("type", DataProvider.MessageType.OUTGOINGVIDEO.ordinal());
		values.put("message", path);
		values.put("receiverEmail", partnerEmail);
		values.put("senderEmail", senderEmail);

		Uri result = getContentResolver()
				.insert(DataProvider.messagesUri, values);

		// The row id follows the messages URI prefix
		final String mArg3;
		if (result != null) {
			String s = result.toString();
			if (s.startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/messages/")) {

				// Same 67-character prefix as in sendImageMessage; ".../messages/7" gives "7".
				mArg3 = s.substring(67);
			} else {
				mArg3 = "";
			}
		} else {
			mArg3 = "";
		}

		uploadDialog = new ProgressDialog(ChatActivityFragment.this);

		uploadDialog.setTitle(getResources().getString(
				R.string.CA_UploadVideo));
		uploadDialog.setMessage(getResources().getString(R.string.CA_waiting));
		uploadDialog.setCancelable(true);
		uploadDialog.setIndeterminate(true);
		uploadDialog.show();

		RequestQueue requestQueue = NetworkSingleton.getInstance(
				getApplicationContext()).getRequestQueue();

		HashMap<String, String> postData = new HashMap<String, String>();
		// The whole video, at most 5 MiB after the check in onActivityResult, is base64-encoded
		// into the JSON body.
		postData.put("encoded_string",
				AppUtils.encodeFileToBase64(new File(path)));
		postData.put("video_name", "myTest.mp4");
		postData.put("fromEmail", senderEmail);
		postData.put("toEmail", partnerEmail);
		postData.put("destRegID", destRegID);
		postData.put("msg", "video");
		postData.put("callerName", callerName);
		postData.put("callerGender", callerGender);
		postData.put("callerAge", callerAge);
		postData.put("callerRegID", callerRegID);
		postData.put("callerAvatar", callerAvatar);
		postData.put("outgoingID", mArg3);
		postData.put("versionCode", String.valueOf(versionCode));
		postData.put("rank", rank);
		postData.put("activitylevel", activityLevel);
		postData.put("deviceid", deviceId);
		postData.put("packageName", "com.jalvalin.randomneighborchatEnglish");

		JsonObjectRequest jsArrayRequest = new JsonObjectRequest(
				1,
				"https://chat-server.example/gcm_server_php/video_upload_paid_volM.php",
				new JSONObject(postData),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						if (ChatActivityFragment.getUploadDialog(ChatActivityFragment.this) != null)
							ChatActivityFragment.getUploadDialog(ChatActivityFragment.this).dismiss();
						if (!TextUtils.isEmpty(response.toString())) {

							try {
								if (!response.getString("qstatus").endsWith(
										"success")) {
									getContentResolver()
											.delete(DataProvider.messagesUri,
													"_id = ? ",
													new String[] { mArg3 });
									Toast.makeText(
											ChatActivityFragment.this,
											getResources()
													.getString(R.string.CA_RetryAnotherVideo),
											Toast.LENGTH_SHORT).show();
									// return skips the credit update below after a failed send.
									return;

								} else {
									ContentValues updatedValues = new ContentValues();
									updatedValues.put(
											"msgstatus", 1);
									getContentResolver().update(
											DataProvider.messagesUri,
											updatedValues,
											"_id=?",
											new String[] { mArg3 });
									Toast.makeText(
											ChatActivityFragment.this,
											getResources()
													.getString(R.string.CA_VideoSent),
											Toast.LENGTH_SHORT).show();
									// Video sends count toward the secondary interstitial like
									// images.
									maybeShowInterstitialAdSecondary();

								}
							} catch (Exception e) {
								getContentResolver().delete(
										DataProvider.messagesUri,
										"_id = ? ",
										new String[] { mArg3 });
								Toast.makeText(ChatActivityFragment.this,
										getResources()
												.getString(R.string.CA_RetryAnotherVideo),
										Toast.LENGTH_SHORT).show();
								return;
							}
							// VIDEO_CREDIT is the remaining video credit; a missing key only skips
							// the display.
							try {
								creditTextView.setVisibility(View.VISIBLE);
								String creditString = getResources().getString(
										R.string.textView_Videos_you_have)
										+ ":"
										+ String.valueOf(response
												.get("VIDEO_CREDIT"));
								creditTextView.setText(creditString);
							} catch (Exception e) {

							}

						} else {
							getContentResolver().delete(
									DataProvider.messagesUri,
									"_id = ? ",
									new String[] { mArg3 });
							Toast.makeText(ChatActivityFragment.this,
									getResources()
											.getString(R.string.CA_RetryAnotherVideo),
									Toast.LENGTH_SHORT).show();

						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Video upload errors are logged under the tag "Video" before the row is
						// deleted.
						Log.e("Video", " " + error.getMessage());
						error.printStackTrace();

						if (ChatActivityFragment.getUploadDialog(ChatActivityFragment.this) != null)
							ChatActivityFragment.getUploadDialog(ChatActivityFragment.this).dismiss();
						getContentResolver().delete(DataProvider.messagesUri,
								"_id = ? ",
								new String[] { mArg3 });
						Toast.makeText(
								ChatActivityFragment.this,
								getResources().getString(
										R.string.CA_RetryAnotherVideo),
								Toast.LENGTH_SHORT).show();

					}
				}) {

			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("Content-Type", "application/json; charset=utf-8");
				return params;
			}

		};

		jsArrayRequest.setRetryPolicy(new DefaultRetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1f));
		jsArrayRequest.setShouldCache(false);
		requestQueue.add(jsArrayRequest);
	}
	
	/**
	 * Opens the purchase dialog for the given index.
	 *
	 * @param index
	 *            0 for images, 1 for videos.
	 */
	public final void selectView(int index) {

		// 0 opens the image packs and 1 the video packs; any other index does nothing.
		switch (index) {

		case 0:
			showImagePurchaseDialog();
			break;
		case 1:
			showVideoPurchaseDialog();
			break;

		default:
			break;

		}
	}

	/**
	 * Sets the online marker's alpha; 1 shows it and 0 hides it.
	 */
	public final void setStatusAlpha(float alpha) {
		try

		{
			this.statusView.setAlpha(alpha);
		} catch (Exception e) {
			this.statusView.setAlpha(alpha);
		}

	}

    /**
     * Two chained requests. The first fetches the partner's picture as base64, writes it to the
     * per-partner file, and refreshes the logo and the cached row. The second fetches the status
     * text and shows a dialog whose picture opens in a viewer when tapped. Without a picture,
     * showProfilePicError falls back to loadFriendInfo.
     */
    public final void showProfileDialog(final String send) {



        uploadDialog = new ProgressDialog(ChatActivityFragment.this);
        uploadDialog.setTitle(getResources().getString(R.string.gettingMyFriendInformation));
        uploadDialog.setMessage(getResources().getString(R.string.CA_waiting));
        uploadDialog.setCancelable(false);
        uploadDialog.setIndeterminate(true);
        uploadDialog.show();

        RequestQueue requestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        // The email is URI-encoded because it travels in the query string.
        String url = "https://chat-backend.example/gcm_server_php/get_profile_pic_man.php?destemail=" + Uri.encode(partnerEmail);
        Request<String> sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // getProgressDialog returns uploadDialog, the dialog created at the top of this
                // method.
                if ((ChatActivityFragment.getProgressDialog(ChatActivityFragment.this) != null) && (ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).isShowing()))
                    ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).dismiss();

                File imgFile;
                String jsMessage;
                byte[] decodedString;
                FileOutputStream fos;
                try {

                    if (response == null) {
                        ChatActivityFragment.showProfilePicError(ChatActivityFragment.this);
                        return;
                    } else if (TextUtils.isEmpty(response)) {
                        ChatActivityFragment.showProfilePicError(ChatActivityFragment.this);
                        return;
                    }

                    // Text before the first "[" is dropped; without a "[", substring throws and
                    // the retry toast appears.
                    jsMessage = response.substring(response.indexOf("["));

                    JSONArray jsonArray = new JSONArray(jsMessage);


                    jsMessage = jsonArray.getJSONObject(0).getString("image_base64");


                    // A value of one character or less counts as no picture.
                    if (jsMessage.length() > 1) {


                        // Named from partnerEmail.hashCode(), so a new download overwrites the
                        // partner's earlier file.
                        imgFile = new File(ChatActivityFragment.getAppContext(ChatActivityFragment.this).getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/ProfilePic" + partnerEmail.hashCode() + ".jpg");


                        decodedString = Base64.decode(jsMessage, Base64.DEFAULT);
                        fos = new FileOutputStream(imgFile);
                        fos.write(decodedString);
                        fos.close();
                    } else {
                        ChatActivityFragment.showProfilePicError(ChatActivityFragment.this);
                        return;
                    }

                } catch (Exception ex) {
                    Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                    return;
                }



                try {
                    loadThumbnail(imgFile.getAbsolutePath(), thumbnailSize, thumbnailSize);
                    // The cached row is deleted and inserted again, so the table keeps one picture
                    // row per email.
                    getContentResolver().delete(DataProvider.profilePicUri, "useremail = ? ", new String[]{partnerEmail});
                    ContentValues cv = new ContentValues(2);
                    cv.put("useremail", partnerEmail);
                    cv.put("picpath", imgFile.getAbsolutePath());
                    // Width and height both take thumbnailSize, which is 100 from the field
                    // initializer.
                    cv.put("picwidth", thumbnailSize);
                    cv.put("picheight", thumbnailSize);

                    ChatActivityFragment.getAppContext(ChatActivityFragment.this).getContentResolver().insert(DataProvider.profilePicUri, cv);

                    final File finalImgFile = imgFile;


                    // A new uploadDialog replaces the first one, which was dismissed when the
                    // picture response arrived.
                    uploadDialog = new ProgressDialog(ChatActivityFragment.this);
                    ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).setTitle(getResources().getString(R.string.gettingMyFriendInformation));
                    ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).setMessage(getResources().getString(R.string.CA_waiting));
                    ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).setCancelable(false);
                    ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).setIndeterminate(true);
                    ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).show();

                    RequestQueue requestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
                    String url = "https://chat-backend.example/gcm_server_php/getSubStatus_vol.php";




                    final HashMap<String, String> params = new HashMap<String, String>();
                    params.put("sub_email", partnerEmail);

                    // method 1 = POST
                    JsonObjectRequest jsonRequest = new JsonObjectRequest(1, url, new JSONObject(params), new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if ((ChatActivityFragment.getProgressDialog(ChatActivityFragment.this) != null) && (ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).isShowing()))
                                ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).dismiss();

                            if (!TextUtils.isEmpty(response.toString())) {


                                try {
                                    final String SUB_STATUS = response.getString("SUB_STATUS");


                                    if ((ChatActivityFragment.getProgressDialog(ChatActivityFragment.this) != null) && (ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).isShowing()))
                                        ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).dismiss();

                                    final Dialog d = new Dialog(ChatActivityFragment.this);
                                    d.setTitle(partnerName);
                                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);


                                    LinearLayout ll = new LinearLayout(ChatActivityFragment.this);

                                    TextView tv = new TextView(ChatActivityFragment.this);
                                    tv.setText(partnerName);
                                    tv.setWidth(dialogWidth);
                                    tv.setPadding(4, 0, 4, 10);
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
                                                // FileProvider turns the app-private file into a
                                                // content URI that the viewer can open with the read
                                                // grant; the authority must match the app's declared
                                                // provider.
                                                Uri fileUri = FileProvider.getUriForFile(ChatActivityFragment.this, "com.jalvalin.randomneighborchatEnglish.fileprovider", new File(finalImgFile.getAbsolutePath()));
                                                intent.setDataAndType(fileUri, "image/*");
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                startActivity(intent);
                                            } catch (Exception ex) {
                                            }
                                        }
                                    });

                                    try {

                                        // The file written above is loaded at avatarSize, which
                                        // onCreate scales to half the window width.
                                        Glide.with(ChatActivityFragment.this).load(finalImgFile).apply(RequestOptions.overrideOf(avatarSize, avatarSize)).apply(RequestOptions.centerCropTransform()).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(iv);


                                    } catch (Exception ex) {
                                        try {
                                            if (partnerGender.equals("Male"))
                                                Glide.with(ChatActivityFragment.this).load(R.drawable.avatar_male).apply(RequestOptions.overrideOf(avatarSize, avatarSize)).apply(RequestOptions.centerCropTransform()).into(iv);
                                            else if (partnerGender.equals("Female"))
                                                Glide.with(ChatActivityFragment.this).load(R.drawable.avatar_female).apply(RequestOptions.overrideOf(avatarSize, avatarSize)).apply(RequestOptions.centerCropTransform()).into(iv);
                                        } catch (Exception ex1) {
                                        }
                                    }

                                    ll.addView(tv);
                                    ll.addView(iv);

                                    TextView genderTv = new TextView(ChatActivityFragment.this);

                                    if (partnerGender.trim().equals("Male"))
                                        genderTv.setText(getString(R.string.vMale) + " (" + partnerAge + ") " + getString(R.string.vYears));
                                    else
                                        genderTv.setText(getString(R.string.vFemale) + " (" + partnerAge + ") " + getString(R.string.vYears));
                                    genderTv.setWidth(dialogWidth);
                                    genderTv.setGravity(Gravity.CENTER);
                                    genderTv.setPadding(4, 0, 4, 10);
                                    ll.addView(genderTv);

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
                                    dialogButton.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            d.dismiss();

                                            showSoftKeyboard(mEditTextMessage);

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
                                    Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            if (ChatActivityFragment.getProgressDialog(ChatActivityFragment.this) != null)
                                ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).dismiss();

                            Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> headers = new HashMap<String, String>();
                            // A form content type is declared while the body is a JSON object.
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
            public void onErrorResponse(VolleyError error) {



                if ((ChatActivityFragment.getProgressDialog(ChatActivityFragment.this) != null) && (ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).isShowing()))
                    ChatActivityFragment.getProgressDialog(ChatActivityFragment.this).dismiss();

                Toast.makeText(ChatActivityFragment.this,R.string.pleaseTryAgain,Toast.LENGTH_SHORT).show();


            }
        });

        sr.setRetryPolicy(new DefaultRetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1.0F));

        sr.setShouldCache(false);


        requestQueue.add(sr);
    }

    /**
     * Closes the purchase progress opened by showPurchaseProgress; nulling the field makes a
     * repeat call do nothing.
     */
    public final void dismissPendingDialog() {

        if ((blockProgressDialog != null) && (blockProgressDialog.isShowing())) {
            blockProgressDialog.dismiss();
            blockProgressDialog = null;
        }

    }




    /**
     * Builds the emoji keyboard for the message box, rooted at the background layout. The button
     * icon becomes a keyboard while the popup is up and returns on dismiss, and the popup closes
     * when the soft keyboard closes.
     */
    public final void setupEmojiPopup() {
        emojiPopup = EmojiPopup.Builder.fromRootView(backgroundLayout2).setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener() {
            @Override
            public void onEmojiBackspaceClick(View view) {

            }
        }).setOnEmojiClickListener(new OnEmojiClickListener() {
            @Override
            public void onEmojiClick(EmojiImageView emojiImageView, Emoji emoji) {

            }
        }).setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
            @Override
            public void onEmojiPopupShown() {
                emojiImageButton.setImageResource(R.drawable.ic_keyboard_grey_500_36dp);
            }
        }).setOnSoftKeyboardOpenListener(new OnSoftKeyboardOpenListener() {
            @Override
            public void onKeyboardOpen(final int i) {
            }
        }).setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
            @Override
            public void onEmojiPopupDismiss() {
                emojiImageButton.setImageResource(R.drawable.emoji_people);
            }
        }).setOnSoftKeyboardCloseListener(new OnSoftKeyboardCloseListener() {
            @Override
            public void onKeyboardClose() {
                // Closing the soft keyboard also closes the popup.
                emojiPopup.dismiss();
            }
        }).build(mEditTextMessage);
    }

    /**
     * A silent form of the first half of showProfileDialog: it fetches the partner's picture,
     * writes it to the per-partner file, sets it as the logo and replaces the cached row. Any
     * failure leaves everything as it was.
     */
    public final void cacheProfilePicture(String email) {
        RequestQueue requestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        // The URL is built from partnerEmail, which is the value onCreate passes as email.
        String url = "https://chat-backend.example/gcm_server_php/get_profile_pic.php?destemail=" + Uri.encode(partnerEmail);


        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                File imgFile;
                String jsMessage;
                byte[] decodedString;
                FileOutputStream fos;
                try {

                    if (response == null) return;
                    else if (TextUtils.isEmpty(response)) return;

                    jsMessage = response.substring(response.indexOf("["));

                    JSONArray jsonArray = new JSONArray(jsMessage);
                    jsMessage = jsonArray.getJSONObject(0).getString("image_base64");


                    if (jsMessage.length() > 1) {

                        imgFile = new File(ChatActivityFragment.getAppContext(ChatActivityFragment.this).getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/ProfilePic" + partnerEmail.hashCode() + ".jpg");


                        decodedString = Base64.decode(jsMessage, Base64.DEFAULT);
                        fos = new FileOutputStream(imgFile);
                        fos.write(decodedString);
                        fos.close();
                    } else return;


                    loadThumbnail(imgFile.getAbsolutePath(), thumbnailSize, thumbnailSize);
                    getContentResolver().delete(DataProvider.profilePicUri, "useremail = ? ", new String[]{partnerEmail});
                    ContentValues cv = new ContentValues(2);
                    cv.put("useremail", partnerEmail);
                    cv.put("picpath", imgFile.getAbsolutePath());
                    cv.put("picwidth", thumbnailSize);
                    cv.put("picheight", thumbnailSize);

                    ChatActivityFragment.getAppContext(ChatActivityFragment.this).getContentResolver().insert(DataProvider.profilePicUri, cv);


                } catch (Exception ex) {
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        requestQueue.add(sr);
    }


    /**
     * The globalblk flag in "globalblkf" marks a banned user. The dialog cannot be cancelled and
     * OK closes the chat, as in bannedReceiver.
     */
    public final void showBannedDialog() {
        try {
            boolean isBlocked = getSharedPreferences("globalblkf", 0).getBoolean("globalblk", false);
            if (isBlocked) {
                final TextView message = new TextView(this);
                final SpannableString s = new SpannableString(getText(R.string.youBannedMessage));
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

    /**
     * Lists three image packs; the chosen index sets the SKU in pendingMessage, 0 five, 1 ten and
     * 2 twenty. Continue shows the purchase progress, asks billing for that SKU's details, and
     * launches the flow when exactly one result comes back; the purchase listener in
     * setupBillingClient continues from there.
     */
    public final void showImagePurchaseDialog(){
        final CharSequence[] items;

        items = new CharSequence[]{getString(R.string.choice_FiveImages), getString(R.string.choice_TenImages),
                getString(R.string.choice_TwentyImages)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyDialogTheme);
        builder.setTitle(getResources().getString(R.string.toViewPrice))
                .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichNewGroup) {

                        if (whichNewGroup==0){ //tier 1

                            pendingMessage= "five_private_images_en";

                        } else if (whichNewGroup==1){ //tier 2

                            pendingMessage= "ten_private_images_en";

                        }else  if (whichNewGroup==2){ //tier 3

                            pendingMessage= "twenty_private_images_en";

                        }

                    }
                })
                .setPositiveButton(R.string.buy_Prompt_continue, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        if (TextUtils.isEmpty(pendingMessage))
                            pendingMessage= "five_private_images_en";

                        String sender = senderEmail;
                        String selectedSku = pendingMessage;
                        showPurchaseProgress();

                        //start the real purchase deal soon
                        try {
                            List<String> skuList = new ArrayList<> ();
                            skuList.add(pendingMessage);

                            SkuDetailsParams params2= SkuDetailsParams.newBuilder().setSkusList(skuList).setType("inapp").build();

                            SkuDetailsResponseListener listener2=new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {

                                    // Only a single matching item launches the billing flow.
                                    if (billingResult.getResponseCode() == 0 && list != null && list.size() == 1) {

                                        SkuDetails skuDetails = list.get(0);

                                        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder ().setSkuDetails(skuDetails);

                                        billingClient.launchBillingFlow(ChatActivityFragment.this, builder.build());
                                    }

                                }
                            };
                            // Throws when billingClient is null, for example after onDestroy; the
                            // catch closes the progress and shows an error.
                            billingClient.querySkuDetailsAsync(params2, listener2);
                        } catch (Exception e2) {
                            dismissPendingDialog();
                            showErrorMessage(getResources().getString(R.string.Iab_errorLaunchingPurchaseFlow));

                        }
                    }
                })
                .setNegativeButton(R.string.buy_Prompt_Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        return;
                    }
                });
        AlertDialog alertDialog=builder.create();

        alertDialog.show();
    }


    /**
     * Only when audioFeatureEnabled is 1. An install not from the store clears isPlayStoreBuild
     * and shows a dialog that closes the screen, unless senderEmail equals one fixed string;
     * senderEmail must be non-null here.
     */
    public final void checkPlayStoreVersion(){

        if (GCMIntentService.audioFeatureEnabled==1) {
            //confirm user is using Play Store version
            if (!AppUtils.isInstalledFromPlayStore(ChatActivityFragment.this)
                    && !senderEmail.equals("SksxQVZLSS9ZcnprYUFkd0hoNzZtbWp0UnRxMzE0akh6NnBNNUxhVnVzZz0=")
            ){
                isPlayStoreBuild=false;

                showConnectionError(getString(R.string.plzUsePlayStoreVersion));
            }
        }

    }

    /**
     * Same flow as showImagePurchaseDialog with the three video packs.
     */
    public final void showVideoPurchaseDialog(){
        final CharSequence[] items;

        items = new CharSequence[]{getString(R.string.choice_FiveVids), getString(R.string.choice_TenVids),
                getString(R.string.choice_TwentyVids)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setTitle(getResources().getString(R.string.toViewPrice))
                .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichNewGroup) {
                        if (whichNewGroup == 0) { //tier 1

                            pendingMessage = "five_private_videos_en";

                        } else if (whichNewGroup == 1) { //tier 2

                            pendingMessage = "ten_private_videos_en";

                        } else if (whichNewGroup == 2) { //tier 3

                            pendingMessage = "twenty_private_videos_en";

                        }
                    }
                })
                .setPositiveButton(R.string.buy_Prompt_continue, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        if (TextUtils.isEmpty(pendingMessage))
                            pendingMessage = "five_private_videos_en";

                        String sender = senderEmail;
                        String selectedSku = pendingMessage;
                        showPurchaseProgress();

                        //start the real purchase deal soon
                        try {
                            List<String> skuList = new ArrayList<> ();
                            skuList.add(pendingMessage);

                            SkuDetailsParams params2= SkuDetailsParams.newBuilder().setSkusList(skuList).setType("inapp").build();

                            SkuDetailsResponseListener listener2=new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {

                                    if (billingResult.getResponseCode() == 0 && list != null && list.size() == 1) {

                                        SkuDetails skuDetails = list.get(0);

                                        BillingFlowParams.Builder builder= BillingFlowParams.newBuilder ().setSkuDetails(skuDetails);

                                        billingClient.launchBillingFlow(ChatActivityFragment.this,builder.build());
                                    }

                                }
                            };
                            billingClient.querySkuDetailsAsync(params2, listener2);


                        } catch (Exception e2) {
                            dismissPendingDialog();

                            showErrorMessage(getResources().getString(R.string.Iab_errorLaunchingPurchaseFlow));
                        }
                    }
                })
                .setNegativeButton(R.string.buy_Prompt_Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        return;
                    }
                });
        AlertDialog alertDialog=builder.create();

        alertDialog.show();
    }

    /**
     * Sets only the emoji repeat counter for this partner back to 0.
     */
    public final void resetEmoCounter(){

        SharedPreferences sharedPref = getSharedPreferences(
                "mypchatmsgs", MODE_PRIVATE);

        SharedPreferences.Editor editor=sharedPref.edit();

        editor.putLong(partnerEmail+"emocounter",0);
        editor.apply();

    }


    /**
     * Runs only with the displaycountries subscription flag. The partner's coordinates from the
     * intent become a country name; "N/A" coordinates fail to parse and nothing is shown.
     */
    public final void displayCountry(){
        SharedPreferences prefs=getSharedPreferences("myCurrentSubscriptions",MODE_PRIVATE);
        boolean reallyShow=prefs.getBoolean("displaycountries",false);
        if (reallyShow){
            try{
                String location2=AppUtils.getCountryName(ChatActivityFragment.this,Double.parseDouble(latitude),Double.parseDouble(longitude));

                if (!TextUtils.isEmpty(location2)) {

                    countryTextView.setText(location2);
                    countryTextView.setVisibility(View.VISIBLE);

                }
            } catch(Exception e){

            }
        }

    }


    /**
     * Hides the new-messages prompt, not the online marker.
     */
    public void hideStatusView(){
        if (headerTextView!=null )
            headerTextView.setVisibility(View.GONE);
    }


    /**
     * Shows the app's own emoji grid. A tap sends the cell's position as text through the repeat
     * check, so the value is an index into AppUtils.emojis, for example "4" for the fifth cell.
     */
    public final void showEmojiPicker(){
        //check if not Play Store version
        if (!isPlayStoreBuild){
            Toast.makeText(this,R.string.plzUsePlayStoreVersion,Toast.LENGTH_SHORT).show();
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.emoji_gridview,
                (ViewGroup) findViewById(R.id.layout_root));



        GridView gridview =
                (GridView) layout.findViewById(R.id.myemojigridview);

        gridview.setAdapter(new EmojiAdapter(this, AppUtils.emojis));

        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setCancelable(true);
        emojiDialog = builder.create();



        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                // The dialog closes after every tap, so each open sends at most one emoji.
                sendEmojiIfNotRepeated(""+position);
                emojiDialog.dismiss();


            }
        });


        emojiDialog.show();


    }

    /**
     * Adds the "Error: " prefix to the message dialog text.
     */
    public void showErrorMessage(String errorMessage){

        showMessageDialog("Error: "+errorMessage);

    }

    public final void reloadMessages(){

        // Shows the partner's profile dialog again, fetching both the picture and the status.
        showProfileDialog(partnerEmail);

    }

    /**
     * Counts successful audio sends in the shared "interstitialAdBroadcast" counter and shows the
     * ready ad once the count reaches adultRoomCodeDefault. If no ad is ready, the count keeps
     * growing, so the next send tries again. Below the threshold, a missing ad is requested.
     */
    public final void maybeShowInterstitialAdPrimary() {

        subscriptionPrefs=getSharedPreferences("myCurrentSubscriptions",MODE_PRIVATE);
        if (subscriptionPrefs.getBoolean("noads",false)) return; //no interstitial ads



        SharedPreferences interstitialBroadcastCounterPrefs= getSharedPreferences("interstitialAdBroadcast",MODE_PRIVATE);
        SharedPreferences.Editor spe=interstitialBroadcastCounterPrefs.edit();
        long broadcastCounter=interstitialBroadcastCounterPrefs.getLong("myBroadcastCount",0)+1;
        spe.putLong("myBroadcastCount",broadcastCounter);

        if (broadcastCounter>=GCMIntentService.adultRoomCodeDefault){
            if (interstitialAd2!=null){
                //show second ad
                spe.putLong("myBroadcastCount",0);
                interstitialAd2.show(ChatActivityFragment.this);
            }

        }else if (interstitialAd2==null){

            requestInterstitialAd();
        }

        spe.apply();

    }

    /**
     * Loads the entry interstitial and shows it on its own. After the load, a non-cancellable
     * progress dialog stays up for retryDelayMs while a background thread waits, then the UI
     * thread dismisses it and shows the ad.
     */
    public final void loadInterstitialAd(){

        AdRequest adRequest=null;
        if (isRecording) {//non-personalized ads
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

        } else {
            adRequest = new AdRequest.Builder ()
                    .build();
        }
        InterstitialAd.load(ChatActivityFragment.this,getString(R.string.interstitial_randomchat_adID),
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        interstitialAd = null;

                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;

                        adProgressDialog=new ProgressDialog(ChatActivityFragment.this);
                        adProgressDialog.setTitle(getString(R.string.showingAd));
                        adProgressDialog.setMessage(getString(R.string.br_DialogSendingPleaseWait));
                        adProgressDialog.setCancelable(false);
                        adProgressDialog.setIndeterminate(true);
                        adProgressDialog.show();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    Thread.sleep(GCMIntentService.retryDelayMs);
                                }      catch(Exception e){  }


                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (adProgressDialog!=null&& adProgressDialog.isShowing())
                                            adProgressDialog.dismiss();

                                        // interstitialAd is read when the delayed step runs.
                                        interstitialAd.show(ChatActivityFragment.this);
                                    }
                                });
                            }

                        }).start();
                    }

                });

    }

    /**
     * Shares myBroadcastCount with the primary method, so audio, image and video sends all add to
     * one count while this path uses the cleanRoomNotifyDefault threshold.
     */
    public final void maybeShowInterstitialAdSecondary() {

        subscriptionPrefs=getSharedPreferences("myCurrentSubscriptions",MODE_PRIVATE);
        if (subscriptionPrefs.getBoolean("noads",false)) return; //no interstitial ads



        SharedPreferences interstitialBroadcastCounterPrefs= getSharedPreferences("interstitialAdBroadcast",MODE_PRIVATE);
        SharedPreferences.Editor spe=interstitialBroadcastCounterPrefs.edit();
        long broadcastCounter=interstitialBroadcastCounterPrefs.getLong("myBroadcastCount",0)+1;
        spe.putLong("myBroadcastCount",broadcastCounter);

        if (broadcastCounter>=GCMIntentService.cleanRoomNotifyDefault){
            if (interstitialAd2!=null){
                //show second ad
                spe.putLong("myBroadcastCount",0);
                interstitialAd2.show(ChatActivityFragment.this);
            }

        }else if (interstitialAd2==null){

            requestInterstitialAd();
        }

        spe.apply();


    }

    /**
     * Records up to 60 seconds of AMR-NB audio into a timestamped 3GPP file in the app music
     * folder, while a non-cancellable dialog shows the elapsed time. Stop, or reaching the limit,
     * stops and releases the recorder and uploads when callerName is set; Cancel stops without
     * uploading and leaves the file on disk.
     */
    public final void startVoiceRecording(){



        final String mFileName;
        mFileName = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath()
                +"/RC_Audio_O_"+ AppUtils.timestamp() +".3gpp";
        // Source, output format, output file and then encoder is the order MediaRecorder accepts;
        // prepare and start come after.
        mediaRecorder=new MediaRecorder ();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setOutputFile(mFileName);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // 60000 ms; reaching it fires MEDIA_RECORDER_INFO_MAX_DURATION_REACHED in the listener
        // below.
        mediaRecorder.setMaxDuration(60000);

        final Dialog mediaRecorderDialog=new Dialog(ChatActivityFragment.this);
        MediaRecorder.OnInfoListener myInfoListener=new MediaRecorder.OnInfoListener  (){

            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {

                // The limit is handled like Stop: stop, release, clear the field, upload and close
                // the dialog.
                if (what ==MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){

                    //stop & send audio recording
                    if (getMediaRecorder(ChatActivityFragment.this)!=null){
                        getMediaRecorder(ChatActivityFragment.this).stop();
                        getMediaRecorder(ChatActivityFragment.this).release();
                        setMediaRecorder(ChatActivityFragment.this,null);

                        //send audio file prompt
                        if (!callerName.trim().equals("N/A")) {//sending enabled
                            uploadAudioSaved(mFileName);
                        }
                    }

                    mediaRecorderDialog.cancel();
                }

            }
        };

        mediaRecorder.setOnInfoListener(myInfoListener);

        // If prepare() throws IOException, the recorder is released and the dialog is never shown.
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();

            mediaRecorderDialog.setTitle(R.string.RecordingNow);
            LinearLayout linearLayout=new LinearLayout(ChatActivityFragment.this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            ImageView micImage=new ImageView(ChatActivityFragment.this);
            TextView timerTextView=new TextView(ChatActivityFragment.this);
            micImage.setImageResource(android.R.drawable.presence_audio_busy);
            linearLayout.addView(micImage);

            timerTextView.setLayoutParams(
                    new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            );
            // ElapsedTimer gets the label and 1000L, and it is reset when the dialog closes by any
            // route.
            final ElapsedTimer timer = new ElapsedTimer(timerTextView, 1000L);

            linearLayout.addView(timerTextView);
            timerTextView.setGravity (Gravity.CENTER);
            timer.start();
            mediaRecorderDialog.setOnDismissListener(d -> timer.reset());

            Button stopButton=new Button (ChatActivityFragment.this);
            Button cancelButton=new Button (ChatActivityFragment.this);

            cancelButton.setText (R.string.cancel_btn);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //dismiss recorder
                    if (getMediaRecorder(ChatActivityFragment.this)!=null){
                        getMediaRecorder(ChatActivityFragment.this).stop();
                        getMediaRecorder(ChatActivityFragment.this).release();
                        setMediaRecorder(ChatActivityFragment.this, null);
                    }
                    timer.reset();
                    mediaRecorderDialog.cancel();

                }
            });
            stopButton.setText(R.string.StopRecording);
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    //stop & send audio recording
                    if (getMediaRecorder(ChatActivityFragment.this)!=null){
                        getMediaRecorder(ChatActivityFragment.this).stop();
                        getMediaRecorder(ChatActivityFragment.this).release();
                        setMediaRecorder(ChatActivityFragment.this,null);

                        //send audio file prompt
                        if (!callerName.trim().equals("N/A")) {//sending enabled
                            uploadAudioSaved(mFileName);
                        }
                    }

                    //dismiss recorder
                    mediaRecorderDialog.cancel();
                }
            });
            linearLayout.addView(stopButton);
            linearLayout.addView(cancelButton);

            // The dialog can only be closed with Stop or Cancel, so the recorder is always stopped
            // through one of them or the time limit.
            mediaRecorderDialog.setCancelable(false);
            mediaRecorderDialog.setContentView(linearLayout);
            mediaRecorderDialog.show();
        } catch (IOException e) {
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }

    }

    /**
     * Deletes the file named in a row's message column, where audio, image and video rows store
     * their paths; the row itself is left for the caller. For a text row the path finds no file.
     */
    public final void deleteMessageAudio(String messageIDstr){
        //delete the file stored in the message

        try{
            Cursor cursor2 = getContentResolver().query(DataProvider.messagesUri,
                    new String[]{"message"},
                    "_id = ? ",new String[]{messageIDstr},null);

            if (cursor2.moveToFirst()) {
                try{
                    new File(cursor2.getString(cursor2.getColumnIndex("message"))).delete();
                }catch(Exception e){
                }
            }cursor2.close();

        }catch(Exception e2){}

    }

    public final void showPurchaseProgress(){
        // Purchase progress is shown in blockProgressDialog, which dismissPendingDialog and
        // hidePurchaseProgress close.
        blockProgressDialog=new ProgressDialog (ChatActivityFragment.this);

        blockProgressDialog.setTitle(getResources().getString(R.string.purchaseInProgress));
        blockProgressDialog.setMessage(getResources().getString(R.string.purchaseInProgressMessage));
        blockProgressDialog.setCancelable(true);
        blockProgressDialog.setIndeterminate(true);
        blockProgressDialog.show();


    }

    /**
     * After confirmation, deletes every local row between the two users in either direction;
     * server copies are not touched here. hideOverlay closes any open reply.
     */
    public final void confirmDeleteConversation(){


        AlertDialog.Builder builder = new AlertDialog.Builder (ChatActivityFragment.this);
        builder.setMessage(getResources().getString(R.string.CA_DeleteConversationConfirmation))
                .setTitle(getResources().getString(R.string.CA_DeleteConversationHeader))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.CA_DeleteConversationYES), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        //Confirmation to delete operation
                        getContentResolver().delete(DataProvider.messagesUri,
                                "senderEmail = ? or receiverEmail = ?",new String[]{partnerEmail,partnerEmail});

                        Toast.makeText(ChatActivityFragment.this,
                                getResources().getString(R.string.CA_ConversationDeleted),Toast.LENGTH_SHORT).show();
                        hideOverlay();

                    }
                })
                .setNegativeButton(getResources().getString(R.string.CA_DeleteConversationNO), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Unregisters the five receivers that registerReceivers added; it is called from onDestroy's
     * try block.
     */
    public final void unregisterReceivers() {
        unregisterReceiver(newMessageWithIdReceiver);
        unregisterReceiver(newMessageReceiver);
        unregisterReceiver(regIdReceiver);
        unregisterReceiver(blockedReceiver);
        unregisterReceiver(bannedReceiver);
    }

    /**
     * Posts blockstatus "0" for the partner, which unblocks. On success the local blocked row is
     * deleted and a chat message tells the partner.
     */
    public final void blockUser() {

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setTitle(getResources().getString(R.string.LoadingNow));
        loadingDialog.setMessage(this.getResources().getString(R.string.CA_waiting));
        loadingDialog.setCancelable(false);
        loadingDialog.setIndeterminate(true);
        loadingDialog.show();

        RequestQueue rq = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        final String urll = "https://chat-backend.example/gcm_server_php/block_user_dev_Mod.php";
        StringRequest strRequest = new StringRequest(Request.Method.POST,
                urll, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                try {

                    if (!TextUtils.isEmpty(response)) {

                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject childObject = jsonObject.getJSONObject("blockStatus");
                        String blockQstatus = childObject.getString("qstatus");

                        if (blockQstatus.equals("success")) {


                            // remove the user from the blocked table
                            ContentResolver cr = getContentResolver();
                            // The same normalized email as the insert in the block handler, so the
                            // matching row is removed.
                            cr.delete(DataProvider.blockedUri, "blockedemail = ? ",
                                    new String[]{AppUtils.normalizeEmail(partnerEmail)});


                            String message = callerName + " " + getString(R.string.unblockMemberFrom)
                                    + " " + partnerName;
                            sendChatMessage(message);

                        } else {

                            Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                        }

                    } else {

                        Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {

                    Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                }
            }
        }, (Response.ErrorListener) error -> {

            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
        }) {
            @Override
            public Map<String, String> getParams() {

                Map<String, String> p = new HashMap<>();
                p.put("blocker_email", senderEmail);
                p.put("blocked_email", partnerEmail);
                p.put("regid", destRegID);
                p.put("blockername", callerName);
                p.put("blockstatus", "0");
                p.put("deviceid", partnerDeviceId);

                return p;
            }
        };
        rq.add(strRequest);
    }

    /**
     * Removes this partner's rows of types 1, 3, 5, 7 and 9 (MessageType ordinals) whose msgstatus
     * is still 0, on a background thread started from onDestroy.
     */
    public final void deleteConversation() {

        Thread T = new Thread(() -> {

            ContentResolver cv = ChatActivityFragment.this.getContentResolver();
            cv.delete(DataProvider.messagesUri,
                    "(senderEmail = ? or receiverEmail= ? )  AND type in (1,3,5,7,9) AND msgstatus = 0 ",
                    new String[]{partnerEmail, partnerEmail});
        });
        T.start();
    }

    /**
     * Reads four amounts, sending blank fields as "0", and posts them as a transfer from this user
     * to the partner. Each of the four results is reported in one dialog, and when at least one
     * succeeded a chat message naming the transferred kinds goes to the partner.
     */
    public final void showCreditTransferDialog() {

        AlertDialog.Builder dd = new AlertDialog.Builder(ChatActivityFragment.this, R.style.MyDialogTheme);
        LayoutInflater layoutInflater = getLayoutInflater();
        View viewLayout = layoutInflater.inflate(R.layout.add_credit, null);

        final TextInputEditText ed_bulksAmount = viewLayout.findViewById(R.id.ed_BulksAmount);
        final TextInputEditText ed_IMAGECredit = viewLayout.findViewById(R.id.ed_ImageCredit);
        final TextInputEditText ed_VideoCredit = viewLayout.findViewById(R.id.ed_VideoCredit);
        final TextInputEditText ed_AudioCredit = viewLayout.findViewById(R.id.ed_AudioCredit);

        dd.setView(viewLayout).setPositiveButton(R.string.unitTransfer, (dialog, which) -> {

            String eBulksAmLever = ed_bulksAmount.getText().toString().trim();
            // Only emptiness is checked here; the server receives whatever text was typed.
            final String bulksAmnt = TextUtils.isEmpty(eBulksAmLever) ? "0" : eBulksAmLever;

            String eIMAGECredit = ed_IMAGECredit.getText().toString().trim();
            final String imgAmnt = TextUtils.isEmpty(eIMAGECredit) ? "0" : eIMAGECredit;

            String eVideoCredit = ed_VideoCredit.getText().toString().trim();
            final String vidAmnt = TextUtils.isEmpty(eVideoCredit) ? "0" : eVideoCredit;

            String eAudioCredit = ed_AudioCredit.getText().toString().trim();
            final String audAmnt = TextUtils.isEmpty(eAudioCredit) ? "0" : eAudioCredit;

            // getCreditTransferDialog returns progressDialog, the field set here.
            progressDialog = new ProgressDialog(ChatActivityFragment.this);
            getCreditTransferDialog(ChatActivityFragment.this).setTitle(this.getResources().getString(R.string.transferringPrmpt));
            getCreditTransferDialog(ChatActivityFragment.this).setMessage(this.getResources().getString(R.string.CA_waiting));
            getCreditTransferDialog(ChatActivityFragment.this).setCancelable(true);
            getCreditTransferDialog(ChatActivityFragment.this).setIndeterminate(true);
            getCreditTransferDialog(ChatActivityFragment.this).show();

            RequestQueue requstQ = NetworkSingleton.getInstance(this.getApplicationContext()).getRequestQueue();
            final String url = "https://chat-backend.example/gcm_server_php/unitTransfer.php";

            Request<String> sq = new StringRequest(1, url,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {

                            if (getCreditTransferDialog(ChatActivityFragment.this) != null
                                    && getCreditTransferDialog(ChatActivityFragment.this).isShowing()) {
                                getCreditTransferDialog(ChatActivityFragment.this).dismiss();
                            }

                            try {

                                if (!TextUtils.isEmpty(response)) {

                                    JSONObject jsonObject = new JSONObject(response);
                                    JSONObject JsonObj = jsonObject.getJSONObject("transferResponse");

                                    try {

                                        String bulkResponse = JsonObj.getString("bulkResponse");
                                        String imgResponse = JsonObj.getString("imgResponse");
                                        String vidResponse = JsonObj.getString("vidResponse");
                                        String audResponse = JsonObj.getString("audResponse");

                                        String transferMessage = callerName + " " + ChatActivityFragment.this.getString(R.string.transeferd);
                                        String showToastBulk;
                                        String showToastImg;
                                        String showToastVid;
                                        String showToastAud;

                                        boolean bulkS = false, imgS = false, vidS = false, audS = false;

                                        if (bulkResponse.equals("success")) {
                                            bulkS = true;
                                            showToastBulk = getString(R.string.successBulkTransfer);
                                            // The list is joined with commas after the first item:
                                            // with images and videos succeeding, the message is
                                            // the name and transferred text, " " and the image
                                            // word, "," and the video word, then " " and the
                                            // for-you text.
                                            transferMessage = transferMessage + " " + ChatActivityFragment.this.getString(R.string.bulksP);
                                        } else
                                            showToastBulk = getString(R.string.failBulkTransfer);

                                        if (imgResponse.equals("success")) {
                                            imgS = true;
                                            showToastImg = getString(R.string.successImgTransfer);
                                            if (bulkS)
                                                transferMessage = transferMessage + "," + ChatActivityFragment.this.getString(R.string.imageP);
                                            else
                                                transferMessage = transferMessage + " " + ChatActivityFragment.this.getString(R.string.imageP);

                                        } else
                                            showToastImg = getString(R.string.failImgTransfer);


                                        if (vidResponse.equals("success")) {
                                            vidS = true;
                                            showToastVid = getString(R.string.successVidTransfer);
                                            if (bulkS || imgS)
                                                transferMessage = transferMessage + "," + ChatActivityFragment.this.getString(R.string.vidP);
                                            else
                                                transferMessage = transferMessage + " " + ChatActivityFragment.this.getString(R.string.vidP);
                                        } else
                                            showToastVid = getString(R.string.failVidTransfer);


                                        if (audResponse.equals("success")) {
                                            audS = true;
                                            showToastAud = getString(R.string.successAudTransfer);
                                            if (bulkS || imgS || vidS)
                                                transferMessage = transferMessage + "," + ChatActivityFragment.this.getString(R.string.audP);
                                            else
                                                transferMessage = transferMessage + " " + ChatActivityFragment.this.getString(R.string.audP);
                                        } else
                                            showToastAud = getString(R.string.failAudTransfer);


                                        if (bulkS || imgS || vidS || audS) {
                                            transferMessage = transferMessage + " " + ChatActivityFragment.this.getString(R.string.forYou);
                                            sendChatMessage(transferMessage);
                                        }

                                        String doneTransMesg = showToastBulk + "\n" + showToastImg + "\n"
                                                + showToastVid + "\n" + showToastAud;

                                        ChatActivityFragment.this.showMessageDialog(doneTransMesg);


                                    } catch (Exception e) {

                                        Toast.makeText(ChatActivityFragment.this, R.string.errorInTransfer, Toast.LENGTH_LONG).show();
                                    }

                                } else {

                                    Toast.makeText(ChatActivityFragment.this, R.string.errorInTransfer, Toast.LENGTH_LONG).show();
                                }

                            } catch (Exception e) {

                                Toast.makeText(ChatActivityFragment.this, R.string.errorInTransfer, Toast.LENGTH_LONG).show();
                            }

                        }
                    }, (Response.ErrorListener) error -> {

                if (getCreditTransferDialog(ChatActivityFragment.this) != null
                        && getCreditTransferDialog(ChatActivityFragment.this).isShowing()) {
                    getCreditTransferDialog(ChatActivityFragment.this).dismiss();
                }

                Toast.makeText(ChatActivityFragment.this, R.string.errorInTransfer, Toast.LENGTH_LONG).show();

            }) {
                @Override
                public Map<String, String> getParams() {

                    Map<String, String> p = new HashMap<>();
                    p.put("transferor", senderEmail);
                    p.put("transferee", partnerEmail);
                    p.put("bulkAmnt", bulksAmnt);
                    p.put("imgAmnt", imgAmnt);
                    p.put("vidAmnt", vidAmnt);
                    p.put("audAmnt", audAmnt);
                    return p;
                }
            };

            sq.setRetryPolicy(new DefaultRetryPolicy(GCMIntentService.requestTimeoutMs,
                    1,
                    1.0F));
            sq.setShouldCache(false);
            requstQ.add(sq);

        }).setNegativeButton(R.string.subscription_prompt_cancel, (dialog, which) -> dialog.dismiss());

        AlertDialog ad = dd.create();
        ad.show();

    }

    /**
     * Admin-only device block of the partner, through the same endpoint verifyRecaptcha uses for
     * repeat senders, with blockeremail set to the admin's email.
     */
    public final void showBlockDialog() {

        if (adminEmails.contains(senderEmail)) {

            AlertDialog.Builder dialog = new AlertDialog.Builder(ChatActivityFragment.this, R.style.MyDialogTheme);
            dialog.setMessage(getResources().getString(R.string.DialogGeneralBlock) + " (" + partnerName + ") ?")
                    .setTitle(getResources().getString(R.string.generalBlockMember))
                    .setCancelable(true)
                    .setPositiveButton(getResources()
                            .getString(R.string.DialogDeleteYourProfilePicYes), (dialogInterface, id) -> {

                        blockingDialog = new ProgressDialog(ChatActivityFragment.this);
                        getBlockingDialog(ChatActivityFragment.this).setTitle(R.string.blockingnow);
                        getBlockingDialog(ChatActivityFragment.this).setMessage(getString(R.string.br_DialogSendingPleaseWait));
                        getBlockingDialog(ChatActivityFragment.this).setCancelable(true);
                        getBlockingDialog(ChatActivityFragment.this).setIndeterminate(true);
                        getBlockingDialog(ChatActivityFragment.this).show();

                        RequestQueue rq = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
                        final String urll = "https://chat-backend.example/gcm_server_php/block_in_rc_deviceid.php";
                        StringRequest strRequest = new StringRequest(Request.Method.POST,
                                urll, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (getBlockingDialog(ChatActivityFragment.this) != null) {
                                    getBlockingDialog(ChatActivityFragment.this).dismiss();
                                }
                                if (!TextUtils.isEmpty(response)) {

                                    // Any body not ending in "success" shows the error dialog; an
                                    // empty body shows nothing.
                                    if (!response.endsWith("success")) {

                                        AlertDialog.Builder dialog = new AlertDialog.Builder(ChatActivityFragment.this, R.style.MyDialogTheme);
                                        dialog.setMessage(ChatActivityFragment.this.getResources().
                                                getString(R.string.blocksomethingWrong))
                                                .setTitle(ChatActivityFragment.this.getResources().
                                                        getString(R.string.blockTitle))
                                                .setCancelable(false)
                                                .setPositiveButton(ChatActivityFragment.this.getResources()
                                                        .getString(R.string.OK), (dialog1, id) -> {
                                            if (dialog1 != null) {
                                                try {
                                                    dialog1.dismiss();
                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                        AlertDialog alert = dialog.create();
                                        alert.show();

                                    } else {
                                        Toast.makeText(ChatActivityFragment.this,
                                                ChatActivityFragment.this.getString(R.string.blockDoneUserRoom) + " " + partnerName,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }, (Response.ErrorListener) error -> {
                            if (getBlockingDialog(ChatActivityFragment.this) != null) {
                                getBlockingDialog(ChatActivityFragment.this).dismiss();
                            }

                            AlertDialog.Builder builder2 = new AlertDialog.Builder(ChatActivityFragment.this, R.style.MyDialogTheme);
                            builder2.setMessage(ChatActivityFragment.this.getResources().
                                    getString(R.string.blocksomethingWrong))
                                    .setTitle(ChatActivityFragment.this.getResources().
                                            getString(R.string.blockTitle))
                                    .setCancelable(false)
                                    .setPositiveButton(ChatActivityFragment.this.getResources()
                                            .getString(R.string.OK), (dialog1, which) -> {
                                if (dialog1 != null) {
                                    try {
                                        dialog1.dismiss();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                            AlertDialog alert = builder2.create();
                            alert.show();
                        }) {
                            @Override
                            public Map<String, String> getParams() {

                                Map<String, String> p = new HashMap<>();
                                p.put("blockeremail", senderEmail);
                                p.put("email", partnerEmail);
                                p.put("regid", destRegID);
                                p.put("blockstatus", "1");
                                p.put("deviceid", partnerDeviceId);
                                return p;
                            }
                        };
                        rq.add(strRequest);
                    })
                    .setNegativeButton(getResources()
                            .getString(R.string.CA_DeleteConversationNO), (dialog12, id) -> dialog12.cancel());
            // Kept in alertDialog2 so onDestroy can dismiss it.
            alertDialog2 = dialog.create();
            alertDialog2.show();

        } else
            Toast.makeText(this, R.string.adminuseonly, Toast.LENGTH_LONG).show();
    }

    /**
     * getUploadDialog, getProgressDialog and getLoadingDialog all return uploadDialog, the one
     * field shared by the upload, profile and friend-info flows.
     */
    public static ProgressDialog getUploadDialog(ChatActivityFragment activity) {
        return activity.uploadDialog;
    }

    public static ProgressDialog getProgressDialog(ChatActivityFragment activity) {
        return activity.uploadDialog;
    }

    public static ProgressDialog getLoadingDialog(ChatActivityFragment activity) {
        return activity.uploadDialog;
    }

    /**
     * Returns progressDialog, set by the credit transfer.
     */
    public static ProgressDialog getCreditTransferDialog(ChatActivityFragment activity) {
        return activity.progressDialog;
    }

    public static ProgressDialog getBlockingDialog(ChatActivityFragment activity) {
        return activity.blockingDialog;
    }

    /**
     * The recorder callbacks read and clear the field through these two accessors, so they always
     * see the current recorder.
     */
    public static MediaRecorder getMediaRecorder(ChatActivityFragment activity) {
        return activity.mediaRecorder;
    }

    public static MediaRecorder setMediaRecorder(ChatActivityFragment activity, MediaRecorder recorder) {
        activity.mediaRecorder = recorder;
        return recorder;
    }

    public static FrameLayout getMediaFrameLayout(ChatActivityFragment activity) {
        return activity.mediaFrameLayout;
    }

    public static Switch getAutoScrollSwitch(ChatActivityFragment activity) {
        return activity.autoScrollSwitch;
    }

    public static Context getAppContext(ChatActivityFragment activity) {
        return activity.appContext;
    }

    /**
     * Static forwarder used by checkOnlineStatus to set the online marker's alpha.
     */
    public static void setOverlayAlpha(ChatActivityFragment activity, float alpha) {
        activity.setStatusAlpha(alpha);
    }

    /**
     * Static forwarders used by verifyPurchase to add the credits for the verified pack.
     */
    public static void addVideoCredits(ChatActivityFragment activity, int creditsVal, String originalJson, String msg) {
        activity.addVideoCredits(creditsVal, originalJson, msg);
    }

    public static void addImageCredits(ChatActivityFragment activity, int creditCount, String originalJson, String message) {
        activity.addPrivateImageCredits(creditCount, originalJson, message);
    }

    /**
     * Closes the purchase progress.
     */
    public static void hidePurchaseProgress(ChatActivityFragment activity) {
        activity.dismissPendingDialog();
    }

    /**
     * 0 opens the image purchase dialog and 1 the video one.
     */
    public static void handleNoCredit(ChatActivityFragment activity, int index) {
        activity.selectView(index);
    }

    /**
     * Falls back to the friend-info dialog when no profile picture can be fetched.
     */
    public static void showProfilePicError(ChatActivityFragment activity) {
        activity.loadFriendInfo();
    }
}

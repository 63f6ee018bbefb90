/*
 * Runs one chat room screen. onCreate reads the user's profile from the myPref preferences. Text,
 * reply, emoji, image and audio messages are each first inserted as an outgoing row through
 * DataProvider and then posted to the server with Volley; the row is marked sent on a success
 * reply and deleted on any other outcome. Image and audio sends draw on credit balances held by
 * the server, and these are topped up through Play Billing purchases that are consumed, checked by
 * the server and then credited. loadRoomInitials fills the admin, supervisor and authorized-email
 * lists that gate the context menus and image sending. onResume checks blocks and marks the room
 * entered, onPause clears the per-room login flag, and onDestroy ends billing, unregisters the
 * five receivers and leaves the rooms the user did not choose to keep.
 */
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
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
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
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiImageView;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.EmojiTextView;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener;
import com.vanniktech.emoji.listeners.OnEmojiClickListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardOpenListener;

import org.json.JSONArray;
import org.json.JSONObject;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import unnamed.AlertHelper;
import unnamed.AppUtils;
import unnamed.ChatUser;
import unnamed.EmojiAdapter;
import unnamed.NetworkSingleton;
import unnamed.RoomManager;
import unnamed.UserListAdapter;

/**
 * Screen for one chat room, opened with roomid, roomicon, roomname, roommembers and intitysouce
 * extras. It sends messages, images and audio, lists room admins for private chats, and credits
 * purchased image and audio packs after server verification.
 *
 * This is the chat room screen. It sends emoji, text and reply messages to the room, fetches image
 * credits and keeps a per-room "keep me logged in" setting. It also serves as the callback target
 * for MessagesFragmentRoom and as a click listener.
 */
public class RoomActivity extends AppCompatActivity implements MessagesFragmentRoom.RoomCallbacks, View.OnClickListener {
    /**
     * Tag for the Log.e calls in the two upload error handlers and in deleteNativeAds.
     */
    public final String classTag = RoomActivity.class.getSimpleName();
    /**
     * Helper that shows the "no members", "no admins" and "no blocked users" alerts from the three
     * list loaders, and the alert after a failed list request.
     */
    public AlertHelper alertHelper = new AlertHelper();
    public UserListAdapter blockedAdapter;
    // view ids of the member lists that open a context menu
    public int blockedListId = 6940;
    /**
     * listViewId is set on the room member list built by setupRoomList, mainListId on the admin
     * list from initMainList, and blockedListId on the blocked list from initSecondaryList.
     * onCreateContextMenu compares the pressed view's id against these three values to pick which
     * menu to inflate and which list to index, so each value must stay unique.
     */
    public int listViewId = 6950;
    public int mainListId = 6960;
    public int maxCount = 100;
    public LinearLayout mLayout;
    /**
     * roomName, roomIcon and roomMembers come from intent extras in onCreate. The profile strings
     * come from myPref, defaulting to "N/A" except rank and activityLevel, which default to "0".
     * They are copied into every outgoing row and request.
     */
    public String roomName, roomIcon, activityLevel, gcmRegId, age, roomMembers, gender,
            deviceId, longitude, latitude, avatar, rank;
    public String nickName;
    /**
     * Taken from the "roomid" extra. The ids "1", "3" and "4" select separate keys in the login,
     * notification and keep-logged-in preferences; any other id writes nothing there, and reads
     * fall back to their defaults.
     */
    public String roomId;
    /**
     * progressDialog covers loadRoomMembers, pendingDialog verifyRecaptchaToken,
     * blockedProgressDialog loadBlockedMembers, connectDialog the local block check and
     * adminProgressDialog loadRoomAdmins. leavingDialog is only dismissed in onDestroy.
     */
    public ProgressDialog progressDialog;
    public ProgressDialog pendingDialog;
    public ProgressDialog leavingDialog;
    public ProgressDialog blockedProgressDialog;
    public ProgressDialog connectDialog;
    public ProgressDialog adminProgressDialog;
    public UserListAdapter memberAdapter;
    /**
     * Backs the member list adapter and is indexed by the long-pressed position in
     * onCreateContextMenu. As a CopyOnWriteArrayList, any iteration sees a snapshot while the
     * response handler clears and refills it.
     */
    public CopyOnWriteArrayList<ChatUser> members;
    public ListView roomListView;
    public EmojiEditText messageInput;
    public String userEmail;
    public ImageButton attachButton;
    public EmojiPopup emojiPopup;
    /**
     * Read in showInterstitialAdIfDue and in the ads init callback; a true "noads" flag in
     * myCurrentSubscriptions skips both ad loading and the interstitial counter.
     */
    public SharedPreferences subscriptionsPrefs;
    public ListView blockedListView;
    /**
     * Holds the in-app product id chosen in showAudioPriceDialog or showImagePurchaseDialog. Both
     * dialogs share it, and it keeps its value from one dialog to the next.
     */
    public String recordingName = "";
    /**
     * Filled in onCreate from AppUtils.getVersionCode and sent as a string with every send, upload
     * and credit request.
     */
    public int versionCode = 0;
    public LinearLayout backgroundLayout2;//For setting background

    /**
     * creditDialog covers both credit lookups. billingDialog is only dismissed in onDestroy.
     * purchaseDialog is the progress shown from showPurchaseProgress until dismissPurchaseProgress
     * closes it.
     */
    public ProgressDialog creditDialog;
    public BillingClient billingClient;
    public ProgressDialog billingDialog;
    public ProgressDialog purchaseDialog;

    /**
     * These ids decide which owned in-app purchases processInAppPurchases consumes and turns into
     * credit. Adding an id here makes that product consumable.
     * Order matters: showAudioPriceDialog reads the first three entries by dialog index.
     */
    public final String[] skuIds = new String[] {
            "credit_five_roomaudio_en",
            "credit_ten_roomaudio_en",
            "credit_fifteen_roomaudio_en",
            "credit_five_roomimages_en",
            "credit_ten_roomimages_en",
            "credit_fifteen_roomimages_en"
    };
    /**
     * Starts true and is set false only by checkPlayStoreVersion. While false, the send button,
     * the audio credit lookup, the image credit lookup and the emoji picker show a toast and stop.
     */
    public boolean isPlayStoreVersion = true;


    public final BroadcastReceiver kickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(RoomActivity.this, intent.getStringExtra("name") + " "
                    + RoomActivity.this.getString(R.string.kickedYou) + " " + intent.getStringExtra("roomname") + ". "
                    + RoomActivity.this.getString(R.string.pleaseKeepPolite), Toast.LENGTH_LONG).show();
            // The toast appears for every kick broadcast, but the screen finishes only when the
            // broadcast's roomid equals this room. A missing extra makes equals return false, so
            // nothing closes.
            if (RoomActivity.this.roomId.equals(intent.getStringExtra("roomid"))) {
                finish();
            }
        }
    };
    /**
     * Same shape as kickReceiver, with the blockedYou text and no politeness line; a block from
     * another room only shows the toast.
     */
    public final BroadcastReceiver blockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(RoomActivity.this, intent.getStringExtra("name") + " "
                    + RoomActivity.this.getString(R.string.blockedYou) + " " + intent.getStringExtra("roomname") + ".", Toast.LENGTH_LONG).show();
            if (RoomActivity.this.roomId.equals(intent.getStringExtra("roomid"))) {
                finish();
            }
        }
    };
    /**
     * Keeps the refreshed registration id from the "regid" extra in gcmRegId, so later sends carry
     * it, and posts the same enter-room parameters that enterRoom sends. The reply and any error
     * are ignored.
     */
    public final BroadcastReceiver regIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            gcmRegId = intent.getStringExtra("regid");
            String uUrl = "https://chat-service.example/gcm_server_php/enter_room_dev.php";

            NetworkSingleton.getInstance(RoomActivity.this.getApplicationContext()).
                    getRequestQueue().add(new StringRequest(Request.Method.POST, uUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // we got a response from the server.
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError networkError) {
                }
            }) {

                @Override
                public Map<String, String> getParams() {
                    // Volley calls getParams when it builds the request body, so the fields are
                    // read at send time rather than when the request is queued.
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
            // Only broadcasts for this room change the label; others are ignored here.
            if (intent.getStringExtra("roomid").equals(roomId)) {
                // creditLabel is the view with id newMsgsDownPrmpt_RA. It is shown while
                // autoScrollSwitch is unchecked and hidden while checked, the same rule
                // bindHideMessagesSwitch applies when the switch is tapped.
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

            // A TextView is used as the dialog body instead of setMessage so that
            // LinkMovementMethod can make the linkified email addresses tappable. The same dialog
            // is built by showBannedDialog.
            final TextView tvMessage = new TextView(context);
            final SpannableString s = new SpannableString(context.getText(R.string.youBannedMessage));
            Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);
            tvMessage.setText(s);
            tvMessage.setMovementMethod(LinkMovementMethod.getInstance());

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);

            // Not cancelable, so the only way out is OK, which finishes the screen.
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
    /**
     * The reply box. onReplyRequested shows it, hideBanner or the hideMedia button hides it, and a
     * layout listener in onCreate keeps its width equal to the input row.
     */
    public FrameLayout replyFrameLayout;

    /**
     * The single socket held by the SocketInstance application. connectSocket assigns it in
     * onStart, and onStop removes its "connect" listeners.
     */
    public Socket socket;
    /**
     * interstitialAd is the preloaded ad from loadInterstitialAd2, shown by
     * showInterstitialAdIfDue when its counter is due. loadedInterstitialAd comes from
     * loadInterstitialAd and is shown right after it loads.
     */
    public InterstitialAd interstitialAd;
    public InterstitialAd loadedInterstitialAd;
    public ImageView backgroundImageView;
    /**
     * Filled by loadRoomInitials. Admin and supervisor membership decide which context menus get
     * registered, and authorizedEmails decides who may send images.
     */
    public CopyOnWriteArrayList<String> adminEmails, authorizedEmails, supervisorEmails;
    public String userType;
    public String countryCode;
    /**
     * Set by loadAdSettings. When true, both ad loaders add the npa=1 extra to their requests.
     */
    public boolean nonPersonalizedAds = false;
    /**
     * False while loadRoomInitials is pending. Set true after a fully parsed reply or a network
     * error; fetchImageCredit refuses to run while it is false.
     */
    public boolean isLoading = false;
    /**
     * A "#rrggbb" string produced by applyChatTextColor. It is stored in text and reply rows and
     * sent as the textColor parameter.
     */
    public String chatTextColor = "#808080";//default
    public CopyOnWriteArrayList<ChatUser> blockedMembers;
    public ListView mainListView;
    /**
     * Backs the admin list shown by loadRoomAdmins and is indexed by position in the
     * unassign-supervisor menu.
     */
    public CopyOnWriteArrayList<ChatUser> mainRoomList;
    public UserListAdapter adapter;
    public UserListAdapter listAdapter;
    public CopyOnWriteArrayList<ChatUser> rooms;
    /**
     * alertDialog keeps the blocked-room dialog from checkRoomBlocked so onDestroy can close it.
     * dialog keeps the emoji picker so its grid click can close it.
     */
    public Dialog alertDialog, dialog;
    /**
     * Created in onCreate; onResume asks it whether the connection is up before entering the room.
     */
    public RoomManager roomManager;

    //Switch
    public Switch autoScrollSwitch;
    /**
     * Shown by loadInterstitialAd between the ad loading and its delayed display.
     */
    public ProgressDialog adProgressDialog;
    public TextView creditLabel;
    public EmojiTextView infoText;
    public TextView imageCreditText;
    public TextView audioCreditText;
    public EmojiTextView noticeTitle;
    public ImageView hideMediaButton;
    /**
     * Pixel size of the round room logo in the action bar, computed in onCreate.
     */
    public int iconSize = 100;
    /**
     * uploadDialog is shared by uploadAudio and uploadImage. sendingDialog covers block and
     * unblock, busyDialog assign and unassign supervisor, and deletingDialog the admin-menu kick.
     * adLoadingDialog is only dismissed in onDestroy.
     */
    public ProgressDialog uploadDialog;
    public ProgressDialog sendingDialog;
    public ProgressDialog busyDialog;
    public ProgressDialog deletingDialog;
    public ProgressDialog adLoadingDialog;

    //Voice Message
    public MediaRecorder mediaRecorder = null;
    public ProgressDialog roomNameProgress;
    public String recordingFile = "";
    /**
     * True while the reply box is open. sendMessage then routes text, including moderation
     * notices, to sendReplyMessage.
     */
    public boolean adVisible;

    static {
        new Random();
    }

    /**
     * Static accessors used from the anonymous listeners. Each only reads or writes one field or
     * forwards to one method, and several of the names differ from the field or method they
     * actually touch.
     */
    public static ProgressDialog getSendingDialog(RoomActivity activity) {
        return activity.sendingDialog;
    }

    public static void setSendingDialog(RoomActivity activity, ProgressDialog dialog) {
        activity.sendingDialog = dialog;
    }

    public static ProgressDialog getSyncDialog(RoomActivity activity) {
        return activity.busyDialog;
    }

    public static void setSyncDialog(RoomActivity activity, ProgressDialog dialog) {
        activity.busyDialog = dialog;
    }

    public static ProgressDialog getDeletingDialog(RoomActivity activity) {
        return activity.deletingDialog;
    }

    public static void setDeletingDialog(RoomActivity activity, ProgressDialog dialog) {
        activity.deletingDialog = dialog;
    }

    public static MediaRecorder getMediaRecorder(RoomActivity activity) {
        return activity.mediaRecorder;
    }

    public static void setMediaRecorder(RoomActivity activity, MediaRecorder recorder) {
        activity.mediaRecorder = recorder;
    }

    /**
     * getEmptyText returns the image credit label and getTopText the audio credit label.
     */
    public static TextView getEmptyText(RoomActivity activity) {
        return activity.imageCreditText;
    }

    public static TextView getTopText(RoomActivity activity) {
        return activity.audioCreditText;
    }

    /**
     * Returns autoScrollSwitch.
     */
    public static Switch getHideMessagesSwitch(RoomActivity activity) {
        return activity.autoScrollSwitch;
    }

    public static BillingClient getBillingClient(RoomActivity activity) {
        return activity.billingClient;
    }

    /**
     * Reloads nothing itself; it advances the interstitial counter through
     * showInterstitialAdIfDue.
     */
    public static void reloadMessages(RoomActivity activity) {
        activity.showInterstitialAdIfDue();
    }

    /**
     * Only closes the purchase progress dialog, through dismissPurchaseProgress.
     */
    public static void updateCreditView(RoomActivity activity) {
        activity.dismissPurchaseProgress();
    }

    /**
     * Forwards to addCredit, which shows orderID as the text of its final dialog.
     */
    public static void postRoomEvent(RoomActivity activity, int creditValue, String creditType, String originalJson, String orderID) {
        activity.addCredit(creditValue, creditType, originalJson, orderID);
    }

    /**
     * Sends text through sendMessage, so moderation notices go out like typed text, and as a reply
     * when the reply box is open.
     */
    public static void deliverRoomMessage(RoomActivity activity, String msg) {
        activity.sendMessage(msg);
    }

    public RoomActivity() {
        // Listener for emoji messages arriving in a room; it is created but never registered.
        new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                RoomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // args[0] is the JSON payload. All getString calls run before the
                            // insert, so a missing key throws and the catch drops the message
                            // without storing anything.
                            String result = args[0].toString();
                            JSONObject json = new JSONObject(result);
                            ContentValues cv = new ContentValues();
                            cv.put("roomid", json.getString("roomid"));
                            // The type column stores the enum ordinal, so reordering
                            // DataProvider.MessageType would change the meaning of rows already
                            // stored.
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
        new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                RoomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String result = args[0].toString();
                            JSONObject json = new JSONObject(result);
                            ContentValues cv = new ContentValues();
                            cv.put("roomid", json.getString("roomid"));
                            // Differs from the emoji listener only in the INCOMING type and in
                            // taking the text from "msg" instead of "emo".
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
        // The reply box starts hidden, so the first send is a normal text message.
        adVisible = false;
    }

    /**
     * Called from onPause. enterRoom sets the same key back to 1 on the next onResume, so the flag
     * is 1 only while this room is in front. For other room ids nothing is written, and an empty
     * edit is applied.
     */
    public final void clearRoomLogin() {
        // mark this room as logged out
        SharedPreferences.Editor ed = this.getSharedPreferences("loginToRoom", Context.MODE_PRIVATE).edit();
        if (roomId.equals("1")) {
            ed.putInt("mainRoom", 0);
        } else if (roomId.equals("3")) {
            ed.putInt("cleanRoom", 0);
        } else if (roomId.equals("4")) {
            ed.putInt("adultRoom", 0);
        }
        ed.apply();
    }


    /**
     * Runs for the view-members menu item. Each call builds a new ListView, list and adapter, so
     * context-menu positions index the list made in this call.
     */
    public final void setupRoomList() {
        roomListView = new ListView(this);
        members = new CopyOnWriteArrayList<ChatUser>();
        memberAdapter = new UserListAdapter(this, R.layout.main_list_item, R.id.textName, members);

        roomListView.setAdapter(memberAdapter);
        roomListView.setId(listViewId);

        // The member context menu is registered only for users in either admin list. adminEmails
        // and supervisorEmails must be set before this runs.
        if (this.adminEmails.contains(this.userEmail) || this.supervisorEmails.contains(this.userEmail)) {
            registerForContextMenu(roomListView);
        }
        // loadRoomInitials creates the permission lists synchronously in onCreate before its
        // request, so they exist here, though they may still be empty.
        loadRoomMembers();
    }

    public final void showPolicyIfFirstLaunch() {
        // getPreferences uses a file private to this activity, so this flag is separate from every
        // other screen's flags.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        boolean firstStart = prefs.getBoolean("firstLaunchplicyra", true);
        if (firstStart) {
            // The flag is written false before the policy screen starts, so the screen opens at
            // most once per stored preference file.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("firstLaunchplicyra", false).apply();
            startActivity(new Intent(this, Policy_Activity_CRA.class));
        }
    }


    /**
     * Called from setupBilling once the billing connection reports code 0.
     */
    public final void restoreBillingPurchases() {
        // Consume any owned in-app credit purchases.
        processInAppPurchases();
    }

    /**
     * Asks for owned "inapp" purchases synchronously. For each one whose first product id is in
     * skuIds, it consumes the purchase and then asks the server to verify and credit it. An owned
     * pack left unconsumed is picked up again the next time billing connects.
     */
    public final void processInAppPurchases() {
        Purchase.PurchasesResult purchaseResult =
                billingClient.queryPurchases("inapp");
        // Code 0 is BillingResponseCode.OK. The list can be null with other codes, so both are
        // checked before iterating.
        boolean billingClientSubscriptionsSupported = billingClient != null && purchaseResult.getResponseCode() == 0 &&
                purchaseResult.getPurchasesList() != null;
        if (billingClientSubscriptionsSupported) {
            if (purchaseResult.getPurchasesList().size() > 0) {
                for (final Purchase purchase : purchaseResult.getPurchasesList()) {
                    try {
                        //check if inapp purchase matches any room credit
                        if (Arrays.asList(skuIds).contains(purchase.getSkus().get(0))) {
                            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                            ConsumeResponseListener consumeResponseListener =
                                    new ConsumeResponseListener() {
                                        @Override
                                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                            // Crediting waits for a successful consume, so nothing
                                            // is credited while the pack is still owned. If
                                            // consuming fails, the pack stays owned and the next
                                            // query tries again.
                                            if (billingResult.getResponseCode() == 0) {

                                                verifyAndCreditPurchase(purchase);
                                            }
                                        }
                                    };


                            billingClient.consumeAsync(consumeParams, consumeResponseListener);

                        }

                    } catch (Exception e) {
                        // An exception for one purchase closes the purchase progress and asks for
                        // a restart, then the loop moves on to the next purchase.
                        dismissPurchaseProgress();
                        showError(getString(R.string.plzRestartTheApp));
                    }
                }
            }
        }
    }

    public final void checkRecordPermission() {
        // Before API 23 the install-time grant is enough, so recording starts at once. From API 23
        // a missing runtime grant starts the request whose answer arrives in
        // onRequestPermissionsResult.
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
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
        // The flag exists only from API 33, so older versions require a signature permission
        // that only this app holds.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    public final void requestRecordPermission() {
        // The rationale check's result is not used; the permission is always requested.
        ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.RECORD_AUDIO);
        // Code 119 must match the check in onRequestPermissionsResult, which starts recording only
        // when the first result is a grant.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}
                , 119);
    }

    /**
     * Checks the send-button text for repeats before sending. A text repeated too often goes to
     * the reCAPTCHA check instead of the room.
     */
    public final void handleRoomMessage(String newmsg) {
        if (!isPlayStoreVersion) {
            Toast.makeText(this, R.string.plzUsePlayStoreVersion, Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences mySharedPreferences = getSharedPreferences("myroommsgs",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor myEditor = mySharedPreferences.edit();


        // The last text sent in this room is kept under the room id, and its repeat count under
        // roomId + "counter", in the myroommsgs file, so each room counts repeats separately.
        String lastmsg = mySharedPreferences.getString(roomId, "N/A");
        //if last msg equals to the new msg
        if (!lastmsg.equals("N/A")) {
            if (lastmsg.equals(newmsg)) {
                long counter = mySharedPreferences.getLong(roomId + "counter", 0) + 1;
                myEditor.putLong(roomId + "counter", counter);
                myEditor.putString(roomId, newmsg);
                myEditor.apply();

                // Counts start at 1: the first send of a text stores 1 and each identical
                // follow-up adds 1. If maxUserEntries were 3, the second repeat (counter 3) would
                // go to verifyWithSafetyNet instead of sendMessage, and so would every later
                // repeat, since only a different text resets the count.
                if (counter >= GCMIntentService.maxUserEntries) {
                    verifyWithSafetyNet();
                } else {
                    sendMessage(newmsg);
                }

            } else {
                // A different text is sent and becomes the new baseline with count 1. commit
                // writes synchronously here, while the repeat branch uses apply.
                sendMessage(newmsg);
                myEditor.putLong(roomId + "counter", 1);
                myEditor.putString(roomId, newmsg);
                myEditor.commit();
            }

        } else {
            // With no stored text for this room, the message is sent and starts the count at 1.
            // Empty input is stored and counted the same way even though sendMessage drops it, so
            // repeated empty taps also count toward the limit.
            sendMessage(newmsg);
            myEditor.putLong(roomId + "counter", 1);
            myEditor.putString(roomId, newmsg);
            myEditor.commit();
        }

    }


    /**
     * Opened by the audio button. It asks the server for the audio credit balance: a positive
     * number shows the count and goes on to recording, zero or less shows 0 and opens the audio
     * price dialog, and a reply that is not a number shows a retry toast.
     */
    public final void requestCredits() {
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
        // Method 1 is Request.Method.POST. The sub_email and credit_type fields select this user's
        // audio balance.
        NetworkSingleton.getInstance(RoomActivity.this.getApplicationContext()).
                getRequestQueue().add(new StringRequest(1, insertUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (creditDialog != null) {
                            if (creditDialog.isShowing()) {
                                creditDialog.dismiss();
                            }
                        }
                        try {
                            // The whole body must be a bare integer. For example, a reply of "4"
                            // puts ":4" after the label and starts the permission check, while "0"
                            // or "-1" open the price dialog.
                            int totalAudioUsersCredit = Integer.parseInt(response);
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
            public void onErrorResponse(VolleyError response) {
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
                params.put("credit_type", "no_of_audio_room");

                return params;
            }
        });
    }


    /**
     * Same repeat check as handleRoomMessage, for emoji codes stored under roomId + "emo" and
     * roomId + "emocounter". resetEmoCounter zeroes only the counter in onCreate, so after the
     * room is reopened, sending the last stored code again counts as 1 instead of continuing the
     * old run.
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

                // The same limit as for text. Beyond it every repeat of this code goes to the
                // reCAPTCHA check until a different code is sent.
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



	/**
	 * Three gates in order: loadRoomInitials must have finished (isLoading true), the user must be
	 * in authorizedEmails, and the install must have passed checkPlayStoreVersion. Only then is
	 * the image credit balance fetched.
	 */
	public final void fetchImageCredit() {
		if(isLoading){
			if (authorizedEmails.contains(userEmail)) {
				if (isPlayStoreVersion) {
					creditDialog = new ProgressDialog(this);
					creditDialog.setTitle(getResources().getString(
							R.string.SyncInProgress_PD));
					creditDialog.setMessage(getResources().getString(
							R.string.br_DialogSendingPleaseWait));
					creditDialog.setCancelable(false);
					creditDialog.setIndeterminate(true);
					creditDialog.show();
					final String url = "https://api.example/gcm_server_php/getCredit.php";

					RequestQueue requestQueue = NetworkSingleton.getInstance(
							getApplicationContext()).getRequestQueue();
					// Method 1 is POST. credit_type no_of_images_room selects the image balance,
					// the same key addCredit uses for image packs.
					StringRequest pstr = new StringRequest(
							1, url,
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									if (creditDialog != null) {
										if (creditDialog.isShowing())
											creditDialog.dismiss();
									}

									try {
										int credit  =  Integer.parseInt(response);
										// Only a positive balance opens the picker. With zero or a
										// negative number the label shows 0 and the image credit
										// purchase dialog opens instead.
										if (credit > 0) {
											getEmptyText(RoomActivity.this).setVisibility(View.VISIBLE);
											getEmptyText(RoomActivity.this)
													.setText(
															getResources()
																	.getString(
																			R.string.textView_ImagesToSend)
																	+ ":" + credit);
											// Open gallery
											Intent intent = new Intent(Intent.ACTION_PICK,
													MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
											intent.setType("image/*");
											intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
													);
											startActivityForResult((Intent.createChooser(intent,
													getResources().getString(
															R.string.CA_PickPicture))),
													REQUEST_CODE);
										}else {
											getEmptyText(RoomActivity.this).setVisibility(View.VISIBLE);
											getEmptyText(RoomActivity.this)
													.setText(
															getResources()
																	.getString(
																			R.string.textView_ImagesToSend)
																	+ ":"+ 0);
											showImagePurchaseDialog();
										}
									}catch(Exception e){
										Toast.makeText(RoomActivity.this,
												R.string.pleaseTryAgain,
												Toast.LENGTH_LONG).show();

									}
								}
							},
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									if (creditDialog != null) {
										if (creditDialog.isShowing())
											creditDialog.dismiss();
									}
									Toast.makeText(RoomActivity.this,
											R.string.pleaseTryAgain,
											Toast.LENGTH_LONG).show();
								}
							}) {
						@Override
						public Map<String, String> getParams() {
							Map<String, String> params = new HashMap<String, String>();
							params.put("sub_email", userEmail);
							params.put("credit_type", "no_of_images_room");
							return params;
						}

					};
					requestQueue.add(pstr);
				}else {
					Toast.makeText(RoomActivity.this, R.string.plzUsePlayStoreVersion, Toast.LENGTH_SHORT).show();
				}
			} else {
				showMessageDialog(getString(R.string.youarenotauthorized));
			}
		}else {
			// While the room lists are still loading, the request is refused with a wait toast
			// instead of being queued.
			Toast.makeText(this, R.string.br_DialogSendingPleaseWait, Toast.LENGTH_SHORT).show();
		}
	}

	public final void sendEmoji(String msg) {
		// Only forwards to sendEmojiMessage.
		sendEmojiMessage(msg);
	}

	/**
	 * Inserts the emoji row first so it appears at once without being marked sent, then posts it.
	 * The reply decides whether the row is marked sent (msgstatus 1) or removed.
	 */
	public final void sendEmojiMessage(final String msg) {
		final ContentValues values = new ContentValues();
		values.put("roomid", roomId);
		values.put("type", DataProvider.MessageType.OUTGOINGEMO.ordinal());
		values.put("senderEmail", userEmail);
		values.put("message", msg);
		values.put("email", userEmail);
		values.put("name", nickName);
		values.put("gender", gender);
		values.put("age", age);
		values.put("gcm_regid", gcmRegId);
		values.put("loclong", longitude);
		values.put("loclat", latitude);
		values.put("avatar", avatar);
		values.put("rank", rank);
		values.put("activitylevel", activityLevel);
		values.put("device_id", deviceId);
		Uri insertedRow = getContentResolver().insert(
				DataProvider.roomMessagesUri, values);
		// msgId ties the reply to the inserted row. It is the text after the provider prefix, so
		// ".../roommessages/57" gives "57". If the insert returns null or a Uri with another
		// prefix, msgId stays "" and the later update or delete matches no row.
		String msgId = "";
		if (insertedRow != null) {
			String roomMessageURI = insertedRow.toString();
			final String PREFIX = "content://com.jalvalin.randomneighborchatEnglish.provider/roommessages/";
			// the row id follows the provider prefix
			if (roomMessageURI.startsWith(PREFIX)) {
				msgId = roomMessageURI.substring(PREFIX.length());
			}
		}

		RequestQueue requestQueue = NetworkSingleton.getInstance(
				getApplicationContext()).getRequestQueue();
		final String final_id = msgId;
		StringRequest pstr = new StringRequest(
				Request.Method.POST, "https://api.example/gcm_server_php/emosendtoroom.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Only a reply ending in "success" marks the row sent. Any other non-empty
						// reply removes it and tells the user. An empty reply changes nothing, so
						// the row stays unmarked.
						try {
							if (!TextUtils.isEmpty(response)) {
								if (response.endsWith("success")) {
									ContentValues values2 = new ContentValues();
									values2.put("msgstatus", 1);
									getContentResolver()
											.update(DataProvider.roomMessagesUri,
													values2, "_id=?",
													new String[] { final_id });
								} else {
									getContentResolver()
											.delete(DataProvider.roomMessagesUri,
													"_id = ? ",
													new String[] { final_id });

									Toast.makeText(
											RoomActivity.this,
											R.string.CA_cannotSendMsg,
											Toast.LENGTH_SHORT).show();
								}
							}
						} catch (Exception e) {
							getContentResolver().delete(
									DataProvider.roomMessagesUri,
									"_id = ? ",
									new String[] { final_id });
							Toast.makeText(
									RoomActivity.this,
									R.string.CA_cannotSendMsg,
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				getContentResolver().delete(
						DataProvider.roomMessagesUri,
						"_id = ? ",
						new String[] { final_id });
				Toast.makeText(
						RoomActivity.this,
						R.string.CA_cannotSendMsg,
						Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			public Map<String, String> getParams() {
				Map<String, String> parameters = new HashMap<>();
				parameters.put("roomid", roomId);
				parameters.put("fromEmail", userEmail);
				parameters.put("emo", msg);
				parameters.put("callerName", nickName);
				parameters.put("callerGender", gender);
				parameters.put("callerAge", age);
				parameters.put("callerRegID", gcmRegId);
				parameters.put("callerAvatar", avatar);
				parameters.put("versionCode", String.valueOf(versionCode));
				parameters.put("rank", rank);
				parameters.put("activitylevel", activityLevel);
				parameters.put("deviceid", deviceId);
				parameters.put("packageName", "com.jalvalin.randomneighborchatEnglish");
				return parameters;
			}
		};
		// One retry with backoff multiplier 1.0, so the second attempt gets the same timeout as
		// the first. Caching is off, so every send reaches the server.
		pstr.setRetryPolicy(new DefaultRetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1.0f));
		pstr.setShouldCache(false);
		requestQueue.add(pstr);
	}

	public final void sendMessage(String msg) {
		// Drops the text silently when it is empty or when the profile lacks a registration id or
		// email; "N/A" is the default onCreate stores when they are missing.
		if (!TextUtils.isEmpty(msg) && !gcmRegId.equals("N/A")
				&& !userEmail.equals("N/A") && !TextUtils.isEmpty(gcmRegId)) {
			// adVisible is true while the reply box is open, so both typed text and moderation
			// notices then go out as a reply.
			if (adVisible) {
				sendReplyMessage(msg);
			} else {
				sendTextMessage(msg);
			}
		}
	}

	/**
	 * Same insert-then-post flow as sendEmojiMessage, with the OUTGOING type. chatTextColor is
	 * stored in the row and sent as textColor.
	 */
	public final void sendTextMessage(final String msg) {
		final ContentValues values = new ContentValues();
		values.put("roomid", roomId);
		values.put("type", DataProvider.MessageType.OUTGOING.ordinal());
		values.put("senderEmail", userEmail);
		values.put("message", msg);
		values.put("email", userEmail);
		values.put("name", nickName);
		values.put("gender", gender);
		values.put("age", age);
		values.put("gcm_regid", gcmRegId);
		values.put("loclong", longitude);
		values.put("loclat", latitude);
		values.put("avatar", avatar);
		values.put("rank", rank);
		values.put("activitylevel", activityLevel);
		values.put("device_id", deviceId);
		values.put("textColor", chatTextColor);
		Uri insertedRow = getContentResolver().insert(
				DataProvider.roomMessagesUri, values);
		String msgId = "";
		if (insertedRow != null) {
			String roomMessageURI = insertedRow.toString();
			final String PREFIX = "content://com.jalvalin.randomneighborchatEnglish.provider/roommessages/";
			if (roomMessageURI.startsWith(PREFIX)) {
				msgId = roomMessageURI.substring(PREFIX.length());
			}
		}

		RequestQueue requestQueue = NetworkSingleton.getInstance(
				getApplicationContext()).getRequestQueue();

		final String final_id = msgId;
		StringRequest pstr = new StringRequest(
				Request.Method.POST, "https://api.example/gcm_server_php/sendtoroom.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							if (!TextUtils.isEmpty(response)) {
								if (response.endsWith("success")) {
									ContentValues values2 = new ContentValues();
									values2.put("msgstatus", 1);
									getContentResolver().update(
											DataProvider.roomMessagesUri,
											values2, "_id=?",
											new String[] { final_id });
								} else {
									getContentResolver().delete(
											DataProvider.roomMessagesUri,
											"_id = ? ",
											new String[] { final_id });

									Toast.makeText(RoomActivity.this,
											R.string.CA_cannotSendMsg,
											Toast.LENGTH_SHORT).show();
								}
							}
						} catch (Exception e) {
							getContentResolver().delete(
									DataProvider.roomMessagesUri,
									"_id = ? ",
									new String[] { final_id });
							Toast.makeText(RoomActivity.this,
									R.string.CA_cannotSendMsg,
									Toast.LENGTH_SHORT).show();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						getContentResolver().delete(
								DataProvider.roomMessagesUri,
								"_id = ? ",
								new String[] { final_id });
						Toast.makeText(RoomActivity.this,
								R.string.CA_cannotSendMsg,
								Toast.LENGTH_SHORT).show();

					}
				}) {
			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("roomid", roomId);
				params.put("fromEmail", userEmail);
				params.put("msg", msg);
				params.put("callerName", nickName);
				params.put("callerGender", gender);
				params.put("callerAge", age);
				params.put("callerRegID", gcmRegId);
				params.put("callerAvatar", avatar);
				params.put("versionCode", String.valueOf(versionCode));
				params.put("rank", rank);
				params.put("activitylevel", activityLevel);
				params.put("textColor", chatTextColor);
				params.put("packageName", "com.jalvalin.randomneighborchatEnglish");
				params.put("deviceid", deviceId);
				return params;
			}
		};
		pstr.setRetryPolicy(new DefaultRetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1.0f));
		pstr.setShouldCache(false);
		requestQueue.add(pstr);
	}

	/**
	 * Same flow plus the quoted message. onReplyRequested put mainTitle into noticeTitle and
	 * subTitle into infoText, so the row stores subTitle as replySenderName and mainTitle as
	 * replySenderText, and the request carries them as sendernamereply and sendertextreply.
	 */
	public final void sendReplyMessage(final String msg) {
		final ContentValues values = new ContentValues();
		values.put("roomid", roomId);
		values.put("type", DataProvider.MessageType.OUTGOINGREPLY.ordinal());
		values.put("senderEmail", userEmail);
		values.put("message", msg);
		values.put("email", userEmail);
		values.put("name", nickName);
		values.put("gender", gender);
		values.put("age", age);
		values.put("gcm_regid", gcmRegId);
		values.put("loclong", longitude);
		values.put("loclat", latitude);
		values.put("avatar", avatar);
		values.put("rank", rank);
		values.put("activitylevel", activityLevel);
		values.put("device_id", deviceId);
		values.put("replySenderName", infoText.getText().toString());
		values.put("replySenderText", noticeTitle.getText().toString());
		values.put("textColor", chatTextColor);
		Uri insertedRow = getContentResolver().insert(
				DataProvider.roomMessagesUri, values);
		String msgId = "";
		if (insertedRow != null) {
			String roomMessageURI = insertedRow.toString();
			final String PREFIX = "content://com.jalvalin.randomneighborchatEnglish.provider/roommessages/";
			if (roomMessageURI.startsWith(PREFIX)) {
				msgId = roomMessageURI.substring(PREFIX.length());
			}
		}

		RequestQueue requestQueue = NetworkSingleton.getInstance(
				getApplicationContext()).getRequestQueue();

		final String final_id = msgId;
		StringRequest pstr = new StringRequest(
				Request.Method.POST, "https://api.example/gcm_server_php/sendtoroomreply.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							if (!TextUtils.isEmpty(response)) {
								// Unlike the other two sends, a confirmed reply also closes the
								// reply box, so the next text goes out as a normal message.
								if (response.endsWith("success")) {
									// The reply box is closed only after a confirmed reply,
									// and before the row is marked as sent.
									hideBanner();
									ContentValues values2 = new ContentValues();
									values2.put("msgstatus", 1);
									getContentResolver().update(
											DataProvider.roomMessagesUri, values2,
											"_id=?", new String[] {final_id});
								} else {
									getContentResolver().delete(
											DataProvider.roomMessagesUri,
											"_id = ? ",
											new String[] {final_id});

									Toast.makeText(RoomActivity.this,
											R.string.CA_cannotSendMsg,
											Toast.LENGTH_SHORT).show();
								}
							}
						} catch (Exception e) {
							getContentResolver().delete(
									DataProvider.roomMessagesUri,
									"_id = ? ",
									new String[] {final_id});
							Toast.makeText(RoomActivity.this,
									R.string.CA_cannotSendMsg,
									Toast.LENGTH_SHORT).show();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						getContentResolver().delete(
								DataProvider.roomMessagesUri,
								"_id = ? ",
								new String[] {final_id});
						Toast.makeText(RoomActivity.this,
								R.string.CA_cannotSendMsg,
								Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("roomid", roomId);
				params.put("fromEmail", userEmail);
				params.put("msg", msg);
				params.put("callerName", nickName);
				params.put("callerGender", gender);
				params.put("callerAge", age);
				params.put("callerRegID", gcmRegId);
				params.put("callerAvatar", avatar);
				params.put("versionCode", String.valueOf(versionCode));
				params.put("rank", rank);
				params.put("activitylevel", activityLevel);
				params.put("deviceid", deviceId);
				params.put("sendertextreply", noticeTitle.getText().toString());
				params.put("sendernamereply", infoText.getText().toString());
				params.put("textColor", chatTextColor);
				params.put("packageName", "com.jalvalin.randomneighborchatEnglish");
				return params;
			}
		};
		pstr.setRetryPolicy(new DefaultRetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1.0f));
		pstr.setShouldCache(false);
		requestQueue.add(pstr);
	}

	/**
	 * Maps stored int flags to the check mark: 0 unchecks, 1 checks, and any other value leaves
	 * the item as it was.
	 */
	public final void setMenuItemChecked(MenuItem item, int value) {
		switch (value) {
			case 0 :

				item.setChecked(false);

				break;
			case 1 :

				item.setChecked(true);

				break;
			default :

				break;
		}
	}

	/**
	 * Turning the setting off (0) needs confirmation and is written only on OK; Cancel writes
	 * nothing. onOptionsItemSelected has already unchecked the item, so after Cancel the item
	 * stays unchecked while the stored value is still 1, until the menu is next created.
	 */
	public final void setKeepMeLoggedIn(final int value) {
		if (value == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this,
					R.style.MyDialogTheme);
			builder.setMessage(
					getResources().getString(R.string.youNoLongerWillReceive))
					.setTitle(getResources().getString(R.string.warningPrmpt))
					.setCancelable(true)
					.setPositiveButton(
							getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int whichButton) {
									SharedPreferences.Editor editor = getSharedPreferences(
											"keepMeLoggedIn", MODE_PRIVATE)
											.edit();
									// One key per fixed room. leaveRooms reads all three in
									// onDestroy to decide which rooms to leave.
									if (roomId.equals("1")) {
										editor.putInt("keepMeInMain", value);
									} else if (roomId.equals("3")) {
										editor.putInt("keepMeInClean", value);
									} else if (roomId.equals("4")) {
										editor.putInt("keepMeInAdult", value);
									}
									editor.apply();
									Toast.makeText(RoomActivity.this,
											R.string.doneprmpt, Toast.LENGTH_SHORT)
											.show();
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.cancel_btn),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int whichButton) {
									dialog.cancel();
								}
							});
			AlertDialog permissionDialog = builder.create();
			permissionDialog.show();

		} else {
			// Turning the setting on is written at once, with no prompt.
			SharedPreferences.Editor editor = getSharedPreferences("keepMeLoggedIn",
					MODE_PRIVATE).edit();
			if (roomId.equals("1")) {
				editor.putInt("keepMeInMain", value);
			} else if (roomId.equals("3")) {
				editor.putInt("keepMeInClean", value);
			} else if (roomId.equals("4")) {
				editor.putInt("keepMeInAdult", value);
			}
			editor.apply();
		}
	}

	/**
	 * Called from onCreateOptionsMenu. A missing key counts as 1, meaning stay logged in. When
	 * this room is stored as 0, it asks whether to log back in: Yes writes 1 and checks the item,
	 * No leaves the item unchecked.
	 */
	public final void updateKeepLoggedIn(final MenuItem item) {
		int keepMeIn = 1;
		SharedPreferences pref = getSharedPreferences("keepMeLoggedIn",
				MODE_PRIVATE);
		if (roomId.equals("1")) {
			keepMeIn = pref.getInt("keepMeInMain", 1);
		} else if (roomId.equals("3")) {
			keepMeIn = pref.getInt("keepMeInClean", 1);
		} else if (roomId.equals("4")) {
			keepMeIn = pref.getInt("keepMeInAdult", 1);
		}
		if (keepMeIn == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this,
					R.style.MyDialogTheme);
			// Always 0 here, because this branch is reached only when keepMeIn is 0.
			final int finalKeepMeIn = keepMeIn;
			builder.setMessage(
					getResources()
							.getString(R.string.youLoggedOutFromThisRoom))
					.setTitle(getResources().getString(R.string.loginStatus))
					.setCancelable(true)
					.setPositiveButton(
							getResources().getString(R.string.yesPrmpt),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int whichButton) {
									setKeepMeLoggedIn(1);
									setMenuItemChecked(item, 1);
									Toast.makeText(RoomActivity.this,
											R.string.doneprmpt, Toast.LENGTH_SHORT)
											.show();
								}
							})
					.setNegativeButton(
							getResources()
									.getString(
											R.string.CA_DeleteConversationNO),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int whichButton) {
									setMenuItemChecked(item,
											finalKeepMeIn);
									dialog.cancel();
								}
							});
			AlertDialog permissionDialog = builder.create();
			permissionDialog.show();

		} else {
			setMenuItemChecked(item, keepMeIn);
		}
	}

	/**
	 * Tells the server to add creditValue of creditType for this user and shows the plain reply
	 * body as the new balance next to the matching label. Any creditType other than the two cases
	 * updates no label but still shows the dialog.
	 */
	public final void addCredit(final int creditValue, final String creditType,
						   final String originalJson, final String orderID) {
		String url = "https://api.example/gcm_server_php/AddVids.php";
		RequestQueue requestQueue = NetworkSingleton.getInstance(
				getApplicationContext()).getRequestQueue();
		StringRequest pstr = new StringRequest(
				1, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						switch (creditType) {
							case "no_of_audio_room":
								getTopText(RoomActivity.this).setVisibility(View.VISIBLE);
								getTopText(RoomActivity.this)
										.setText(
												getResources()
														.getString(
																R.string.textView_RoomAudio_you_have)
														+ ":" + response);
								break;
							case "no_of_images_room":
								getEmptyText(RoomActivity.this).setVisibility(View.VISIBLE);
								getEmptyText(RoomActivity.this)
										.setText(
												getResources()
														.getString(
																R.string.textView_ImagesToSend)
														+ ":" + response);
								break;
						}
						// orderID is the success text chosen in verifyAndCreditPurchase, so this
						// dialog confirms the credit. originalJson, which carries the purchase
						// JSON, goes only to the server.
						showMessageDialog(orderID);
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showMessageDialog(getString(R.string.pleaseTryAgain));
					}
				});
			}
		}) {
			@Override
			public Map<String, String> getParams() {
				Map<String, String> parameters = new HashMap<>();
				// NoOfCredit is the pack size from verifyAndCreditPurchase: 5, 10 or 15.
				parameters.put("sub_email", userEmail);
				parameters.put("NoOfCredit", String.valueOf(creditValue));
				parameters.put("credit_type", creditType);
				parameters.put("versionCode", String.valueOf(versionCode));
				parameters.put("packageName", "com.jalvalin.randomneighborchatEnglish");
				parameters.put("originalJson", originalJson);
				return parameters;
			}
		};

		requestQueue.add(pstr);

	}



    /**
     * Reads this room's notification flag (default 1, on) and sets the check mark. For rooms other
     * than 1, 3 and 4 the item stays as inflated.
     */
    public final void loadNotificationState(MenuItem item) {
        SharedPreferences prefs = getSharedPreferences("loginToRoom", Context.MODE_PRIVATE);

        if (this.roomId.equals("1")) {
            int notState = prefs.getInt("mainRoomNot", 1);
            setMenuItemChecked(item, notState);
        } else if (this.roomId.equals("3")) {
            int notState = prefs.getInt("cleanRoomNot", 1);
            setMenuItemChecked(item, notState);
        } else if (this.roomId.equals("4")) {
            int notState = prefs.getInt("adultRoomNot", 1);
            setMenuItemChecked(item, notState);
        }

    }

    /**
     * supervisorEmails must be filled before this runs; the context menu is registered only when the
     * current user's email is in it. The list and adapter exist before loadRoomAdmins runs.
     */
    public final void initMainList() {
        this.mainListView = new ListView(this);
        this.mainRoomList = new CopyOnWriteArrayList<ChatUser>();
        this.adapter = new UserListAdapter(this, R.layout.main_list_item, R.id.textName, this.mainRoomList);

        this.mainListView.setAdapter(adapter);
        this.mainListView.setId(this.mainListId);

        // The menu opened on this list, unassign_supervisor_menu, is chosen in onCreateContextMenu
        // through the mainListId set just above.
        if (this.supervisorEmails.contains(this.userEmail)) {
            registerForContextMenu(this.mainListView);
        }

        loadRoomAdmins();
    }

    /**
     * Stores the flag chosen in onOptionsItemSelected (0 off, 1 on) under this room's key. Other
     * room ids store nothing.
     */
    public final void saveNotificationState(int index) {
        SharedPreferences prefs = getSharedPreferences("loginToRoom", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (this.roomId.equals("1")) {
            editor.putInt("mainRoomNot", index);
        } else if (this.roomId.equals("3")) {
            editor.putInt("cleanRoomNot", index);
        } else if (this.roomId.equals("4")) {
            editor.putInt("adultRoomNot", index);
        }

        editor.apply();
    }

    /**
     * Plain message dialog whose OK only closes it. It serves errors, refusals and the purchase
     * confirmation text.
     */
    public void showMessageDialog(String msg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        alert.setMessage(msg);
        alert.setNeutralButton(this.getString(R.string.OK), null);
        alert.create().show();
    }

    public final void connectSocket() {
        // Uses the one socket held by the SocketInstance application. It must be set here before
        // onStop calls off on it.
        SocketInstance app = ((SocketInstance) getApplication());
        this.socket = app.getSocket();
        // Each time the socket connects, this sends a goOnLine event carrying {"emailAdr": email}.
        // If the socket is already connected when this runs, no goOnLine is sent now.
        socket.on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject presenceJson = new JSONObject();
                try {
                    presenceJson.put("emailAdr", RoomActivity.this.userEmail);
                    socket.emit("goOnLine", presenceJson.toString());

                } catch (Exception e) {
                }

            }
        });

        // Called from onStart, while onStop calls off("connect"), so the listener is added and
        // removed once per visible period. off with only the event name removes every listener on
        // that event, not just this one.
        if (!this.socket.connected()) {
            this.socket.connect();
        }
    }

    public final void bindHideMessagesSwitch() {
        // A click listener rather than a change listener, so only the user's taps react;
        // setChecked from code below does not call it again.
        this.autoScrollSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked turns the fragment's scroll mode on and hides creditLabel; unchecked
                // turns it off. With no fragment nothing changes. If the cast or call throws, the
                // switch is put back so it matches the fragment.
                if (getHideMessagesSwitch(RoomActivity.this).isChecked()) {
                    try {
                        MessagesFragmentRoom messagesFragmentRoom = (MessagesFragmentRoom) RoomActivity.this.getSupportFragmentManager().findFragmentById(R.id.msg_list_fr_room);
                        if (messagesFragmentRoom != null) {
                            messagesFragmentRoom.setChatScrollMode(true);
                            creditLabel.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Toast.makeText(RoomActivity.this, R.string.pleaseWaitForLoading, Toast.LENGTH_SHORT).show();
                        getHideMessagesSwitch(RoomActivity.this).setChecked(false);
                    }
                } else {
                    try {
                        MessagesFragmentRoom messagesFragmentRoom = (MessagesFragmentRoom) RoomActivity.this.getSupportFragmentManager().findFragmentById(R.id.msg_list_fr_room);
                        if (messagesFragmentRoom != null) {
                            messagesFragmentRoom.setChatScrollMode(false);
                        }
                    } catch (Exception e) {
                        Toast.makeText(RoomActivity.this, R.string.pleaseWaitForLoading, Toast.LENGTH_SHORT).show();
                        getHideMessagesSwitch(RoomActivity.this).setChecked(true);
                    }
                }
            }
        });
    }

    /**
     * backgroundLayout2 and messageInput must be set before this runs. The send button shows a keyboard
     * icon while the emoji popup is up and goes back to the emoji icon when it closes.
     */
    public final void setUpEmojiPopup() {
        emojiPopup = EmojiPopup.Builder.fromRootView(backgroundLayout2).setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener() {
            @Override
            public void onEmojiBackspaceClick(View view) {
            }
        }).setOnEmojiClickListener(new OnEmojiClickListener() {
            @Override
            public void onEmojiClick(EmojiImageView imageView, Emoji emoji) {
            }
        }).setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
            @Override
            public void onEmojiPopupShown() {
                attachButton.setImageResource(R.drawable.ic_keyboard_grey_500_36dp);
            }
        }).setOnSoftKeyboardOpenListener(new OnSoftKeyboardOpenListener() {
            @Override
            public void onKeyboardOpen(int res) {
            }
        }).setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
            @Override
            public void onEmojiPopupDismiss() {
                attachButton.setImageResource(R.drawable.emoji_people);
            }
        }).setOnSoftKeyboardCloseListener(new OnSoftKeyboardCloseListener() {
            // Closing the soft keyboard also closes the emoji popup, whose dismiss listener then
            // puts the emoji icon back on attachButton.
            @Override
            public void onKeyboardClose() {
                emojiPopup.dismiss();
            }
        }).build(messageInput);
    }

    /**
     * Sends a finished recording. It inserts an OUTGOINGAudio row whose message is the local file
     * path, then posts the whole file Base64-encoded in a JSON body. A qstatus ending in "success"
     * marks the row sent and shows the server's AUDIO_CREDIT as the new balance; any other outcome
     * removes the row.
     */
    public final void uploadAudio(final String filePath) {
        // Show a progress dialog for the upload
        this.uploadDialog = new ProgressDialog(this);
        this.uploadDialog.setTitle(getResources().getString(R.string.CA_UploadAudio));
        this.uploadDialog.setMessage(getResources().getString(R.string.CA_waiting));
        this.uploadDialog.setCancelable(false);
        this.uploadDialog.setIndeterminate(true);
        this.uploadDialog.show();
        String messageId = "";

        ContentValues cVals = new ContentValues();
        cVals.put("roomid", this.roomId);
        cVals.put("type", DataProvider.MessageType.OUTGOINGAudio.ordinal());
        cVals.put("senderEmail", this.userEmail);
        cVals.put("message", filePath);
        cVals.put("email", this.userEmail);
        cVals.put("name", this.nickName);
        cVals.put("gender", this.gender);
        cVals.put("age", this.age);
        cVals.put("gcm_regid", this.gcmRegId);
        cVals.put("loclong", this.longitude);
        cVals.put("loclat", this.latitude);
        cVals.put("avatar", this.avatar);
        cVals.put("rank", this.rank);
        cVals.put("activitylevel", this.activityLevel);
        cVals.put("device_id", this.deviceId);
        Uri res = getContentResolver().insert(DataProvider.roomMessagesUri, cVals);
        if (res != null) {
            String resString = res.toString();
            // Technically speaking, we could just use String indexing and get (authorityUri.length())
            // characters beyond the "/". But that would be an "magic number".
            final String authorityUri = "content://com.jalvalin.randomneighborchatEnglish.provider/roommessages/";
            if (resString.startsWith(authorityUri)) {
                messageId = resString.substring(authorityUri.length());
            }
        }
        final String storedId = messageId;

        RequestQueue requestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();

        Map<String, String> params = new HashMap<String, String>();
        // The whole file is read and encoded in memory before the request is queued. Recordings
        // from startAudioRecording stop at 60 seconds.
        params.put("encoded_string", AppUtils.encodeFileToBase64(new File(filePath)));
        // A fixed name is sent, so the server never sees the local file name.
        params.put("image_name", "myTest.3gpp");
        params.put("fromEmail", this.userEmail);
        params.put("toRoom", this.roomId);
        params.put("msg", "audio");
        params.put("callerName", this.nickName);
        params.put("callerGender", this.gender);
        params.put("callerAge", this.age);
        params.put("callerRegID", this.gcmRegId);
        params.put("callerAvatar", this.avatar);
        params.put("rank", this.rank);
        params.put("activitylevel", this.activityLevel);
        params.put("deviceid", this.deviceId);
        params.put("versionCode", String.valueOf(this.versionCode));
        params.put("packageName", "com.jalvalin.randomneighborchatEnglish");

        Request<JSONObject> jsonObjectRequest;
        // Method 1 is POST. Unlike the text sends, this is a JsonObjectRequest, so the reply must
        // parse as a JSON object; the header below declares the JSON body.
        jsonObjectRequest = new JsonObjectRequest(1, "https://backend.example/gcm_server_php/audio_upload_room_volM.php",
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        if (uploadDialog != null)
                            uploadDialog.dismiss();

                        if (!TextUtils.isEmpty(jsonObject.toString())) {
                            try {
                                // A reply whose qstatus does not end in "success", or that lacks
                                // qstatus, removes the row and asks the user to retry.
                                if (jsonObject.getString("qstatus").endsWith("success")) {
                                    ContentValues cv = new ContentValues();
                                    cv.put("msgstatus", 1);

                                    RoomActivity.this.getContentResolver().update(DataProvider.roomMessagesUri, cv, "_id=?", new String[]{storedId});
                                    Toast.makeText(RoomActivity.this, RoomActivity.this.getResources().getString(R.string.CA_AudioSent), Toast.LENGTH_LONG).show();
                                    // The balance update has its own catch, so a reply without
                                    // AUDIO_CREDIT still counts as sent. reloadMessages then
                                    // advances the interstitial counter.
                                    try {
                                        RoomActivity.getTopText(RoomActivity.this).setVisibility(View.VISIBLE);
                                        RoomActivity.getTopText(RoomActivity.this).setText(RoomActivity.this.getResources().getString(R.string.textView_RoomAudio_you_have) + ":" + String.valueOf(jsonObject.getInt("AUDIO_CREDIT")));

                                    } catch (Exception e) {

                                    }
                                    reloadMessages(RoomActivity.this);
                                } else {
                                    RoomActivity.this.getContentResolver().delete(DataProvider.roomMessagesUri, "_id = ? ", new String[]{storedId});
                                    Toast.makeText(RoomActivity.this, R.string.CA_RetryAnotherAudio, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                RoomActivity.this.getContentResolver().delete(DataProvider.roomMessagesUri, "_id = ? ", new String[]{storedId});
                                Toast.makeText(RoomActivity.this, R.string.CA_RetryAnotherAudio, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            RoomActivity.this.getContentResolver().delete(DataProvider.roomMessagesUri, "_id = ? ", new String[]{storedId});
                            Toast.makeText(RoomActivity.this, R.string.CA_RetryAnotherAudio, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(classTag, "Error: " + volleyError.getMessage());
                if (uploadDialog != null)
                    uploadDialog.dismiss();
                RoomActivity.this.getContentResolver().delete(DataProvider.roomMessagesUri, "_id = ? ", new String[]{storedId});
                Toast.makeText(RoomActivity.this, R.string.CA_RetryAnotherAudio, Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };

        // One retry at the same timeout, and no caching, as for the text sends.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                GCMIntentService.requestTimeoutMs,
                1,
                1.0F));

        jsonObjectRequest.setShouldCache(false);
        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Lets the user pick one of three audio packs and starts the Play purchase flow for it. The
     * row index maps to skuIds[0], [1] and [2] in order; for example the second row selects
     * credit_ten_roomaudio_en.
     */
    public final void showAudioPriceDialog() {
        CharSequence prices[] = new CharSequence[]{getString(R.string.choice_FiveRoomAudio), getString(R.string.choice_TenRoomAudio), getString(R.string.choice_FifteenRoomAudio)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setTitle(getResources().getString(R.string.toViewPrice)).setSingleChoiceItems(prices, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            recordingName = skuIds[0];
                        } else if (which == 1) {
                            recordingName = skuIds[1];
                        } else if (which == 2) {
                            recordingName = skuIds[2];
                        }
                    }
                })
                .setPositiveButton(R.string.buy_Prompt_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The preselected first row fires no click, so without a tap recordingName
                        // keeps its earlier value, which may be an id from the image dialog. Only
                        // an empty value falls back to skuIds[0].
                        if (TextUtils.isEmpty(recordingName)) {
                            recordingName = skuIds[0];
                        }

                        String userEmail = RoomActivity.this.userEmail;
                        String sku = recordingName;

                        // The progress dialog is cancelable, and it stays up until a purchase
                        // result or error closes it or the user cancels it.
                        showPurchaseProgress();

                        try {
                            List<String> skuList = new ArrayList<>();
                            skuList.add(recordingName);
                            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType("inapp").build();

                            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                    // The flow starts only for code 0 with exactly one matching
                                    // product. Otherwise nothing further happens and the progress
                                    // dialog stays until it is cancelled.
                                    if (billingResult.getResponseCode() == 0 && skuDetailsList != null && skuDetailsList.size() == 1) {
                                        SkuDetails skuDetails = skuDetailsList.get(0);

                                        BillingFlowParams.Builder params = BillingFlowParams.newBuilder()
                                                .setSkuDetails(skuDetails);
                                        // The purchase result arrives in the
                                        // PurchasesUpdatedListener set up in setupBilling, which
                                        // passes it to handlePurchase.
                                        getBillingClient(RoomActivity.this).launchBillingFlow(RoomActivity.this, params.build());

                                    }
                                }
                            });

                        } catch (Exception e) {
                            updateCreditView(RoomActivity.this);
                            showError(getResources().getString(R.string.Iab_errorLaunchingPurchaseFlow));

                        }

                    }
                })
                .setNegativeButton(R.string.buy_Prompt_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same setup as initMainList, using adminEmails to decide whether the context menu is
     * registered, then loadBlockedMembers.
     */
    public final void initSecondaryList() {
        this.blockedListView = new ListView(this);
        this.blockedMembers = new CopyOnWriteArrayList<ChatUser>();
        this.blockedAdapter = new UserListAdapter(this, R.layout.main_list_item, R.id.textName, this.blockedMembers);

        this.blockedListView.setAdapter(blockedAdapter);
        this.blockedListView.setId(this.blockedListId);

        // Only admins get the unblock menu on this list; onCreateContextMenu recognizes it by
        // blockedListId.
        if (this.adminEmails.contains(this.userEmail)) {
            registerForContextMenu(this.blockedListView);
        }

        loadBlockedMembers();
    }

    @Override
    public String getRoomId() {
        // Read by MessagesFragmentRoom through RoomCallbacks; it is the "roomid" extra stored in
        // onCreate.
        return this.roomId;
    }

    /**
     * Same flow as uploadAudio for a picked image: an OUTGOINGImage row, a fixed name of
     * myTest.jpg, and the IMAGE_CREDIT value in the reply shown as the new image balance.
     */
    public final void uploadImage(final String filePath) {
        // Show a progress dialog for the upload
        this.uploadDialog = new ProgressDialog(this);
        this.uploadDialog.setTitle(getResources().getString(R.string.CA_UploadingImage));
        this.uploadDialog.setMessage(getResources().getString(R.string.CA_waiting));
        this.uploadDialog.setCancelable(false);
        this.uploadDialog.setIndeterminate(true);
        this.uploadDialog.show();

        // Prepare the message in the Datastore and get the messageId
        String messageId = "";
        ContentValues cVals = new ContentValues();
        cVals.put("roomid", this.roomId);
        cVals.put("type", DataProvider.MessageType.OUTGOINGImage.ordinal());
        cVals.put("senderEmail", this.userEmail);
        cVals.put("message", filePath);
        cVals.put("email", this.userEmail);
        cVals.put("name", this.nickName);
        cVals.put("gender", this.gender);
        cVals.put("age", this.age);
        cVals.put("gcm_regid", this.gcmRegId);
        cVals.put("loclong", this.longitude);
        cVals.put("loclat", this.latitude);
        cVals.put("avatar", this.avatar);
        cVals.put("rank", this.rank);
        cVals.put("activitylevel", this.activityLevel);
        cVals.put("device_id", this.deviceId);
        Uri res = getContentResolver().insert(DataProvider.roomMessagesUri, cVals);
        if (res != null) {
            String resString = res.toString();
            // Technically speaking, we could just use String indexing and get (authorityUri.length())
            // characters beyond the "/". But that would be an "magic number".
            final String authorityUri = "content://com.jalvalin.randomneighborchatEnglish.provider/roommessages/";
            if (resString.startsWith(authorityUri)) {
                messageId = resString.substring(authorityUri.length());
            }
        }
        final String storedId = messageId;
        RequestQueue requestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        Map<String, String> params = new HashMap<String, String>();
        params.put("encoded_string", AppUtils.encodeFileToBase64(new File(filePath)));
        params.put("image_name", "myTest.jpg");
        params.put("fromEmail", this.userEmail);
        params.put("toRoom", this.roomId);
        params.put("msg", "image");
        params.put("callerName", this.nickName);
        params.put("callerGender", this.gender);
        params.put("callerAge", this.age);
        params.put("callerRegID", this.gcmRegId);
        params.put("callerAvatar", this.avatar);
        params.put("rank", this.rank);
        params.put("activitylevel", this.activityLevel);
        params.put("deviceid", this.deviceId);
        params.put("versionCode", String.valueOf(this.versionCode));
        params.put("packageName", "com.jalvalin.randomneighborchatEnglish");

        Request<JSONObject> jsonObjectRequest;
        // Sent to the image endpoint; the server's reply uses the same qstatus field as the audio
        // upload.
        jsonObjectRequest = new JsonObjectRequest(1, "https://backend.example/gcm_server_php/image_upload_room_auth_only.php",
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        if (uploadDialog != null)
                            uploadDialog.dismiss();
                        if (!TextUtils.isEmpty(jsonObject.toString())) {
                            try {
                                if (jsonObject.getString("qstatus").endsWith("success")) {
                                    ContentValues cv = new ContentValues();
                                    cv.put("msgstatus", 1);
                                    RoomActivity.this.getContentResolver().update(DataProvider.roomMessagesUri, cv, "_id=?", new String[]{storedId});

                                    Toast.makeText(RoomActivity.this, RoomActivity.this.getResources().getString(R.string.CA_ImageSent), Toast.LENGTH_LONG).show();
                                    // As with audio, a missing IMAGE_CREDIT does not undo the sent
                                    // state; only the label keeps its old value.
                                    try {
                                        RoomActivity.getEmptyText(RoomActivity.this).setVisibility(View.VISIBLE);
                                        RoomActivity.getEmptyText(RoomActivity.this).setText(RoomActivity.this.getResources().getString(R.string.textView_ImagesToSend) + ":" + String.valueOf(jsonObject.getInt("IMAGE_CREDIT")));

                                    } catch (Exception e) {

                                    }
                                    reloadMessages(RoomActivity.this);
                                } else {
                                    RoomActivity.this.getContentResolver().delete(DataProvider.roomMessagesUri, "_id = ? ", new String[]{storedId});
                                    Toast.makeText(RoomActivity.this, R.string.CA_RetryAnotherImage, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                RoomActivity.this.getContentResolver().delete(DataProvider.roomMessagesUri, "_id = ? ", new String[]{storedId});
                                Toast.makeText(RoomActivity.this, R.string.CA_RetryAnotherImage, Toast.LENGTH_SHORT).show();

                            }

                        } else {
                            RoomActivity.this.getContentResolver().delete(DataProvider.roomMessagesUri, "_id = ? ", new String[]{storedId});
                            Toast.makeText(RoomActivity.this, R.string.CA_RetryAnotherImage, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(classTag, "Error: " + volleyError.getMessage());
                if (uploadDialog != null)
                    uploadDialog.dismiss();
                RoomActivity.this.getContentResolver().delete(DataProvider.roomMessagesUri, "_id = ? ", new String[]{storedId});
                Toast.makeText(RoomActivity.this, R.string.CA_RetryAnotherImage, Toast.LENGTH_SHORT).show();

            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                GCMIntentService.requestTimeoutMs,
                1,
                1.0F));

        jsonObjectRequest.setShouldCache(false);
        requestQueue.add(jsonObjectRequest);
    }



    /**
     * Image counterpart of showAudioPriceDialog. Here the ids are written out instead of read from
     * skuIds, so they must stay equal to skuIds[3] to skuIds[5] for handlePurchase to consume them
     * and verifyAndCreditPurchase to credit them.
     */
    public final void showImagePurchaseDialog() {
        final CharSequence[] items = {getString(R.string.choice_FiveRoomImages), getString(R.string.choice_TenRoomImages), getString(R.string.choice_FifteenRoomImages)};
        AlertDialog.Builder builder = new AlertDialog.Builder(RoomActivity.this, R.style.MyDialogTheme);
        builder.setTitle(getResources().getString(R.string.toViewPrice)).setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int n) {
                if (n == 0)
                    recordingName = "credit_five_roomimages_en";
                else if (n == 1)
                    recordingName = "credit_ten_roomimages_en";
                else if (n == 2)
                    recordingName = "credit_fifteen_roomimages_en";
            }
        }).setPositiveButton(R.string.buy_Prompt_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int n) {
                // As in the audio dialog, a value left over from an earlier selection is kept, and
                // only an empty one falls back to the five-image pack.
                if (TextUtils.isEmpty(recordingName))
                    recordingName = "credit_five_roomimages_en";
                showPurchaseProgress();
                try {
                    List<String> skuList = new ArrayList<>();
                    skuList.add(recordingName);
                    SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType("inapp").build();
                    billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> detailsList) {
                            if (result.getResponseCode() == 0 && detailsList != null && detailsList.size() == 1) {
                                SkuDetails details = detailsList.get(0);
                                BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder().setSkuDetails(details);
                                // Uses the billingClient field directly; onDestroy sets it to
                                // null, which would throw here only if the details arrived after
                                // that.
                                billingClient.launchBillingFlow(RoomActivity.this, flowBuilder.build());
                            }
                        }
                    });
                } catch (Exception e) {
                    dismissPurchaseProgress();
                    showError(getResources().getString(R.string.Iab_errorLaunchingPurchaseFlow));
                }
            }
        }).setNegativeButton(R.string.buy_Prompt_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int n) {

            }
        });
        builder.create().show();
    }

    /**
     * Shows a grid of AppUtils.emojis in a dialog. A tapped cell sends its position as text
     * through the repeat check, so the fourth cell sends "3".
     */
    public final void showEmojiPicker() {

        if (!isPlayStoreVersion) {
            Toast.makeText(RoomActivity.this, R.string.plzUsePlayStoreVersion, Toast.LENGTH_SHORT).show();
            return;
        }
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.emoji_gridview, (ViewGroup) findViewById(R.id.layout_root));
        GridView gv = view.findViewById(R.id.myemojigridview);
        EmojiAdapter emo = new EmojiAdapter(RoomActivity.this, AppUtils.emojis);
        gv.setAdapter(emo);
        AlertDialog.Builder builder = new AlertDialog.Builder(RoomActivity.this);
        builder.setView(view);
        builder.setCancelable(true);
        // Kept in the dialog field so the grid's click listener, created below, can close it.
        dialog = builder.create();

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView arg0, View arg1, int position, long arg3) {

                handleEmoticonMessage("" + position);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onReplyRequested(String mainTitle, String subTitle) {

        // adVisible records that replyFrameLayout is now shown with these titles.
        adVisible = true;
        noticeTitle.setText(mainTitle);
        infoText.setText(subTitle);
        // The box stays open until a reply is confirmed (hideBanner) or the hideMedia button is
        // tapped.
        replyFrameLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up this room in the local blockers table. A blockstatus of "1" shows a dialog that can
     * only be left by finishing the screen. A room with no row counts as not blocked.
     */
    public final void checkRoomBlocked(String currMyId, String rKey) {
        if (connectDialog != null && connectDialog.isShowing()) connectDialog.dismiss();
        connectDialog = new ProgressDialog(RoomActivity.this);
        connectDialog.setTitle(getResources().getString(R.string.RoomLoading));
        connectDialog.setMessage(getResources().getString(R.string.CA_waiting));
        connectDialog.setCancelable(false);
        connectDialog.setIndeterminate(true);
        connectDialog.show();
        // The id is joined into the selection unquoted, so it is read as a numeric literal. The
        // query runs on the calling thread, which is the UI thread from onResume.
        String currMySelection = "roomid = " + rKey;
        String currMeBlocked = "0";
        Cursor blkCursor = RoomActivity.this.getContentResolver().query(DataProvider.blockersRoomsUri, null, currMySelection, null, null);
        if (blkCursor.moveToFirst()) {
            currMeBlocked = blkCursor.getString(blkCursor.getColumnIndex("blockstatus"));
        }
        blkCursor.close();
        // The dialog is closed right after the synchronous query, so it is visible only for that
        // moment.
        if (connectDialog != null) connectDialog.dismiss();
        if (currMeBlocked.equals("1")) {
            //UserBlocked
            AlertDialog.Builder builder = new AlertDialog.Builder(RoomActivity.this, R.style.MyDialogTheme);
            builder.setMessage(getResources().getString(R.string.YouAreBlockedMessageRoom)).setTitle(getResources().getString(R.string.YouAreBlocked)).setCancelable(false).setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    RoomActivity.this.finish();
                }
            });
            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    public final void dismissPurchaseProgress() {
        // Calling this again does nothing once the dialog is closed; the field is cleared only
        // when a showing dialog is dismissed.
        if (purchaseDialog != null && purchaseDialog.isShowing()) {
            purchaseDialog.dismiss();
            purchaseDialog = null;
        }
    }

    /**
     * Loads an interstitial and shows it as soon as it arrives, after a progress dialog and a
     * pause of GCMIntentService.retryDelayMs on a background thread. It is used only from
     * loadAdSettings, when countryCode is "I" and roomFeatureEnabled is 1.
     */
    public final void loadInterstitialAd() {
        AdRequest adRequest;
        if (nonPersonalizedAds) {
            Bundle extras = new Bundle();
            // npa=1 in the AdMob network extras asks for non-personalized ads.
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }
        InterstitialAd.load(this, getString(R.string.interstitial_randomchat_adID), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        loadedInterstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(final InterstitialAd ad) {
                        loadedInterstitialAd = ad;
                        adProgressDialog = new ProgressDialog(RoomActivity.this);
                        adProgressDialog.setTitle(getString(R.string.showingAd));
                        adProgressDialog.setMessage(getString(R.string.br_DialogSendingPleaseWait));
                        adProgressDialog.setCancelable(false);
                        adProgressDialog.setIndeterminate(true);
                        adProgressDialog.show();
                        // The sleep runs on a separate thread so the UI keeps drawing the progress
                        // dialog; dismissing and showing happen back on the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(GCMIntentService.retryDelayMs);
                                } catch (Exception e) {
                                }
                                //ad is ready, return to main thread to display it
                                RoomActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (adProgressDialog != null && adProgressDialog.isShowing())
                                            adProgressDialog.dismiss();
                                        loadedInterstitialAd.show(RoomActivity.this);
                                    }
                                });
                            }
                        }).start();
                    }
                });
    }

    /**
     * Resets the three permission lists and isLoading, then fills the lists from one server reply.
     * The lists are created here synchronously, before the request is sent, so callers can use
     * contains at once; until the reply arrives they are empty and every permission check fails.
     */
    public final void loadRoomInitials() {
        //Retrieve current administrators & authorized-users from server
        String getRoomAdminsURL = "https://api.example/gcm_server_php/get_room_initials.php";
        if (adminEmails != null) adminEmails.clear();
        else adminEmails = new CopyOnWriteArrayList<String>();
        if (authorizedEmails != null) authorizedEmails.clear();
        else authorizedEmails = new CopyOnWriteArrayList<String>();
        isLoading = false;
        if (supervisorEmails != null) supervisorEmails.clear();
        else supervisorEmails = new CopyOnWriteArrayList<String>();
        //Make the request
        StringRequest postRequest = new StringRequest(Request.Method.POST, getRoomAdminsURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // An empty response, or any parse error, leaves the lists empty or partly filled,
                // and isLoading is not set.
                if (response.length() > 0) {
                    try {
                        JSONObject initials = new JSONObject(response).getJSONObject("roominitials");
                        JSONArray entries = initials.getJSONArray("roomadmins");
                        int i;
                        for (i = 0; i < entries.length(); ++i) {
                            final JSONObject entry = entries.getJSONObject(i);
                            // Each email is re-decoded: its characters are turned back into CP1252
                            // bytes and read as UTF-8, which restores text whose UTF-8 bytes were
                            // decoded one byte per character. For example "Ã©" (bytes C3 A9)
                            // becomes "é".
                            adminEmails.add(new String(entry.getString("email").getBytes("CP1252"), "UTF-8"));
                        }
                        // supervisorEmails is filled from "assignsupervisors" and authorizedEmails
                        // from "authorizesendroomimage".
                        entries = initials.getJSONArray("assignsupervisors");
                        // supervisorEmails decides who gets the assign and unassign menus in
                        // onCreateContextMenu.
                        for (i = 0; i < entries.length(); ++i) {
                            final JSONObject entry = entries.getJSONObject(i);
                            supervisorEmails.add(new String(entry.getString("email").getBytes("CP1252"), "UTF-8"));
                        }
                        entries = initials.getJSONArray("authorizesendroomimage");
                        for (i = 0; i < entries.length(); ++i) {
                            final JSONObject entry = entries.getJSONObject(i);
                            authorizedEmails.add(new String(entry.getString("email").getBytes("CP1252"), "UTF-8"));
                        }
                        isLoading = true;
                    } catch (Exception e) {
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // isLoading is set after a network error as well, so the room still works
                // without the lists.
                isLoading = true;
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The room is sent as myroomid, unlike the other requests, which use roomid.
                params.put("myroomid", roomId);
                return params;
            }
        };
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(postRequest);
    }

    //Show that you are banned when launching the room
    public final void showBannedDialog() {

        try {
            //Based on global banning (read from sharedpreferences)
            String mySharedPreferenceName = "globalblkf";
            String globalBlkFlag = "globalblk";
            SharedPreferences sf = getSharedPreferences(mySharedPreferenceName, 0);
            // The global ban flag is stored in globalblkf and defaults to false. onResume calls
            // this only while connected, so a banned user sees the dialog each time the room comes
            // to the front.
            boolean isGlobalBlocked = sf.getBoolean(globalBlkFlag, false);
            if (isGlobalBlocked) {
                TextView message = new TextView(this);
                final SpannableString s = new SpannableString(getText(R.string.youBannedMessage));
                Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);
                message.setText(s);
                message.setMovementMethod(LinkMovementMethod.getInstance());
                AlertDialog.Builder builder = new AlertDialog.Builder(RoomActivity.this, R.style.MyDialogTheme);
                builder.setView(message).setTitle(getResources().getString(R.string.youBanned)).setCancelable(false).setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        RoomActivity.this.finish();
                    }
                });
                AlertDialog myAlertDialog = builder.create();
                myAlertDialog.show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Records from the microphone into a new timestamped 3GPP file in the app's external music
     * folder and shows a non-cancelable dialog with a running timer and Stop and Cancel buttons.
     * Stop or reaching the limit uploads the file. Cancel stops without uploading and leaves the
     * file in place.
     */
    public final void startAudioRecording() {

        String recordFileName = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/RC_Audio_O_" + AppUtils.timestamp() + ".3gpp";
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // MediaRecorder needs this order: audio source, then output format, then the file and
        // encoder, and prepare only after all of them.
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setOutputFile(recordFileName);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // 60000 ms, that is 60 seconds of audio.
        final int maxDuration = 60000;
        mediaRecorder.setMaxDuration(maxDuration);
        final Dialog myDialog = new Dialog(this);
        // Reaching the limit stops and uploads the same way as Stop. Whichever handler runs first
        // sets the recorder to null, so the other one finds null and only closes the dialog.
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    if (getMediaRecorder(RoomActivity.this) != null) {
                        getMediaRecorder(RoomActivity.this).stop();
                        getMediaRecorder(RoomActivity.this).release();
                        setMediaRecorder(RoomActivity.this, null);
                        uploadAudio(recordFileName);
                    }
                    myDialog.cancel();
                }
            }
        });

        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            myDialog.setTitle(R.string.RecordingNow);
            LinearLayout myLinear = new LinearLayout(this);
            myLinear.setOrientation(LinearLayout.VERTICAL);
            ImageView myImg = new ImageView(this);
            TextView tv = new TextView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            myImg.setImageResource(android.R.drawable.presence_audio_busy);
            myLinear.addView(myImg);
            tv.setLayoutParams(lp);
            // The timer gets the TextView and a 1000 ms step; it is reset when the dialog is
            // dismissed and when Cancel is pressed.
            final ElapsedTimer chronometer = new ElapsedTimer(tv, 1000L);
            myLinear.addView(tv);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            chronometer.start();
            myDialog.setOnDismissListener(d -> chronometer.reset());
            Button stop = new Button(this);
            Button cancel = new Button(this);
            cancel.setText(R.string.cancel_btn);
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (getMediaRecorder(RoomActivity.this) != null) {
                        getMediaRecorder(RoomActivity.this).stop();
                        getMediaRecorder(RoomActivity.this).release();
                        setMediaRecorder(RoomActivity.this, null);
                    }
                    chronometer.reset();
                    myDialog.cancel();
                }
            });
            stop.setText(R.string.StopRecording);
            stop.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (getMediaRecorder(RoomActivity.this) != null) {
                        getMediaRecorder(RoomActivity.this).stop();
                        getMediaRecorder(RoomActivity.this).release();
                        setMediaRecorder(RoomActivity.this, null);
                        uploadAudio(recordFileName);
                    }
                    myDialog.cancel();
                }
            });
            myLinear.addView(stop);
            myLinear.addView(cancel);
            // Not cancelable, so the dialog can only be left through Stop, Cancel or the duration
            // limit, each of which handles the recorder.
            myDialog.setCancelable(false);
            myDialog.setContentView(myLinear);
            myDialog.show();
        } catch (IOException e) {
            //Fails silently
        }
    }

    //source check
    public final void checkPlayStoreVersion() {

        // Runs only when GCMIntentService.audioFeatureEnabled is 1. An install not from the Play
        // Store gets isPlayStoreVersion false and a dialog whose OK finishes the screen; one fixed
        // value in the email comparison is exempt.
        if (GCMIntentService.audioFeatureEnabled != 1) return;
        if (!AppUtils.isInstalledFromPlayStore(RoomActivity.this) && !userEmail.equals("SksxQVZLSS9ZcnprYUFkd0hoNzZtbWp0UnRxMzE0akh6NnBNNUxhVnVzZz0=")) {
            isPlayStoreVersion = false;
            showConnectionError(getString(R.string.plzUsePlayStoreVersion));
        }
    }

    public final void showPurchaseProgress() {
        // Each call makes a new dialog and overwrites purchaseDialog, so only the latest one can
        // be closed through dismissPurchaseProgress.
        purchaseDialog = new ProgressDialog(RoomActivity.this);
        purchaseDialog.setTitle(getResources().getString(R.string.purchaseInProgress));
        purchaseDialog.setMessage(getResources().getString(R.string.purchaseInProgressMessage));
        purchaseDialog.setCancelable(true);
        purchaseDialog.setIndeterminate(true);
        purchaseDialog.show();
    }

    public final void resetEmoCounter() {
        // Called in onCreate. It zeroes only this room's emoji counter, not the stored last emoji
        // and not the text counter.
        SharedPreferences sf = getSharedPreferences("myroommsgs", 0);
        SharedPreferences.Editor editor = sf.edit();
        editor.putLong(roomId + "emocounter", 0);
        editor.apply();
    }

    public final void unregisterReceivers() {
        // The five receivers are final fields, so these checks always pass. Each unregister must
        // match the single registerReceivers call in onCreate.
        if (banReceiver != null) unregisterReceiver(banReceiver);
        if (blockReceiver != null) unregisterReceiver(blockReceiver);
        if (roomMessageReceiver != null) unregisterReceiver(roomMessageReceiver);
        if (regIdReceiver != null) unregisterReceiver(regIdReceiver);
        if (kickReceiver != null) unregisterReceiver(kickReceiver);
    }

    public void hideStatusView() {
        // Hides creditLabel when it has been set up.
        if (creditLabel != null) creditLabel.setVisibility(View.GONE);
    }

    /**
     * Sets the image at imagePath as the background of backgroundLayout2 once that layout has a
     * size, so Glide can decode the image to the view's width and height.
     */
    public final void setBackgroundImage(final String imagePath) {

        try {
            backgroundLayout2 = findViewById(R.id.roomActivityBackgroundLinearLayout);
            ViewTreeObserver vto = backgroundLayout2.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    int targetHeight = backgroundLayout2.getHeight();
                    int targetWidth = backgroundLayout2.getWidth();
                    File bgFile = new File(imagePath);
                    // Skipping the memory cache makes a new file at the same path load fresh.
                    // No disk cache is kept either, for the same reason.
                    Glide.with(RoomActivity.this.getApplicationContext()).asBitmap().load(bgFile).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(new CustomTarget<Bitmap>(targetWidth, targetHeight) {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                            backgroundLayout2.setBackground(new BitmapDrawable(getResources(), resource));
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
                    // The listener removes itself after the first layout pass, so each call loads
                    // the image once.
                    backgroundLayout2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        } catch (Exception e) {
        }
    }

    public void showError(String errorMessage) {
        // Prefixes "Error: " and shows the text in the plain message dialog.
        showMessageDialog("Error: " + errorMessage);
    }

    public final void pickImage() {
        Intent pickImageIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickImageIntent.setType("image/*");
        pickImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The result returns with BG_IMAGE_REQUEST_CODE (6991) to onActivityResult, which copies
        // the image and saves it as this screen's background.
        startActivityForResult(Intent.createChooser(pickImageIntent, getResources().getString(R.string.CA_PickPicture)), BG_IMAGE_REQUEST_CODE);
    }

    /**
     * Counts calls in the interstitialAdBroadcast preferences unless the noads flag is set; the
     * callers are confirmed image and audio uploads and clearing the conversation. If
     * cleanRoomNotifyDefault were 5, calls 1 to 4 would only raise the count, and the fifth would
     * show the preloaded ad and reset the count to 0.
     */
    public final void showInterstitialAdIfDue() {
        subscriptionsPrefs = getSharedPreferences("myCurrentSubscriptions", 0);
        boolean hasInterstitial = subscriptionsPrefs.getBoolean("noads", false);
        if (!hasInterstitial) { //if the purchase does not exist
            SharedPreferences adp = getSharedPreferences("interstitialAdBroadcast", 0);
            SharedPreferences.Editor editor = adp.edit();
            long broadcastCount = adp.getLong("myBroadcastCount", 0);
            broadcastCount += 1L;
            editor.putLong("myBroadcastCount", broadcastCount);
            // When the ad is due but none is loaded, the raised count is kept and nothing is
            // loaded here; the ad shows on the first later call that finds one loaded.
            if (broadcastCount >= GCMIntentService.cleanRoomNotifyDefault) {//time to display the ad
                if (interstitialAd != null) {
                    editor.putLong("myBroadcastCount", 0);
                    interstitialAd.show(RoomActivity.this);//show ad
                }
            } else {
                // Below the threshold, a missing ad is loaded ahead of time.
                if (interstitialAd == null) loadInterstitialAd2();
            }
            editor.apply();
        }
    }

	/**
	 * Second step of the repeat check. It posts the secret and the user's token to the reCAPTCHA
	 * siteverify service. A success of "true" only warns the user. Any other value sends a device
	 * block request for this user, and the screen finishes after that request's reply or error. A
	 * reply that fails to parse also finishes the screen.
	 */
	public void verifyRecaptchaToken(final String secretKey, final String response) {

		pendingDialog = new ProgressDialog(RoomActivity.this);
		pendingDialog.setTitle(getResources().getString(R.string.verifyRecaptchaPDText));
		pendingDialog.setMessage(getResources().getString(R.string.br_DialogSendingPleaseWait));
		pendingDialog.setCancelable(false);
		pendingDialog.setIndeterminate(true);
		pendingDialog.show();

		String googleUrl;
		googleUrl = "https" + "://" + "www" + ".goo" + "gle" + "."
				+ "com" + "/recaptcha" +
				"/api/siteverify";
		String serverUrl;
		serverUrl = "https://rooms.example/gcm_server_php";

		// Instantiate the RequestQueue.
		NetworkSingleton stringSingleton = NetworkSingleton.getInstance(getApplicationContext());
		// Add a request to your RequestQueue.
		stringSingleton.getRequestQueue().add(new StringRequest(1, googleUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						if (pendingDialog != null && pendingDialog.isShowing()) {
							pendingDialog.dismiss();
						}
						String success = "";
						JSONObject jsonObject = null;
						try {
							jsonObject = new JSONObject(result);
							success = jsonObject.getString("success");
							if (success.equals("true")) {
								Toast.makeText(RoomActivity.this, R.string.pleaseStopRepeatMsgs, Toast.LENGTH_LONG).show();
							} else {
								// The block request reports this user, registration id and device
								// with blockstatus 1, and puts a fixed reason text in the
								// blockeremail field.
								String url = "https://rooms.example/gcm_server_php/block_in_rc_deviceid.php";
								String blockReason = "Rep" + "ea" + "ting" + "mes" + "sages";
								// Request a string Response from the provided URL.
								StringRequest stringRequest = new StringRequest(1, url,
										new Response.Listener<String>() {
											@Override
											public void onResponse(String statusCompareString) {
												finish();
											}
										},
										new Response.ErrorListener() {
											@Override
											public void onErrorResponse(VolleyError error) {
												finish();
											}
										}) {
									@Override
									public Map<String, String> getParams() {
										Map<String, String> timerParam = new HashMap<String, String>();
										timerParam.put("blockeremail", blockReason);
										timerParam.put("email", userEmail);
										timerParam.put("regid", gcmRegId);
										timerParam.put("blockstatus", "1");
										timerParam.put("deviceid", deviceId);
										return timerParam;
									}
								};
								// Add the request to the RequestQueue.
								NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
							}
						} catch (Exception e) {
							finish();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network error the screen finishes only if the progress dialog was still
				// showing.
				if (pendingDialog != null && pendingDialog.isShowing()) {
					pendingDialog.dismiss();
					finish();
				}
			}
		}) {
			@Override
			public Map<String, String> getParams() {
				Map<String, String> timerParam = new HashMap<String, String>();
				timerParam.put("secret", secretKey);
				timerParam.put("response", response);
				return timerParam;
			}
		});
	}

	/**
	 * On Yes, deletes every local message row of this room; nothing is sent to the server.
	 * reloadMessages then only advances the interstitial counter.
	 */
	public final void showDeleteConversationDialog() {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(RoomActivity.this, R.style.MyDialogTheme);
		builder1.setMessage(getResources().getString(R.string.CA_DeleteConversationConfirmation));
		builder1.setTitle(getResources().getString(R.string.CA_DeleteConversationHeader));
		builder1.setCancelable(true);

		builder1.setPositiveButton(getResources().getString(R.string.CA_DeleteConversationYES),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						RoomActivity.this.getContentResolver().delete(DataProvider.roomMessagesUri,
								"roomid = ?",
								new String[]{
										roomId
								});

						Toast.makeText(RoomActivity.this, getString(R.string.CA_ConversationDeleted), Toast.LENGTH_SHORT).show();
						reloadMessages(RoomActivity.this);
					}
				});

		builder1.setNegativeButton(getResources().getString(R.string.CA_DeleteConversationNO),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder1.create();
		alert.show();
	}

	/**
	 * Opens the reCAPTCHA challenge with the site key decoded from resources. Cancelling, or any
	 * failure, finishes the screen with a timeout toast. A non-empty token goes on to
	 * verifyRecaptchaToken, and an empty one does nothing.
	 */
	public final void verifyWithSafetyNet() {
		SafetyNet.getClient(this).verifyWithRecaptcha(AppUtils.decodeKey(getString(R.string.recaptchaSiteKey)))
				.addOnCanceledListener(this, new OnCanceledListener() {
					@Override
					public void onCanceled() {
						finish();
					}
				})
				.addOnSuccessListener(this, new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
					@Override
					public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
						// Indicates communication with reCAPTCHA service was successful.
						String userResponseToken = response.getTokenResult();
						if (!userResponseToken.isEmpty()) {
							// Validate the user response token using the
							// reCAPTCHA siteverify API.
							String code = getString(R.string.recaptchaSecrecKey);
							verifyRecaptchaToken(AppUtils.decodeKey(code), userResponseToken);
						}
					}
				})
				.addOnFailureListener(this, new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						if (e instanceof ApiException) {
							ApiException apiException = (ApiException) e;
							apiException.getStatusCode();
							// An error occurred when communicating with the
							// reCAPTCHA service.
							Toast.makeText(RoomActivity.this, R.string.errortimeout, Toast.LENGTH_LONG).show();
							finish();
						} else {
							// A different, unknown type of error occurred.
							Toast.makeText(RoomActivity.this, R.string.errortimeout, Toast.LENGTH_LONG).show();
							finish();
						}
					}
				});
	}

	public final void deleteNativeAds() {
		Log.e(classTag, "deleteNativeAds");
		// No roomid is in the selection, so native ad rows are removed from every room. It runs
		// from loadAdSettings before new ads load.
		getContentResolver().delete(DataProvider.roomMessagesUri,
				"type = ? ",
				new String[]{
						String.valueOf(DataProvider.MessageType.NATIVEAD.ordinal())
				});
	}

	/**
	 * Runs once in onCreate on a background thread. It removes this room's rows of the listed type
	 * codes that were never marked sent (msgstatus 0).
	 */
	public final void deleteUnsentMessages() {
		Thread doJob = new Thread(new Runnable() {
			@Override
			public void run() {
				getContentResolver().delete(DataProvider.roomMessagesUri,
						"(roomid = ? )  AND type in (1,3,5,7,9) AND msgstatus = 0 ",
						new String[]{
								roomId
						});
			}
		});
		doJob.start();
	}

	/**
	 * Clears the blocked list, fetches it for this room and shows it in a dialog, or shows a "no
	 * blocked users" alert when it is empty or the request fails.
	 */
	public final void loadBlockedMembers() {
		blockedMembers.clear();
		blockedAdapter.notifyDataSetChanged();

		blockedProgressDialog = new ProgressDialog(RoomActivity.this);
		blockedProgressDialog.setTitle(getResources().getString(R.string.PD_getRoomMembers));
		blockedProgressDialog.setMessage(getResources().getString(R.string.PD_getRoomMembers_PleaseWait));
		blockedProgressDialog.setCancelable(false);
		blockedProgressDialog.setIndeterminate(true);
		blockedProgressDialog.show();


		// Instantiate the RequestQueue.
		NetworkSingleton stringSingleton = NetworkSingleton.getInstance(getApplicationContext());

		// Add a request to your RequestQueue.
		stringSingleton.getRequestQueue().add(new StringRequest(Request.Method.POST, "https://rooms.example/gcm_server_php/getblockedmembersinroompost.php?",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						if (blockedProgressDialog != null) {
							blockedProgressDialog.dismiss();
						}
						try {
							// The reply is parsed from its first "[", so any text before the array
							// is ignored. A reply with no "[" makes substring(-1) throw, which
							// ends with an empty list.
							String jsonString = result.substring(result.indexOf("["));
							JSONArray jsonArray = new JSONArray(jsonString);
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								ChatUser chatUser = new ChatUser();
								chatUser.setName(new String(jsonObject.getString("name").getBytes("CP1252"), "UTF-8"));
								chatUser.setGender(jsonObject.getString("gender"));
								chatUser.setAge(jsonObject.getInt("age"));
								chatUser.setEmail(jsonObject.getString("email"));
								chatUser.setRegId(jsonObject.getString("gcm_regid"));
								// blockername is kept in subStatus. Both it and name get the same
								// CP1252 to UTF-8 re-decoding as the emails in loadRoomInitials.
								chatUser.setSubStatus(new String(jsonObject.getString("blockername").getBytes("CP1252"), "UTF-8"));
								chatUser.setFlag("");
				          	    chatUser.setAvatar(jsonObject.getString("avatar"));
								chatUser.setRank(jsonObject.getString("rank"));
								chatUser.setActivityLevel(jsonObject.getString("activitylevel"));
								chatUser.setDeviceId(jsonObject.getString("device_id"));
								// If an entry fails to parse, the members added before it are kept
								// and the loop stops.
								blockedMembers.add(chatUser);
							}
						} catch (Exception error) {
						}

						try {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (blockedProgressDialog != null) {
										blockedProgressDialog.dismiss();
									}
									// The adapter is told of the new rows before the dialog that
									// shows the list opens.
									blockedAdapter.notifyDataSetChanged();
								}
							});
						} catch (Exception ignored) {
						}

						try {
							if (blockedMembers.size() == 0 || (blockedMembers.size() + "").equals("") || TextUtils.isEmpty(blockedMembers.size() + "")) {
								alertHelper.showAlertDialog(RoomActivity.this,
										getResources().getString(R.string.menu_blocked_users),
										getResources().getString(R.string.menu_blocked_users_NoBlocked),
										false);
							} else {
								Dialog dialog = new Dialog(RoomActivity.this);
								// blockedListView is made new by each initSecondaryList call, so
								// it has no earlier parent when it is placed in this dialog.
								dialog.setContentView(blockedListView);
								dialog.setTitle(getResources().getString(R.string.menu_blocked_users));
								dialog.setCancelable(true);
								dialog.show();
								blockedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
										ChatUser chatUser = (ChatUser) parent.getItemAtPosition(position);
										// Tapping a member other than oneself opens a private
										// chat. The user's own profile is written to myPref first,
										// then the member's fields go along as extras.
										if (!chatUser.getEmail().equals(userEmail)) {
											Intent intent = new Intent(RoomActivity.this, ChatActivityFragment.class);

											SharedPreferences.Editor editor = getSharedPreferences("myPref", MODE_PRIVATE).edit();
											editor.putString("nickName", nickName);
											editor.putString("regid", gcmRegId);
											editor.putString("age", age);
											editor.putString("gender", gender);
											editor.putString("email", userEmail);
											editor.putString("LocLong", longitude);
											editor.putString("LocLat", latitude);
											editor.putString("avatar", avatar);
											editor.putString("rank", rank);
											editor.putString("activitylevel", activityLevel);
											editor.putString("deviceid", deviceId);
											editor.apply();

											intent.putExtra("regid", chatUser.getRegId());
											intent.putExtra("name", chatUser.getName());
											intent.putExtra("email", chatUser.getEmail());
											intent.putExtra("age", "" + chatUser.getAge());
											intent.putExtra("gender", chatUser.getGender());
											intent.putExtra("loclat", chatUser.getLocLat());
											intent.putExtra("loclong", chatUser.getLocLong());
											intent.putExtra("avatar", chatUser.getAvatar());
											intent.putExtra("rank", chatUser.getRank());
											intent.putExtra("activitylevel", chatUser.getActivityLevel());
											intent.putExtra("deviceid", chatUser.getDeviceId());
											startActivity(intent);
										}
									}
								});
							}
						} catch (Exception e) {
							Toast.makeText(RoomActivity.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (blockedProgressDialog != null) {
					blockedProgressDialog.dismiss();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alertHelper.showAlertDialog(RoomActivity.this,
								getResources().getString(R.string.menu_blocked_users),
								getResources().getString(R.string.menu_blocked_users_NoBlocked),
								false);
					}
				});
			}
		}) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> params = new HashMap<>();
				// Form-encoded body, matching the fields from getParams below.
				params.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				return params;
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("roomid", roomId);
				return params;
			}
		});
	}

	/**
	 * Same fetch-and-show flow for the members currently in the room, with the registration id
	 * also sent. Unlike the admin and blocked lists, no entry is skipped on tap, so the user's own
	 * row also opens a chat. This progress dialog can be cancelled.
	 */
	public final void loadRoomMembers() {
		if (members != null) {
			members.clear();
		} else {
			members = new CopyOnWriteArrayList<>();
		}
		if (memberAdapter != null) {
			memberAdapter.notifyDataSetChanged();
		} else {
			memberAdapter = new UserListAdapter(RoomActivity.this, R.layout.main_list_item, R.id.textName, members);
		}

		progressDialog = new ProgressDialog(RoomActivity.this);
		progressDialog.setTitle(getResources().getString(R.string.PD_getRoomMembers));
		progressDialog.setMessage(getResources().getString(R.string.PD_getRoomMembers_PleaseWait));
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(true);
		progressDialog.show();


		// Instantiate the RequestQueue.
		NetworkSingleton stringSingleton = NetworkSingleton.getInstance(getApplicationContext());

		// Add a request to your RequestQueue.
		stringSingleton.getRequestQueue().add(new StringRequest(Request.Method.POST, "https://rooms.example/gcm_server_php/getmembersinroompost.php?",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						try {
							String jsonString = result.substring(result.indexOf("["));
							JSONArray jsonArray = new JSONArray(jsonString);
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								ChatUser chatUser = new ChatUser();
								chatUser.setName(new String(jsonObject.getString("name").getBytes("CP1252"), "UTF-8"));
								chatUser.setGender(jsonObject.getString("gender"));
								chatUser.setAge(jsonObject.getInt("age"));
								chatUser.setEmail(jsonObject.getString("email"));
								chatUser.setRegId(jsonObject.getString("gcm_regid"));
								chatUser.setFlag("");
				          	    chatUser.setAvatar(jsonObject.getString("avatar"));
								chatUser.setRank(jsonObject.getString("rank"));
								chatUser.setActivityLevel(jsonObject.getString("activitylevel"));
								chatUser.setDeviceId(jsonObject.getString("device_id"));
								// Each parsed member is appended; the context menu later reads
								// members by the pressed row's position.
								members.add(chatUser);
							}
						} catch (Exception error) {
						}

						try {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									memberAdapter.notifyDataSetChanged();
								}
							});
						} catch (Exception ignored) {
						}

						try {
							if (members.size() == 0 || (members.size() + "").equals("") || TextUtils.isEmpty(members.size() + "")) {
								alertHelper.showAlertDialog(RoomActivity.this,
										getResources().getString(R.string.Alrt_NoMembersError),
										getResources().getString(R.string.Alrt_NoMembersErrorMessage),
										false);
							} else {
								Dialog dialog = new Dialog(RoomActivity.this);
								dialog.setContentView(roomListView);
								dialog.setTitle(getResources().getString(R.string.SelectMember));
								dialog.setCancelable(true);
								dialog.show();
								roomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							        @Override
							        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							          	ChatUser chatUser = (ChatUser) parent.getItemAtPosition(position);
							          	Intent intent = new Intent(RoomActivity.this, ChatActivityFragment.class);

										SharedPreferences.Editor editor = getSharedPreferences("myPref", MODE_PRIVATE).edit();
										editor.putString("nickName", nickName);
										editor.putString("regid", gcmRegId);
										editor.putString("age", age);
										editor.putString("gender", gender);
										editor.putString("email", userEmail);
										editor.putString("LocLong", longitude);
										editor.putString("LocLat", latitude);
										editor.putString("avatar", avatar);
										editor.putString("rank", rank);
										editor.putString("activitylevel", activityLevel);
										editor.putString("deviceid", deviceId);
										editor.apply();

										intent.putExtra("regid", chatUser.getRegId());
										intent.putExtra("name", chatUser.getName());
										intent.putExtra("email", chatUser.getEmail());
										intent.putExtra("age", "" + chatUser.getAge());
										intent.putExtra("gender", chatUser.getGender());
										intent.putExtra("loclat", chatUser.getLocLat());
										intent.putExtra("loclong", chatUser.getLocLong());
										intent.putExtra("avatar", chatUser.getAvatar());
										intent.putExtra("rank", chatUser.getRank());
										intent.putExtra("activitylevel", chatUser.getActivityLevel());
										intent.putExtra("deviceid", chatUser.getDeviceId());
							          	startActivity(intent);
							        }
							    });
							}
						} catch (Exception e) {
							Toast.makeText(RoomActivity.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alertHelper.showAlertDialog(RoomActivity.this,
								getResources().getString(R.string.Alrt_NoMembersError),
								getResources().getString(R.string.Alrt_NoMembersErrorMessage),
								false);
					}
				});
			}
		}) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> params = new HashMap<>();
				params.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				return params;
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("gcm_regid", gcmRegId);
				params.put("roomid", roomId);
				return params;
			}
		});
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_btn_fr_room:
                // The text goes to the repeat check, and the field is cleared at once, whether or
                // not the message is sent.
                String msgText = messageInput.getText().toString();
                handleRoomMessage(msgText); 
                messageInput.setText(null);
                break;
            case R.id.send_Audio_btn_fr_RA: 
                // Recording starts only after the server reports a positive audio balance.
                requestCredits();
                break;
            case R.id.send_emo_btn_fr_room: 
                showEmojiPicker();
                break;
            case R.id.send_image_btn_fr_room: 
                // The picker opens only after the three gates and a positive image balance.
                fetchImageCredit();
                break;
        }

    }

    /**
     * Fetches the room's admins into mainRoomList and shows them in a dialog; tapping an admin
     * other than oneself opens a private chat. An empty list or a parse failure shows the
     * no-admins alert, while a network error only shows a toast.
     */
    public final void loadRoomAdmins() {
        mainRoomList.clear();
        adapter.notifyDataSetChanged();
        adminProgressDialog = new ProgressDialog(RoomActivity.this);
        adminProgressDialog.setTitle(getResources().getString(R.string.PD_getRoomAdmins));
        adminProgressDialog.setMessage(getResources().getString(R.string.PD_getRoomMembers_PleaseWait));
        adminProgressDialog.setCancelable(false);
        adminProgressDialog.setIndeterminate(true);
        adminProgressDialog.show();
        String urlWebService = "https://server.example/gcm_server_php/get_room_admins_post.php?";
        RequestQueue requestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        StringRequest postRequest = new StringRequest(Request.Method.POST, urlWebService,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (adminProgressDialog != null) {
                            adminProgressDialog.dismiss();
                        }
                        try {
                            // The array starts at the first "[", as in the other list loaders.
                            response = response.substring(response.indexOf("["));
                            JSONArray jArray = new JSONArray(response);
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject json = jArray.getJSONObject(i);
                                String gcmText = new String(json.getString("name").getBytes("CP1252"), "UTF-8");
                                ChatUser user = new ChatUser();
                                user.setName(gcmText);
                                user.setGender(json.getString("gender"));
                                user.setAge(json.getInt("age"));
                                user.setEmail(json.getString("email"));
                                user.setRegId(json.getString("gcm_regid"));
                                user.setFlag("");
                                user.setAvatar(json.getString("avatar"));
                                user.setRank(json.getString("rank"));
                                user.setActivityLevel(json.getString("activitylevel"));
                                user.setDeviceId(json.getString("device_id"));
                                mainRoomList.add(user);
                            }
                        } catch (Exception e) {
                        }
                        try {
                            RoomActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (adminProgressDialog != null) {
                                        adminProgressDialog.dismiss();
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } catch (Exception e) {
                        }
                        try {
                            if (mainRoomList.size() == 0 || ("" + mainRoomList.size()).equals("") || TextUtils.isEmpty("" + mainRoomList.size()))
                            {
                                alertHelper.showAlertDialog(RoomActivity.this, getResources().getString(R.string.Alrt_NoAdminsError), getResources().getString(R.string.Alrt_NoAdminsErrorMessage), false);
                            } else {
                                final Dialog menuDialog = new Dialog(RoomActivity.this);
                                menuDialog.setContentView(mainListView);
                                menuDialog.setTitle(getResources().getString(R.string.SelectAdmin));
                                menuDialog.setCancelable(true);
                                menuDialog.show();
                                mainListView.setOnItemClickListener(
                                        new AdapterView.OnItemClickListener() {
                                            public void onItemClick(AdapterView<?> arg0, final View v, int position, long arg3) {
                                                ChatUser user = (ChatUser) arg0.getItemAtPosition(position);
                                                if (!user.getEmail().equals(userEmail)) {
                                                    Intent chatIntent = new Intent(RoomActivity.this, ChatActivityFragment.class);
                                                    SharedPreferences pckPrefsMemo = getSharedPreferences("myPref" ,0);
                                                    SharedPreferences.Editor SPMemo = pckPrefsMemo.edit();
                                                    SPMemo.putString("nickName",nickName);
                                                    SPMemo.putString("regid",gcmRegId);
                                                    SPMemo.putString("age",age);
                                                    SPMemo.putString("gender",gender);
                                                    SPMemo.putString("email",userEmail);
                                                    SPMemo.putString("LocLong",longitude);
                                                    SPMemo.putString("LocLat",latitude);
                                                    SPMemo.putString("avatar",avatar);
                                                    SPMemo.putString("rank",rank);
                                                    SPMemo.putString("activitylevel", activityLevel);
                                                    SPMemo.putString("deviceid", deviceId);
                                                    SPMemo.apply();
                                                    chatIntent.putExtra("regid", user.getRegId());
                                                    chatIntent.putExtra("name", user.getName());
                                                    chatIntent.putExtra("email", user.getEmail());
                                                    chatIntent.putExtra("age", user.getAge() + "");
                                                    chatIntent.putExtra("gender", user.getGender());
                                                    chatIntent.putExtra("loclat", user.getLocLat());
                                                    chatIntent.putExtra("loclong", user.getLocLong());
                                                    chatIntent.putExtra("avatar", user.getAvatar());
                                                    chatIntent.putExtra("rank", user.getRank());
                                                    chatIntent.putExtra("activitylevel", user.getActivityLevel());
                                                    chatIntent.putExtra("deviceid", user.getDeviceId());
                                                    startActivity(chatIntent);
                                                }
                                            }
                                        });
                            }
                        } catch (Exception e) {
                            Toast.makeText(RoomActivity.this, R.string.Alrt_NoAdminsErrorMessage, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (adminProgressDialog != null) {
                    adminProgressDialog.dismiss();
                }
                Toast.makeText(RoomActivity.this, R.string.Alrt_NoAdminsErrorMessage, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("roomid", roomId);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type",
                        "application/x-www-form-urlencoded;charset=UTF-8");
                return params;
            }
        };
        requestQueue.add(postRequest);
    }

    /**
     * Request codes for startActivityForResult: REQUEST_CODE brings back an image to send and
     * BG_IMAGE_REQUEST_CODE a background image. onActivityResult branches on them.
     */
    public static int REQUEST_CODE = 6920;
    public static int BG_IMAGE_REQUEST_CODE = 6991;

    /**
     * Sends the purchase JSON and its signature to the server. The pack is credited only when the
     * reply's status is "success", its purchaserToken equals this purchase's token, and the
     * purchase state is PURCHASED. By the time this runs the purchase has already been consumed.
     */
    public final void verifyAndCreditPurchase(final Purchase p) {
        RequestQueue requestQueue;
        String urlWebService = "https://server.example/gcm_server_php/verifyNew.php";
        requestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        // 1 = POST
        Request<String> postRequest = new StringRequest(1,
                urlWebService,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String jsonResponse = " ";
                        String purchaserToken = " ";
                        String orderIdTemp = " ";
                        try {
                            // The first object of the array after the first "[" holds the status.
                            // Any parse failure turns the status into "fail".
                            response = response.substring(response.indexOf("["));
                            JSONArray jArrayT = new JSONArray(response);
                            JSONObject jsonT = jArrayT.getJSONObject(0);
                            jsonResponse = jsonT.getString("status");
                            purchaserToken = jsonT.getString("purchaserToken");
                            orderIdTemp = p.getOriginalJson();
                        } catch (Exception e) {
                            jsonResponse = "fail";
                        }
                        // isPurchased rejects pending and unspecified states even when the server
                        // reports success.
                        if(!isPurchased(p)) {
                            jsonResponse = "fail";
                        }
                        if (jsonResponse.equals("success") && purchaserToken.equals(p.getPurchaseToken())) {
                            // Product ids map to a count and a counter column, e.g.
                            // credit_ten_roomimages_en adds 10 to no_of_images_room. An id not
                            // listed here credits nothing, and only the purchase progress is closed.
                            if (p.getSkus().get(0).equals("credit_five_roomaudio_en")) {
                                postRoomEvent(RoomActivity.this, 5, "no_of_audio_room", orderIdTemp, getResources().getString(R.string.success_add_Five_RoomAudio_dialog));
                            } else if (p.getSkus().get(0).equals("credit_ten_roomaudio_en")) {
                                postRoomEvent(RoomActivity.this, 10, "no_of_audio_room", orderIdTemp, getResources().getString(R.string.success_add_ten_RoomAudio_dialog));
                            } else if (p.getSkus().get(0).equals("credit_fifteen_roomaudio_en")) {
                                postRoomEvent(RoomActivity.this, 15, "no_of_audio_room", orderIdTemp, getResources().getString(R.string.success_add_fifteen_RoomAudio_dialog));
                            } else if (p.getSkus().get(0).equals("credit_five_roomimages_en")) {
                                postRoomEvent(RoomActivity.this, 5, "no_of_images_room", orderIdTemp, getResources().getString(R.string.success_add_Five_RoomImage_dialog));
                            } else if (p.getSkus().get(0).equals("credit_ten_roomimages_en")) {
                                postRoomEvent(RoomActivity.this, 10, "no_of_images_room", orderIdTemp, getResources().getString(R.string.success_add_ten_RoomImage_dialog));
                            } else if (p.getSkus().get(0).equals("credit_fifteen_roomimages_en")) {
                                postRoomEvent(RoomActivity.this, 15, "no_of_images_room", orderIdTemp, getResources().getString(R.string.success_add_fifteen_RoomImage_dialog));
                            }
                        } else {
                            // A failed check closes the progress dialog and shows the billing
                            // failure toast; the pack is not credited.
                            updateCreditView(RoomActivity.this);
                            Toast.makeText(RoomActivity.this, R.string.Alrt_IabBilling_Setup_Failed, Toast.LENGTH_LONG).show();
                        }
                        // The purchase progress is closed after every response, whether or not credit
                        // was granted.
                        updateCreditView(RoomActivity.this);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error also closes the progress dialog, and the user is asked to try
                // again.
                updateCreditView(RoomActivity.this);
                Toast.makeText(RoomActivity.this, R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("myResponseData", p.getOriginalJson());
                params.put("mySignature", p.getSignature());
                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1.0f));
        postRequest.setShouldCache(false);
        requestQueue.add(postRequest);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String selectedImagePath;
        if ((requestCode == BG_IMAGE_REQUEST_CODE) && (resultCode == RESULT_OK) && (null != data)) {
            // The picked image is copied into an app file, and its path is saved under
            // RC_RA_BG_Image, which applyBackground reads on the next onCreate.
            selectedImagePath = AppUtils.copyUriToFile(
                    RoomActivity.this, data.getData(),
                    0, "RC_RA_BG_Image");
            SharedPreferences myBackgroundsSP = getSharedPreferences("myBackgroundsSP", Context.MODE_PRIVATE);
            SharedPreferences.Editor SPMemo = myBackgroundsSP.edit();
            SPMemo.putString("RC_RA_BG_Image", selectedImagePath);
            SPMemo.apply();
            setBackgroundImage(selectedImagePath);
        } else if ((requestCode == REQUEST_CODE) && (resultCode == RESULT_OK)
                && (null != data)) {
            // Images to send are copied under the name RC_Room_OutImage and checked for size
            // before any upload.
            selectedImagePath = AppUtils.copyUriToFile(
                    RoomActivity.this, data.getData(),
                    0, "RC_Room_OutImage");
            try {
                File fileSelectedImagePath = new File(selectedImagePath);
                // images above 1 MB are not uploaded
                if (fileSelectedImagePath.length() > 1048576L) {
                    AlertDialog.Builder mImageExceedDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
                    mImageExceedDialog.setMessage(getResources().getString(R.string.MaxImageSizeWarning))
                            .setTitle(getResources().getString(R.string.MaxImageSizeWarningHeader))
                            .setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.ChooseAnotherImage),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            // Choose another reopens the picker with REQUEST_CODE,
                                            // so the new choice comes back through this same
                                            // branch and size check.
                                            Intent intentPick = new Intent(Intent.ACTION_PICK,
                                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                                            intentPick.setType("image/*");
                                            intentPick.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            startActivityForResult(
                                                    Intent.createChooser(
                                                            intentPick,
                                                            getResources().getString(R.string.CA_PickPicture)),
                                                    REQUEST_CODE);
                                        }
                                    })
                            .setNegativeButton(getResources().getString(R.string.cancelButton),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                    AlertDialog imageExceedDialog = mImageExceedDialog.create();
                    imageExceedDialog.show();
                } else {
                    uploadImage(selectedImagePath);
                }

            } catch (Exception e) {
                // A failure while copying, measuring or starting the upload ends with an error
                // toast and no message row.
                Toast.makeText(RoomActivity.this, getString(R.string.ErrorUploadImage), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open emoji popup; only a second press leaves the screen.
        if (emojiPopup != null && emojiPopup.isShowing()) {
            emojiPopup.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room);
        roomManager = new RoomManager(this);
        // The roomid extra is used with equals by many methods, so the screen expects it to be
        // present.
        roomId = getIntent().getStringExtra("roomid");
        roomIcon = getIntent().getStringExtra("roomicon");
        roomName = getIntent().getStringExtra("roomname");
        roomMembers = getIntent().getStringExtra("roommembers");
        countryCode = getIntent().getStringExtra("intitysouce");
        // The ads SDK starts asynchronously. Ad settings load only after it finishes, and only
        // when the noads flag is not set.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                subscriptionsPrefs = getSharedPreferences("myCurrentSubscriptions", 0);
                if (!subscriptionsPrefs.getBoolean("noads", false)) {
                    loadAdSettings();
                }
            }
        });
        versionCode = AppUtils.getVersionCode(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbarRoomActivity));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ImageView sendButton = (ImageView) findViewById(R.id.send_btn_fr_room);
        ImageView sendImageButton = (ImageView) findViewById(R.id.send_image_btn_fr_room);
        Button sendEmojiButton = (Button) findViewById(R.id.send_emo_btn_fr_room);
        autoScrollSwitch = (Switch) findViewById(R.id.autoScrollSwitch);
        creditLabel = (TextView) findViewById(R.id.newMsgsDownPrmpt_RA);
        imageCreditText = (TextView) findViewById(R.id.textView_youHaveCredit_RI_RA);
        audioCreditText = (TextView) findViewById(R.id.textView_youHaveCredit_RA_RA);
        ImageView sendAudioButton = (ImageView) findViewById(R.id.send_Audio_btn_fr_RA);
        final LinearLayout editTextLayout = (LinearLayout) findViewById(R.id.ll_edit_text);
        replyFrameLayout = (FrameLayout) findViewById(R.id.replyFrameLayout);
        infoText = (EmojiTextView) findViewById(R.id.textSenderName);
        noticeTitle = (EmojiTextView) findViewById(R.id.textSenderText);
        hideMediaButton = (ImageView) findViewById(R.id.hideMedia);
        // keep the reply box as wide as the input row, aligned to the right
        editTextLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Fresh params replace the old ones, so the alignment rules have to be added
                // afterwards and applied with a second setLayoutParams. This runs on every layout
                // pass, so the width follows editTextLayout whenever that width changes. Only a new
                // width is set, since setting params asks for another layout pass.
                if (replyFrameLayout.getLayoutParams().width == editTextLayout.getWidth()) return;
                replyFrameLayout.setLayoutParams(new RelativeLayout.LayoutParams(editTextLayout.getWidth(),
                        RelativeLayout.LayoutParams.WRAP_CONTENT));
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) replyFrameLayout.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                replyFrameLayout.setLayoutParams(layoutParams);
            }
        });
        hideMediaButton = (ImageView) findViewById(R.id.hideMedia);
        // Closes the reply box without sending. Clearing adVisible makes the next text go out as a
        // normal message.
        hideMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adVisible = false;
                replyFrameLayout.setVisibility(View.GONE);
            }
        });
        // All four buttons share this activity's onClick, which tells them apart by view id.
        sendButton.setOnClickListener(this);
        sendImageButton.setOnClickListener(this);
        sendEmojiButton.setOnClickListener(this);
        sendAudioButton.setOnClickListener(this);
        messageInput = (EmojiEditText) findViewById(R.id.msg_edit_fr_room);
        backgroundLayout2 = (LinearLayout) findViewById(R.id.roomActivityBackgroundLinearLayout);
        attachButton = (ImageButton) findViewById(R.id.emoji_btn);
        // setUpEmojiPopup needs backgroundLayout2 and messageInput, which are assigned just above.
        setUpEmojiPopup();
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emojiPopup.toggle();
            }
        });
        // Integer.parseInt(roomIcon) throws for a missing or non-numeric extra, and the catch then
        // skips both the logo and setDisplayUseLogoEnabled.
        try {
            iconSize = AppUtils.dpToPx(100, this);
            TypedValue typedValue = new TypedValue();
            // iconSize defaults to 100 dp in pixels. When the theme defines an action bar height
            // it is replaced, so a 168-pixel bar gives (int)(168 × 0.9) = 151 pixels.
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                // room icon takes 90% of the action bar height
                iconSize = (int) (TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics())
                        * 0.9F);
            }
            ((RequestBuilder) Glide.with(getApplicationContext()).asBitmap()
                    .load(AppUtils.getRoomIconResource(getApplicationContext(), Integer.parseInt(roomIcon))).centerCrop())
                    .apply(RequestOptions.circleCropTransform())
                    .apply(RequestOptions.skipMemoryCacheOf(true))
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                    .into(new CustomTarget<Bitmap>(iconSize, iconSize) {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            if (resource != null) {
                                RoomActivity.this.getSupportActionBar().setLogo(new BitmapDrawable(RoomActivity.this.getResources(), resource));
                            }
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        } catch (Exception e) {
        }
        // Turns off the up arrow that was switched on before the logo was set.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(roomName);
        // For example, a roommembers extra of "12" gives the subtitle " (12) " followed by the
        // roommember text.
        if (!TextUtils.isEmpty(roomMembers)) {
            getSupportActionBar().setSubtitle(" (" + roomMembers + ") " + getResources().getString(R.string.roommember));
        }
        // The profile must be read before the calls below, which send it or key preferences by it.
        SharedPreferences sharedPreferences = getSharedPreferences("myPref", 0);
        nickName = sharedPreferences.getString("nickName", "N/A");
        age = sharedPreferences.getString("age", "N/A");
        gender = sharedPreferences.getString("gender", "N/A");
        userEmail = sharedPreferences.getString("email", "N/A");
        gcmRegId = sharedPreferences.getString("regid", "N/A");
        longitude = sharedPreferences.getString("LocLong", "N/A");
        latitude = sharedPreferences.getString("LocLat", "N/A");
        avatar = sharedPreferences.getString("avatar", "N/A");
        rank = sharedPreferences.getString("rank", "0");
        activityLevel = sharedPreferences.getString("activitylevel", "0");
        deviceId = sharedPreferences.getString("deviceid", "N/A");
        // loadRoomInitials creates the permission lists before any menu or image action reads
        // them, and registerReceivers pairs with unregisterReceivers in onDestroy.
        // checkPlayStoreVersion runs last, after billing and receivers are set up.
        resetEmoCounter();
        showPolicyIfFirstLaunch();
        deleteUnsentMessages();
        applyBackground();
        bindHideMessagesSwitch();
        setupBilling();
        loadRoomInitials();
        registerReceivers();
        checkPlayStoreVersion();
    }


	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		// The member list is registered only for admins and supervisors, so a user in neither list
		// never reaches this branch.
		if (view.getId()==listViewId)
		{
			// Supervisors get assign_member_menu, with kick, block and assign supervisor at items
			// 0, 1 and 2. Admins who are not supervisors get admin_members_menu, with kick and
			// block. Items are taken by index, so the menu resource order must match.
			if (supervisorEmails.contains(userEmail))
			{
				MenuInflater  menuInflater=getMenuInflater();
				menuInflater.inflate(R.menu.assign_member_menu, menu);
				menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				   {
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
				  		try
				  		{
				  		// info.position indexes members, the same list the adapter shows, so it
				  		// points at the long-pressed row.
				  		AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
						final String membersEmail=members.get(info.position).getEmail();

						final String memberName=members.get(info.position).getName();
						final String regId=members.get(info.position).getRegId();
						final RequestQueue requestQueue = NetworkSingleton.getInstance
						(getApplicationContext()).getRequestQueue();
				         
						// create a post request which takes the url(API), controllers' 
					    // listeners and type of request as params.
					    // Listener.Response.Listener<String> responseListener override
					    // method takes in a string as param (response) to be returned
					    // when a response is to be retrieved for this request from
					    // the server.
						 final StringRequest stringRequest
				         = new StringRequest(Request.Method.POST,
				        "https://rooms.example/gcm_server_php/kick_room_member.php",
				         new Response.Listener<String>() 
				         {
				            // This kick reply is not parsed: any reply counts as done, announces
				            // the removal to the room and shows a toast. The admin-menu kick below
				            // checks kickmember.qstatus instead.
				            @Override
				            public void onResponse(String response) 
				            {
					            try
					            {
								// The notice goes through sendMessage, so it passes the same
								// profile checks and goes out as a reply if the reply box is open.
								deliverRoomMessage(RoomActivity.this, "("+memberName+") "+
										getString(R.string.removeMember));
							Toast.makeText(RoomActivity.this,
									getString(R.string.kickDoneUserRoom)+
									" "+memberName, Toast.LENGTH_LONG).show();
						            }
					            catch (Exception e)
					            {
					            	Toast.makeText(RoomActivity.this, 
					            	R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
								} 
				            }
				            }, new Response.ErrorListener() 
				                   {
				                     @Override
				                     public void onErrorResponse(VolleyError error) 
				                     {
				                     Toast.makeText(RoomActivity.this, 
				                     R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
				                     }
				                  })
						 
				          {
				             @Override
				             public Map<String, String> getParams() 
				             {
				              //create a map of the post parameters.
						          Map<String, String> params = new HashMap<>();
						          params.put("email", membersEmail);
						          params.put("roomid", roomId);
						          params.put("regid", regId);
									params.put("roomownername", nickName);
									params.put("roomname", roomName);
						          return params;
				              } 
				          }; 
				         requestQueue.add(stringRequest);
						}
				  		catch(Exception exception)
				  		{
				  		}
					    // Returning false lets the click continue to the default context-item
					    // handling as well.
					    return false;
					  }
				  });
				menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				   {
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						try
				  		{
						AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
						final String membersEmail=members.get(info.position).getEmail();

						final String memberName=members.get(info.position).getName();
						final String regId=members.get(info.position).getRegId();
						final String memberDeviceId=members.get(info.position).getDeviceId();
                                         // The same sendingDialog field is used by the unblock
                                         // action, so a new action replaces the earlier dialog
                                         // reference.
                                         setSendingDialog(RoomActivity.this, new ProgressDialog(RoomActivity.this));
                                      getSendingDialog(RoomActivity.this).setTitle(R.string.blockingnow);
                                      getSendingDialog(RoomActivity.this).setMessage(getString(R.string.br_DialogSendingPleaseWait));
                                      getSendingDialog(RoomActivity.this).setCancelable(true);
                                      getSendingDialog(RoomActivity.this).setIndeterminate(true);
                                      getSendingDialog(RoomActivity.this).show();
						final RequestQueue requestQueue = NetworkSingleton.getInstance
						(getApplicationContext()).getRequestQueue();
				         
						// create a post request which takes the url(API), controllers' 
					    // listeners and type of request as params.
					    // Listener.Response.Listener<String> responseListener override
					    // method takes in a string as param (response) to be returned
					    // when a response is to be retrieved for this request from
					    // the server.
						 final StringRequest stringRequest
				         = new StringRequest(Request.Method.POST,
				        "https://rooms.example/gcm_server_php/block_room_member_dev_Mod.php",
				         new Response.Listener<String>() 
				         {
				            @Override
				            public void onResponse(String response) 
				            {
                                   if (getSendingDialog(RoomActivity.this)!=null) {
                                       getSendingDialog(RoomActivity.this).dismiss();
                                   }
					            try
					            {
							 	JSONObject json = new JSONObject(response);
					            // The block counts as done only when blockStatus.qstatus is
					            // "success"; the notice then goes to the room.
					            final String blockFeedBack=json.getJSONObject("blockStatus").getString("qstatus");
							 if (blockFeedBack.equals("success"))
							 {
								deliverRoomMessage(RoomActivity.this, 
										"("+memberName+") "+getString(R.string.blockMember));
								Toast.makeText(RoomActivity.this,
								getString(R.string.blockDoneUserRoom)+
								" "+memberName, 
								Toast.LENGTH_LONG).show();
							 }
							 else
							 {
								 Toast.makeText(RoomActivity.this, 
								 R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
							 }
					            }
					            catch (Exception e)
					            {
					            	Toast.makeText(RoomActivity.this, 
					            	R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
								} 
				            }
				            }, new Response.ErrorListener() 
				                   {
				                     @Override
				                     public void onErrorResponse(VolleyError error) 
				                     {
                                         if (getSendingDialog(RoomActivity.this)!=null)
                                         {
                                             getSendingDialog(RoomActivity.this).dismiss();
                                         }
				                     Toast.makeText(RoomActivity.this, 
				                     R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
				                     }
				                  })
						 
				          {
				             @Override
				             public Map<String, String> getParams() 
				             {
				              //create a map of the post parameters.
						          Map<String, String> params = new HashMap<>();
						          params.put("email", membersEmail);
						          params.put("roomid", roomId);
						          params.put("regid", regId);
									params.put("roomownername", nickName);
									params.put("roomname", roomName);
									// blockstatus 1 blocks and 0, sent by the blocked-list menu,
									// unblocks. blockeremail is the acting user and blockeddevice
									// the member's device id.
									params.put("blockstatus", "1");
									params.put("blockeremail", userEmail);
									params.put("blockeddevice", memberDeviceId);
						          return params;
				              } 
				          }; 
				         requestQueue.add(stringRequest);
						}
				  		catch(Exception exception)
				  		{
				  		}
					    return false;
					  }
				  });
				menu.getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				   {
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						try
				  		{
						AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
						final String membersEmail=members.get(info.position).getEmail();

						final String memberName=members.get(info.position).getName();
						final RequestQueue requestQueue = NetworkSingleton.getInstance
						(getApplicationContext()).getRequestQueue();
                                        setSyncDialog(RoomActivity.this, new ProgressDialog(RoomActivity.this));
                                      getSyncDialog(RoomActivity.this).setTitle(R.string.assignSupervisor);
                                      getSyncDialog(RoomActivity.this).setMessage(getString(R.string.br_DialogSendingPleaseWait));
                                      getSyncDialog(RoomActivity.this).setCancelable(true);
                                      getSyncDialog(RoomActivity.this).setIndeterminate(true);
                                      getSyncDialog(RoomActivity.this).show();
						
						// create a post request which takes the url(API), controllers' 
					    // listeners and type of request as params.
					    // Listener.Response.Listener<String> responseListener override
					    // method takes in a string as param (response) to be returned
					    // when a response is to be retrieved for this request from
					    // the server.
						 final StringRequest stringRequest
				         = new StringRequest(Request.Method.POST,
				        "https://rooms.example/gcm_server_php/assign_supervisor_mainrooms_mod.php",
				         new Response.Listener<String>() 
				         {
				            @Override
				            public void onResponse(String response) 
				            {
                                        if (getSyncDialog(RoomActivity.this)!=null && getSyncDialog(RoomActivity.this).isShowing())
                                        {
                                            getSyncDialog(RoomActivity.this).dismiss();
                                        }
					            try
					            {
							 	JSONObject json = new JSONObject(response);
					            final String blockFeedBack=json.getJSONObject("assignSuperVisor").getString("qstatus");
							 if (blockFeedBack.equals("success"))
							 {
								deliverRoomMessage(RoomActivity.this,
										"("+memberName+") "+getString(R.string.isassignedSuperVisor));
							 }
							 else
							 {
								 Toast.makeText(RoomActivity.this, 
								 R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
							 }
					            }
					            catch (Exception e)
					            {
					            	Toast.makeText(RoomActivity.this, 
					            	R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
								} 
				            }
				            }, new Response.ErrorListener() 
				                   {
				                     @Override
				                     public void onErrorResponse(VolleyError error) 
				                     {
                                         if (getSyncDialog(RoomActivity.this)!=null && getSyncDialog(RoomActivity.this).isShowing())
                                         {
                                             getSyncDialog(RoomActivity.this).dismiss();
                                         }
				                     Toast.makeText(RoomActivity.this, 
				                     R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
				                     }
				                  })
						 
				          {
				             @Override
				             public Map<String, String> getParams() 
				             {
				              //create a map of the post parameters.
						          Map<String, String> params = new HashMap<>();
						          // Here email is the acting user's address and supervisor the
						          // member's. assignmentstatus 1 assigns; the unassign menu sends
						          // the same fields with 0.
						          params.put("email", userEmail);
						          params.put("roomid", roomId);
						          params.put("supervisor", membersEmail);
						          params.put("assignmentstatus", "1");
						          return params;
				              } 
				          }; 
				         requestQueue.add(stringRequest);
						}
				  		catch(Exception exception)
				  		{
				  		}
					    return false;
					  }
				  });
			}
			else 
			{
				// Reached by admins who are not supervisors, since only those two groups have the
				// list registered.
				MenuInflater  menuInflater=getMenuInflater();
				menuInflater.inflate(R.menu.admin_members_menu, menu);
				menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				   {
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						try
				  		{
						AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
						final String membersEmail=members.get(info.position).getEmail();

						final String memberName=members.get(info.position).getName();
						final String regId=members.get(info.position).getRegId();
                                        setDeletingDialog(RoomActivity.this, new ProgressDialog(RoomActivity.this));
                                      getDeletingDialog(RoomActivity.this).setTitle(R.string.kickFromRoom);
                                      getDeletingDialog(RoomActivity.this).setMessage(getString(R.string.br_DialogSendingPleaseWait));
                                      getDeletingDialog(RoomActivity.this).setCancelable(true);
                                      getDeletingDialog(RoomActivity.this).setIndeterminate(true);
                                      getDeletingDialog(RoomActivity.this).show();
						final RequestQueue requestQueue = NetworkSingleton.getInstance
						(getApplicationContext()).getRequestQueue();
						// create a post request which takes the url(API), controllers' 
					    // listeners and type of request as params.
					    // Listener.Response.Listener<String> responseListener override
					    // method takes in a string as param (response) to be returned
					    // when a response is to be retrieved for this request from
					    // the server.
						 final StringRequest stringRequest
				         = new StringRequest(Request.Method.POST,
				        "https://rooms.example/gcm_server_php/kick_room_member.php",
				         new Response.Listener<String>() 
				         {
				            @Override
				            public void onResponse(String response) 
				            {
                                        if (getDeletingDialog(RoomActivity.this)!=null && getDeletingDialog(RoomActivity.this).isShowing())
                                        {
                                            getDeletingDialog(RoomActivity.this).dismiss();
                                        }
					            try
					            {
							 	JSONObject json = new JSONObject(response);
					            // This kick is confirmed only when kickmember.qstatus is
					            // "success".
					            final String blockFeedBack=json.getJSONObject("kickmember").getString("qstatus");
							 if (blockFeedBack.equals("success"))
							 {
								deliverRoomMessage(RoomActivity.this,
										"("+memberName+") "+
										getString(R.string.removeMember));
							 Toast.makeText(RoomActivity.this,
									getString(R.string.kickDoneUserRoom)+
									" "+memberName, Toast.LENGTH_LONG).show();
							 }
							 else
							 {
								 Toast.makeText(RoomActivity.this, 
								 R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
							 }
					            }
					            catch (Exception e)
					            {
					            	Toast.makeText(RoomActivity.this, 
					            	R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
								} 
				            }
				            }, new Response.ErrorListener() 
				                   {
				                     @Override
				                     public void onErrorResponse(VolleyError error) 
				                     {
                                         if (getDeletingDialog(RoomActivity.this)!=null && getDeletingDialog(RoomActivity.this).isShowing())
                                         {
                                             getDeletingDialog(RoomActivity.this).dismiss();
                                         }
				                     Toast.makeText(RoomActivity.this, 
				                     R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
				                     }
				                  })
						 
				          {
				             @Override
				             public Map<String, String> getParams() 
				             {
				              //create a map of the post parameters.
						          Map<String, String> params = new HashMap<>();
						          params.put("email", membersEmail);
						          params.put("roomid", roomId);
						          params.put("regid", regId);
									params.put("roomownername", nickName);
									params.put("roomname", roomName);
						          return params;
				              } 
				          }; 
				         requestQueue.add(stringRequest);
						}
				  		catch(Exception exception)
				  		{
				  		}
					    return false;
					  }
				  });
            // Same block request and reply check as the supervisor menu's block item.
            menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    try
                    {
                        AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                        final String membersEmail=members.get(info.position).getEmail();

                        final String memberName=members.get(info.position).getName();
                        final String regId=members.get(info.position).getRegId();
                        final String memberDeviceId=members.get(info.position).getDeviceId();
                        setSendingDialog(RoomActivity.this, new ProgressDialog(RoomActivity.this));
                        getSendingDialog(RoomActivity.this).setTitle(R.string.blockingnow);
                        getSendingDialog(RoomActivity.this).setMessage(getString(R.string.br_DialogSendingPleaseWait));
                        getSendingDialog(RoomActivity.this).setCancelable(true);
                        getSendingDialog(RoomActivity.this).setIndeterminate(true);
                        getSendingDialog(RoomActivity.this).show();
                        final RequestQueue requestQueue = NetworkSingleton.getInstance
                                (getApplicationContext()).getRequestQueue();

                        // create a post request which takes the url(API), controllers'
                        // listeners and type of request as params.
                        // Listener.Response.Listener<String> responseListener override
                        // method takes in a string as param (response) to be returned
                        // when a response is to be retrieved for this request from
                        // the server.
                        final StringRequest stringRequest
                                = new StringRequest(Request.Method.POST,
                                "https://rooms.example/gcm_server_php/block_room_member_dev_Mod.php",
                                new Response.Listener<String>()
                                {
                                    @Override
                                    public void onResponse(String response)
                                    {
                                        if (getSendingDialog(RoomActivity.this)!=null) {
                                            getSendingDialog(RoomActivity.this).dismiss();
                                        }
                                        try
                                        {
                                            JSONObject json = new JSONObject(response);
                                            final String blockFeedBack=json.getJSONObject("blockStatus").getString("qstatus");
                                            if (blockFeedBack.equals("success"))
                                            {
                                                deliverRoomMessage(RoomActivity.this,
                                                        "("+memberName+") "+getString(R.string.blockMember));
                                                Toast.makeText(RoomActivity.this,
                                                        getString(R.string.blockDoneUserRoom)+
                                                                " "+memberName,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                            else
                                            {
                                                Toast.makeText(RoomActivity.this,
                                                        R.string.pleaseTryAgain,
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            Toast.makeText(RoomActivity.this,
                                                    R.string.pleaseTryAgain,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }, new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                if (getSendingDialog(RoomActivity.this)!=null) {
                                    getSendingDialog(RoomActivity.this).dismiss();
                                }
                                Toast.makeText(RoomActivity.this,
                                        R.string.pleaseTryAgain,
                                        Toast.LENGTH_SHORT).show();
                            }
                        })

                        {
                            @Override
                            public Map<String, String> getParams()
                            {
                                //create a map of the post parameters.
                                Map<String, String> params = new HashMap<>();
                                params.put("email", membersEmail);
                                params.put("roomid", roomId);
                                params.put("regid", regId);
                                params.put("roomownername", nickName);
                                params.put("roomname", roomName);
                                params.put("blockstatus", "1");
                                params.put("blockeremail", userEmail);
                                params.put("blockeddevice", memberDeviceId);
                                return params;
                            }
                        };
                        requestQueue.add(stringRequest);
                    }
                    catch(Exception exception)
                    {
                    }
                    return false;
                }
            });
			}
		}
		else if(view.getId()== blockedListId)
		{
			// The blocked list has one item, unblock, which indexes blockedMembers by the pressed
			// position.
			MenuInflater  menuInflater=getMenuInflater();
			menuInflater.inflate(R.menu.blocked_members_menu, menu);
			menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			   {
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					try
					{
					AdapterView.AdapterContextMenuInfo info=
                            (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					final String membersEmail=blockedMembers.get(info.position).getEmail();

					final String memberName=blockedMembers.get(info.position).getName();
					final String regId=blockedMembers.get(info.position).getRegId();
					final String memberDeviceId=blockedMembers.get(info.position).getDeviceId();
                    setSendingDialog(RoomActivity.this, new ProgressDialog(RoomActivity.this));
                    getSendingDialog(RoomActivity.this).setTitle(R.string.unblockMember);
                    getSendingDialog(RoomActivity.this).setMessage(getString(R.string.br_DialogSendingPleaseWait));
                    getSendingDialog(RoomActivity.this).setCancelable(true);
                    getSendingDialog(RoomActivity.this).setIndeterminate(true);
                    getSendingDialog(RoomActivity.this).show();
					final RequestQueue requestQueue = NetworkSingleton.getInstance
					(getApplicationContext()).getRequestQueue();

					// create a post request which takes the url(API), controllers' 
				    // listeners and type of request as params.
				    // Listener.Response.Listener<String> responseListener override
				    // method takes in a string as param (response) to be returned
				    // when a response is to be retrieved for this request from
				    // the server.
					 final StringRequest stringRequest
			         = new StringRequest(Request.Method.POST,
			        "https://rooms.example/gcm_server_php/block_room_member_dev_Mod.php",
			         new Response.Listener<String>() 
			         {
			            @Override
			            public void onResponse(String response) 
			            {
                            if (getSendingDialog(RoomActivity.this)!=null) {
                                getSendingDialog(RoomActivity.this).dismiss();
                            }
                            try
                            {
                                JSONObject json = new JSONObject(response);
                                final String blockFeedBack=json.getJSONObject("blockStatus").getString("qstatus");
                                if (blockFeedBack.equals("success"))
                                {
                                    // The notice names the acting user's nickname, the unblock
                                    // text and the member's name.
                                    deliverRoomMessage(RoomActivity.this,
                                            nickName+" "+getString(R.string.unblockMemberFrom)
                                                    +" "+memberName);
                                    Toast.makeText(RoomActivity.this,
                                            getString(R.string.UnblockDoneUserRoom)+
                                                    " "+memberName,
                                            Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    Toast.makeText(RoomActivity.this,
                                            R.string.pleaseTryAgain,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                            catch (Exception e)
                            {
                                Toast.makeText(RoomActivity.this,
                                        R.string.pleaseTryAgain,
                                        Toast.LENGTH_SHORT).show();
                            }
			            }
			            }, new Response.ErrorListener()
                               {
			                     @Override
			                     public void onErrorResponse(VolleyError error)
                                 {
                                     if (getSendingDialog(RoomActivity.this)!=null) {
                                         getSendingDialog(RoomActivity.this).dismiss();
                                     }
			                     Toast.makeText(RoomActivity.this, 
			                     R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
			                     }
			                  })
					 
			          {
			             @Override
			             public Map<String, String> getParams() 
			             {
			              //create a map of the post parameters.
					          Map<String, String> params = new HashMap<>();
					          params.put("email", membersEmail);
					          params.put("roomid", roomId);
					          params.put("regid", regId);
								params.put("roomownername", nickName);
								params.put("roomname", roomName);
								// blockstatus 0 asks the same endpoint used for blocking to lift
								// the block.
								params.put("blockstatus", "0");
								params.put("blockeremail", userEmail);
								params.put("blockeddevice", memberDeviceId);
					          return params;
			              } 
			          }; 
			         requestQueue.add(stringRequest);
					}
					catch(Exception exception)
					{
					}
				    return false;
				  }
			  });
		}
		else if(view.getId()== mainListId)
		{
			// Opened only for supervisors, the sole users for whom mainListView is registered. The
			// one item unassigns the pressed admin.
			MenuInflater  menuInflater=getMenuInflater();
			menuInflater.inflate(R.menu.unassign_supervisor_menu, menu);
			menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			   {
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					try
					{
					AdapterView.AdapterContextMenuInfo info=
                            (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					final String membersEmail=mainRoomList.get(info.position).getEmail();
					
					final String memberName=mainRoomList.get(info.position).getName();
                    setSyncDialog(RoomActivity.this, new ProgressDialog(RoomActivity.this));
                    getSyncDialog(RoomActivity.this).setTitle(R.string.unassignSupervisor);
                    getSyncDialog(RoomActivity.this).setMessage(getString(R.string.br_DialogSendingPleaseWait));
                    getSyncDialog(RoomActivity.this).setCancelable(true);
                    getSyncDialog(RoomActivity.this).setIndeterminate(true);
                    getSyncDialog(RoomActivity.this).show();
					final RequestQueue requestQueue = NetworkSingleton.getInstance
					(getApplicationContext()).getRequestQueue();
					// create a post request which takes the url(API), controllers' 
				    // listeners and type of request as params.
				    // Listener.Response.Listener<String> responseListener override
				    // method takes in a string as param (response) to be returned
				    // when a response is to be retrieved for this request from
				    // the server.
					 final StringRequest stringRequest
			         = new StringRequest(Request.Method.POST,
			        "https://rooms.example/gcm_server_php/assign_supervisor_mainrooms_mod.php",
			         new Response.Listener<String>() 
			         {
			            @Override
			            public void onResponse(String response) 
			            {
                            if (getSyncDialog(RoomActivity.this)!=null && getSyncDialog(RoomActivity.this).isShowing())
                            {
                                getSyncDialog(RoomActivity.this).dismiss();
                            }
					            try
					            {
							 	JSONObject json = new JSONObject(response);
					            final String blockFeedBack=json.getJSONObject("assignSuperVisor").getString("qstatus");
							 if (blockFeedBack.equals("success"))
							 {
								deliverRoomMessage(RoomActivity.this,
										"("+memberName+") "+getString(R.string.isunassignedSuperVisor));
							 }
							 else
							 {
								 Toast.makeText(RoomActivity.this, 
								 R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
							 }
					            }
					            catch (Exception e)
					            {
					            	Toast.makeText(RoomActivity.this, 
					            	R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
								} 
			            }
			            }, new Response.ErrorListener() 
			                   {
			                     @Override
			                     public void onErrorResponse(VolleyError error)
			                     {
                                     if (getSyncDialog(RoomActivity.this)!=null && getSyncDialog(RoomActivity.this).isShowing())
                                     {
                                         getSyncDialog(RoomActivity.this).dismiss();
                                     }
			                     Toast.makeText(RoomActivity.this, 
			                     R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
			                     }
			                  })
					 
			          {
			             @Override
			             public Map<String, String> getParams() 
			             {
			              //create a map of the post parameters.
					          Map<String, String> params = new HashMap<>();
					          params.put("email", userEmail);
					          params.put("roomid", roomId);
					          params.put("supervisor", membersEmail);
					          params.put("assignmentstatus", "0");
					          return params;
			              } 
			          }; 
			         requestQueue.add(stringRequest);
					}
					catch(Exception exception)
					{
						// Unlike the other actions, a failure while building this request shows a
						// toast.
						Toast.makeText(RoomActivity.this, 
	        	  		R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
					}
				    return false;
				  }
			  });
		}
	}

    /**
     * Called for each purchase in a successful purchase update. Only products in skuIds are
     * consumed and then verified; any other purchase is left as it is, and the progress dialog
     * stays open.
     */
    public final void handlePurchase(Purchase purchase) {
        // billingClient is set to null in onDestroy, so a result arriving after that only shows
        // the failure toast.
        if (billingClient == null) {
            Toast.makeText(this, R.string.Alrt_IabBilling_Setup_Failed, Toast.LENGTH_LONG).show();
            dismissPurchaseProgress();
            return;
        }
        if (Arrays.asList(skuIds).contains(purchase.getSkus().get(0))) {
            try {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String s) {
                        if (billingResult.getResponseCode() == 0) {
                            verifyAndCreditPurchase(purchase);
                        }
                    }
                };
                // Verification waits for the consume result, the same order processInAppPurchases
                // uses.
                billingClient.consumeAsync(consumeParams, listener);
            } catch (Exception ignored) {
                dismissPurchaseProgress();
                showError(getString(R.string.plzRestartTheApp));
            }
        }
    }

    public final void hideBanner() {
        // Clears adVisible and hides the box, so the next text goes through sendTextMessage.
        adVisible = false;
        replyFrameLayout.setVisibility(View.GONE);
    }

    public final void showConnectionError(String errorMessage) {
        // Non-cancelable dialog whose OK finishes the screen; checkPlayStoreVersion uses it.
        AlertDialog.Builder builder2 = new AlertDialog.Builder(RoomActivity.this, R.style.MyDialogTheme);
        builder2.setMessage(errorMessage)
                .setTitle(getResources().getString(R.string.Alrt_ConnectionError_Header))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        RoomActivity.this.finish();

                    }
                });
        AlertDialog alert2 = builder2.create();
        alert2.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.room, menu);
        final MenuItem keepMeLogin = menu.findItem(R.id.menu_roomactivity_keepmelogin);
        // Both check marks are synced with the stored flags each time the menu is created, and
        // updateKeepLoggedIn may also prompt when this room was left logged out.
        updateKeepLoggedIn(keepMeLogin);
        final MenuItem muteItem = menu.findItem(R.id.menu_roomactivity_Notification);
        loadNotificationState(muteItem);
        return true;
    }

    @Override
    public void onDestroy() {
        // Everything runs inside one try, so an exception in an early step skips the later ones,
        // including leaveRooms.
        try {
            if (billingClient != null) {
                billingClient.endConnection();
                // Cleared so that later purchase callbacks see null in handlePurchase.
                billingClient = null;
            }
            if (purchaseDialog != null) {
                if (purchaseDialog.isShowing()) {
                    purchaseDialog.dismiss();
                    purchaseDialog = null;
                }
            }
            // The receivers were registered once in onCreate; unregistering a receiver that is not
            // registered throws, which would skip the rest of this block.
            unregisterReceivers();
            if (pendingDialog != null) {
                if (pendingDialog.isShowing()) {
                    pendingDialog.dismiss();
                    pendingDialog = null;
                }
            }
            if (billingDialog != null) {
                if (billingDialog.isShowing())
                    billingDialog.dismiss();
            }
            if (adLoadingDialog != null) {
                if (adLoadingDialog.isShowing()) {
                    adLoadingDialog.dismiss();
                }
            }
            if (creditDialog != null) {
                if (creditDialog.isShowing())
                    creditDialog.dismiss();
            }
            if (adProgressDialog != null) {
                if (adProgressDialog.isShowing()) {
                    adProgressDialog.dismiss();
                    adProgressDialog = null;
                }
            }
            if (blockedProgressDialog != null) {
                if (blockedProgressDialog.isShowing()) {
                    blockedProgressDialog.dismiss();
                    blockedProgressDialog = null;
                }
            }
            if (leavingDialog != null)
                leavingDialog.dismiss();
            if (adminProgressDialog != null) {
                if (adminProgressDialog.isShowing()) {
                    adminProgressDialog.dismiss();
                    adminProgressDialog = null;
                }
            }
            if (connectDialog != null) {
                if (connectDialog.isShowing()) {
                    connectDialog.dismiss();
                    connectDialog = null;
                }
            }
            if (alertDialog != null) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
            }
            // Runs last, after the dialogs are closed; its requests finish after the screen is
            // gone.
            leaveRooms();

        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item1) {
        int id = item1.getItemId();
        switch (id) {
            case R.id.menu_roomactivity_viewmembers:
                // Each of the three list items builds a new list and loads it from the server.
                setupRoomList();
                break;
            case R.id.menu_roomactivity_admins:
                initMainList();
                break;
            case R.id.menu_roomactivity_blockedUsers:
                initSecondaryList();
                break;
            case R.id.menu_roomactivity_clearMessages:
                showDeleteConversationDialog();
                break;
            case R.id.menu_roomactivity_keepmelogin:
                // The check mark flips before the stored value changes. Turning keep-logged-in off
                // then waits for confirmation in setKeepMeLoggedIn.
                boolean item1Checked = item1.isChecked();
                if (item1Checked) {
                    item1.setChecked(false);
                    setKeepMeLoggedIn(0);
                } else {
                    item1.setChecked(true);
                    setKeepMeLoggedIn(1);
                }
                break;

            case R.id.menu_roomactivity_Notification:
                // Notification changes are stored at once, with no prompt.
                boolean item2Checked = item1.isChecked();
                if (item2Checked) {
                    item1.setChecked(false);
                    saveNotificationState(0);
                } else {
                    item1.setChecked(true);
                    saveNotificationState(1);
                }
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.menu_userroomactivity_changebackground:
                pickImage();
                break;
            // "N/A" is the value applyBackground treats as no image, so the plain chatBackground
            // color returns.
            case R.id.menu_userroomactivity_Cancelbackground:
                SharedPreferences sp = getSharedPreferences("myBackgroundsSP", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("RC_RA_BG_Image", "N/A");
                editor.apply();
                applyBackground();
                break;
            default:
                // Unhandled items, such as home, go to the default handling.
                return super.onOptionsItemSelected(item1);
        }
        return true;
    }

    @Override
    public void onPause() {
        // Pairs with onResume: clears this room's login flag and removes its notification, whose
        // id is roomName.hashCode(), the same id onResume cancels.
        clearRoomLogin();
        AppUtils.cancelNotification(getApplicationContext(), roomName.hashCode());
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 119) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startAudioRecording();
            } else {
                // A denial, or an empty result from a cancelled request, only shows a toast;
                // recording does not start.
                Toast.makeText(this, getString(R.string.PermissionErrorRecordAudio), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        // Runs on each return to the screen. It applies the text color and checks the local block
        // table, then either shows the connection error, which finishes the screen on OK, or
        // checks the global ban, clears this room's notification and marks the room entered.
        super.onResume();
        applyChatTextColor();
        checkRoomBlocked(userEmail, roomId);
        if (!roomManager.isConnected()) {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(RoomActivity.this, R.style.MyDialogTheme);
            builder2.setMessage(getResources().getString(R.string.Alrt_ConnectionError))
                    .setTitle(getResources().getString(R.string.Alrt_ConnectionError_Header))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            RoomActivity.this.finish();
                        }
                    });
            AlertDialog alert2 = builder2.create();
            alert2.show();

        } else {
            showBannedDialog();
            AppUtils.cancelNotification(getApplicationContext(), roomName.hashCode());
            enterRoom();
        }
    }

    @Override
    public void onStart() {
        // The socket is fetched and its connect listener added before the rest of start-up.
        connectSocket();
        super.onStart();
    }

    @Override
    public void onStop() {
        // socket was set in onStart, so it is non-null here.
        socket.off("connect");
        super.onStop();
    }

    /**
     * Builds the billing client with the purchase listener and connects. Once setup reports code
     * 0, owned purchases are processed through restoreBillingPurchases. The library refuses to
     * build a client unless enablePendingPurchases was called.
     */
    public final void setupBilling() {
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // Every purchase in a 0 result is processed. A result of 1 and every other result
                // both close the purchase progress and show the same toast.
                if (billingResult.getResponseCode() == 0 && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                } else if (billingResult.getResponseCode() == 1) {
                    updateCreditView(RoomActivity.this);
                    Toast.makeText(RoomActivity.this, R.string.purchaseNotDone, Toast.LENGTH_SHORT).show();
                } else {
                    updateCreditView(RoomActivity.this);
                    Toast.makeText(RoomActivity.this, R.string.purchaseNotDone, Toast.LENGTH_SHORT).show();
                }
            }
        };
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();

        // Connect only when the client is not ready yet
        if (!billingClient.isReady()) {
            // A client that was just built is not ready, so this connection is always started.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == 0) {
                        restoreBillingPurchases();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    public final boolean isPurchased(@NonNull Purchase purchase) {
        // State 1 is Purchase.PurchaseState.PURCHASED; PENDING (2) and UNSPECIFIED (0) return
        // false.
        return purchase.getPurchaseState() == 1;
    }

    /**
     * Runs after the ads SDK starts and only without the noads flag. Outside the EEA (the default)
     * ads are personalized; inside it, the stored personalizedAds choice, default true, decides,
     * and false sets nonPersonalizedAds.
     */
    public final void loadAdSettings() {
        deleteNativeAds();
        SharedPreferences sharedPreferencesAds = getSharedPreferences("sharedprefads", Context.MODE_PRIVATE);
        boolean notInEEA = sharedPreferencesAds.getBoolean("notInEEA", true);
        if (notInEEA) {
            nonPersonalizedAds = false;
        } else {
            boolean personalizedAds = sharedPreferencesAds.getBoolean("personalizedAds", true);
            if (personalizedAds) {
                nonPersonalizedAds = false;
            } else {
                nonPersonalizedAds = true;
            }
        }
        // countryCode comes from the intitysouce extra. Only "I" with roomFeatureEnabled 1 also
        // loads the immediately shown ad, while loadInterstitialAd2 below always preloads the
        // counted one.
        if (countryCode.equals("I")) {
            if (GCMIntentService.roomFeatureEnabled == 1) {
                loadInterstitialAd();
            }
        }
        loadInterstitialAd2();
    }

    /**
     * A stored path is shown through setBackgroundImage; "N/A", which is also the default when
     * nothing is stored, gives the chatBackground color. Called from onCreate and when the
     * background is cancelled.
     */
    public final void applyBackground() {
        try {
            SharedPreferences sp = getSharedPreferences("myBackgroundsSP", Context.MODE_PRIVATE);
            String backgroundImage = sp.getString("RC_RA_BG_Image", "N/A");
            if (backgroundImage.equals("N/A")) {
                backgroundLayout2 = findViewById(R.id.roomActivityBackgroundLinearLayout);
                backgroundLayout2.setBackgroundColor(getResources().getColor(R.color.chatBackground));
            } else {
                setBackgroundImage(backgroundImage);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Preloads the interstitial used by showInterstitialAdIfDue. The field is cleared first and
     * set only when loading succeeds, so null means no ad is ready. Once the ad is shown the field
     * is cleared, and a new ad loads after it is dismissed or fails to show.
     */
    public final void loadInterstitialAd2() {
        AdRequest adRequest;
        interstitialAd = null;
        if (nonPersonalizedAds) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }
        InterstitialAd.load(this, getString(R.string.interstitial_randomchat_adID), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                interstitialAd = ad;
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        interstitialAd = null;
                        loadInterstitialAd2();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        interstitialAd = null;
                        loadInterstitialAd2();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        interstitialAd = null;
                    }

                });
            }
        });
    }

    public final void applyChatTextColor() {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            int textColor = sharedPreferences.getInt(SettingsActivity.chatTextColorKey, ContextCompat.getColor(this, R.color.defaultChatTextColor));
            // The stored color is an ARGB int. Masking with 0x00ffffff drops the alpha and %06x
            // pads to six hex digits, so 0xFF0000FF becomes "#0000ff". If the read fails, the gray
            // "#808080" is used.
            chatTextColor = String.format("#%06x", textColor & 0x00ffffff);
        } catch (Exception ignored) {
            chatTextColor = "#808080";
        }
        try {
            // parseColor accepts the "#rrggbb" form built above, so the input text shows the color
            // that will be sent.
            messageInput.setTextColor(Color.parseColor(chatTextColor));
        } catch (Exception ignored) {
        }
    }

    /**
     * Marks this room as entered (flag 1) for room ids 1, 3 and 4, the flag clearRoomLogin resets
     * in onPause. It then tells the server that the user entered this room with the current
     * registration and device ids; the reply is ignored.
     */
    public final void enterRoom() {
        try {
            SharedPreferences prefs = getSharedPreferences("loginToRoom", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            if (roomId.equals("1")) {
                editor.putInt("mainRoom", 1);
            } else if (roomId.equals("3")) {
                editor.putInt("cleanRoom", 1);
            } else if (roomId.equals("4")) {
                editor.putInt("adultRoom", 1);
            }
            editor.apply();
        } catch (Exception ignored) {
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.chatservice.example/gcm_server_php/enter_room_dev.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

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
                params.put("regId", gcmRegId);
                params.put("email", userEmail);
                params.put("roomid", roomId);
                params.put("deviceid", deviceId);
                return params;
            }
        };
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
    }

    // Leaves every room the user did not choose to stay logged into, then prunes old messages
    public final void leaveRooms() {
        int keepMainRoomStatus;
        int keepCleanRoomStatus;
        int keepAdultRoomStatus;
        SharedPreferences prefs = getSharedPreferences("keepMeLoggedIn", Context.MODE_PRIVATE);
        keepMainRoomStatus = prefs.getInt("keepMeInMain", 1);
        keepCleanRoomStatus = prefs.getInt("keepMeInClean", 1);
        keepAdultRoomStatus = prefs.getInt("keepMeInAdult", 1);
        // The flags are only ever written as 0 or 1, so a sum of 0 means none of the three rooms
        // keeps the user, and one leave-all request replaces three single ones. For example, flags
        // 0, 1, 0 leave only rooms 1 and 4.
        if (keepMainRoomStatus + keepCleanRoomStatus + keepAdultRoomStatus == 0) {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.chatservice.example/gcm_server_php/leaving_all_rooms.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Local messages older than three days are pruned after the reply or
                            // error. date('now', '-3 day') is SQLite's UTC date three days back.
                            getContentResolver().delete(DataProvider.roomMessagesUri, "time <= date('now', '-3 day') ", null);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            getContentResolver().delete(DataProvider.roomMessagesUri, "time <= date('now', '-3 day') ", null);
                        }
                    }) {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("regId", gcmRegId);
                    params.put("email", userEmail);
                    return params;
                }
            };
            NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
        } else {
            // When all three flags are 1, no leave request is sent, but the pruning below still
            // runs.
            if (keepMainRoomStatus == 0) {
                StringRequest leavingMainRequest = new StringRequest(Request.Method.POST, "https://api.chatservice.example/gcm_server_php/leaving_room.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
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
                        params.put("regId", gcmRegId);
                        params.put("email", userEmail);
                        params.put("roomid", "1");
                        return params;
                    }
                };
                NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(leavingMainRequest);
            }
            if (keepCleanRoomStatus == 0) {
                StringRequest leavingCleanRoomRequest = new StringRequest(Request.Method.POST, "https://api.chatservice.example/gcm_server_php/leaving_room.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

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
                        params.put("regId", gcmRegId);
                        params.put("email", userEmail);
                        params.put("roomid", "3");
                        return params;
                    }
                };
                NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(leavingCleanRoomRequest);
            }
            if (keepAdultRoomStatus == 0) {
                StringRequest leavingAdultRoomRequest = new StringRequest(Request.Method.POST, "https://api.chatservice.example/gcm_server_php/leaving_room.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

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
                        params.put("regId", gcmRegId);
                        params.put("email", userEmail);
                        params.put("roomid", "4");
                        return params;
                    }
                };
                NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(leavingAdultRoomRequest);
            }
            // In this branch pruning runs at once, without waiting for the leave requests.
            getContentResolver().delete(DataProvider.roomMessagesUri, "time <= date('now', '-3 day') ", null);
        }
    }

}

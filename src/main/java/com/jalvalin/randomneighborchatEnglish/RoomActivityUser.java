/*
 * Runs the chat screen for one user-run room, chosen by the roomid extra. Text, replies, emotes,
 * images and audio are each inserted into DataProvider.roomMessagesUri first and then posted with
 * Volley. A server answer ending in "success" marks the row sent, and any other outcome deletes
 * it. The room's admin, supervisor and image-permission email lists come from the server into
 * shared CopyOnWriteArrayLists; these decide which context menus appear and whether images may be
 * sent. Per-room login and notification flags live in DataProvider.inRoomsLoginUri, and audio and
 * image credits are bought through BillingClient, consumed, then verified and credited by the
 * server. The static call and get helpers let the anonymous listeners reach instance members, and
 * several of them are named differently from the member they reach.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.Manifest;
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
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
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
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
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
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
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

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AlertHelper;
import unnamed.AppUtils;
import unnamed.ChatUser;
import unnamed.EmojiAdapter;
import unnamed.NetworkSingleton;
import unnamed.RoomManager;
import unnamed.UserListAdapter;



/**
 * Room screen for a regular user. Incoming room events arrive as broadcasts, and text and emoji
 * sends are counted per room so that repeated identical sends go to verification instead of the
 * server.
 *
 * Room chat screen for a user. It sends text, replies and emotes by writing each message to the
 * local provider first and then posting it to the server, and it manages image credit and the
 * per-room keep-login setting.
 *
 * Room screen for a regular member: room header, emoji input, auto-scroll switch, per-room login
 * and notification flags stored through DataProvider, and in-app purchases of audio and image
 * credits.
 *
 * Room screen for a member. It uploads images, records audio messages, and loads the room's admin,
 * supervisor and image-permission email lists from the server.
 *
 * Room screen for a regular member: loads member and admin lists into picker dialogs, opens
 * private chats, and verifies and consumes audio-credit purchases.
 *
 * Room screen for a member who is not the owner. It handles the send, emoji, image and audio
 * buttons through onClick, and the block and remove actions through the members' context menu.
 *
 * Room screen for a user-run room. Long presses on its lists open menus that post kick, block,
 * unblock and supervisor changes to the server. On success they pass a notice to callSendMessage.
 */
public class RoomActivityUser extends AppCompatActivity implements MessagesFragmentRoomUser.RoomListener, View.OnClickListener {
    /**
     * Reports connectivity for onResume. When isConnected() is false, onResume shows a
     * non-cancelable error whose OK finishes the screen, and the room is not entered.
     */
    public RoomManager connectivityChecker;
    /**
     * Set to this in onCreate; onResume builds its connection-error dialog from it.
     */
    public Context context;
    /**
     * The socket shared through the application class. connectSocket adds a "connect" listener
     * that emits goOnLine with this user's email, and onStop removes connect listeners again.
     */
    public Socket chatAdapter;
    /**
     * Message box. The send button passes its text to sendRoomMessage and then clears it. The
     * emoji popup is built on it, and applyTextColor sets its color on each resume.
     */
    public EmojiEditText messageInput;
    /**
     * Built once by initEmojiPopup. The emoji button toggles it, closing the soft keyboard
     * dismisses it, and Back dismisses it before the screen can be left.
     */
    public EmojiPopup emojiPopup;
    /**
     * Root view handed to EmojiPopup.Builder.fromRootView, so the popup is laid out against this
     * layout.
     */
    public LinearLayout backgroundLayout;
    /**
     * The same background layout, looked up again by applyChatBackground and loadBackgroundImage,
     * which set its color or bitmap.
     */
    public LinearLayout backgroundLayout2;
    // Widgets -----------------------------------------------------------------------------------------
    public ListView listView;
    /**
     * Holds the reply frame (replyFrameLayout). onReplyRequested shows it, while hideLoading and
     * the hideMedia click hide it. onCreate keeps its width equal to the edit row.
     */
    public FrameLayout adContainer;
    /**
     * Members list built by setupMembersList with the id membersListViewId. onCreateContextMenu
     * uses that id to choose the kick, block and assign menu.
     */
    public ListView membersListView;
    /**
     * Blocked-members list built by setupListView with the id blockedMembersViewId.
     * getBlockedListView returns it for the dialog and for its click handler.
     */
    public ListView messageListView;
    /**
     * The hideMedia view. Tapping it clears the reply flag through setBillingReady and hides the
     * reply frame, so the next send is a plain message.
     */
    public ImageView avatarView;
    /**
     * onReplyRequested puts the quoted message text here. sendReplyMessage stores this text under
     * replySenderName and posts it as sendernamereply.
     */
    public EmojiTextView messageView;
    /**
     * onReplyRequested puts the quoted sender's name here. sendReplyMessage stores it under
     * replySenderText and posts it as sendertextreply.
     */
    public EmojiTextView replySenderTextView;
    /**
     * Returned by getMuteSwitch. Checking it calls setScrollMode(true) on the messages fragment
     * and hides audioCreditTextView. While it is unchecked, incoming messages for this room show
     * that view.
     */
    public Switch autoScrollSwitch;
    /**
     * Shown by incomingMessageReceiver when a message arrives for this room while the switch is
     * unchecked. It is hidden when the switch is checked, or by hideAudioCredit.
     */
    public TextView audioCreditTextView;
    /**
     * Image credit label, returned by getStatusText and written as the images-to-send text
     * followed by ':' and the number.
     */
    public TextView creditActivityText;
    public CopyOnWriteArrayList<String> nameList;
    public CopyOnWriteArrayList<String> emailList;
    public CopyOnWriteArrayList<String> idList;
    /**
     * Context menu positions index straight into this list. Being copy-on-write, it can be read
     * while another thread replaces entries without a ConcurrentModificationException.
     * Rows of the members list, indexed by context menu position and read only when an item is
     * clicked.
     */
    public CopyOnWriteArrayList<ChatUser> members;
    /**
     * Rows of the admin list, refilled by loadRoomAdmins. The unassign menu reads info.position
     * from this list.
     */
    public CopyOnWriteArrayList<ChatUser> admins;
    /**
     * Rows of the blocked-members list, refilled by loadBlockedMembers. The unblock menu reads
     * info.position from this list.
     */
    public CopyOnWriteArrayList<ChatUser> blockedMemberList;

    /**
     * Local file path of the room icon. It comes from the cached room info row, or is set after
     * refreshRoomInfo writes the decoded icon. updateActionBar and showRoomInfo load it with
     * Glide.
     */
    public String iconPath = "";
    public String roomName = "";
    public String roomDesc = "";
    /**
     * Room member count, kept as a string. It comes from the roommembers extra, the cached
     * urnofmem column or roomNumberOfMember in the server reply. Every reader parses it and falls
     * back to 0.
     */
    public String emojiText = "";
    // View ids of the blocked members list, the members list and the supervisors list
    public int blockedMembersViewId = 6915;
    public int membersListViewId = 6904;
    public int roomPortThree = 6990;
    /**
     * Room id from the launching intent. It keys every provider query, the repeat-counter
     * preferences and the roomid parameter of the room requests.
     */
    public String roomId;
    public String gender;
    /**
     * Registration id loaded from myPref in loadUserPreferences. regIdReceiver replaces it and
     * posts it to the server again.
     */
    public String regId;
    /**
     * The acting user's address. It is matched against supervisorEmails and sent as blockeremail and
     * as "email" for supervisor changes.
     */
    public String email;
    public String nickName;
    public String avatar;
    public String age;
    public String locLat;
    public String locLong;
    /**
     * Device id from myPref (default 'N/A'). It is stored on outgoing rows, posted with messages
     * and used by the repeated-message block request.
     */
    public String deviceId;
    public String rank;
    public String activityLevel;
    /**
     * Owner name from the urownername column. showRoomInfo adds an owner line only when it is
     * non-empty.
     */
    public String ownerName;
    /**
     * Read from the intitysouce extra, or a single space when the extra is absent. loadAdConsent
     * loads the immediate interstitial only when this equals "I".
     */
    public String entitySource;
    /**
     * Ad loaded by loadInterstitialAd. It is shown right after loading, once a short progress
     * dialog has been displayed.
     */
    public InterstitialAd interstitialAd;
    /**
     * Ad cached for showInterstitialAdIfDue. It is null while none is loaded and is cleared once
     * shown, dismissed or failed.
     */
    public InterstitialAd interstitialAd2;

    /**
     * Shows the no-members, no-admins and no-blocked alerts.
     */
    public AlertHelper alertHelper=new AlertHelper();
    /**
     * Recorder for the audio message in progress. Each stop or cancel path in startAudioRecording
     * stops it, releases it and sets it back to null.
     */
    public MediaRecorder mediaRecorder = null;
    /**
     * Product id chosen in the audio-credit dialog. It keeps the last tapped choice between
     * openings; if it is still empty at Continue, the five-credit audio product is used.
     */
    public String draftText = "";
    /**
     * Product id chosen in the image-credit dialog, with the same keep-last and five-pack fallback
     * rule as draftText.
     */
    public String lastMessage="";
    /**
     * Set by loadAdConsent. When true, both ad loaders add an npa=1 extras bundle to the AdMob
     * request.
     */
    public boolean adsNonPersonalized = false;
    /**
     * App version code from AppUtils.getVersionCode, posted with text, reply and emote sends and
     * with credit submissions.
     */
    public int versionCode = 0;
    /**
     * Pixel size of the action bar logo target in updateActionBar. onCreate sets it to 100dp, then
     * to 90% of the theme's actionBarSize when that attribute resolves.
     */
    public int imageSize = 100;
    public int iconSize = 250;
    /**
     * Pixel width of the text views in the room info dialog. onCreate sets it to 500dp, then to
     * 70% of the usable screen width when that can be read.
     */
    public int longMessageLimit = 500;
    /**
     * Cleared by checkPlayStoreVersion. While it is false, sendRoomMessage, fetchAudioCredits,
     * showEmojiPicker and checkImageCredit stop with a toast instead of sending.
     */
    public boolean isPlayStoreBuild = true;
    /**
     * Set false when refreshRoomInfo or loadRoomInitials start, and set true through
     * setRecordingAudio once the reply has been parsed up to the image-permission list.
     * checkImageCredit only proceeds while it is true.
     */
    public boolean chatHidden = false;
    /**
     * Text color as '#rrggbb', rebuilt by applyTextColor on each resume. It is stored in the
     * textColor column of text and reply rows and posted as textColor.
     */
    public String chatTextColor = "#808080"; //gray

    /**
     * Emoji toggle button. The popup listeners switch its icon to a keyboard while the popup is
     * open and back to the emoji icon when it closes.
     */
    public ImageButton emojiButton;
    /**
     * Audio credit label, returned by getCreditText and written as the you-have text followed by
     * ':' and the number.
     */
    public TextView creditInfoText;
    /**
     * Request code for the background picker. onActivityResult copies that pick to a file and
     * saves it as the chat background.
     */
    public static int PICK_IMAGE_REQUEST_CODE = 6991;

    /**
     * Request code for image-message picks. checkImageCredit and the oversize retry both start the
     * picker with it, so onActivityResult sends the result as a message.
     */
    public static int getDefaultRequestCode(){
        return  ALT_REQUEST_CODE;
    }

    // Request Codes -----------------------------------------------------------------------------------
    public static int ALT_REQUEST_CODE = 6990;


    /**
     * Adapter over blockedMemberList, built by setupListView.
     */
    public UserListAdapter adapter;
    /**
     * Adapter over admins, built by initListView.
     */
    public UserListAdapter adminAdapter;
    /**
     * Adapter over members, built by setupMembersList.
     */
    public UserListAdapter memberAdapter;

    /**
     * Progress dialogs, each owned by one request flow. The request callbacks dismiss whatever
     * dialog the field holds when the answer arrives, and onDestroy dismisses those still showing.
     */
    public ProgressDialog blockProgressDialog;
    public ProgressDialog kickProgressDialog;
    public ProgressDialog leavingDialog;
    public ProgressDialog alertProgressDialog;
    public ProgressDialog connectingDialog;
    /**
     * Shared by fetchAudioCredits, checkImageCredit, loadRoomMembers, loadBlockedMembers,
     * uploadAudio and sendImageMessage; getSyncDialog and getProgressDialog both return it.
     */
    public ProgressDialog membersProgressDialog;
    /**
     * Shown by loadRoomAdmins and dismissed by its response or error handler.
     */
    public ProgressDialog adminsProgressDialog;
    /**
     * Shown while verifyRecaptcha checks the token.
     */
    public ProgressDialog loadingDialog;
    /**
     * Shown by loadInterstitialAd during the delay before its ad appears.
     */
    public ProgressDialog adDialog;

    /**
     * The blocked-in-this-room dialog from checkIfBlocked; onDestroy dismisses it.
     */
    public Dialog alertDialog;
    public Dialog infoDialog;

    /**
     * Pointed at myCurrentSubscriptions by the ad initialisation callback and by
     * showInterstitialAdIfDue, both of which read the noads flag from it.
     */
    public SharedPreferences prefs;

    /**
     * Created and connected in queryPurchases, ended and set to null in onDestroy. The purchase
     * dialogs reach it through getBillingClient.
     */
    public BillingClient billingClient;
    /**
     * Purchase progress dialog from showPurchaseProgress. dismissLoadingDialog closes it and sets
     * the field to null.
     */
    public ProgressDialog billingProgressDialog;

    /**
     * Emails allowed to send images, filled from authorizesendroomimage. checkImageCredit requires
     * the user's email to be in this list.
     */
    public CopyOnWriteArrayList<String> authorizedEmails;
    public String roomInfo = "";
    /**
     * Reply flag. onReplyRequested sets it, hideLoading and the hideMedia click clear it, and
     * while it is true sendRoomMessage2 sends through sendReplyMessage.
     */
    public boolean isLoading=false;
    public String loadedAction="";
    public String actionType;
    public String firstLogin;
    /**
     * Emails from assignsupervisors. A user in this list gets the three-item members menu, and the
     * admin list is registered for its context menu.
     */
    public CopyOnWriteArrayList<String> supervisorEmails;
    /**
     * Emails from roomadmins. Membership, or the fixed email in the same checks, registers the
     * members list and the blocked list for context menus.
     */
    public  CopyOnWriteArrayList<String> adminEmails;
    /**
     * Emoji picker dialog from showEmojiPicker, dismissed after an emoji is chosen.
     */
    public  Dialog alertDialog2;
    /**
     * Glide override size in pixels for the icon in the room info dialog.
     */
    public int iconSizePx=250;
    public String audioFileName = "";
    public int SIZE=250;
    public Switch toggleSwitch;
    public TextView infoTextView;
    public Dialog roomDialog;
    public String userRegId;
    public String roomTopic = "";

    /**
     * Shows a non-cancelable banned notice whose OK finishes the screen. Linkify turns email
     * addresses in the text into links, and LinkMovementMethod lets taps open them.
     */
    public final BroadcastReceiver bannedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            TextView aboutText = new TextView(context);
            SpannableString s = new SpannableString(context.getText(R.string.youBannedMessage));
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

    /**
     * Reacts only to messages for this room, by showing or hiding audioCreditTextView according to
     * the scroll switch. Broadcasts for other rooms change nothing.
     */
    public final BroadcastReceiver incomingMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String roomid = intent.getStringExtra("roomid");
            if (roomid.equals(roomId)) {
                if(!getMuteSwitch(RoomActivityUser.this).isChecked()){
                    getAudioCreditView(RoomActivityUser.this).setVisibility(View.VISIBLE);
                }else{
                    getAudioCreditView(RoomActivityUser.this).setVisibility(View.GONE);
                }

            }
        }
    };

    /**
     * The toast names the kicker and the room whatever the room is, but only a kick from this room
     * closes the screen.
     */
    public final BroadcastReceiver kickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            Toast.makeText(RoomActivityUser.this, intent.getStringExtra("name") + " " + getString(R.string.kickedYou) + " "+ intent.getStringExtra("roomname") + ". " + getString(R.string.pleaseKeepPolite), Toast.LENGTH_LONG).show();
            if(roomId.equals(intent.getStringExtra("roomid"))) {
                finish();
            }
        }
    };

    /**
     * Same as kickReceiver, for a block: the toast shows for any room, and only a block from this
     * room finishes the screen.
     */
    public final BroadcastReceiver blockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            Toast.makeText(RoomActivityUser.this, intent.getStringExtra("name") + " " + getString(R.string.blockedYou) + " "+ intent.getStringExtra("roomname") + ".", Toast.LENGTH_LONG).show();
            if(roomId.equals(intent.getStringExtra("roomid"))) {
                finish();
            }
        }
    };

    /**
     * Stores the new registration id and repeats the enter-room post with it, so the server gets
     * the current id for this room. The response and any error are ignored.
     */
    public final BroadcastReceiver regIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            regId = intent.getStringExtra("regid");
            // Same parameters as the post in enterRoom, sent again because the registration id
            // changed.
            NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue()
                    .add(new StringRequest(Request.Method.POST, "https://ar.chatservice.example/gcm_server_php/user_enter_room_dev.php",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String resultResponse) {
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }
                            }){
                        @Override
                        public Map<String, String> getParams()
                        {
                            // Volley calls getParams when it builds the body, so the regId, email,
                            // roomId and deviceId held at that moment are sent.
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
     * Only these product ids are consumed by consumeCreditPurchase, and verifyPurchase maps them
     * to 5, 10 and 15 credits in that order; a new id must be added in both places.
     * Credit product ids, ordered from five to fifteen.
     */
    public final String[] creditProductIds = {"credit_five_roomaudio_en", "credit_ten_roomaudio_en", "credit_fifteen_roomaudio_en",
            "credit_five_roomimages_en", "credit_ten_roomimages_en", "credit_fifteen_roomimages_en"};

    /**
     * Static bridges used by the listeners in this class. Several names differ from what they run,
     * so read the target before reusing one; this one runs restorePurchases.
     */
    public static void callRestorePurchases(RoomActivityUser user) {
        user.restorePurchases();
    }

    public static ImageButton getEmojiButton(RoomActivityUser user) {
        return user.emojiButton;
    }

    /**
     * Runs verifyPurchase, not a consume. It is called after a consume succeeds, so the server is
     * asked to credit only purchases that have been consumed.
     */
    public static void callConsumePurchase(RoomActivityUser user, Purchase purchase) {
        user.verifyPurchase(purchase);
    }

    /**
     * Returns whether the purchase state is PURCHASED.
     */
    public static boolean callIsPurchased(RoomActivityUser user, Purchase purchase) {
        return user.isPurchased(purchase);
    }

    /**
     * Runs submitCreditPurchase with the credit count, the credit type, the purchase's original
     * JSON and the success message.
     */
    public static void callPostToRoom(RoomActivityUser user, int action, String first, String second, String third) {
        user.submitCreditPurchase(action, first, second, third);
    }

    /**
     * Opens the image-credit purchase dialog; checkImageCredit calls it when the server reports no
     * image credit.
     */
    public static void callOpenCreditStore(RoomActivityUser user) {
        user.showImageCreditDialog();
    }

    public static BillingClient getBillingClient(RoomActivityUser user) {
        return user.billingClient;
    }

    /**
     * Runs showInterstitialAdIfDue, which counts this action toward the next interstitial.
     */
    public static void callLoadAds(RoomActivityUser user) {
        user.showInterstitialAdIfDue();
    }

    /**
     * Sets chatHidden and returns the value given. The room-initials handlers pass true once the
     * lists are parsed.
     */
    public static boolean setRecordingAudio(RoomActivityUser user, boolean hidden) {
        user.chatHidden = hidden;
        return hidden;
    }

    public static ProgressDialog getAdminsProgressDialog(RoomActivityUser user) {
        return user.adminsProgressDialog;
    }

    /**
     * Returns autoScrollSwitch.
     */
    public static Switch getMuteSwitch(RoomActivityUser user) {
        return user.autoScrollSwitch;
    }

    /**
     * Returns audioCreditTextView.
     */
    public static TextView getAudioCreditView(RoomActivityUser user) {
        return user.audioCreditTextView;
    }

    /**
     * Runs loadRoomMembers.
     */
    public static void callLoadMembers(RoomActivityUser user) {
        user.loadRoomMembers();
    }

    /**
     * Runs confirmKeepLogin with the chosen value.
     */
    public static void callOnOptionChosen(RoomActivityUser user, int option) {
        user.confirmKeepLogin(option);
    }

    /**
     * Runs setMenuItemChecked.
     */
    public static void callUpdateMenuItem(RoomActivityUser user, MenuItem item, int position) {
        user.setMenuItemChecked(item, position);
    }

    public static AlertHelper getAlertHelper(RoomActivityUser user) {
        return user.alertHelper;
    }

    /**
     * Runs notifyLeavingRooms.
     */
    public static void callLeaveRoom(RoomActivityUser user) {
        user.notifyLeavingRooms();
    }

    /**
     * Returns messageListView, the blocked-members list.
     */
    public static ListView getBlockedListView(RoomActivityUser user) {
        return user.messageListView;
    }

    /**
     * Sets the reply flag isLoading and returns the value given.
     */
    public static boolean setBillingReady(RoomActivityUser user, boolean ready) {
        user.isLoading = ready;
        return ready;
    }

    /**
     * Runs hideLoading, which ends reply mode and hides the reply frame.
     */
    public static void callResetChat(RoomActivityUser user) {
        user.hideLoading();
    }

    /**
     * Runs sendRoomMessage, so moderation notices pass the same repeat counter and Play build
     * check as typed text.
     */
    public static void callSendMessage(RoomActivityUser user, String message) {
        user.sendRoomMessage(message);
    }

    /**
     * This and getProgressDialog both return membersProgressDialog.
     */
    public static ProgressDialog getSyncDialog(RoomActivityUser user) {
        return user.membersProgressDialog;
    }

    public static ProgressDialog getProgressDialog(RoomActivityUser user) {
        return user.membersProgressDialog;
    }

    /**
     * Returns leavingDialog, the progress dialog of refreshRoomInfo.
     */
    public static ProgressDialog getRoomProgressDialog(RoomActivityUser user) {
        return user.leavingDialog;
    }

    /**
     * Returns the admin list view.
     */
    public static ListView getListView(RoomActivityUser user) {
        return user.listView;
    }

    public static ListView getMembersListView(RoomActivityUser user) {
        return user.membersListView;
    }

    /**
     * Runs sendRoomEmoji, the repeat-checked emote path.
     */
    public static void callSendRoomEmoji(RoomActivityUser user, String emoji) {
        user.sendRoomEmoji(emoji);
    }

    /**
     * Returns creditInfoText, the audio credit label.
     */
    public static TextView getCreditText(RoomActivityUser user) {
        return user.creditInfoText;
    }

    public static void callCheckRecordPermission(RoomActivityUser user) {
        user.checkRecordPermission();
    }

    /**
     * Opens the audio-credit purchase dialog.
     */
    public static void callShowNoCredit(RoomActivityUser user) {
        user.showAudioCreditDialog();
    }

    public static EmojiPopup getEmojiPopup(RoomActivityUser user) {
        return user.emojiPopup;
    }

    /**
     * Getter and setter for mediaRecorder. The stop paths set it to null, so a later stop finds
     * nothing to release.
     */
    public static MediaRecorder getRecorder(RoomActivityUser user) {
        return user.mediaRecorder;
    }

    public static MediaRecorder setRecorder(RoomActivityUser user, MediaRecorder recorder) {
        user.mediaRecorder = recorder;
        return recorder;
    }

    /**
     * Runs uploadAudio with the recorded file path.
     */
    public static void callSetStatus(RoomActivityUser user, String audio) {
        user.uploadAudio(audio);
    }

    /**
     * Returns creditActivityText, the image credit label.
     */
    public static TextView getStatusText(RoomActivityUser user) {
        return user.creditActivityText;
    }

    /**
     * Runs refreshRoomInfo with its progress dialog.
     */
    public static void callRefreshRoom(RoomActivityUser user) {
        user.refreshRoomInfo(true);
    }

    /**
     * Runs decreaseCredit for the given credit type.
     */
    public static void callProcessServerResponse(RoomActivityUser user, String response) {
        user.decreaseCredit(response);
    }

    public static Socket getChatAdapter(RoomActivityUser user) {
        return user.chatAdapter;
    }

    /**
     * Runs consumeCreditPurchase for a purchase from the billing listener.
     */
    public static void callHandlePurchase(RoomActivityUser user, Purchase purchase) {
        user.consumeCreditPurchase(purchase);
    }

    /**
     * Runs dismissLoadingDialog, which closes the purchase progress dialog.
     */
    public static void callShowBanner(RoomActivityUser user) {
        user.dismissLoadingDialog();
    }

    /**
     * Entry point used after billing setup succeeds.
     */
    public final void restorePurchases() {
        restoreInAppPurchases();
    }


    /**
     * Consumes the credit purchases already owned in the client's purchase cache. Each one is
     * credited through verifyPurchase once its consume succeeds, and other product ids are left
     * alone.
     */
    public final void restoreInAppPurchases() {
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("inapp");
        // A response code of 0 is BillingResponseCode.OK; only then is the purchase list read.
        boolean purchasesRetrieved = billingClient != null && purchasesResult.getResponseCode() == 0 && purchasesResult.getPurchasesList() != null;
        if (purchasesRetrieved) {
            if (purchasesResult.getPurchasesList().size() > 0) {
                for (Purchase purchase : purchasesResult.getPurchasesList()) {
                    try {
                        // Only the first product id of a purchase is compared with
                        // creditProductIds.
                        if (Arrays.asList(creditProductIds).contains(purchase.getSkus().get(0))) {

                            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

                            ConsumeResponseListener listener2 = new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                    // Crediting waits for a successful consume, so a purchase
                                    // whose consume fails stays owned and is found again by the
                                    // next restore.
                                    if (billingResult.getResponseCode() == 0) {
                                        callConsumePurchase(RoomActivityUser.this, purchase);
                                    }
                                }
                            };
                            billingClient.consumeAsync(consumeParams, listener2);
                        }
                    }catch (Exception e){
                        dismissLoadingDialog();
                        showMessageDialog(getString(R.string.plzRestartTheApp));
                    }
                }
            }
        }
    }

    /**
     * Runtime permission checks apply from API 23. Earlier versions grant RECORD_AUDIO at install,
     * so recording starts directly there.
     */
    public final void checkRecordPermission(){
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                // Do the recording
                startAudioRecording();
            }else{
                // The answer returns in onRequestPermissionsResult under request code 119, which
                // starts recording when the permission is granted.
                requestRecordPermission();
            }
        }else{
            startAudioRecording();
        }
    }

    /**
     * Registers the five room receivers on their actions. unregisterReceivers removes the same
     * five, so any receiver added here must also be added there.
     */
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

    /**
     * Used by registerRoomReceivers for every receiver, so the export setting for all five is
     * chosen in this one place.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Context.RECEIVER_NOT_EXPORTED exists only from API 33, so older versions register
        // with a signature permission that only this app holds, which keeps the receiver private.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Asks for RECORD_AUDIO with request code 119, which onRequestPermissionsResult matches.
     */
    public final void requestRecordPermission(){
        ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.RECORD_AUDIO);
        ActivityCompat.requestPermissions(RoomActivityUser.this, new String[]{Manifest.permission.RECORD_AUDIO}, 119);
    }

    /**
     * Sends typed text unless the same text is repeated too often. The last text and a repeat
     * count are kept per room in myroommsgs, under roomId and roomId+'counter'. Example: sending
     * 'hi' three times stores the counts 1, 2 and 3. The send whose count reaches
     * GCMIntentService.maxUserEntries goes to runRecaptchaVerification instead of the server. Any
     * different text resets the count to 1.
     */
    public final void sendRoomMessage(String message) {

        // Builds that checkPlayStoreVersion marked as not from Play cannot send.
        if (!isPlayStoreBuild) {
            Toast.makeText(this, R.string.plzUsePlayStoreVersion, Toast.LENGTH_SHORT).show();
            return;
        }

        String val;
        long coun = 1;
        SharedPreferences sp = getSharedPreferences("myroommsgs", 0);
        SharedPreferences.Editor spe = sp.edit();

        // 'N/A' is the default, meaning no text has been stored for this room yet.
        val = sp.getString(roomId, "N/A");
        if (!val.equals("N/A")) {
            if (val.equals(message)) {
                // Reads the stored count (0 if missing) and adds this repeat.
                coun = sp.getLong(roomId+"counter", 0);
                coun++;
                spe.putLong(roomId+"counter", coun);
                spe.putString(roomId, message);
                spe.apply();

                // The repeat that reaches the limit is not sent, and the count is not reset after
                // verification, so sending the same text again verifies again.
                if(coun >= GCMIntentService.maxUserEntries){
                    runRecaptchaVerification();
                }else {
                    sendRoomMessage2(message);
                }
            } else{
                //new message is different from old 1, so add new
                sendRoomMessage2(message);
                // A new text starts the count again at 1.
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

    /**
     * Asks the server for the audio credit count before recording. The reply is a plain integer.
     * Above 0, the count is shown and the flow goes on to the permission check and recording. 0 or
     * below shows 0 and opens the purchase dialog, and anything else shows a retry toast.
     */
    public final void fetchAudioCredits() {
        if (!isPlayStoreBuild) {
            Toast.makeText(this, R.string.plzUsePlayStoreVersion, Toast.LENGTH_SHORT).show();
            return;
        }

        // Stored in the shared field so that getSyncDialog can close it from the response
        // handlers.
        membersProgressDialog = new ProgressDialog(this);
        membersProgressDialog.setTitle(getResources().getString(R.string.SyncInProgress_PD));
        membersProgressDialog.setMessage(getResources().getString(R.string.br_DialogSendingPleaseWait));
        membersProgressDialog.setCancelable(false); // disable dismiss by tapping outside
        membersProgressDialog.setIndeterminate(true);
        membersProgressDialog.show();

        // POST (method 1) with sub_email and credit_type no_of_audio_room; the reply is read as a
        // whole-number count.
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue()
                .add(new StringRequest(1, "https://ar.chatservice.example/gcm_server_php/getCredit.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String resultResponse) {
                                // The dismiss is guarded because the field may be null or already
                                // closed.
                                if(getSyncDialog(RoomActivityUser.this)!=null&&getSyncDialog(RoomActivityUser.this).isShowing()) {
                                    getSyncDialog(RoomActivityUser.this).dismiss();
                                }
                                try{
                                    // Example: a reply of '3' shows ':3' and starts recording;
                                    // 'error' fails to parse and shows the retry toast.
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
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if(getSyncDialog(RoomActivityUser.this)!=null&&getSyncDialog(RoomActivityUser.this).isShowing()) {
                                    getSyncDialog(RoomActivityUser.this).dismiss();
                                }
                                Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
                            }
                        }) {
                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("sub_email", email);
                        params.put("credit_type", "no_of_audio_room");
                        return params;
                    }
                });
    }

    /**
     * Emote version of sendRoomMessage, keyed by roomId+'emo' and roomId+'emocounter'.
     * clearEmoCounter zeroes the count in onCreate but keeps the last emoji. Sending that emoji
     * again right after opening therefore gives count 1 rather than continuing the old run.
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

                // At the limit the emote is not sent; runRecaptchaVerification runs instead.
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

    /**
     * Checks three gates before the image picker opens: the room lists must be loaded (chatHidden
     * true), the user's email must be in authorizedEmails, and the build must come from Play. It
     * then asks the server for no_of_images_room credit. Above 0 opens the picker with the image
     * request code; otherwise the image-credit store opens.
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
                membersProgressDialog.setCancelable(false);
                membersProgressDialog.setIndeterminate(true);
                membersProgressDialog.show();

                RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).
                        getRequestQueue();

                StringRequest strReq;
                strReq = new StringRequest(1,
                        "https://api.chatrooms.example/gcm_server_php/getCredit.php", new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        //handle success
                        if (getProgressDialog(RoomActivityUser.this) != null
                                && getProgressDialog(RoomActivityUser.this).isShowing()) {
                            getProgressDialog(RoomActivityUser.this).dismiss();
                        }

                        try {
                            // Example: '2' shows ':2' and opens the picker, '0' shows ':0' and
                            // opens the store, and a non-number shows the retry toast.
                            int credit = Integer.parseInt(response);
                            if (credit > 0) {
                                getStatusText(RoomActivityUser.this).setVisibility(View.VISIBLE);
                                getStatusText(RoomActivityUser.this).setText(
                                        getResources().getString(R.string.textView_ImagesToSend) + ":" + credit);

                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                intent.setType("image/*");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // The result lands in onActivityResult under ALT_REQUEST_CODE,
                                // which size-checks the file before sending it.
                                startActivityForResult(Intent.createChooser(intent, getResources().getString(
                                        R.string.CA_PickPicture)), getDefaultRequestCode());
                            } else {
                                getStatusText(RoomActivityUser.this).setVisibility(View.VISIBLE);
                                getStatusText(RoomActivityUser.this).setText(
                                        getResources().getString(R.string.textView_ImagesToSend) + ":0");
                                RoomActivityUser.callOpenCreditStore(RoomActivityUser.this);
                            }

                        } catch (Exception e) {
                            Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
                        }


                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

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

                        // Image credit type, as opposed to the audio type queried in
                        // fetchAudioCredits.
                        params.put("sub_email", RoomActivityUser.this.email);
                        params.put("credit_type", "no_of_images_room");

                        return params;
                    }
                };

                queue.add(strReq);
            } else {
                showMessageDialog(getString(R.string.youarenotauthorized));
            }

        } else {
            // While the room lists are still loading, the button shows only a short toast.
            Toast.makeText(this, R.string.br_DialogSendingPleaseWait, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes an OUTGOINGEMO row whose message is the emoji string, then posts it to the room. The
     * row is kept only if the server answers with text ending in 'success', which also sets
     * msgstatus to 1. Any other answer, an exception or a network error deletes the row and shows
     * the cannot-send toast.
     */
    public final void sendEmoteToRoom(final String emo) {
        ContentValues values2 = new ContentValues();

        values2.put("roomid", roomId);
        // type stores the ordinal of DataProvider.MessageType.OUTGOINGEMO, so reordering that enum
        // changes the value stored in new rows.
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

        // The returned URI ends in the new row's id, which the response handlers use to update or
        // delete this row.
        Uri uri = getContentResolver().insert(DataProvider.roomMessagesUri, values2);

        // Row id of the stored message, used to mark or remove it once the server answers
        String rowId = "";

        // If the insert returns null, the id stays empty and the later update or delete runs with
        // an empty id.
        if (uri != null) {

            String strUri = uri.toString();
            if (strUri.startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/roommessages/")) {
                rowId = strUri.substring(71);
            }

        }

        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).
                getRequestQueue();

        // Final copy so the anonymous listeners can capture it.
        final String pendingId = rowId;

        Request<String> strReq;
        strReq = new StringRequest(Request.Method.POST,
                "https://api.chatrooms.example/gcm_server_php/emouser_sendtoroom.php", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    if (!TextUtils.isEmpty(response)) {

                        // Only the ending is checked: 'ok success' counts as sent, while 'success
                        // ' with a trailing space, or 'failed', does not.
                        if (response.endsWith("success")) {
                            ContentValues values = new ContentValues();
                            // msgstatus 1 marks the row as sent; deleteUnsentMessages removes rows
                            // that are still 0.
                            values.put("msgstatus", Integer.valueOf(1));

                            getContentResolver().update(DataProvider.roomMessagesUri, values,
                                    "_id=?", new String[]{
                                            pendingId});
                        } else {
                            // Any non-success answer removes the row, so no unsent copy is kept.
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
            public void onErrorResponse(VolleyError error) {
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
                // fromEmail and the caller fields describe the sender to the room.
                params.put("fromEmail", RoomActivityUser.this.email);
                // emo is the index string chosen in the emoji picker.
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
                // versionCode and packageName identify the client build to the server.
                params.put("versionCode", String.valueOf(RoomActivityUser.this.versionCode));
                params.put("rank", RoomActivityUser.this.rank);
                params.put("activitylevel", RoomActivityUser.this.activityLevel);
                params.put("deviceid", RoomActivityUser.this.deviceId);
                params.put("packageName", "com.jalvalin.randomneighborchatEnglish");
                return params;
            }
        };

        // DefaultRetryPolicy(timeout, 1, 1.0f) allows one retry with the same timeout, so at most
        // two attempts are made before the error handler deletes the row.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                GCMIntentService.requestTimeoutMs, 1,
                1.0f));
        // Disable the cache for this request
        strReq.setShouldCache(false);

        // Adding request to request queue
        queue.add(strReq);

    }

    /**
     * Routes non-empty text to the reply path or the plain path, according to the isLoading reply
     * flag. Empty text is dropped here, after sendRoomMessage has already recorded it in the
     * repeat counter.
     */
    public final void sendRoomMessage2(final String messag) {

        if (!TextUtils.isEmpty(messag)) {

            if (isLoading) {
                sendReplyMessage(messag);
            } else {
                sendUserMessage(messag);
            }

        }

    }

    /**
     * Plain text path: an OUTGOING row carrying the sender's profile and chatTextColor, followed
     * by a post to the room. As in sendEmoteToRoom, the server answer decides whether the row is
     * marked sent or deleted.
     */
    public final void sendUserMessage(final String messag) {

        ContentValues values = new ContentValues();

        values.put("roomid", roomId);
        // Ordinal of MessageType.OUTGOING; stored rows depend on the enum order staying the same.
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

        // textColor is kept on the row and also posted below, so the local copy and the sent
        // message carry the same color.
        values.put("textColor",
                chatTextColor);

        Uri uri = getContentResolver().insert(DataProvider.roomMessagesUri, values);

        // Row id of the stored message, used to mark or remove it once the server answers
        String rowId = "";

        if (uri != null) {

            String strUri = uri.toString();
            if (strUri.startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/roommessages/")) {
                // 71 is the length of the roommessages prefix checked above, so only the row id
                // after the last slash is kept. The prefix literal and this offset must change
                // together.
                rowId = strUri.substring(71);
            }

        }

        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).
                getRequestQueue();

        // Final copy for capture by the listeners.
        final String pendingId = rowId;

        Request<String> strReq;
        strReq = new StringRequest(Request.Method.POST,
                "https://api.chatrooms.example/gcm_server_php/user_sendtoroom.php", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {


                    // An empty reply counts as a failure and removes the row.
                    if (!TextUtils.isEmpty(response)) {


                        // Same ending check as the emote path: only text ending in 'success' keeps
                        // the row.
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
            public void onErrorResponse(VolleyError error) {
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

        // One retry with the same timeout, as for emotes.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                GCMIntentService.requestTimeoutMs, 1,
                1.0f));
        // Adding request to request queue
        queue.add(strReq);


    }

    /**
     * Reply path: an OUTGOINGREPLY row that also carries the quoted texts from messageView and
     * replySenderTextView, followed by a post with the same texts. Only a successful answer leaves
     * reply mode, so after a failure the reply frame stays open with its quote.
     */
    public final void sendReplyMessage(final String messag) {

        ContentValues values = new ContentValues();

        values.put("roomid", roomId);
        // Ordinal of MessageType.OUTGOINGREPLY, stored as the row type.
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

        // The quoted message text from messageView goes into replySenderName, and the quoted name
        // from replySenderTextView goes into replySenderText. The post below uses the same pairing
        // with sendernamereply and sendertextreply.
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
                // Same 71-character prefix strip as the other send methods. A change to the
                // provider authority or path breaks all three in the same way.
                rowId = strUri.substring(71);
            }

        }

        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).
                getRequestQueue();

        final String pendingId = rowId;

        Request<String> strReq;
        strReq = new StringRequest(Request.Method.POST,
                "https://api.chatrooms.example/gcm_server_php/user_sendtoroomreply.php", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {


                    if (!TextUtils.isEmpty(response)) {


                        if (response.endsWith("success")) {

                            // Only the reply path hides the reply bar after a successful send; plain
                            // messages and emotes do not show it.
                            RoomActivityUser.callResetChat(RoomActivityUser.this);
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
            public void onErrorResponse(VolleyError error) {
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

        strReq.setRetryPolicy(new DefaultRetryPolicy(
                GCMIntentService.requestTimeoutMs, 1,
                1.0f));
        // Adding request to request queue
        queue.add(strReq);


    }

    /**
     * Maps a stored 0 or 1 flag onto a checkable item: 0 unchecks it, 1 checks it, and any other
     * value, such as 2, leaves the item as it is.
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
     * Stores the keep-login flag for this room. Turning it off (0) first asks for confirmation,
     * because rooms with keeplogin '0' are later reported as left by notifyLeavingRooms. Turning
     * it on (1) is stored at once. Both paths write logedin '1' and keep the old
     * notificationstatus.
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
                                    // room. The new row keeps the old row's notificationstatus.
                                    String notificationStatus = AppUtils.loginNotificationStatus(RoomActivityUser.this, loginUri, roomId);
                                    resolver.delete(loginUri, "roomid = ? ", new String[]{roomId});

                                    ContentValues values = new ContentValues();
                                    values.put("notificationstatus", notificationStatus);

                                    values.put("roomid",
                                            roomId);
                                    values.put("logedin", "1");
                                    // Stored as the string '0' or '1', which checkLoginStatus
                                    // parses back and notifyLeavingRooms matches with keeplogin =
                                    // '0'.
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
            // the newly inserted login row, with the old row's notificationstatus.
            String notificationStatus = AppUtils.loginNotificationStatus(this, loginUri, roomId);
            resolver.delete(loginUri, "roomid = ? ", new String[]{roomId});

            ContentValues values = new ContentValues();
            values.put("notificationstatus", notificationStatus);

            values.put("roomid",
                    roomId);
            values.put("logedin", "1");
            values.put("keeplogin", "" + keepLoginValue);

            getContentResolver().insert(loginUri, values);
        }
    }

    //---------------------------------------------------

    public final void showAudioCreditDialog(){
        //choose audio credit pack dialog
        CharSequence[] choiceList = {getString(R.string.choice_FiveRoomAudio),
                getString(R.string.choice_TenRoomAudio),
                getString(R.string.choice_FifteenRoomAudio)
        };

        // Radio list of the three audio packs with the first one highlighted. A tap stores that
        // pack's product id in draftText, and Continue looks up that product and launches Play
        // billing.
        AlertDialog.Builder builder=new AlertDialog.Builder(RoomActivityUser.this);
        builder.setTitle(getResources().getString(R.string.toViewPrice))
                .setSingleChoiceItems(choiceList, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if(which==0){
                            draftText="credit_five_roomaudio_en";
                        }
                        else if(which==1){
                            draftText="credit_ten_roomaudio_en";
                        }
                        else if(which==2){
                            draftText="credit_fifteen_roomaudio_en";
                        }

                    }
                }).setPositiveButton(R.string.buy_Prompt_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // With no tap yet, draftText is still empty, so the five-credit pack is bought,
                // matching the highlighted first item.
                if(TextUtils.isEmpty(draftText)){
                    draftText="credit_five_roomaudio_en";
                }

                String consumer=email;
                String sku=draftText;
                // The purchase dialog stays up until the billing listener or verifyPurchase closes
                // it through callShowBanner.
                showPurchaseProgress();

                //-----------------------------
                try{

                    List<String> skuList = new ArrayList<> ();
                    // One product id per lookup; the launch check below expects exactly one
                    // result.
                    skuList.add(draftText);

                    SkuDetailsParams skuDetailsParams = SkuDetailsParams
                            .newBuilder()
                            .setSkusList(skuList)
                            .setType("inapp")
                            .build();

                    // The lookup runs asynchronously. The flow starts only when the response code
                    // is OK (0) and exactly one product comes back.
                    getBillingClient(RoomActivityUser.this).querySkuDetailsAsync(skuDetailsParams,new SkuDetailsResponseListener(){
                        @Override
                        public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                            //Check the responseCode to determine if there were any errors
                            if(billingResult.getResponseCode()==0) {
                                //Filter the list for the product you defined in the Play Developer Console
                                if(skuDetailsList!=null && skuDetailsList.size()==1) {

                                    SkuDetails skuDetails = skuDetailsList.get(0);

                                    BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails);

                                    // Launch the billing flow
                                    getBillingClient(RoomActivityUser.this).launchBillingFlow(RoomActivityUser.this,billingFlowParams.build());
                                }
                            }

                        }
                    });

                }
                catch (Exception e){
                    // A failure while building or starting the lookup closes the purchase dialog
                    // and shows the launch error.
                    callShowBanner(RoomActivityUser.this);
                    showError(getResources().getString(R.string.Iab_errorLaunchingPurchaseFlow));


                }
                //----------------------------


            }
        });

        builder.setNegativeButton(R.string.buy_Prompt_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing
            }
        });

        AlertDialog alert=builder.create();
        alert.show();
    }

    /**
     * Tells the server to add creditNumber credits of credit_type, sending the purchase's original
     * JSON with them. The reply is the new total as a plain integer, which replaces the matching
     * label; the success title is then shown if it is not null. Example: 10 with no_of_images_room
     * and a reply of '14' shows the images label with ':14'.
     */
    public final void submitCreditPurchase(final int creditNumber, final String credit_type,final String originalJson,final String creditMessageTitle) {
        String url ="https://ar.chat-backend.example/gcm_server_php/AddVids.php";

        // Request a string response from the provided URL (method 1 = POST).
        StringRequest postRequest = new StringRequest(1, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try{
                            switch(credit_type)  {
                                case "no_of_audio_room":
                                    getCreditText(RoomActivityUser.this).setVisibility(View.VISIBLE);
                                    // A non-integer reply throws here, which skips the success
                                    // dialog and shows the retry toast.
                                    getCreditText(RoomActivityUser.this).setText(getResources().getString(R.string.textView_RoomAudio_you_have)+":"+String.valueOf(Integer.parseInt(response)));
                                    break;
                                case "no_of_images_room":
                                    getStatusText(RoomActivityUser.this).setVisibility(View.VISIBLE);
                                    getStatusText(RoomActivityUser.this).setText(getResources().getString(R.string.textView_ImagesToSend)+":"+String.valueOf(Integer.parseInt(response)));
                                    break;

                            }

                            // A null title skips the dialog.
                            if ( creditMessageTitle != null ) {
                                showMessageDialog(creditMessageTitle);
                            }
                        }
                        catch(Exception e){
                            Toast.makeText(RoomActivityUser.this,R.string.pleaseTryAgain,Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String pleaseTryAgainMsg =  getString(R.string.pleaseTryAgain);
                        showMessageDialog(pleaseTryAgainMsg);

                    }
                });


            }
        } ) {

            /**
             * Passing the request parameters
             * */
            @Override
            public Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("sub_email", email);
                // Credit count as text, for example '10'.
                params.put("NoOfCredit", String.valueOf(creditNumber));
                params.put("credit_type", credit_type);
                params.put("versionCode", String.valueOf(versionCode));
                params.put("packageName", "com.jalvalin.randomneighborchatEnglish");
                params.put("originalJson", originalJson);
                return params;
            }

        };
        // Add the request to the queue
        NetworkSingleton.getInstance(getApplicationContext())
                .getRequestQueue().add(postRequest);
    }

    /**
     * Sets the keep-login menu item from this room's stored row. A stored 0 unchecks the item and
     * offers to log back in; yes stores 1 and checks the item again. With no row, a row with
     * logedin and keeplogin '1' is inserted and the item is checked. Errors, such as a null cursor
     * or a non-number, are swallowed.
     */
    public final void checkLoginStatus( MenuItem item ) {
        final MenuItem menuItem = item;
        try {
            ContentResolver contentResolver = getContentResolver();
            Cursor cursor = contentResolver.query(DataProvider.inRoomsLoginUri, null, "roomid = ?", new String[] { String.valueOf(roomId) }, null);

            if (cursor.moveToFirst()) {
                // The flag is stored as text, so it is parsed; this class writes only '0' or '1'.
                int keepLogin = Integer.parseInt(cursor.getString(cursor.getColumnIndex("keeplogin")));
                setMenuItemChecked(item, keepLogin);

                // A stored 0 brings up the log-back-in prompt each time the options menu is built.
                if (keepLogin == 0) {

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                    dialogBuilder.setMessage(getResources().getString(R.string.youLoggedOutFromThisRoom)).setTitle(getResources().getString(R.string.loginStatus)).setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.yesPrmpt),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            // Choosing yes stores keep-login 1 and re-checks
                                            // the menu item through the shared handlers.
                                            callOnOptionChosen(RoomActivityUser.this, 1 );
                                            callUpdateMenuItem(RoomActivityUser.this, menuItem, 1 );

                                            Toast.makeText(RoomActivityUser.this,R.string.doneprmpt,Toast.LENGTH_SHORT).show();


                                        }
                                    })
                            .setNegativeButton(getResources().getString(R.string.CA_DeleteConversationNO),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();


                                        }
                                    });

                    AlertDialog alert=dialogBuilder.create();
                    alert.show();

                }

            }else{
                ContentValues values = new ContentValues();
                values.put("roomid", roomId);
                values.put("logedin", "1");
                values.put("keeplogin", "1");
                contentResolver.insert(DataProvider.inRoomsLoginUri, values);
                setMenuItemChecked( item, 1 );
            }

            cursor.close();

        } catch (Exception e) {

        }

    }

    //load room admins and initalize the listView
    public final void initListView() {
        // Setup the ListView
        listView = new ListView(this);
        // Builds a fresh admin list and adapter on each opening, registers the list's context menu
        // for supervisors, then loads and shows the admins.
        admins = new CopyOnWriteArrayList<ChatUser>();
        adminAdapter = new UserListAdapter(this, R.layout.main_list_item, R.id.textName, admins);
        listView.setAdapter(adminAdapter);
        // This id makes onCreateContextMenu show the unassign menu for this list.
        listView.setId(roomPortThree);
        // supervisorEmails must be set before this call. Only room admins get the list's context menu.
        if ( supervisorEmails.contains(email)){
            registerForContextMenu(listView);
        }
        loadRoomAdmins();

    }

    /**
     * Stores the notification flag for this room. An existing row is deleted and written again
     * with its keeplogin kept and the new notificationstatus. With no row, one is inserted with
     * keeplogin '1'. Example: toggling a row holding keeplogin '0' to 1 gives keeplogin '0',
     * notificationstatus '1'.
     */
    public final void saveNotificationStatus(int notificationstatus) {

        try {

            ContentResolver contentResolver = getContentResolver();
            Cursor cursor = contentResolver.query(DataProvider.inRoomsLoginUri, null,"roomid = ?", new String[] { String.valueOf(roomId) }, null);
            if (cursor.moveToFirst()) {
                //delete -->update 
                String  savedKeepLogin=cursor.getString(cursor.getColumnIndex("keeplogin"));

                // Delete then insert keeps one row per room.
                getContentResolver().delete(DataProvider.inRoomsLoginUri," roomid = ? ", new String[] { roomId });
                ContentValues values = new ContentValues();
                values.put("roomid",roomId);
                values.put("logedin","1");
                values.put("keeplogin",savedKeepLogin+"");
                values.put("notificationstatus",notificationstatus+"");
                contentResolver.insert(DataProvider.inRoomsLoginUri, values);

            }
            else{
                ContentValues values = new ContentValues();
                values.put("roomid", roomId);
                values.put("logedin", "1");
                values.put("keeplogin", "1");
                values.put("notificationstatus",notificationstatus+"");
                contentResolver.insert(DataProvider.inRoomsLoginUri, values);

            }

            cursor.close();
        }
        catch (Exception e){

        }

    }

    /**
     * A null listener on the neutral button just closes the dialog.
     */
    public void showMessageDialog(String messageBody) {
        // Create a dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(RoomActivityUser.this);
        builder.setMessage(messageBody);
        //add ok button
        builder.setNeutralButton(getString(R.string.OK), null);
        // Display the dialog
        builder.create().show();
    }

    /**
     * Sets the notification menu item from this room's notificationstatus. When the room has no
     * row, one is inserted with every flag '1'. Errors are swallowed.
     */
    public final void loadNotificationStatus( MenuItem item ) {

        try {
            ContentResolver contentResolver = getContentResolver();
            Cursor cursor = contentResolver.query(DataProvider.inRoomsLoginUri, null,"roomid = ?", new String[] { String.valueOf(roomId) }, null);

            if (cursor.moveToFirst()) {
                int notificationstatus = Integer.parseInt(cursor.getString(cursor.getColumnIndex("notificationstatus")));
                setMenuItemChecked( item, notificationstatus);
            }
            else{

                ContentValues values = new ContentValues();
                values.put("roomid", roomId);
                values.put("logedin", "1");
                values.put("keeplogin", "1");
                values.put("notificationstatus","1");
                contentResolver.insert(DataProvider.inRoomsLoginUri, values);
                setMenuItemChecked( item, 1 );
            }

            cursor.close();
        }
        catch (Exception e){

        }

    }

    /**
     * Checking the switch turns the fragment's scroll mode on and hides the new-message label;
     * unchecking turns scroll mode off. If the fragment lookup or cast throws, the switch is set
     * back and the user is asked to wait for loading.
     */
    public final void setSwitchListener(){
        autoScrollSwitch.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(getMuteSwitch(RoomActivityUser.this).isChecked()){
                    try{
                        // get the messages fragment
                        MessagesFragmentRoomUser messageFragment=(MessagesFragmentRoomUser)getSupportFragmentManager().findFragmentById(R.id.msg_list_fr_room_user);
                        //Check if the fragment exist
                        if(messageFragment!=null){
                            messageFragment.setScrollMode(true);
                            getAudioCreditView(RoomActivityUser.this).setVisibility(View.GONE);
                        }

                    }
                    catch(Exception e){
                        Toast.makeText(RoomActivityUser.this, R.string.pleaseWaitForLoading, Toast.LENGTH_SHORT).show();
                        // Undoes the tap so the switch matches the fragment's state.
                        getMuteSwitch(RoomActivityUser.this).setChecked(false);
                    }
                }
                else{
                    try{
                        // get the messages fragment
                        MessagesFragmentRoomUser messageFragment=(MessagesFragmentRoomUser)getSupportFragmentManager().findFragmentById(R.id.msg_list_fr_room_user);
                        //Check if the fragment exist
                        if(messageFragment!=null){
                            messageFragment.setScrollMode(false);
                        }
                    }
                    catch(Exception e){
                        Toast.makeText(RoomActivityUser.this, R.string.pleaseWaitForLoading, Toast.LENGTH_SHORT).show();
                        getMuteSwitch(RoomActivityUser.this).setChecked(true);
                    }
                }

            }
        });

    }

    /**
     * Refreshes the action bar: the room name as title, the icon file as a round logo, and ' (n) '
     * plus the members word as subtitle. Example: emojiText '12' gives ' (12) ', '007' gives ' (7)
     * ', and null or 'abc' falls back to ' (0) '.
     */
    public void updateActionBar(){
        try{
            //display home as up symbole
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            //Show title
            if(roomName!=null&&(!TextUtils.isEmpty(roomName))){
                getSupportActionBar().setTitle(roomName);//set app title
            }
            if(iconPath!=null&&(!TextUtils.isEmpty(iconPath))){
                //set room icon
                File imgFile = new  File(iconPath);
                // The icon is loaded only when the file exists; otherwise the previous logo stays.
                if(imgFile.exists()) {

                    RequestBuilder request = (RequestBuilder) Glide.with(getApplicationContext()).asBitmap().load(imgFile).centerCrop();

                    // The target is imageSize pixels square. The circle-cropped bitmap becomes the
                    // logo once ready, and the memory cache is skipped for this load.
                    request
                            .apply(RequestOptions.centerCropTransform())
                            .apply(RequestOptions.circleCropTransform())
                            .apply(RequestOptions.skipMemoryCacheOf(true))
                            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                            .into(new CustomTarget<Bitmap>(imageSize,imageSize) {
                                @Override
                                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                    if(bitmap!=null)
                                        getSupportActionBar().setLogo(new BitmapDrawable(getResources(), bitmap));
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable errorDrawable) {
                                }
                            });
                }


            }
            // Logo display is enabled even when no icon file was found.
            getSupportActionBar().setDisplayUseLogoEnabled(true);

        }
        catch(Exception e){
        }
        //Show number members
        try{
            if(getSupportActionBar()!=null){
                // Integer.parseInt both checks and normalises the count; the catch below shows 0
                // for null or non-numeric text.
                getSupportActionBar().setSubtitle(" ("+String.valueOf(Integer.parseInt(emojiText))+") "+ getResources().getString(R.string.roommember));
            }
        }
        catch(Exception e){
            if(getSupportActionBar()!=null){
                getSupportActionBar().setSubtitle(" (0) "+getResources().getString(R.string.roommember));
            }

        }
    }

    /**
     * Builds the emoji popup on the root layout and the message box. It must run after
     * messageInput, backgroundLayout and emojiButton are found, and onCreate looks them up before
     * calling it. The listeners switch the button icon while the popup is open and dismiss it when
     * the soft keyboard closes; the backspace, emoji-click and keyboard-open listeners do nothing.
     */
    public final void initEmojiPopup() {

        emojiPopup = EmojiPopup.Builder.fromRootView(backgroundLayout).setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener(){
            @Override
            public void onEmojiBackspaceClick(View v) {
            }
        }).setOnEmojiClickListener(new OnEmojiClickListener(){
            @Override
            public void onEmojiClick(EmojiImageView v, Emoji emoji) {
            }
        }).setOnEmojiPopupShownListener(new OnEmojiPopupShownListener(){
            @Override
            public void onEmojiPopupShown() {
                getEmojiButton(RoomActivityUser.this).setImageResource(R.drawable.ic_keyboard_grey_500_36dp);
            }
        }).setOnSoftKeyboardOpenListener(new OnSoftKeyboardOpenListener(){
            @Override
            public void onKeyboardOpen(int size) {
            }
        }).setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener(){
            @Override
            public void onEmojiPopupDismiss() {
                getEmojiButton(RoomActivityUser.this).setImageResource(R.drawable.emoji_people);
            }
        }).setOnSoftKeyboardCloseListener(new OnSoftKeyboardCloseListener(){
            @Override
            public void onKeyboardClose() {
                getEmojiPopup(RoomActivityUser.this).dismiss();
            }
        }).build(messageInput);

    }

    /**
     * Image-credit version of showAudioCreditDialog: the three image packs, with the chosen
     * product id kept in lastMessage and the same lookup and launch steps.
     */
    public final void showImageCreditDialog(){
        //choose image credit pack dialog
        CharSequence[] choiceList = {getString(R.string.choice_FiveRoomImages),
                getString(R.string.choice_TenRoomImages),
                getString(R.string.choice_FifteenRoomImages)
        };

        AlertDialog.Builder builder=new AlertDialog.Builder(RoomActivityUser.this);
        builder.setTitle(getResources().getString(R.string.toViewPrice))
                .setSingleChoiceItems(choiceList, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if(which==0){
                            lastMessage="credit_five_roomimages_en";
                        }
                        else if(which==1){
                            lastMessage="credit_ten_roomimages_en";
                        }
                        else if(which==2){
                            lastMessage="credit_fifteen_roomimages_en";
                        }

                    }
                }).setPositiveButton(R.string.buy_Prompt_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // With no tap yet, the five-credit image pack is used.
                if(TextUtils.isEmpty(lastMessage)){
                    lastMessage="credit_five_roomimages_en";
                }

                String consumer=email;
                String sku=lastMessage;
                showPurchaseProgress();

                //-----------------------------
                try{

                    List<String> skuList = new ArrayList<> ();
                    skuList.add(lastMessage);

                    SkuDetailsParams skuDetailsParams = SkuDetailsParams
                            .newBuilder()
                            .setSkusList(skuList)
                            .setType("inapp")
                            .build();

                    getBillingClient(RoomActivityUser.this).querySkuDetailsAsync(skuDetailsParams,new SkuDetailsResponseListener(){
                        @Override
                        public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                            //Check the responseCode to determine if there were any errors
                            if(billingResult.getResponseCode()==0) {
                                //Filter the list for the product you defined in the Play Developer Console
                                if(skuDetailsList!=null && skuDetailsList.size()==1) {

                                    SkuDetails skuDetails = skuDetailsList.get(0);

                                    BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails);

                                    // Launch the billing flow
                                    getBillingClient(RoomActivityUser.this).launchBillingFlow(RoomActivityUser.this,billingFlowParams.build());
                                }
                            }

                        }
                    });

                }
                catch (Exception e){
                    callShowBanner(RoomActivityUser.this);
                    showError(getResources().getString(R.string.Iab_errorLaunchingPurchaseFlow));


                }
                //----------------------------
            }
        });

        builder.setNegativeButton(R.string.buy_Prompt_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing
            }
        });
        AlertDialog alert=builder.create();
        alert.show();

    }

    /**
     * RoomListener callback through which the messages fragment asks which room it belongs to.
     */
    @Override
    public String getRoomId() {
        return roomId;
    }

    /**
     * Reads the room's icon path, description, owner name and member count from the local provider
     * and shows them in a one-shot dialog. Any failure fetches the room info from the server again.
     */
    public final void showRoomInfo(){
        try {
            final Cursor cursor = getContentResolver().query(
                    DataProvider.userRoomInfoUri, null, "roomid=?", new String[]{roomId}, null);
            // An empty result fetches the room info again and shows no dialog. A null cursor
            // throws, and the outer catch does the same.
            if (!cursor.moveToFirst()) {
                refreshRoomInfo(true);
            } else {
                iconPath = cursor.getString(cursor.getColumnIndex("iconpath"));
                roomDesc = cursor.getString(cursor.getColumnIndex("roomdesc"));
                cursor.getString(cursor.getColumnIndex("owneremail"));
                try {
                    // Missing columns fall back to empty text instead of stopping the dialog.
                    ownerName = cursor.getString(cursor.getColumnIndex("urownername"));
                } catch (Exception e) {
                    ownerName = "";
                }
                try {
                    emojiText = cursor.getString(cursor.getColumnIndex("urnofmem"));
                } catch (Exception e) {
                    emojiText = "";
                }
                // Dialog built in code: the name as a scrolling title, the icon, an optional owner
                // line, the description, the member count and an OK button.
                final Dialog dialog = new Dialog(this);
                dialog.setTitle(roomName);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                LinearLayout linearLayout = new LinearLayout(this);
                TextView textView = new TextView(this);
                textView.setText(roomName);
                // Width in pixels from onCreate's screen-width calculation.
                textView.setWidth(longMessageLimit);
                textView.setPadding(4, 0, 4, 10);
                // The marquee repeats without end (-1) and only runs while the view is selected,
                // which is why setSelected(true) is called.
                textView.setMarqueeRepeatLimit(-1);
                textView.setSingleLine(true);
                textView.setFocusable(true);
                textView.setFocusableInTouchMode(true);
                textView.setHorizontallyScrolling(true);
                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                textView.setGravity(Gravity.CENTER);
                textView.setSelected(true);
                textView.setFreezesText(true);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25f);
                textView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                textView.setSelected(true);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                ImageView iconImageView = new ImageView(this);
                // Tapping the icon opens it in a viewer through a FileProvider URI with a read
                // grant. The authority string must match the app's FileProvider declaration.
                iconImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        File file = new File(iconPath);
                        final Uri contentUri = FileProvider.getUriForFile(RoomActivityUser.this,
                                "com.jalvalin.randomneighborchatEnglish.fileprovider",
                                file);
                        intent.setDataAndType(contentUri,
                                "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);


                    }
                });

                RequestBuilder<Drawable> imageBuilder;
                File file = new File(iconPath);
                imageBuilder = Glide.with(RoomActivityUser.this)
                        .load(file)
                        .apply(new RequestOptions());
                // Decoded at iconSizePx square.
                imageBuilder.apply(RequestOptions.overrideOf( iconSizePx, iconSizePx))
                        .into(iconImageView);


                linearLayout.addView(textView);
                linearLayout.addView(iconImageView);
                // The owner line is added only when a name is known.
                if(!TextUtils.isEmpty(ownerName)){
                    TextView textOwnerInfo = new TextView(this);
                    textOwnerInfo.setText(getString(R.string.RoomOwnerName) + ": (" + ownerName + ")");
                    textOwnerInfo.setWidth(longMessageLimit);
                    textOwnerInfo.setPadding(4, 0, 4, 10);
                    linearLayout.addView(textOwnerInfo);
                }

                TextView textView2 = new TextView(this);
                textView2.setText(roomDesc);
                textView2.setWidth(longMessageLimit);
                textView2.setPadding(4, 0, 4, 10);
                linearLayout.addView(textView2);

                 TextView textView3 = new TextView(this);
                 try {
                     // Same count parsing as the action bar subtitle, so non-numbers show 0.
                     textView3.setText(" (" + String.valueOf(Integer.parseInt(emojiText))+ ") " +getResources().getString(R.string.roommember));

                 } catch(Exception e){
                     textView3.setText(" (" + "0"+ ") " +getResources().getString(R.string.roommember));
                 }


                textView3.setWidth(longMessageLimit);
                textView3.setPadding(4, 0, 4, 10);
                linearLayout.addView(textView3);

                Button okButton = new Button(this);
                okButton.setText(R.string.OK);
                okButton.setOnClickListener(new  View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                linearLayout.addView(okButton);
                dialog.setContentView(linearLayout);
                dialog.show();

            }
            cursor.close();
        } catch (Exception e) {
           refreshRoomInfo(true);
        }




    }

    /**
     * Closes only the purchase progress dialog and nulls the field, so later calls find nothing to
     * do.
     */
    public final void dismissLoadingDialog()
    {

        if (billingProgressDialog != null&&
                billingProgressDialog.isShowing()) {
            billingProgressDialog.dismiss();
            billingProgressDialog=null;
        }

    }

    /**
     * Builds a new blocked-members list and adapter, registers its context menu for room admins or
     * the fixed email, then loads and shows the list.
     */
    public final  void setupListView(){
        messageListView = new ListView(this);
        blockedMemberList = new CopyOnWriteArrayList<>();
        adapter = new UserListAdapter(this, R.layout.main_list_item,
                R.id.textName, blockedMemberList);

        messageListView.setAdapter(adapter);
        messageListView.setId(blockedMembersViewId);
        // adminEmails must already have been set by refreshRoomInfo or loadRoomInitials.
        if(adminEmails.contains(email)|| email.equals("SksxQVZLSS9ZcnprYUFkd0hoNzZtbWp0UnRxMzE0akh6NnBNNUxhVnVzZz0=")) {
            registerForContextMenu(messageListView);
        }
        loadBlockedMembers();
    }

    /**
     * Reads the globalblk flag (default false) from globalblkf. When it is set, a non-cancelable
     * banned dialog with linked email addresses finishes the screen on OK. Errors are ignored.
     */
    public final  void showBannedDialog(){
        try {

            SharedPreferences sharedPreferences;
            sharedPreferences = getSharedPreferences("globalblkf", MODE_PRIVATE);


            boolean globalBlkRoomChat = sharedPreferences.getBoolean("globalblk", false);

            if (globalBlkRoomChat) {
                TextView textView = new TextView(this);
                final SpannableString s = new SpannableString(this.getText(R.string.youBannedMessage));
                Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);
                textView.setText(s);
                textView.setMovementMethod(LinkMovementMethod.getInstance());



                AlertDialog alertDialog;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(textView)
                        .setTitle(getResources().getString(R.string.youBanned))
                        .setCancelable(false)
                        .setPositiveButton(
                                getResources().getString(R.string.OK),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                       finish();
                                    }
                                }
                        );
                alertDialog = builder.create();
                alertDialog.show();

            }
        }
        catch (Exception ignored){

        }

    }

    /**
     * Takes the app-wide socket and adds a connect listener that emits goOnLine with {"emailAdr":
     * email} as a JSON string. It connects only if the socket is not connected already.
     */
    public final  void connectSocket(){
        chatAdapter = ((SocketInstance)getApplication()).getSocket();
        chatAdapter.on("connect",new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject jsonObjectStart = new JSONObject();
                try{
                    jsonObjectStart.put("emailAdr",email);
                    // Sent as the serialized string, not as a JSONObject.
                    getChatAdapter(RoomActivityUser.this).emit("goOnLine",jsonObjectStart.toString());
                } catch(Exception ignored){

                }

            }
        });

        // connect is skipped on an open socket, so the listener above fires only on a later
        // reconnect.
        if (!chatAdapter.connected()) {
            chatAdapter.connect();
        }



    }

    /**
     * Marks the build as not from Play when the audio feature flag is 1, the installer is not the
     * Play Store and the email is not the fixed value. The error dialog then closes the screen on
     * OK.
     */
    public  final void  checkPlayStoreVersion(){
        if (GCMIntentService.audioFeatureEnabled==1
                &&!AppUtils.isInstalledFromPlayStore(this)&&
                !email.equals("SksxQVZLSS9ZcnprYUFkd0hoNzZtbWp0UnRxMzE0akh6NnBNNUxhVnVzZz0=")) {
            isPlayStoreBuild = false;
            showConnectionError(getString(R.string.plzUsePlayStoreVersion));
        }

    }

    /**
     * Shows a grid of AppUtils.emojis. Tapping one sends its index through sendRoomEmoji, so
     * picker emotes pass the same repeat check as other emotes, and then closes the picker.
     */
    public final void  showEmojiPicker(){
        if (!isPlayStoreBuild) {
            Toast.makeText(this, R.string.plzUsePlayStoreVersion, Toast.LENGTH_SHORT).show();
            return;
        }

        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        final View view = layoutInflater.inflate(R.layout.emoji_gridview,
                (ViewGroup) this.findViewById(R.id.layout_root));

        GridView gridview = (GridView) view.findViewById(R.id.myemojigridview);
        // Adapter over AppUtils.emojis; its positions are the values sent as emotes.
        gridview.setAdapter(new  EmojiAdapter(this, AppUtils.emojis));


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(true);
        // Kept in a field so that the item click can dismiss it.
        alertDialog2 = builder.create();



        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // The grid adapter is built from AppUtils.emojis, so the clicked position is
                // that list's index, sent as a decimal string.
                RoomActivityUser.callSendRoomEmoji(RoomActivityUser.this, "" + position);
                alertDialog2.dismiss();
            }
        });


        alertDialog2.show();




    }

    /**
     * Sends a recorded audio file. The row (OUTGOINGAudio, with the local path as message) is
     * inserted first, and the file is posted as base64 in a JSON body. A qstatus ending in
     * 'success' marks the row sent, shows AUDIO_CREDIT and counts toward the next ad. Any other
     * answer or error deletes the row and asks for another recording.
     */
    public final void  uploadAudio(String audioPath){
        final String MyaudioPath=audioPath ;
        membersProgressDialog = new ProgressDialog(this);
        membersProgressDialog.setTitle(getResources().getString(R.string.CA_UploadAudio));
        membersProgressDialog.setMessage(getResources().getString(R.string.CA_waiting));
        membersProgressDialog.setCancelable(false);
        membersProgressDialog.setIndeterminate(true);
        membersProgressDialog.show();

        ContentValues values1 = new ContentValues();
        values1.put("roomid", roomId);
        // Ordinal of MessageType.OUTGOINGAudio, stored as the row type.
        values1.put("type",
                Integer.valueOf(DataProvider.MessageType.OUTGOINGAudio
                        .ordinal()));
        values1.put("senderEmail", email);
        // The row's message is the local file path, not the uploaded name.
        values1.put("message", MyaudioPath);
        values1.put("email", email);
        values1.put("name", nickName);
        values1.put("gender", gender);
        values1.put("age", age);
        values1.put("gcm_regid", regId);
        values1.put("loclong", locLong);
        values1.put("loclat", locLat);
        values1.put("avatar", avatar);
     values1.put("rank",rank);
     values1.put("activitylevel",activityLevel);
        values1.put("device_id", deviceId);


        final Uri uri = getContentResolver().insert(
                DataProvider.roomMessagesUri, values1);

        // Row id taken from after the roommessages prefix, as in the text send paths.
        String rid = "";
        if (uri != null) {
            String v = uri.toString();
            if (v != null && v
                    .startsWith(
                            "content://com.jalvalin.randomneighborchatEnglish.provider/roommessages/")) {
                rid = v.substring(71);
            }

        }

        final String roomMassageId = rid;
        NetworkSingleton networkSingleton = NetworkSingleton.getInstance(this.getApplicationContext());
        final RequestQueue requestQueue = networkSingleton.getRequestQueue();
        Map<String, String> params = new HashMap<String, String>();
        // The whole file is read into memory as base64; startAudioRecording caps recordings at 60
        // seconds.
        params.put("encoded_string", AppUtils.encodeFileToBase64(new File(MyaudioPath)));
        // Fixed upload name; the content itself travels in encoded_string.
        params.put("image_name", "myTest" + ".3gpp");
        params.put("fromEmail", email);
        params.put("toRoom", roomId);
        params.put("msg", "audio");
        params.put("callerName", nickName);
        params.put("callerGender", gender);
        params.put("callerAge", age);
        params.put("callerRegID",regId);
        params.put("callerAvatar", avatar);
        params.put("rank",rank);
        params.put("activitylevel",activityLevel);
        params.put("deviceid", deviceId);
        params.put("packageName", "com.jalvalin.randomneighborchatEnglish");

        final String rid2 = roomMassageId;

        // The params map becomes the JSON body, and getHeaders below sets the matching JSON
        // content type.
        JSONObject jsonObject = new JSONObject(params);
        Request<JSONObject> request = new JsonObjectRequest(1, "https://ar.voicechat-backend.example/gcm_server_php/user_aud_upload_room_volM.php",
                jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Dismisses whichever dialog membersProgressDialog holds at this moment.
                if(RoomActivityUser.getSyncDialog(RoomActivityUser.this)!=null){
                    RoomActivityUser.getSyncDialog(RoomActivityUser.this).dismiss();

                }
                if(TextUtils.isEmpty(jsonObject.toString())){
                    getContentResolver().delete(DataProvider.roomMessagesUri, "_id = ? ", new String[]{rid2});
                    Toast.makeText(RoomActivityUser.this, R.string.CA_RetryAnotherAudio,
                            Toast.LENGTH_SHORT).show();


                }else{


                    try{

                        // A missing qstatus key throws and falls into the catch, which deletes the
                        // row.
                        if(jsonObject.getString("qstatus").endsWith("success")){
                            ContentValues values = new ContentValues();
                            values.put("msgstatus",
                                    Integer.valueOf(1));

                            String where = "_id=?";
                            String[] selectionArgs = {rid2};

                            getContentResolver().update(
                                    DataProvider.roomMessagesUri, values, where, selectionArgs);


                            Toast.makeText(RoomActivityUser.this, getResources().getString(
                                    R.string.CA_AudioSent),
                                    Toast.LENGTH_LONG).show();
                            try{
                                getCreditText(RoomActivityUser.this).setVisibility(View.VISIBLE);;
                                // If AUDIO_CREDIT is missing, only the credit text is skipped. The
                                // row is already marked sent, and the ad check below still
                                // runs.
                                getCreditText(RoomActivityUser.this).setText(getResources().getString(R.string.textView_RoomAudio_you_have)+":"+String.valueOf(jsonObject.getInt("AUDIO_CREDIT")));

                            }catch(Exception ignored){

                            }

                            // A sent audio message counts toward the next interstitial.
                            RoomActivityUser.callLoadAds(RoomActivityUser.this);

                        } else{

                            getContentResolver().delete(DataProvider.roomMessagesUri, "_id = ? ", new String[]{rid2});
                            Toast.makeText(RoomActivityUser.this, R.string.CA_RetryAnotherAudio,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch(Exception e){
                        getContentResolver().delete(DataProvider.roomMessagesUri, "_id = ? ", new String[]{rid2});
                        Toast.makeText(RoomActivityUser.this, R.string.CA_RetryAnotherAudio,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(RoomActivityUser.getSyncDialog(RoomActivityUser.this)!=null){
                    RoomActivityUser.getSyncDialog(RoomActivityUser.this).dismiss();

                }
                getContentResolver().delete(DataProvider.roomMessagesUri, "_id = ? ", new String[]{rid2});
                Toast.makeText(RoomActivityUser.this, R.string.CA_RetryAnotherAudio,
                        Toast.LENGTH_SHORT).show();
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }

        };
        // One retry with the same timeout before the error handler deletes the row.
        request.setRetryPolicy(new DefaultRetryPolicy(GCMIntentService.requestTimeoutMs,
                1,
                1.0f));
        request.setShouldCache(false);
        requestQueue.add(request);


    }

    /**
     * Resets this room's emote repeat count to 0 on create; the stored emoji text stays.
     */
    public final  void clearEmoCounter(){
        SharedPreferences prefs = getSharedPreferences("myroommsgs", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(roomId + "emocounter", 0);
        edit.apply();

    }

    /**
     * Loads one interstitial and shows it as soon as it loads. A progress dialog appears, a
     * background thread waits GCMIntentService.retryDelayMs, and then the dialog closes and the ad
     * shows on the UI thread. A failed load clears interstitialAd.
     */
    public final  void loadInterstitialAd(){
        Bundle extras;
        AdRequest adRequest2;
        if(adsNonPersonalized) {

            extras= new Bundle();
            // npa '1' is the AdMob extra that requests non-personalised ads.
            extras.putString("npa", "1");
            adRequest2 = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }else{
            adRequest2 = new AdRequest.Builder()
                    .build();
        }

        InterstitialAd.load(this, getString(R.string.interstitial_randomchat_adID), adRequest2,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        RoomActivityUser.this.interstitialAd = interstitialAd;
                        adDialog= new ProgressDialog(RoomActivityUser.this);
                        adDialog.setTitle(getString(R.string.showingAd));
                        adDialog.setMessage(getString(R.string.br_DialogSendingPleaseWait));
                        adDialog.setCancelable(false);
                        adDialog.setIndeterminate(true);
                        adDialog.show();

                        // Shows the ad after a delay while the progress dialog is displayed
                        new Thread(new Runnable() {
                            public void run() {
                                try{

                                    // Sleeping on this worker thread keeps the UI responsive while
                                    // the dialog is shown.
                                    Thread.sleep(GCMIntentService.retryDelayMs);



                                } catch(Exception e){

                                }


                                // Dialogs and ads have to be shown from the main thread, hence
                                // runOnUiThread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (adDialog!= null && adDialog.isShowing()) {
                                            adDialog.dismiss();
                                        }

                                        // Shows the ad stored in onAdLoaded above.
                                        RoomActivityUser.this.interstitialAd.show( RoomActivityUser.this);

                                    }
                                });
                            }
                        }).start();


                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

                        RoomActivityUser.this.interstitialAd = null;

                    };
                 });
    }

    /**
     * Sends a picked image. The OUTGOINGImage row is inserted first, and the file goes as base64
     * together with its media type. A STATUS_RES ending in 'success' marks the row sent and
     * fetches the updated image credit through decreaseCredit. Anything else deletes the row and
     * asks for another image.
     */
    public final void sendImageMessage(String path) {
        membersProgressDialog = new ProgressDialog(RoomActivityUser.this);
        membersProgressDialog.setTitle(getResources().getString(R.string.CA_UploadingImage));
        membersProgressDialog.setMessage(getResources().getString(R.string.CA_waiting));
        membersProgressDialog.setCancelable(false);
        membersProgressDialog
                .setIndeterminate(true);
        membersProgressDialog.show();


        ContentValues values = new ContentValues();
        values.put("roomid", roomId);
        // Ordinal of MessageType.OUTGOINGImage, stored as the row type.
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
                myId = id.substring(71);
            }
        }
        final String insertedId = myId;

        //send to server
        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("encoded_string", AppUtils.encodeFileToBase64(new File(path)));
        // Fixed upload name; the media type travels separately in fileMediaType.
        jsonParams.put("image_name", "myTest.jpg");

        jsonParams.put("fromEmail", email);
        jsonParams.put("toRoom", roomId);
        jsonParams.put("msg", "image");
        jsonParams.put("callerName", nickName);
        jsonParams.put("callerGender", gender);
        jsonParams.put("callerAge", age);
        jsonParams.put("callerRegID", regId);
        jsonParams.put("callerAvatar", avatar);
        // Media type from AppUtils.getMediaType for the picked path.
        jsonParams.put("fileMediaType", AppUtils.getMediaType(path));
        jsonParams.put("rank", rank);
        jsonParams.put("activitylevel", activityLevel);
        jsonParams.put("deviceid", deviceId);

        Request<JSONObject> jsObjRequest = new JsonObjectRequest(
                1, "https://ar.roomchat.example/gcm_server_php/user_image_upload_room_auth_only.php",
                new JSONObject(jsonParams),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (getSyncDialog(RoomActivityUser.this) != null) {
                            getSyncDialog(RoomActivityUser.this).dismiss();
                        }

                        String resultResponse = response.toString();
                        if (!TextUtils.isEmpty(resultResponse)) {
                            try {

                                // A missing STATUS_RES throws into the catch, which deletes the
                                // row.
                                String res = response.getString("STATUS_RES");

                                if (res.endsWith("success")) {
                                    //set status text 'Sent'
                                    ContentValues values = new ContentValues();
                                    values.put("msgstatus", 1);
                                    getContentResolver().update(DataProvider.roomMessagesUri,
                                            values,
                                            "_id=?", new String[]{insertedId});
                                    Toast.makeText(RoomActivityUser.this, getResources()
                                            .getString(R.string.CA_ImageSent), Toast.LENGTH_LONG).show();
                                    // The image credit label is refreshed from the server's answer
                                    // rather than counted down on the device.
                                    callProcessServerResponse(RoomActivityUser.this, "no_of_images_room");
                                } else {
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
                    public void onErrorResponse(VolleyError error) {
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
                // The body is sent as JSON in UTF-8, to match the JSONObject passed to the
                // request.
                headers.put("Content-Type", "application/json; charset=utf-8");

                return headers;
            }


        };

        // One retry with the same timeout, as for audio.
        int socketTimeout = GCMIntentService.requestTimeoutMs;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0F);

        jsObjRequest.setRetryPolicy(policy);
        jsObjRequest.setShouldCache(false);
        queue.add(jsObjRequest);
    }

    /**
     * Hides the new-message label once it has been found.
     */
    public void hideAudioCredit() {
        if (this.audioCreditTextView != null) {
            this.audioCreditTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Records up to 60 seconds of AMR-NB audio into a timestamped .3gpp file in the app's external
     * Music folder, inside a non-cancelable dialog. Stop, or reaching the limit, uploads the file
     * through uploadAudio; Cancel stops without uploading. If prepare fails, the dialog is not
     * shown.
     */
    public final void startAudioRecording() {
        final Dialog dialog = new Dialog(this);

        final String audioPathFile =
                getApplicationContext().getExternalFilesDir(
                        Environment.DIRECTORY_MUSIC)
                        .getAbsolutePath()
                        + "/RC_Audio_O_"
                        +
                        AppUtils.timestamp() + ".3gpp";

        mediaRecorder = new MediaRecorder();
        // MediaRecorder needs this order: source, then output format, then output file and
        // encoder, then prepare and start.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setOutputFile(audioPathFile);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        // Recording stops by itself after 60 seconds
        mediaRecorder.setMaxDuration(60000);
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                // Reaching setMaxDuration stops recording. Stopping, releasing and uploading here
                // follows the same steps as the Stop button.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    if (getRecorder(RoomActivityUser.this) != null) {
                        getRecorder(RoomActivityUser.this).stop();
                        getRecorder(RoomActivityUser.this).release();
                        setRecorder(RoomActivityUser.this, null);

                        callSetStatus(RoomActivityUser.this, audioPathFile);
                    }
                    dialog.cancel();
                }
            }
        });

        try {
            // prepare throws IOException when the output cannot be used; the catch then shows
            // nothing.
            mediaRecorder.prepare();
            mediaRecorder.start();

            dialog.setTitle(R.string.RecordingNow);

            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            ImageView imageView = new ImageView(this);
            final TextView textView = new TextView(this);

            imageView.setImageResource(17301669);
            linearLayout.addView(imageView);

            textView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            // Timer built on the text view with a 1000 ms period and started once recording is
            // running.
            final ElapsedTimer timer = new ElapsedTimer(
                    textView, 1000L);
            linearLayout.addView(textView);
            textView.setGravity(Gravity.CENTER);
            timer.start();
            // cancel() also dismisses the dialog, so this reset runs for Stop, Cancel and the time
            // limit.
            dialog.setOnDismissListener(d -> timer.reset());

            Button mStopBtn = new Button(this);
            Button mCancelBtn = new Button(this);
            mCancelBtn.setText(R.string.cancel_btn);
            mCancelBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Cancel stops the recorder without calling uploadAudio.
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

                        callSetStatus(RoomActivityUser.this, audioPathFile);
                    }
                    dialog.cancel();
                }
            });
            linearLayout.addView(mStopBtn);
            linearLayout.addView(mCancelBtn);

            // Back cannot close the dialog, so recording ends only through Stop, Cancel or the
            // time limit.
            dialog.setCancelable(false);
            dialog.setContentView(linearLayout);
            dialog.show();

        } catch (IOException e) {
        }
    }

    /**
     * Fragment callback for a reply. It turns on the reply flag, fills the reply views with the
     * name and the text, and shows the reply frame, so the next send uses sendReplyMessage.
     */
    @Override
    public void onReplyRequested(String name, String message) {
        this.isLoading = true;
        this.replySenderTextView.setText(name);
        this.messageView.setText(message);
        this.adContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the full room initials and rebuilds local state from them. The lists are cleared and
     * chatHidden set false first, so image sending waits until the reply is parsed. The reply
     * holds roomadmins, assignsupervisors, roomInfo, roomNumberOfMember and
     * authorizesendroomimage. A non-empty icon is written to a file, and the cached room info row
     * is replaced.
     */
    public final void refreshRoomInfo(boolean showProgressDialog) {
        // The dialog is shown only for refreshes the user starts; onCreate passes false.
        if (showProgressDialog) {
            leavingDialog = new ProgressDialog(RoomActivityUser.this);
            leavingDialog.setTitle(getResources().getString(R.string.PD_refreshRoomInfo));
            leavingDialog.setMessage(getResources().getString(R.string.PD_getRoomMembers_PleaseWait));
            leavingDialog.setCancelable(true);
            leavingDialog
                    .setIndeterminate(true);
            leavingDialog.show();
        }
        // Existing lists are cleared in place rather than replaced; they are created only while
        // still null.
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
        if (this.supervisorEmails != null) {
            this.supervisorEmails.clear();
        } else {
            this.supervisorEmails = new CopyOnWriteArrayList<>();
        }
        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        final StringRequest jsrUserRoomInfo = new StringRequest(Request.Method.POST,
                "https://ar.roomchat.example/gcm_server_php/get_userroom_initials_all.php?",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        if (getRoomProgressDialog(RoomActivityUser.this) != null && getRoomProgressDialog(RoomActivityUser.this).isShowing()) {
                            getRoomProgressDialog(RoomActivityUser.this).dismiss();
                        }
                        // An empty reply leaves the cleared lists empty and chatHidden false.
                        if (s.length() > 0) {
                            try {
                                JSONObject jsonRes = new JSONObject(s);
                                JSONObject root = jsonRes.getJSONObject("roominitials");
                                JSONArray roomAdminsArray = root.getJSONArray("roomadmins");
                                for (int i = 0; i < roomAdminsArray.length(); i++) {
                                    JSONObject roomAdminsObj = roomAdminsArray.getJSONObject(i);
                                    // Decodes again text whose UTF-8 bytes were read as CP1252;
                                    // for example 'Ã©' becomes 'é'.
                                    adminEmails.add(new String((roomAdminsObj.getString("email").getBytes("CP1252")), "UTF-8"));
                                }
                                // Supervisors are parsed after admins, so a failure here leaves
                                // adminEmails filled and supervisorEmails partly filled.
                                JSONArray assignSupervisorsArray = root.getJSONArray("assignsupervisors");
                                for (int i = 0; i < assignSupervisorsArray.length(); i++) {
                                    JSONObject assignSupervisorsObj = assignSupervisorsArray.getJSONObject(i);
                                    supervisorEmails.add(new String((assignSupervisorsObj.getString("email").getBytes("CP1252")), "UTF-8"));
                                }
                                JSONArray infoArray = root.getJSONArray("roomInfo");
                                // Only the first roomInfo entry is used.
                                JSONObject infoObj = infoArray.getJSONObject(0);
                                String iconBase64 = infoObj.getString("icon_base64");
                                String ownerEmail = infoObj.getString("owner_email");
                                String roomname = new String(infoObj.getString("roomname").getBytes("CP1252"), "UTF-8");
                                String roomDescription = new String(infoObj.getString("room_desc").getBytes("CP1252"), "UTF-8");
                                String owneName = new String(infoObj.getString("name").getBytes("CP1252"), "UTF-8");
                                try {
                                    // Normalises the count: '05' is stored as '5', and a missing
                                    // or non-numeric value as '0'.
                                    RoomActivityUser.this.emojiText = String.valueOf(Integer.parseInt(root.getString("roomNumberOfMember")));
                                } catch (Exception e1) {
                                    RoomActivityUser.this.emojiText = "0";
                                }
                                // With an empty icon, no file or cached row is written and the
                                // action bar is not refreshed.
                                if (!TextUtils.isEmpty(iconBase64)) {
                                    // The file name is RandomChatPrivateRoom_ plus the room id
                                    // plus .jpg, so each refresh overwrites the same file.
                                    final java.io.File file = new java.io.File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                                            .getAbsolutePath() + "/" + "RandomChatPrivateRoom_" + RoomActivityUser.this.roomId + ".jpg");
                                    byte[] byteArray = Base64.decode(iconBase64, Base64.DEFAULT);
                                    FileOutputStream fos = new FileOutputStream(file);
                                    fos.write(byteArray);
                                    fos.close();
                                    // iconPath now points at the new file, for updateActionBar and
                                    // showRoomInfo.
                                    RoomActivityUser.this.iconPath = file.getAbsolutePath();
                                    try {
                                        Cursor cursor = getContentResolver().query(DataProvider.userRoomInfoUri, null,
                                                "roomid=?", new String[]{RoomActivityUser.this.roomId}, null);
                                        // Both branches insert the same row; deleting first keeps
                                        // one cached row per room.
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
                                        // Shows the new title, icon and count.
                                        updateActionBar();
                                    } catch (Exception e2) {
                                    }
                                }
                                // This block runs only if everything above parsed; an earlier
                                // failure skips it and leaves chatHidden false.
                                try {
                                    JSONArray authorizeSendRoomImageArray = root.getJSONArray("authorizesendroomimage");
                                    for (int i = 0; i < authorizeSendRoomImageArray.length(); i++) {
                                        JSONObject authorizeSendRoomImageObj = authorizeSendRoomImageArray.getJSONObject(i);
                                        RoomActivityUser.this.authorizedEmails.add(new String((authorizeSendRoomImageObj.getString("email").getBytes("CP1252")), "UTF-8"));
                                    }
                                    // Marked loaded even when authorizesendroomimage is missing;
                                    // authorizedEmails then stays empty and checkImageCredit
                                    // refuses.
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
                    public void onErrorResponse(VolleyError volleyError) {
                        if (getRoomProgressDialog(RoomActivityUser.this) != null && getRoomProgressDialog(RoomActivityUser.this).isShowing()) {
                            getRoomProgressDialog(RoomActivityUser.this).dismiss();
                        }
                    }
                }
        ) {
            @Override
            public java.util.Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                // The room id is posted as myroomid.
                params.put("myroomid", RoomActivityUser.this.roomId);
                return params;
            }
        };
        queue.add(jsrUserRoomInfo);
    }

    /**
     * Prefixes the text with 'Error: '.
     */
    public void showError(String errorMsg) {
        showMessageDialog("Error: " + errorMsg);
    }

    /**
     * Cancelable, so the user can close it while billing is still running.
     */
    public final void showPurchaseProgress() {
        this.billingProgressDialog = new ProgressDialog(this);
        this.billingProgressDialog.setTitle(getResources().getString(R.string.purchaseInProgress));
        this.billingProgressDialog.setMessage(getResources().getString(R.string.purchaseInProgressMessage));
        this.billingProgressDialog.setCancelable(true);
        this.billingProgressDialog.setIndeterminate(true);
        this.billingProgressDialog.show();
    }

    /**
     * Lighter version of refreshRoomInfo, used from onCreate when cached room info exists. It
     * reloads only the admin, supervisor and image-permission lists, with no dialog, and marks
     * them loaded. Any failure leaves chatHidden false.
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
        if (this.supervisorEmails != null) {
            this.supervisorEmails.clear();
        } else {
            this.supervisorEmails = new CopyOnWriteArrayList<>();
        }
        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        final StringRequest jsrUserRoomInfo = new StringRequest(Request.Method.POST,
                "https://ar.roomchat.example/gcm_server_php/get_userroom_initials.php",
                new Response.Listener<String>() {


                    @Override
                    public void onResponse(String s) {
                        // With an empty reply the lists stay cleared.
                        if (s.length() > 0) {
                            try {
                                JSONObject jsonRes = new JSONObject(s);
                                JSONObject root = jsonRes.getJSONObject("roominitials");
                                JSONArray roomAdminsArray = root.getJSONArray("roomadmins");
                                for (int i = 0; i < roomAdminsArray.length(); i++) {
                                    JSONObject roomAdminsObj = roomAdminsArray.getJSONObject(i);
                                    adminEmails.add(new String((roomAdminsObj.getString("email").getBytes("CP1252")), "UTF-8"));
                                }
                                JSONArray assignSupervisorsArray = root.getJSONArray("assignsupervisors");
                                for (int i = 0; i < assignSupervisorsArray.length(); i++) {
                                    JSONObject assignSupervisorsObj = assignSupervisorsArray.getJSONObject(i);
                                    supervisorEmails.add(new String((assignSupervisorsObj.getString("email").getBytes("CP1252")), "UTF-8"));
                                }
                                JSONArray authorizeSendRoomImageArray = root.getJSONArray("authorizesendroomimage");
                                for (int i = 0; i < authorizeSendRoomImageArray.length(); i++) {
                                    JSONObject authorizeSendRoomImageObj = authorizeSendRoomImageArray.getJSONObject(i);
                                    authorizedEmails.add(new String((authorizeSendRoomImageObj.getString("email").getBytes("CP1252")), "UTF-8"));
                                }
                                // Reached only if all three arrays parsed. Unlike refreshRoomInfo,
                                // a missing authorizesendroomimage leaves chatHidden false here.
                                setRecordingAudio(RoomActivityUser.this, true);
                            } catch (Exception e) {
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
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

    /**
     * Counts actions toward an interstitial and shows the cached one when due, unless noads is
     * set. The count is kept in interstitialAdBroadcast under myBroadcastCount. Example, if
     * cleanRoomNotifyDefault were 3: calls one and two store 1 and 2, and load an ad if none is
     * cached. Call three stores 3 and, if an ad is ready, resets the count to 0 and shows it.
     * Without a ready ad the count keeps rising until a later call finds one.
     */
    public final void showInterstitialAdIfDue() {

            //check if user does not have no ads
            prefs = getSharedPreferences("myCurrentSubscriptions", MODE_PRIVATE);
            if (!prefs.getBoolean("noads", false)) {
                //while users broadcast to this room, print interstitial ad
                final String basePrefName = "interstitialAdBroadcast";
                SharedPreferences sp2 = getSharedPreferences(basePrefName, MODE_PRIVATE);
                SharedPreferences.Editor userEdit2 = sp2.edit();
                long rAdCounter2 = sp2.getLong("myBroadcastCount", 0);
                rAdCounter2 = rAdCounter2 + 1;
                userEdit2.putLong("myBroadcastCount", rAdCounter2);
                //if the user broadcasted over then defined limit, then load and print interstital ads
                if (rAdCounter2 >= GCMIntentService.cleanRoomNotifyDefault) {
                    //if the interstitial ad has been loaded, print the add
                    if (interstitialAd2 != null) {
                        //reset ad counter
                        userEdit2.putLong("myBroadcastCount", 0);
                        //print the add
                        interstitialAd2.show(this);
                    }
                }else{

                    //not ready yet, try to load it again
                    if (interstitialAd2 == null) {
                        loadInterstitialAd2();
                    }
                }
                // One apply writes either the increment or the reset.
                userEdit2.apply();

        }
    }

    /**
     * Unregisters the five receivers added by registerRoomReceivers. Unregistering one that is not
     * registered throws, which onDestroy catches.
     */
    public final void unregisterReceivers() {
        unregisterReceiver(incomingMessageReceiver);
        unregisterReceiver(regIdReceiver);
        unregisterReceiver(kickReceiver);
        unregisterReceiver(blockReceiver);
        unregisterReceiver(bannedReceiver);
    }

    /**
     * Posts the credit type to the decrease endpoint and shows the reply text as the new count on
     * the matching label. Errors leave the label as it was.
     */
    public final void decreaseCredit(final String ctype) {
        String urlsr = "https://chatapp.example/gcm_server_php/decreseCredit.php";
        StringRequest strReq = new StringRequest(1,
                urlsr, new Response.Listener < String > () {

            @Override
                public void onResponse(String response) {
                switch (ctype) {
                    case "no_of_audio_room":
                        getCreditText(RoomActivityUser.this).setVisibility(View.VISIBLE);
                        // The reply is shown as received, without parsing.
                        getCreditText(RoomActivityUser.this).setText(getResources().getString(R.string.textView_RoomAudio_you_have) + ":" + response);
                        break;
                    case "no_of_images_room":
                        getStatusText(RoomActivityUser.this).setVisibility(View.VISIBLE);
                        getStatusText(RoomActivityUser.this).setText(getResources().getString(R.string.textView_ImagesToSend) + ":" + response);
                        break;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                //There was a problem
            }
        }) {
@Override
            public Map <String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put("sub_email", email);
                params.put("credit_type", ctype);
                return params;
            }
        };

        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(strReq);
    }

    /**
     * Sets a picked image as the chat background at the layout's size. The size is only known
     * after layout, so the load waits for a global layout pass and removes its listener after the
     * first one. Caching is off, so a new file saved under the same path is read again.
     */
    public final void loadBackgroundImage(final String path){
        try {
            backgroundLayout2 = findViewById(R.id.userroomActivityBackgroundLinearLayout);
            backgroundLayout2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Width and height come from the finished layout, and the bitmap is decoded to fit
                // them.
                int height = backgroundLayout2.getHeight();
                int width = backgroundLayout2.getWidth();
                File bgFile = new File(path);

                Glide.with(getApplicationContext())
                        .asBitmap()
                        .load(bgFile)
                        .apply(RequestOptions.skipMemoryCacheOf(true))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                        .into(new CustomTarget<Bitmap>(width, height) {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                backgroundLayout2.setBackground(new BitmapDrawable(getResources(), resource));
                            }
                            public void onLoadCleared(Drawable arg0) {
                            }
                        });


                // Removing the listener stops a reload on every later layout pass.
                backgroundLayout2.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            }
        });
        }catch(Exception e){

        }
    }

/**
 * After confirmation, deletes every stored message of this room and counts the action toward the
 * next ad.
 */
public final void confirmDeleteConversation(){
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getResources().getString(R.string.CA_DeleteConversationConfirmation))
            .setTitle(getResources().getString(R.string.CA_DeleteConversationHeader)).setCancelable(true).setPositiveButton(getResources().getString(R.string.CA_DeleteConversationYES), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            // Deletes by roomid, removing sent and unsent rows alike.
            getContentResolver().delete(
                    DataProvider.roomMessagesUri,
                    "roomid = ?",
                    new String[] { roomId });
            Toast.makeText(RoomActivityUser.this,getString(R.string.CA_ConversationDeleted), Toast.LENGTH_SHORT).show();


            callLoadAds(RoomActivityUser.this);
        }
    }).setNegativeButton(getResources().getString(R.string.CA_DeleteConversationNO), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
        }
    });
    AlertDialog alert = builder.create();

    alert.show();
}

    //Function used to pick a picture
    public final void pickPicture() {
        // Background picker; its result is handled under PICK_IMAGE_REQUEST_CODE.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.CA_PickPicture)), PICK_IMAGE_REQUEST_CODE);
    }

    /**
     * On a background thread, removes this room's rows of the listed types whose msgstatus is
     * still 0, that is, rows no successful send has marked 1.
     */
    public final void deleteUnsentMessages(){
        new Thread(new Runnable() {
            public void run() {
                // type holds MessageType ordinals as written by the send methods, so these numbers
                // select rows by enum position.
                getContentResolver().delete(
                        DataProvider.roomMessagesUri,
                        "(roomid = ? )  AND type in (1,3,5,7,9) AND msgstatus = 0 ",
                        new String[] { roomId });
            }
        }).start();
    }

    /**
     * Checks the reCAPTCHA token with the site-verify service. If 'success' is true, the user is
     * only asked to stop repeating, and the repeated message is not sent. Any other value posts a
     * device block and then finishes the screen, whatever that post returns. A parse failure also
     * finishes the screen.
     */
    public void verifyRecaptcha(final String key,final  String token) {
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setTitle(getResources().getString(R.string.verifyRecaptchaPDText));
        loadingDialog.setMessage(getResources().getString(R.string.br_DialogSendingPleaseWait));
        loadingDialog.setCancelable(false);
        loadingDialog.setIndeterminate(true);
        loadingDialog.show();
        String urlsr = "https://www.google.com/recaptcha/api/siteverify";
        StringRequest strReq = new StringRequest(1,
                urlsr, new Response.Listener < String > () {
            @Override
            public void onResponse(String response) {

                if (loadingDialog != null && loadingDialog.isShowing() ) {
                    loadingDialog.dismiss();

                }

                try {


                    JSONObject jObj = new JSONObject(response);

                    String success = jObj.getString("success");
                    // The field is compared as the string 'true'.
                    if (success.equals("true")) {
                        Toast.makeText(RoomActivityUser.this, R.string.pleaseStopRepeatMsgs, Toast.LENGTH_LONG).show();
                    }else{
                        //block perpetrator(repeating messages exceeding)
                        String urlsr = "https://chatapp.example/gcm_server_php/block_in_rc_deviceid.php";

                        StringRequest strReq42 = new StringRequest(1,
                                urlsr, new Response.Listener < String > () {

                            @Override
                            public void onResponse(String response) {

                                finish();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                //kill activity

                                finish();
                            }
                        }) {
                            @Override
                            public Map < String, String > getParams() {
                                // Posting parameters
                                Map<String, String> params = new HashMap<String, String>();
                                // The block is posted with 'Repeatingmessages' in place of a
                                // blocker email, together with this user's email, regid and device
                                // id.
                                params.put("blockeremail", "Repeatingmessages");
                                params.put("email", email);
                                params.put("regid", regId);
                                params.put("blockstatus", "1");
                                params.put("deviceid", deviceId);


                                return params;
                            }
                        };

                        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(strReq42);

                    }

                } catch (Exception e) {


                    finish();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //There was a problem
                if (loadingDialog != null && loadingDialog.isShowing() ) {
                    loadingDialog.dismiss();
                    finish();
                }
            }
        }) {
            @Override
            public Map < String, String > getParams() {

                Map<String, String> params = new HashMap<String, String>();
                // secret and response are the field names the verification service expects.
                params.put("secret", key);
                params.put("response", token);

                return params;
            }
        };


        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(strReq);
    }

/**
 * Looks up this room's blockstatus in the local blockers table. '1' shows a non-cancelable blocked
 * dialog that finishes the screen, and a missing row counts as '0'. The query is synchronous, so
 * the connecting dialog is dismissed again within this call.
 */
public final void checkIfBlocked(){
    if (connectingDialog != null && connectingDialog.isShowing() ) {
connectingDialog.dismiss();
    }
    connectingDialog = new ProgressDialog(this);
    connectingDialog.setTitle(getResources().getString(R.string.RoomLoading));
    connectingDialog.setMessage(getResources().getString(R.string.CA_waiting));
    connectingDialog.setCancelable(false);
    connectingDialog.setIndeterminate(true);
    connectingDialog.show();

    String selection = "roomid = ?";
    String blockStatus = "0";
    Cursor mCursor = getContentResolver().query(DataProvider.blockersUserRoomsUri, null, selection,new String[] { roomId },null);
    if(mCursor.moveToFirst()){
        blockStatus=mCursor.getString(mCursor.getColumnIndex("blockstatus"));
    }
    if(mCursor!=null){
        mCursor.close();
    }
    if(connectingDialog!=null){
        connectingDialog.dismiss();

    }
if(blockStatus.equals("1")){
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getResources().getString(R.string.YouAreBlockedMessage)).setTitle(getResources().getString(R.string.YouAreBlocked)).setCancelable(false).setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            finish();
        }
    });
    alertDialog = builder.create();
    alertDialog.show();




}
}

/**
 * Starts a SafetyNet reCAPTCHA check with the site key from resources, passed through
 * AppUtils.decodeKey. A non-empty token goes to verifyRecaptcha. Cancelling finishes the screen,
 * and a failure shows a timeout toast and finishes it; an empty token does nothing.
 */
public final void runRecaptchaVerification(){
    SafetyNetClient safetyNetClient = SafetyNet.getClient(this);
    Task<SafetyNetApi.RecaptchaTokenResponse> task =
            safetyNetClient.verifyWithRecaptcha(AppUtils.decodeKey(getString(R.string.recaptchaSiteKey)));
    task
            .addOnCanceledListener(this, new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    finish();
                }
            }).addOnSuccessListener(this, new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                @Override
                public void onSuccess(@NonNull SafetyNetApi.RecaptchaTokenResponse response) {
                    // Indicates communication with reCAPTCHA service was
                    // successful.
                    String userResponseToken = response.getTokenResult();
                    if (!userResponseToken.isEmpty()) {
                        // Send user response token for verification
                        verifyRecaptcha(AppUtils.decodeKey(getString(R.string.recaptchaSecrecKey)), userResponseToken);
                    }
                }

            })
            .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {


                        if (e instanceof ApiException) {
                            // An error occurred when communicating with
                            // the reCAPTCHA service.
                            ApiException apiException = (ApiException) e;
                            int  statusCode = apiException.getStatusCode();


                            Toast.makeText(RoomActivityUser.this, R.string.errortimeout, Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            // A different, unknown type of error occurred.
                            Toast.makeText(RoomActivityUser.this, R.string.errortimeout, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
            });
}

    /**
     * Loads this room's blocked members and shows them in a dialog, or an alert when there are
     * none. The reply may have text before the JSON array, so parsing starts at the first '['.
     * Example: 'ok[{...}]' parses as '[{...}]'. With no '[', indexOf returns -1, substring throws,
     * and the retry toast is shown.
     */
    public final void loadBlockedMembers(){
        // Cleared and redrawn first so the previous result is not shown while loading.
        blockedMemberList.clear();
        adapter.notifyDataSetChanged();
        membersProgressDialog = new ProgressDialog(this);
        membersProgressDialog.setTitle(getResources().getString(R.string.PD_getRoomMembers));
        membersProgressDialog.setMessage(getResources().getString(R.string.PD_getRoomMembers_PleaseWait));
        membersProgressDialog.setCancelable(false);
        membersProgressDialog.setIndeterminate(true);
        membersProgressDialog.show();
        String blockedMembersUrl="https://chatapp.example/gcm_server_php/user_getblockedmembersinroom.php?";
        StringRequest strReq = new StringRequest(Request.Method.POST, blockedMembersUrl,
                new Response.Listener < String > () {
@Override
                    public void onResponse(String response2) {


                    if (getSyncDialog(RoomActivityUser.this) !=null ) {
                        getSyncDialog(RoomActivityUser.this).dismiss();
                    }


                        String response = "";

                        try{
                        response = response2.substring(response2.indexOf("["));
                        JSONArray jsonArray=new JSONArray(response);

                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject obj = jsonArray.getJSONObject(i);
                                ChatUser blockedUser = new ChatUser();

                                // Names get the same CP1252-to-UTF-8 decoding as the room lists.
                                blockedUser.setName(new String(obj.getString("name").getBytes("CP1252"),"UTF-8"));
                                blockedUser.setGender(obj.getString("gender"));
                                blockedUser.setAge(obj.getInt("age"));
                                blockedUser.setEmail(obj.getString("email"));
                                blockedUser.setRegId(obj.getString("gcm_regid"));
                                // The blocker's name is kept in the subStatus slot of ChatUser.
                                blockedUser.setSubStatus(new String(obj.getString("blockername").getBytes("CP1252"),"UTF-8"));
                                blockedUser.setFlag("");
                                blockedUser.setAvatar(obj.getString("avatar"));
                                blockedUser.setRank(obj.getString("rank"));
                                blockedUser.setActivityLevel(obj.getString("activitylevel"));
                                blockedUser.setDeviceId(obj.getString("device_id"));
                                blockedMemberList.add(blockedUser);
                            }
                            adapter.notifyDataSetChanged();

                            // An empty list shows the no-blocked alert instead of the dialog.
                            if(blockedMemberList.size()==0||(""+blockedMemberList.size()).equals("")||TextUtils.isEmpty(""+blockedMemberList.size()))
                            {
                                getAlertHelper(RoomActivityUser.this).showAlertDialog(RoomActivityUser.this,getResources().getString(R.string.menu_blocked_users),getResources().getString(R.string.menu_blocked_users_NoBlocked),false);

                            }else {
                                final Dialog listDialog = new Dialog(RoomActivityUser.this);
                                // The list view is set as content; setupListView makes a new one
                                // for each opening.
                                listDialog.setContentView(getBlockedListView(RoomActivityUser.this));
                                listDialog.setTitle(getResources().getString(R.string.menu_blocked_users));
                                listDialog.setCancelable(true);
                                listDialog.show();

                                //Set action when member is picked
                                getBlockedListView(RoomActivityUser.this).setOnItemClickListener(

                                        new AdapterView.OnItemClickListener() {

                                            @Override
                                            public void onItemClick(AdapterView<?> adapter, View view,
                                                                    int position, long id) {

                                                // open a chat with the picked member
                                                ChatUser item = (ChatUser) adapter
                                                        .getItemAtPosition(position);
                                                // Tapping a blocked member opens a private chat. The
                                                // user's own profile is written back to myPref
                                                // first, and the member's fields go in as extras.
                                                Intent chatIntent = new Intent(RoomActivityUser.this,ChatActivityFragment.class);

                                                SharedPreferences prefs = getSharedPreferences(
                                                        "myPref", MODE_PRIVATE);
                                                // save the edits
                                                SharedPreferences.Editor ed = prefs.edit();
                                                ed.putString("nickName", nickName);
                                                ed.putString("regid", regId);
                                                ed.putString("age", age);
                                                ed.putString("gender", gender);
                                                ed.putString("email", email);
                                                ed.putString("LocLong", locLong);
                                                ed.putString("LocLat", locLat);
                                                ed.putString("avatar", avatar);
                                                ed.putString("rank", rank);
                                                ed.putString("activitylevel", activityLevel);
                                                ed.putString("deviceid", deviceId);
                                                ed.apply();

                                                chatIntent.putExtra("regid", item.getRegId());
                                                chatIntent.putExtra("name", item.getName());
                                                chatIntent.putExtra("email", item.getEmail());
                                                chatIntent.putExtra("age", ""
                                                        + item.getAge());
                                                chatIntent.putExtra("gender", item.getGender());
                                                chatIntent.putExtra("loclat", item.getLocLat());
                                                chatIntent.putExtra("loclong", item.getLocLong());
                                                chatIntent.putExtra("avatar", item.getAvatar());
                                                chatIntent.putExtra("rank", item.getRank());
                                                chatIntent.putExtra("activitylevel", item.getActivityLevel());
                                                chatIntent.putExtra("deviceid", item.getDeviceId());

                                                startActivity(chatIntent);

                                            }
                                        });
                            }

                        }catch(Exception e){
                            Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                        }



                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getSyncDialog(RoomActivityUser.this) !=null ) {
                    getSyncDialog(RoomActivityUser.this).dismiss();
                }
                Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map < String, String > getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                // Form-encoded body, matching the params from getParams.
                headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                return headers;
            }

            @Override
            public Map < String, String > getParams() {

                Map<String, String> params = new HashMap<String, String>();

                params.put("roomid", roomId);

                return params;
            }

        };

        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(strReq);
    }

    // Members
    public final void loadRoomMembers() {

        // Clear list and refresh array adapter view to fill proper data received from server
        members.clear();
        // Clears the list and redraws before loading, so old members are not shown while loading.
        // The reply is parsed from its first '['. A parse error stops at that member, so the
        // members before it remain. Example: if the third object lacks age, the first two are
        // still shown.
        memberAdapter.notifyDataSetChanged();

        // Start progress dailog to notice users wait to fetch data from internet
        membersProgressDialog = new ProgressDialog(RoomActivityUser.this);
        membersProgressDialog.setTitle(getResources().getString(R.string.PD_getRoomMembers));
        membersProgressDialog.setMessage(getResources().getString(R.string.PD_getRoomMembers_PleaseWait));
        membersProgressDialog.setCancelable(false);
        membersProgressDialog.setIndeterminate(true);
        membersProgressDialog.show();

        // Init room members storing server path
        String url = "https://ar.roomchat-backend.example/gcm_server_php/user_getmembersinroompost.php?";

        RequestQueue requestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if (getSyncDialog(RoomActivityUser.this) != null) {
                    getSyncDialog(RoomActivityUser.this).dismiss();
                }
                try {
                    String jsonString = response.substring(response.indexOf("["));

                    JSONArray jsonArray = new JSONArray(jsonString);

                    for (int u = 0; u < jsonArray.length(); u++) {

                        JSONObject receivedMessage = jsonArray.getJSONObject(u);

                        ChatUser userStatus = new ChatUser();
                        // Same CP1252-to-UTF-8 decoding of the name.
                        userStatus.setName(new String((receivedMessage.getString("name")).getBytes("CP1252"), "UTF-8"));
                        userStatus.setGender(receivedMessage.getString("gender"));
                        userStatus.setAge(receivedMessage.getInt("age"));
                        userStatus.setEmail(receivedMessage.getString("email"));
                        userStatus.setRegId(receivedMessage.getString("gcm_regid"));
                        userStatus.setFlag("");
                        userStatus.setAvatar(receivedMessage.getString("avatar"));
                        userStatus.setRank(receivedMessage.getString("rank"));
                        userStatus.setActivityLevel(receivedMessage.getString("activitylevel"));
                        userStatus.setDeviceId(receivedMessage.getString("device_id"));
                        members.add(userStatus);
                    }

                } catch (Exception e) {

                }

                try {
                    // The adapter is told once after parsing, so all new rows appear together.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getSyncDialog(RoomActivityUser.this) != null) {
                                getSyncDialog(RoomActivityUser.this).dismiss();
                            }
                            // Set members data in ArrayAdapter
                            memberAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {

                }
                try {

                    // A non-empty list opens the picker dialog; an empty one shows the no-members
                    // alert.
                    if (members.size() != 0 && !("" + members.size()).equals("") && !TextUtils.isEmpty("" + members.size())) {
                        // Make dialog to get and show list of room members
                        final Dialog roomData = new Dialog(RoomActivityUser.this);
                        roomData.setContentView(getMembersListView(RoomActivityUser.this));
                        roomData.setTitle(getResources().getString(R.string.SelectMember));
                        roomData.setCancelable(true);
                        roomData.show();

                        // Open a private chat with the selected member
                        getMembersListView(RoomActivityUser.this).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                ChatUser clickedUser = (ChatUser) parent.getItemAtPosition(position);
                                // Picking a member opens a private chat with them, after the
                                // user's own profile is written back to myPref.
                                Intent settingsIntent = new Intent(RoomActivityUser.this, ChatActivityFragment.class);
                                SharedPreferences.Editor editor = getSharedPreferences("myPref", MODE_PRIVATE).edit();
                                editor.putString("nickName", nickName);
                                editor.putString("regid", regId);
                                editor.putString("age", age);
                                editor.putString("gender", gender);
                                editor.putString("email", email);
                                editor.putString("LocLong", locLong);
                                editor.putString("LocLat", locLat);
                                editor.putString("avatar", avatar);
                                editor.putString("rank", rank);
                                editor.putString("activitylevel", activityLevel);
                                editor.putString("deviceid", deviceId);
                                editor.apply();
                                settingsIntent.putExtra("regid", clickedUser.getRegId());
                                settingsIntent.putExtra("name", clickedUser.getName());
                                settingsIntent.putExtra("email", clickedUser.getEmail());
                                settingsIntent.putExtra("age", "" + clickedUser.getAge());
                                settingsIntent.putExtra("gender", clickedUser.getGender());
                                settingsIntent.putExtra("loclat", clickedUser.getLocLat());
                                settingsIntent.putExtra("loclong", clickedUser.getLocLong());
                                settingsIntent.putExtra("avatar", clickedUser.getAvatar());
                                settingsIntent.putExtra("rank", clickedUser.getRank());
                                settingsIntent.putExtra("activitylevel", clickedUser.getActivityLevel());
                                settingsIntent.putExtra("deviceid", clickedUser.getDeviceId());

                                startActivity(settingsIntent);
                            }
                        });
                    } else {
                        getAlertHelper(RoomActivityUser.this).showAlertDialog(RoomActivityUser.this, getResources().getString(R.string.Alrt_NoMembersError), getResources().getString(R.string.Alrt_NoMembersErrorMessage), Boolean.FALSE);
                    }
                } catch (Exception e) {
                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getSyncDialog(RoomActivityUser.this) != null) {
                    getSyncDialog(RoomActivityUser.this).dismiss();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A network error shows the same no-members alert as an empty list.
                        getAlertHelper(RoomActivityUser.this).showAlertDialog(RoomActivityUser.this, getResources().getString(R.string.Alrt_NoMembersError), getResources().getString(R.string.Alrt_NoMembersErrorMessage), Boolean.FALSE);
                    }
                });
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                // Posting params to the members url
                Map<String, String> params = new HashMap<>();
                // Posts the user's email together with the room id.
                params.put("email", email);
                params.put("roomid", roomId);

                return params;
            }
        };
        requestQueue.add(strReq);
    }

    // Admins
    public final void loadRoomAdmins() {
        // Clear list and refresh array adapter view to fill proper data received from server
        admins.clear();
        // Same load-and-show steps as loadRoomMembers, applied to admins, with the admin progress
        // dialog and the no-admins alert.
        adminAdapter.notifyDataSetChanged();

        // Start progress dailog to notice users wait to fetch data from internet
        adminsProgressDialog = new ProgressDialog(RoomActivityUser.this);
        adminsProgressDialog.setTitle(getResources().getString(R.string.PD_getRoomAdmins));
        adminsProgressDialog.setMessage(getResources().getString(R.string.PD_getRoomMembers_PleaseWait));
        adminsProgressDialog.setCancelable(false);
        adminsProgressDialog.setIndeterminate(true);
        adminsProgressDialog.show();

        // Init room admin storing server path
        String url = "https://ar.roomchat-backend.example/gcm_server_php/get_user_room_admins_post.php";

        RequestQueue requestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if (adminsProgressDialog != null) {
                    adminsProgressDialog.dismiss();
                }
                try {
                    String jsonString = response.substring(response.indexOf("["));

                    JSONArray jsonArray = new JSONArray(jsonString);

                    for (int u = 0; u < jsonArray.length(); u++) {

                        JSONObject receivedMessage = jsonArray.getJSONObject(u);

                        ChatUser userStatus = new ChatUser();
                        userStatus.setName(new String((receivedMessage.getString("name")).getBytes("CP1252"), "UTF-8"));
                        userStatus.setGender(receivedMessage.getString("gender"));
                        userStatus.setAge(receivedMessage.getInt("age"));
                        userStatus.setEmail(receivedMessage.getString("email"));
                        userStatus.setRegId(receivedMessage.getString("gcm_regid"));
                        userStatus.setFlag("");
                        userStatus.setAvatar(receivedMessage.getString("avatar"));
                        userStatus.setRank(receivedMessage.getString("rank"));
                        userStatus.setActivityLevel(receivedMessage.getString("activitylevel"));
                        userStatus.setDeviceId(receivedMessage.getString("device_id"));
                        admins.add(userStatus);
                    }

                } catch (Exception e) {

                }

                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (adminsProgressDialog != null) {
                                adminsProgressDialog.dismiss();
                            }
                            // Set admins data in ArrayAdapter
                            adminAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {

                }

                try {

                    // A non-empty list opens the admin picker; an empty one shows the no-admins
                    // alert.
                    if (admins.size() != 0 && !("" + admins.size()).equals("") && !TextUtils.isEmpty("" + admins.size())) {
                        // Make dialog to get and show list of group admins
                        final Dialog roomData = new Dialog(RoomActivityUser.this);
                        roomData.setContentView(getListView(RoomActivityUser.this));
                        roomData.setTitle(getResources().getString(R.string.SelectAdmin));
                        roomData.setCancelable(true);
                        roomData.show();

                        // Open a private chat with the selected admin, unless it is the current user
                        getListView(RoomActivityUser.this).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                ChatUser myStatus = (ChatUser) parent.getItemAtPosition(position);
                                // Tapping your own entry does nothing.
                                if (!myStatus.getEmail().equals(email)) {
                                    Intent settingsIntent = new Intent(RoomActivityUser.this, ChatActivityFragment.class);
                                    SharedPreferences.Editor editor = getSharedPreferences("myPref", MODE_PRIVATE).edit();
                                    editor.putString("nickName", nickName);
                                    editor.putString("regid", regId);
                                    editor.putString("age", age);
                                    editor.putString("gender", gender);
                                    editor.putString("email", email);
                                    editor.putString("LocLong", locLong);
                                    editor.putString("LocLat", locLat);
                                    editor.putString("avatar", avatar);
                                    editor.putString("rank", rank);
                                    editor.putString("activitylevel", activityLevel);
                                    editor.putString("deviceid", deviceId);
                                    editor.apply();
                                    settingsIntent.putExtra("regid", myStatus.getRegId());
                                    settingsIntent.putExtra("name", myStatus.getName());
                                    settingsIntent.putExtra("email", myStatus.getEmail());
                                    settingsIntent.putExtra("age", "" + myStatus.getAge());
                                    settingsIntent.putExtra("gender", myStatus.getGender());
                                    settingsIntent.putExtra("loclat", myStatus.getLocLat());
                                    settingsIntent.putExtra("loclong", myStatus.getLocLong());
                                    settingsIntent.putExtra("avatar", myStatus.getAvatar());
                                    settingsIntent.putExtra("rank", myStatus.getRank());
                                    settingsIntent.putExtra("activitylevel", myStatus.getActivityLevel());
                                    settingsIntent.putExtra("deviceid", myStatus.getDeviceId());

                                    startActivity(settingsIntent);
                                }
                            }
                        });
                    } else {
                        getAlertHelper(RoomActivityUser.this).showAlertDialog(RoomActivityUser.this, getResources().getString(R.string.Alrt_NoAdminsError), getResources().getString(R.string.Alrt_NoAdminsErrorMessage), Boolean.FALSE);
                    }
                } catch (Exception e) {

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (adminsProgressDialog != null) {
                    adminsProgressDialog.dismiss();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAlertHelper(RoomActivityUser.this).showAlertDialog(RoomActivityUser.this, getResources().getString(R.string.Alrt_NoAdminsError), getResources().getString(R.string.Alrt_NoAdminsErrorMessage), Boolean.FALSE);
                    }
                });
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                // Posting params to the admins url
                Map<String, String> params = new HashMap<>();
                // Only the room id is posted.
                params.put("roomid", roomId);

                return params;
            }
        };
        requestQueue.add(strReq);
    }

    // Verify purchase on the server and add the purchased credits
    public final void verifyPurchase(final Purchase purchase) {

        // Define vars
        String url = "https://ar.roomchat-backend.example/gcm_server_php/verifyNew.php";

        // Posts the purchase JSON and signature to the verify endpoint. The reply is read from its
        // first '[', and its first object gives status and purchaserToken.
        RequestQueue requestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();

        final Request<String> strReq = new StringRequest(1,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Start as failed; only a fully parsed reply can change these.
                String mStatus = "fail";
                String purchaserTokenResponce = " ";
                String purchaserTokenBack = " ";
                try {
                    String jsonString = response.substring(response.indexOf("["));

                    JSONArray jsonArray = new JSONArray(jsonString);

                    JSONObject receivedMessage = jsonArray.getJSONObject(0);

                    mStatus = receivedMessage.getString("status");

                    purchaserTokenResponce = receivedMessage.getString("purchaserToken");
                    // The original JSON is kept to send along with the credit request.
                    purchaserTokenBack = purchase.getOriginalJson();
                } catch (Exception e) {
                    mStatus = "fail";
                    purchaserTokenResponce = " ";
                    purchaserTokenBack = " ";
                }

                // Check verification status to continue process
                if (!callIsPurchased(RoomActivityUser.this, purchase)) {
                    mStatus = "fail";
                }

                // Credit is added only when status is 'success', the returned token equals the
                // purchase token, and the state is PURCHASED. Example: credit_ten_roomimages_en
                // adds 10 of no_of_images_room.
                if (mStatus.equals("success") && purchaserTokenResponce.equals(purchase.getPurchaseToken())) {
                    // A verified purchase with an id outside these six adds nothing and shows no
                    // message, apart from the banner call below.
                    if (purchase.getSkus().get(0).equals("credit_five_roomaudio_en")) {
                        callPostToRoom(RoomActivityUser.this, 5, "no_of_audio_room", purchaserTokenBack, getResources().getString(R.string.success_add_Five_RoomAudio_dialog));
                    } else if (purchase.getSkus().get(0).equals("credit_ten_roomaudio_en")) {
                        callPostToRoom(RoomActivityUser.this, 10, "no_of_audio_room", purchaserTokenBack, getResources().getString(R.string.success_add_ten_RoomAudio_dialog));
                    } else if (purchase.getSkus().get(0).equals("credit_fifteen_roomaudio_en")) {
                        callPostToRoom(RoomActivityUser.this, 15, "no_of_audio_room", purchaserTokenBack, getResources().getString(R.string.success_add_fifteen_RoomAudio_dialog));
                    } else if (purchase.getSkus().get(0).equals("credit_five_roomimages_en")) {
                        callPostToRoom(RoomActivityUser.this, 5, "no_of_images_room", purchaserTokenBack, getResources().getString(R.string.success_add_Five_RoomImage_dialog));
                    } else if (purchase.getSkus().get(0).equals("credit_ten_roomimages_en")) {
                        callPostToRoom(RoomActivityUser.this, 10, "no_of_images_room", purchaserTokenBack, getResources().getString(R.string.success_add_ten_RoomImage_dialog));
                    } else if (purchase.getSkus().get(0).equals("credit_fifteen_roomimages_en")) {
                        callPostToRoom(RoomActivityUser.this, 15, "no_of_images_room", purchaserTokenBack, getResources().getString(R.string.success_add_fifteen_RoomImage_dialog));
                    }
                } else {
                    callShowBanner(RoomActivityUser.this);
                    Toast.makeText(RoomActivityUser.this, R.string.Alrt_IabBilling_Setup_Failed, Toast.LENGTH_LONG).show();
                }
                // Runs on both outcomes. On failure it follows the call above, and this second
                // call finds the dialog already cleared.
                callShowBanner(RoomActivityUser.this);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callShowBanner(RoomActivityUser.this);
                Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
            }
        }) {


            @Override
            public Map<String, String> getParams() {
                // Posting purchase data and signature for verification
                Map<String, String> params = new HashMap<>();
                // The server receives the purchase data and its signature.
                params.put("myResponseData", purchase.getOriginalJson());
                params.put("mySignature", purchase.getSignature());

                return params;
            }
        };

        //Set a retry policy in case of slow connection
        strReq.setRetryPolicy(new DefaultRetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1.0f));
        strReq.setShouldCache(false);
        requestQueue.add(strReq);
    }

    // Consume a purchased credit item so it can be bought again
    public final void consumeCreditPurchase(final Purchase purchase) {
        // Called for each purchase from the billing listener. Credit products are consumed and
        // then verified. Without a client, a failure toast is shown and the purchase dialog is
        // closed.
        if (billingClient == null) {
            Toast.makeText(RoomActivityUser.this, R.string.Alrt_IabBilling_Setup_Failed, Toast.LENGTH_LONG).show();
            dismissLoadingDialog();
            return;
        }
        // Only the first product id is checked; a product outside creditProductIds is neither
        // consumed nor credited.
        if (Arrays.asList(creditProductIds).contains(purchase.getSkus().get(0))) {
            try {
                ConsumeParams params = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String outToken) {
                        // Verification and crediting run only after Play confirms the consume with
                        // code 0.
                        if (billingResult.getResponseCode() == 0) {
                            callConsumePurchase(RoomActivityUser.this, purchase);
                        }
                    }
                };

                billingClient.consumeAsync(params, listener);
            } catch (Exception e) {
                dismissLoadingDialog();
                showError(getString(R.string.plzRestartTheApp));
            }
        }
    }

    /**
     * Ends reply mode: clears the flag and hides the reply frame.
     */
    public final void hideLoading() {
        isLoading = false;
        adContainer.setVisibility(View.GONE);
    }

    // Show a connection error and close the screen on OK
    public final void showConnectionError(String message) {
        // Non-cancelable, so OK is the only way out, and it finishes the screen.
        AlertDialog.Builder connectionAlertBuilder = new AlertDialog.Builder(RoomActivityUser.this, R.style.MyDialogTheme);
        connectionAlertBuilder.setMessage(message)
                .setTitle(getResources().getString(R.string.Alrt_ConnectionError_Header))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.OK),

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                RoomActivityUser.this.finish();
                            }
                        }
                );
        AlertDialog alert = connectionAlertBuilder.create();
        alert.show();
    }

    /**
     * Creates the billing client with the purchase listener and connects it; when setup succeeds,
     * owned credit purchases are restored. In the listener, code 0 with a purchase list handles
     * each purchase. Any other result, including 1 (user cancelled), closes the purchase dialog
     * with a not-done toast.
     */
    public final void queryPurchases() {

        billingClient = BillingClient.newBuilder(RoomActivityUser.this).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == 0 && purchases != null) {
                    // process each purchase
                    for (Purchase purchase : purchases) {
                        callHandlePurchase(RoomActivityUser.this, purchase);
                    }
                } else if (billingResult.getResponseCode() == 1) {
                    // Handle cancellation
                    callShowBanner(RoomActivityUser.this);
                    Toast.makeText(RoomActivityUser.this, R.string.purchaseNotDone, Toast.LENGTH_SHORT).show();
                } else {
                    // Handle error/failure
                    callShowBanner(RoomActivityUser.this);
                    Toast.makeText(RoomActivityUser.this, R.string.purchaseNotDone, Toast.LENGTH_SHORT).show();
                }
            }
        }).enablePendingPurchases().build();

        // Connect only when the client is not ready yet
        if (!billingClient.isReady()) {
            // A freshly built client is not ready, so this connects it; a disconnect is not
            // retried here.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == 0) {
                        // Handle successful acknowledgment
                        callRestorePurchases(RoomActivityUser.this);

                    }
                }
                @Override
                public void onBillingServiceDisconnected() {

                }
            });

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Image message pick. The chosen image is copied to a file, and files over 1 MiB are
        // refused with an offer to pick again. Example: a 1,048,576-byte file is sent; a
        // 1,048,577-byte file shows the warning.
        if (requestCode == ALT_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                // If the copy returns null, new File(null) throws and the error toast is shown.
                String realPath = AppUtils.copyUriToFile(this, data.getData(), 0, "RC_Room_OutImage");
                try {
                    File fileToCheck = new File(realPath);
                    if (fileToCheck.length() > 1024 * 1024) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getResources().getString(R.string.MaxImageSizeWarning))
                                .setTitle(getResources().getString(R.string.MaxImageSizeWarningHeader))
                                .setCancelable(true)
                                .setPositiveButton(getResources().getString(R.string.ChooseAnotherImage), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_PICK,
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        intent.setType("image/*");
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        // The retry uses the same request code, so its result
                                        // returns to this branch.
                                        startActivityForResult(Intent.createChooser(intent,
                                                getResources().getString(R.string.CA_PickPicture)),
                                                RoomActivityUser.getDefaultRequestCode());
                                    }})
                                .setNegativeButton(getResources().getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } else {

                        sendImageMessage(realPath);
                    }
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.ErrorUploadImage), Toast.LENGTH_LONG).show();
                }
            }


        }
        else if (requestCode == PICK_IMAGE_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                // Background pick. The copied path is saved under RC_URA_BG_Image in
                // myBackgroundsSP, where applyChatBackground finds it on later openings, and it is
                // applied now.
                String realPath = AppUtils.copyUriToFile(this, data.getData(), 0, "RC_URA_BG_Image");

                SharedPreferences savedBackgroundsPrefs = getSharedPreferences("myBackgroundsSP", MODE_PRIVATE);
                SharedPreferences.Editor editor = savedBackgroundsPrefs.edit();
                editor.putString("RC_URA_BG_Image", realPath);
                editor.apply();
                loadBackgroundImage(realPath);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open emoji popup first; only the next Back leaves the screen.
        if (emojiPopup != null && emojiPopup.isShowing()) {
            emojiPopup.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {

        // Routes the four buttons: send, emoji picker, image (credit check first) and audio
        // (credit check first).
        switch (view.getId()) {
            case R.id.send_btn_fr_room_user:
                sendRoomMessage(messageInput.getText().toString());
                // The box is cleared right after the call, whether or not the text was sent.
                messageInput.setText(null);
                break;
            case R.id.send_emo_btn_fr_userroom:
                // Want to show Emojis
                showEmojiPicker();
                break;
            case R.id.send_image_btn_fr_room_user:
                // Image sending passes the loaded-lists, permission, Play build and credit checks
                // first.
                checkImageCredit();

                break;

            case R.id.send_Audio_btn_fr_RAU:
                // Recording begins only when the server reports audio credit.
                fetchAudioCredits();

                break;
            default:

                break;
        }

    }

    /**
     * Handles menuBlock and menuRemove from the members list, using the members row at the
     * long-pressed position. The local regId and deviceId hide the fields, so regid and
     * blockeddevice carry the member's values while blockeremail carries this user's email.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get Values from the clicked item and work with it
        String memberEmail;
        String memberName;
        String regId;
        String deviceId;
        switch (item.getItemId()) {
            case R.id.menuBlock:
                try {
                    AdapterView.AdapterContextMenuInfo memberInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                    memberEmail = members.get(memberInfo.position).getEmail();
                    memberName = members.get(memberInfo.position).getName();
                    regId = members.get(memberInfo.position).getRegId();
                    deviceId = members.get(memberInfo.position).getDeviceId();

                    //call Server
                    RequestQueue mRequestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
                    //Add Loading Dialog
                    blockProgressDialog = new ProgressDialog(RoomActivityUser.this);
                    blockProgressDialog.setTitle(R.string.blockingnow);
                    blockProgressDialog.setMessage(getString(R.string.br_DialogSendingPleaseWait));
                    blockProgressDialog.setCancelable(true);
                    blockProgressDialog.setIndeterminate(true);
                    blockProgressDialog.show();
                    String urlServer = "https://api.chatrooms.example/gcm_server_php/user_block_member_dev.php";

                    StringRequest postRequest = new StringRequest(Request.Method.POST, urlServer,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    if (blockProgressDialog != null) {
                                        blockProgressDialog.dismiss();
                                    }

                                    try {
                                        JSONObject mainChatJson = new JSONObject(response);
                                        JSONObject mainResJson = mainChatJson.getJSONObject("blockStatus");
                                        String responseStatus = mainResJson.getString("qstatus");
                                        // A block is confirmed by blockStatus.qstatus 'success',
                                        // and the notice is then sent to the room through
                                        // sendRoomMessage.
                                        if (responseStatus.equals("success")) {
                                            //blocked successfully.
                                            callSendMessage(RoomActivityUser.this, "(" + memberName + ") " + getString(R.string.blockMember));
                                            Toast.makeText(RoomActivityUser.this,
                                                    getString(R.string.blockDoneUserRoom) + " " + memberName,
                                                    Toast.LENGTH_LONG).show();

                                        } else {
                                            //error
                                            Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                        }

                                    } catch (Exception ex) {
                                        //json response error
                                        Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                    }


                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // error
                                    if (blockProgressDialog != null) {
                                        blockProgressDialog.dismiss();
                                    }
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                }
                            }
                    ) {
                        @Override
                        public Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("email", memberEmail);
                            params.put("roomid", roomId);
                            params.put("regid", regId);
                            params.put("roomownername", nickName);
                            params.put("roomname", roomName);
                            params.put("blockstatus", "1");
                            params.put("blockeremail", email);
                            params.put("blockeddevice", deviceId);
                            return params;
                        }
                    };
                    // Add the request to the queue
                    mRequestQueue.add(postRequest);
                } catch (Exception ex) {
                }
                // Returns true whatever the request outcome, so the menu counts as handled.
                return true;
            case R.id.menuRemove:
                try {
                    AdapterView.AdapterContextMenuInfo memberInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                    memberEmail = members.get(memberInfo.position).getEmail();
                    memberName = members.get(memberInfo.position).getName();
                    regId = members.get(memberInfo.position).getRegId();

                    //Add Loading Dialog
                    kickProgressDialog = new ProgressDialog(RoomActivityUser.this);
                    kickProgressDialog.setTitle(R.string.kickFromRoom);
                    kickProgressDialog.setMessage(getString(R.string.br_DialogSendingPleaseWait));
                    kickProgressDialog.setCancelable(true);
                    kickProgressDialog.setIndeterminate(true);
                    kickProgressDialog.show();
                    //call Server
                    RequestQueue mRequestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
                    String urlServer = "https://api.chatrooms.example/gcm_server_php/user_kick_member.php";

                    StringRequest postRequest = new StringRequest(Request.Method.POST, urlServer,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    if (kickProgressDialog != null) {
                                        if (kickProgressDialog.isShowing()) {
                                            kickProgressDialog.dismiss();
                                        }
                                    }

                                    try {
                                        JSONObject mainChatJson = new JSONObject(response);
                                        JSONObject mainResJson = mainChatJson.getJSONObject("kickmember");
                                        String responseStatus = mainResJson.getString("qstatus");
                                        // A kick is confirmed by kickmember.qstatus 'success';
                                        // only a room notice follows, with no toast.
                                        if (responseStatus.equals("success")) {
                                            //removed successfully.
                                            callSendMessage(RoomActivityUser.this, "(" + memberName + ") " + getString(R.string.removeMember));

                                        } else {
                                            //error
                                            Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                        }

                                    } catch (Exception ex) {
                                        //json response error
                                        Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                    }


                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // error
                                    if (kickProgressDialog != null) {
                                        if (kickProgressDialog.isShowing()) {
                                            kickProgressDialog.dismiss();
                                        }
                                    }
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                }
                            }
                    ) {
                        @Override
                        public Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("email", memberEmail);
                            params.put("roomid", roomId);
                            params.put("regid", regId);
                            params.put("roomownername", nickName);
                            params.put("roomname", roomName);
                            return params;
                        }
                    };
                    // Add the request to the queue
                    mRequestQueue.add(postRequest);

                } catch (Exception ex) {
                }


                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the screen in a fixed order: layout and intent extras, ads, toolbar and views, reply
     * frame and emoji popup, sizes, room info from cache or server, user profile, receivers,
     * removal of unsent rows, background, billing, switch, emote counter reset, first-launch
     * policy and Play build check. Volley answers arrive on the main thread after this returns, so
     * their handlers see the profile loaded later in this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_user);
        context = this; // Set Context

        connectivityChecker = new RoomManager(this);
        roomId = getIntent().getStringExtra("roomid");
        roomName = getIntent().getStringExtra("roomname");
        // Member count from the launching screen; it is replaced below if the cached row has one.
        emojiText = getIntent().getStringExtra("roommembers");

        try {
            // A missing extra becomes ' ', so later equals checks need no null test.
            entitySource = getIntent().getStringExtra("intitysouce");
            if (entitySource == null) {
                entitySource = " ";
            }

        } catch (Exception ex) {
            entitySource = " ";
        }
        // Initialisation is asynchronous; ads are loaded only when the noads subscription flag is
        // false.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                prefs = getSharedPreferences("myCurrentSubscriptions", MODE_PRIVATE);
                if (!prefs.getBoolean("noads", false)) {
                    loadAdConsent();
                }


            }

        });
        versionCode = AppUtils.getVersionCode(this);


        // Set ToolBar for the activity
        Toolbar toolbar = findViewById(R.id.toolbarRoomActivityUser);
        // The toolbar becomes the action bar that updateActionBar fills.
        setSupportActionBar(toolbar);

        ImageView sendBtn = findViewById(R.id.send_btn_fr_room_user);
        ImageView sendImageImage = findViewById(R.id.send_image_btn_fr_room_user);
        Button emojiBtn = findViewById(R.id.send_emo_btn_fr_userroom);
        autoScrollSwitch = findViewById(R.id.autoScrollSwitch_UR);
        audioCreditTextView = findViewById(R.id.newMsgsDownPrmpt_URA);
        creditInfoText = findViewById(R.id.textView_youHaveCredit_RI_RAU);
        creditActivityText = findViewById(R.id.textView_youHaveCredit_RA_RAU);
        ImageView sendAudioBtn = findViewById(R.id.send_Audio_btn_fr_RAU);

        LinearLayout editLayout = findViewById(R.id.ll_edit_text);
        adContainer = findViewById(R.id.replyFrameLayout);


        messageView = findViewById(R.id.textSenderName);
        replySenderTextView = findViewById(R.id.textSenderText);
        avatarView = findViewById(R.id.hideMedia);

        // Keep the reply frame as wide as the edit area and aligned to the parent's end
        editLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Replacing the params drops any earlier rules, so the alignment rules are added
                // afterwards. This runs on every layout pass, which keeps the width in step with
                // the edit area. Only a new width is set, since setting params asks for another pass.
                if (adContainer.getLayoutParams().width == editLayout.getWidth()) return;
                adContainer.setLayoutParams(new RelativeLayout.LayoutParams(editLayout.getWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));

                RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) adContainer.getLayoutParams();
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                adContainer.setLayoutParams(relativeLayoutParams);
            }
        });

        avatarView = findViewById(R.id.hideMedia);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the hide control leaves reply mode.
                setBillingReady(RoomActivityUser.this, false);

                adContainer.setVisibility(View.GONE);
            }
        });

        // The four send buttons share this activity's onClick.
        sendBtn.setOnClickListener(this);
        sendImageImage.setOnClickListener(this);
        emojiBtn.setOnClickListener(this);
        sendAudioBtn.setOnClickListener(this);

        //-----------
        messageInput = findViewById(R.id.msg_edit_fr_room_user);
        backgroundLayout = findViewById(R.id.userroomActivityBackgroundLinearLayout);
        emojiButton = findViewById(R.id.emoji_btn);
        initEmojiPopup();

        // The emoji button toggles the popup open or closed.
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getEmojiPopup(RoomActivityUser.this).toggle();
            }
        });


        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(false);

        // Setup ImageSize
        iconSize = AppUtils.dpToPx(250, this);
        longMessageLimit = AppUtils.dpToPx(500, this);

        try {
            // Screen width
            int screenWidth;
            // On API 30 and later, the usable width is the window bounds minus the system bar
            // insets; older versions read the display width in pixels. Example: 1080 px gives
            // iconSize 540 and longMessageLimit 756.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
                Insets insets = windowMetrics.getWindowInsets()
                        .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                Rect bounds = windowMetrics.getBounds();
                screenWidth = bounds.width() - insets.left - insets.right;
            } else {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                Display display = getWindowManager().getDefaultDisplay();
                display.getMetrics(displayMetrics);
                screenWidth = displayMetrics.widthPixels;
            }

            // A width of zero keeps the dp defaults.
            if (screenWidth > 0) {
                iconSize = (int) (screenWidth * 0.5f);
                longMessageLimit = (int) (screenWidth * 0.7f);
            }
        } catch (Exception ex) {
        }

        // 100dp default, replaced below by 90% of the action bar height when the attribute
        // resolves.
        imageSize = AppUtils.dpToPx(100, this);

        // Get toolbar height
        try {
            TypedValue typedValue = new TypedValue();
            // Example: actionBarSize 56dp at density 3 is 168 px, so imageSize becomes 151.
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                int actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
                imageSize = (int) (actionBarHeight * 0.9f);

            }
        } catch (Exception ex) {
        }


        // ------------------------------------------------------------------------------------------------
        try {
            String whereClause = "roomid=?";
            Cursor cursor = getContentResolver().query(DataProvider.userRoomInfoUri, null, whereClause, new String[]{String.valueOf(roomId)}, null);

            // With no cached row, everything is fetched without a dialog. With a cached row, it is
            // shown now and only the lists are reloaded.
            if (!cursor.moveToFirst()) {
                // Cursor is empty
                refreshRoomInfo(false);
            } else {
                iconPath = cursor.getString(cursor.getColumnIndex("iconpath"));
                roomDesc = cursor.getString(cursor.getColumnIndex("roomdesc"));

                cursor.getString(cursor.getColumnIndex("owneremail"));
                try {
                    emojiText = cursor.getString(cursor.getColumnIndex("urnofmem"));
                } catch (Exception e) {
                    emojiText = "";
                }
                try {
                    this.ownerName = cursor.getString(cursor.getColumnIndex("urownername"));
                } catch (Exception e) {
                    this.ownerName = "";
                }

                updateActionBar();
                loadRoomInitials();
            }
            cursor.close();
        } catch (Exception ex) {
            // Error
        }


        // Fills the profile fields that every send and request reads.
        loadUserPreferences();

        // The receivers stay registered until onDestroy.
        registerRoomReceivers();

        // Clears rows left unmarked by earlier sends before this session sends anything.
        deleteUnsentMessages();

        // Restores a saved background, or the default color.
        applyChatBackground();

        // Connects billing and restores owned credit purchases.
        queryPurchases();

        setSwitchListener();

        // Starts this session with an emote repeat count of zero.
        clearEmoCounter();

        showPolicyOnFirstLaunch();

        // Runs last, so a non-Play build still sets up the screen before the error dialog closes
        // it.
        checkPlayStoreVersion();


    }

    /**
     * Builds the long-press menu for the pressed list, told apart by the id each list was given
     * when built. Only lists registered by setupMembersList, setupListView or initListView reach
     * this method. Each item listener reads its row from AdapterContextMenuInfo.position and posts
     * the action to the server.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == this.membersListViewId) {
            // Users whose email is in supervisorEmails get the three-item menu. Everyone else falls
            // through to admin_members_menu with kick and block only. supervisorEmails must be set
            // before any long press, because this check sits outside every try.
            if (this.supervisorEmails.contains(this.email)) {
                getMenuInflater().inflate(R.menu.assign_member_menu, menu);
                menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem si) {
                        try {
                            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) si.getMenuInfo();
                            // Positions index members, the rows of the list that was long-pressed.
                            final String selectedMemberEmail = RoomActivityUser.this.members.get(info.position).getEmail();
                            final String memberName = RoomActivityUser.this.members.get(info.position).getName();
                            final String memberRegId = RoomActivityUser.this.members.get(info.position).getRegId();
                            RoomActivityUser.this.kickProgressDialog = new ProgressDialog(RoomActivityUser.this);
                            RoomActivityUser.this.kickProgressDialog.setTitle(R.string.kickFromRoom);
                            RoomActivityUser.this.kickProgressDialog.setMessage(RoomActivityUser.this.getString(R.string.br_DialogSendingPleaseWait));
                            RoomActivityUser.this.kickProgressDialog.setCancelable(true);
                            RoomActivityUser.this.kickProgressDialog.setIndeterminate(true);
                            RoomActivityUser.this.kickProgressDialog.show();
                            // Kick: posts the member's email and regid together with this room and
                            // this user's nickname as roomownername.
                            NetworkSingleton.getInstance(RoomActivityUser.this.getApplicationContext()).getRequestQueue().add(new StringRequest(Request.Method.POST, "https://api.chat-rooms.example/gcm_server_php/user_kick_member.php", new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // The kick dialog is closed only if it is still showing.
                                    if (RoomActivityUser.this.kickProgressDialog != null && RoomActivityUser.this.kickProgressDialog.isShowing()) {
                                        RoomActivityUser.this.kickProgressDialog.dismiss();
                                    }
                                    try {
                                        JSONObject object = new JSONObject(response);
                                        if (object.getJSONObject("kickmember").getString("qstatus").equals("success")) {
                                            RoomActivityUser.callSendMessage(RoomActivityUser.this, "(" + memberName + ") " + RoomActivityUser.this.getString(R.string.removeMember));
                                            // Toast duration 1 is LENGTH_LONG and 0 is
                                            // LENGTH_SHORT.
                                            Toast.makeText(RoomActivityUser.this, RoomActivityUser.this.getString(R.string.kickDoneUserRoom) + " " + memberName, 1).show();
                                            return;
                                        }
                                        Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                    } catch (Exception e) {
                                        Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (RoomActivityUser.this.kickProgressDialog != null && RoomActivityUser.this.kickProgressDialog.isShowing()) {
                                        RoomActivityUser.this.kickProgressDialog.dismiss();
                                    }
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                }
                            }) {
                                @Override
                                public Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("email", selectedMemberEmail);
                                    params.put("roomid", RoomActivityUser.this.roomId);
                                    params.put("regid", memberRegId);
                                    params.put("roomownername", RoomActivityUser.this.nickName);
                                    params.put("roomname", RoomActivityUser.this.roomName);
                                    return params;
                                }
                            });
                        } catch (Exception e) {
                        }
                        return false;
                    }
                });
                menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem si) {
                        try {
                            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) si.getMenuInfo();
                            final String selectedMemberEmail = RoomActivityUser.this.members.get(info.position).getEmail();
                            final String memberName = RoomActivityUser.this.members.get(info.position).getName();
                            final String memberRegId = RoomActivityUser.this.members.get(info.position).getRegId();
                            final String memberDeviceId = RoomActivityUser.this.members.get(info.position).getDeviceId();
                            RoomActivityUser.this.blockProgressDialog = new ProgressDialog(RoomActivityUser.this);
                            RoomActivityUser.this.blockProgressDialog.setTitle(R.string.blockingnow);
                            RoomActivityUser.this.blockProgressDialog.setMessage(RoomActivityUser.this.getString(R.string.br_DialogSendingPleaseWait));
                            RoomActivityUser.this.blockProgressDialog.setCancelable(true);
                            RoomActivityUser.this.blockProgressDialog.setIndeterminate(true);
                            RoomActivityUser.this.blockProgressDialog.show();
                            // Block: the same fields as kick, plus blockstatus '1', this user's
                            // email as blockeremail and the member's device id.
                            NetworkSingleton.getInstance(RoomActivityUser.this.getApplicationContext()).getRequestQueue().add(new StringRequest(Request.Method.POST, "https://api.chat-rooms.example/gcm_server_php/user_block_member_dev.php", new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    if (RoomActivityUser.this.blockProgressDialog != null) {
                                        RoomActivityUser.this.blockProgressDialog.dismiss();
                                    }
                                    try {
                                        JSONObject object = new JSONObject(response);
                                        // Block success is read from blockStatus.qstatus.
                                        if (object.getJSONObject("blockStatus").getString("qstatus").equals("success")) {
                                            String message = "(" + memberName + ") " + RoomActivityUser.this.getString(R.string.blockMember);
                                            RoomActivityUser.callSendMessage(RoomActivityUser.this, message);
                                            Toast.makeText(RoomActivityUser.this, RoomActivityUser.this.getString(R.string.blockDoneUserRoom) + " " + memberName, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                    } catch (Exception e) {
                                        Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (RoomActivityUser.this.blockProgressDialog != null) {
                                        RoomActivityUser.this.blockProgressDialog.dismiss();
                                    }
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                }
                            }) {
                                @Override
                                public Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("email", selectedMemberEmail);
                                    params.put("roomid", RoomActivityUser.this.roomId);
                                    params.put("regid", memberRegId);
                                    params.put("roomownername", RoomActivityUser.this.nickName);
                                    params.put("roomname", RoomActivityUser.this.roomName);
                                    params.put("blockstatus", "1");
                                    params.put("blockeremail", RoomActivityUser.this.email);
                                    params.put("blockeddevice", memberDeviceId);
                                    return params;
                                }
                            });
                        } catch (Exception e) {
                        }
                        return false;
                    }
                });
                menu.getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem si) {
                        try {
                            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) si.getMenuInfo();
                            final String selectedMemberEmail = RoomActivityUser.this.members.get(info.position).getEmail();
                            final String memberName = RoomActivityUser.this.members.get(info.position).getName();
                            RoomActivityUser.this.alertProgressDialog = new ProgressDialog(RoomActivityUser.this);
                            RoomActivityUser.this.alertProgressDialog.setTitle(R.string.assignSupervisor);
                            RoomActivityUser.this.alertProgressDialog.setMessage(RoomActivityUser.this.getString(R.string.br_DialogSendingPleaseWait));
                            RoomActivityUser.this.alertProgressDialog.setCancelable(true);
                            RoomActivityUser.this.alertProgressDialog.setIndeterminate(true);
                            RoomActivityUser.this.alertProgressDialog.show();
                            // Assign: email is the acting user, supervisor the chosen member, and
                            // assignmentstatus '1'. Success posts a notice with no toast.
                            NetworkSingleton.getInstance(RoomActivityUser.this.getApplicationContext()).getRequestQueue().add(new StringRequest(Request.Method.POST, "https://api.chat-rooms.example/gcm_server_php/assign_supervisor_userrooms.php", new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    if (RoomActivityUser.this.alertProgressDialog != null && RoomActivityUser.this.alertProgressDialog.isShowing()) {
                                        RoomActivityUser.this.alertProgressDialog.dismiss();
                                    }
                                    try {
                                        JSONObject object = new JSONObject(response);
                                        // Assign success is read from assignSuperVisor.qstatus.
                                        if (object.getJSONObject("assignSuperVisor").getString("qstatus").equals("success")) {
                                            String message = "(" + memberName + ") " + RoomActivityUser.this.getString(R.string.isassignedSuperVisor);
                                            RoomActivityUser.callSendMessage(RoomActivityUser.this, message);
                                            return;
                                        }
                                        Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                    } catch (Exception e) {
                                        Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (RoomActivityUser.this.alertProgressDialog != null && RoomActivityUser.this.alertProgressDialog.isShowing()) {
                                        RoomActivityUser.this.alertProgressDialog.dismiss();
                                    }
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                }
                            }) {
                                @Override
                                public Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("email", RoomActivityUser.this.email);
                                    params.put("roomid", RoomActivityUser.this.roomId);
                                    params.put("supervisor", selectedMemberEmail);
                                    params.put("assignmentstatus", "1");
                                    return params;
                                }
                            });
                        } catch (Exception e) {
                        }
                        return false;
                    }
                });
                return;
            }
            // Admins who are not supervisors get the two-item menu, kick and block, built the same
            // way as above.
            getMenuInflater().inflate(R.menu.admin_members_menu, menu);
            menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem si) {
                    try {
                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) si.getMenuInfo();
                        final String selectedMemberEmail = RoomActivityUser.this.members.get(info.position).getEmail();
                        final String memberName = RoomActivityUser.this.members.get(info.position).getName();
                        final String memberRegId = RoomActivityUser.this.members.get(info.position).getRegId();
                        RoomActivityUser.this.kickProgressDialog = new ProgressDialog(RoomActivityUser.this);
                        RoomActivityUser.this.kickProgressDialog.setTitle(R.string.kickFromRoom);
                        RoomActivityUser.this.kickProgressDialog.setMessage(RoomActivityUser.this.getString(R.string.br_DialogSendingPleaseWait));
                        RoomActivityUser.this.kickProgressDialog.setCancelable(true);
                        RoomActivityUser.this.kickProgressDialog.setIndeterminate(true);
                        RoomActivityUser.this.kickProgressDialog.show();
                        NetworkSingleton.getInstance(RoomActivityUser.this.getApplicationContext()).getRequestQueue().add(new StringRequest(Request.Method.POST, "https://api.chat-rooms.example/gcm_server_php/user_kick_member.php", new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (RoomActivityUser.this.kickProgressDialog != null && RoomActivityUser.this.kickProgressDialog.isShowing()) {
                                    RoomActivityUser.this.kickProgressDialog.dismiss();
                                }
                                try {
                                    JSONObject object = new JSONObject(response);
                                    if (object.getJSONObject("kickmember").getString("qstatus").equals("success")) {
                                        RoomActivityUser.callSendMessage(RoomActivityUser.this, "(" + memberName + ") " + RoomActivityUser.this.getString(R.string.removeMember));
                                        Toast.makeText(RoomActivityUser.this, RoomActivityUser.this.getString(R.string.kickDoneUserRoom) + " " + memberName, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                } catch (Exception e) {
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (RoomActivityUser.this.kickProgressDialog != null && RoomActivityUser.this.kickProgressDialog.isShowing()) {
                                    RoomActivityUser.this.kickProgressDialog.dismiss();
                                }
                                Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                            }
                        }) {
                            @Override
                            public Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                params.put("email", selectedMemberEmail);
                                params.put("roomid", RoomActivityUser.this.roomId);
                                params.put("regid", memberRegId);
                                params.put("roomownername", RoomActivityUser.this.nickName);
                                params.put("roomname", RoomActivityUser.this.roomName);
                                return params;
                            }
                        });
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
            menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem si) {
                    try {
                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) si.getMenuInfo();
                        final String selectedMemberEmail = RoomActivityUser.this.members.get(info.position).getEmail();
                        final String memberName = RoomActivityUser.this.members.get(info.position).getName();
                        final String memberRegId = RoomActivityUser.this.members.get(info.position).getRegId();
                        final String memberDeviceId = RoomActivityUser.this.members.get(info.position).getDeviceId();
                        RoomActivityUser.this.blockProgressDialog = new ProgressDialog(RoomActivityUser.this);
                        RoomActivityUser.this.blockProgressDialog.setTitle(R.string.blockingnow);
                        RoomActivityUser.this.blockProgressDialog.setMessage(RoomActivityUser.this.getString(R.string.br_DialogSendingPleaseWait));
                        RoomActivityUser.this.blockProgressDialog.setCancelable(true);
                        RoomActivityUser.this.blockProgressDialog.setIndeterminate(true);
                        RoomActivityUser.this.blockProgressDialog.show();
                        NetworkSingleton.getInstance(RoomActivityUser.this.getApplicationContext()).getRequestQueue().add(new StringRequest(Request.Method.POST, "https://api.chat-rooms.example/gcm_server_php/user_block_member_dev.php", new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (RoomActivityUser.this.blockProgressDialog != null) {
                                    RoomActivityUser.this.blockProgressDialog.dismiss();
                                }
                                try {
                                    JSONObject object = new JSONObject(response);
                                    if (object.getJSONObject("blockStatus").getString("qstatus").equals("success")) {
                                        String message = "(" + memberName + ") " + RoomActivityUser.this.getString(R.string.blockMember);
                                        RoomActivityUser.callSendMessage(RoomActivityUser.this, message);
                                        Toast.makeText(RoomActivityUser.this, RoomActivityUser.this.getString(R.string.blockDoneUserRoom) + " " + memberName, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                } catch (Exception e) {
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (RoomActivityUser.this.blockProgressDialog != null) {
                                    RoomActivityUser.this.blockProgressDialog.dismiss();
                                }
                                Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                            }
                        }) {
                            @Override
                            public Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                params.put("email", selectedMemberEmail);
                                params.put("roomid", RoomActivityUser.this.roomId);
                                params.put("regid", memberRegId);
                                params.put("roomownername", RoomActivityUser.this.nickName);
                                params.put("roomname", RoomActivityUser.this.roomName);
                                params.put("blockstatus", "1");
                                params.put("blockeremail", RoomActivityUser.this.email);
                                params.put("blockeddevice", memberDeviceId);
                                return params;
                            }
                        });
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } else if (v.getId() == this.blockedMembersViewId) {
            // Unblock reuses the block endpoint with blockstatus '0', reading its rows from
            // blockedMemberList.
            getMenuInflater().inflate(R.menu.blocked_members_menu, menu);
            menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem si) {
                    try {
                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) si.getMenuInfo();
                        // Rows come from blockedMemberList, the list behind the blocked dialog.
                        final String selectedMemberEmail = RoomActivityUser.this.blockedMemberList.get(info.position).getEmail();
                        final String memberName = RoomActivityUser.this.blockedMemberList.get(info.position).getName();
                        final String memberRegId = RoomActivityUser.this.blockedMemberList.get(info.position).getRegId();
                        final String memberDeviceId = RoomActivityUser.this.blockedMemberList.get(info.position).getDeviceId();
                        RoomActivityUser.this.blockProgressDialog = new ProgressDialog(RoomActivityUser.this);
                        RoomActivityUser.this.blockProgressDialog.setTitle(R.string.unblockMember);
                        RoomActivityUser.this.blockProgressDialog.setMessage(RoomActivityUser.this.getString(R.string.br_DialogSendingPleaseWait));
                        RoomActivityUser.this.blockProgressDialog.setCancelable(true);
                        RoomActivityUser.this.blockProgressDialog.setIndeterminate(true);
                        RoomActivityUser.this.blockProgressDialog.show();
                        NetworkSingleton.getInstance(RoomActivityUser.this.getApplicationContext()).getRequestQueue().add(new StringRequest(Request.Method.POST, "https://api.chat-rooms.example/gcm_server_php/user_block_member_dev.php", new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (RoomActivityUser.this.blockProgressDialog != null) {
                                    RoomActivityUser.this.blockProgressDialog.dismiss();
                                }
                                try {
                                    JSONObject object = new JSONObject(response);
                                    if (object.getJSONObject("blockStatus").getString("qstatus").equals("success")) {
                                        // The notice names this user as the one who unblocked the
                                        // member.
                                        RoomActivityUser.callSendMessage(RoomActivityUser.this, RoomActivityUser.this.nickName + " " + RoomActivityUser.this.getString(R.string.unblockMemberFrom) + " " + memberName);
                                        Toast.makeText(RoomActivityUser.this, RoomActivityUser.this.getString(R.string.UnblockDoneUserRoom) + " " + memberName, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                } catch (Exception e) {
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (RoomActivityUser.this.blockProgressDialog != null) {
                                    RoomActivityUser.this.blockProgressDialog.dismiss();
                                }
                                Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                            }
                        }) {
                            @Override
                            public Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                params.put("email", selectedMemberEmail);
                                params.put("roomid", RoomActivityUser.this.roomId);
                                params.put("regid", memberRegId);
                                params.put("roomownername", RoomActivityUser.this.nickName);
                                params.put("roomname", RoomActivityUser.this.roomName);
                                params.put("blockstatus", "0");
                                params.put("blockeremail", RoomActivityUser.this.email);
                                params.put("blockeddevice", memberDeviceId);
                                return params;
                            }
                        });
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } else if (v.getId() == this.roomPortThree) {
            // The admin list's menu unassigns a supervisor: the same endpoint as assign with
            // assignmentstatus '0', reading its rows from admins.
            getMenuInflater().inflate(R.menu.unassign_supervisor_menu, menu);
            menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem si) {
                    try {
                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) si.getMenuInfo();
                        final String selectedMemberEmail = RoomActivityUser.this.admins.get(info.position).getEmail();
                        final String memberName = RoomActivityUser.this.admins.get(info.position).getName();
                        RoomActivityUser.this.alertProgressDialog = new ProgressDialog(RoomActivityUser.this);
                        RoomActivityUser.this.alertProgressDialog.setTitle(R.string.unassignSupervisor);
                        RoomActivityUser.this.alertProgressDialog.setMessage(RoomActivityUser.this.getString(R.string.br_DialogSendingPleaseWait));
                        RoomActivityUser.this.alertProgressDialog.setCancelable(true);
                        RoomActivityUser.this.alertProgressDialog.setIndeterminate(true);
                        RoomActivityUser.this.alertProgressDialog.show();
                        NetworkSingleton.getInstance(RoomActivityUser.this.getApplicationContext()).getRequestQueue().add(new StringRequest(Request.Method.POST, "https://api.chat-rooms.example/gcm_server_php/assign_supervisor_userrooms.php", new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (RoomActivityUser.this.alertProgressDialog != null && RoomActivityUser.this.alertProgressDialog.isShowing()) {
                                    RoomActivityUser.this.alertProgressDialog.dismiss();
                                }
                                try {
                                    JSONObject object = new JSONObject(response);
                                    if (object.getJSONObject("assignSuperVisor").getString("qstatus").equals("success")) {
                                        String message = "(" + memberName + ") " + RoomActivityUser.this.getString(R.string.isunassignedSuperVisor);
                                        RoomActivityUser.callSendMessage(RoomActivityUser.this, message);
                                        return;
                                    }
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                } catch (Exception e) {
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (RoomActivityUser.this.alertProgressDialog != null && RoomActivityUser.this.alertProgressDialog.isShowing()) {
                                    RoomActivityUser.this.alertProgressDialog.dismiss();
                                }
                                Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                            }
                        }) {
                            @Override
                            public Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                params.put("email", RoomActivityUser.this.email);
                                params.put("roomid", RoomActivityUser.this.roomId);
                                params.put("supervisor", selectedMemberEmail);
                                params.put("assignmentstatus", "0");
                                return params;
                            }
                        });
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Inflates the room menu and sets the keep-login and notification checks from this room's
     * stored row.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_room, menu);
        checkLoginStatus(menu.findItem(R.id.menu_userroomactivity_keepmelogin));
        loadNotificationStatus(menu.findItem(R.id.menu_userroomactivity_Notification));
        return true;
    }

    /**
     * Tears down in order: the billing connection, the purchase dialog, the receivers, other
     * dialogs, then a leaving post for rooms with keep-login off. These first steps share one try,
     * so if one throws the rest of that block is skipped; the dialogs after it are closed
     * separately.
     */
    @Override
    public void onDestroy() {
        try {
            if (billingClient != null) {
                // The connection is ended before the field is nulled, releasing the billing
                // service connection.
                billingClient.endConnection();
                billingClient = null;
            }
            if (billingProgressDialog != null && billingProgressDialog.isShowing()) {
                billingProgressDialog.dismiss();
                billingProgressDialog = null;
            }

            // Runs after billing cleanup; a throw here skips notifyLeavingRooms.
            unregisterReceivers();
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            if (adDialog != null && adDialog.isShowing()) {
                adDialog.dismiss();
                adDialog = null;
            }
            if (blockProgressDialog != null && blockProgressDialog.isShowing())
                blockProgressDialog.dismiss();
            if (alertProgressDialog != null && alertProgressDialog.isShowing())
                alertProgressDialog.dismiss();
            if (kickProgressDialog != null && kickProgressDialog.isShowing())
                kickProgressDialog.dismiss();
            // Reports every room whose keep-login is off, not only this one.
            notifyLeavingRooms();
        } catch (Exception ignored) {
        }

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
            connectingDialog = null;
        }
        if (adminsProgressDialog != null && adminsProgressDialog.isShowing()) {
            adminsProgressDialog.dismiss();
            adminsProgressDialog = null;
        }
        if (leavingDialog != null && leavingDialog.isShowing()) {
            leavingDialog.dismiss();
            leavingDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Menu actions. The two checkable items flip their check first and then store the new value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_userroomactivity_viewmembers:
                // View members builds a fresh list and loads it.
                setupMembersList();
                return true;
            case R.id.menu_userroomactivity_keepmelogin:
                // Unchecking asks for confirmation inside confirmKeepLogin; the item is already
                // unchecked while that dialog is shown.
                if (item.isChecked()) {
                    item.setChecked(false);
                    confirmKeepLogin(0);
                } else {
                    item.setChecked(true);
                    confirmKeepLogin(1);
                }
                return true;
            case R.id.menu_userroomactivity_Notification:
                if (item.isChecked()) {
                    item.setChecked(false);
                    // The notification setting is stored at once, with no confirmation.
                    saveNotificationStatus(0);
                } else {
                    item.setChecked(true);
                    saveNotificationStatus(1);
                }
                return true;
            case R.id.menu_userroomactivity_clearMessages:
                confirmDeleteConversation();
                return true;
            case R.id.menu_userroomactivity_RoomInfo:
                showRoomInfo();
                return true;
            case R.id.menu_userroomactivity_blockedUsers:
                // Blocked users list, built fresh and loaded.
                setupListView();
                return true;
            case R.id.menu_userroomactivity_admins:
                // Admins list, built fresh and loaded.
                initListView();
                return true;
            case R.id.menu_userroomactivity_changebackground:
                pickPicture();
                return true;
            // 'N/A' is the value applyChatBackground treats as no picture, which restores the
            // default color.
            case R.id.menu_userroomactivity_Cancelbackground:
                SharedPreferences prefs = getSharedPreferences("myBackgroundsSP", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("RC_URA_BG_Image", "N/A");
                editor.apply();
                applyChatBackground();
                return true;
            case R.id.menu_userroomactivity_RefreshRoomInfo:
                refreshRoomInfo(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Clears this room's notification, using the same id expression as onResume, and marks the
     * room logged out while the screen is not in front.
     */
    @Override
    public void onPause() {
        AppUtils.cancelNotification(getApplicationContext(), (roomId + roomName).hashCode());
        // Marked logged out on each pause; enterRoom sets it back on resume.
        markLoggedOut();
        super.onPause();
    }

    /**
     * Request code 119 comes from requestRecordPermission. A grant starts recording, and a denial
     * shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 119: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startAudioRecording();
                else
                    Toast.makeText(this, getString(R.string.PermissionErrorRecordAudio), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs on each return to the screen: text color, local block check, connectivity, ban flag,
     * notification clear and room entry. When offline, a dialog that finishes the screen is shown
     * and the remaining steps are skipped.
     */
    @Override
    public void onResume() {
        super.onResume();
        applyTextColor();
        // Checked before connectivity, so the blocked dialog can appear even offline.
        checkIfBlocked();
        if (!connectivityChecker.isConnected()) {
            AlertDialog.Builder ab = new AlertDialog.Builder(context);
            ab.setMessage(getResources().getString(R.string.Alrt_ConnectionError)).setTitle(getResources().getString(R.string.Alrt_ConnectionError_Header)).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            AlertDialog alert = ab.create();
            alert.show();
            return;
        }
        showBannedDialog();
        AppUtils.cancelNotification(getApplicationContext(), (roomId + roomName).hashCode());
        // Entry comes last, after the offline and ban checks.
        enterRoom();
    }

    /**
     * The socket and its connect listener are set up on each start.
     */
    @Override
    public void onStart() {
        connectSocket();
        super.onStart();
    }

    @Override
    public void onStop() {
        // off("connect") removes every connect listener on the shared socket, not only the one
        // added by connectSocket.
        chatAdapter.off("connect");
        super.onStop();
    }

    /**
     * Applies the saved background: 'N/A' or no entry uses the chatBackground color, and any other
     * value is loaded as an image path.
     */
    public final void applyChatBackground() {
        try {
            SharedPreferences getPrefs = getSharedPreferences("myBackgroundsSP", MODE_PRIVATE);
            String currentBackground = getPrefs.getString("RC_URA_BG_Image", "N/A");
            if (currentBackground.equals("N/A")) {
                backgroundLayout2 = findViewById(R.id.userroomActivityBackgroundLinearLayout);
                backgroundLayout2.setBackgroundColor(getResources().getColor(R.color.chatBackground));
            } else
                loadBackgroundImage(currentBackground);
        } catch (Exception ignored) {
        }
    }

    /**
     * Chooses personalised or non-personalised ads and starts loading. notInEEA defaults to true,
     * which gives personalised ads; otherwise personalizedAds false gives non-personalised ones.
     * Example: notInEEA false with personalizedAds false sets adsNonPersonalized true.
     */
    public final void loadAdConsent() {
        SharedPreferences prefs = getSharedPreferences("sharedprefads", MODE_PRIVATE);
        if (prefs.getBoolean("notInEEA", true)) {
            adsNonPersonalized = false;
        } else {
            boolean personalizedAds = prefs.getBoolean("personalizedAds", true);
            adsNonPersonalized = !personalizedAds;
        }

        // The immediate interstitial loads only when entitySource is 'I' and the user-room flag is
        // 1; the cached interstitial is loaded in either case.
        if (entitySource.equals("I") && GCMIntentService.userRoomFeatureEnabled == 1)
            loadInterstitialAd();
        loadInterstitialAd2();
    }

    /**
     * Reads the chat text color from the default preferences and stores it as '#rrggbb'. Masking
     * with 0x00ffffff drops the alpha byte and %06x pads to six digits: 0xFF336699 gives
     * '#336699', and 0xFF000080 gives '#000080'. A failure falls back to gray '#808080'.
     */
    public final void applyTextColor() {
        try {
            // defaultChatTextColor is used when no color has been saved.
            int textColor = PreferenceManager.getDefaultSharedPreferences(this).getInt(SettingsActivity.chatTextColorKey, ContextCompat.getColor(this, R.color.defaultChatTextColor));
            chatTextColor = String.format("#%06x", (textColor & 0x00ffffff));
        } catch (Exception e) {
            chatTextColor = "#808080";
        }
        try {
            // Color.parseColor accepts the '#rrggbb' form built above.
            messageInput.setTextColor(Color.parseColor(chatTextColor));
        } catch (Exception ignored) {
        }
    }

    /**
     * Pending and other states do not count as bought.
     */
    public final boolean isPurchased(Purchase purchase) {
        return purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
    }

    /**
     * Profile from myPref. Text fields default to 'N/A', and rank and activitylevel to '0', when
     * missing.
     */
    public final void loadUserPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences("myPref", Context.MODE_PRIVATE);
        nickName = sharedPreferences.getString("nickName", "N/A");
        age = sharedPreferences.getString("age", "N/A");
        gender = sharedPreferences.getString("gender", "N/A");
        email = sharedPreferences.getString("email", "N/A");
        regId = sharedPreferences.getString("regid", "N/A");
        locLong = sharedPreferences.getString("LocLong", "N/A");
        locLat = sharedPreferences.getString("LocLat", "N/A");
        avatar = sharedPreferences.getString("avatar", "N/A");
        rank = sharedPreferences.getString("rank", "0");
        activityLevel = sharedPreferences.getString("activitylevel", "0");
        deviceId = sharedPreferences.getString("deviceid", "N/A");
    }

    /**
     * Marks this room as entered, on the device and on the server. The first entry inserts a row
     * with every flag '1' and shows a welcome toast; a later entry only sets logedin back to '1'.
     * The enter post is sent in both cases, and its answer is ignored.
     */
    public final void enterRoom() {
        try {
            Cursor mCursor = getContentResolver().query(DataProvider.inRoomsLoginUri, null, "roomid = ?", new String[]{roomId}, null);
            if (!mCursor.moveToFirst()) {
                ContentValues newRoom = new ContentValues();
                newRoom.put("roomid", roomId);
                newRoom.put("logedin", "1");
                newRoom.put("keeplogin", "1");
                newRoom.put("notificationstatus", "1");
                getContentResolver().insert(DataProvider.inRoomsLoginUri,
                        newRoom);
                Toast.makeText(this, getString(R.string.WelcomeToIntRoom) + " " +
                        roomName, Toast.LENGTH_LONG).show();

            } else {
                ContentValues editRoom = new ContentValues();
                editRoom.put("logedin", "1");
                getContentResolver().update(DataProvider.inRoomsLoginUri,
                        editRoom, "roomid = ?", new String[]{roomId});
            }
            mCursor.close();
        } catch (Exception ignored) {
        }
        // Posts regId, email, roomid and deviceid; the answer and any error are ignored.
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(Request.Method.POST, "https://api.chatservice.example/gcm_server_php/user_enter_room_dev.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            /**
             * POST parameters of the request
             */
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("regId", regId);
                params.put("email", email);
                params.put("roomid", roomId);
                params.put("deviceid", deviceId);
                return params;
            }
        });
    }

    /**
     * Builds a new members list and adapter, registers its context menu for room admins or the
     * fixed email, then loads and shows the members.
     */
    public final void setupMembersList() {
        membersListView = new ListView(this);
        members = new CopyOnWriteArrayList<>();
        memberAdapter = new UserListAdapter(this, R.layout.main_list_item, R.id.textName, members);
        membersListView.setAdapter(memberAdapter);
        membersListView.setId(membersListViewId);
        // Only admins get the context menu on the members list
        if (adminEmails.contains(email) || email.equals("SksxQVZLSS9ZcnprYUFkd0hoNzZtbWp0UnRxMzE0akh6NnBNNUxhVnVzZz0=")) {
            registerForContextMenu(membersListView);
        }
        loadRoomMembers();
    }

    /**
     * Sets logedin '0' for this room; keeplogin and notificationstatus are left untouched.
     */
    public final void markLoggedOut() {
        ContentValues newRoom = new ContentValues();
        newRoom.put("logedin", "0");
        getContentResolver().update(DataProvider.inRoomsLoginUri,
                newRoom, "roomid = ?", new String[]{roomId});
    }

    /**
     * Posts a leaving request for each stored room with keeplogin '0'. Room ids are parsed as
     * integers, and only those of 500 or more are posted: '512' is sent and '42' is skipped. A
     * non-numeric id throws, which ends the loop.
     */
    public final void notifyLeavingRooms() {
        // Selects the keeplogin '0' rows of all rooms.
        Cursor mCursor = getContentResolver().query(DataProvider.inRoomsLoginUri, null, "keeplogin = '0' ", null, null);
        if (mCursor.moveToFirst()) {
            while (!mCursor.isAfterLast()) {
                final String roomIdDB = mCursor.getString(mCursor.getColumnIndex("roomid"));
                if (Integer.parseInt(roomIdDB) >= 500) {
                    NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(Request.Method.POST, "https://api.chatservice.example/gcm_server_php/user_leaving_room.php", new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }) {
                        /**
                         * POST parameters of the request
                         */
                        @Override
                        public Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("regId", regId);
                            params.put("email", email);
                            params.put("roomid", roomIdDB);
                            return params;
                        }
                    });
                }
                mCursor.moveToNext();
            }
        }
        mCursor.close();
    }

    /**
     * Opens the policy screen once. The flag in this activity's own preferences is cleared before
     * the screen starts, so later creates skip it.
     */
    public final void showPolicyOnFirstLaunch() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        boolean isFirstStart = prefs.getBoolean("firstLaunchplicyura", true);
        if (isFirstStart) {
            prefs.edit().putBoolean("firstLaunchplicyura", false).apply();
            startActivity(new Intent(this, Policy_Activity_CRA.class));
        }
    }

    // Loads interstitial ad.
    public final void loadInterstitialAd2() {
        // Clearing first means showInterstitialAdIfDue sees no ad until this load finishes.
        interstitialAd2 = null;

        AdRequest adRequest;
        // The npa extras are added only when the user chose non-personalised ads.
        if (adsNonPersonalized) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else
            adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,
                getString(R.string.interstitial_randomchat_adID), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        interstitialAd2 = interstitialAd;
                        // After a dismissal or a failure to show, a new ad is loaded, so the cache
                        // is refilled for the next due call.
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                interstitialAd2 = null;
                                loadInterstitialAd2();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                interstitialAd2 = null;
                                loadInterstitialAd2();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Cleared as soon as it shows, so the same ad is not shown twice.
                                interstitialAd2 = null;
                            }
                        });

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failed load leaves no ad; showInterstitialAdIfDue tries again on a
                        // later call below the threshold.
                        interstitialAd2 = null;
                    }
                });
    }
}

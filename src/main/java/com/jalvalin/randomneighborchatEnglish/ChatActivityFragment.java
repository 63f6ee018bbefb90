package com.jalvalin.randomneighborchatEnglish;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.vanniktech.emoji.EmojiEditText;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import unnamed.UiBlocker;
import unnamed.NetworkSingleton;
import unnamed.RoomManager;
import unnamed.PostStringRequest;
import unnamed.BillingSetupListener;
import unnamed.JsonObject;
import unnamed.PurchasesListener;
import unnamed.Response;
import unnamed.NetworkError;
import unnamed.RoomPopup;
import unnamed.EventEmitter;

public class ChatActivityFragment extends AppCompatActivity implements MessagesFragment.OnFragmentInteractionListener, View.OnClickListener {

    // attributes for holding current peer data
    public String partnerEmail, partnerName, partnerGender, partnerAge, destRegID, partnerRank;
    public String partnerActivityLevel, partnerAvatar, latitude, longitude, adminPass;
    // data of the current user
    public String senderEmail, callerName, callerGender, callerAge, callerRegID, myLocLong, myLocLat;
    public String callerAvatar, callerRank, callerActivityLevel, deviceId;
    // variable to know the entry source of the chat activity
    public String entrySource;
    //Emoji Popup view
    public com.vanniktech.emoji.a emojiPopup;
    public ImageButton attachButton;
    // message input editText
    public EmojiEditText messageInput;
    public ImageView attachFileButton;
    public ImageView menuImageView;
    // send button
    public Button sendButton;
    public LinearLayout editTextLayout;
    public Uri cameraImageUri;
    public FrameLayout mediaFrameLayout;
    public TextView overlayText;
    public ImageView hideMediaButton;
    public LinearLayout backgroundLayout;
    public TextView countryTextView, creditTextView, infoTextView;
    public ProgressDialog loadingDialog, loadingDialog2, uploadDialog, creditDialog, adProgressDialog, recaptchaDialog;
    public ProgressDialog clearMessagesDialog, blockProgressDialog, blockedPeerCheckDialog, blockedByCheckDialog, progressDialog;
    public BillingClient billingClient;
    // layout for chat background
    public LinearLayout backgroundLayout2;
    public RoomManager chatHelper;
    public InterstitialAd interstitialAd, interstitialAd2;
    public Dialog infoDialog, blockedByDialog, activityLevelDialog, optionsDialog;
    public CopyOnWriteArrayList <String> adminEmails;
    public AlertDialog alertDialog, alertDialog2;
    // auto scrolling switch declaration
    public Switch autoScrollSwitch;
    public TextView headerTextView;
    public SharedPreferences subscriptionPrefs;
    public RoomPopup adapter;
    // app context
    public Context appContext;
    public final String logTag = ChatActivityFragment.class.getSimpleName();
    public MediaRecorder recorder = null;
    public String pendingMessage = "";
    // when true, only non-personalized ads are requested
    public boolean isRecording = false;
    public int versionCode = 0;
    public int maxAttempts = 100;
    public int avatarSize = 250;
    public int dialogWidth = 500;
    public String cameraImagePath = "";
    public boolean isEmojiShown = false;
    public String defaultColor = "#808080";
    public boolean isPlayStoreBuild = true;
    public final String [ ] privateMediaSkus = new String[]{ "five_private_images_en",
            "five_private_videos_en","ten_private_images_en","ten_private_videos_en","twenty_private_images_en","twenty_private_videos_en"};

    // marks the partner as online
    public EventEmitter.Listener onlineListener = new EventEmitter.Listener () {
        @Override
        public void call(final Object... args) {
            try {
                String responseString = args[0].toString();
                String emailAdr = new JsonObject (responseString).getString("emailAdr");
                // Presence events for other users are ignored. Bad JSON, a missing key or a null
                // partnerEmail is swallowed, and the status is left unchanged.
                if (partnerEmail.equals(emailAdr)) {
                    setStatusAlpha(1.0f);
                }
            } catch (Exception ignored) {}
        }
    };

    // marks the partner as offline
    public EventEmitter.Listener offlineListener = new EventEmitter.Listener () {
        @Override
        public void call(final Object... args) {
            try {
                String responseString = args[0].toString();
                String emailAdr = new JsonObject (responseString).getString("emailAdr");
                // if it the event of the intended peer
                if (partnerEmail.equals(emailAdr)) {
                    setStatusAlpha(0.0f);
                }
            } catch (Exception ignored) {}
        }
    };

    // block receiver
    public final BroadcastReceiver blockedReceiver = new BroadcastReceiver() {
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
            callerRegID = intent.getStringExtra("regid");
        }
    };

    // when a new message is received
    public final BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getStringExtra("name");
            String email = intent.getStringExtra("email");
            // Every path between acquire and release must return normally, or the blocker stays
            // held.
            UiBlocker.acquire(getApplicationContext());
            // Messages from other users only raise a toast. For the partner, the header tracks the
            // auto-scroll switch: it is shown when auto-scroll is off and hidden when it is on.
            if (!email.equals(partnerEmail)) {
                // display that you have received a message from
                Toast.makeText(ChatActivityFragment.this,getResources().getString(R.string.CA_NewMessageFrom)+":"+name ,Toast.LENGTH_LONG).show();
            } else {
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
                String messageId = intent.getStringExtra("incomingid");
                // Without an incoming id, no read status is sent and no local row is marked.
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
            TextView myAwesomeTextView = new TextView(context);
            SpannableString s = new SpannableString(context.getText(R.string.youBannedMessage));
            // Makes the e-mail addresses in the message tappable. The LinkMovementMethod set below
            // is needed for the taps to register.
            Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);
            myAwesomeTextView.setText(s);
            myAwesomeTextView.setMovementMethod(LinkMovementMethod.getInstance());
            android.app.AlertDialog.Builder alertDialogBuilder1 = new android.app.AlertDialog.Builder(context);
            // Not cancelable, so the only way out is OK, which finishes the activity.
            alertDialogBuilder1.setView(myAwesomeTextView).setTitle(getResources().getString(R.string.youBanned))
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
                if (adapter != null) {
                    try {
                        JsonObject onlineData = new JsonObject();
                        onlineData.put("emailAdr", senderEmail);
                        onlineData.put("moduleNumber", "0");
                        adapter.emit("GetOnLine", onlineData.toString());
                    } catch (Exception ignored) {}
                }
            }
        };
    }

    public final void setupBillingClient() {

        billingClient = BillingClient.newBuilder(this)
                .setListener(new PurchasesListener () {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        // A result of 0 with a null purchase list falls through to the final else
                        // branch and is reported as not done.
                        if (billingResult.a() == 0 && purchases != null) {
                            for (Purchase purchase : purchases) {
                                consumePurchase(purchase);
                            }
                        } else if (billingResult.a() == 1) {
                            dismissPendingDialog();
                            Toast.makeText(ChatActivityFragment.this, R.string.purchaseNotDone, Toast.LENGTH_SHORT).show();
                        } else {
                            dismissPendingDialog();
                            Toast.makeText(ChatActivityFragment.this, R.string.purchaseNotDone, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .b()
                .a();

        // A connection is started only when e() is false. A disconnect is not retried here.
        if (!billingClient.e()) {
            billingClient.startConnection(new BillingSetupListener () {
                @Override
                public void onDisconnected() {
                }

                @Override
                public void onSetupFinished(BillingResult billingResult) {
                    // Purchases are rechecked only when setup returns 0. Any other result leaves
                    // them unchecked.
                    if (billingResult.a() == 0) {
                        recheckPurchases();
                    }
                }
            });
        }
    }

    public final boolean isPurchased(Purchase purchase) {
        // 1 is the purchased state
        return purchase.b() == 1;
    }

    public final void loadAdPreferences() {
        final SharedPreferences sharedprefs = getSharedPreferences("sharedprefads", Context.MODE_PRIVATE);
        final boolean notInEEA = sharedprefs.getBoolean("notInEEA", true);
        // if in EEA and user refused to consent then just load non-personalised ads
        if (!notInEEA && !sharedprefs.getBoolean("personalizedAds", true)) {
            isRecording = true;
        } else {
            isRecording = false;
        }
        // The first interstitial is loaded only when entrySource is "I" and the video feature flag
        // is 1. The second one is always requested.
        if (entrySource.equals("I") && GCMIntentService.videoFeatureEnabled == 1) {
            loadInterstitialAd();
        }
        requestInterstitialAd();
    }

    public final void applyBackground(){
        // restore background color & image of the chat activity
        try {
            SharedPreferences pref = getSharedPreferences("myBackgroundsSP", MODE_PRIVATE);
            String imageUrl = pref.getString("RC_CA_BG_Image","N/A");
            // "N/A" means no background image was saved, so the plain chat background color is
            // used. Any error leaves the layout's default background.
            if (imageUrl.equals("N/A")) {
                backgroundLayout2 = (LinearLayout) findViewById(R.id.chatActivityBackgroundLinearLayout);
                backgroundLayout2.setBackgroundColor(getResources().getColor(R.color.chatBackground));
            } else {
                setBackgroundImage(imageUrl);
            }
        } catch (Exception ignored) {}
    }

    public final void requestInterstitialAd() {
        // Cleared before the load starts, so a previously shown ad is never shown again while a
        // new one is loading.
        interstitialAd2 = null;
        AdRequest adRequest;
        if (isRecording) {
            Bundle extras = new Bundle();
            // "npa" = "1" is the AdMob network extra that requests non-personalized ads.
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class,extras)
                    .c();
        } else {
            adRequest = new AdRequest.Builder().c();
        }
        InterstitialAd.load(this, getString(R.string.interstitial_randomchat_adID), adRequest,
                new InterstitialAdLoadCallback () {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialAd2 = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd2 = ad;
                        interstitialAd2.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void a()  {
                                interstitialAd2 = null;
                                requestInterstitialAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                interstitialAd2 = null;
                                requestInterstitialAd();
                            }

                            @Override
                            public void d() {
                                interstitialAd2 = null;
                            }
                        });
                    }
                });
    }

    public final void applyChatTextColor (){
        try {
            // The mask keeps only the RGB bytes, e.g. 0xFF336699 becomes "#336699".
            defaultColor = "#" + Integer.toHexString(PreferenceManager.getDefaultSharedPreferences(ChatActivityFragment.this).getInt(SettingsActivity.chatTextColorPref, R.color.defaultChatTextColor) & 0x00ffffff);
        } catch (Exception ignored){
            defaultColor ="#808080"; //grey
        }
        // If defaultColor does not parse, the error is swallowed and the input keeps its current
        // text color.
        try {
            messageInput .setTextColor(Color.parseColor(defaultColor));
        } catch (Exception ignored){
        }
    }

    public final void loadUserPrefs() {
            //initialize user data
            SharedPreferences pref = getSharedPreferences("myPref", MODE_PRIVATE);
            // Missing values default to "N/A", while rank and activity level default to "0".
            callerName = pref.getString("nickName", "N/A");
            callerAge = pref.getString("age", "N/A");
            callerGender = pref.getString("gender", "N/A");
            senderEmail = pref.getString("email", "N/A");
            callerRegID = pref.getString("regid", "N/A");
            myLocLong = pref.getString("LocLong", "N/A");
            myLocLat = pref.getString("LocLat", "N/A");
            callerAvatar = pref.getString("avatar","N/A");
            callerRank = pref.getString("rank", "0");
            callerActivityLevel = pref.getString("activitylevel","0");
            deviceId = pref.getString("deviceid", "N/A");

    }

    public final void markMessageRead( String messageId) {
        // update the local SQLite database
        ContentValues values = new ContentValues();
        values.put("incomingmsgreadflag", Integer.valueOf(1));
        // Matches on the local _id. The receiver passes the "hereid" extra here, not the server
        // message id.
        getContentResolver().update(DataProvider.messagesUri,values, "_id=?", new String[]{messageId});
    }

    public final void markPendingMessagesRead  ( ) {
        // all previous unseen incoming messages from the partner should be set as seen
        Cursor cursor = this.getContentResolver().query(DataProvider.messagesUri, new String[]{"incomingmsgid"},
                "senderEmail = ?  AND incomingmsgreadflag = ?",
                new String[]{partnerEmail,"0"}, null);
        // Unread means incomingmsgreadflag is "0" and the sender is the current partner.
        cursor.moveToFirst();
        String listOfUnReadIncomingMessageIds = "(";
        final List<String> unreadIncomingMessageIds = new ArrayList<>();
        // An empty cursor is already after the last row after moveToFirst, so the loop does not
        // run.
        while (!cursor.isAfterLast()) {
            if (cursor.getColumnName(0) != null) {
                try {
                    // Null or empty ids are skipped in both the quoted string and the list, so the
                    // server and the local update see the same ids.
                    if (cursor.getString(0) != null && !TextUtils.isEmpty(cursor.getString(0))) {
                        listOfUnReadIncomingMessageIds += "\'" + cursor.getString(0) + "\',";
                        unreadIncomingMessageIds.add(cursor.getString(0));
                    }
                } catch (Exception ignored) {}
            }
            cursor.moveToNext();
        }
        cursor.close();
        // Strips the trailing comma and closes the list, e.g. ids a and bc give "('a','bc')". With
        // no ids the string is just "(", which becomes ")".
        listOfUnReadIncomingMessageIds = listOfUnReadIncomingMessageIds.substring(0, listOfUnReadIncomingMessageIds.length() - 1) + ")";
        // only execute the procedure if there is at least one unread incoming message
        if (listOfUnReadIncomingMessageIds.length() >= 5) {
            final String preparedListOfUnReadIncomingMessageIds = listOfUnReadIncomingMessageIds;
            PostStringRequest postStringRequest = new PostStringRequest(1,
                    "https://chat-server.example/gcm_server_php/update_pending_messages_read.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(final String response) {
                            try {
                               // Rows are marked read locally only after the server confirms. On
                               // any other response or a network error they stay unread, and the
                               // next call sends them again.
                               if (response.endsWith("Success")) {
                                    //update the pending local message to be read incoming message
                                    ContentValues values = new ContentValues();
                                    values.put("incomingmsgreadflag", Integer.valueOf(1));
                                    // bind the ids as arguments instead of pasting them into the selection
                                    StringBuilder placeholders = new StringBuilder();
                                    // The extra slot holds partnerEmail for the trailing
                                    // "senderEmail = ?". Arguments must follow placeholder order:
                                    // two ids give "?,?" and {id0, id1, partnerEmail}.
                                    String[] selectionArgs = new String[unreadIncomingMessageIds.size() + 1];
                                    for (int i = 0; i < unreadIncomingMessageIds.size(); i++) {
                                        // The first placeholder has no leading comma, so the IN
                                        // list is never "(,?)".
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
                        @Override
                        public void onErrorResponse(final NetworkError networkError) {
                            // Cant connect to the server , no need to handle this exception
                        }
                    }) {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("destRegID",destRegID);
                    params.put("pendingMessages",preparedListOfUnReadIncomingMessageIds);
                    params.put("sourceEmail",senderEmail);
                    // "3" is the same status that newMessageWithIdReceiver sends for a single
                    // message it marks as read.
                    params.put("msgStatus","3");
                    return params;
                }
            };
            NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(postStringRequest);
        }
    }

}

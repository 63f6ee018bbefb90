package com.jalvalin.randomneighborchatEnglish;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiTextView;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import unnamed.AlertHelper;
import unnamed.ChatUser;
import unnamed.NetworkError;
import unnamed.NetworkSingleton;
import unnamed.PostStringRequest;
import unnamed.Response;
import unnamed.RoomManager;
import unnamed.RoomPopup;
import unnamed.AppUtils;
import unnamed.UserListAdapter;

public class RoomActivityUser extends AppCompatActivity implements View.OnClickListener, MessagesFragmentRoomUser.RoomListener {
    public String roomName = "", ownerName = "", age, gender, avatar, roomId, nickName, regId, email, deviceId, locLong, locLat,
            rank, activityLevel;
    public RoomPopup chatAdapter;
    public Context context;
    public ListView membersListView;
    public UserListAdapter memberAdapter;
    public CopyOnWriteArrayList<String> adminEmails;
    public CopyOnWriteArrayList<ChatUser> members;
    public InterstitialAd interstitialAd2;
    public ProgressDialog blockProgressDialog, kickProgressDialog, alertProgressDialog;
    public LinearLayout backgroundLayout2;
    public boolean adsNonPersonalized = false;
    public Dialog alertDialog;
    public String chatTextColor = "#808080", entitySource;
    public EmojiEditText messageInput;
    public EmojiTextView messageView;
    public RoomManager connectivityChecker;
    public ProgressDialog loadingDialog, adDialog, connectingDialog, adminsProgressDialog, leavingDialog;
    public com.android.billingclient.api.a billingClient;
    public ProgressDialog billingProgressDialog;
    public AlertHelper alertHelper = new AlertHelper();
    public int membersListViewId = 6904;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_room, menu);
        checkLoginStatus(menu.findItem(R.id.menu_userroomactivity_keepmelogin));
        loadNotificationStatus(menu.findItem(R.id.menu_userroomactivity_Notification));
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            if (billingClient != null) {
                billingClient.c();
                billingClient = null;
            }
            if (billingProgressDialog != null && billingProgressDialog.isShowing()) {
                billingProgressDialog.dismiss();
                billingProgressDialog = null;
            }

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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_userroomactivity_viewmembers:
                setupMembersList();
                return true;
            case R.id.menu_userroomactivity_keepmelogin:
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
                setupListView();
                return true;
            case R.id.menu_userroomactivity_admins:
                initListView();
                return true;
            case R.id.menu_userroomactivity_changebackground:
                pickPicture();
                return true;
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

    @Override
    public void onPause() {
        AppUtils.cancelNotification(getApplicationContext(), (roomId + roomName).hashCode());
        markLoggedOut();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 119: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startRecordAudio();
                else
                    Toast.makeText(this, getString(R.string.PermissionErrorRecordAudio), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applyTextColor();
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
        enterRoom();
    }

    @Override
    public void onStart() {
        connectSocket();
        super.onStart();
    }

    @Override
    public void onStop() {
        chatAdapter.off("connect");
        super.onStop();
    }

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

    public final void loadAdConsent() {
        SharedPreferences prefs = getSharedPreferences("sharedprefads", MODE_PRIVATE);
        if (prefs.getBoolean("notInEEA", true)) {
            adsNonPersonalized = false;
        } else {
            boolean personalizedAds = prefs.getBoolean("personalizedAds", true);
            adsNonPersonalized = !personalizedAds;
        }

        if (entitySource.equals("I") && GCMIntentService.userRoomFeatureEnabled == 1)
            loadInterstitialAd();
        loadInterstitialAd2();
    }

    public final void applyTextColor() {
        try {
            int textColor = PreferenceManager.getDefaultSharedPreferences(this).getInt(SettingsActivity.chatTextColorPref, R.color.defaultChatTextColor);
            chatTextColor = "#" + Integer.toHexString((textColor & 0x00ffffff));
        } catch (Exception e) {
            chatTextColor = "#808080";
        }
        try {
            messageInput.setTextColor(Color.parseColor(chatTextColor));
        } catch (Exception ignored) {
        }
    }

    public final boolean isPurchased(Purchase purchase) {
        return purchase.b() == Purchase.PurchaseState.PURCHASED;
    }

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
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new PostStringRequest(1, "https://api.chatservice.example/gcm_server_php/user_enter_room_dev.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(NetworkError error) {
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
        fetchRoomMembers();
    }

    public final void markLoggedOut() {
        ContentValues newRoom = new ContentValues();
        newRoom.put("logedin", "0");
        getContentResolver().update(DataProvider.inRoomsLoginUri,
                newRoom, "roomid = ?", new String[]{roomId});
    }

    public final void notifyLeavingRooms() {
        Cursor mCursor = getContentResolver().query(DataProvider.inRoomsLoginUri, null, "keeplogin = '0' ", null, null);
        if (mCursor.moveToFirst()) {
            while (!mCursor.isAfterLast()) {
                final String roomIdDB = mCursor.getString(mCursor.getColumnIndex("roomid"));
                if (Integer.parseInt(roomIdDB) >= 500) {
                    NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new PostStringRequest(1, "https://api.chatservice.example/gcm_server_php/user_leaving_room.php", new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(NetworkError error) {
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
        interstitialAd2 = null;

        AdRequest adRequest;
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
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void a() {
                                interstitialAd2 = null;
                                callUpdateAudioState(RoomActivityUser.this);
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                interstitialAd2 = null;
                                callUpdateAudioState(RoomActivityUser.this);
                            }

                            @Override
                            public void d() {
                                interstitialAd2 = null;
                            }
                        });

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialAd2 = null;
                    }
                });
    }
}

package com.jalvalin.randomneighborchatEnglish;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.vanniktech.emoji.EmojiTextView;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import unnamed.AppUtils;
import unnamed.ConsumeListener;
import unnamed.ConsumeParams;
import unnamed.NetworkSingleton;
import unnamed.PostStringRequest;
import unnamed.PurchaseListener;
import unnamed.Response;
import unnamed.RoomManager;
import unnamed.RoomPopup;
import unnamed.SetupListener;
import unnamed.UserListAdapter;
import unnamed.VolleyError;

@SuppressWarnings({"FieldCanBeLocal", "SpellCheckingInspection", "deprecation"})
public class RoomActivity extends AppCompatActivity implements MessagesFragmentRoom.RoomCallbacks, android.view.View.OnClickListener {
    public RoomPopup adRewardLoader;
    public String deviceId;
    public EmojiEditText messageInput;
    public FrameLayout adContainer;
    public ProgressDialog adProgressDialog;
    public EmojiTextView noticeTitle;
    public EmojiTextView infoText;
    public ImageView backgroundImageView;
    public LinearLayout backgroundLayout2;
    public ProgressDialog leavingDialog;
    public ProgressDialog billingDialog;
    public ProgressDialog adLoadingDialog;
    public UserListAdapter userListAdapter;
    public ProgressDialog adminProgressDialog;
    public BillingClient billingClient;
    public ProgressDialog purchaseDialog;
    public ProgressDialog blockedProgressDialog;
    public ProgressDialog connectDialog;
    public Dialog alertDialog;
    public RoomManager adsHelper;
    public String roomId;
    public String roomName;
    public InterstitialAd interstitialAd;
    public String countryCode;
    public String userEmail;
    public ProgressDialog pendingDialog;
    public ProgressDialog creditDialog;
    public String gcmRegId;
    public boolean nonPersonalizedAds = false;
    public String chatTextColor = "#808080";
    // Only these product ids are consumed after purchase; see handlePurchase.
    public final String[] creditProductIds = {"credit_five_roomaudio_en", "credit_ten_roomaudio_en", "credit_fifteen_roomaudio_en",
            "credit_five_roomimages_en", "credit_ten_roomimages_en", "credit_fifteen_roomimages_en"};
    public boolean adVisible;

    public final void handlePurchase(Purchase purchase) {
        // Without a billing client nothing can be consumed, so the progress dialog is closed here
        // rather than left spinning.
        if (billingClient == null) {
            Toast.makeText(this, R.string.Alrt_IabBilling_Setup_Failed, Toast.LENGTH_LONG).show();
            dismissPurchaseProgress();
            return;
        }
        // Only the six credit products are consumed, so they can be bought again; any other
        // purchase passes through untouched.
        if (Arrays.asList(creditProductIds).contains(purchase.e())) {
            try {
                ConsumeParams consumeParams =
                        ConsumeParams.b().b(purchase.c()).a();
                ConsumeListener listener = new ConsumeListener() {
                    @Override
                    public void a(BillingResult billingResult, String s) {
                        // consumePurchase runs only when the consume result is 0; any other result
                        // leaves the purchase as it was, with no message.
                        if (billingResult.a() == 0) {
                            RoomActivity.consumePurchase(RoomActivity.this, purchase);
                        }
                    }
                };
                billingClient.b(consumeParams, listener);
            } catch (Exception ignored) {
                dismissPurchaseProgress();
                showError(getString(R.string.plzRestartTheApp));
            }
        }
    }

    public final void hideBanner() {
        // The flag and the container's visibility are changed together so they never disagree.
        adVisible = false;
        adContainer.setVisibility(View.GONE);
    }

    public final void showConnectionError(String errorMessage) {
        AlertDialog.Builder builder2 = new AlertDialog.Builder(RoomActivity.this, R.style.MyDialogTheme);
        // The dialog cannot be cancelled; its only button finishes the activity.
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
        // The check marks are reloaded from saved state every time the menu is created, so they
        // match what was stored.
        final MenuItem keepMeLogin = menu.findItem(R.id.menu_roomactivity_keepmelogin);
        updateKeepLoggedIn(keepMeLogin);
        final MenuItem muteItem = menu.findItem(R.id.menu_roomactivity_Notification);
        loadNotificationState(muteItem);
        return true;
    }

    @Override
    public void onDestroy() {
        // Any exception stops the remaining steps, including leaveRooms(), but super.onDestroy()
        // still runs because it sits outside the try.
        try {
            // The billing client is ended and cleared first so that no billing callback reaches an
            // activity that is being destroyed.
            if (billingClient != null) {
                billingClient.c();
                billingClient = null;
            }
            if (purchaseDialog != null) {
                if (purchaseDialog.isShowing()) {
                    purchaseDialog.dismiss();
                    purchaseDialog = null;
                }
            }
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
            // Leaving rooms comes last, after every dialog has been dismissed, so a failure there
            // cannot leave a dialog window attached.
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
                // Toggle items flip their checked state and save 1 for checked or 0 for unchecked,
                // the values leaveRooms reads.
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
            case R.id.menu_userroomactivity_Cancelbackground:
                SharedPreferences sp = getSharedPreferences("myBackgroundsSP", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Writing the "N/A" marker makes applyBackground switch back to the default color.
                editor.putString("RC_RA_BG_Image", "N/A");
                editor.apply();
                applyBackground();
                break;
            default:
                return super.onOptionsItemSelected(item1);
        }
        return true;
    }

    @Override
    public void onPause() {
        clearRoomLogin();
        // Leaving the screen clears the room login and cancels this room's notification under the
        // same hashCode id that onResume uses.
        AppUtils.cancelNotification(getApplicationContext(), roomName.hashCode());
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only results for request code 119 are handled; any other code is ignored.
        if (requestCode == 119) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startAudioRecording();
            } else {
                Toast.makeText(this, getString(R.string.PermissionErrorRecordAudio), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applyChatTextColor();
        checkRoomBlocked(userEmail, roomId);
        // With no connection the user can only press OK, which finishes the activity; the room is
        // entered only when connected.
        if (!adsHelper.isConnected()) {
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
            // The cancelled notification id is roomName.hashCode(), so roomName must be non-null
            // here and the same id must be used when posting.
            AppUtils.cancelNotification(getApplicationContext(), roomName.hashCode());
            enterRoom();
        }
    }

    @Override
    public void onStart() {
        // The socket connection is opened before super.onStart(), on every start.
        connectSocket();
        super.onStart();
    }

    @Override
    public void onStop() {
        adRewardLoader.c("connect");
        super.onStop();
    }

    public final void setupBilling() {
        PurchaseListener purchasesUpdatedListener = new PurchaseListener() {
            @Override
            public void a(BillingResult billingResult, List<Purchase> purchases) {
                // Every purchase in a 0 result is processed. A result of 1 and every other result
                // both refresh the credit view and show the same toast.
                if (billingResult.a() == 0 && purchases != null) {
                    for (Purchase purchase : purchases) {
                        processPurchase(RoomActivity.this, purchase);
                    }
                } else if (billingResult.a() == 1) {
                    updateCreditView(RoomActivity.this);
                    Toast.makeText(RoomActivity.this, R.string.purchaseNotDone, Toast.LENGTH_SHORT).show();
                } else {
                    updateCreditView(RoomActivity.this);
                    Toast.makeText(RoomActivity.this, R.string.purchaseNotDone, Toast.LENGTH_SHORT).show();
                }
            }
        };
        billingClient = BillingClient.g(this).c(purchasesUpdatedListener).b().a();

        // Connect only when the client is not ready yet
        if (!billingClient.e()) {
            billingClient.j(new SetupListener() {
                @Override
                public void a(@NonNull BillingResult billingResult) {
                    // Purchases are restored only after setup reports 0; a failed setup restores
                    // nothing.
                    if (billingResult.a() == 0) {
                        restorePurchases(RoomActivity.this);
                    }
                }

                @Override
                public void b() {
                }
            });
        }
    }

    public final boolean isPurchased(@NonNull Purchase purchase) {
        return purchase.b() == 1;
    }

    public final void loadAdSettings() {
        deleteNativeAds();
        SharedPreferences sharedPreferencesAds = getSharedPreferences("sharedprefads", Context.MODE_PRIVATE);
        // Both flags default to true, so ads stay personalized unless the user is marked as inside
        // the EEA and has turned personalized ads off.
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
        // countryCode must already be set, or equals() throws; the first interstitial also needs
        // roomFeatureEnabled to be 1.
        if (countryCode.equals("I")) {
            if (GCMIntentService.roomFeatureEnabled == 1) {
                loadInterstitialAd();
            }
        }
        // This second interstitial is requested on every call, whatever the country or feature
        // flag.
        loadInterstitialAd2();
    }

    public final void applyBackground() {
        try {
            SharedPreferences sp = getSharedPreferences("myBackgroundsSP", Context.MODE_PRIVATE);
            String backgroundImage = sp.getString("RC_RA_BG_Image", "N/A");
            // "N/A" is the marker for no custom image, written by the cancel-background menu item;
            // it falls back to the solid chat background color.
            if (backgroundImage.equals("N/A")) {
                backgroundLayout2 = findViewById(R.id.roomActivityBackgroundLinearLayout);
                backgroundLayout2.setBackgroundColor(getResources().getColor(R.color.chatBackground));
            } else {
                setBackgroundImage(backgroundImage);
            }
        } catch (Exception ignored) {
        }
    }

    public final void loadInterstitialAd2() {
        AdRequest adRequest;
        // The old ad is dropped before loading so a stale ad is never shown while the new request
        // is pending.
        interstitialAd = null;
        if (nonPersonalizedAds) {
            Bundle extras = new Bundle();
            // The "npa" extra set to "1" asks AdMob for non-personalized ads.
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder().b(AdMobAdapter.class, extras).c();
        } else {
            adRequest = new AdRequest.Builder().c();
        }
        InterstitialAd.a(this, getString(R.string.interstitial_randomchat_adID), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void a(@NonNull LoadAdError loadAdError) {
                interstitialAd = null;
            }

            @Override
            public void b(@NonNull InterstitialAd ad) {
                interstitialAd = ad;
                // Two of these callbacks go on with onRoomLoaded; d() only clears the reference.
                // Every path nulls interstitialAd so one ad is never shown twice.
                ad.b(new FullScreenContentCallback() {
                    @Override
                    public void a() {
                        interstitialAd = null;
                        onRoomLoaded(RoomActivity.this);
                    }

                    @Override
                    public void b(AdError adError) {
                        interstitialAd = null;
                        onRoomLoaded(RoomActivity.this);
                    }

                    @Override
                    public void d() {
                        interstitialAd = null;
                    }

                });
            }
        });
    }

    public final void applyChatTextColor() {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            int textColor = sharedPreferences.getInt(SettingsActivity.chatTextColorPref, R.color.defaultChatTextColor);
            // The mask drops the alpha byte, so 0xFF336699 becomes "#336699", which
            // Color.parseColor accepts.
            chatTextColor = "#" + Integer.toHexString(textColor & 0x00ffffff);
        } catch (Exception ignored) {
            // The same grey as the field's initial value, used whenever the stored preference
            // cannot be read.
            chatTextColor = "#808080";
        }
        try {
            // A string that cannot be parsed is ignored, and the input keeps its current color.
            messageInput.setTextColor(Color.parseColor(chatTextColor));
        } catch (Exception ignored) {
        }
    }

    public final void enterRoom() {
        try {
            SharedPreferences prefs = getSharedPreferences("loginToRoom", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Only rooms "1", "3" and "4" have a login flag; any other id still gets the enter
            // request but writes no flag.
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
        // The server response and any error are both ignored, so a failed enter request is never
        // retried or reported.
        PostStringRequest stringRequest = new PostStringRequest(1, "https://api.chatservice.example/gcm_server_php/enter_room_dev.php",
                new Response.Listener<String>() {
                    @Override
                    public void a(String response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void a(VolleyError error) {

                    }
                }) {
            @Override
            public Map<String, String> t() {
                Map<String, String> params = new HashMap<>();
                params.put("regId", gcmRegId);
                params.put("email", userEmail);
                params.put("roomid", roomId);
                params.put("deviceid", deviceId);
                return params;
            }
        };
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().a(stringRequest);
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
        // With each flag at 0 or 1, the sum is 0 only when all three rooms are to be left; then
        // one request leaves every room instead of three separate ones.
        if (keepMainRoomStatus + keepCleanRoomStatus + keepAdultRoomStatus == 0) {
            // Sends only regId and email, because this request leaves every room at once.
            PostStringRequest stringRequest = new PostStringRequest(1, "https://api.chatservice.example/gcm_server_php/leaving_all_rooms.php",
                    new Response.Listener<String>() {
                        @Override
                        public void a(String response) {
                            // In this branch old messages are pruned only after the server
                            // answers, on success or on error alike, so both listeners must keep
                            // the same delete.
                            getContentResolver().delete(DataProvider.roomMessagesUri, "time <= date('now', '-3 day') ", null);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void a(VolleyError error) {
                            getContentResolver().delete(DataProvider.roomMessagesUri, "time <= date('now', '-3 day') ", null);
                        }
                    }) {
                @Override
                public Map<String, String> t() {
                    Map<String, String> params = new HashMap<>();
                    params.put("regId", gcmRegId);
                    params.put("email", userEmail);
                    return params;
                }
            };
            NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().a(stringRequest);
        } else {
            if (keepMainRoomStatus == 0) {
                PostStringRequest leavingMainRequest = new PostStringRequest(1, "https://api.chatservice.example/gcm_server_php/leaving_room.php",
                        new Response.Listener<String>() {
                            @Override
                            public void a(String response) {
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void a(VolleyError error) {
                            }
                        }) {
                    @Override
                    public Map<String, String> t() {
                        Map<String, String> params = new HashMap<>();
                        params.put("regId", gcmRegId);
                        params.put("email", userEmail);
                        params.put("roomid", "1");
                        return params;
                    }
                };
                NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().a(leavingMainRequest);
            }
            if (keepCleanRoomStatus == 0) {
                PostStringRequest leavingCleanRoomRequest = new PostStringRequest(1, "https://api.chatservice.example/gcm_server_php/leaving_room.php",
                        new Response.Listener<String>() {
                            @Override
                            public void a(String response) {

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void a(VolleyError error) {

                            }
                        }) {
                    @Override
                    public Map<String, String> t() {
                        Map<String, String> params = new HashMap<>();
                        params.put("regId", gcmRegId);
                        params.put("email", userEmail);
                        params.put("roomid", "3");
                        return params;
                    }
                };
                NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().a(leavingCleanRoomRequest);
            }
            if (keepAdultRoomStatus == 0) {
                PostStringRequest leavingAdultRoomRequest = new PostStringRequest(1, "https://api.chatservice.example/gcm_server_php/leaving_room.php",
                        new Response.Listener<String>() {
                            @Override
                            public void a(String response) {

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void a(VolleyError error) {

                            }
                        }) {
                    @Override
                    public Map<String, String> t() {
                        Map<String, String> params = new HashMap<>();
                        params.put("regId", gcmRegId);
                        params.put("email", userEmail);
                        params.put("roomid", "4");
                        return params;
                    }
                };
                NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().a(leavingAdultRoomRequest);
            }
            // Here pruning does not wait for the leave requests; it runs right after they are
            // queued. Rows whose time is on or before the date three days back are removed.
            getContentResolver().delete(DataProvider.roomMessagesUri, "time <= date('now', '-3 day') ", null);
        }
    }

}

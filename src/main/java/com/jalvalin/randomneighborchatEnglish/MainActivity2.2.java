package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.Purchase;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.tabs.TabLayout;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import unnamed.NetworkRequest;
import unnamed.ConsumeRequest;
import unnamed.ConsumeCallback;
import unnamed.NetworkSingleton;
import unnamed.AcknowledgeRequest;
import unnamed.AcknowledgeCallback;
import unnamed.RetryPolicy;
import unnamed.PostStringRequest;
import unnamed.JsonArray;
import unnamed.JsonObject;
import unnamed.RequestQueue;
import unnamed.Response;
import unnamed.NetworkError;
import unnamed.AppUtils;

public class MainActivity2 extends AppCompatActivity {

    /**
     * The identity fields are static, so every instance shares them, and request params built
     * later read their current values.
     */
    public static String userEmail;
    public static String userName;
    public static String userGender;
    public static String regId2;
    /**
     * Holds 0 to 4. It decides where the interstitial callbacks navigate after the ad.
     */
    public static int lastScreenType;

    //Interstitial Ad Variables
    public static InterstitialAd interstitialAd;

    /**
     * Static, unlike the other feature flags, so it outlives any one instance.
     */
    public static boolean displayCountriesActive;

    public String infoText;

    public Purchase currentPurchase;
    public Purchase pendingPurchase;
    public Purchase lastPurchase;
    public Purchase storedPurchase;
    public Purchase selectedPurchase;
    public Purchase latestPurchase;

    public String statusText;
    public String detailText;

    //Create Group Variables
    public String createGroupPurchaseToken;

    //Shared Preferences
    public SharedPreferences appPrefs;

    public TextView notificationsText;

    // Billing
    public com.android.billingclient.api.a billingClient;

    public TabLayout tabLayout;

    public SharedPreferences preferences;
    public SharedPreferences cachePrefs;
    public ProgressDialog progressDialog;
    public AlertDialog alertDialog;

    // Banner Ad Variables
    public boolean nonPersonalizedAds = false;

    // Subscription states
    public boolean pinnedAtTopActive = false;
    public boolean hideFromListActive = false;
    public boolean noAdsActive = false;
    public boolean notifyWhenOnlineActive = false;
    public boolean searchAllListsActive = false;
    public boolean createGroupActive = false;
    public boolean pinnedAtTopRenewing = false;
    public boolean hideFromListRenewing = false;
    public boolean noAdsRenewing = false;
    public boolean displayCountriesRenewing = false;
    public boolean notifyWhenOnlineRenewing = false;
    public boolean searchAllListsRenewing = false;
    public boolean createGroupRenewing = false;

    // Subscription product ids and purchase tokens
    public String pinnedAtTopProductId = "";
    public String pinnedAtTopPurchaseToken = "";
    public String hideFromListProductId = "";
    public String hideFromListPurchaseToken = "";
    public String hideFromListOrderId = "";
    public String extraProductId = "";
    public String extraPurchaseToken = "";
    public String noAdsProductId = "";
    public String noAdsPurchaseToken = "";
    public String displayCountriesProductId = "";
    public String displayCountriesPurchaseToken = "";
    public String displayCountriesOrderId = "";
    public String notifyWhenOnlineProductId = "";
    public String notifyWhenOnlinePurchaseToken = "";
    public String notifyWhenOnlineOrderId = "";
    public String searchAllListsProductId = "";
    public String searchAllListsPurchaseToken = "";
    public String createGroupProductId = "";

    //Billing Variable
    public final String[] consumableProductIds = {
            "ten_bulks_v_one_en", "twenty_bulks_v_one_en", "thirty_bulks_v_one_en",
            "five_posts_ww_en",
            "ten_posts_ww_en",
            "fifteen_posts_ww_en",
            "daily_offer_one_ww_en",
            "daily_offer_two_ww_en",
            "daily_offer_three_ww_en"};

    // Shows a toast when the user is unblocked from chat
    public final BroadcastReceiver toastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, R.string.youAreUnblockedFromChat, Toast.LENGTH_LONG).show();
        }
    };

    public void loadInterstitialAd() {
        // Cleared before loading so a stale ad can't be shown while the new one loads. Until a
        // load succeeds, interstitialAd is null.
        interstitialAd = null;
        String adUnitId = getString(R.string.interstitial_randomchat_adID);
        AdRequest adRequest;
        // With nonPersonalizedAds set, the npa extra is attached through AdMobAdapter. Otherwise a
        // plain request is built.
        if (nonPersonalizedAds) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .b(AdMobAdapter.class, extras)
                    .c();
        } else {
            adRequest = new AdRequest.Builder().c();
        }

    InterstitialAd.a(this, adUnitId, adRequest,
    new InterstitialAdLoadCallback() {
        @Override
        public void b(InterstitialAd ad) {
            interstitialAd = ad;
            interstitialAd.b(new FullScreenContentCallback() {
                @Override
                public void a() {
                    interstitialAd = null;
                    final int screen = lastScreenType;
                    // lastScreenType is read when the ad closes, not when it was loaded, so it
                    // reflects whatever screen was requested last. 0 only reloads, 1 to 4 reload
                    // and then continue to the matching screen, and any other value does neither,
                    // leaving interstitialAd null.
                    switch (screen) {
                        case 0:
                            loadInterstitialAd();
                            break;
                        case 1:
                            loadInterstitialAd();
                            continueToScreenOne(MainActivity2.this);
                            break;
                        case 2:
                            loadInterstitialAd();
                            continueToScreenTwo(MainActivity2.this);
                            break;
                        case 3:
                            loadInterstitialAd();
                            continueToScreenThree(MainActivity2.this);
                            break;
                        case 4:
                            loadInterstitialAd();
                            continueToScreenFour(MainActivity2.this);
                            break;
                    }
                }

                @Override
                public void b(AdError adError) {
                    interstitialAd = null;
                    final int screen = lastScreenType;
                    // Same routing as the other close path, so a failed show still moves the user
                    // on to the requested screen instead of stranding them.
                    switch (screen) {
                        case 0:
                            loadInterstitialAd();
                            break;
                        case 1:
                            loadInterstitialAd();
                            continueToScreenOne(MainActivity2.this);
                            break;
                        case 2:
                            loadInterstitialAd();
                            continueToScreenTwo(MainActivity2.this);
                            break;
                        case 3:
                            loadInterstitialAd();
                            continueToScreenThree(MainActivity2.this);
                            break;
                        case 4:
                            loadInterstitialAd();
                            continueToScreenFour(MainActivity2.this);
                            break;

                    }
                }

                @Override
                public void d() {
                    // This path only clears the ad. It neither reloads nor navigates.
                    interstitialAd = null;
                }
            });
        }

        @Override
        public void a(LoadAdError loadAdError) {
            // A failed load is not retried here. The ad stays null until something calls
            // loadInterstitialAd again.
            MainActivity2.interstitialAd = null;
        }
    });
}

    public final void sendLeavingNotifications() {
        Cursor cRooms = MainActivity2.this.getContentResolver()
                .query(DataProvider.postLoginUri, null, "keeplogin = '0' ", null, null);
        if (cRooms.moveToFirst()) {
            while (!cRooms.isAfterLast()) {
                final String roomid = cRooms
                        .getString(cRooms.getColumnIndex("roomid"));
                PostStringRequest jsonObjectRequest = new PostStringRequest(
                        1,
                        "https://ar.chatservice.example/gcm_server_php/user_leaving_post.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(NetworkError error) {
                    }
                }) {
                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("regId", regId2);
                        params.put("email", userEmail);
                        params.put("postid", roomid);

                        return params;
                    }
                };

                NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(jsonObjectRequest);

                cRooms.moveToNext();
            }
        }
        // Closed after all rows are queued. The requests keep only the copied roomid string, not
        // the cursor.
        cRooms.close();
    }


    public final void showFirstTimeUploadDialog() {
        // getPreferences is private to this activity and shadows the preferences field.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        boolean firsttimeuploadpp = preferences.getBoolean("firsttimeuploadpp", true);
        if (firsttimeuploadpp) {
            // The flag is written before the dialog shows, so it appears at most once per these
            // activity preferences, even if dismissed.
            preferences.edit().putBoolean("firsttimeuploadpp", false).apply();
            final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity2.this, R.style.MyDialogTheme);
            builder.setTitle(R.string.ProfilePictureManagement);
            builder.setIcon(R.drawable.m1);
            builder.setMessage(R.string.wannaUploadPP)
                    .setCancelable(true)
                    .setPositiveButton(R.string.CA_DeleteConversationYES, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(MainActivity2.this, ProfilePictureManager.class);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.CA_DeleteConversationNO, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel the dialog
                            dialog.cancel();
                        }
                    });
            final AlertDialog uploadProfileDialog = builder.create();
            uploadProfileDialog.show();
        }

    }

    public final void refreshContent() {
        loadPurchaseTokens();
    }

    public final void restorePurchases() {
        boolean isServiceRunning = false;
        Purchase.a inAppQueryResult = billingClient.h("inapp");
        // Treated as usable only when the result code is 0 and a purchase list is present.
        if (billingClient != null && inAppQueryResult.c() == 0 && inAppQueryResult.b() != null) {
            isServiceRunning = true;
        }
        if (isServiceRunning) {
            if (inAppQueryResult.b().size() > 0) {
                for (final Purchase inappPurchase : inAppQueryResult.b()) {
                    // The try sits inside the loop, so a failing purchase shows the error and the
                    // loop still continues with the rest.
                    try {
                        // Only ids in consumableProductIds are consumed. Other in-app purchases
                        // are left untouched here.
                        if (Arrays.asList(consumableProductIds).contains(inappPurchase.e())) {
                            final ConsumeRequest consumeParams = ConsumeRequest.newBuilder().setPurchaseToken(inappPurchase.c()).build();
                            final ConsumeCallback onConsumeListener = new ConsumeCallback() {
                                @Override
                                public void onConsumeResponse(com.android.billingclient.api.c billingResult, String purchaseToken) {
                                    // forwardPurchase runs only on result code 0. Any other
                                    // consume result is dropped silently.
                                    if (billingResult.a() == 0) {
                                        //Success
                                        forwardPurchase(MainActivity2.this, inappPurchase);
                                    }
                                }
                            };
                            billingClient.b(consumeParams, onConsumeListener);
                        }
                    } catch (Exception e) {
                        dismissPurchaseDialog();
                        showErrorMessage(getString(R.string.plzRestartTheApp));
                    }
                }
            }
        }
        // Reset so the subscription phase depends only on its own query, not on the in-app result.
        isServiceRunning = false;
        Purchase.a subsQueryResult = billingClient.h("subs");
        if (billingClient != null && subsQueryResult.c() == 0 && subsQueryResult.b() != null) {
            isServiceRunning = true;
        }
        // The else branch runs when the query fails, returns no list, or returns an empty list. In
        // each case all subscriptions are disabled.
        if (isServiceRunning && subsQueryResult.b().size() > 0) {
            for (final Purchase subPurchase : subsQueryResult.b()) {
                if (subPurchase != null) {
                    final RequestQueue queue2 = NetworkSingleton.getInstance(MainActivity2.this.getApplicationContext()).getRequestQueue();
                    NetworkRequest<String> myReq = new PostStringRequest(1,
                            "https://ar.chatservice.example/gcm_server_php/verifySub_new.php",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    //Success
                                    String stringStatus = "fail";
                                    String stringPurchaseToken = " ";
                                    String purchaseData = " ";
                                    try {
                                        // Parsing starts at the first '[', so any text before the
                                        // JSON array is skipped. A response with no '[' or an
                                        // empty array throws, and the catch leaves status at
                                        // "fail".
                                        String jsonString = response.substring(response.indexOf("["));
                                        JsonArray jsonArray = new JsonArray(jsonString);
                                        JsonObject object = jsonArray.getJsonObject(0);
                                        stringStatus = object.getString("status");
                                        stringPurchaseToken = object.getString("purchaserToken");
                                        purchaseData = subPurchase.a();
                                    } catch (Exception e) {
                                        stringPurchaseToken = " ";
                                        stringStatus = "fail";
                                    }

                                    // The local check can only downgrade the server's answer to
                                    // "fail", never upgrade it.
                                    if (!isPurchaseValid(MainActivity2.this, subPurchase))
                                        stringStatus = "fail";
                                    if (stringStatus.equals("success")) {
                                        // Acknowledgement and unlocking need the server's token to
                                        // equal this purchase's token and f() to be false.
                                        // Otherwise even a "success" response changes nothing and
                                        // hides no progress.
                                        if (stringPurchaseToken.equals(subPurchase.c()) && !subPurchase.f()) {
                                            AcknowledgeRequest acknowledgePurchaseParams = AcknowledgeRequest.newBuilder().setPurchaseToken(subPurchase.c()).build();
                                            final String finalPurchaseData = purchaseData;
                                            final AcknowledgeRequest finalAcknowledgePurchaseParams = acknowledgePurchaseParams;
                                            MainActivity2.getBillingClient(MainActivity2.this).a(finalAcknowledgePurchaseParams, new AcknowledgeCallback() {
                                                @Override
                                                public void onAcknowledgeResponse(com.android.billingclient.api.c billingResult) {
                                                    // Feature flags change only when the acknowledge
                                                    // result code is 0.
                                                    if (billingResult.a() == 0) {
                                                        // Success
                                                        if (subPurchase.e().equals("pinned_at_top_list_weekly_new_en") || subPurchase.e().equals("pinned_at_top_list_monthly_new_en")) {
                                                            hideProgress(MainActivity2.this);
                                                            // Each feature branch sets the active flag, renewing
                                                            // flag, product id and token, then persists under
                                                            // the same key that setFeatureEnabled switches on,
                                                            // e.g. "pinmeattop" with "1".
                                                            pinnedAtTopActive = true;
                                                            pinnedAtTopRenewing = subPurchase.g();
                                                            pinnedAtTopProductId = subPurchase.e();
                                                            pinnedAtTopPurchaseToken = subPurchase.c();
                                                            saveSubscription(MainActivity2.this, "pinmeattop", "1", true, finalPurchaseData, getString(R.string.tyfsto_pinontop));
                                                        }
                                                        if (subPurchase.e().equals("hide_me_from_list_weekly_en") || subPurchase.e().equals("hide_me_from_list_monthly_en")) {
                                                            hideProgress(MainActivity2.this);
                                                            hideFromListActive = true;
                                                            hideFromListRenewing = subPurchase.g();
                                                            hideFromListProductId = subPurchase.e();
                                                            hideFromListPurchaseToken = subPurchase.c();
                                                            saveSubscription(MainActivity2.this, "hidemefromthelist", "1", true, finalPurchaseData, getString(R.string.tyfsto_hideme));
                                                        }
                                                        if (subPurchase.e().equals("noads_weekly_en") || subPurchase.e().equals("noads_monthly_en")) {

                                                            noAdsActive = true;
                                                            noAdsRenewing = subPurchase.g();
                                                            noAdsProductId = subPurchase.e();
                                                            noAdsPurchaseToken = subPurchase.c();
                                                            saveSubscription(MainActivity2.this, "noads", "1", true, finalPurchaseData, getString(R.string.tyfsto_noads));
                                                        }
                                                        if (subPurchase.e().equals("display_countries_weekly_en") || subPurchase.e().equals("display_countries_monthly_en")) {
                                                            displayCountriesActive = true;
                                                            displayCountriesRenewing = subPurchase.g();
                                                            displayCountriesProductId = subPurchase.e();
                                                            displayCountriesPurchaseToken = subPurchase.c();
                                                            saveSubscription(MainActivity2.this, "displaycountries", "1", true, finalPurchaseData, getString(R.string.tyfsto_displaycountry));
                                                        }
                                                        if (subPurchase.e().equals("notify_when_online_weekly_en") || subPurchase.e().equals("notify_when_online_monthly_en")) {
                                                            notifyWhenOnlineActive = true;
                                                            notifyWhenOnlineRenewing = subPurchase.g();
                                                            notifyWhenOnlineProductId = subPurchase.e();
                                                            notifyWhenOnlinePurchaseToken = subPurchase.c();
                                                            saveSubscription(MainActivity2.this, "notifywhenonline", "1", true, finalPurchaseData, getString(R.string.tyfsto_notifyme));
                                                        }
                                                        if (subPurchase.e().equals("search_in_all_lists_weekly_en") || subPurchase.e().equals("search_in_all_lists_monthly_en")) {
                                                            searchAllListsActive = true;
                                                            searchAllListsRenewing = subPurchase.g();
                                                            searchAllListsProductId = subPurchase.e();
                                                            searchAllListsPurchaseToken = subPurchase.c();
                                                            saveSubscription(MainActivity2.this, "searchinalllist", "1", true, finalPurchaseData, getString(R.string.tyfsto_searchall));
                                                        }

                                                        // The group subscription is not stored through
                                                        // saveSubscription. It shows thanks and opens
                                                        // CreateRoom with the email, and the result comes
                                                        // back under getPurchaseRequestCodeA().
                                                        if (subPurchase.e().equals("create_weekly_group_en") || subPurchase.e().equals("create_monthly_group_en")) {
                                                            hideProgress(MainActivity2.this);
                                                            showMessage(getString(R.string.thankYouForSubscribing));
                                                            createGroupActive = true;
                                                            createGroupRenewing = subPurchase.g();
                                                            createGroupProductId = subPurchase.e();
                                                            createGroupPurchaseToken = subPurchase.c();
                                                            Intent intent = new Intent(MainActivity2.this, CreateRoom.class);
                                                            intent.putExtra("email", userEmail);
                                                            startActivityForResult(intent, getPurchaseRequestCodeA());
                                                        }
                                                    } else {
                                                        // A non-zero acknowledge result leaves every
                                                        // subscription flag as it was.
                                                        hideProgress(MainActivity2.this);
                                                        showErrorMessage(getString(R.string.plzRestartTheApp));
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            },
                            new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(NetworkError error) {
                                    //Failure
                                    hideProgress(MainActivity2.this);
                                    Toast.makeText(MainActivity2.this, R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
                                }
                            }) {

                        @Override
                        public Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();
                            // Purchase data and signature are sent with the email so the server
                            // can verify the subscription.
                            params.put("myResponseData", subPurchase.a());
                            params.put("mySignature", subPurchase.d());
                            params.put("email", userEmail);
                            return params;
                        }
                    };
                    // Uses the shared request timeout from GCMIntentService.
                    myReq.setRetryPolicy(new RetryPolicy(
                            GCMIntentService.requestTimeoutMs,
                            1,
                            1.0F)
                    );
                    // Caching is off so each verification gets a fresh server answer.
                    myReq.setShouldCache(false);
                    queue2.add(myReq);
                }
            }
        } else {
            disableAllSubscriptions();
        }
    }

    public final void registerMessageReceivers() {
        // RECEIVER_NOT_EXPORTED limits these receivers to broadcasts sent from within the app.
        ContextCompat.registerReceiver(this, incomingMessageReceiver, new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_ToMainActivity"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, blockFromChatReceiver, new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_BLOCK_FROM_CHAT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, unblockFromRoomReceiver, new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_UNBLOCK_FROM_ROOM"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, unblockFromUserRoomReceiver, new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_UNBLOCK_FROM_USER_ROOM"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // toastReceiver listens for the unblock-from-chat action.
        ContextCompat.registerReceiver(this, toastReceiver, new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_UNBLOCK_FROM_CHAT"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public final void showProfilePictureChoiceDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity2.this, R.style.MyDialogTheme);
        builder.setTitle(R.string.ProfilePictureManagement);
        builder.setMessage(R.string.pleaseSelect)
                .setCancelable(true)
                .setPositiveButton(R.string.uploadProfilePic, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(MainActivity2.this, ProfilePictureManager.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.selectAvatar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        openAvatarSelection(MainActivity2.this);
                    }
                });
        final AlertDialog uploadProfileDialog = builder.create();
        uploadProfileDialog.show();
    }


    public final void setFeatureEnabled(String feature, boolean enabled) {

        // Keys match those passed to saveSubscription. Unknown keys leave every flag unchanged,
        // and createGroupActive is not set here.
        switch (feature) {
            case "pinmeattop":
                pinnedAtTopActive = enabled;
                break;
            case "hidemefromthelist":
                hideFromListActive = enabled;
                break;
            case "noads":
                noAdsActive = enabled;
                break;
            case "displaycountries":
                // displayCountriesActive is static, so this change is seen by every instance of
                // the activity.
                displayCountriesActive = enabled;
                break;
            case "notifywhenonline":
                notifyWhenOnlineActive = enabled;
                break;
            case "searchinalllist":
                searchAllListsActive = enabled;
                break;
        }

    }

    // TabLayout
    public final void setupTabs() {
        // Online
        TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        textView.setText(R.string.tab_Online);
        textView.setGravity(Gravity.CENTER);
        textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.groupicon, 0, 0);
        // Custom views are bound in a fixed order: Online, Favorites, History, inbox, Rooms,
        // Private Rooms, Media Share, at positions 0 to 6.
        tabLayout.w(0).o(textView);
        // Favorites
        TextView textView1 = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        textView1.setText(R.string.tab_Favorites);
        textView1.setGravity(Gravity.CENTER);
        textView1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.favoriteicon, 0, 0);
        tabLayout.w(1).o(textView1);
        // History
        TextView textView2 = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        textView2.setText(R.string.tab_History);
        textView2.setGravity(Gravity.CENTER);
        textView2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.history, 0, 0);
        tabLayout.w(2).o(textView2);
        // Conversation inbox
        String unreadcount = AppUtils.getUnreadCount(getApplicationContext());
        TextView textView3 = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        // The tab text is the unread count itself rather than a label.
        textView3.setText(AppUtils.getUnreadCount(getApplicationContext()));
        textView3.setGravity(Gravity.CENTER);
        // The comparison is on the string, so only an exact "0" shows the open envelope. For
        // example, "3" shows the new-message icon.
        if (!unreadcount.equals("0")) {
            textView3.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.newmessageicon, 0, 0);
        } else {
            textView3.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.openenvelope, 0, 0);
        }
        tabLayout.w(3).o(textView3);
        // Rooms
        TextView textView4 = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        textView4.setText(R.string.tab_Rooms);
        textView4.setGravity(Gravity.CENTER);
        textView4.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.room_icon, 0, 0);
        tabLayout.w(4).o(textView4);
        // Private Rooms
        TextView textView5 = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        textView5.setText(R.string.tab_PrivateRooms);
        textView5.setGravity(Gravity.CENTER);
        textView5.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.privateroom, 0, 0);
        tabLayout.w(5).o(textView5);
        // Media Share
        TextView textView6 = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        textView6.setText(R.string.tab_MediaShare);
        textView6.setGravity(Gravity.CENTER);
        textView6.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_mediashare, 0, 0);
        tabLayout.w(6).o(textView6);
    }


}

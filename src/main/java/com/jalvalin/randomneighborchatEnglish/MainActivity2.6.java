package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import unnamed.AppUtils;
import unnamed.NetworkSingleton;
import unnamed.PostStringRequest;
import unnamed.PurchaseFlowParams;
import unnamed.RequestError;
import unnamed.RoomPopup;
import unnamed.ServerJson;
import unnamed.ServerResponse;
import unnamed.SkuDetailsListener;

/**
 * Holds the current user and target state in fields, runs the subscription choosers, and opens the
 * chat, room and post screens behind per-screen interstitial counters. The static fields are
 * shared by every instance.
 */
public class MainActivity2 extends AppCompatActivity {

    public static String userEmail;
    public static String longitude2;
    public static String latitude2;
    public static int lastScreenType; // 1 -> chat , 3 -> room , 4 -> post
    public static InterstitialAd interstitialAd;
    public String email;
    public String name;
    public String gender;
    public String age;
    public String regId;
    public String longitude;
    public Purchase currentPurchase;
    public String latitude;
    public String avatar;
    public String rank;
    public String activityLevel;
    public String deviceId;
    public String roomId;
    public String roomName;
    public String roomMembers;
    public String postId;
    public String postOwner;
    public String postDesc;
    public String postType;
    public String postName;
    public SharedPreferences cachePrefs;
    public String postExtra;
    public RoomPopup connection;
    public TextView textView;
    public Context context;
    public BillingClient billingClient;
    public SharedPreferences appPrefs;
    public SharedPreferences userPrefs;
    public boolean pinMeAtTopActive = false;
    public boolean searchAllListsActive = false;
    public boolean hideMeFromListActive = false;
    public boolean pinAutoRenewing = false;
    public boolean noAdsActive = false;
    public boolean displayCountriesActive = false;
    public boolean notifyWhenOnlineActive = false;
    public boolean searchAutoRenewing = false;
    public String pinMeAtTopProductId = "";
    public String pinWeeklySku = "";
    public String pinMonthlySku = "";
    public String selectedPinSku = "";
    public String searchAllListsProductId = "";
    public String searchWeeklySku = "";
    public String searchMonthlySku = "";
    public String selectedSearchSku = "";
    public int avatarSize = 100;
    public int dialogWidth = 500;
    public int appVersionCode = 0;

    public final void showPinMeAtTopSubscriptionDialog() {

        // Response code 0 means the billing client reports subscriptions as supported. Anything
        // else stops before any dialog is built.
        if(billingClient.isFeatureSupported("subscriptions").getResponseCode() != 0){
            showErrorMessage(getString(R.string.subscriptionNotSupported));
            return;
        }


        // An active subscription gets only a toast; the chooser is built only when
        // pinMeAtTopActive is false.
        if (pinMeAtTopActive){
            Toast.makeText(MainActivity2.this, R.string.alreadySubscribed, Toast.LENGTH_SHORT).show();
        } else {

            final CharSequence[] items;
            if(pinMeAtTopActive && pinAutoRenewing){

                items = new CharSequence[1];

                if(pinMeAtTopProductId.equals("pinned_at_top_list_weekly_new_en")){
                    items[0] = getString(R.string.subscription_monthly_pinmeontop);
                    pinWeeklySku = "pinned_at_top_list_monthly_new_en";
                } else {
                    items[0] = getString(R.string.subscription_weekly_pinmeontop);
                    pinWeeklySku = "pinned_at_top_list_weekly_new_en";
                }

                pinMonthlySku = "";

            } else {

                items = new CharSequence[2];
                items[0] = getString(R.string.subscription_weekly_pinmeontop);
                items[1] = getString(R.string.subscription_monthly_pinmeontop);
                pinWeeklySku = "pinned_at_top_list_weekly_new_en";
                pinMonthlySku = "pinned_at_top_list_monthly_new_en";
            }



            int titleId = R.string.subscription_period_prompt;
            if (pinMeAtTopActive){
                if(!pinAutoRenewing)
                    titleId = R.string.subscription_resignup_prompt;
                else
                    titleId = R.string.subscription_update_prompt;
            }



            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            builder
                    .setTitle(titleId)
                    .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            if (item == 0) {
                                selectedPinSku = pinWeeklySku;
                            } else if (item == 1) {
                                selectedPinSku = pinMonthlySku;
                            }
                        }
                    })
                    .setPositiveButton(R.string.subscription_prompt_continue,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    String currentEmail = userEmail;


                                    // The preselected first row does not fire the choice listener,
                                    // so the selection stays empty unless the user taps a row.
                                    // Falling back to pinWeeklySku matches that preselected row.
                                    if (TextUtils.isEmpty(selectedPinSku)) {
                                        selectedPinSku = pinWeeklySku;
                                    }

                                    if (!TextUtils.isEmpty(pinMeAtTopProductId) && !pinMeAtTopProductId.equals(selectedPinSku)) {
                                        List<String> moreSkus = new ArrayList<String>();
                                        moreSkus.add(pinMeAtTopProductId);
                                    }


                                    // hideBillingProgress appears in the catch below and in both
                                    // callbacks of setServiceSubscription.
                                    startBillingProgress(MainActivity2.this);

                                    // Only synchronous failures while building the query or
                                    // issuing it land in the catch. Results delivered later to the
                                    // listener never reach it.
                                    try {
                                        List<String> skuList = new ArrayList<String> ();
                                        skuList.add(selectedPinSku);
                                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

                                        // "subs" marks the query as a subscription query rather
                                        // than an in-app product query.
                                        params.setSkusList(skuList).setType("subs");
                                        getBillingClient(MainActivity2.this).querySkuDetailsAsync(params.build(), new SkuDetailsListener() {
                                            @Override
                                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                                // Process the result.

                                            if(billingResult.getResponseCode() == 0) {
                                                // One SKU was requested, so the billing flow starts
                                                // only when exactly one detail comes back. A non-OK
                                                // code or any other list size launches nothing.
                                                if (skuDetailsList != null && skuDetailsList.size() == 1) {
                                                    SkuDetails skuDetails = skuDetailsList.get(0);
                                                    PurchaseFlowParams.Builder billingFlowParams = PurchaseFlowParams.newBuilder().setSkuDetails(skuDetails);
                                                    getBillingClient(MainActivity2.this).launchBillingFlow(MainActivity2.this, billingFlowParams.build());
                                                }
                                            }
                                            }
                                        });


                                    } catch (Exception e) {
                                        // If the resource lookup itself throws, the hard-coded
                                        // message below is shown instead, and the progress is
                                        // hidden on both paths.
                                        try {
                                            hideBillingProgress(MainActivity2.this);
                                            showErrorMessage(getResources().getString(R.string.Iab_errorLaunchingPurchaseFlow));
                                        } catch (Exception e2) {
                                            hideBillingProgress(MainActivity2.this);
                                            showErrorMessage("Error launching purchase flow. Another async operation in progress.");

                                        }

                                    }




                                    // Clearing is safe here even though the query is still
                                    // running, because skuList already holds the chosen SKU. It
                                    // also means the next dialog starts with an empty selection,
                                    // so the weekly fallback applies again.
                                    selectedPinSku = "";
                                    pinMeAtTopProductId = "";
                                    pinMonthlySku = "";

                                }
                            })
                    .setNegativeButton(R.string.subscription_prompt_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancelling reports status "0" with enable false and the
                                    // placeholder "NoJson" instead of a purchase JSON.
                                    reportSubscriptionChoice(MainActivity2.this, "pinmeattop", "0", false, "NoJson", null);
                                }
                            });

            AlertDialog d = builder.create();
            d.show();
        }
    }

    public final void deleteOldEntries() {
        // SQLite's date('now', '-2 day') yields a UTC day string with no time part, compared as
        // text against created_at. A created_at of "D 10:00:00" on the cutoff day D sorts after
        // "D" and is kept, while every row from earlier days is deleted.
        getContentResolver().delete(DataProvider.CONTENT_URI_4, "created_at <= date('now', '-2 day') ", null);
    }

    /**
     * Same flow as showPinMeAtTopSubscriptionDialog, using the search-in-all-lists SKUs and the
     * "searchinalllist" key.
     */
    public final void showSearchAllListsSubscriptionDialog() {

        if(billingClient.isFeatureSupported("subscriptions").getResponseCode() != 0){
            showErrorMessage(getString(R.string.subscriptionNotSupported));
            return;
        }


        if (searchAllListsActive){
            Toast.makeText(MainActivity2.this, R.string.alreadySubscribed, Toast.LENGTH_SHORT).show();
        } else {

            final CharSequence[] items;
            if(searchAllListsActive && searchAutoRenewing){

                items = new CharSequence[1];

                if(searchAllListsProductId.equals("search_in_all_lists_weekly_en")){
                    items[0] = getString(R.string.subscription_monthly_searchall);
                    searchWeeklySku = "search_in_all_lists_monthly_en";
                } else {
                    items[0] = getString(R.string.subscription_weekly_searchall);
                    searchWeeklySku = "search_in_all_lists_weekly_en";
                }

                searchMonthlySku = "";

            } else {

                items = new CharSequence[2];
                items[0] = getString(R.string.subscription_weekly_searchall);
                items[1] = getString(R.string.subscription_monthly_searchall);
                searchWeeklySku = "search_in_all_lists_weekly_en";
                searchMonthlySku = "search_in_all_lists_monthly_en";
            }



            int titleId = R.string.subscription_period_prompt;
            if (searchAllListsActive){
                if(!searchAutoRenewing)
                    titleId = R.string.subscription_resignup_prompt;
                else
                    titleId = R.string.subscription_update_prompt;
            }



            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            builder
                    .setTitle(titleId)
                    .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            if (item == 0) {
                                selectedSearchSku = searchWeeklySku;
                            } else if (item == 1) {
                                selectedSearchSku = searchMonthlySku;
                            }
                        }
                    })
                    .setPositiveButton(R.string.subscription_prompt_continue,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    String currentEmail = userEmail;


                                    // As in the pin dialog, an untouched preselection leaves this
                                    // empty, and the weekly SKU is what row 0 shows.
                                    if (TextUtils.isEmpty(selectedSearchSku)) {
                                        selectedSearchSku = searchWeeklySku;
                                    }

                                    if (!TextUtils.isEmpty(searchAllListsProductId) && !searchAllListsProductId.equals(selectedSearchSku)) {
                                        List<String> moreSkus = new ArrayList<String>();
                                        moreSkus.add(searchAllListsProductId);
                                    }


                                    startBillingProgress(MainActivity2.this);

                                    try {
                                        List<String> skuList = new ArrayList<String> ();
                                        skuList.add(selectedSearchSku);
                                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

                                        params.setSkusList(skuList).setType("subs");
                                        getBillingClient(MainActivity2.this).querySkuDetailsAsync(params.build(), new SkuDetailsListener() {
                                            @Override
                                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                                // Process the result.

                                                if(billingResult.getResponseCode() == 0) {
                                                    if (skuDetailsList != null && skuDetailsList.size() == 1) {
                                                        SkuDetails skuDetails = skuDetailsList.get(0);
                                                        PurchaseFlowParams.Builder billingFlowParams = PurchaseFlowParams.newBuilder().setSkuDetails(skuDetails);
                                                        getBillingClient(MainActivity2.this).launchBillingFlow(MainActivity2.this, billingFlowParams.build());
                                                    }
                                                }
                                            }
                                        });


                                    } catch (Exception e) {
                                        try {
                                            hideBillingProgress(MainActivity2.this);
                                            showErrorMessage(getResources().getString(R.string.Iab_errorLaunchingPurchaseFlow));
                                        } catch (Exception e2) {
                                            hideBillingProgress(MainActivity2.this);
                                            showErrorMessage("Error launching purchase flow. Another async operation in progress.");

                                        }

                                    }


                                    // skuList already holds the chosen SKU, so clearing these does
                                    // not change the query in flight.
                                    selectedSearchSku = "";
                                    searchAllListsProductId = "";
                                    searchMonthlySku = "";

                                }
                            })
                    .setNegativeButton(R.string.subscription_prompt_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    reportSubscriptionChoice(MainActivity2.this, "searchinalllist", "0", false, "NoJson", null);
                                }
                            });

            AlertDialog d = builder.create();
            d.show();
        }
    }

    /**
     * The local flags are cleared first and unconditionally. The server call's result is ignored,
     * so local state stays cleared whether the request succeeds or fails.
     */
    public final void disableAllSubscriptions() {

        SharedPreferences mPrefs = getSharedPreferences("myCurrentSubscriptions", 0);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putBoolean("pinmeattop", false);
        mEditor.putBoolean("hidemefromthelist", false);
        mEditor.putBoolean("noads", false);
        mEditor.putBoolean("displaycountries", false);
        mEditor.putBoolean("notifywhenonline", false);
        mEditor.putBoolean("searchinalllist", false);
        mEditor.apply();
        NetworkSingleton.getInstance(MainActivity2.this.getApplicationContext()).getRequestQueue().add(new PostStringRequest(1, "https://api.neighborchat.example/gcm_server_php/disable_all_subsciptions.php",
                new ServerResponse.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                    }
                },
                new ServerResponse.ErrorListener() {
                    @Override
                    public void onErrorResponse(RequestError error) {
                    }
                }
        ) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> parametros = new HashMap<String, String>();

                // userEmail is read when the request builds its parameters, not when the request
                // is queued.
                parametros.put("email", userEmail);

                return parametros;
            }
        });
    }

    /**
     * Passing null to putString removes the key, so a null longitude2 or latitude2 erases the
     * stored value rather than storing null.
     */
    public final void saveLocation() {
        SharedPreferences.Editor mEditor = getSharedPreferences("myPref", 0).edit();
        mEditor.putString("LocLong", longitude2);
        mEditor.putString("LocLat", latitude2);
        mEditor.apply();
    }

    /**
     * Uses the same six keys as disableAllSubscriptions, without contacting the server.
     */
    public final void clearLocalSubscriptions() {
        SharedPreferences.Editor mEditor = getSharedPreferences("myCurrentSubscriptions", 0).edit();
        mEditor.putBoolean("pinmeattop", false);
        mEditor.putBoolean("hidemefromthelist", false);
        mEditor.putBoolean("noads", false);
        mEditor.putBoolean("displaycountries", false);
        mEditor.putBoolean("notifywhenonline", false);
        mEditor.putBoolean("searchinalllist", false);
        mEditor.apply();
    }

    /**
     * serviceName is the preference key in "myCurrentSubscriptions", for example "pinmeattop" or
     * "searchinalllist". Only a "SUCCESS" status stores enable. A non-SUCCESS status, an exception
     * while reading the response, or a network error all store false.
     */
    public final void setServiceSubscription(final String serviceName, final String subscriptionStatus, final boolean enable, final String originalJson, final String successMsg) {


        NetworkSingleton.getInstance(MainActivity2.this.getApplicationContext()).getRequestQueue().add(new PostStringRequest(1, "https://api.neighborchat.example/gcm_server_php/en_dis_Ser_Subs.php",
                new ServerResponse.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // The billing progress is hidden before parsing, so it goes away even when
                        // parsing throws.
                        hideBillingProgress(MainActivity2.this);
                        try {
                            ServerJson res = new ServerJson(response);


                            String strStatus = res.getString("STATUS");

                            if (strStatus.equals("SUCCESS")) {

                                SharedPreferences sharedPreferences = getSharedPreferences("myCurrentSubscriptions", 0);
                                SharedPreferences.Editor mEditor = sharedPreferences.edit();
                                mEditor.putBoolean(serviceName, enable);
                                mEditor.apply();

                                // A null successMsg updates the flag silently.
                                if (successMsg != null) {
                                    showMessage(successMsg);
                                }

                            } else {
                                SharedPreferences sharedPreferences = getSharedPreferences("myCurrentSubscriptions", 0);
                                SharedPreferences.Editor mEditor = sharedPreferences.edit();
                                mEditor.putBoolean(serviceName, false);
                                mEditor.apply();
                            }

                        } catch (Exception e) {

                            SharedPreferences sharedPreferences = getSharedPreferences("myCurrentSubscriptions", 0);
                            SharedPreferences.Editor mEditor = sharedPreferences.edit();
                            mEditor.putBoolean(serviceName, false);
                            mEditor.apply();
                        }

                    }
                },
                new ServerResponse.ErrorListener() {
                    @Override
                    public void onErrorResponse(RequestError error) {
                        hideBillingProgress(MainActivity2.this);
                        SharedPreferences sharedPreferences = getSharedPreferences("myCurrentSubscriptions", 0);
                        SharedPreferences.Editor mEditor = sharedPreferences.edit();
                        mEditor.putBoolean(serviceName, false);
                        mEditor.apply();
                    }
                }
        ) {
            @Override
            public Map<String, String> getParams() {
                // Key names are sent exactly as written. Renaming one changes the request the
                // server receives.
                Map<String, String> parametros = new HashMap<String, String>();
                parametros.put("sub_email", userEmail);
                parametros.put("serviceName", serviceName);
                parametros.put("subsciptionStatus", subscriptionStatus);
                // appVersionCode defaults to 0, so "0" is sent unless it was set beforehand.
                parametros.put("versionCode", String.valueOf(appVersionCode));
                parametros.put("packageName", "com.jalvalin.randomneighborchatEnglish");
                parametros.put("originalJson", originalJson);

                return parametros;
            }
        });

    }

    /**
     * Screen type 4 marks a post. The ad counter lives in its own preference file, so posts, rooms
     * and chats are paced independently.
     */
    public void openPostActivity(String postId, String postOwner, String postDesc, String postType, String postName, String postName2, String postRank, String postActivityLevel, String postDeviceId, String extra) {

        lastScreenType = 4;
        // The post fields are kept on the instance because the branch that shows an ad does not
        // start PostActivity itself.
        this.postId = postId;
        this.postOwner = postOwner;
        this.postDesc = postDesc;
        this.postType = postType;
        this.postName = postName;
        this.postExtra = extra;

        appPrefs = getSharedPreferences("myCurrentSubscriptions", 0);
        // Users with "noads" skip the counter entirely and always go straight to the screen.
        if(!appPrefs.getBoolean("noads", false)) {
            SharedPreferences interstitialAdPref = getSharedPreferences("interstitialAdPOST", 0);
            SharedPreferences.Editor interstitialAdPrefEditor = interstitialAdPref.edit();
            long exitFromChatActivityCount = interstitialAdPref.getLong("exitFromPostActivityCount", 0) + 1;
            interstitialAdPrefEditor.putLong("exitFromPostActivityCount", exitFromChatActivityCount);
            // When the counter reaches GCMIntentService.adultRoomNotifyDefault and an ad is
            // loaded, the counter goes back to 0 and the ad is shown instead of starting
            // PostActivity. With no ad loaded, the counter is not reset, so an ad is tried on
            // every later open. With a threshold of 3: opens 1 and 2 navigate, open 3 shows the ad
            // and resets to 0; without an ad, opens 3 and 4 store 3 and 4 and keep trying.
            if (exitFromChatActivityCount >= GCMIntentService.adultRoomNotifyDefault) {
                if (interstitialAd != null) {
                    interstitialAdPrefEditor.putLong("exitFromPostActivityCount", 0);
                    interstitialAd.show(this);
                } else {
                    loadInterstitialAd();
                    Intent intent = new Intent(MainActivity2.this, PostActivity.class);
                    intent.putExtra("postid", postId);
                    intent.putExtra("postowner", postOwner);
                    intent.putExtra("postdesc", postDesc);
                    intent.putExtra("posttype", postType);
                    intent.putExtra("postname", postName);
                    intent.putExtra("postername", postName2);
                    intent.putExtra("posterrank", postRank);
                    intent.putExtra("posteractivitylevel", postActivityLevel);
                    intent.putExtra("posterdeviceid", postDeviceId);
                    intent.putExtra(postExtra, extra);
                    startActivity(intent);
                }
            } else {

                if (interstitialAd == null) {
                    loadInterstitialAd();
                }

                Intent intent = new Intent(MainActivity2.this, PostActivity.class);
                intent.putExtra("postid", postId);
                intent.putExtra("postowner", postOwner);
                intent.putExtra("postdesc", postDesc);
                intent.putExtra("posttype", postType);
                intent.putExtra("postname", postName);
                intent.putExtra("postername", postName2);
                intent.putExtra("posterrank", postRank);
                intent.putExtra("posteractivitylevel", postActivityLevel);
                intent.putExtra("posterdeviceid", postDeviceId);
                intent.putExtra(postExtra, extra);
                startActivity(intent);
            }

            // A single apply after the branches persists either the incremented count or the reset
            // to 0. apply writes asynchronously, so a read right after may still see the old
            // count.
            interstitialAdPrefEditor.apply();

        } else {
            Intent intent = new Intent(this, PostActivity.class);
            intent.putExtra("postid", postId);
            intent.putExtra("postowner", postOwner);
            intent.putExtra("postdesc", postDesc);
            intent.putExtra("posttype", postType);
            intent.putExtra("postname", postName);
            intent.putExtra("postername", postName2);
            intent.putExtra("posterrank", postRank);
            intent.putExtra("posteractivitylevel", postActivityLevel);
            intent.putExtra("posterdeviceid", postDeviceId);
            intent.putExtra(postExtra, extra);
            startActivity(intent);
        }

    }

    /**
     * The same token is written to each of these static fields and to the four stores below.
     * Leaving one out keeps the previous value in that holder.
     */
    public final void updateRegId(String refreshedToken) {

        MainChatListFragment.userRegId = refreshedToken;
        RoomsListFragment.regId = refreshedToken;
        FavoriteChatListFragment.selectedEmail = refreshedToken;
        HistoryContactsFragment.lastMessage = refreshedToken;
        IncomingMessagesFragment.searchQuery = refreshedToken;
        RoomsListFragmentUser.regId = refreshedToken;
        MediaShareFragment.sessionValue9 = refreshedToken;

        AppUtils.storeEmailPrimary(getApplicationContext(), refreshedToken);
        AppUtils.storeEmailSecondary(getApplicationContext(), refreshedToken);
        AppUtils.storeEmailTertiary(getApplicationContext(), refreshedToken);
        AppUtils.storeEmailQuaternary(getApplicationContext(), refreshedToken);

    }

    /**
     * Same pacing as openPostActivity, with the "interstitialAdUR" counter and the threshold
     * GCMIntentService.cleanRoomCodeDefault.
     */
    public void openRoomActivity(String roomId, String roomName, String roomMemberString) {

        // The room fields are kept on the instance because the ad branch does not start
        // RoomActivityUser itself.
        lastScreenType = 3;
        this.roomId = roomId;
        this.roomName = roomName;
        this.roomMembers = roomMemberString;

        appPrefs = getSharedPreferences("myCurrentSubscriptions", 0);
        if(!appPrefs.getBoolean("noads", false)) {
            SharedPreferences interstitialAdPref = getSharedPreferences("interstitialAdUR", 0);
            SharedPreferences.Editor interstitialAdPrefEditor = interstitialAdPref.edit();
            long exitFromChatActivityCount = interstitialAdPref.getLong("exitFromURoomActivityCount", 0) + 1;
            interstitialAdPrefEditor.putLong("exitFromURoomActivityCount", exitFromChatActivityCount);
            // With no ad loaded the counter is not reset, so every later open keeps trying until
            // an ad is available.
            if (exitFromChatActivityCount >= GCMIntentService.cleanRoomCodeDefault) {
                if (interstitialAd != null) {
                    interstitialAdPrefEditor.putLong("exitFromURoomActivityCount", 0);
                    interstitialAd.show(this);
                } else {
                    loadInterstitialAd();
                    Intent intent = new Intent(MainActivity2.this, RoomActivityUser.class);
                    intent.putExtra("roomid", roomId);
                    intent.putExtra("roomname", roomName);
                    intent.putExtra("roommembers", roomMemberString);
                    startActivity(intent);
                }
            } else {

                if (interstitialAd == null) {
                    loadInterstitialAd();
                }

                Intent intent = new Intent(MainActivity2.this, RoomActivityUser.class);
                intent.putExtra("roomid", roomId);
                intent.putExtra("roomname", roomName);
                intent.putExtra("roommembers", roomMemberString);
                startActivity(intent);
            }

            interstitialAdPrefEditor.apply();

        } else {
            Intent intent = new Intent(this, RoomActivityUser.class);
            intent.putExtra("roomid", roomId);
            intent.putExtra("roomname", roomName);
            intent.putExtra("roommembers", roomMemberString);
            startActivity(intent);
        }

    }

    /**
     * Same pacing as openPostActivity, with the "interstitialAd" counter and the threshold
     * GCMIntentService.mainRoomCodeDefault.
     */
    public void openChatActivity(String regId, String name, String email, int age, String gender, String lat, String lng, String avatar, String rank, String activityLevel, String deviceId) {

        lastScreenType = 1;
        this.regId = regId;
        this.name = name;
        this.email = email;
        // The int age is stored and sent as text, so 25 becomes "25".
        this.age = "" + age;
        this.gender = gender;
        this.latitude = lat;
        this.longitude = lng;
        this.avatar = avatar;
        this.rank = rank;
        this.activityLevel = activityLevel;
        this.deviceId = deviceId;

        if(!getSharedPreferences("myCurrentSubscriptions", 0).getBoolean("noads", false)) {
            SharedPreferences interstitialAdPref = getSharedPreferences("interstitialAd", 0);
            SharedPreferences.Editor interstitialAdPrefEditor = interstitialAdPref.edit();
            long exitFromChatActivityCount = interstitialAdPref.getLong("exitFromChatActivityCount", 0) + 1;
            interstitialAdPrefEditor.putLong("exitFromChatActivityCount", exitFromChatActivityCount);
            // Reaching the threshold with an ad loaded resets the counter and shows the ad instead
            // of starting ChatActivityFragment.
            if (exitFromChatActivityCount >= GCMIntentService.mainRoomCodeDefault) {
                if (interstitialAd != null) {
                    interstitialAdPrefEditor.putLong("exitFromChatActivityCount", 0);
                    interstitialAd.show(this);
                } else {
                    loadInterstitialAd();
                    Intent intent = new Intent(MainActivity2.this, ChatActivityFragment.class);
                    intent.putExtra("regid", regId);
                    intent.putExtra("name", name);
                    intent.putExtra("email", email);
                    intent.putExtra("age", "" + age);
                    intent.putExtra("gender", gender);
                    intent.putExtra("loclat", lat);
                    intent.putExtra("loclong", lng);
                    intent.putExtra("avatar", avatar);
                    intent.putExtra("rank", rank);
                    intent.putExtra("activitylevel", activityLevel);
                    intent.putExtra("deviceid", deviceId);
                    startActivity(intent);
                }
            } else {

                if (interstitialAd == null) {
                    loadInterstitialAd();
                }

                Intent intent = new Intent(MainActivity2.this, ChatActivityFragment.class);
                intent.putExtra("regid", regId);
                intent.putExtra("name", name);
                intent.putExtra("email", email);
                intent.putExtra("age", "" + age);
                intent.putExtra("gender", gender);
                intent.putExtra("loclat", lat);
                intent.putExtra("loclong", lng);
                intent.putExtra("avatar", avatar);
                intent.putExtra("rank", rank);
                intent.putExtra("activitylevel", activityLevel);
                intent.putExtra("deviceid", deviceId);
                startActivity(intent);
            }

            interstitialAdPrefEditor.apply();

        } else {
            Intent intent = new Intent(this, ChatActivityFragment.class);
            intent.putExtra("regid", regId);
            intent.putExtra("name", name);
            intent.putExtra("email", email);
            intent.putExtra("age", "" + age);
            intent.putExtra("gender", gender);
            intent.putExtra("loclat", lat);
            intent.putExtra("loclong", lng);
            intent.putExtra("avatar", avatar);
            intent.putExtra("rank", rank);
            intent.putExtra("activitylevel", activityLevel);
            intent.putExtra("deviceid", deviceId);
            startActivity(intent);
        }

    }



}

package com.jalvalin.randomneighborchatEnglish;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import unnamed.bo0;
import unnamed.cm;
import unnamed.NetworkSingleton;
import unnamed.cr;
import unnamed.AlertHelper;
import unnamed.RoomManager;
import unnamed.f91;
import unnamed.ij1;
import unnamed.DailyDeal;
import unnamed.mc1;
import unnamed.n01;
import unnamed.nc0;
import unnamed.DailyDealAdapter;
import unnamed.ConsentManager;
import unnamed.ob;
import unnamed.pc0;
import unnamed.s21;
import unnamed.t31;
import unnamed.tq1;
import unnamed.RoomPopup;
import unnamed.w50;
import unnamed.AppUtils;

public class MainActivity2 extends AppCompatActivity {

    /**
     * Product ids handled as consumable purchases. The three daily_offer entries must stay equal
     * to the SKUs chosen in the daily deal click handler.
     */
    public final String[] consumableProductIds = {
            "ten_bulks_v_one_en",
            "twenty_bulks_v_one_en",
            "thirty_bulks_v_one_en",
            "five_posts_ww_en",
            "ten_posts_ww_en",
            "fifteen_posts_ww_en",
            "daily_offer_one_ww_en",
            "daily_offer_two_ww_en",
            "daily_offer_three_ww_en"

    };

    public RoomPopup connection;

    public static String regId2;
    public String roomName;
    public String roomId;
    public String roomIcon;
    public String roomMembers;

    public static String userEmail;
    public static String userGender;
    public static String userAge;
    public static String userName;
    public static String avatarId;

    public Context appContext;
    public static int interstitialAdSource;
    public static InterstitialAd interstitialAd;
    public boolean nonPersonalizedAds = false;

    public int appVersionCode = 0;

    public boolean adsLoaded = false;
    public boolean billingReady2 = false;

    public Spinner spinner;

    public static int createRoomRequestCode = 6985;
    public static int createPostRequestCode = 6935;

    public SharedPreferences cachePrefs;
    public TabLayout tabLayout;

    public SharedPreferences adPrefs;
    public SharedPreferences appPrefs;

    public TextView notificationsText;

    public FusedLocationProviderClient locationClient;

    public ProgressDialog syncDialog;
    public boolean billingConnected = false;

    public boolean displayCountriesActive2 = false;

    public boolean chatPaused = false;

    public boolean prestripeCARequestCode41000Check = false;

    public Purchase noAdsPurchase;

    public Purchase dailyDealPurchase;

    public Purchase hideFromListWeeklyPurchase;
    public String hideFromListOrderId = "";
    public Purchase currentPurchase;

    public String hideMeSelectedSku = "";

    public String createRoomMonthlySku = "";

    public String createRoomSelectedSku = "";
    public String postSelectedSku = "";
    public String bulkSelectedSku = "";
    public String purchaseToken = "";
    public String selectedSku = "";
    public AlertHelper alertHelper = new AlertHelper();

    public String postType;
    public String orderId;

    /**
     * Opens a room. Unless "noads" is set in "myCurrentSubscriptions", each open is counted in
     * "interstitialAdR", and an interstitial is shown once the count reaches
     * GCMIntentService.mainRoomNotifyDefault. Users with no ads skip the counter entirely.
     */
    public void openRoom(String id, String name, String icon, String members) {
        interstitialAdSource = 2;
        // The ad branch below starts no activity, so the room details are kept in fields as well
        // as being passed as extras in the other branches.
        roomId = id;roomName = name;roomIcon = icon;roomMembers = members;
        appPrefs = getSharedPreferences("myCurrentSubscriptions", MODE_PRIVATE);

        if (!appPrefs.getBoolean("noads", false)) {
            SharedPreferences adPrefs = getSharedPreferences("interstitialAdR", MODE_PRIVATE);
            SharedPreferences.Editor adsEditor = adPrefs.edit();
            long showAdCounter = adPrefs.getLong("exitFromRoomActivityCount", 0);
            showAdCounter += 1;
            adsEditor.putLong("exitFromRoomActivityCount", showAdCounter);
            // Every open adds one to the counter. For example, with a threshold of 3, opens 1 and
            // 2 go straight to the room and open 3 shows the ad if one is loaded. If no ad is
            // loaded the counter is not reset, so each later open tries again until an ad is
            // available.
            if (showAdCounter >= GCMIntentService.mainRoomNotifyDefault) {
                // This is the only branch that resets the counter to 0. It starts no RoomActivity
                // itself.
                if ((interstitialAd != null)) {
                    adsEditor.putLong("exitFromRoomActivityCount", 0);
                    interstitialAd.show(this);


                } else {
                    // No ad is ready, so one is requested for a later open and the room opens at
                    // once instead of waiting.
                    loadInterstitialAd();
                    Intent newRoomIntent = new Intent(this, RoomActivity.class);
                    newRoomIntent.putExtra("roomid", id);
                    newRoomIntent.putExtra("roomname", name);
                    newRoomIntent.putExtra("roomicon", icon);
                    newRoomIntent.putExtra("roommembers", members);
                    newRoomIntent.putExtra("intitysouce", "A");
                    startActivity(newRoomIntent);
                }
            } else {
                if ((interstitialAd == null)) {
                    loadInterstitialAd();
                }
                Intent newRoomIntent = new Intent(this, RoomActivity.class);
                newRoomIntent.putExtra("roomid", id);
                newRoomIntent.putExtra("roomname", name);
                newRoomIntent.putExtra("roomicon", icon);
                newRoomIntent.putExtra("roommembers", members);
                newRoomIntent.putExtra("intitysouce", "A");
                startActivity(newRoomIntent);
            }
            // apply() runs after both branches, so the incremented or reset counter is saved
            // either way. The write to disk is asynchronous.
            adsEditor.apply();
        } else {
            /* no ads for user*/
            Intent newRoomIntent = new Intent(this, RoomActivity.class);
            newRoomIntent.putExtra("roomid", id);
            newRoomIntent.putExtra("roomname", name);
            newRoomIntent.putExtra("roomicon", icon);
            newRoomIntent.putExtra("roommembers", members);
            newRoomIntent.putExtra("intitysouce", "A");
            startActivity(newRoomIntent);
        }


    }


    public SharedPreferences preferences;



    public int avatarSize = 100;
    public int dialogWidth = 500;
    /**
     * Fetches the daily deals for a language and lists them in a dialog. Tapping an active deal
     * asks for confirmation and then starts the in-app billing flow for that deal's SKU.
     */
    public final void showDailyDeals(final String language) {

        // Show sync progress
        syncDialog = new ProgressDialog(MainActivity2.this);
        syncDialog.setTitle(getResources().getString(R.string.PD_SYNC_Deals));
        syncDialog.setMessage(getResources().getString(R.string.PD_SYNC_Rooms_PleaseWait));
        // The spinner can be cancelled by the user. Both callbacks dismiss it only when non-null,
        // and dismissing an already cancelled dialog does nothing.
        syncDialog.setCancelable(true);
        syncDialog.setIndeterminate(true);
        syncDialog.show();

        // Performing request to server
        String url = "https://ar.neighborchat-services.example/gcm_server_php/getDailyDealsMod.php?";
        // 1 = POST
        mc1 syncRoomsRequest = new mc1(1, url,
                new t31.b<String>() {
                    @Override
                    public void a(String response) {
                        // Parse string response
                        if (syncDialog != null) syncDialog.dismiss();
                        String status;
                        int i;
                        try {
                            pc0 allDataArray = new pc0(response);
                            pc0 responseObj = allDataArray.g("daily_deals");
                            status = responseObj.i("qstatus");
                            // Any status other than "success" gives only a retry toast. Parse
                            // failures end in the catch below with the same toast.
                            if (status.equals("success")) {

                                nc0 resultsArray = responseObj.f("qresults");
                                // Convert JSON results to a list of daily deals
                                final CopyOnWriteArrayList<DailyDeal> listOfDailyDeals = new CopyOnWriteArrayList<>();
                                pc0 resultObj;
                                DailyDeal plObj;
                                for (i = 0; i < resultsArray.j(); i++) {
                                    resultObj = resultsArray.e(i);
                                    plObj = new DailyDeal();


                                    // Only these four fields are read from each result. Nothing
                                    // else from the server reaches the adapter.
                                    plObj.setId(resultObj.i("id"));
                                    plObj.setActive(resultObj.i("active"));
                                    plObj.setValidTill(resultObj.i("valid_till"));
                                    plObj.setContent(resultObj.i("content"));
                                    listOfDailyDeals.add(plObj);


                                }
                                // An empty result list is reported as a server communication
                                // error, not as a day without deals.
                                if ((listOfDailyDeals.size() == 0) || ("" + listOfDailyDeals.size()).equals("") || TextUtils.isEmpty("" + listOfDailyDeals.size())) {
                                    // Server returned no deals
                                    alertHelper.showAlertDialog(MainActivity2.this, getResources().getString(R.string.Alrt_ServerCommunicationError), getResources().getString(R.string.Alrt_ServerCommunicationErrorMsg), false);
                                } else {
                                    // Show list of Daily Deals

                                    dialogWidth = AppUtils.dpToPx(500, MainActivity2.this);
                                    try {
                                        int width = -1;
                                        // On API 30 and later the width excludes system bar
                                        // insets, so it is the usable window width. Older versions
                                        // read the full display width.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
                                            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                                            width = windowMetrics.getBounds().width() - insets.left - insets.right;

                                        } else {
                                            android.util.DisplayMetrics displaymetrics = new android.util.DisplayMetrics();
                                            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                                            width = displaymetrics.widthPixels;
                                        }
                                        if (width > 0) {
                                            // The dialog takes 70% of the measured width, e.g.
                                            // 1080 px gives 756.
                                            dialogWidth = (int) (width * 0.70f);
                                        }
                                    } catch (Exception ignored) {
                                    }

                                    DailyDealAdapter adapter =
                                            new DailyDealAdapter(MainActivity2.this,R.layout.mail_list_item_dailydeal, R.id.textview_dailydealContent, listOfDailyDeals);

                                    final ListView listViewDialog = new ListView(MainActivity2.this);
                                    listViewDialog.setAdapter(adapter);
                                    final Dialog dialog2 = new Dialog(MainActivity2.this);
                                    LinearLayout ll = new LinearLayout(MainActivity2.this);
                                    ll.setOrientation(LinearLayout.VERTICAL);
                                    TextView tv = new TextView(MainActivity2.this);
                                    tv.setText(MainActivity2.this.getString(R.string.clickOnAnyOffer));
                                    tv.setWidth(AppUtils.dpToPx(dialogWidth, MainActivity2.this));
                                    tv.setGravity(Gravity.CENTER);
                                    tv.setPadding(4, 0, 4, 10);
                                    ll.addView(tv);
                                    ll.addView(listViewDialog);


                                    dialog2.setContentView(ll);
                                    final String dialogTitle= MainActivity2.this.getResources().getString(R.string.dailyOfferPrmpt);

                                    dialog2.setTitle(dialogTitle);
                                    // Make dialog show up
                                    dialog2.setCancelable(true);
                                    dialog2.show();
                                    listViewDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, final View view, final int position,
                                                                long id) {
                                            String offerTitle="";
                                            // Only deals whose active value is exactly "1" can be
                                            // bought. Any other value shows the offer-expired
                                            // alert.
                                            DailyDeal selectedDailyDeal = (DailyDeal) parent.getItemAtPosition(position);
                                            if(selectedDailyDeal.getActive().equals("1")){
                                                // Deal ids "1" to "3" map to the three daily_offer
                                                // SKUs in consumableProductIds.
                                                switch (selectedDailyDeal.getId()) {
                                                    case "1":
                                                        selectedSku = "daily_offer_one_ww_en";
                                                        offerTitle = getString(R.string.dailyofferone);
                                                        break;
                                                    case "2":
                                                        selectedSku = "daily_offer_two_ww_en";
                                                        offerTitle = getString(R.string.dailyoffertwo);
                                                        break;
                                                    case "3":
                                                        selectedSku = "daily_offer_three_ww_en";
                                                        offerTitle = getString(R.string.dailyofferthree);
                                                        break;

                                                }
                                                // If no SKU has been chosen, the first daily offer
                                                // is used.
                                                if (TextUtils.isEmpty(selectedSku)) {
                                                    selectedSku = "daily_offer_one_ww_en";
                                                    offerTitle = getString(R.string.dailyofferone);
                                                }

                                                AlertDialog.Builder built = new AlertDialog.Builder(MainActivity2.this,R.style.MyDialogTheme);
                                                final String monthlySub= offerTitle+"\n"+getString(R.string.toViewPriceDD);
                                                // The server marks line breaks with '+', so every
                                                // '+' in the deal text becomes a new line, including
                                                // any meant literally.
                                                final String ConfirmMSG= selectedDailyDeal.getContent().replace('+', '\n');


                                                built.setMessage(ConfirmMSG)
                                                        .setTitle(monthlySub)
                                                        .setCancelable(false)
                                                        .setPositiveButton(MainActivity2.this.getResources().getString(R.string.buy_Prompt_continue),
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id2) {
                                                                        // Billing is started before the query. Any exception
                                                                        // while building or sending the query ends billing
                                                                        // and shows the launch error.
                                                                        startbilling2(MainActivity2.this);
                                                                        try {
                                                                            // query details of the product.
                                                                            List<String> skuList = new ArrayList<>();
                                                                            // Exactly one SKU is queried, so the callback
                                                                            // launches a purchase only for response code 0 with
                                                                            // exactly one detail. Any other result launches
                                                                            // nothing.
                                                                            skuList.add(selectedSku);
                                                                            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                                                                                    .setSkusList(skuList)
                                                                                    .setType("inapp")

                                                                                    .build();
                                                                            getBillingClient(MainActivity2.this).querySkuDetailsAsync(params, new f91() {
                                                                                @Override
                                                                                public void a(BillingResult result,
                                                                                              List<SkuDetails> skuDetailsList) {
                                                                                    if (result.getResponseCode() != 0 || skuDetailsList == null || skuDetailsList.size() != 1) {

                                                                                    } else {
                                                                                        final SkuDetails skuDetails = skuDetailsList.get(0);
                                                                                        ob.a arflow = ob.e()
                                                                                                .b(skuDetails);

                                                                                        getBillingClient(MainActivity2.this).launchBillingFlow(MainActivity2.this, arflow.a());


                                                                                    }


                                                                                }
                                                                            });
                                                                        } catch (Exception e) {
                                                                            endBilling(MainActivity2.this);
                                                                            showErrorMessage(getResources().getString(R.string.Iab_errorLaunchingPurchaseFlow));
                                                                        }
                                                                    }
                                                                })
                                                        .setNegativeButton(MainActivity2.this.getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id2) {
                                                                updatePurchaseStatus(MainActivity2.this, "pinmeattop", "0", false, "NoJson", null);
                                                                dialog.cancel();
                                                            }
                                                        });
                                                AlertDialog alert = built.create();
                                                alert.show();
                                            }

                                            else{
                                                alertHelper.showAlertDialog(MainActivity2.this, getResources().getString(R.string.OfferExpiresTitle), getResources().getString(R.string.OfferExpires), false);
                                            }

                                        }

                                    });
                                }
                            } else {
                                Toast.makeText(MainActivity2.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {

                            Toast.makeText(MainActivity2.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();

                        }
                    }
                }, new t31.a() {

            @Override
            public void a(tq1 error) {
                if (syncDialog != null) syncDialog.dismiss();
                Toast.makeText(MainActivity2.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();

            }
        }) {

            @Override

            public Map<String, String> r() {
                HashMap<String, String> params = new HashMap<>();
                // The body is form-encoded UTF-8, matching the parameter map below.
                params.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                return params;
            }

            @Override
            public Map<String, String> t() {
                Map<String, String> params = new HashMap<>();
                // The language is the only parameter sent with the request.
                params.put("lang", language);


                return params;
            }
        };
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().a(syncRoomsRequest);
    }


    public String email;
    public String age;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // pass the result to all fragments
        super.onActivityResult(requestCode, resultCode, intent);
        // The result is forwarded to every attached fragment, so requests started from a fragment
        // reach it too.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, intent);
        }
        // A reload needs the matching request code, RESULT_OK and a non-null intent. Any other
        // result reloads nothing.
        if ((requestCode == createRoomRequestCode) && resultCode == RESULT_OK && intent != null) {
            new Thread() {
                public void run() {
                    // The tag has the pager adapter's "android:switcher:<id>:<position>" form, so
                    // ":5" picks the fragment at page position 5. Reordering the pages changes
                    // which fragment is found, and the cast below would then throw. If that page
                    // was never created, nothing is reloaded.
                    RoomsListFragmentUser roomsFragment = (RoomsListFragmentUser)
                            getSupportFragmentManager().findFragmentByTag("android:switcher:2131362672:5");
                    if (roomsFragment != null) {
                        roomsFragment.reloadRooms(true);
                    }
                }
            }.start();
        }
        if ((requestCode == createPostRequestCode) && resultCode == RESULT_OK && intent != null) {
            new Thread() {
                public void run() {
                    MediaShareFragment postsFragment = (MediaShareFragment)
                            getSupportFragmentManager().findFragmentByTag("android:switcher:2131362672:6");
                    if (postsFragment != null) {
                        postsFragment.reloadPosts(true);
                    }
                }
            }.start();
        }


    }




    @Override
    public void onBackPressed() {
        // Back asks for confirmation first, and only Yes finishes the activity. The dialog can be
        // cancelled, which keeps the app open.
        AlertDialog.Builder built = new AlertDialog.Builder(this,R.style.MyDialogTheme);
        built.setTitle(R.string.app_name);
        built.setIcon(R.drawable.ic_launcher);
        built.setMessage(R.string.exitquestion)
                .setCancelable(true)
                .setPositiveButton(R.string.CA_DeleteConversationYES, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        finish();


                    }
                })
                .setNegativeButton(R.string.CA_DeleteConversationNO, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = built.create();
        alert.show();
    }

    public ProgressDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_activity2);
        appVersionCode = AppUtils.getVersionCode(this);
        RoomManager helper = new RoomManager(this);
        // With no connection the dialog cannot be dismissed except by OK, which finishes the
        // activity. The return skips ads, views and the pager, so none of the later setup runs.
        if (!helper.isConnected()) {
            AlertDialog.Builder built = new AlertDialog.Builder(this,R.style.MyDialogTheme);
            built.setMessage(getResources().getString(R.string.Alrt_ConnectionError))
                    .setTitle(getResources().getString(R.string.Alrt_ConnectionError_Header))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id2) {

                            finish();
                        }
                    });

            AlertDialog alert = built.create();
            alert.show();

            return;
        }






        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                appPrefs = getSharedPreferences("myCurrentSubscriptions", MODE_PRIVATE);
                if (!appPrefs.getBoolean("noads", false)) {
                    initAds(MainActivity2.this);
                }
            }
        });

        locationClient = LocationServices.getFusedLocationProviderClient(this);
        appContext = this;
        // This must run before the action bar code below, which reads userName, userGender,
        // userAge and avatarId. A null userGender or a non-numeric avatarId throws in onCreate.
        loadUserPreferences();

        saveUserEmail(regId2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().s(true);
        getSupportActionBar().t(true);

        getSupportActionBar().A(userName);

        // The subtitle is set only for "Male" or "Female". Any other value leaves it unset.
        if (userGender.equals("Male")) {
            getSupportActionBar().z(getString(R.string.vMale) + " (" + userAge + ") " + getString(R.string.vYears));
        } else if (userGender.equals("Female")) {
            getSupportActionBar().z(getString(R.string.vFemale) + " (" + userAge + ") " + getString(R.string.vYears));

        }
        // Load the avatar into the action bar, sized to the action bar height
        avatarSize = AppUtils.dpToPx(100, this);
        try {
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                avatarSize = (int) (TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics()) * .90f);
            }
        } catch (Exception ignored) {

        }
        w50.u(this).j().B0(AppUtils.getAvatar(this, Integer.parseInt(avatarId))).a(s21.n0()).a(s21.p0()).a(s21.u0(true))
                .a(s21.r0(cr.a_4)).v0(new cm<Bitmap>(avatarSize, avatarSize) {

            @Override
            public void e(Bitmap resource, ij1<? super Bitmap> glideAnimation) {
                // The loaded avatar is put on the action bar. A null bitmap leaves the current
                // icon in place.
                if (resource != null) {
                    getSupportActionBar().w(new BitmapDrawable(getResources(), resource));
                }
            }

            @Override
            public void h(Drawable placeholder) {
            }
        });

        // With readAgain false, defaults are written only once and never overwrite values the user
        // already changed.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);


        notificationsText = findViewById(R.id.TV_notifications);

        ViewPager viewPager = findViewById(R.id.viewpager);
        setupPager(viewPager);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        setupTabs();
        // Seven off-screen pages keep every page's fragment attached, so findFragmentByTag in
        // onActivityResult can still find the rooms and posts fragments when another tab is
        // showing.
        viewPager.setOffscreenPageLimit(7);
        viewPager.c(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position 6 is the posts page. The help screen opens only on the first visit,
                // tracked in this activity's private preferences.
                if (position == 6) {
                    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                    if (prefs.getBoolean("firstLaunchplicyca", true)) { // show help activities to user only first time
                        prefs.edit().putBoolean("firstLaunchplicyca", false).apply();
                        Intent helpIntent = new Intent(MainActivity2.this, HelpActivityPost.class);
                        startActivity(helpIntent);
                    }

                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        registerMessageReceivers();

        SharedPreferences sharedprefads = getSharedPreferences("sharedprefads", MODE_PRIVATE);
        // A missing "notInEEA" key counts as outside the EEA, which always gives personalized ads.
        // Inside the EEA, ads are non-personalized only when "personalizedAds" is explicitly
        // false.
        if (sharedprefads.getBoolean("notInEEA", true)) {
            nonPersonalizedAds = false;  // This is Default
        } else {
            if (sharedprefads.getBoolean("personalizedAds", true)) {
                nonPersonalizedAds = false;
            } else {
                nonPersonalizedAds = true;
            }
        }

        n01.a(this);
        bo0.a(this);

        showFirstTimeUploadDialog();
        fetchSubscriptions();

        ConsentManager consentManager = new ConsentManager(this, this);
        consentManager.requestConsent();

        createMediaDirectories();

        loadLastNotification(Locale.getDefault().getLanguage());
        deleteExpiredRecords();
        checkLocationProviders();


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity2, menu);
        return true;
    }

}

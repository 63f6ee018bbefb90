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
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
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
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.tabs.TabLayout;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import me.leolin.shortcutbadger.ShortcutBadger;
import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AlertHelper;
import unnamed.AppUtils;
import unnamed.AvatarAdapter;
import unnamed.ConsentManager;
import unnamed.DailyDeal;
import unnamed.DailyDealAdapter;
import unnamed.ListObserver;
import unnamed.NetworkSingleton;
import unnamed.NotificationAdapter;
import unnamed.NotificationItem;
import unnamed.PurchaseRecord;
import unnamed.RoomManager;
import unnamed.UiBlocker;

/**
 * Screen that hosts the chat tabs, dialogs and purchase prompts. The static fields hold the
 * signed-in user's profile, so other classes can read it without a reference to this activity.
 * Activity that offers the paid subscriptions (hide me from the list, no ads, create a group,
 * notify when online) and leaves non-persistent rooms. Each dialog keeps its state in the public
 * SKU fields below and clears them once Continue is pressed.
 * Holds the current user and target state in fields, runs the subscription choosers, and opens the
 * chat, room and post screens behind per-screen interstitial counters. The static fields are
 * shared by every instance.
 * Activity whose options menu opens the help, policy, sharing, settings and subscription screens.
 * Its onDestroy prunes stored room messages and releases dialogs, billing and receivers. The
 * static global fields are shared by every instance in the process, while the flags and purchase
 * tokens belong to each instance.
 * Main screen activity. It loads the user's stored profile, keeps the location strings current,
 * shows the latest server notification as a scrolling status line and ties the socket "connect"
 * handler to onStart/onStop.
 * Holds each paid feature's state as a pair of Purchase fields (monthly and weekly), a has-flag, a
 * SKU string and a purchase token. loadSubscriptions fills these from the server, and
 * verifyPurchase grants one-time items.
 */
public class MainActivity2 extends AppCompatActivity {

    /**
     * The identity fields are static, so every instance shares them, and request params built
     * later read their current values.
     */
    public static String userEmail;
    public static String userName;
    public static String userGender;
    public static String userAge;
    public static String userRegId;
    public static String userDeviceId;
    public static String userCountryCode;
    public static String userCountryName;
    public static String userAvatar;
    public static String userLatitude;
    public static String userLongitude;
    /**
     * Holds 0 to 4. It decides where the interstitial callbacks navigate after the ad.
     */
    public static int lastScreenType;
    //Interstitial Ad Variables
    public static InterstitialAd interstitialAd;
    public static boolean isLoggedIn;
    /**
     * The two request codes have different values, so a result can be matched to the screen that
     * started it.
     */
    //onReq request code
    public static int createRoomRequestCode = 6985;
    public static int createPostRequestCode = 6935;
    public String email;
    public Purchase hideFromListWeeklyPurchase;
    public String gender;
    public Purchase hideFromListMonthlyPurchase;
    public String age;
    public Purchase noAdsWeeklyPurchase;
    public String rank;
    public Purchase noAdsMonthlyPurchase;
    public String activityLevel;
    public Purchase displayCountriesWeeklyPurchase;
    public String deviceId;
    public Purchase displayCountriesMonthlyPurchase;
    public String regId;
    public Purchase notifyOnlineWeeklyPurchase;
    public String roomId;
    public Purchase notifyOnlineMonthlyPurchase;
    public String roomName;
    public Purchase searchAllListsWeeklyPurchase;
    public String roomCode;
    public Purchase searchAllListsMonthlyPurchase;
    public String roomIcon;
    public Purchase createGroupMonthlyPurchase;
    public String roomMembers;
    public Purchase createGroupWeeklyPurchase;
    public String pendingAction;
    public String postId;
    public String minToken;
    public String nonce;
    public String body;
    public String postName;
    public String postDesc;
    public String postType;
    public String postOwner;
    public String infoText;
    public String locationType;
    public String countryDialogTitle;
    public SharedPreferences myNotifications;
    public SharedPreferences.Editor myNotificationsEdit;
    public String lastSku;
    public ProgressDialog connectingDialog;
    public ProgressDialog infoDialog;
    public ProgressDialog cancelProgressDialog;
    // the product whose cancellation was confirmed last (CancelSubscriptionClickListener)
    public String cancelledProductId = "";
    public Socket connection;
    public TextView subTitleTextView;
    public Context context;
    // Billing
    public BillingClient billingClient;
    public TabLayout tabLayout;
    public FusedLocationProviderClient locationClient;
    public FragmentTabsAdapter connectionHelper;
    public SharedPreferences preferences;
    public SharedPreferences cachePrefs;
    public SharedPreferences roomsSharedPref;
    public Spinner spinner;
    public ProgressDialog loadingDialog;
    public AlertDialog alertDialog2;
    public ProgressDialog messagesProgressDialog;
    public ProgressDialog progressDialog;
    public CopyOnWriteArrayList<ListObserver> observers;
    public ProgressDialog chatProgressDialog;
    public Purchase pinnedWeeklyPurchase;
    public Purchase pinnedMonthlyPurchase;
    public boolean chatStarted = false;
    /**
     * Starts as "" rather than null, so the text can be compared and concatenated before any
     * search has run.
     * Holds the product id chosen in the purchase dialogs. An empty string means no choice has
     * been made.
     */
    public String lastSearchText = "";
    // Banner Ad Variables
    public boolean nonPersonalizedAds = false;
    public boolean isNoAdsPurchased = false;
    public boolean hideFromListActiveTest = false;
    public boolean billingReady = false;
    public boolean adsLoaded = false;
    public boolean billingReady2 = false;
    public boolean searchAllListsActive = false;
    public boolean chatPaused = false;
    public boolean pinnedMine = false;
    public boolean hideFromListMine = false;
    public boolean noAdsMine = false;
    /**
     * Static, unlike displayCountriesActive2. The display-countries card treats the service as
     * active only when both are true.
     */
    public static boolean displayCountriesActive;
    public boolean notificationShown = false;
    public String serviceTitle = "";
    public String hideMeWeeklySku = "";
    public String hideFromListOrderId = "";
    public String searchWindowTitle = "";
    public String groupId = "";
    public String groupName = "";
    public String createGroupSku = "";
    public String noAdsText = "";
    public String social = "";
    public String updateUrl = "";
    public String lastTimestamp = "";
    public String createGroupProductId = "";
    public String otherPersonProfileText = "";
    public String socialTitle = "";
    public String socialId = "";
    /**
     * Product id and purchase token pairs, one pair per service. Both go to
     * cancelSubscriptionDialogConfirmation, and the token is also posted as purchaserToken by that
     * service's status check.
     */
    public String hideFromListProductId = "";
    public String noAdsProductId = "";
    public String pinnedProductId = "";
    public String noAdsSelectedSku = "";
    public String hideFromListSelectedSku = "";
    public String lessThanOneBoostUserText = "";
    //Create Group Variables
    public String createGroupPurchaseToken = "";
    public String pendingAction2 = "";
    public String countryName3 = "";
    /**
     * The sku picked in the plan dialog; "" means no pick yet, which falls back to serviceTitleB.
     */
    public String displayCountriesOrderId = "";
    /**
     * "" means no current display-countries product. launchSubscriptionFlow treats empty as unset
     * and resets it to "" after each purchase attempt.
     */
    public String displayCountriesProductId = "";
    public String displayCountriesPurchaseToken = "";
    //  spinner data
    public String countryCode = "";
    public String successIntentUrl = "";
    public String failIntentUrl = "";
    public String errorIntentUrl = "";
    public String ageSpinnerText = "";
    public String dailyOffersTitle = "";
    public String searchText = "";
    /**
     * pageSize and maxListSize are plain defaults. Nothing in this class changes them.
     */
    public int pageSize = 100;
    public int maxListSize = 500;

    //Billing Variable
    /**
     * Product ids handled as consumable purchases. The three daily_offer entries must stay equal
     * to the SKUs chosen in the daily deal click handler.
     * Fixed set of one-time product IDs that handlePurchase consumes rather than verifies as
     * subscriptions.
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
            "daily_offer_three_ww_en",

    };


    public final String[] inAppSubProducts = {

            "pinned_at_top_list_weekly_new_en",
            "pinned_at_top_list_monthly_new_en",
            "hide_me_from_list_weekly_en",
            "hide_me_from_list_monthly_en",
            "noads_weekly_en",
            "noads_monthly_en",
            "display_countries_weekly_en",
            "display_countries_monthly_en",
            "notify_when_online_weekly_en",
            "notify_when_online_monthly_en",
            "search_in_all_lists_weekly_en",
            "search_in_all_lists_monthly_en",
            "create_monthly_group_en",
            "create_weekly_group_en"

    };

    public int appVersionCode = 0;

    public final BroadcastReceiver unblockedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "name" or "roomname" extra is shown as the text "null", because string
            // concatenation converts null that way.
            Toast.makeText(MainActivity2.this,
                    intent.getStringExtra("name") + " " + getString(R.string.UnblockedYou) + " "
                            + intent.getStringExtra("roomname") + ".", Toast.LENGTH_LONG).show();


        }
    };
    public final BroadcastReceiver unblockedRoomReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(MainActivity2.this,
                    intent.getStringExtra("name") + " " + getString(R.string.UnblockedYou) + " "
                            + intent.getStringExtra("roomname") + ".", Toast.LENGTH_LONG).show();

        }
    };
    public final BroadcastReceiver bannedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TextView msg = new TextView(context);
            SpannableString s = new SpannableString(context.getText(R.string.youBannedMessage));
            // Email addresses in the ban message become links. The LinkMovementMethod set below is
            // what makes those links respond to taps.
            Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);
            msg.setText(s);
            msg.setMovementMethod(LinkMovementMethod.getInstance());
            // The dialog cannot be cancelled, and its only button finishes the activity. A banned
            // user therefore cannot dismiss it and stay on this screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
            builder.setView(msg)
                    .setTitle(getResources().getString(R.string.youBanned))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    };
    // Shows a toast when the user is unblocked from chat
    /**
     * Shows a long toast on every broadcast it receives. It is unregistered in onDestroy together
     * with the other receivers.
     * Whatever intent reaches this receiver, it shows the unblocked toast without reading the
     * intent's contents.
     */
    public final BroadcastReceiver toastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, R.string.youAreUnblockedFromChat, Toast.LENGTH_LONG).show();
        }
    };
    public final BroadcastReceiver unreadCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The lock is released at the end of this method, so the unread-count update runs
            // between lock and unlock.
            UiBlocker.acquire(MainActivity2.this);
            String MyContext = AppUtils.getUnreadCount(getApplicationContext());
            // Tab index 3 must exist and carry a TextView as its custom view, or this line throws.
            TextView textViewTabMessages = (TextView) tabLayout.getTabAt(3).getCustomView();
            textViewTabMessages.setText(MyContext);
            // The count arrives as a string. Exactly "0" switches to the open-envelope icon and
            // clears the launcher badge. Any other value is parsed as an int for the badge, so it
            // must be numeric.
            if (MyContext.equals("0")) {
                textViewTabMessages.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.openenvelope, 0, 0);
                ShortcutBadger.removeCount(context);
            } else {
                textViewTabMessages.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.newmessageicon, 0, 0);
                ShortcutBadger.applyCount(context, Integer.parseInt(MyContext));
            }
            UiBlocker.release();
        }
    };
    public AlertHelper alertHelper = new AlertHelper();

    public Purchase currentPurchase;
    public Purchase pendingPurchase;
    public Purchase lastPurchase;
    public Purchase storedPurchase;
    public Purchase selectedPurchase;
    public Purchase latestPurchase;

    public String statusText;
    public String detailText;

    //Shared Preferences
    public SharedPreferences appPrefs;

    public TextView notificationsText;
    public AlertDialog alertDialog;

    // Subscription states
    public boolean pinMeAtTopActive = false;
    public boolean hideFromListActive = false;
    public boolean noAdsActive = false;
    public boolean notifyWhenOnlineActive = false;
    public boolean pinAutoRenewing = false;
    public boolean hideFromListVerified = false;
    public boolean noAdsRenewing = false;
    public boolean displayCountriesActive2 = false;
    public boolean notifyWhenOnlineRenewing = false;
    public boolean searchAutoRenewing = false;
    public boolean createGroupRenewing = false;

    // Subscription product ids and purchase tokens
    public String pinMeAtTopProductId = "";
    public String pinnedAtTopPurchaseToken = "";
    public String hideFromListPurchaseToken = "";
    public String extraProductId = "";
    public String extraPurchaseToken = "";
    public String noAdsPurchaseToken = "";
    public String notifyWhenOnlineProductId = "";
    public String notifyWhenOnlinePurchaseToken = "";
    public String notifyWhenOnlineOrderId = "";
    public String searchAllListsProductId = "";
    public String searchAllListsPurchaseToken = "";
    public static String userRank;
    public static String userActivityLevel;
    public String longitude;
    public String latitude;
    public String avatar;
    public String lastOrderId;
    public String roomName2;
    public String roomMemberList;
    public String genderCode = "";
    public boolean billingConnected = false;
    public boolean purchased = false;
    public boolean purchasedRecurrenceUser = false;
    public boolean hasSubscription = false;
    public String notifySelectedSku = "";
    public String searchWeeklySku = "";
    public String searchMonthlySku = "";
    public String selectedSearchSku = "";
    public String keyString = "";
    /**
     * Used as both the width and the height of the avatar image target, so the bitmap is requested
     * at 100 by 100.
     * Requested width and height in pixels of the loaded avatar bitmap, 100 by default.
     */
    public int avatarSize = 100;
    public String ageText;
    //prefs
    public SharedPreferences appPreferences;
    public Context appContext;
    public String pendingOrderId="";
    /**
     * serviceTitleB and monthlySku hold the skus behind dialog items 0 and 1.
     */
    public String serviceTitleB="";
    public String monthlySku="";
    //create room id constants
    public String createRoomWeeklySku="";
    public String createRoomMonthlySku = "";
    public String createRoomSelectedSku = "";
    public String umail;
    public ProgressDialog syncDialog;
    public SharedPreferences.Editor locPermissionEditor;
    public Purchase activePurchase;
    public String hideMeSelectedSku = "";
    public String noAdsStatusText = "";
    public String hideFromListStatusText = "";
    public String notifyWeeklySku = "";
    public String notifyMonthlySku = "";
    public String name;
    public String postExtra;
    public TextView textView;
    public SharedPreferences userPrefs;
    public String pinWeeklySku = "";
    public String pinMonthlySku = "";
    public String selectedPinSku = "";
    /**
     * This width is shared by every dialog built here and is recomputed before each one. Until the
     * first recomputation the 500 is raw pixels, not dp.
     */
    public int dialogWidth = 500;

    public SharedPreferences adPrefs;

    public boolean prestripeCARequestCode41000Check = false;

    public Purchase noAdsPurchase;

    public Purchase dailyDealPurchase;
    public String postSelectedSku = "";
    public String bulkSelectedSku = "";
    public String purchaseToken = "";
    public String selectedSku = "";
    public String orderId;
    public static String globalName;
    public static String globalTitle;
    public static String globalLabel;
    public static String globalNote;
    public String currentEntry;
    public String responseText;
    public String pendingEntry;
    public String selectedEntry = "";
    public String lastNotification = "";

    public String Url;

    public boolean chatActive = false;
    public Purchase pinAtTopWeeklyPurchase;
    public Purchase pinAtTopMonthlyPurchase;
    public Purchase hideMeWeeklyPurchase;
    public Purchase hideMeMonthlyPurchase;
    public String labelText;
    /**
     * Starts as null, unlike the other token fields, which start as an empty string. Only the
     * create-group branches ever assign it.
     */
    public String createGroupToken;
    public CopyOnWriteArrayList<PurchaseRecord> subscriptionItems;
    public boolean isActive = false;
    public boolean isPending = false;
    public boolean hasPinAtTop = false;
    public boolean hasHideMe = false;
    public boolean hasNoAds = false;
    public boolean hasDisplayCountries = false;
    public boolean hasNotifyOnline = false;
    public boolean hasSearchAllLists = false;
    public boolean hasCreateGroup = false;
    /**
     * An empty SKU string goes with a false has-flag. The restore branches below set both back to
     * those values whenever a result doesn't match the feature.
     */
    public String pinAtTopSku = "";
    public String pinAtTopToken = "";
    public String hideMeSku = "";
    public String hideMeToken = "";
    public String hideMeNote = "";
    public String noAdsSku = "";
    public String noAdsToken = "";
    public String noAdsNote = "";
    public String noAdsDetail = "";
    public String displayCountriesSku = "";
    public String displayCountriesToken = "";
    public String notifyOnlineSku = "";
    public String notifyOnlineToken = "";
    public String searchAllListsSku = "";
    public String searchAllListsToken = "";
    public boolean itemPrivatelyConsumed2=false;
    public boolean itemPurchased2=false;
    public String pendingRequest;
    public String pendingRequestToken;

    /**
     * fragments and pageTitles are parallel lists: index i in one matches index i in the other.
     * addFragment is the only place that appends, and it adds to both, so the lists stay the same
     * length.
     */
    public class FragmentTabsAdapter extends FragmentPagerAdapter {
        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> pageTitles = new ArrayList<>();

        public FragmentTabsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager, 1);
        }

        @Override
        public Fragment getItem(int position) {
            // position must be between 0 and getCount() - 1, or the list throws
            // IndexOutOfBoundsException.
            return this.fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            this.fragments.add(fragment);
            this.pageTitles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles.get(position);
        }
    }

    /**
     * A null input returns an empty Spanned instead of throwing.
     */
    public static Spanned fromHtmlText(String html) {
        Spanned result;
        if (html == null)
            return new SpannableString("");

        // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists only from API 24. Older
        // devices use the single-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * Verifies one subscription with the backend. p1 is preferred, p2 is used only when p1 is
     * null, and with both null no request is sent. code and productId are not read here; token is
     * compared with the server's purchaserToken.
     */
    public final void verifySubscription(final Purchase p1, final Purchase p2, final int code, final String productId, final String token) {
        Purchase purchase;
        if (p1 == null) {
            if (p2 != null) {
                purchase = p2;
            } else
                purchase = null;
        } else
            purchase = p1;

        if (purchase != null) {
            final RequestQueue requestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
            final Purchase myPurchase = purchase;
            Request<String> stringRequest = new StringRequest(1, "https://backend.example/gcm_server_php/verifySub_new.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            dismissPurchaseDialog();
                            String status = "fail";
                            String purchaseToken = " ";
                            if (response != null) {
                                try {
                                    // Everything before the first "[" is dropped so only the JSON
                                    // array is parsed. With no "[" at all, indexOf gives -1,
                                    // substring throws, and the catch below marks the check as
                                    // failed.
                                    response = response.substring(response.indexOf("["));
                                    JSONArray array2 = new JSONArray(response);
                                    JSONObject object2 = array2.getJSONObject(0);
                                    status = object2.getString("status");
                                    purchaseToken = object2.getString("purchaserToken");
                                } catch (Exception e) {
                                    status = "fail";
                                }
                            } else {

                                status = "fail";
                            }
                            // Access is granted only when all three hold: Play reports the
                            // purchase as PURCHASED, the server said "success", and the server's
                            // purchaserToken equals the token passed in. Any parse failure leaves
                            // status "fail" and the token " ", so this branch is taken.
                            if (!isPurchased(myPurchase) || !status.equals("success")
                                    || !purchaseToken.equals(token)) {
                                // A failed check clears billingReady2 and falls back to
                                // checkRoomsOnFirstRun. A successful one sets it and then asks how
                                // many rooms this user already has.
                                billingReady2 = false;
                                checkRoomsOnFirstRun();
                            } else {
                                billingReady2 = true;

                                final RequestQueue requestQueue2 = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
                                Request<String> stringRequest = new StringRequest(1, "https://backend.example/gcm_server_php/user_getUserRoomsCount.php",
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                try {
                                                    // A non-numeric reply makes parseInt throw, and the
                                                    // empty catch drops it, so no toast is shown. Only a
                                                    // count of zero or less shows the "create private
                                                    // room" hint.
                                                    if (Integer.parseInt(response) <= 0) {
                                                        Toast.makeText(MainActivity2.this, getString(R.string.YouCanCreatePrivateRoom), Toast.LENGTH_LONG).show();
                                                    }
                                                } catch (Exception e) {

                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                    }
                                }) {
                                    @Override
                                    public Map<String, String> getParams() {
                                        HashMap<String, String> params = new HashMap<String, String>();
                                        // The room count is looked up by the static userEmail. If
                                        // userEmail is still null at this point, that null is what
                                        // goes into the request.
                                        params.put("sub_email", userEmail);
                                        return params;
                                    }
                                };
                                requestQueue2.add(stringRequest);

                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A verification request that fails at the network level only closes the
                    // dialog. It does not touch billingReady2 or call checkRoomsOnFirstRun.
                    dismissPurchaseDialog();
                }
            }) {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // The server gets the purchase JSON and signature exactly as Play Billing
                    // returned them, so they must not be altered before sending.
                    params.put("myResponseData", myPurchase.getOriginalJson());
                    params.put("mySignature", myPurchase.getSignature());
                    params.put("email", userEmail);
                    return params;
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1.0f));
            stringRequest.setShouldCache(false);
            requestQueue.add(stringRequest);
        } else {
            dismissPurchaseDialog();
            checkRoomsOnFirstRun();
        }
    }

    public final void queryPurchases() {
        // Each call builds a new BillingClient and replaces the field. A freshly built client has
        // not connected yet, so startConnection runs on every call.
        billingClient = BillingClient.newBuilder(this)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                        // Response code 0 is BillingResponseCode.OK. A null list with OK falls
                        // through to the generic error branch below.
                        if (billingResult.getResponseCode() == 0
                                && list != null) {
                            for (Purchase purchase : list) {
                                handlePurchase(purchase);
                            }
                        } else if (billingResult.getResponseCode() == 1) {
                            // Handle an error caused by a user cancelling the subscription flow.
                            dismissPurchaseDialog();
                            Toast.makeText(MainActivity2.this, R.string.purchaseNotDone, Toast.LENGTH_SHORT).show();
                        } else {
                            // Handle any other error codes.
                            dismissPurchaseDialog();
                            Toast.makeText(MainActivity2.this, R.string.purchaseNotDone, Toast.LENGTH_SHORT).show();
                        }
                    }
                }).enablePendingPurchases().build();
        if (!billingClient.isReady()) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Content is refreshed only after a successful setup. Any other setup result
                    // turns every subscription off through disableAllSubscriptions.
                    if (billingResult.getResponseCode() == 0) {
                        refreshContent();
                    } else {
                        disableAllSubscriptions();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }
    }

    public final void fetchSubscriptions() {
        Request<String> stringRequest = new StringRequest(1, "https://backend.example/gcm_server_php/get_all_subscriptions.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Mode 0 is Context.MODE_PRIVATE.
                        SharedPreferences.Editor subscrEditor = getSharedPreferences("myCurrentSubscriptions", 0).edit();
                        JSONObject object = null;
                        // If any key is missing or the body is not JSON, the puts already made on
                        // subscrEditor are never applied. The catch then writes all six flags as
                        // false on a fresh editor.
                        try {
                            object = new JSONObject(response);
                            int pinmeattop = object.getInt("pinmeattop");
                            int hidemefromthelist = object.getInt("hidemefromthelist");
                            int noads = object.getInt("noads");
                            int displaycountries = object.getInt("displaycountries");
                            int notifywhenonline = object.getInt("notifywhenonline");
                            int searchinalllist = object.getInt("searchinalllist");
                            // A flag is stored true only when the server sends exactly 1. Any
                            // other integer, such as 0 or 2, stores false.
                            if (pinmeattop == 1) {
                                subscrEditor.putBoolean("pinmeattop", true);
                            } else {
                                subscrEditor.putBoolean("pinmeattop", false);
                            }
                            if (hidemefromthelist == 1) {
                                subscrEditor.putBoolean("hidemefromthelist", true);
                            } else {
                                subscrEditor.putBoolean("hidemefromthelist", false);
                            }
                            if (noads == 1) {
                                subscrEditor.putBoolean("noads", true);
                            } else {
                                subscrEditor.putBoolean("noads", false);
                            }
                            if (displaycountries == 1) {
                                subscrEditor.putBoolean("displaycountries", true);
                            } else {
                                subscrEditor.putBoolean("displaycountries", false);
                            }

                            if (notifywhenonline == 1) {
                                subscrEditor.putBoolean("notifywhenonline", true);
                            } else {
                                subscrEditor.putBoolean("notifywhenonline", false);
                            }
                            if (searchinalllist == 1) {
                                subscrEditor.putBoolean("searchinalllist", true);
                            } else {
                                subscrEditor.putBoolean("searchinalllist", false);
                            }
                            subscrEditor.apply();
                            // All three outcomes (parsed, unparsable, network error) write the
                            // cache first and then call queryPurchases. That way the billing query
                            // always runs after myCurrentSubscriptions has been updated.
                            queryPurchases();

                        } catch (Exception e) {

                            SharedPreferences.Editor subscrEditor2 = getSharedPreferences("myCurrentSubscriptions", 0).edit();
                            subscrEditor2.putBoolean("pinmeattop", false);
                            subscrEditor2.putBoolean("hidemefromthelist", false);
                            subscrEditor2.putBoolean("noads", false);
                            subscrEditor2.putBoolean("displaycountries", false);
                            subscrEditor2.putBoolean("notifywhenonline", false);
                            subscrEditor2.putBoolean("searchinalllist", false);
                            subscrEditor2.apply();
                            queryPurchases();
                        }


                    }
                }, new Response.ErrorListener() {
            // On a network failure every cached subscription flag is turned off rather than left
            // at its last value.
            @Override
            public void onErrorResponse(VolleyError error) {
                SharedPreferences.Editor subscrEditor2 = getSharedPreferences("myCurrentSubscriptions", 0).edit();
                subscrEditor2.putBoolean("pinmeattop", false);
                subscrEditor2.putBoolean("hidemefromthelist", false);
                subscrEditor2.putBoolean("noads", false);
                subscrEditor2.putBoolean("displaycountries", false);
                subscrEditor2.putBoolean("notifywhenonline", false);
                subscrEditor2.putBoolean("searchinalllist", false);
                subscrEditor2.apply();
                queryPurchases();
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Subscriptions are fetched for the static userEmail, so it must be set before
                // this call.
                params.put("sub_email", userEmail);
                return params;
            }
        };
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
    }

    /**
     * PENDING and UNSPECIFIED_STATE purchases count as not purchased. p must not be null.
     */
    public final boolean isPurchased(Purchase p) {
        return p.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
    }

    public final void runPendingRefresh() {
        refreshContent();
    }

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
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }

    InterstitialAd.load(this, adUnitId, adRequest,
    new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(InterstitialAd ad) {
            interstitialAd = ad;
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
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
                            openChatActivity();
                            break;
                        case 2:
                            loadInterstitialAd();
                            openRoomActivity();
                            break;
                        case 3:
                            loadInterstitialAd();
                            openRoomUserActivity();
                            break;
                        case 4:
                            loadInterstitialAd();
                            openPostActivity();
                            break;
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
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
                            openChatActivity();
                            break;
                        case 2:
                            loadInterstitialAd();
                            openRoomActivity();
                            break;
                        case 3:
                            loadInterstitialAd();
                            openRoomUserActivity();
                            break;
                        case 4:
                            loadInterstitialAd();
                            openPostActivity();
                            break;

                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // This path only clears the ad. It neither reloads nor navigates.
                    interstitialAd = null;
                }
            });
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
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
                StringRequest jsonObjectRequest = new StringRequest(
                        Request.Method.POST,
                        "https://ar.chatservice.example/gcm_server_php/user_leaving_post.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("regId", userRegId);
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
        loadSubscriptions();
    }

    public final void restorePurchases() {
        boolean isServiceRunning = false;
        Purchase.PurchasesResult inAppQueryResult = billingClient.queryPurchases("inapp");
        // Treated as usable only when the result code is 0 and a purchase list is present.
        if (billingClient != null && inAppQueryResult.getResponseCode() == 0 && inAppQueryResult.getPurchasesList() != null) {
            isServiceRunning = true;
        }
        if (isServiceRunning) {
            if (inAppQueryResult.getPurchasesList().size() > 0) {
                for (final Purchase inappPurchase : inAppQueryResult.getPurchasesList()) {
                    // The try sits inside the loop, so a failing purchase shows the error and the
                    // loop still continues with the rest.
                    try {
                        // Only ids in consumableProductIds are consumed. Other in-app purchases
                        // are left untouched here.
                        if (Arrays.asList(consumableProductIds).contains(inappPurchase.getSkus().get(0))) {
                            final ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(inappPurchase.getPurchaseToken()).build();
                            final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                    // forwardPurchase runs only on result code 0. Any other
                                    // consume result is dropped silently.
                                    if (billingResult.getResponseCode() == 0) {
                                        //Success
                                        verifyPurchase(inappPurchase);
                                    }
                                }
                            };
                            billingClient.consumeAsync(consumeParams, onConsumeListener);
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
        Purchase.PurchasesResult subsQueryResult = billingClient.queryPurchases("subs");
        if (billingClient != null && subsQueryResult.getResponseCode() == 0 && subsQueryResult.getPurchasesList() != null) {
            isServiceRunning = true;
        }
        // The else branch runs when the query fails, returns no list, or returns an empty list. In
        // each case all subscriptions are disabled.
        if (isServiceRunning && subsQueryResult.getPurchasesList().size() > 0) {
            for (final Purchase subPurchase : subsQueryResult.getPurchasesList()) {
                if (subPurchase != null) {
                    final RequestQueue queue2 = NetworkSingleton.getInstance(MainActivity2.this.getApplicationContext()).getRequestQueue();
                    Request<String> myReq = new StringRequest(1,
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
                                        JSONArray jsonArray = new JSONArray(jsonString);
                                        JSONObject object = jsonArray.getJSONObject(0);
                                        stringStatus = object.getString("status");
                                        stringPurchaseToken = object.getString("purchaserToken");
                                        purchaseData = subPurchase.getOriginalJson();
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
                                        if (stringPurchaseToken.equals(subPurchase.getPurchaseToken()) && !subPurchase.isAcknowledged()) {
                                            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(subPurchase.getPurchaseToken()).build();
                                            final String finalPurchaseData = purchaseData;
                                            final AcknowledgePurchaseParams finalAcknowledgePurchaseParams = acknowledgePurchaseParams;
                                            billingClient.acknowledgePurchase(finalAcknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                                @Override
                                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                    // Feature flags change only when the acknowledge
                                                    // result code is 0.
                                                    if (billingResult.getResponseCode() == 0) {
                                                        // Success
                                                        if (subPurchase.getSkus().get(0).equals("pinned_at_top_list_weekly_new_en") || subPurchase.getSkus().get(0).equals("pinned_at_top_list_monthly_new_en")) {
                                                            hideProgress(MainActivity2.this);
                                                            // Each feature branch sets the active flag, renewing
                                                            // flag, product id and token, then persists under
                                                            // the same key that setFeatureEnabled switches on,
                                                            // e.g. "pinmeattop" with "1".
                                                            pinMeAtTopActive = true;
                                                            pinAutoRenewing = subPurchase.isAutoRenewing();
                                                            pinMeAtTopProductId = subPurchase.getSkus().get(0);
                                                            pinnedAtTopPurchaseToken = subPurchase.getPurchaseToken();
                                                            saveSubscription(MainActivity2.this, "pinmeattop", "1", true, finalPurchaseData, getString(R.string.tyfsto_pinontop));
                                                        }
                                                        if (subPurchase.getSkus().get(0).equals("hide_me_from_list_weekly_en") || subPurchase.getSkus().get(0).equals("hide_me_from_list_monthly_en")) {
                                                            hideProgress(MainActivity2.this);
                                                            hideFromListActive = true;
                                                            hideFromListVerified = subPurchase.isAutoRenewing();
                                                            hideFromListProductId = subPurchase.getSkus().get(0);
                                                            hideFromListPurchaseToken = subPurchase.getPurchaseToken();
                                                            saveSubscription(MainActivity2.this, "hidemefromthelist", "1", true, finalPurchaseData, getString(R.string.tyfsto_hideme));
                                                        }
                                                        if (subPurchase.getSkus().get(0).equals("noads_weekly_en") || subPurchase.getSkus().get(0).equals("noads_monthly_en")) {

                                                            noAdsActive = true;
                                                            noAdsRenewing = subPurchase.isAutoRenewing();
                                                            noAdsProductId = subPurchase.getSkus().get(0);
                                                            noAdsPurchaseToken = subPurchase.getPurchaseToken();
                                                            saveSubscription(MainActivity2.this, "noads", "1", true, finalPurchaseData, getString(R.string.tyfsto_noads));
                                                        }
                                                        if (subPurchase.getSkus().get(0).equals("display_countries_weekly_en") || subPurchase.getSkus().get(0).equals("display_countries_monthly_en")) {
                                                            displayCountriesActive = true;
                                                            displayCountriesActive2 = subPurchase.isAutoRenewing();
                                                            displayCountriesProductId = subPurchase.getSkus().get(0);
                                                            displayCountriesPurchaseToken = subPurchase.getPurchaseToken();
                                                            saveSubscription(MainActivity2.this, "displaycountries", "1", true, finalPurchaseData, getString(R.string.tyfsto_displaycountry));
                                                        }
                                                        if (subPurchase.getSkus().get(0).equals("notify_when_online_weekly_en") || subPurchase.getSkus().get(0).equals("notify_when_online_monthly_en")) {
                                                            notifyWhenOnlineActive = true;
                                                            notifyWhenOnlineRenewing = subPurchase.isAutoRenewing();
                                                            notifyWhenOnlineProductId = subPurchase.getSkus().get(0);
                                                            notifyWhenOnlinePurchaseToken = subPurchase.getPurchaseToken();
                                                            saveSubscription(MainActivity2.this, "notifywhenonline", "1", true, finalPurchaseData, getString(R.string.tyfsto_notifyme));
                                                        }
                                                        if (subPurchase.getSkus().get(0).equals("search_in_all_lists_weekly_en") || subPurchase.getSkus().get(0).equals("search_in_all_lists_monthly_en")) {
                                                            searchAllListsActive = true;
                                                            searchAutoRenewing = subPurchase.isAutoRenewing();
                                                            searchAllListsProductId = subPurchase.getSkus().get(0);
                                                            searchAllListsPurchaseToken = subPurchase.getPurchaseToken();
                                                            saveSubscription(MainActivity2.this, "searchinalllist", "1", true, finalPurchaseData, getString(R.string.tyfsto_searchall));
                                                        }

                                                        // The group subscription is not stored through
                                                        // saveSubscription. It shows thanks and opens
                                                        // CreateRoom with the email, and the result comes
                                                        // back under getPurchaseRequestCodeA().
                                                        if (subPurchase.getSkus().get(0).equals("create_weekly_group_en") || subPurchase.getSkus().get(0).equals("create_monthly_group_en")) {
                                                            hideProgress(MainActivity2.this);
                                                            showMessage(getString(R.string.thankYouForSubscribing));
                                                            billingReady2 = true;
                                                            createGroupRenewing = subPurchase.isAutoRenewing();
                                                            createGroupProductId = subPurchase.getSkus().get(0);
                                                            createGroupPurchaseToken = subPurchase.getPurchaseToken();
                                                            Intent intent = new Intent(MainActivity2.this, CreateRoom.class);
                                                            intent.putExtra("email", userEmail);
                                                            startActivityForResult(intent, createRoomRequestCode);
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
                                public void onErrorResponse(VolleyError error) {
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
                            params.put("myResponseData", subPurchase.getOriginalJson());
                            params.put("mySignature", subPurchase.getSignature());
                            params.put("email", userEmail);
                            return params;
                        }
                    };
                    // Uses the shared request timeout from GCMIntentService.
                    myReq.setRetryPolicy(new DefaultRetryPolicy(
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
        registerReceiver(unreadCountReceiver, new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_ToMainActivity"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(bannedReceiver, new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_BLOCK_FROM_CHAT"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(unblockedRoomReceiver, new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_UNBLOCK_FROM_ROOM"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(unblockedReceiver, new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_UNBLOCK_FROM_USER_ROOM"), Context.RECEIVER_NOT_EXPORTED);
        // toastReceiver listens for the unblock-from-chat action.
        registerReceiver(toastReceiver, new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_UNBLOCK_FROM_CHAT"), Context.RECEIVER_NOT_EXPORTED);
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
                        setupAvatarSpinner();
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
                pinMeAtTopActive = enabled;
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
        tabLayout.getTabAt(0).setCustomView(textView);
        // Favorites
        TextView textView1 = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        textView1.setText(R.string.tab_Favorites);
        textView1.setGravity(Gravity.CENTER);
        textView1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.favoriteicon, 0, 0);
        tabLayout.getTabAt(1).setCustomView(textView1);
        // History
        TextView textView2 = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        textView2.setText(R.string.tab_History);
        textView2.setGravity(Gravity.CENTER);
        textView2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.history, 0, 0);
        tabLayout.getTabAt(2).setCustomView(textView2);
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
        tabLayout.getTabAt(3).setCustomView(textView3);
        // Rooms
        TextView textView4 = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        textView4.setText(R.string.tab_Rooms);
        textView4.setGravity(Gravity.CENTER);
        textView4.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.room_icon, 0, 0);
        tabLayout.getTabAt(4).setCustomView(textView4);
        // Private Rooms
        TextView textView5 = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        textView5.setText(R.string.tab_PrivateRooms);
        textView5.setGravity(Gravity.CENTER);
        textView5.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.privateroom, 0, 0);
        tabLayout.getTabAt(5).setCustomView(textView5);
        // Media Share
        TextView textView6 = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        textView6.setText(R.string.tab_MediaShare);
        textView6.setGravity(Gravity.CENTER);
        textView6.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_mediashare, 0, 0);
        tabLayout.getTabAt(6).setCustomView(textView6);
    }

    /**
     * Tabs appear in the order they are added, so the first one added sits at position 0.
     * showLocationDialog finds MainChatListFragment by a tag ending in ":0", so moving it from the
     * first slot makes that lookup return null.
     */
    public final void setupPager(ViewPager pager)
    {
        connectionHelper = new FragmentTabsAdapter(getSupportFragmentManager());
        connectionHelper.addFragment(new MainChatListFragment(), "OnLine");
        connectionHelper.addFragment(new FavoriteChatListFragment(), "Favorites");
        connectionHelper.addFragment(new HistoryContactsFragment(), "History");
        connectionHelper.addFragment(new IncomingMessagesFragment(), "New Messages");

        connectionHelper.addFragment(new RoomsListFragment(), "Rooms");
        connectionHelper.addFragment(new RoomsListFragmentUser(), "Private Rooms");
        connectionHelper.addFragment(new MediaShareFragment(), "Media share");

        pager.setAdapter(connectionHelper);
    }

    /**
     * Every extra comes from an instance field and may be null if that field was never set. The
     * "name" extra carries name. The keys must match the strings the receiving activity reads.
     */
    public final void openChatActivity()
    {
        Intent intent = new Intent(this ,ChatActivityFragment.class) ;
        intent.putExtra("regid", regId);
        intent.putExtra("name", name);
        intent.putExtra("email", email);
        intent.putExtra("age", age);
        intent.putExtra("gender", gender);
        intent.putExtra("loclat", latitude);
        intent.putExtra("loclong", longitude);
        intent.putExtra("avatar", avatar);
        intent.putExtra("rank", rank);
        intent.putExtra("activitylevel", activityLevel);
        intent.putExtra("deviceid", deviceId);
        startActivity(intent);
    }

    /**
     * Records a purchase with the server under the current userEmail. purchaseData is passed
     * through unchanged as "originalJson".
     */
    public final void sendDailyOffer(final int offerType, final String purchaseData, final String successMessage)
    {
        StringRequest postStringRequest=new StringRequest(1, "https://backend.example/gcm_server_php/AddDailyOfferMod.php",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String s)
                    {
                        try
                        {
                            JSONObject jsonObject = new JSONObject(s);
                            // Only a qstatus of exactly "success" counts. Any other value shows
                            // the retry message, and so does a missing key or a body that cannot
                            // be parsed, through the catch below.
                            if (jsonObject.getJSONObject("addDailyOffer").getString("qstatus").equals("success"))
                            {
                                // A null successMessage means a successful offer is recorded
                                // silently.
                                if(successMessage!=null)
                                {
                                    showMessage(successMessage);
                                }
                            }
                            else
                            {
                                showMessage(getString(R.string.pleaseTryAgain));
                            }
                        }
                        catch (Exception e)
                        {
                            showMessage(getString(R.string.pleaseTryAgain));
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                // runOnUiThread makes the dialog be built on the main thread, whichever thread
                // delivers the error.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showMessage(getString(R.string.pleaseTryAgain));
                    }
                });
            }
        })
        {
            @Override
            public Map<String, String> getParams()
            {
                // offerType and appVersionCode go out as decimal strings, so an offerType of 2 is
                // sent as "2". userEmail is read from the static field when this map is built.
                Map<String, String> params = new HashMap<>();
                params.put("sub_email",userEmail );
                params.put("offerType",String.valueOf(offerType));
                params.put("versionCode",String.valueOf(appVersionCode));
                params.put("packageName","com.jalvalin.randomneighborchatEnglish");
                params.put("originalJson",purchaseData);
                return params;
            }
        };

        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(postStringRequest);
    }

    public final void applyDeviceLanguage()
    {
        // The default locale's language code, such as "en", is all that gets passed on.
        String deviceLanguage = Locale.getDefault().getLanguage();

        showDailyDeals(deviceLanguage);
    }

    public void showMessage(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyDialogTheme);
        builder.setMessage(message);
        String okString=getString(R.string.OK);
        // A null listener makes OK just close the dialog.
        builder.setNeutralButton(okString,null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public final void applyDeviceLanguageAlt()
    {
        String deviceLanguage = Locale.getDefault().getLanguage();

        showNotifications(deviceLanguage);
    }

    public final void showLocationDialog()
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity2.this,R.style.MyDialogTheme);
        builder.setMessage(getResources().getString(R.string.newLocationDetectedDesc))
                .setTitle(getResources().getString(R.string.newLocationDetected))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.action_refresh),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Tag under which the view pager keeps its first tab
                                final MainChatListFragment f = (MainChatListFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131362672:0");
                                // f is null when the first tab's fragment has not been created.
                                // Pressing Refresh then does nothing, and no message is shown.
                                if (f != null)
                                {
                                    // The static location fields are assigned before
                                    // loadPageLocked(true) inside the same thread, so the reload
                                    // reads the values just set. That work runs off the main
                                    // thread.
                                    Thread thread = new Thread()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            MainChatListFragment.userLatitude=userLatitude;
                                            MainChatListFragment.userLongitude=userLongitude;
                                            f.loadPageLocked(true);
                                        }
                                    };

                                    thread.start();
                                }
                            }
                        })
                .setNegativeButton(R.string.cancel_btn,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The dialog and the store intents both use the context passed in, not necessarily this
     * activity.
     */
    public final void showOtherAppsDialog(final Context context)
    {
        Dialog settingPopup = new Dialog(context);
        settingPopup.setContentView(R.layout.other_apps);
        CardView randomChatWW= (CardView) settingPopup.findViewById(R.id.cv_rcww);
        CardView randomChatTurkish= (CardView) settingPopup.findViewById(R.id.cv_rcsultan);
        CardView ageCalculator= (CardView) settingPopup.findViewById(R.id.cv_agecalculator);
        CardView expenseManager= (CardView) settingPopup.findViewById(R.id.cv_expensemanager);
        CardView flashlight= (CardView) settingPopup.findViewById(R.id.cv_flashlight);

        Button remindMe=settingPopup.findViewById(R.id.remindMelater) ;
        // These two buttons are hidden, so the only actions left here are the app links.
        remindMe.setVisibility(View.GONE);
        Button dontaskMe=settingPopup.findViewById(R.id.dontaskmeagain);
        dontaskMe.setVisibility(View.GONE);

        randomChatWW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.jalvalin.randomneighborchatNew")));
            }
        });

        randomChatTurkish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.jalvalin.randomneighborchatSultan")));
            }
        });

        ageCalculator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.jalvalin.agecalculator")));
            }
        });

        expenseManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.jalvalin.expensemanager")));
            }
        });

        flashlight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.jalvalin.flashlight")));
            }
        });

        settingPopup.show();
    }

    /**
     * userAvatar must be a decimal index within AppUtils.avatars. Integer.parseInt throws
     * NumberFormatException when it is null or not numeric, before the spinner is shown.
     */
    public final void setupAvatarSpinner()
    {
        spinner = (Spinner) findViewById(R.id.spinnerAvatar2);

        AvatarAdapter customAdapter = new AvatarAdapter(this,AppUtils.avatars);
        spinner.setAdapter(customAdapter);

        spinner.setSelection(Integer.parseInt(userAvatar));

        spinner.setVisibility(View.VISIBLE);
        // performClick opens the dropdown at once, so the user picks straight away.
        spinner.performClick();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The avatar already set (the first layout selects it) changes nothing.
                if ((position + "").equals(userAvatar)) return;
                // The position is stored as a decimal string, so position 3 becomes "3". The same
                // string is parsed back for the avatar URL and sent as the "avatar" parameter.
                userAvatar=position+"";

                SharedPreferences preferences = getSharedPreferences("myPref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("avatar", userAvatar);
                // apply() writes the preference in the background. The in-memory userAvatar is
                // already updated for the code below.
                editor.apply();
                spinner.setVisibility(View.GONE);

                // Show the chosen avatar in the action bar
                Glide.with(MainActivity2.this)
                        .asBitmap()
                        .load(AppUtils.getAvatarResource(MainActivity2.this,Integer.parseInt(userAvatar)))
                        .apply(RequestOptions.centerCropTransform())
                        .apply(RequestOptions.circleCropTransform())
                        .apply(RequestOptions.skipMemoryCacheOf(true))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                        .into(new CustomTarget<Bitmap>(avatarSize,avatarSize) {
                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                if (resource != null) {

                                    Drawable d = new BitmapDrawable(getResources(), resource);
                                    getSupportActionBar().setIcon(d);
                                }
                            }
                        });

                // Send the new avatar to the server
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity2.this);
                // The status is read once, when an item is selected. If the preference was never
                // set, the R.string.defaultStatus text is used.
                final String subStatus=sp.getString(SettingsActivity.subStatusKey,getString(R.string.defaultStatus));

                // Both callbacks are empty, so the user never hears whether the server accepted
                // the change. The local preference keeps the new avatar either way.
                StringRequest postStringRequest=new StringRequest(Request.Method.POST, "https://backend.example/gcm_server_php/updateInfoWithDeviceIDModN.php",
                        new Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String s)
                            {
                            }
                        }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError volleyError)
                    {
                    }
                })
                {
                    @Override
                    public Map<String, String> getParams()
                    {
                        // Every value comes from the static fields at the moment this map is
                        // built, so whatever they hold then is what gets sent.
                        Map<String, String> params = new HashMap<>();
                        params.put("regId", userRegId);
                        params.put("name", userName);
                        params.put("email", userEmail);
                        params.put("gender", userGender);
                        params.put("age", userAge);
                        params.put("LocLong", userLongitude);
                        params.put("LocLat", userLatitude);
                        params.put("avatar", userAvatar);
                        params.put("sub_status", subStatus);
                        params.put("deviceID", userDeviceId);

                        return params;
                    }
                };

                NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(postStringRequest);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public final void openPostActivity()
    {
        Intent intent = new Intent(this ,PostActivity.class) ;
        intent.putExtra("postid", postId);
        intent.putExtra("postowner", postOwner);
        intent.putExtra("postdesc", postDesc);
        intent.putExtra("posttype", postType);
        intent.putExtra("postname", postName);

        startActivity(intent);
    }

    /**
     * lastSearchText is also written by showMediaPurchaseDialog. Whatever it holds when Continue
     * is pressed is the product id queried. The list shows index 0 as checked, but the field
     * changes only when a row is clicked, so an empty value falls back to "ten_bulks_v_one_en".
     */
    public void showBulkPurchaseDialog()
    {
        final CharSequence[] choices = {getString(R.string.choice_TenBulks),getString(R.string.choice_TwentyBulks),getString(R.string.choice_ThirtyBulks)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyDialogTheme);
        builder.setTitle(R.string.toViewPrice).setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0)
                {
                    lastSearchText="ten_bulks_v_one_en";

                }
                else if(which == 1)
                {
                    lastSearchText="twenty_bulks_v_one_en";
                }
                else if(which == 2)
                {
                    lastSearchText="thirty_bulks_v_one_en";
                }
            }
        }).setPositiveButton(R.string.buy_Prompt_continue, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(TextUtils.isEmpty(lastSearchText))
                {
                    lastSearchText="ten_bulks_v_one_en";
                }

                String userNameForTransaction = userEmail;
                final String productId = lastSearchText;
                // The progress dialog opens before the asynchronous query. The catch below covers
                // only exceptions thrown while the query is being started.
                showPurchaseProgress();
                try
                {
                    List<String> skuList = new ArrayList<>();
                    skuList.add(lastSearchText);

                    SkuDetailsParams.Builder params= SkuDetailsParams.newBuilder();
                    // "inapp" asks the billing library for one-time products, not subscriptions.
                    params.setSkusList(skuList).setType("inapp");

                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener()
                    {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
                        {
                            // The flow launches only when the response code is 0 and exactly one
                            // SkuDetails comes back for the single id requested. An empty list, a
                            // null list or extra entries launch nothing.
                            if(billingResult.getResponseCode() == 0 && skuDetailsList != null && skuDetailsList.size() == 1)
                            {
                                SkuDetails skuDetails=skuDetailsList.get(0);
                                BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetails);
                                billingClient.launchBillingFlow(MainActivity2.this, flowParamsBuilder.build());
                            }
                        }
                    });

                }
                catch (Exception e)
                {
                    hidePurchaseDialog(MainActivity2.this);
                    showErrorMessage(getResources().getString(R.string.Iab_errorLaunchingPurchaseFlow));
                }
            }
        })
                .setNegativeButton(R.string.buy_Prompt_Cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {

                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public final void openRoomActivity()
    {
        Intent intent = new Intent(this ,RoomActivity.class) ;
        intent.putExtra("roomid", roomId);
        intent.putExtra("roomname", roomName);
        intent.putExtra("roomicon", roomIcon);
        intent.putExtra("roommembers", roomMembers);
        // The "intitysouce" extra is always "A" when RoomActivity is opened from here.
        intent.putExtra("intitysouce", "A");

        startActivity(intent);
    }

    public void showMediaPurchaseDialog()
    {
        final CharSequence[] choices = {getString(R.string.choice_FiveMediaPosts),getString(R.string.choice_TenMediaPosts),getString(R.string.choice_FifteenMediaPosts)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyDialogTheme);
        builder.setTitle(getResources().getString(R.string.dialog_Select_media_Amount_Title)).setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0)
                {
                    lastSearchText="five_posts_ww_en";

                }
                else if(which == 1)
                {
                    lastSearchText="ten_posts_ww_en";
                }
                else if(which == 2)
                {
                    lastSearchText="fifteen_posts_ww_en";
                }
            }
        }).setPositiveButton(R.string.buy_Prompt_continue, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(TextUtils.isEmpty(lastSearchText))
                {
                    lastSearchText="five_posts_ww_en";
                }

                String userNameForTransaction = userEmail;
                final String productId = lastSearchText;
                showPurchaseProgress();
                try
                {
                    List<String> skuList = new ArrayList<>();
                    skuList.add(lastSearchText);

                    SkuDetailsParams.Builder params=SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType("inapp");

                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener()
                    {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
                        {
                            if(billingResult.getResponseCode() == 0 && skuDetailsList != null && skuDetailsList.size() == 1)
                            {
                                SkuDetails skuDetails=skuDetailsList.get(0);
                                BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
                                billingClient.launchBillingFlow(MainActivity2.this, flowParamsBuilder.build());
                            }
                        }
                    });

                }
                catch (Exception e)
                {
                    try
                    {
                        hidePurchaseDialog(MainActivity2.this);
                        showErrorMessage(getResources().getString(R.string.Iab_errorLaunchingPurchaseFlow));
                    }
                    catch (Exception ex)
                    {
                        hidePurchaseDialog(MainActivity2.this);
                        showErrorMessage(getResources().getString(R.string.Iab_errorLaunchingPurchaseFlow));
                    }
                }
            }
        })
                .setNegativeButton(R.string.buy_Prompt_Cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {

                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public final void openRoomUserActivity()
    {
        Intent intent = new Intent(this ,RoomActivityUser.class) ;
        intent.putExtra("roomid", roomId);
        intent.putExtra("roomname", roomName);
        intent.putExtra("roommembers", roomMembers);
        startActivity(intent);
    }

    /**
     * Yes passes productId and purchaseToken to CancelSubscriptionClickListener. No only cancels
     * the dialog.
     */
    public final void confirmCancelSubscription(String productId, String purchaseToken)
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity2.this,R.style.MyDialogTheme);
        builder.setMessage(R.string.cancelSubConfirm)
                .setTitle(R.string.cancelSubCOnfirmHeader)
                .setCancelable(true)
                .setPositiveButton(R.string.yesPrmpt,
                        new CancelSubscriptionClickListener(this,productId,purchaseToken))
                .setNegativeButton(R.string.CA_DeleteConversationNO,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public final void connectSocket()
    {
        // The Application instance must be a SocketInstance, or this cast throws
        // ClassCastException.
        final SocketInstance app = (SocketInstance)getApplication();
        connection  = app.getSocket();
        // Each "connect" event sends "goOnLine" with the user's email. Any exception while
        // building or sending that payload is swallowed, so the user is then simply not announced.
        connection.on("connect", new Emitter.Listener()
        {
            @Override
            public void call(Object... args)
            {
                JSONObject data = new JSONObject();
                try
                {
                    data.put("emailAdr",userEmail);
                    connection.emit("goOnLine", data.toString());
                }
                catch(Exception e)
                {

                }
            }
        });

        if (!connection.connected())
        {
            connection.connect();
        }
    }

    public final void dismissPurchaseDialog()
    {
        // A dialog that exists but is not showing is left in the field. After a dismiss the field
        // is null, so a second call does nothing.
        if(chatProgressDialog!=null && chatProgressDialog.isShowing())
        {
            chatProgressDialog.dismiss();
            chatProgressDialog=null;
        }
    }

    public final void showPurchaseProgress()
    {
        // Each call makes a new dialog and overwrites the field, dropping the reference to any
        // dialog shown before. It is cancelable, so Back closes it without any purchase callback.
        chatProgressDialog=new ProgressDialog(this);
        chatProgressDialog.setTitle(getResources().getString(R.string.purchaseInProgress));
        chatProgressDialog.setMessage(getResources().getString(R.string.purchaseInProgressMessage));
        chatProgressDialog.setCancelable(true);
        chatProgressDialog.setIndeterminate(true);
        chatProgressDialog.show();
    }

    //show my profile picture, falling back to my avatar
    public final void loadProfilePicture(){
         // "N/A" is the stored default and means no picture was saved; in that case the avatar
         // selected by userAvatar is used.
         final SharedPreferences prefs= getSharedPreferences("myProfilePicture", MODE_PRIVATE);
        final String picPath=prefs.getString("myPicPath","N/A");
        if(!picPath.equals("N/A")) {
            try {
                final File imgFile = new File(picPath);
                // If the saved file no longer exists, nothing is loaded and the current picture
                // stays.
                if (imgFile.exists()) {
                          // Requests an avatarSize by avatarSize bitmap, centre-cropped and then
                          // cut to a circle, without using the memory cache.
                          Glide
                        .with(getApplicationContext())
                        .asBitmap()
                        .load(imgFile)
                        .apply(RequestOptions.centerCropTransform())
                        .apply(RequestOptions.circleCropTransform())
                        .apply(RequestOptions.skipMemoryCacheOf(true))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                        .into(new CustomTarget<Bitmap>(avatarSize, avatarSize) {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                // Only a non-null bitmap is wrapped; with null, the current
                                // picture stays.
                                if (resource != null) {
                                    getSupportActionBar().setIcon(new BitmapDrawable(getResources(), resource));
                                }
                            }

                            // Nothing to release, since the bitmap was already wrapped and passed
                            // on when it arrived.
                            @Override
                            public void onLoadCleared(Drawable d) {

                            }
                        });

                              }

              } catch (Exception e) {
                // Any exception while loading the saved file falls back to the avatar. Here
                // userAvatar must parse as an int, because a NumberFormatException in this catch
                // block is not caught.
                Glide
                        .with(getApplicationContext())
                        .asBitmap()
                        .load(AppUtils.getAvatarResource(getApplicationContext(), Integer.parseInt(userAvatar)))
                        .apply(RequestOptions.centerCropTransform())
                        .apply(RequestOptions.circleCropTransform())
                        .apply(RequestOptions.skipMemoryCacheOf(true))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                        .into(new CustomTarget<Bitmap>(avatarSize, avatarSize) {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                if (resource != null) {
                                    getSupportActionBar().setIcon(new BitmapDrawable(getResources(), resource));
                                }
                            }

                            @Override
                            public void onLoadCleared(Drawable d) {

                            }
                        });
            }
        }else{
            // Here a null or non-numeric userAvatar is swallowed, and no picture is set.
            try{
                Glide
                        .with(getApplicationContext())
                        .asBitmap()
                        .load(AppUtils.getAvatarResource(getApplicationContext(), Integer.parseInt(userAvatar)))
                        .apply(RequestOptions.centerCropTransform())
                        .apply(RequestOptions.circleCropTransform())
                        .apply(RequestOptions.skipMemoryCacheOf(true))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                        .into(new CustomTarget<Bitmap>(avatarSize, avatarSize) {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                if (resource != null) {
                                    getSupportActionBar().setIcon(new BitmapDrawable(getResources(), resource));
                                }
                            }

                            @Override
                            public void onLoadCleared(Drawable d) {

                            }
                        });

            }catch(Exception Ex){}

        }


    }

    /**
     * Does nothing when no dialog is stored or it is already closed.
     */
    public final void dismissCurrentDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Shows the store prompt for one service key, and only when screenX is 1; any other value does
     * nothing. Before the dialog appears, the service is recorded as inactive ("0", false),
     * whatever the user then picks.
     */
    public final void showSubscriptionPrompt(String key, int screenX) {
        if (screenX == 1) {
            setServiceSubscription(key, "0", false, "NoJson",null);
            String message = "";
            String title = "";
            switch (key) {
                case "pinmeattop":
                    message = getResources().getString(R.string.nullReturnStore);
                    title = getResources().getString(R.string.pinMeServiceTitle);
                    break;
                case "hidemefromthelist":
                    message = getResources().getString(R.string.nullReturnStore);
                    title = getResources().getString(R.string.hideMeServiceTitle);
                    break;
                case "noads":
                    message=getResources().getString(R.string.nullReturnStore);
                    title=getResources().getString(R.string.noAdsServiceTitle);
                    break;
                case "notifywhenonline":
                    message=getResources().getString(R.string.nullReturnStore);
                    title=getResources().getString(R.string.notifyServiceTitle);
                    break;
                case "displaycountries":
                    message=getResources().getString(R.string.nullReturnStore);
                    title=getResources().getString(R.string.displayCountriesServiceTitle);
                    break;
                case "searchinalllist":
                    message=getResources().getString(R.string.nullReturnStore);
                    title=getResources().getString(R.string.searchAllListServiceTitle);
                    break;

            }
            // An unrecognized key leaves the title and message empty, yet the dialog still shows.
            // The dialog is not cancelable, so the user must press one of its two buttons.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            builder.setMessage(message)
                    .setTitle(title)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.subscribePrmpt), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // These key strings must match the ones in the switch above; an
                            // unmatched key makes the subscribe button do nothing.
                            switch (key) {
                                case "pinmeattop":
                                    showPinMeAtTopSubscriptionDialog();
                                    break;
                                case "hidemefromthelist":
                                    showHideMeSubscriptionDialog();
                                    break;
                                case "noads":
                                    showNoAdsSubscriptionDialog();
                                    break;
                                case "notifywhenonline":
                                    showNotifyWhenOnlineSubscriptionDialog();
                                    break;
                                case "displaycountries":
                                    launchSubscriptionFlow();
                                    break;
                                case "searchinalllist":
                                    showSearchAllListsSubscriptionDialog();
                                    break;
                            }
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel records the key as requested but not subscribed.
                            setServiceSubscription(key, "0", false, "NoJson",null);
                            dialog.cancel();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }


    /**
     * getExternalFilesDir returns null when shared storage is unavailable. The resulting exception
     * lands in the catch and shows the toast. Calling mkdirs on an existing folder just returns
     * false, so repeated calls change nothing.
     */
    public final void createMediaDirectories (){
        try {

            File imgPath= appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File audioPath= appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            File videoPath= appContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES);

            imgPath.mkdirs();
            audioPath.mkdirs();
            videoPath.mkdirs();
        }catch (Exception e){
            Toast.makeText(this,R.string.PermissionError,Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Asks the server how many rooms are stored for userEmail. If there are any, it offers to
     * create a room subscription or to delete them. Both branches send the same request and show
     * the same dialog, so keep them in step or first and later runs will differ.
     */
    public final void checkRoomsOnFirstRun (){
        SharedPreferences prefs= getSharedPreferences("firstTimeRun", MODE_PRIVATE);
        boolean fistTrue = prefs.getBoolean("fistTime", true);
        if (fistTrue){
            //run check once
            StringRequest stringRequest = new StringRequest(1, "https://server.example/gcm_server_php/user_getUserRoomsCount.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try{
                                // The server must answer with a bare integer. Any other body
                                // throws here, the exception is swallowed, and no dialog appears.
                                // A count of zero or less also shows nothing.
                                int roomsFound = Integer.parseInt(response);
                                if (roomsFound>0){
                                    //user has rooms from previous app or user deleted app
                                    //ask user to delete or extend subscriptions
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity2.this, R.style.MyDialogTheme);
                                    builder.setMessage(getResources().getString(R.string.DeleteRoomWarning))
                                            .setTitle(getResources().getString(R.string.DeleteRoomHeaderWarning))
                                            .setCancelable(true)
                                            .setPositiveButton(getResources().getString(R.string.CreateRoomButton), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    showCreateRoomSubscriptionDialog();
                                                }
                                            })
                                            .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    //delete rooms and update display list
                                                    NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(1, "https://server.example/gcm_server_php/deleteUserRooms.php",
                                                            new Response.Listener<String>() {
                                                                @Override
                                                                public void onResponse(String response) {
                                                                }
                                                            }, new Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {
                                                        }
                                                    }
                                                    ) {
                                                        @Override
                                                        public Map<String, String> getParams() {

                                                            Map<String, String> params = new HashMap<String, String>();
                                                            params.put("email", userEmail);
                                                            return params;

                                                        }

                                                    });


                                                    Thread t = new Thread() {
                                                        public void run() {
                                                            // "android:switcher:<pager id>:<position>" is the
                                                            // tag FragmentPagerAdapter gives its pages. This
                                                            // finds the page at position 5 only if that fragment
                                                            // has already been created; otherwise nothing is
                                                            // refreshed.
                                                            RoomsListFragmentUser rf = (RoomsListFragmentUser) getSupportFragmentManager()
                                                                    .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + 5);
                                                            if (rf != null)
                                                            rf.refreshRooms(true);
                                                        }
                                                    };
                                                    t.start();
                                                    dialog.cancel();
                                                }
                                            });
                                    android.app.AlertDialog dialog_ = builder.create();
                                    dialog_.show();
                                }
                            }catch (Exception i){

                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<String, String>();
                    // The count request sends the address as "sub_email", while the delete request
                    // sends it as "email". Each key must match what its script reads.
                    params.put("sub_email", userEmail);
                    return params;

                }

            };
            // Add the request to the RequestQueue.
            NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
            //SET to false
            SharedPreferences.Editor editor = prefs.edit();
            // The flag is cleared as soon as the request is queued, not when it answers. A failed
            // first request therefore does not repeat the first-run branch, and the else branch
            // runs the same check on every later start.
            editor.putBoolean("fistTime", false);
            editor.apply();
        }else{
            //run checking on very application start after first run is finished
                StringRequest stringRequest = new StringRequest(1, "https://server.example/gcm_server_php/user_getUserRoomsCount.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try{
                                    // A non-integer body is swallowed here too, and no dialog
                                    // appears.
                                    int roomsFound = Integer.parseInt(response);
                                    if (roomsFound>0){
                                        //user has rooms from previous app or user deleted app
                                        //ask user to delete or extend subscriptions
                                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity2.this, R.style.MyDialogTheme);
                                        builder.setMessage(getResources().getString(R.string.DeleteRoomWarning))
                                                .setTitle(getResources().getString(R.string.DeleteRoomHeaderWarning))
                                                .setCancelable(true)
                                                .setPositiveButton(getResources().getString(R.string.CreateRoomButton), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        showCreateRoomSubscriptionDialog();
                                                    }
                                                })
                                                .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        //delete rooms and update display list
                                                        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(1, "https://server.example/gcm_server_php/deleteUserRooms.php",
                                                                new Response.Listener<String>() {
                                                                    @Override
                                                                    public void onResponse(String response) {
                                                                    }
                                                                }, new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {
                                                            }
                                                        }
                                                        ) {
                                                            @Override
                                                            public Map<String, String> getParams() {

                                                                Map<String, String> params = new HashMap<String, String>();
                                                                params.put("email", userEmail);
                                                                return params;

                                                            }

                                                        });


                                                        Thread t = new Thread() {
                                                            public void run() {
                                                                // Same lookup as in the first-run branch: page 5 of
                                                                // the pager, skipped when it is not yet created.
                                                                RoomsListFragmentUser rf = (RoomsListFragmentUser) getSupportFragmentManager()
                                                                        .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + 5);
                                                                if (rf != null)
                                                                    rf.refreshRooms(true);
                                                            }
                                                        };
                                                        t.start();
                                                        dialog.cancel();
                                                    }
                                                });
                                        android.app.AlertDialog dialog_ = builder.create();
                                        dialog_.show();
                                    }
                                }catch (Exception i){

                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
                    @Override
                    public Map<String, String> getParams() {

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("sub_email", userEmail);
                        return params;

                    }

                };
                // Add the request to the RequestQueue.
                NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
        }
    }

    //check if any location provider (GPS or Network) is enabled
    public final void checkLocationProviders(){
        try{

            // A null manager or a provider query that throws is swallowed, and no permission is
            // requested.
            LocationManager lm = (LocationManager)
                    appContext.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            boolean network_enabled = false;
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Permission is requested only when at least one of GPS or network location is on.
            // With both off, nothing is asked.
            if (gps_enabled || network_enabled){
               requestLocationPermission();
            }

        }catch(Exception e){

        }

    }


    public final void launchSubscriptionFlow() {
        // "subscriptions" is the billing library's subscription feature. Any code other than 0
        // (OK) means the store cannot sell subscriptions on this device.
        BillingResult responseCode = billingClient.isFeatureSupported("subscriptions");
        if (responseCode.getResponseCode() != 0) {
            showErrorMessage(getString(R.string.subscriptionNotSupported));
            return;
       }
        // An active display-countries subscription stops here, so the rest of this method runs
        // only while displayCountriesActive is false.
        if (displayCountriesActive) {
            Toast.makeText(MainActivity2.this, R.string.alreadySubscribed, Toast.LENGTH_SHORT).show();
            return;
        } else {
               //user can subscribe
            CharSequence[] subscriptionOptions;
            if (displayCountriesActive && displayCountriesActive2) {
                subscriptionOptions = new CharSequence[1];

                if (displayCountriesProductId.equals("display_countries_weekly_en")) {
                    subscriptionOptions[0] = getString(R.string.subscription_monthly_displaycounry);
                    serviceTitleB = "display_countries_monthly_en";
                } else {
                    subscriptionOptions[0] = getString(R.string.subscription_weekly_displaycounry);
                    serviceTitleB = "display_countries_weekly_en";
                }
                monthlySku = "";
            } else {
                subscriptionOptions = new CharSequence[2];
                subscriptionOptions[0] = getString(R.string.subscription_weekly_displaycounry);
                subscriptionOptions[1] = getString(R.string.subscription_monthly_displaycounry);
                serviceTitleB = "display_countries_weekly_en";
                monthlySku = "display_countries_monthly_en";
            }

            int messageResource=0;
            if (!displayCountriesActive)messageResource = R.string.subscription_period_prompt;
            else if (!displayCountriesActive2)messageResource = R.string.subscription_resignup_prompt;
            else messageResource = R.string.subscription_update_prompt;
            AlertDialog.Builder dialogFactory = new AlertDialog.Builder(MainActivity2.this, R.style.MyDialogTheme);
            dialogFactory.setTitle(messageResource)
                    .setSingleChoiceItems(subscriptionOptions, 0, new DialogInterface.OnClickListener() {
                        // Index 0 maps to serviceTitleB and index 1 to monthlySku. The order of
                        // subscriptionOptions must match these two fields.
                        public void onClick(DialogInterface dialog, int item) {
                            if (item == 0) {
                                displayCountriesOrderId = serviceTitleB;
                            } else if (item == 1) {
                                displayCountriesOrderId =monthlySku;
                            }
                        }
                    })
                    .setPositiveButton(R.string.subscription_prompt_continue, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String sub_email = userEmail;
                            //default to the first option when nothing was chosen
                            if (TextUtils.isEmpty(displayCountriesOrderId)) {
                                displayCountriesOrderId = serviceTitleB;
                            }
                            //previous sku, when switching to another plan
                            if (!TextUtils.isEmpty(displayCountriesProductId)){
                                if (!displayCountriesProductId.equals(displayCountriesOrderId)){
                                    List<String> oldSkus = new ArrayList<>();
                                    oldSkus.add(displayCountriesProductId);
                                }
                            }

                            showPurchaseProgress();
                            try {
                                List<String> skuList = new ArrayList<String>();
                                skuList.add(displayCountriesOrderId);
                                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                // "subs" asks the store for subscription products, which matches
                                // the feature check at the start.
                                params.setSkusList(skuList).setType("subs");
                                getBillingClient(MainActivity2.this).querySkuDetailsAsync(params.build(),
                                        new SkuDetailsResponseListener() {
                                            @Override
                                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                                             List<SkuDetails> skuDetailsList) {

                                                // Process the result.
                                                if (billingResult.getResponseCode() == 0
                                                        && skuDetailsList != null && skuDetailsList.size()==1) {
                                                  SkuDetails skuDetails= skuDetailsList.get(0);
                                                    BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder()
                                                            .setSkuDetails(skuDetails);

                                                    getBillingClient(MainActivity2.this).launchBillingFlow(MainActivity2.this, billingFlowParams.build());
                                                }
                                            }
                                        });

                            } catch (Exception e) {
                                try {
                                    dismissPurchaseDialog();
                                    showErrorMessage(getResources()
                                            .getString(R.string.Iab_errorLaunchingPurchaseFlow));
                                } catch (Exception ignored) {
                                    dismissPurchaseDialog();
                                    showErrorMessage("Error launching purchase flow. Another async operation in progress.");
                                }
                            }
                            // Clearing these fields does not affect the query above, because
                            // skuList was already built from displayCountriesOrderId. Clearing
                            // keeps a later dialog from reusing this pick when the user taps
                            // nothing.
                            displayCountriesOrderId = "";
                            monthlySku="";
                            displayCountriesProductId = "";
                        }
                    })

                    .setNegativeButton(R.string.subscription_prompt_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancelling records the "displaycountries" request as not subscribed
                            // ("0", false).
                            setServiceSubscription("displaycountries", "0", false, "NoJson", null);
                        }
                    });
            AlertDialog subscriptionDialog = dialogFactory.create();
            subscriptionDialog.show();
        }

    }

    public void showErrorMessage(final String result) {
        // Every message is prefixed with "Error: ".
        showMessage("Error: " + result );
    }



    /*************************************************
     * Hide me from the list subscription
     */
    public final void showHideMeSubscriptionDialog() {
        // Response code 0 is the billing OK code. Without subscription support no dialog is built
        // and only an error message is shown.
        if (billingClient.isFeatureSupported("subscriptions").getResponseCode() == 0) {
            // An active hide-me subscription only gets a toast. The period dialog is built only
            // when this flag is false.
            if (hideFromListActive) {
                Toast.makeText(MainActivity2.this, R.string.alreadySubscribed, Toast.LENGTH_SHORT).show();
            } else {
                final CharSequence SUBS_PROMPT_CHOICES[];

                if (hideFromListActive && hideFromListVerified) {
                    SUBS_PROMPT_CHOICES = new CharSequence[1];

                    // Do we have weekly or monthly subscription
                  if (hideFromListProductId.equals("hide_me_from_list_weekly_en")){
                        SUBS_PROMPT_CHOICES[0] = getString(R.string.subscription_monthly_hideme);
                        hideMeWeeklySku ="hide_me_from_list_monthly_en";
                    }   else {
                      SUBS_PROMPT_CHOICES[0] = getString(R.string.subscription_weekly_hideme);
                      hideMeWeeklySku ="hide_me_from_list_weekly_en";
                    }            hideFromListOrderId = "";
                } else {
                    // Offer both periods
                    SUBS_PROMPT_CHOICES = new CharSequence[]{
                            getString(R.string.subscription_weekly_hideme),
                            getString(R.string.subscription_monthly_hideme)   };

                    // With two choices, index 0 maps to the weekly SKU kept in hideMeWeeklySku and
                    // index 1 to the monthly SKU kept in hideFromListOrderId. The choice listener
                    // and the Continue handler both read these two fields.
                    hideMeWeeklySku="hide_me_from_list_weekly_en";
                    hideFromListOrderId ="hide_me_from_list_monthly_en";
                }

                // Which subs prompt
                int id = R.string.subscription_period_prompt;

                // The dialog title falls back to the period prompt unless the hide-me flag is set.
                if (hideFromListActive)
                    id = (hideFromListVerified) ? R.string.subscription_update_prompt : R.string.subscription_resignup_prompt;

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity2.this, R.style.MyDialogTheme);

                alertDialogBuilder
                        .setTitle(id)
                        .setSingleChoiceItems(SUBS_PROMPT_CHOICES, 0, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        switch (id) {
                                            case 0:
                                                hideMeSelectedSku = hideMeWeeklySku;
                                                break;
                                            case 1:
                                                hideMeSelectedSku = hideFromListOrderId;
                                                break;

                                        }
                                    }
                                }
                        )
                        .setPositiveButton(R.string.subscription_prompt_continue,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        final String userMail = userEmail;

                                        // Nothing has been selected
                                        if (TextUtils.isEmpty(hideMeSelectedSku)) {
                                            // Empty means the user pressed Continue without
                                            // tapping an item. This takes the preselected item 0,
                                            // the weekly SKU.
                                            hideMeSelectedSku = hideMeWeeklySku;
                                        }

                                        // Previous sku, if another one is chosen
                                        final ArrayList<String> oldSkus = new ArrayList<>();
                                        if (!TextUtils.isEmpty(hideFromListProductId) &&
                                                !hideFromListProductId.equals(hideMeSelectedSku)) {
                                            oldSkus.add(hideFromListProductId);
                                        }
                                        // Continue
                                        beginPurchaseFlow(MainActivity2.this);

                                        /**************** Launch the purchase flow ************************/
                                        try {
                                            List<String> skuList = new ArrayList<> ();
                                            // The list holds its own reference to the selected SKU
                                            // string. Clearing hideMeSelectedSku at the end of
                                            // this handler therefore does not change the pending
                                            // query.
                                            skuList.add(hideMeSelectedSku);
                                            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

                                            params.setSkusList (skuList).setType ("subs");
                                            // The query is asynchronous, so the callback runs
                                            // after this handler has already cleared the selection
                                            // fields.
                                            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                                                @Override
                                                public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                                                    // The purchase flow is launched only on an OK
                                                    // response with exactly one SkuDetails. Any other
                                                    // result ends here with no message shown.
                                                    if (result.getResponseCode() == 0) {
                                                        if (skuDetailsList != null && skuDetailsList.size() == 1) {
                                                            SkuDetails skuDetails = skuDetailsList.get(0);

                                                            BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
                                                            billingClient.launchBillingFlow(MainActivity2.this, billingFlowParams.build());
                                                        }
                                                    }
                                                }
                                            });

                                        } catch(Exception e){
                                            // Only exceptions thrown while building or sending the
                                            // query reach this block. Errors reported through the
                                            // callback never do.
                                            endPurchaseFlow(MainActivity2.this);

                                            showErrorMessage(getResources().getString(R.string.Iab_errorLaunchingPurchaseFlow));
                                        }

                                        // Clear data
                                        hideMeSelectedSku = "";
                                        hideFromListProductId = "";
                                        hideFromListOrderId = "";
                                    }
                                }
                        )
                        .setNegativeButton(R.string.subscription_prompt_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Cancelling reports status "0" for the hide-me product
                                        // through sendSubscriptionUpdate, with no JSON payload.
                                        sendSubscriptionUpdate(MainActivity2.this, "hidemefromthelist", "0", false, "NoJson", null);
                                    }
                                }
                        );

                // Show it
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }else{
            showErrorMessage(getString(R.string.subscriptionNotSupported));
        }

    }

    /**
     * Opens CreatePost for the current user. Its result comes back under createPostRequestCode.
     */
    public void openCreatePost() {
        Intent intent = new Intent(MainActivity2.this, CreatePost.class);
        intent.putExtra("email", userEmail);
        startActivityForResult(intent, createPostRequestCode);
    }

    /*************************************************
     * No Ads subscription
     */
    public final void showNoAdsSubscriptionDialog() {

        if (billingClient.isFeatureSupported("subscriptions").getResponseCode() == 0) {
            // An noAdsActive value of true is treated as an existing no-ads subscription and only
            // shows the toast.
            if (noAdsActive) {
                Toast.makeText(MainActivity2.this, R.string.alreadySubscribed, Toast.LENGTH_SHORT).show();


            } else {
                final CharSequence SUBS_PROMPT_CHOICES[];

                if (noAdsActive && noAdsRenewing) {
                    SUBS_PROMPT_CHOICES = new CharSequence[1];

                    if (noAdsProductId.equals("noads_weekly_en")){
                        SUBS_PROMPT_CHOICES[0] = getString(R.string.subscription_monthly_noads);
                        noAdsStatusText="noads_monthly_en";
                    }  else {
                        SUBS_PROMPT_CHOICES[0] = getString(R.string.subscription_weekly_noads);
                        noAdsStatusText="noads_weekly_en";
                    }     hideFromListStatusText = "";

                } else {
                    SUBS_PROMPT_CHOICES = new CharSequence[]{
                            getString(R.string.subscription_weekly_noads),
                            getString(R.string.subscription_monthly_noads)};

                    // With two choices, noAdsStatusText holds the weekly no-ads SKU for index 0
                    // and hideFromListStatusText holds the monthly no-ads SKU for index 1.
                    noAdsStatusText="noads_weekly_en";
                    hideFromListStatusText="noads_monthly_en";
                }

                // Which subs prompt
                int id = R.string.subscription_period_prompt;

                // The title uses the period prompt unless noAdsActive is set.
                if (noAdsActive)
                    id = noAdsRenewing ? R.string.subscription_update_prompt : R.string.subscription_resignup_prompt;

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity2.this, R.style.MyDialogTheme);


                alertDialogBuilder
                        .setTitle(id)
                        .setCancelable(false)
                        .setSingleChoiceItems(SUBS_PROMPT_CHOICES, 0, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        switch (id) {
                                            case 0:
                                                noAdsSelectedSku = noAdsStatusText;
                                                break;
                                            case 1:
                                                noAdsSelectedSku = hideFromListStatusText;
                                                break;
                                        }
                                    }
                                }
                        )
                        .setPositiveButton(R.string.subscription_prompt_continue,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        final String userMail = userEmail;

                                        // Nothing has been selected
                                        if (TextUtils.isEmpty(noAdsSelectedSku)) {
                                            // Nothing tapped means the preselected item 0, the
                                            // weekly no-ads SKU.
                                            noAdsSelectedSku = noAdsStatusText;
                                        }

                                        // Previous sku, if another one is chosen
                                        final ArrayList<String> oldSkus = new ArrayList<>();
                                        if (!TextUtils.isEmpty(noAdsProductId) &&
                                                !noAdsProductId.equals(noAdsSelectedSku)) {
                                            oldSkus.add(noAdsProductId);
                                        }

                                        // Continue
                                        beginPurchaseFlow(MainActivity2.this);

                                        /**************** Launch the purchase flow ************************/

                                        try {

                                            List<String> skuList = new ArrayList<> ();
                                            // The SKU is copied into the list before the fields
                                            // are cleared at the end of this handler, so the
                                            // asynchronous query keeps it.
                                            skuList.add(noAdsSelectedSku);
                                            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

                                            params.setSkusList (skuList).setType ("subs");
                                            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                                                @Override
                                                public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                                                    // Only an OK response with exactly one SkuDetails
                                                    // launches the purchase screen.
                                                    if (result.getResponseCode() == 0) {
                                                        if (skuDetailsList != null && skuDetailsList.size() == 1) {
                                                            SkuDetails skuDetails = skuDetailsList.get(0);

                                                            BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
                                                            billingClient.launchBillingFlow(MainActivity2.this, billingFlowParams.build());

                                                        }
                                                    }
                                                }
                                            });

                                        } catch (Exception e) {

                                            // If resolving or showing the localized error throws
                                            // as well, the flow is ended again and a fixed English
                                            // message is shown instead.
                                            try {
                                                endPurchaseFlow(MainActivity2.this);

                                                showErrorMessage(getResources().getString(R.string.Iab_errorLaunchingPurchaseFlow));
                                            } catch (Exception z) {
                                                endPurchaseFlow(MainActivity2.this);

                                                showErrorMessage("Error launching purchase flow. Another async operation in progress.");
                                            }

                                        }

                                        // Clear data
                                        noAdsSelectedSku = "";
                                        noAdsProductId = "";
                                        hideFromListStatusText = "";
                                    }
                                }
                        )
                        .setNegativeButton(R.string.subscription_prompt_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Cancelling reports status "0" for the no-ads product.
                                        sendSubscriptionUpdate(MainActivity2.this, "noads", "0", false, "NoJson", null);
                                    }
                                }
                        );

                // Show it
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
        else {
            showErrorMessage(getString(R.string.subscriptionNotSupported));
        }
    }


    /*************************************************
     * Create a group subscription
     */
    public void showCreateRoomSubscriptionDialog() {

        if (billingClient.isFeatureSupported("subscriptions").getResponseCode() == 0) {
                // With billingReady2 set, the subscription dialog is skipped. CreateRoom opens at
                // once and its result comes back under createRoomRequestCode.
                if (billingReady2) {

                    // Sub available, open the create group activity directly
                    Intent intent = new Intent(MainActivity2.this, CreateRoom.class);
                    intent.putExtra("email", userEmail);
                    startActivityForResult(intent, createRoomRequestCode);
                } else {

                    final CharSequence SUBS_PROMPT_CHOICES[];
                    if (billingReady2 && createGroupRenewing) {
                        SUBS_PROMPT_CHOICES = new CharSequence[1];
                        // Do we have weekly or monthly subscription
                        if (createGroupProductId.equals("create_weekly_group_en")){
                            createRoomWeeklySku="create_monthly_group_en";

                            SUBS_PROMPT_CHOICES[0] =  getString(R.string.subscription_monthly_room);
                        } else {
                            createRoomWeeklySku = "create_weekly_group_en";
                            SUBS_PROMPT_CHOICES[0] =  getString(R.string.subscription_weekly_room);
                        } createRoomMonthlySku = "";

                    } else {
                        SUBS_PROMPT_CHOICES = new CharSequence[]{
                                getString(R.string.subscription_weekly_room),
                                getString(R.string.subscription_monthly_room)  };
                        // With two choices, index 0 maps to the weekly group SKU and index 1 to
                        // the monthly one.
                        createRoomWeeklySku = "create_weekly_group_en";
                        createRoomMonthlySku="create_monthly_group_en";
                    }

                    // Which subs prompt
                    int id = R.string.subscription_period_prompt;

                    // The title uses the period prompt unless billingReady2 is set.
                    if (billingReady2)
                        id = createGroupRenewing ? R.string.subscription_update_prompt : R.string.subscription_resignup_prompt;

                    // Built without MyDialogTheme, so this dialog gets the default theme.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity2.this);


                    alertDialogBuilder
                            .setTitle(id)
                            .setSingleChoiceItems(SUBS_PROMPT_CHOICES, 0, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            switch (id) {
                                                case 0:
                                                    createRoomSelectedSku = createRoomWeeklySku;
                                                    break;
                                                case 1:
                                                    createRoomSelectedSku =createRoomMonthlySku;
                                                    break;
                                            }
                                        }
                                    }
                            )
                            .setPositiveButton(R.string.subscription_prompt_continue,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            final String userMail = userEmail;

                                            // Nothing has been selected
                                            if (TextUtils.isEmpty(createRoomSelectedSku)) {
                                                // Nothing tapped means the preselected item 0, the
                                                // weekly group SKU.
                                                createRoomSelectedSku = createRoomWeeklySku;
                                            }

                                            // Previous sku, if another one is chosen
                                            final ArrayList<String> oldSkus = new ArrayList<>();
                                            if (!TextUtils.isEmpty(createGroupProductId) &&
                                                    !createGroupProductId.equals(createRoomSelectedSku)) {
                                                oldSkus.add(createGroupProductId);
                                            }

                                            // Continue
                                            beginPurchaseFlow(MainActivity2.this);
                                            /**************** Launch the purchase flow ****************/
                                            try {
                                                List<String> skuList = new ArrayList<> ();
                                                // The list keeps the SKU even though
                                                // createRoomSelectedSku is cleared further down,
                                                // before the callback runs.
                                                skuList.add(createRoomSelectedSku);
                                                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

                                                params.setSkusList (skuList).setType ("subs");

                                                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                                                    @Override
                                                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                                                        // Only an OK response with exactly one SkuDetails
                                                        // starts the purchase screen.
                                                        if (result.getResponseCode() == 0) {
                                                            if (skuDetailsList != null && skuDetailsList.size() == 1) {
                                                                SkuDetails skuDetails = skuDetailsList.get(0);

                                                                BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
                                                                billingClient.launchBillingFlow(MainActivity2.this, billingFlowParams.build());

                                                            }
                                                        }
                                                    }
                                                });

                                            } catch(Exception e){
                                                endPurchaseFlow(MainActivity2.this);

                                                showErrorMessage(getResources().getString(R.string.Iab_errorLaunchingPurchaseFlow));
                                            }

                                            // Clear data
                                            createRoomSelectedSku = "";
                                            createRoomWeeklySku ="";
                                            createRoomMonthlySku = "";
                                        }
                                    }
                            )
                            .setNegativeButton(R.string.subscription_prompt_cancel,
                                    new DialogInterface.OnClickListener() {
                                        // Declining the group subscription asks the server to
                                        // delete this user's rooms. Success and error responses
                                        // are both ignored.
                                        public void onClick(DialogInterface dialog, int id) {

                                            // Ask the server to delete the user's rooms
                                            NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(1, "https://ar.chat-backend.example/gcm_server_php/deleteUserRooms.php",
                                                    new Response.Listener<String>() {
                                                        @Override
                                                        public void onResponse(String regId) {

                                                        }
                                                    }, new Response.ErrorListener()  {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                }
                                            }) {
                                                @Override
                                                public Map<String, String> getParams() {
                                                    Map<String, String> params = new HashMap<>();
                                                    params.put("email", userEmail);
                                                    return params;

                                                }
                                            });

                                            // The room list refresh starts right after the delete
                                            // request is queued. It does not wait for the server
                                            // reply, so the list may still show the deleted rooms.
                                            new Thread() {
                                                public void run() {
                                                    // Refresh the user room list
                                                    final RoomsListFragmentUser fragmentD = (RoomsListFragmentUser)
                                                            getSupportFragmentManager().findFragmentByTag("android:switcher:2131362672:5");

                                                    // The fragment may not exist under that tag, for
                                                    // example if its page was never created. In that
                                                    // case nothing is refreshed.
                                                    if (fragmentD != null) {
                                                        fragmentD.refreshRooms(true);
                                                    }
                                                }
                                            }.start();
                                        }
                                    }
                            );


                    // Show it
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
        } else
            showErrorMessage("Subscriptions not supported on your device yet. Sorry!");
    }

    /*************************************************
     * Notify when online subscription
     */
    public final void showNotifyWhenOnlineSubscriptionDialog() {
        if (billingClient.isFeatureSupported("subscriptions").getResponseCode() == 0) {

          // An existing notify-when-online subscription only shows the toast.
          if (notifyWhenOnlineActive){
              Toast.makeText(MainActivity2.this, R.string.alreadySubscribed, Toast.LENGTH_SHORT).show();
          } else {
              final CharSequence SUBS_PROMPT_CHOICES[];
              if (notifyWhenOnlineActive && notifyWhenOnlineRenewing) {
                  SUBS_PROMPT_CHOICES = new CharSequence[1];
                  if (notifyWhenOnlineProductId.equals("notify_when_online_weekly_en")) {
                      notifyWeeklySku="notify_when_online_monthly_en";
                      SUBS_PROMPT_CHOICES[0] =  getString(R.string.subscription_monthly_notifyme);
                  }  else {
                      notifyWeeklySku ="notify_when_online_weekly_en";
                      SUBS_PROMPT_CHOICES[0] =  getString(R.string.subscription_weekly_notifyme);

                      } notifyMonthlySku="";

              }else {

                    SUBS_PROMPT_CHOICES = new CharSequence[]{
                            getString(R.string.subscription_weekly_notifyme),
                            getString(R.string.subscription_monthly_notifyme)
                    };
                    // With two choices, index 0 maps to the weekly notify SKU and index 1 to the
                    // monthly one.
                    notifyWeeklySku = "notify_when_online_weekly_en";
                  notifyMonthlySku = "notify_when_online_monthly_en";
              }
              // Which subs prompt
              int id = R.string.subscription_period_prompt;

              // The title uses the period prompt unless notifyWhenOnlineActive is set.
              if (notifyWhenOnlineActive)
                  id = notifyWhenOnlineRenewing ? R.string.subscription_update_prompt : R.string.subscription_resignup_prompt;

              AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity2.this, R.style.MyDialogTheme);

              alertDialogBuilder
                      .setTitle(id)
                      .setSingleChoiceItems(SUBS_PROMPT_CHOICES, 0, new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int id) {
                                      switch (id) {
                                          case 0:
                                              notifySelectedSku = notifyWeeklySku;
                                              break;
                                          case 1:
                                              notifySelectedSku = notifyMonthlySku;
                                              break;
                                      }
                                  }
                              }
                      )
                      .setPositiveButton(R.string.subscription_prompt_continue,
                              new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int id) {
                                      final String userMail = userEmail;

                                      // Nothing has been selected
                                      if (TextUtils.isEmpty(notifySelectedSku)) {
                                          // Nothing tapped means the preselected item 0, the
                                          // weekly notify SKU.
                                          notifySelectedSku = notifyWeeklySku;
                                      }

                                      // Previous sku, if another one is chosen
                                      final List<String> oldSkus = new ArrayList<>();
                                      if (!TextUtils.isEmpty(notifyWhenOnlineProductId) &&
                                              !notifyWhenOnlineProductId.equals(notifySelectedSku)) {

                                          oldSkus.add(notifyWhenOnlineProductId);
                                      }
                                      // Continue
                                      beginPurchaseFlow(MainActivity2.this);

                                      /**************** Launch the purchase flow ****************/
                                      try {

                                          List<String> skuList = new ArrayList<> ();
                                          // The query list holds the SKU, so clearing
                                          // notifySelectedSku below does not affect it.
                                          skuList.add(notifySelectedSku);
                                          SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

                                          params.setSkusList (skuList).setType ("subs");
                                          billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                                              @Override
                                              public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                                                  // Only an OK response with exactly one SkuDetails
                                                  // launches the purchase screen.
                                                  if (result.getResponseCode() == 0) {
                                                      if (skuDetailsList != null && skuDetailsList.size() == 1) {
                                                          SkuDetails skuDetails = skuDetailsList.get(0);

                                                          BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
                                                          billingClient.launchBillingFlow(MainActivity2.this, billingFlowParams.build());

                                                      }
                                                  }
                                              }
                                          });

                                      } catch (Exception e) {
                                          // A second failure while showing the localized error
                                          // falls back to a fixed English message.
                                          try {
                                              endPurchaseFlow(MainActivity2.this);

                                              showErrorMessage(getResources().getString(R.string.Iab_errorLaunchingPurchaseFlow));
                                          } catch (Exception z) {
                                              endPurchaseFlow(MainActivity2.this);

                                              showErrorMessage("Error launching purchase flow. Another async operation in progress.");
                                          }
                                      }
                                      // Clear data
                                      notifySelectedSku = "";
                                      notifyWhenOnlineProductId = "";
                                      notifyMonthlySku = "";
                                  }
                              }
                      )
                      .setNegativeButton(R.string.subscription_prompt_cancel,
                              new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int id) {
                                      // Cancelling reports status "0" for the notify-when-online
                                      // product.
                                      sendSubscriptionUpdate(MainActivity2.this, "notifywhenonline", "0", false, "NoJson", null);
                                  }
                              }
                      );

              // Show it
              AlertDialog alertDialog = alertDialogBuilder.create();
              alertDialog.show();
          }
        }
        else{
            showErrorMessage(getString(R.string.subscriptionNotSupported));

            }
    }

    /**
     * Sends a leave request for each joined room stored with keeplogin '0', then sends leaving
     * notifications.
     */
    public final void leaveNonPersistentRooms() {

        // Get rooms that shouldn't be persistent
        String secondQuery = "keeplogin = '0' ";

        // The selection string is passed as-is with no selection arguments, so only rows whose
        // keeplogin is exactly '0' match.
        Cursor inRooms = getContentResolver().query(DataProvider.inRoomsLoginUri, null, secondQuery, null, null);

        // Check cursor and loop through rooms
        if (inRooms.moveToFirst()) {
            while (!inRooms.isAfterLast()) {
                // Held in a final local so that getParams can read this room's id later, when the
                // request is actually sent.
                final String userRoomID = inRooms.getString(inRooms.getColumnIndex("roomid"));
                // Only room ids below 500 get a leave request; for example, room 12 does and room
                // 750 does not. A non-numeric roomid throws NumberFormatException and stops the
                // loop before the cursor is closed.
                if (Integer.parseInt(userRoomID) < 500)
                    NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(Request.Method.POST, "https://ar.chat-backend.example/gcm_server_php/int_leaving_room.php",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String regId) {
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }) {
                        @Override
                        public Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            // userRegId and userEmail are static and read when the request is sent,
                            // so their values at that moment are what get posted.
                            params.put("regId", userRegId);
                            params.put("email", userEmail);
                            params.put("roomid", userRoomID);

                            return params;

                        }
                    });

                inRooms.moveToNext();
            }
        }
        // The cursor is closed after the loop, once every matching row has been read.
        inRooms.close();

        // Runs as soon as the leave requests are queued. It does not wait for any of them to
        // complete.
        sendLeavingNotifications();
    }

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
                                    showPurchaseProgress();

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
                                        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                                            @Override
                                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                                // Process the result.

                                            if(billingResult.getResponseCode() == 0) {
                                                // One SKU was requested, so the billing flow starts
                                                // only when exactly one detail comes back. A non-OK
                                                // code or any other list size launches nothing.
                                                if (skuDetailsList != null && skuDetailsList.size() == 1) {
                                                    SkuDetails skuDetails = skuDetailsList.get(0);
                                                    BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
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
                                    setServiceSubscription("pinmeattop", "0", false, "NoJson", null);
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
        getContentResolver().delete(DataProvider.broadcastMsgsUri, "created_at <= date('now', '-2 day') ", null);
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


                                    showPurchaseProgress();

                                    try {
                                        List<String> skuList = new ArrayList<String> ();
                                        skuList.add(selectedSearchSku);
                                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

                                        params.setSkusList(skuList).setType("subs");
                                        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                                            @Override
                                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                                // Process the result.

                                                if(billingResult.getResponseCode() == 0) {
                                                    if (skuDetailsList != null && skuDetailsList.size() == 1) {
                                                        SkuDetails skuDetails = skuDetailsList.get(0);
                                                        BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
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
                                    setServiceSubscription("searchinalllist", "0", false, "NoJson", null);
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
        NetworkSingleton.getInstance(MainActivity2.this.getApplicationContext()).getRequestQueue().add(new StringRequest(1, "https://api.neighborchat.example/gcm_server_php/disable_all_subsciptions.php",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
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
     * Passing null to putString removes the key, so a null userLongitude or userLatitude erases the
     * stored value rather than storing null.
     */
    public final void saveLocation() {
        SharedPreferences.Editor mEditor = getSharedPreferences("myPref", 0).edit();
        mEditor.putString("LocLong", userLongitude);
        mEditor.putString("LocLat", userLatitude);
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


        NetworkSingleton.getInstance(MainActivity2.this.getApplicationContext()).getRequestQueue().add(new StringRequest(1, "https://api.neighborchat.example/gcm_server_php/en_dis_Ser_Subs.php",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // The billing progress is hidden before parsing, so it goes away even when
                        // parsing throws.
                        hideBillingProgress(MainActivity2.this);
                        try {
                            JSONObject res = new JSONObject(response);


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
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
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
                    intent.putExtra("postRate", extra);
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
                intent.putExtra("postRate", extra);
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
            intent.putExtra("postRate", extra);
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
        RoomsListFragmentUser.Actreg_id = refreshedToken;
        MediaShareFragment.sessionRegId = refreshedToken;

        AppUtils.storeRegId(getApplicationContext(), refreshedToken);
        AppUtils.updateRoomsRegId(getApplicationContext(), refreshedToken);
        AppUtils.updateUserRoomsRegId(getApplicationContext(), refreshedToken);
        AppUtils.updatePostsRegId(getApplicationContext(), refreshedToken);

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

    /**
     * Opens a room. Unless "noads" is set in "myCurrentSubscriptions", each open is counted in
     * "interstitialAdR", and an interstitial is shown once the count reaches
     * GCMIntentService.mainRoomNotifyDefault. Users with no ads skip the counter entirely.
     */
    public void openRoom(String id, String name, String icon, String members) {
        lastScreenType = 2;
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
        StringRequest syncRoomsRequest = new StringRequest(1, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Parse string response
                        if (syncDialog != null) syncDialog.dismiss();
                        String status;
                        int i;
                        try {
                            JSONObject allDataArray = new JSONObject(response);
                            JSONObject responseObj = allDataArray.getJSONObject("daily_deals");
                            status = responseObj.getString("qstatus");
                            // Any status other than "success" gives only a retry toast. Parse
                            // failures end in the catch below with the same toast.
                            if (status.equals("success")) {

                                JSONArray resultsArray = responseObj.getJSONArray("qresults");
                                // Convert JSON results to a list of daily deals
                                final CopyOnWriteArrayList<DailyDeal> listOfDailyDeals = new CopyOnWriteArrayList<>();
                                JSONObject resultObj;
                                DailyDeal plObj;
                                for (i = 0; i < resultsArray.length(); i++) {
                                    resultObj = resultsArray.getJSONObject(i);
                                    plObj = new DailyDeal();


                                    // Only these four fields are read from each result. Nothing
                                    // else from the server reaches the adapter.
                                    plObj.setId(resultObj.getString("id"));
                                    plObj.setActive(resultObj.getString("active"));
                                    plObj.setValidTill(resultObj.getString("valid_till"));
                                    plObj.setContent(resultObj.getString("content"));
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
                                                                        showPurchaseProgress();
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
                                                                            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                                                                                @Override
                                                                                public void onSkuDetailsResponse(BillingResult result,
                                                                                              List<SkuDetails> skuDetailsList) {
                                                                                    if (result.getResponseCode() != 0 || skuDetailsList == null || skuDetailsList.size() != 1) {

                                                                                    } else {
                                                                                        final SkuDetails skuDetails = skuDetailsList.get(0);
                                                                                        BillingFlowParams.Builder arflow = BillingFlowParams.newBuilder()
                                                                                                .setSkuDetails(skuDetails);

                                                                                        billingClient.launchBillingFlow(MainActivity2.this, arflow.build());


                                                                                    }


                                                                                }
                                                                            });
                                                                        } catch (Exception e) {
                                                                            dismissPurchaseDialog();
                                                                            showErrorMessage(getResources().getString(R.string.Iab_errorLaunchingPurchaseFlow));
                                                                        }
                                                                    }
                                                                })
                                                        .setNegativeButton(MainActivity2.this.getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id2) {
                                                                setServiceSubscription("pinmeattop", "0", false, "NoJson", null);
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
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (syncDialog != null) syncDialog.dismiss();
                Toast.makeText(MainActivity2.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();

            }
        }) {

            @Override

            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                // The body is form-encoded UTF-8, matching the parameter map below.
                params.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                return params;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The language is the only parameter sent with the request.
                params.put("lang", language);


                return params;
            }
        };
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(syncRoomsRequest);
    }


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
        // A reload needs the request code back as the result code, as CreateRoom and CreatePost
        // send it, and a non-null intent. Any other
        // result reloads nothing.
        if ((requestCode == createRoomRequestCode) && resultCode == createRoomRequestCode && intent != null) {
            new Thread() {
                public void run() {
                    // The tag has the pager adapter's "android:switcher:<id>:<position>" form, so
                    // ":5" picks the fragment at page position 5. Reordering the pages changes
                    // which fragment is found, and the cast below would then throw. If that page
                    // was never created, nothing is reloaded.
                    RoomsListFragmentUser roomsFragment = (RoomsListFragmentUser)
                            getSupportFragmentManager().findFragmentByTag("android:switcher:2131362672:5");
                    if (roomsFragment != null) {
                        roomsFragment.refreshRooms(true);
                    }
                }
            }.start();
        }
        if ((requestCode == createPostRequestCode) && resultCode == createPostRequestCode && intent != null) {
            new Thread() {
                public void run() {
                    MediaShareFragment postsFragment = (MediaShareFragment)
                            getSupportFragmentManager().findFragmentByTag("android:switcher:2131362672:6");
                    if (postsFragment != null) {
                        postsFragment.loadPostsSerialized(true);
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
        // The presence service keeps the signed-in user online while the app runs.
        startService(new Intent(this, SocketService.class));






        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                appPrefs = getSharedPreferences("myCurrentSubscriptions", MODE_PRIVATE);
                if (!appPrefs.getBoolean("noads", false)) {
                    loadInterstitialAd();
                }
            }
        });

        locationClient = LocationServices.getFusedLocationProviderClient(this);
        appContext = this;
        // This must run before the action bar code below, which reads userName, userGender,
        // userAge and userAvatar. A null userGender or a non-numeric userAvatar throws in onCreate.
        loadUserPreferences();

        updateRegId(userRegId);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setTitle(userName);

        // The subtitle is set only for "Male" or "Female". Any other value leaves it unset.
        if (userGender.equals("Male")) {
            getSupportActionBar().setSubtitle(getString(R.string.vMale) + " (" + userAge + ") " + getString(R.string.vYears));
        } else if (userGender.equals("Female")) {
            getSupportActionBar().setSubtitle(getString(R.string.vFemale) + " (" + userAge + ") " + getString(R.string.vYears));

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
        Glide.with(this).asBitmap().load(AppUtils.getAvatarResource(this, Integer.parseInt(userAvatar))).apply(RequestOptions.centerCropTransform()).apply(RequestOptions.circleCropTransform()).apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(new CustomTarget<Bitmap>(avatarSize, avatarSize) {

            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                // The loaded avatar is put on the action bar. A null bitmap leaves the current
                // icon in place.
                if (resource != null) {
                    getSupportActionBar().setIcon(new BitmapDrawable(getResources(), resource));
                }
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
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
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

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
                        Intent helpIntent = new Intent(MainActivity2.this, HelpActivity.class);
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

        showFirstTimeUploadDialog();
        fetchSubscriptions();

        ConsentManager consentManager = new ConsentManager(this, this);
        consentManager.requestConsent();

        createMediaDirectories();

        loadLastNotification(Locale.getDefault().getLanguage());
        deleteOldEntries();
        checkLocationProviders();


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity2, menu);
        return true;
    }

    public void onDestroy() {

        super.onDestroy();
        // Release BillingClient resources
        if (billingClient != null) {
            billingClient.endConnection();
            // Cleared so that no later code in this activity reaches the released client through
            // this field.
            billingClient = null;
        }
        // Pruning runs on its own thread so the query and the deletes stay off the main thread
        // during teardown. The anonymous Runnable holds the activity until it finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Read fresh on every onDestroy, so a changed setting takes effect at the next
                // teardown.
                final String roomLimit = PreferenceManager.getDefaultSharedPreferences(MainActivity2.this).getString(SettingsActivity.roomMessagesToKeepKey, "200");
                // DISTINCT in the projection gives one row per room, ordered by roomid, so each
                // room is pruned once per pass.
                final Cursor cur = getContentResolver().query(DataProvider.roomMessagesUri, new String[]{"DISTINCT roomid"}, null, null, "roomid");
                // Keeps only the newest roomLimit rows of each room by _id. With the default
                // "200", a room holding 250 messages loses its 50 lowest _id rows. The limit is
                // spliced into the SQL text rather than bound, so the preference value has to be
                // plain digits or the statement is rejected.
                final String where = "roomid = ? AND _id NOT IN (SELECT _id FROM roommessages where roomid = ? ORDER BY _id DESC limit " + roomLimit + ")";
                if (cur.moveToFirst()) {
                    do {
                        final String roomid = cur.getString(cur.getColumnIndex("roomid"));
                        // The where clause has two placeholders, both for the same room, so the
                        // argument array repeats roomid in that order.
                        getContentResolver().delete(DataProvider.roomMessagesUri, where, new String[]{roomid, roomid});
                    } while (cur.moveToNext());
                }
                cur.close();
            }
        }).start();
        // Each dialog is dismissed only while showing, and its field is cleared only in that case.
        // A dialog that was created but is not showing keeps its reference.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // syncDialog is also read by the expiry-date callbacks. Clearing it here means a reply
        // arriving after destruction skips its dismiss through their null check.
        if (syncDialog != null && syncDialog.isShowing()) {
            syncDialog.dismiss();
            syncDialog = null;
        }
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
            infoDialog = null;
        }
        if (chatProgressDialog != null && chatProgressDialog.isShowing()) {
            chatProgressDialog.dismiss();
            chatProgressDialog = null;
        }
        if (messagesProgressDialog != null && messagesProgressDialog.isShowing()) {
            messagesProgressDialog.dismiss();
            messagesProgressDialog = null;
        }
        // Order matters here. unregisterReceiver throws for a receiver that is not registered, and
        // the first throw skips every later call in this block, including leaveNonPersistentRooms.
        try {

            unregisterReceiver(unreadCountReceiver);
            unregisterReceiver(bannedReceiver);
            unregisterReceiver(unblockedRoomReceiver);
            unregisterReceiver(unblockedReceiver);
            unregisterReceiver(toastReceiver);
            leaveNonPersistentRooms();
        } catch (Exception e) {
        }

    }
    ///////////// MENU:

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // Every handled item returns true. Any other id goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_faq:
                // The address comes from a string resource, so it can differ per locale.
                Uri FAQUrl = Uri.parse(getResources().getString(R.string.FAQURL));
                startActivity(new Intent(Intent.ACTION_VIEW, FAQUrl));

                return true;
            // The home button opens the profile-picture choice instead of navigating up.
            case android.R.id.home:

                showProfilePictureChoiceDialog();

                return true;

            case R.id.action_subscriptions_list:

                // A fresh dialog is built on each selection and overwrites alertDialog. All six
                // service cards below are configured before it is shown at the end of this case.
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                View viewA = getLayoutInflater().inflate(R.layout.subscriptions_list, null);
                b.setView(viewA);
                alertDialog = b.create();


                //regionPIN ME


                final CardView cardView_pinme = viewA.findViewById(R.id.cardView_pinme);
                final ImageView image3 = viewA.findViewById(R.id.pinmeservicetitle_btn);
                final Button cardView_pinme_btn1 = viewA.findViewById(R.id.btn_PunMeOnTopCheckStatus);
                final TextView pinpeservicetextview = viewA.findViewById(R.id.pinmeservicesubscription_tv);

                // Each card shows the subscribed state only when both of its flags are true, and
                // otherwise shows the price button. This card uses pinMeAtTopActive and
                // pinAutoRenewing. Its status check posts pinnedAtTopPurchaseToken as the token and passes
                // pinnedAtTopPurchaseToken and pinMeAtTopProductId on to cancellation.
                if (pinMeAtTopActive && pinAutoRenewing) {
                    pinpeservicetextview.setTextColor(getResources().getColor(R.color.subScribedColor));
                    pinpeservicetextview.setText(R.string.subscribedPrmpt);
                    cardView_pinme_btn1.setText(R.string.checkSubscPrmpt);
                    cardView_pinme_btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A new progress dialog replaces syncDialog on every click. It is
                            // cancelable, so the user can close it while the request is pending.
                            // The callbacks check the field for null and showing before dismissing
                            // it.
                            syncDialog = new ProgressDialog(MainActivity2.this);
                            syncDialog.setTitle(getResources().getString(R.string.subscriptionStatus));
                            syncDialog.setMessage(getResources().getString(R.string.PD_SYNC_Rooms_PleaseWait));
                            syncDialog.setCancelable(true);
                            syncDialog.setIndeterminate(true);
                            syncDialog.show();

                            // Every status check posts to the same getExpireDate endpoint. Only
                            // the purchaserToken value differs between cards.
                            NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(1, "https://chat-server.example/gcm_server_php/getExpireDate.php",
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {

                                            if (syncDialog != null && syncDialog.isShowing())
                                                syncDialog.dismiss();

                                            // Showing a dialog box with the expiration date.

                                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity2.this, R.style.MyDialogTheme);
                                            // The server reply is appended as-is inside
                                            // parentheses after the localized status text.
                                            builder.setMessage(getResources().getString(R.string.subscriptionStatusContent) + " (" + response + ")")
                                                    .setTitle(R.string.subscriptionStatus)
                                                    .setCancelable(true)
                                                    .setPositiveButton(R.string.cancelSubCOnfirmHeader, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            // The positive button opens the cancellation
                                                            // confirmation with this card's pair of values,
                                                            // while the negative button only closes the dialog.
                                                            confirmCancelSubscription(pinnedAtTopPurchaseToken, pinMeAtTopProductId);
                                                        }
                                                    })
                                                    .setNegativeButton(R.string.subkeepitprmpt, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                            builder.create().show();


                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (syncDialog != null && syncDialog.isShowing())
                                        syncDialog.dismiss();

                                    // On a request error no expiry date is shown, and the user
                                    // goes straight to the cancellation confirmation with the same
                                    // values the positive button would use.
                                    confirmCancelSubscription(pinnedAtTopPurchaseToken, pinMeAtTopProductId);

                                }
                            }) {
                                @Override
                                public Map<String, String> getParams() {
                                    // Returns a new map on each call holding only purchaserToken.
                                    // The value is read from the field when t() runs, not when the
                                    // button listener was set.
                                    Map<String, String> params = new HashMap<>();
                                    params.put("purchaserToken", pinnedAtTopPurchaseToken);
                                    return params;
                                }
                            });
                        }
                    });


                } else {


                    pinpeservicetextview.setTextColor(getResources().getColor(R.color.expirderColor));
                    pinpeservicetextview.setText(R.string.notSubscripedPrmpt);
                    cardView_pinme_btn1.setText(R.string.pricesprmpt);
                    cardView_pinme_btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // preparePurchase always runs before the service-specific purchase
                            // call on every price button. Keep that order.
                            MainActivity2.preparePurchase(MainActivity2.this);
                            showPinMeAtTopSubscriptionDialog();

                        }
                    });
                }

                // end pin me

                //region HIDE ME

                final CardView cardView_hideme = viewA.findViewById(R.id.cardView_hideme);
                final ImageView image1 = viewA.findViewById(R.id.hidemeservicetitle_btn);
                final Button cardView_hideme_btn1 = viewA.findViewById(R.id.btn_HideMeCheckStatus);
                final TextView hidemeservicetextview = viewA.findViewById(R.id.hidemesubscription_tv);

                // The hide-me card uses hideFromListActive and hideFromListVerified. Its check and
                // its cancellation both use the hideFromList token and id.
                if (hideFromListActive && hideFromListVerified) {
                    hidemeservicetextview.setTextColor(getResources().getColor(R.color.subScribedColor));
                    hidemeservicetextview.setText(R.string.subscribedPrmpt);
                    cardView_hideme_btn1.setText(R.string.checkSubscPrmpt);


                    cardView_hideme_btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            syncDialog = new ProgressDialog(MainActivity2.this);
                            syncDialog.setTitle(getResources().getString(R.string.subscriptionStatus));
                            syncDialog.setMessage(getResources().getString(R.string.PD_SYNC_Rooms_PleaseWait));
                            syncDialog.setCancelable(true);
                            syncDialog.setIndeterminate(true);
                            syncDialog.show();
                            NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(1, "https://chat-server.example/gcm_server_php/getExpireDate.php",
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {

                                            if (syncDialog != null && syncDialog.isShowing())
                                                syncDialog.dismiss();

                                            // Showing a dialog box with the expiration date.

                                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity2.this, R.style.MyDialogTheme);
                                            builder.setMessage(getResources().getString(R.string.subscriptionStatusContent) + " (" + response + ")")
                                                    .setTitle(R.string.subscriptionStatus)
                                                    .setCancelable(true)
                                                    .setPositiveButton(R.string.cancelSubCOnfirmHeader, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            MainActivity2.cancelSubscriptionDialogConfirmation(MainActivity2.this, hideFromListPurchaseToken, hideFromListProductId);
                                                        }
                                                    })
                                                    .setNegativeButton(R.string.subkeepitprmpt, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                            builder.create().show();


                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (syncDialog != null && syncDialog.isShowing())
                                        syncDialog.dismiss();

                                    MainActivity2.cancelSubscriptionDialogConfirmation(MainActivity2.this, hideFromListPurchaseToken, hideFromListProductId);


                                }
                            }) {
                                @Override
                                public Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("purchaserToken", hideFromListPurchaseToken);
                                    return params;
                                }
                            });
                        }
                    });

                } else {

                    hidemeservicetextview.setTextColor(getResources().getColor(R.color.expirderColor));
                    hidemeservicetextview.setText(R.string.notSubscripedPrmpt);
                    cardView_hideme_btn1.setText(R.string.pricesprmpt);
                    cardView_hideme_btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            MainActivity2.preparePurchase(MainActivity2.this);
                            showHideMeSubscriptionDialog();
                        }
                    });
                }
                // END HIDE  ME Hide Me section

                //region NO ADS SERVICE Remove ads section

                final CardView cardView_noads = viewA.findViewById(R.id.cardView_noads);
                final Button image4 = viewA.findViewById(R.id.noadsservicetitle_btn);
                final TextView noadsservicetextview = viewA.findViewById(R.id.noadssubscription_tv);
                final Button cardView_noads_btn1 = viewA.findViewById(R.id.btn_NoAdsCheckStatus);

                // The no-ads card uses noAdsActive and noAdsRenewing. Its token and id come
                // from the noAds pair.
                if (noAdsActive && noAdsRenewing) {
                    noadsservicetextview.setTextColor(getResources().getColor(R.color.subScribedColor));
                    noadsservicetextview.setText(R.string.subscribedPrmpt);
                    cardView_noads_btn1.setText(R.string.checkSubscPrmpt);
                    cardView_noads_btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            syncDialog = new ProgressDialog(MainActivity2.this);
                            syncDialog.setTitle(getResources().getString(R.string.subscriptionStatus));
                            syncDialog.setMessage(getResources().getString(R.string.PD_SYNC_Rooms_PleaseWait));
                            syncDialog.setCancelable(true);
                            syncDialog.setIndeterminate(true);
                            syncDialog.show();

                            NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(1, "https://chat-server.example/gcm_server_php/getExpireDate.php",
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {

                                            if (syncDialog != null && syncDialog.isShowing())
                                                syncDialog.dismiss();

                                            // Showing a dialog box with the expiration date.

                                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity2.this, R.style.MyDialogTheme);
                                            builder.setMessage(getResources().getString(R.string.subscriptionStatusContent) + " (" + response + ")")
                                                    .setTitle(R.string.subscriptionStatus)
                                                    .setCancelable(true)
                                                    .setPositiveButton(R.string.cancelSubCOnfirmHeader, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            MainActivity2.cancelSubscriptionDialogConfirmation(MainActivity2.this, noAdsPurchaseToken, noAdsProductId);
                                                        }
                                                    })
                                                    .setNegativeButton(R.string.subkeepitprmpt, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                            builder.create().show();


                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (syncDialog != null && syncDialog.isShowing())
                                        syncDialog.dismiss();

                                    MainActivity2.cancelSubscriptionDialogConfirmation(MainActivity2.this, noAdsPurchaseToken, noAdsProductId);

                                }
                            }) {
                                @Override
                                public Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("purchaserToken", noAdsPurchaseToken);
                                    return params;
                                }
                            });
                        }
                    });

                } else {

                    noadsservicetextview.setTextColor(getResources().getColor(R.color.expirderColor));
                    noadsservicetextview.setText(R.string.notSubscripedPrmpt);
                    cardView_noads_btn1.setText(R.string.pricesprmpt);
                    cardView_noads_btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            MainActivity2.preparePurchase(MainActivity2.this);
                            showNoAdsSubscriptionDialog();

                        }
                    });

                }


                // END NO ADS SERVICE Remove ads section


                // REGION DISPLAY COUNTRIES SERVICE Display countries section

                final CardView cardView_displaycountries = viewA.findViewById(R.id.cardView_dispalycoutries);
                final Button image5 = viewA.findViewById(R.id.dispalycoutriesservicetitle_btn);
                final TextView dispalycountriesservicetextview = viewA.findViewById(R.id.displaycountriessubscription_tv);
                final Button cardView_displaycountries_btn1 = viewA.findViewById(R.id.btn_DisplayCountriesCheckStatus);

                // Needs both the static displayCountriesActive and the instance
                // displayCountriesActive2.
                if (displayCountriesActive && displayCountriesActive2) {
                    dispalycountriesservicetextview.setTextColor(getResources().getColor(R.color.subScribedColor));
                    dispalycountriesservicetextview.setText(R.string.subscribedPrmpt);
                    cardView_displaycountries_btn1.setText(R.string.checkSubscPrmpt);
                    cardView_displaycountries_btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            syncDialog = new ProgressDialog(MainActivity2.this);
                            syncDialog.setTitle(getResources().getString(R.string.subscriptionStatus));
                            syncDialog.setMessage(getResources().getString(R.string.PD_SYNC_Rooms_PleaseWait));
                            syncDialog.setCancelable(true);
                            syncDialog.setIndeterminate(true);
                            syncDialog.show();
                            NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(1, "https://chat-server.example/gcm_server_php/getExpireDate.php",
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {

                                            if (syncDialog != null && syncDialog.isShowing())
                                                syncDialog.dismiss();

                                            // Showing a dialog box with the expiration date.

                                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity2.this, R.style.MyDialogTheme);
                                            builder.setMessage(getResources().getString(R.string.subscriptionStatusContent) + " (" + response + ")")
                                                    .setTitle(R.string.subscriptionStatus)
                                                    .setCancelable(true)
                                                    .setPositiveButton(R.string.cancelSubCOnfirmHeader, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            MainActivity2.cancelSubscriptionDialogConfirmation(MainActivity2.this, displayCountriesPurchaseToken, displayCountriesProductId);
                                                        }
                                                    })
                                                    .setNegativeButton(R.string.subkeepitprmpt, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                            builder.create().show();


                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (syncDialog != null && syncDialog.isShowing())
                                        syncDialog.dismiss();

                                    MainActivity2.cancelSubscriptionDialogConfirmation(MainActivity2.this, displayCountriesPurchaseToken, displayCountriesProductId);

                                }
                            }) {
                                @Override
                                public Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("purchaserToken", displayCountriesPurchaseToken);
                                    return params;
                                }
                            });
                        }
                    });

                } else {
                    dispalycountriesservicetextview.setTextColor(getResources().getColor(R.color.expirderColor));
                    dispalycountriesservicetextview.setText(R.string.notSubscripedPrmpt);
                    cardView_displaycountries_btn1.setText(R.string.pricesprmpt);
                    cardView_displaycountries_btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            MainActivity2.preparePurchase(MainActivity2.this);
                            launchSubscriptionFlow();
                        }
                    });
                }


                // END  DISPLAY COUNTRIES SERVICE Display countries section


                //  REGION notify me when online
                final CardView cardView_notifyme = viewA.findViewById(R.id.cardView_notifyme);
                final ImageView image6 = viewA.findViewById(R.id.notifymeservicetitle_btn);
                final TextView notifymeservicetextview = viewA.findViewById(R.id.notifiywhenonlinesubscription_tv);
                final Button cardView_notifyme_btn1 = viewA.findViewById(R.id.btn_NotifyWhenOnLineCheckStatus);


                // The notify-me card uses notifyWhenOnlineActive and notifyWhenOnlineRenewing together with the
                // notifyWhenOnline pair.
                if (notifyWhenOnlineActive && notifyWhenOnlineRenewing) {
                    notifymeservicetextview.setTextColor(getResources().getColor(R.color.subScribedColor));
                    notifymeservicetextview.setText(R.string.subscribedPrmpt);
                    cardView_notifyme_btn1.setText(R.string.checkSubscPrmpt);
                    cardView_notifyme_btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            syncDialog = new ProgressDialog(MainActivity2.this);
                            syncDialog.setTitle(getResources().getString(R.string.subscriptionStatus));
                            syncDialog.setMessage(getResources().getString(R.string.PD_SYNC_Rooms_PleaseWait));
                            syncDialog.setCancelable(true);
                            syncDialog.setIndeterminate(true);
                            syncDialog.show();
                            NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(1, "https://chat-server.example/gcm_server_php/getExpireDate.php",
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {

                                            if (syncDialog != null && syncDialog.isShowing())
                                                syncDialog.dismiss();

                                            // Showing a dialog box with the expiration date.

                                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity2.this, R.style.MyDialogTheme);
                                            builder.setMessage(getResources().getString(R.string.subscriptionStatusContent) + " (" + response + ")")
                                                    .setTitle(R.string.subscriptionStatus)
                                                    .setCancelable(true)
                                                    .setPositiveButton(R.string.cancelSubCOnfirmHeader, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            MainActivity2.cancelSubscriptionDialogConfirmation(MainActivity2.this, notifyWhenOnlinePurchaseToken, notifyWhenOnlineProductId);
                                                        }
                                                    })
                                                    .setNegativeButton(R.string.subkeepitprmpt, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                            builder.create().show();


                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (syncDialog != null && syncDialog.isShowing())
                                        syncDialog.dismiss();

                                    MainActivity2.cancelSubscriptionDialogConfirmation(MainActivity2.this, notifyWhenOnlinePurchaseToken, notifyWhenOnlineProductId);

                                }
                            }) {
                                @Override
                                public Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("purchaserToken", notifyWhenOnlinePurchaseToken);
                                    return params;
                                }
                            });
                        }
                    });


                } else {

                    notifymeservicetextview.setTextColor(getResources().getColor(R.color.expirderColor));
                    notifymeservicetextview.setText(R.string.notSubscripedPrmpt);
                    cardView_notifyme_btn1.setText(R.string.pricesprmpt);
                    cardView_notifyme_btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MainActivity2.preparePurchase(MainActivity2.this);
                            showNotifyWhenOnlineSubscriptionDialog();
                        }
                    });
                }

                // END  notify me when online

                // REGION SEARCH ALL LISTS

                final CardView cardView_searchall = viewA.findViewById(R.id.cardView_SearchAll);
                final ImageView image7 = viewA.findViewById(R.id.searchallservicetitle_btn);
                final TextView searchallservicetextview = viewA.findViewById(R.id.searchallsubscription_tv);
                final Button cardView_searchall_btn1 = viewA.findViewById(R.id.btn_SearchAllListCheckStatus);


                // The search-all card uses searchAllListsActive and searchAutoRenewing together with the
                // searchAllLists pair. Here the text is set before the color, which does not
                // change the result.
                if (searchAllListsActive && searchAutoRenewing) {

                    searchallservicetextview.setText(R.string.subscribedPrmpt);
                    searchallservicetextview.setTextColor(getResources().getColor(R.color.subScribedColor));
                    cardView_searchall_btn1.setText(R.string.checkSubscPrmpt);
                    cardView_searchall_btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            syncDialog = new ProgressDialog(MainActivity2.this);
                            syncDialog.setTitle(getResources().getString(R.string.subscriptionStatus));
                            syncDialog.setMessage(getResources().getString(R.string.PD_SYNC_Rooms_PleaseWait));
                            syncDialog.setCancelable(true);
                            syncDialog.setIndeterminate(true);
                            syncDialog.show();
                            NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(1, "https://chat-server.example/gcm_server_php/getExpireDate.php",
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            if (syncDialog != null && syncDialog.isShowing())
                                                syncDialog.dismiss();
                                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity2.this, R.style.MyDialogTheme);
                                            builder.setMessage(getResources().getString(R.string.subscriptionStatusContent) + " (" + response + ")")
                                                    .setTitle(R.string.subscriptionStatus)
                                                    .setCancelable(true)
                                                    .setPositiveButton(R.string.cancelSubCOnfirmHeader, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            MainActivity2.cancelSubscriptionDialogConfirmation(MainActivity2.this, searchAllListsPurchaseToken, searchAllListsProductId);
                                                        }
                                                    })
                                                    .setNegativeButton(R.string.subkeepitprmpt, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                            builder.create().show();
                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (syncDialog != null && syncDialog.isShowing())
                                        syncDialog.dismiss();
                                    MainActivity2.cancelSubscriptionDialogConfirmation(MainActivity2.this, searchAllListsPurchaseToken, searchAllListsProductId);
                                }
                            }) {
                                @Override
                                public Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("purchaserToken", searchAllListsPurchaseToken);
                                    return params;
                                }
                            });
                        }
                    });

                } else {

                    searchallservicetextview.setTextColor(getResources().getColor(R.color.expirderColor));
                    searchallservicetextview.setText(R.string.notSubscripedPrmpt);
                    cardView_searchall_btn1.setText(R.string.pricesprmpt);
                    cardView_searchall_btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            MainActivity2.preparePurchase(MainActivity2.this);
                            showSearchAllListsSubscriptionDialog();

                        }
                    });

                }

                // END  SEARCH ALL LISTS


                alertDialog.show();
                return true;

            case R.id.contentPolicy:
                Uri contentPolicy = Uri.parse(getResources().getString(R.string.contentPolicyURL));
                startActivity(new Intent(Intent.ACTION_VIEW, contentPolicy));


                return true;


            case R.id.dailyoffers:
                applyDeviceLanguage();

                return true;
            case R.id.notificationMenu:
                applyDeviceLanguageAlt();

                return true;

            case R.id.action_rateus:

                // Opens the store listing through ACTION_VIEW and lets the system pick the
                // handler.
                Uri myApp = Uri.parse("https://play.google.com/store/apps/details?id=com.jalvalin.randomneighborchatEnglish");

                startActivity(new Intent(Intent.ACTION_VIEW, myApp));


                return true;

            case R.id.action_sharethisapp:

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                // The shared text is the localized message, a newline, then the store link. The
                // text/plain type limits the chooser to targets that accept text.
                sharingIntent.putExtra(
                        Intent.EXTRA_TEXT, getString(R.string.enjoyRC) +
                                "\nhttps://play.google.com/store/apps/details?id=com.jalvalin.randomneighborchatEnglish");
                sharingIntent.setType("text/plain");
                startActivity(sharingIntent);
                return true;

            case R.id.otherapps:
                showOtherAppsDialog(this);
                return true;

            case R.id.action_settings:
                startActivity(new Intent(MainActivity2.this, SettingsActivity.class));
                return true;

            case R.id.termOfUseMainMenu:
                startActivity(new Intent(MainActivity2.this, Policy_Activity.class));

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Posts lang to the server and shows the first row's content as a marquee in the status view.
     * Any parse error, a non-"success" status or empty content leaves the status view unchanged.
     */
    public final void loadLastNotification(final String lang)
    {
        String serverUrl2 = "https://api.example/gcm_server_php/getLastNotificationMod.php?";

        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(Request.Method.POST, serverUrl2, new Response.Listener<String>() {

            @Override
            public void onResponse(String serverResponse) {
                // The expected shape is qLastnotifications.qstatus plus
                // qLastnotifications.qresults[0].content. An empty qresults array throws and is
                // swallowed by the catch below.
                try {

                    JSONObject obj = new JSONObject(serverResponse);
                    JSONObject qlastNotification = obj.getJSONObject("qLastnotifications");

                    String status = qlastNotification.getString("qstatus");
                    if (status.equals("success"))
                    {
                        JSONObject row = qlastNotification.getJSONArray("qresults").getJSONObject(0);

                        if (!TextUtils.isEmpty(row.getString("content")))
                        {
                            // The view is single-line, so line breaks become spaces.
                            String content =  row.getString("content").replace("<br>", " ") ;
                            final SpannableString text = new SpannableString(content);
                            Linkify.addLinks(text, Linkify.ALL);

                            getStatusTextView(MainActivity2.this).setText(text);
                            // A repeat limit of -1 makes the marquee scroll indefinitely.
                            getStatusTextView(MainActivity2.this).setMarqueeRepeatLimit(-1);
                            getStatusTextView(MainActivity2.this).setSingleLine(true);
                            getStatusTextView(MainActivity2.this).setHorizontallyScrolling(true);
                            getStatusTextView(MainActivity2.this).setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            // A MARQUEE ellipsize only scrolls while the view is selected or
                            // focused.
                            getStatusTextView(MainActivity2.this).setSelected(true);

                            getStatusTextView(MainActivity2.this).setVisibility(View.VISIBLE);

                            // Tapping opens the full text in a dialog, where the links are
                            // clickable through LinkMovementMethod.
                            getStatusTextView(MainActivity2.this).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    TextView showMessage = new TextView(MainActivity2.this);
                                    Linkify.addLinks(text, Linkify.ALL);
                                    showMessage.setText(text);
                                    showMessage.setMovementMethod(LinkMovementMethod.getInstance());
                                    showMessage.setTextColor(Color.WHITE);
                                    showMessage.setBackgroundColor(getResources().getColor(R.color.lightGrey));
                                    showMessage.setPadding(2, 0, 2, 0);

                                    AlertDialog.Builder alertbox = new AlertDialog.Builder(MainActivity2.this, R.style.MyDialogTheme);
                                    alertbox.setView(showMessage).setTitle(getResources().getString(R.string.singlenotificationPrmpt)).setCancelable(true).
                                            setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                                }
                                                });
                                                alertbox.create().show();

                                                }
                            });


                            }

                        }



                } catch (Exception ingoreE){



                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
            }
        }){

            @Override
            public Map<String, String> getHeaders()  {
                // The form-encoded content type matches the body built from getParams.
                Map headers = new HashMap();
                headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                return headers;
            }

            @Override
            public Map<String, String> getParams()  {
                Map params = new HashMap();

                params.put("lang", lang);

                return params;
            }
        });

    }

    /**
     * The "N/A" defaults matter because fetchLocation compares against "N/A" to detect the first
     * real fix.
     */
    public final void loadUserPreferences(){
        adPrefs =   getSharedPreferences("myPref", 0); // 0 - for private mode
        userName = adPrefs.getString("nickName", "N/A");
        userAge = adPrefs.getString("age", "N/A");
        userGender = adPrefs.getString("gender", "N/A");
        userEmail = adPrefs.getString("email", "N/A");
        userRegId = adPrefs.getString("regid", "N/A");
        userLongitude = adPrefs.getString("LocLong", "N/A");
        userLatitude = adPrefs.getString("LocLat", "N/A");
        userAvatar = adPrefs.getString("avatar", "N/A");
        userDeviceId  = adPrefs.getString("deviceid", "N/A");
        userRank =  adPrefs.getString("rank", "0");
        userActivityLevel  = adPrefs.getString("activitylevel", "0");
        userDeviceId = adPrefs.getString("deviceid", "N/A");
    }

    @Override
    public void onStop() {

        // The handler comes off on every stop, and onStart calls connectSocket again.
        connection.off("connect");

        super.onStop();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();

        connectSocket();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a connection onCreate stopped at its alert, before the action bar was set.
        if (getSupportActionBar() != null) loadProfilePicture();
    }

    @Override
    public void onPause() {


        super.onPause();
    }

    /**
     * Location is only queried when the user's location setting is on. Otherwise, or on any thrown
     * exception, both coordinates reset to "N/A" and are saved.
     */
    public final void fetchLocation() {
        try {
            SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            if (pref.getBoolean(SettingsActivity.locationKey, false))
            {

                com.google.android.gms.tasks.Task<Location> task = locationClient.getLastLocation();
                // Listeners bound to the activity are dropped when it stops, so callbacks never
                // reach a stopped screen.
                task.addOnSuccessListener(MainActivity2.this, new com.google.android.gms.tasks.OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Handle location object

                        if (location != null) {
                            String old_lat = userLatitude;
                            String old_long = userLongitude;
                            userLatitude = Double.toString(location.getLatitude());
                            userLongitude = Double.toString(location.getLongitude());

                            updateLocationDisplay(MainActivity2.this);

                            // onFirstLocationFound fires only when moving from "N/A" to a real
                            // fix, not on later refreshes.
                            if(old_lat.equals("N/A") || old_long.equals("N/A"))
                                showLocationDialog();
                        }
                        else {
                            // A null last location counts as no location. The coordinates are
                            // reset and the display refreshed, but not saved.
                            userLatitude = "N/A";
                            userLongitude = "N/A";
                            updateLocationDisplay(MainActivity2.this);
                        }

                    }
                }).addOnFailureListener(MainActivity2.this, new com.google.android.gms.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();

                        userLatitude = "N/A";
                        userLongitude = "N/A";
                        updateLocationDisplay(MainActivity2.this);
                    }
                });
            }
            else {
                userLatitude = "N/A";
                userLongitude = "N/A";
                saveLocation();
            }
        }catch(Exception e){

            // This covers a SecurityException from getLastLocation when the permission is missing.
            userLatitude = "N/A";
            userLongitude = "N/A";
            saveLocation();
        }
    }

    /**
     * The explanation dialog appears at most once per install. After that, or if location is
     * already enabled, this goes straight to fetchLocation.
     */
    public final void requestLocationPermission() {
        //get the shared preferences of the location permission warning
        preferences = getSharedPreferences("myLocPermission", 0);

        //if the warning wasn't shown yet
        if(preferences.getBoolean("warningShown", true)) {
            //set needed preferences
            locPermissionEditor = preferences.edit();
            // The flag is cleared before the dialog shows, so dismissing the dialog without
            // choosing still counts as shown.
            locPermissionEditor.putBoolean("warningShown", false);
            locPermissionEditor.apply();

            SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            if (!pref.getBoolean(SettingsActivity.locationKey, false))
            {
                AlertDialog.Builder alertbox;

                alertbox = new AlertDialog.Builder(this, R.style.MyDialogTheme);

                alertbox.setMessage(getResources().getString(R.string.locationPermissionDesc))
                                .setTitle(getResources().getString(R.string.locationPermission))
                                .setCancelable(true)
                                .setPositiveButton(getResources().getString(R.string.OK),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                                SharedPreferences.Editor editor = pref.edit();
                                                // The setting is turned on before the permission
                                                // answer arrives. onRequestPermissionsResult turns
                                                // it off again if the permission is denied.
                                                editor.putBoolean(SettingsActivity.locationKey, true);
                                                editor.apply();

                                                // Runtime permissions exist only from API 23. Before
                                                // that, the manifest permission is granted at
                                                // install, so the grant path runs directly.
                                                if(Build.VERSION.SDK_INT>=23) {
                                                    //request location permission from user
                                                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                            100);
                                                }
                                                else {
                                                    fetchLocation();
                                                }
                                            }
                                        }
                                )

                                .setNegativeButton(R.string.cancel_btn,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                                SharedPreferences.Editor editor = pref.edit();
                                                editor.putBoolean(SettingsActivity.locationKey, false);
                                                editor.apply();

                                                userLatitude = "N/A";
                                                userLongitude = "N/A";
                                                updateLocationDisplay(MainActivity2.this);

                                                dialog.dismiss();
                                            }
                                        }
                                );

                    alertbox.create().show();
            }
            else {
                fetchLocation();
            }
        }
        else {
            fetchLocation();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 100:

                // The result comes from the current permission state rather than grantResults, so
                // an interrupted request with empty arrays is still handled.
                int result = ContextCompat.checkSelfPermission(MainActivity2.this,Manifest.permission
                        .ACCESS_FINE_LOCATION);

                if(result == PackageManager.PERMISSION_GRANTED) {

                    SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean(SettingsActivity.locationKey, true);
                    editor.apply();

                    fetchLocation();
                }
                else {

                    SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean(SettingsActivity.locationKey, false);
                    editor.apply();

                    // On denial, the coordinates are reset and saved so the stored location is
                    // cleared too.
                    userLatitude = "N/A";
                    userLongitude = "N/A";
                    saveLocation();
                }

                break;
        }
    }



    /**
     * Fetches the media for one notification by ID, writes it to a file in the app's external
     * pictures directory, and shows it in a dialog. Type "2" is saved as .mp4 with a play button,
     * and type "1" is saved as .jpg with linkified HTML content. Every failure path ends in the
     * same retry toast.
     */
    public final void showNotificationInfo(final String notificationID,final String titleToDisplay,final String contentToDisplay,final String notificationType) {

        infoDialog = new ProgressDialog(MainActivity2.this);
        infoDialog.setTitle(getResources().getString(R.string.gettingNotificationInfo));
        infoDialog.setMessage(getResources().getString(R.string.PD_getRoomMembers_PleaseWait));
        infoDialog.setCancelable(true);
        infoDialog.setIndeterminate(true);
        infoDialog.show();


        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://api.chatserver.example/gcm_server_php/getNotificationInfoMod.php?",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The progress dialog is closed before parsing, so it goes away on every
                        // outcome, including a parse failure.
                        if ((getProgressDialog(MainActivity2.this) != null) && getProgressDialog(MainActivity2.this).isShowing()) {
                            getProgressDialog(MainActivity2.this).dismiss();
                        }
                        try {
                            if (!(TextUtils.isEmpty(response))) {

                                // Everything before the first '[' is dropped so only the JSON
                                // array is parsed. If the response has no '[', indexOf gives -1,
                                // substring throws, and the outer catch shows the retry toast.
                                response=response.substring(response.indexOf("["));

                                JSONArray resultJSonArray= new JSONArray(response);

                                // Only the first element of the array is used. An empty array
                                // throws and ends in the retry toast.
                                JSONObject jsonObjectL1 = resultJSonArray.getJSONObject(0);

                                final String strBase64 = jsonObjectL1.getString("image_base64");

                                // A payload of zero or one character counts as no media and gets
                                // the retry toast instead of a file.
                                if(strBase64.length()>1) {
                                    // notificationType must be a decimal string. A non-numeric
                                    // value throws and ends in the retry toast. Values other than
                                    // 1 and 2 match no case, so the progress dialog closes and
                                    // nothing else is shown.
                                    switch (Integer.parseInt(notificationType)) {
                                        case 2:

                                            // convert to  video file

                                            final File file = new File(appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Notification_"+notificationID+".mp4");

                                            if (file.exists()) file.delete();

                                            // The payload is decoded in full into memory before
                                            // writing. Malformed Base64 throws and is reported by
                                            // the outer catch.
                                            byte[] decodedString = Base64.decode(strBase64, Base64.DEFAULT);
                                            FileOutputStream fos = null;

                                            fos = new FileOutputStream(file);
                                            fos.write(decodedString);
                                            fos.close();

                                            // The 500dp fallback is kept when the window cannot be
                                            // measured or reports a width of 0. Otherwise the
                                            // width is 70% of the usable width.
                                            dialogWidth = AppUtils.dpToPx(500, MainActivity2.this);


                                            try {
                                                int screenWidth = 0;
                                                // From Android R on, the system bar insets are
                                                // subtracted from the window bounds, ignoring their
                                                // visibility. Older versions use the raw display
                                                // width.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                    WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
                                                    Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                                                    screenWidth = windowMetrics.getBounds().width() - insets.left - insets.right;
                                                } else {
                                                    DisplayMetrics displayMetrics = new DisplayMetrics();
                                                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                                    screenWidth = displayMetrics.widthPixels;
                                                }
                                                if (screenWidth > 0) {
                                                    // For example, a 1080px-wide window with no side
                                                    // insets gives (int)(1080 * 0.7) = 756px.
                                                    dialogWidth = (int) (screenWidth * 0.7f);
                                                }
                                            } catch (Exception IgnoreEx) {
                                            }


                                            final Dialog dialog = new Dialog(MainActivity2.this);
                                            dialog.setTitle(R.string.notificationPrmpt);
                                            // The no-title feature has to be requested before
                                            // setContentView runs further down, or the dialog
                                            // throws. Because of it the title set just above is
                                            // never drawn, and the heading TextView shows that
                                            // text instead.
                                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                            LinearLayout layout = new LinearLayout(MainActivity2.this);
                                            TextView tv = new TextView(MainActivity2.this);


                                            tv.setText(R.string.notificationPrmpt);
                                            TextView contentTv = new TextView(MainActivity2.this);

                                            // This fixed width is the only explicit width in the
                                            // dialog's layout.
                                            tv.setWidth(dialogWidth);
                                            tv.setPadding(4, 0, 4, 10);
                                            tv.setGravity(Gravity.CENTER);
                                            contentTv.setGravity(Gravity.CENTER);
                                            contentTv.setPadding(4, 0, 4, 10);

                                            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                                            contentTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                                            contentTv.setText(titleToDisplay + "\n" + contentToDisplay);
                                            contentTv.setTextColor(ContextCompat.getColor(MainActivity2.this, R.color.colorPrimaryDark));
                                            layout.setOrientation(LinearLayout.VERTICAL);


                                            final ImageView  preview_imageview = new ImageView(MainActivity2.this);




                                            // Tapping the preview opens the same video as the play
                                            // button.
                                            preview_imageview.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View view) {


                                                    Intent intent = new Intent();
                                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                                    // The authority string must match the FileProvider
                                                    // declared for this app, and the file must sit under
                                                    // a path that provider exposes. Otherwise
                                                    // getUriForFile throws when the preview is tapped.
                                                    intent.setDataAndType(FileProvider.getUriForFile(MainActivity2.this,
                                                            "com.jalvalin.randomneighborchatEnglish.fileprovider",
                                                            new File(file.getAbsolutePath())), "video/*");
                                                    // Without this grant the receiving video player
                                                    // cannot open the content URI.
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    startActivity(intent);

                                                }
                                            });


                                            // A failure to load the preview is ignored. The dialog
                                            // still opens with the text and the buttons.
                                            try {


                                                // The preview is a square that defaults to 50dp and
                                                // becomes half the usable width, e.g. 1080px gives
                                                // 540 x 540.
                                                int screenWidth2 = AppUtils.dpToPx(50, MainActivity2.this);


                                                try {
                                                    int screenWidth3 = 0;
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                        WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
                                                        Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                                                        screenWidth3 = windowMetrics.getBounds().width() - insets.left - insets.right;
                                                    } else {
                                                        DisplayMetrics displayMetrics = new DisplayMetrics();
                                                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                                        screenWidth3 = displayMetrics.widthPixels;
                                                    }
                                                    if (screenWidth3 > 0) {
                                                        screenWidth2 = (int) (screenWidth3 * 0.5f);
                                                    }
                                                } catch (Exception IgnoreEx) {
                                                }


                                                // Both the memory and the disk cache are bypassed,
                                                // so a file rewritten under the same notification
                                                // name is decoded afresh each time. The decoded size
                                                // is fixed to the square computed above.
                                                RequestBuilder b = Glide.with(MainActivity2.this).load(file).override(screenWidth2, screenWidth2)
                                                        .apply(RequestOptions.skipMemoryCacheOf(true))
                                                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE));
                                                b.into(preview_imageview);


                                            } catch (Exception e) {

                                            }


                                            // Order in the dialog: heading, text, preview, then
                                            // the play button and the OK button.
                                            layout.addView(tv);
                                            layout.addView(contentTv);
                                            layout.addView(preview_imageview);

                                            Button   playBtn = new Button(MainActivity2.this);


                                            playBtn.setText(R.string.playVideo);




                                            playBtn.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View view) {


                                                    Intent intent = new Intent();
                                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                                    intent.setDataAndType(FileProvider.getUriForFile(MainActivity2.this,
                                                            "com.jalvalin.randomneighborchatEnglish.fileprovider",
                                                            new File(file.getAbsolutePath())), "video/*");
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    startActivity(intent);

                                                }
                                            });


                                            Button   OkBtn = new Button(MainActivity2.this);


                                            OkBtn.setText(R.string.OK);




                                            OkBtn.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View view) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            layout.addView(playBtn);
                                            layout.addView(OkBtn);

                                            ScrollView scrollView = new ScrollView(MainActivity2.this);


                                            scrollView.addView(layout);


                                            dialog.setContentView(scrollView);
                                            dialog.show();



                                            break;






                                        // display image
                                        case 1:


                                            // convert to  image file

                                            final File file1 = new File(appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Notification_"+notificationID+".jpg");

                                            if (file1.exists()) file1.delete();

                                            byte[] decodedString1 = Base64.decode(strBase64, Base64.DEFAULT);
                                            FileOutputStream fos1 = null;

                                            // Create a new file and write into it

                                            fos1 = new FileOutputStream(file1);
                                            fos1.write(decodedString1);
                                            fos1.close();

                                            dialogWidth = AppUtils.dpToPx(500, MainActivity2.this);


                                            try {
                                                int screenWidth = 0;
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                    WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
                                                    Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                                                    screenWidth = windowMetrics.getBounds().width() - insets.left - insets.right;
                                                } else {
                                                    DisplayMetrics displayMetrics = new DisplayMetrics();
                                                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                                    screenWidth = displayMetrics.widthPixels;
                                                }
                                                if (screenWidth > 0) {
                                                    dialogWidth = (int) (screenWidth * 0.7f);
                                                }
                                            } catch (Exception IgnoreEx) {
                                            }


                                            final Dialog dialog1 = new Dialog(MainActivity2.this);
                                            dialog1.setTitle(R.string.notificationPrmpt);
                                            dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                            LinearLayout layout1 = new LinearLayout(MainActivity2.this);
                                            TextView tv1 = new TextView(MainActivity2.this);


                                            tv1.setText(R.string.notificationPrmpt);
                                            TextView contentTv1 = new TextView(MainActivity2.this);

                                            tv1.setWidth(dialogWidth);
                                            tv1.setPadding(4, 0, 4, 10);
                                            tv1.setGravity(Gravity.CENTER);
                                            contentTv1.setGravity(Gravity.CENTER);
                                            contentTv1.setPadding(4, 0, 4, 10);

                                            tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                                            contentTv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

                                            // Unlike the video case, the content is passed through
                                            // fromHtmlText and then linkified, so web addresses,
                                            // e-mail addresses and phone numbers become tappable.
                                            SpannableString ss1=  new SpannableString(titleToDisplay + "\n" + fromHtmlText(contentToDisplay));

                                            Linkify.addLinks(ss1, Linkify.ALL);
                                            contentTv1.setText(ss1);

                                            // Without a LinkMovementMethod the link spans are
                                            // drawn but do not react to taps.
                                            contentTv1.setMovementMethod(LinkMovementMethod.getInstance());

                                            contentTv1.setTextColor(Color.WHITE);
                                            contentTv1.setBackgroundColor(getResources().getColor(R.color.lightGrey));
                                            contentTv1.setPadding(2, 0, 2, 0);
                                            layout1.setOrientation(LinearLayout.VERTICAL);


                                            final ImageView  preview_imageview2 = new ImageView(MainActivity2.this);


                                            // Tapping the preview hands the saved JPEG to an
                                            // external image viewer.
                                            preview_imageview2.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View view) {


                                                    Intent intent = new Intent();
                                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                                    intent.setDataAndType(FileProvider.getUriForFile(MainActivity2.this,
                                                            "com.jalvalin.randomneighborchatEnglish.fileprovider",
                                                            new File(file1.getAbsolutePath())), "image/*");
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    startActivity(intent);

                                                }
                                            });


                                            try {


                                                int screenWidth2 = AppUtils.dpToPx(50, MainActivity2.this);


                                                try {
                                                    int screenWidth3 = 0;
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                        WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
                                                        Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                                                        screenWidth3 = windowMetrics.getBounds().width() - insets.left - insets.right;
                                                    } else {
                                                        DisplayMetrics displayMetrics = new DisplayMetrics();
                                                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                                        screenWidth3 = displayMetrics.widthPixels;
                                                    }
                                                    if (screenWidth3 > 0) {
                                                        screenWidth2 = (int) (screenWidth3 * 0.5f);
                                                    }
                                                } catch (Exception IgnoreEx) {
                                                }


                                                Glide.with(MainActivity2.this).load(file1)
                                                        .apply(RequestOptions.overrideOf(screenWidth2, screenWidth2))
                                                        .apply(RequestOptions.skipMemoryCacheOf(true))
                                                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                                                        .into(preview_imageview2);


                                            } catch (Exception e) {

                                            }


                                            layout1.addView(tv1);
                                            layout1.addView(contentTv1);
                                            layout1.addView(preview_imageview2);


                                            Button   OkBtn1 = new Button(MainActivity2.this);


                                            OkBtn1.setText(R.string.OK);




                                            OkBtn1.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View view) {
                                                    dialog1.dismiss();
                                                }
                                            });

                                            layout1.addView(OkBtn1);

                                            ScrollView scrollView1 = new ScrollView(MainActivity2.this);


                                            scrollView1.addView(layout1);


                                            dialog1.setContentView(scrollView1);
                                            dialog1.show();




                                            break;


                                    }
                                }
                                else
                                Toast.makeText(MainActivity2.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();


                            }
                            else
                                Toast.makeText(MainActivity2.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();

                        } catch (Exception Ex){
                            // Any exception in parsing, decoding, writing the file or building the
                            // dialog ends here with the same retry toast.
                            Toast.makeText(MainActivity2.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // The error path closes the progress dialog the same way the success path does,
                // then asks the user to retry.
                if ((getProgressDialog(MainActivity2.this) != null) && getProgressDialog(MainActivity2.this).isShowing()) {
                    getProgressDialog(MainActivity2.this).dismiss();
                }
                Toast.makeText(MainActivity2.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // The notification ID is the only parameter sent.
                params.put("notificationID", notificationID);


                return params;
            }
        };


        // Queuing returns at once, and the dialog is built later in the response callback.
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);

    }


    /**
     * Loads the notification list for a language and shows it in a dialog where each row can be
     * opened. The expected reply is an object "qnotifications" holding "qstatus" and an array
     * "qresults". Each array entry needs "id", "content", "created_at" and "notification_media".
     */
    public final void showNotifications(final String lang) {

        syncDialog = new ProgressDialog(MainActivity2.this);
        syncDialog.setTitle(getResources().getString(R.string.PD_SYNC_Notifications));
        syncDialog.setMessage(getResources().getString(R.string.PD_SYNC_Rooms_PleaseWait));
        syncDialog.setCancelable(true);
        syncDialog.setIndeterminate(true);
        syncDialog.show();


        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://api.chatserver.example/gcm_server_php/getNotificationsMod.php?",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The dialog is closed before parsing, so it goes away on success, on a
                        // bad status and on a parse failure alike.
                        if (syncDialog != null) {
                            syncDialog.dismiss();
                        }
                        try {


                            JSONObject jsonObject = new JSONObject(response);


                            JSONObject qNotifications = jsonObject.getJSONObject("qnotifications");
                            String status = qNotifications.getString("qstatus");
                            // Any status other than exactly "success" gets the retry toast. A
                            // missing key throws and gets the same toast through the catch.
                            if (status.equals("success")) {


                                JSONArray notificationsResult = qNotifications.getJSONArray("qresults");


                                CopyOnWriteArrayList<NotificationItem> m_data = new CopyOnWriteArrayList<NotificationItem>();


                                for (int i = 0; i < notificationsResult.length(); i++) {

                                    JSONObject jsonObjectL2 = notificationsResult.getJSONObject(i);

                                    NotificationItem resultSet = new NotificationItem();

                                    // A missing field in any single entry throws, so the whole
                                    // list is dropped, not just that entry.
                                    resultSet.setId(jsonObjectL2.getString("id"));

                                    resultSet.setContent(jsonObjectL2.getString("content"));
                                    resultSet.setCreatedAt(jsonObjectL2.getString("created_at"));


                                    resultSet.setNotificationMedia(jsonObjectL2.getString("notification_media"));

                                    m_data.add(resultSet);

                                }

                                // An empty result list is treated like a failed exchange and shows
                                // the server error alert instead of an empty dialog.
                                if ((m_data.size() == 0) || (("" + m_data.size()).equals("")) || (TextUtils.isEmpty("" + m_data.size()))) {
                                    alertHelper.showAlertDialog(MainActivity2.this, getResources().getString(R.string.Alrt_ServerCommunicationError),
                                            getResources().getString(R.string.Alrt_ServerCommunicationErrorMsg), false);
                                } else {


                                    NotificationAdapter myAdaptor = new NotificationAdapter(MainActivity2.this,
                                            R.layout.notification_list_item,
                                            R.id.textview_notificationContent,
                                            m_data);

                                    ListView listView = new ListView(MainActivity2.this);
                                    listView.setAdapter(myAdaptor);

                                    // Same sizing as the media dialogs: 500dp fallback, otherwise
                                    // 70% of the usable width.
                                    dialogWidth = AppUtils.dpToPx(500, MainActivity2.this);




                                    try {
                                        int screenWidth = 0;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
                                            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                                            screenWidth = windowMetrics.getBounds().width() - insets.left - insets.right;
                                        } else {
                                            DisplayMetrics displayMetrics = new DisplayMetrics();
                                            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                            screenWidth = displayMetrics.widthPixels;
                                        }
                                        if (screenWidth > 0) {
                                            dialogWidth = (int) (screenWidth * 0.7f);
                                        }
                                    } catch (Exception IgnoreEx) {
                                    }


                                    Dialog dialog = new Dialog(MainActivity2.this);
                                    LinearLayout llDialog = new LinearLayout(MainActivity2.this);
                                    llDialog.setOrientation(LinearLayout.VERTICAL);
                                    TextView tv = new TextView(MainActivity2.this);
                                    tv.setText(getString(R.string.clickOnAnyNotification));
                                    // The heading's width sets how wide the list dialog's content
                                    // is laid out.
                                    tv.setWidth(dialogWidth);
                                    tv.setGravity(Gravity.CENTER);
                                    tv.setPadding(4, 0, 4, 10);
                                    llDialog.addView(tv);
                                    llDialog.addView(listView);

                                    dialog.setContentView(llDialog);

                                    dialog.setTitle(getResources().getString(R.string.notificationPrmpt));
                                    dialog.setCancelable(true);
                                    dialog.show();


                                    // The click handler is attached after show(). Rows can only be
                                    // tapped once the dialog is visible, so no click is missed.
                                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                                            NotificationItem itemSelected = (NotificationItem) adapterView.getItemAtPosition(i);


                                            try {


                                                // notification_media decides the view. 0 shows the
                                                // text in an alert, 1 and 2 fetch the media for this
                                                // item, and any other number does nothing. A
                                                // non-numeric value throws and is swallowed here
                                                // without a toast.
                                                switch (Integer.parseInt(itemSelected.getNotificationMedia())) {


                                                    case 0:

                                                        TextView textMessage = new TextView(MainActivity2.this);
                                                        textMessage.setMovementMethod(LinkMovementMethod.getInstance());
                                                        textMessage.setTextColor(Color.WHITE);
                                                        textMessage.setBackgroundColor(getResources().getColor(R.color.lightGrey));
                                                        textMessage.setPadding(2, 0, 2, 0);

                                                        // The text is HTML-converted and linkified the same
                                                        // way as the image notification, and the movement
                                                        // method set above makes the links tappable.
                                                        SpannableString    formattedMessage = new SpannableString(itemSelected.getTitle() + "\n" + fromHtmlText(itemSelected.getContent()));
                                                        Linkify.addLinks(formattedMessage, Linkify.ALL);
                                                        textMessage.setText(formattedMessage);

                                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity2.this, R.style.MyDialogTheme);

                                                        builder.setView(textMessage).setTitle(R.string.notificationPrmpt).setCancelable(true).setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        });

                                                        final android.app.AlertDialog alertDialog = builder.create();
                                                        alertDialog.show();

                                                        break;

                                                    case 1:
                                                    case 2:
                                                        // The media type is passed on as the original
                                                        // string, so the numeric code reaches the detail
                                                        // fetch unchanged.
                                                        showNotificationInfo(itemSelected.getId(), itemSelected.getTitle(), itemSelected.getContent(), itemSelected.getNotificationMedia());
                                                        break;
                                                    default:

                                                        break;


                                                }
                                            } catch (Exception e) {

                                            }


                                        }
                                    });


                                }


                            } else {

                                Toast.makeText(MainActivity2.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();

                            }
                        } catch (Exception Ex){
                            Toast.makeText(MainActivity2.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // On a network error the progress dialog is closed and the user is asked to retry.
                // No list is shown.
                if (syncDialog != null) {
                    syncDialog.dismiss();
                }
                Toast.makeText(MainActivity2.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The body is sent form-encoded as UTF-8, matching the params map below.
                headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();


                // Only the language is sent, so the server chooses which notifications to return.
                params.put("lang", lang);


                return params;
            }
        }
        ;

        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);

    }

    /**
     * Queues the server request and returns at once, so all of the state below changes later, on
     * the response callback. A second call starts a new list and leaves earlier callbacks still
     * writing to the same fields.
     */
    public final void loadSubscriptions(){
        // Replaced on every call, so records from a previous load are dropped. The copy-on-write
        // list hands the loop below a snapshot, even if another response adds to the list
        // meanwhile.
        subscriptionItems = new CopyOnWriteArrayList<>();
        // 1 = POST
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(1,"https://ar.chat-service.example/gcm_server_php/get_user_subs_token.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    if(response!=null&&!TextUtils.isEmpty(response)){
                        //Trim string to apply json format
                        String exactJsonResponse=response.substring(response.indexOf("["));
                        JSONArray array = new JSONArray(exactJsonResponse);
                        for(int i=0;i<array.length();i++){
                            // A record missing one of these keys makes getString fail for the
                            // whole response. Records added before it stay in the list, but no
                            // billing calls are made for any of them.
                            JSONObject item = array.getJSONObject(i);
                            PurchaseRecord subscriptionItem=new PurchaseRecord();
                            subscriptionItem.setPurchaserToken(item.getString("PurchaserToken"));
                            subscriptionItem.setOrderId(item.getString("orderId"));
                            subscriptionItem.setAutoRenewing(item.getString("autoRenewing"));
                            subscriptionItem.setPaymentState(item.getString("paymentState"));
                            subscriptionItem.setProductId(item.getString("productId"));
                            subscriptionItem.setOriginalJson(item.getString("OriginalJson"));
                            subscriptionItem.setSignature(item.getString("signature"));
                            MainActivity2.this.subscriptionItems.add(subscriptionItem);
                        }
                        // Only a non-empty parsed array leads to billing calls. An empty array
                        // takes the same path as a failed request.
                        if(MainActivity2.this.subscriptionItems.size()!=0&&!((""+MainActivity2.this.subscriptionItems.size()).equals(""))&&!TextUtils.isEmpty(""+MainActivity2.this.subscriptionItems.size())){
                            for(PurchaseRecord subscription : MainActivity2.this.subscriptionItems){
                                // One billing call per stored record, keyed by that record's
                                // purchaser token. Callbacks may arrive in any order.
                                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(subscription.getPurchaserToken()).build();
                                billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                                        MainActivity2 activity = MainActivity2.this;
                                        // When result.a() is 0, the stored JSON and signature must
                                        // also pass isSignedPurchase. Otherwise the record is
                                        // dropped here without touching any feature state.
                                        if(result.getResponseCode()==0&&!activity.isSignedPurchase(subscription)){
                                            return;
                                        }
                                        // Any other value of result.a() goes to the
                                        // end-of-subscription branch below. That branch doesn't
                                        // check the signature.
                                        if(result.getResponseCode()==0){
                                            // Still active: restore each feature that this subscription unlocks
                                            if(subscription.getProductId().equals("pinned_at_top_list_monthly_new_en")&&subscription.getAutoRenewing().equals("1")){
                                                activity.pinAtTopSku="pinned_at_top_list_monthly_new_en";
                                                activity.hasPinAtTop=true;
                                                activity.pinAtTopToken=subscription.getPurchaserToken();
                                                try{
                                                    // If the JSON can't be parsed, this throws before
                                                    // updateSubscription runs. The SKU, flag and token
                                                    // set just above stay set anyway.
                                                    activity.pinAtTopMonthlyPurchase=new Purchase(subscription.getOriginalJson(),subscription.getSignature());
                                                    // Both the monthly and weekly fields are passed. The
                                                    // one not assigned in this pass is either null or
                                                    // left over from an earlier record.
                                                    updateSubscription(activity,activity.pinAtTopMonthlyPurchase,activity.pinAtTopWeeklyPurchase,"pinmeattop",subscription.getPurchaserToken());
                                                }catch(Exception e){
                                                    // Malformed purchase data is ignored
                                                }
                                            }else if(subscription.getProductId().equals("pinned_at_top_list_weekly_new_en")&&subscription.getAutoRenewing().equals("1")){
                                                activity.pinAtTopSku="pinned_at_top_list_weekly_new_en";
                                                activity.hasPinAtTop=true;
                                                activity.pinAtTopToken=subscription.getPurchaserToken();
                                                try{
                                                    activity.pinAtTopWeeklyPurchase=new Purchase(subscription.getOriginalJson(),subscription.getSignature());
                                                    updateSubscription(activity,activity.pinAtTopMonthlyPurchase,activity.pinAtTopWeeklyPurchase,"pinmeattop",subscription.getPurchaserToken());
                                                }catch(Exception e){
                                                    // Malformed purchase data is ignored
                                                }
                                            }else{
                                                activity.pinAtTopSku="";
                                                activity.hasPinAtTop=false;
                                            }
                                            if(subscription.getProductId().equals("hide_me_from_list_monthly_en")&&subscription.getAutoRenewing().equals("1")){
                                                activity.hideMeSku="hide_me_from_list_monthly_en";
                                                activity.hasHideMe=true;
                                                activity.hideMeToken=subscription.getPurchaserToken();
                                                try{
                                                    activity.hideMeMonthlyPurchase=new Purchase(subscription.getOriginalJson(),subscription.getSignature());
                                                    updateSubscription(activity,activity.hideMeMonthlyPurchase,activity.hideMeWeeklyPurchase,"hidemefromthelist",subscription.getPurchaserToken());
                                                }catch(Exception e){
                                                    // Malformed purchase data is ignored
                                                }
                                            }else if(subscription.getProductId().equals("hide_me_from_list_weekly_en")&&subscription.getAutoRenewing().equals("1")){
                                                activity.hideMeSku="hide_me_from_list_weekly_en";
                                                activity.hasHideMe=true;
                                                activity.hideMeToken=subscription.getPurchaserToken();
                                                try{
                                                    activity.hideMeWeeklyPurchase=new Purchase(subscription.getOriginalJson(),subscription.getSignature());
                                                    updateSubscription(activity,activity.hideMeMonthlyPurchase,activity.hideMeWeeklyPurchase,"hidemefromthelist",subscription.getPurchaserToken());
                                                }catch(Exception e){
                                                    // Malformed purchase data is ignored
                                                }
                                            }else{
                                                activity.hideMeSku="";
                                                activity.hasHideMe=false;
                                            }
                                            if(subscription.getProductId().equals("noads_monthly_en")&&subscription.getAutoRenewing().equals("1")){
                                                activity.noAdsSku="noads_monthly_en";
                                                activity.hasNoAds=true;
                                                activity.noAdsToken=subscription.getPurchaserToken();
                                                try{
                                                    activity.noAdsMonthlyPurchase=new Purchase(subscription.getOriginalJson(),subscription.getSignature());
                                                    updateSubscription(activity,activity.noAdsMonthlyPurchase,activity.noAdsWeeklyPurchase,"noads",subscription.getPurchaserToken());
                                                }catch(Exception e){
                                                    // Malformed purchase data is ignored
                                                }
                                            }else if(subscription.getProductId().equals("noads_weekly_en")&&subscription.getAutoRenewing().equals("1")){
                                                activity.noAdsSku="noads_weekly_en";
                                                activity.hasNoAds=true;
                                                activity.noAdsToken=subscription.getPurchaserToken();
                                                try{
                                                    activity.noAdsWeeklyPurchase=new Purchase(subscription.getOriginalJson(),subscription.getSignature());
                                                    updateSubscription(activity,activity.noAdsMonthlyPurchase,activity.noAdsWeeklyPurchase,"noads",subscription.getPurchaserToken());
                                                }catch(Exception e){
                                                    // Malformed purchase data is ignored
                                                }
                                            }else{
                                                activity.noAdsSku="";
                                                activity.hasNoAds=false;
                                            }
                                            if(subscription.getProductId().equals("display_countries_monthly_en")&&subscription.getAutoRenewing().equals("1")){
                                                activity.displayCountriesSku="display_countries_monthly_en";
                                                activity.hasDisplayCountries=true;
                                                activity.displayCountriesToken=subscription.getPurchaserToken();
                                                try{
                                                    activity.displayCountriesMonthlyPurchase=new Purchase(subscription.getOriginalJson(),subscription.getSignature());
                                                    updateSubscription(activity,activity.displayCountriesMonthlyPurchase,activity.displayCountriesWeeklyPurchase,"displaycountries",subscription.getPurchaserToken());
                                                }catch(Exception e){
                                                    // Malformed purchase data is ignored
                                                }
                                            }else if(subscription.getProductId().equals("display_countries_weekly_en")&&subscription.getAutoRenewing().equals("1")){
                                                activity.displayCountriesSku="display_countries_weekly_en";
                                                activity.hasDisplayCountries=true;
                                                activity.displayCountriesToken=subscription.getPurchaserToken();
                                                try{
                                                    activity.displayCountriesWeeklyPurchase=new Purchase(subscription.getOriginalJson(),subscription.getSignature());
                                                    updateSubscription(activity,activity.displayCountriesMonthlyPurchase,activity.displayCountriesWeeklyPurchase,"displaycountries",subscription.getPurchaserToken());
                                                }catch(Exception e){
                                                    // Malformed purchase data is ignored
                                                }
                                            }else{
                                                activity.displayCountriesSku="";
                                                activity.hasDisplayCountries=false;
                                            }
                                            if(subscription.getProductId().equals("notify_when_online_monthly_en")&&subscription.getAutoRenewing().equals("1")){
                                                activity.notifyOnlineSku="notify_when_online_monthly_en";
                                                activity.hasNotifyOnline=true;
                                                activity.notifyOnlineToken=subscription.getPurchaserToken();
                                                try{
                                                    activity.notifyOnlineMonthlyPurchase=new Purchase(subscription.getOriginalJson(),subscription.getSignature());
                                                    updateSubscription(activity,activity.notifyOnlineMonthlyPurchase,activity.notifyOnlineWeeklyPurchase,"notifywhenonline",subscription.getPurchaserToken());
                                                }catch(Exception e){
                                                    // Malformed purchase data is ignored
                                                }
                                            }else if(subscription.getProductId().equals("notify_when_online_weekly_en")&&subscription.getAutoRenewing().equals("1")){
                                                activity.notifyOnlineSku="notify_when_online_weekly_en";
                                                activity.hasNotifyOnline=true;
                                                activity.notifyOnlineToken=subscription.getPurchaserToken();
                                                try{
                                                    activity.notifyOnlineWeeklyPurchase=new Purchase(subscription.getOriginalJson(),subscription.getSignature());
                                                    updateSubscription(activity,activity.notifyOnlineMonthlyPurchase,activity.notifyOnlineWeeklyPurchase,"notifywhenonline",subscription.getPurchaserToken());
                                                }catch(Exception e){
                                                    // Malformed purchase data is ignored
                                                }
                                            }else{
                                                activity.notifyOnlineSku="";
                                                activity.hasNotifyOnline=false;
                                            }
                                            if(subscription.getProductId().equals("search_in_all_lists_monthly_en")&&subscription.getAutoRenewing().equals("1")){
                                                activity.searchAllListsSku="search_in_all_lists_monthly_en";
                                                activity.hasSearchAllLists=true;
                                                activity.searchAllListsToken=subscription.getPurchaserToken();
                                                try{
                                                    activity.searchAllListsMonthlyPurchase=new Purchase(subscription.getOriginalJson(),subscription.getSignature());
                                                    updateSubscription(activity,activity.searchAllListsMonthlyPurchase,activity.searchAllListsWeeklyPurchase,"searchinalllist",subscription.getPurchaserToken());
                                                }catch(Exception e){
                                                    // Malformed purchase data is ignored
                                                }
                                            }else if(subscription.getProductId().equals("search_in_all_lists_weekly_en")&&subscription.getAutoRenewing().equals("1")){
                                                activity.searchAllListsSku="search_in_all_lists_weekly_en";
                                                activity.hasSearchAllLists=true;
                                                activity.searchAllListsToken=subscription.getPurchaserToken();
                                                try{
                                                    activity.searchAllListsWeeklyPurchase=new Purchase(subscription.getOriginalJson(),subscription.getSignature());
                                                    updateSubscription(activity,activity.searchAllListsMonthlyPurchase,activity.searchAllListsWeeklyPurchase,"searchinalllist",subscription.getPurchaserToken());
                                                }catch(Exception e){
                                                    // Malformed purchase data is ignored
                                                }
                                            }else{
                                                activity.searchAllListsSku="";
                                                activity.hasSearchAllLists=false;
                                            }
                                            // Group subscriptions go through
                                            // updateGroupSubscription with 1 here. The
                                            // end-of-subscription path passes 0 instead.
                                            if(subscription.getProductId().equals("create_monthly_group_en")&&subscription.getAutoRenewing().equals("1")){
                                                activity.createGroupSku="create_monthly_group_en";
                                                activity.hasCreateGroup=true;
                                                activity.createGroupToken=subscription.getPurchaserToken();
                                                try{
                                                    activity.createGroupMonthlyPurchase=new Purchase(subscription.getOriginalJson(),subscription.getSignature());
                                                    updateGroupSubscription(activity,activity.createGroupMonthlyPurchase,activity.createGroupWeeklyPurchase,1,"RoomRent",subscription.getPurchaserToken());
                                                }catch(Exception e){
                                                    // Malformed purchase data is ignored
                                                }
                                            }else if(subscription.getProductId().equals("create_weekly_group_en")&&subscription.getAutoRenewing().equals("1")){
                                                activity.createGroupSku="create_weekly_group_en";
                                                activity.hasCreateGroup=true;
                                                activity.createGroupToken=subscription.getPurchaserToken();
                                                try{
                                                    activity.createGroupWeeklyPurchase=new Purchase(subscription.getOriginalJson(),subscription.getSignature());
                                                    updateGroupSubscription(activity,activity.createGroupMonthlyPurchase,activity.createGroupWeeklyPurchase,1,"RoomRent",subscription.getPurchaserToken());
                                                }catch(Exception e){
                                                    // Malformed purchase data is ignored
                                                }
                                            }else{
                                                activity.createGroupSku="";
                                                activity.hasCreateGroup=false;
                                            }
                                        }else{
                                            // Subscription ended: tell the server and revoke the feature
                                            NetworkSingleton.getInstance(activity.getApplicationContext()).getRequestQueue().add(new StringRequest(1,"https://ar.chat-service.example/gcm_server_php/updatePurchaseTokenEndOfSub.php", new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String response) {
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                }
                                            }){
                                                @Override
                                                public Map<String,String> getParams(){
                                                    Map<String,String> params=new HashMap<>();
                                                    // Reads the static email at the moment the
                                                    // parameters are built. If it is null or changed by
                                                    // then, that value is what the server receives.
                                                    params.put("email",MainActivity2.userEmail);
                                                    params.put("purchaseToken",subscription.getPurchaserToken());
                                                    // The string "1" marks this token as ended. No other
                                                    // value is sent from this code.
                                                    params.put("endOfSubStatus","1");
                                                    return params;
                                                }
                                            });
                                            // Product IDs not listed here fall through to default,
                                            // so the server gets the ended notice but no feature
                                            // update is made.
                                            switch(subscription.getProductId()){
                                                case "search_in_all_lists_weekly_en":
                                                case "search_in_all_lists_monthly_en":
                                                    // The Purchase fields are passed as they currently
                                                    // stand. They are null if no restore ever set them
                                                    // during this activity's life.
                                                    updateSubscription(activity,activity.searchAllListsMonthlyPurchase,activity.searchAllListsWeeklyPurchase,"searchinalllist",subscription.getPurchaserToken());
                                                    break;
                                                case "create_monthly_group_en":
                                                case "create_weekly_group_en":
                                                    updateGroupSubscription(activity,activity.createGroupMonthlyPurchase,activity.createGroupWeeklyPurchase,0,"RoomRent",subscription.getPurchaserToken());
                                                    break;
                                                case "display_countries_weekly_en":
                                                case "display_countries_monthly_en":
                                                    updateSubscription(activity,activity.displayCountriesMonthlyPurchase,activity.displayCountriesWeeklyPurchase,"displaycountries",subscription.getPurchaserToken());
                                                    break;
                                                case "pinned_at_top_list_weekly_new_en":
                                                case "pinned_at_top_list_monthly_new_en":
                                                    updateSubscription(activity,activity.pinAtTopMonthlyPurchase,activity.pinAtTopWeeklyPurchase,"pinmeattop",subscription.getPurchaserToken());
                                                    break;
                                                case "hide_me_from_list_weekly_en":
                                                case "hide_me_from_list_monthly_en":
                                                    updateSubscription(activity,activity.hideMeMonthlyPurchase,activity.hideMeWeeklyPurchase,"hidemefromthelist",subscription.getPurchaserToken());
                                                    break;
                                                case "noads_monthly_en":
                                                case "noads_weekly_en":
                                                    updateSubscription(activity,activity.noAdsMonthlyPurchase,activity.noAdsWeeklyPurchase,"noads",subscription.getPurchaserToken());
                                                    break;
                                                case "notify_when_online_weekly_en":
                                                case "notify_when_online_monthly_en":
                                                    updateSubscription(activity,activity.notifyOnlineMonthlyPurchase,activity.notifyOnlineWeeklyPurchase,"notifywhenonline",subscription.getPurchaserToken());
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                });
                            }
                        }else{
                            // Every failure outcome leads to onNoSubscriptionsFound: an empty
                            // array here, an empty response, a parse exception and a network
                            // error.
                            onNoSubscriptionsFound(MainActivity2.this);
                        }
                    }else{
                        onNoSubscriptionsFound(MainActivity2.this);
                    }
                }catch(Exception e){
                    onNoSubscriptionsFound(MainActivity2.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onNoSubscriptionsFound(MainActivity2.this);
            }
        }){
            @Override
            public Map<String,String> getParams(){
                Map<String,String> params=new HashMap<>();
                params.put("email",MainActivity2.userEmail);
                return params;
            }
        });
        // Runs right after the request is queued, before any response or billing callback. It must
        // not rely on the subscription fields being loaded yet.
        restorePurchases();
    }

    /**
     * Sends the purchase's original JSON and signature to the server. A reward is granted only
     * when three things hold: the local signature check passes, the server replies "success", and
     * the server returns this purchase's own token.
     */
    public final void verifyPurchase(Purchase purchase){
        // 1 = POST
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(1,"https://ar.chat-service.example/gcm_server_php/verifyNew.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String status;
                // A single space is used so that, when parsing fails, the token comparison below
                // can never match a real token.
                String purchaserToken=" ";
                String jsonString;
                try{
                    //Trim string to apply json format
                    String exactJsonResponse=response.substring(response.indexOf("["));
                    // Only the first element of the server's array is read. Any further elements
                    // are ignored.
                    JSONObject item = new JSONArray(exactJsonResponse).getJSONObject(0);
                    status=item.getString("status");
                    String serverToken=item.getString("purchaserToken");
                    // The reward record is built from the purchase's own JSON, not from anything
                    // the server returned.
                    jsonString=purchase.getOriginalJson();
                    purchaserToken=serverToken;
                }catch(Exception e){
                    // On any parse failure, including a null response or a missing "[", status is
                    // forced to "fail". That blocks every grant below.
                    jsonString=" ";
                    status="fail";
                }

                //Check receipt validity on our server
                if((isPurchaseValid(MainActivity2.this,purchase)?status:"fail").equals("success")&&purchaserToken.equals(purchase.getPurchaseToken())){
                    // SKUs are matched exactly. A verified purchase whose SKU isn't listed grants
                    // nothing, and only the progress indicator is hidden.
                    if(purchase.getSkus().get(0).equals("ten_bulks_v_one_en")){
                        // The fragment is found by the tag its pager gave it. If that page hasn't
                        // been created yet, the lookup returns null and the reward is not recorded
                        // at all.
                        MainChatListFragment chatList=(MainChatListFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131362672:0");
                        if(chatList!=null){
                            // The count is passed both as a number and as a string. For example,
                            // 10 and "10" must agree.
                            chatList.addBulks(10,jsonString,"10","bulks",getResources().getString(R.string.success_add_Ten_bulks_dialog));
                        }

                    }else if(purchase.getSkus().get(0).equals("twenty_bulks_v_one_en")){
                        MainChatListFragment chatList=(MainChatListFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131362672:0");
                        if(chatList!=null){
                            chatList.addBulks(20,jsonString,"20","bulks",getResources().getString(R.string.success_add_Twenty_bulks_dialog));
                        }

                    }else if(purchase.getSkus().get(0).equals("thirty_bulks_v_one_en")){
                        MainChatListFragment chatList=(MainChatListFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131362672:0");
                        if(chatList!=null){
                            chatList.addBulks(30,jsonString,"30","bulks",getResources().getString(R.string.success_add_Thirty_bulks_dialog));
                        }
                    }else if(purchase.getSkus().get(0).equals("five_posts_ww_en")) {

                        // Media-share purchases look up a different pager page from the bulk
                        // purchases. A missing fragment skips the grant, just as above.
                        MediaShareFragment mediaShareFragment=(MediaShareFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131362672:6");
                        if(mediaShareFragment!=null){
                            mediaShareFragment.addPost(5,jsonString,getString(R.string.success_add_five_mediashare_dialog));
                        }

                    }else if(purchase.getSkus().get(0).equals("ten_posts_ww_en")) {

                        MediaShareFragment mediaShareFragment=(MediaShareFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131362672:6");
                        if(mediaShareFragment!=null){
                            mediaShareFragment.addPost(10,jsonString,getString(R.string.success_add_ten_mediashare_dialog));
                        }

                    }else if(purchase.getSkus().get(0).equals("fifteen_posts_ww_en")) {

                        MediaShareFragment mediaShareFragment=(MediaShareFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131362672:6");
                        if(mediaShareFragment!=null){
                            mediaShareFragment.addPost(15,jsonString,getString(R.string.success_add_fifteen_mediashare_dialog));
                        }

                    }else if(purchase.getSkus().get(0).equals("daily_offer_one_ww_en")){
                        // Daily offers go through grantDailyOffer with levels 1 to 3 and don't
                        // need a fragment lookup.
                        grantDailyOffer(MainActivity2.this,1,jsonString,getResources().getString(R.string.success_add_dailyofferOne));
                    }else if(purchase.getSkus().get(0).equals("daily_offer_two_ww_en")){
                        grantDailyOffer(MainActivity2.this,2,jsonString,getResources().getString(R.string.success_add_dailyofferTwo));
                    }else if(purchase.getSkus().get(0).equals("daily_offer_three_ww_en")){
                        grantDailyOffer(MainActivity2.this,3,jsonString,getResources().getString(R.string.success_add_dailyofferThree));
                    }
                }else{
                    hideProgress(MainActivity2.this);
                    Toast.makeText(MainActivity2.this, R.string.Alrt_IabBilling_Setup_Failed, Toast.LENGTH_LONG).show();
                }
                // Runs on every success-path outcome, including when no SKU matched.
                hideProgress(MainActivity2.this);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //Hide progress dialog
                hideProgress(MainActivity2.this);
                Toast.makeText(MainActivity2.this, R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();

            }
        }){
            @Override
            public Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                // These two values are the only data the server receives to verify the purchase.
                params.put("myResponseData", purchase.getOriginalJson());
                params.put("mySignature", purchase.getSignature());

                return params;
            }
        });

    }

    /**
     * A record whose stored JSON or signature can't be turned into a Purchase counts as unsigned.
     * Any exception there gives false rather than propagating.
     */
    private boolean isSignedPurchase(PurchaseRecord record){
        try{
            return isPurchaseValid(this,new Purchase(record.getOriginalJson(),record.getSignature()));
        }catch(Exception e){
            return false;
        }
    }

    // Asks the server for the user's subscriptions and passes the value stored for requestSubConst on
    public final void getAllSubscriptionsAndProcess(Purchase purchase1,Purchase purchase2,String requestSubConst, String responseData){

        // Copies the parameters so the anonymous listeners below can capture them.
        final Purchase purchase1ReservedName=purchase1;
        final Purchase purchase2ReservedName=purchase2;
        final String responseDataReservedName=responseData;
        final String requestSubConstReservedName=requestSubConst;
        RequestQueue queue=NetworkSingleton.getInstance(getApplicationContext())
                .getRequestQueue();
        StringRequest verifyTheCurrentSubscription =new StringRequest(1, "https://api.chatbackend.example/gcm_server_php/get_all_subscriptions.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    JSONObject jsonObject       = new JSONObject(response);
                    // A missing key, an unparsable reply and a network error all pass price 0 on,
                    // so the next step cannot tell them apart.
                    int price                   = jsonObject.getInt(requestSubConst);
                    processSubscriptionResult(MainActivity2.this, purchase1ReservedName,purchase2ReservedName,price,requestSubConstReservedName, responseDataReservedName);

                }catch (Exception e){ processSubscriptionResult(MainActivity2.this, purchase1ReservedName, purchase2ReservedName,0,requestSubConstReservedName, responseDataReservedName); }
            }
        }, new Response.ErrorListener() { @Override public void onErrorResponse(VolleyError error) { verifySubscription2(purchase1ReservedName, purchase2ReservedName, 0, requestSubConstReservedName, responseDataReservedName);}}
        ){
            @Override
            public Map<String, String> getParams() {
                Map<String,String> parmas=new HashMap<>();

                // Reads the static userEmail when the request is built, so it must be set before
                // this is called.
                parmas.put("sub_email", userEmail);
                return parmas;
            }
        };

        queue.add(verifyTheCurrentSubscription);

    }

    public final void handlePurchase(Purchase purchase) {

        // Without a billing client, nothing is consumed or verified. The user is told and the
        // dialog is closed.
        if(billingClient == null){
            Toast.makeText(MainActivity2.this, R.string.Alrt_IabBilling_Setup_Failed, Toast.LENGTH_LONG).show();
            dismissPurchaseDialog();
            return;
        }

        // Consumable SKUs are consumed first so they can be bought again. The purchase is
        // forwarded only after the consume succeeds.
        if (Arrays.asList(consumableProductIds).contains(purchase.getSkus().get(0))) {

            try{

                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        // Response code 0 is the billing library's OK. Any other code forwards
                        // nothing.
                        if (billingResult.getResponseCode() == 0) { verifyPurchase(purchase); }
                    }
                };
                billingClient.consumeAsync(consumeParams, listener);

            }catch(Exception e){ dismissPurchaseDialog();showErrorMessage(getString(R.string.plzRestartTheApp));  }


        } else if (Arrays.asList(inAppSubProducts).contains(purchase.getSkus().get(0))) {
            RequestQueue queue=NetworkSingleton.getInstance(getApplicationContext())
                    .getRequestQueue();
            Request<String> verifyPurchaseRequest = new StringRequest(1, "https://api.chatbackend.example/gcm_server_php/verifySub_new.php", new PurchaseVerificationCallback(MainActivity2.this,purchase), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissPurchaseDialog();
                    Toast.makeText(MainActivity2.this, R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // The server receives the raw purchase JSON and its signature together with
                    // the user's email.
                    params.put("myResponseData", purchase.getOriginalJson());
                    params.put("mySignature", purchase.getSignature());
                    params.put("email", userEmail);
                    return params;
                }
            };
            verifyPurchaseRequest.setRetryPolicy(new DefaultRetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1.0F));
            verifyPurchaseRequest.setShouldCache(false);
            queue.add(verifyPurchaseRequest);
        }
    }

    // Verifies the subscription with the server; it is reactivated only when the server reports success
    // and returns the expected purchase token, otherwise it is switched off.
    public final void verifySubscription2(Purchase purchase1, Purchase purchase2, int price, final String requestSubConst, String responseData) {

        Purchase purchase=null;

        // purchase1 wins when both are given. purchase2 is used only when purchase1 is null.
        if(purchase1==null){
            if(purchase2!=null){purchase=purchase2; }
        }else{purchase=purchase1; }


        final int priceReservedName=price;
        final Purchase purchaseReservedName=purchase;
        final String responseDataReservedSub=responseData;
        final String requestSubConstReservedName=requestSubConst;

        if(purchase!=null) {

            RequestQueue queue=NetworkSingleton.getInstance(getApplicationContext())
                    .getRequestQueue();
            Request<String> verifyPurchaseRequest = new StringRequest(1, "https://api.chatbackend.example/gcm_server_php/verifySub_new.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (response != null) {
                        String status = "fail";
                        String purchserSignatureToken=" ";
                        String currentTimeInMillisWhenVerified=" ";
                        try {
                            // Drops any text before the first "[" so only the JSON array is
                            // parsed. If there is no "[", indexOf gives -1, substring throws, and
                            // the catch below turns the result into "fail".
                            response = response.substring(response.indexOf("["));
                            JSONArray jsonArray = new JSONArray(response);
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            status = jsonObject.getString("status");
                            purchserSignatureToken= jsonObject.getString("purchaserToken");//Use this value to somehow or other verify the user
                            // Despite its name, this holds the purchase's original JSON, and that
                            // JSON is what saveSubscriptionState stores.
                            currentTimeInMillisWhenVerified = purchaseReservedName.getOriginalJson();
                        } catch (Exception e) {
                            // This also resets a "success" read before a later getString threw, so
                            // a partly parsed reply never counts as success.
                            status = "fail";
                            currentTimeInMillisWhenVerified = " ";
                        }


                        // The local purchase check can overrule a server "success". Both this
                        // check and the server must agree for the service to be reactivated.
                        if(!isPurchaseValid(MainActivity2.this,purchaseReservedName)){
                            status="fail";
                        }

                        // Besides "success", the purchaserToken returned must equal the
                        // responseData passed in by the caller. A correct status with a different
                        // token still takes the failure branch.
                        if (status.equals("success")&& purchserSignatureToken.equals(responseDataReservedSub) ) {

                            setSubscriptionActive(MainActivity2.this, requestSubConstReservedName, true);
                            // Read after setSubscriptionActive so the check below sees the
                            // preferences as they stand after that call.
                            cachePrefs         = getSharedPreferences("myCurrentSubscriptions", Context.MODE_PRIVATE);

                            // When price is 1 and the cached flag for this service is already
                            // true, the save and the toast are skipped, so a service already
                            // recorded as on is not announced again.
                            if(!(priceReservedName==1&&cachePrefs.getBoolean(requestSubConstReservedName, false))){
                                setServiceSubscription(requestSubConstReservedName, "1", true, currentTimeInMillisWhenVerified, null);

                                String service = "";
                                // A constant not listed here leaves the service title empty, and
                                // the toast still shows.
                                switch(requestSubConstReservedName) {
                                    case "pinmeattop":
                                        service = MainActivity2.this.getResources().getString(R.string.pinMeServiceTitle);
                                        break;
                                    case "hidemefromthelist":
                                        service = MainActivity2.this.getResources().getString(R.string.hideMeServiceTitle);
                                        break;
                                    case "displaycountries":
                                        service = MainActivity2.this.getResources().getString(R.string.displayCountriesServiceTitle);
                                        break;
                                    case "notifywhenonline":
                                        service = MainActivity2.this.getResources().getString(R.string.notifyServiceTitle);
                                        break;
                                    case "searchinalllist":
                                        service = MainActivity2.this.getResources().getString(R.string.searchAllListServiceTitle);
                                        break;
                                    case "noads":
                                        service = MainActivity2.this.getResources().getString(R.string.noAdsServiceTitle);
                                        break;
                                }
                                Toast.makeText(MainActivity2.this, getString(R.string.reactivateService) + " " + service, Toast.LENGTH_LONG).show();
                            }

                        }else{
                            setSubscriptionActive(MainActivity2.this, requestSubConstReservedName, false);
                            showSubscriptionPrompt(requestSubConstReservedName, priceReservedName);
                        }

                    } else {
                        setSubscriptionActive(MainActivity2.this, requestSubConstReservedName, false);
                        showSubscriptionPrompt(requestSubConstReservedName, priceReservedName);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) { }
            }) {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("myResponseData", purchaseReservedName.getOriginalJson());
                    params.put("mySignature", purchaseReservedName.getSignature());
                    params.put("email", userEmail);
                    return params;
                }
            };
            verifyPurchaseRequest.setRetryPolicy(new DefaultRetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1.0F));
            verifyPurchaseRequest.setShouldCache(false);

            queue.add(verifyPurchaseRequest);
        }else {
            setFeatureEnabled(requestSubConst, false);
            showSubscriptionPrompt(requestSubConst, price);
        }
    }

    public static BillingClient getBillingClient(MainActivity2 activity) {
        return activity.billingClient;
    }

    public static TextView getStatusTextView(MainActivity2 activity) {
        return activity.notificationsText;
    }

    public static ProgressDialog getProgressDialog(MainActivity2 activity) {
        return activity.infoDialog;
    }

    public static boolean isPurchaseValid(MainActivity2 activity, Purchase purchase) {
        return activity.isPurchased(purchase);
    }

    public static void hideProgress(MainActivity2 activity) {
        activity.dismissPurchaseDialog();
    }

    public static void hidePurchaseDialog(MainActivity2 activity) {
        activity.dismissPurchaseDialog();
    }

    public static void endPurchaseFlow(MainActivity2 activity) {
        activity.dismissPurchaseDialog();
    }

    public static void hideBillingProgress(MainActivity2 activity) {
        activity.dismissPurchaseDialog();
    }

    public static void dismissProgressDialog(MainActivity2 activity) {
        activity.dismissPurchaseDialog();
    }

    public static void beginPurchaseFlow(MainActivity2 activity) {
        activity.showPurchaseProgress();
    }

    public static void preparePurchase(MainActivity2 activity) {
        activity.dismissCurrentDialog();
    }

    public static void saveSubscription(MainActivity2 activity, String serviceName, String subscriptionStatus, boolean enable, String originalJson, String successMsg) {
        activity.setServiceSubscription(serviceName, subscriptionStatus, enable, originalJson, successMsg);
    }

    public static void sendSubscriptionUpdate(MainActivity2 activity, String serviceName, String subscriptionStatus, boolean enable, String originalJson, String successMsg) {
        activity.setServiceSubscription(serviceName, subscriptionStatus, enable, originalJson, successMsg);
    }

    public static void recordSubscription(MainActivity2 activity, String serviceName, String subscriptionStatus, boolean enable, String originalJson, String successMsg) {
        activity.setServiceSubscription(serviceName, subscriptionStatus, enable, originalJson, successMsg);
    }

    public static void setSubscriptionActive(MainActivity2 activity, String feature, boolean enabled) {
        activity.setFeatureEnabled(feature, enabled);
    }

    /** After cancelSubs answered success: the cancelled product's card shows "not subscribed" again. */
    public static void resetCancelledSubscription(MainActivity2 activity) {
        String cancelled = activity.cancelledProductId;
        if (cancelled.equals(activity.pinMeAtTopProductId)) activity.pinMeAtTopActive = activity.pinAutoRenewing = false;
        if (cancelled.equals(activity.hideFromListProductId)) activity.hideFromListActive = activity.hideFromListVerified = false;
        if (cancelled.equals(activity.noAdsProductId)) activity.noAdsActive = activity.noAdsRenewing = false;
        if (cancelled.equals(activity.displayCountriesProductId)) displayCountriesActive = activity.displayCountriesActive2 = false;
        if (cancelled.equals(activity.notifyWhenOnlineProductId)) activity.notifyWhenOnlineActive = activity.notifyWhenOnlineRenewing = false;
        if (cancelled.equals(activity.searchAllListsProductId)) activity.searchAllListsActive = activity.searchAutoRenewing = false;
    }

    public static void cancelSubscriptionDialogConfirmation(MainActivity2 activity, String productId, String purchaseToken) {
        activity.confirmCancelSubscription(productId, purchaseToken);
    }

    public static void onNoSubscriptionsFound(MainActivity2 activity) {
        activity.clearLocalSubscriptions();
    }

    public static void updateLocationDisplay(MainActivity2 activity) {
        activity.saveLocation();
    }

    public static void grantDailyOffer(MainActivity2 activity, int offerType, String purchaseData, String successMessage) {
        activity.sendDailyOffer(offerType, purchaseData, successMessage);
    }

    public static void updateSubscription(MainActivity2 activity, Purchase purchase1, Purchase purchase2, String requestSubConst, String responseData) {
        activity.getAllSubscriptionsAndProcess(purchase1, purchase2, requestSubConst, responseData);
    }

    public static void updateGroupSubscription(MainActivity2 activity, Purchase p1, Purchase p2, int code, String productId, String token) {
        activity.verifySubscription(p1, p2, code, productId, token);
    }

    public static void processSubscriptionResult(MainActivity2 activity, Purchase purchase1, Purchase purchase2, int price, String requestSubConst, String responseData) {
        activity.verifySubscription2(purchase1, purchase2, price, requestSubConst, responseData);
    }
}

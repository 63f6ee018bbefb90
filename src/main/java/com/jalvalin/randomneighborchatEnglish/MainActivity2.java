package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AlertHelper;
import unnamed.AppUtils;
import unnamed.BadgeHelper;
import unnamed.BasePagerAdapter;
import unnamed.BillingStateCallback;
import unnamed.JsonArray;
import unnamed.JsonObject;
import unnamed.ListObserver;
import unnamed.NetworkError;
import unnamed.NetworkRequest;
import unnamed.NetworkSingleton;
import unnamed.PostStringRequest;
import unnamed.PurchasesUpdateCallback;
import unnamed.RequestQueue;
import unnamed.Response;
import unnamed.RetryPolicy;
import unnamed.RoomPopup;
import unnamed.UiBlocker;

public class MainActivity2 extends AppCompatActivity {

    /**
     * fragments and pageTitles are parallel lists: index i in one matches index i in the other.
     * addFragment is the only place that appends, and it adds to both, so the lists stay the same
     * length.
     */
    public class FragmentTabsAdapter extends BasePagerAdapter {
        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> pageTitles = new ArrayList<>();

        public FragmentTabsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager, 1);
        }

        @Override
        public Fragment getItem(int position) {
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
    public static int lastScreenType;
    public static InterstitialAd mInterstitialAd;
    public static boolean isLoggedIn;
    /**
     * The two request codes have different values, so a result can be matched to the screen that
     * started it.
     */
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
    public RoomPopup connection;
    public TextView subTitleTextView;
    public Context context;
    public BillingClient billingClient;
    public TabLayout tabLayout;
    public FusedLocationProviderClient fusedLocationProviderClient;
    public FragmentTabsAdapter mTabsAdapter;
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
     */
    public String lastSearchText = "";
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
    public boolean displayCountriesActive = false;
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
    public String hideFromListProductId = "";
    public String noAdsProductId = "";
    public String pinnedProductId = "";
    public String noAdsSelectedSku = "";
    public String hideFromListSelectedSku = "";
    public String lessThanOneBoostUserText = "";
    public String createGroupPurchaseToken = "";
    public String pendingAction2 = "";
    public String countryName3 = "";
    public String displayCountriesOrderId = "";
    public String displayCountriesProductId = "";
    public String displayCountriesPurchaseToken = "";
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

    public final String[] inAppProducts = {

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
            UiBlocker.lock(MainActivity2.this);
            String MyContext = AppUtils.getUnreadMessagesCount(getApplicationContext());
            // Tab index 3 must exist and carry a TextView as its custom view, or this line throws.
            TextView textViewTabMessages = (TextView) tabLayout.getTabAt(3).getCustomView();
            textViewTabMessages.setText(MyContext);
            // The count arrives as a string. Exactly "0" switches to the open-envelope icon and
            // clears the launcher badge. Any other value is parsed as an int for the badge, so it
            // must be numeric.
            if (MyContext.equals("0")) {
                textViewTabMessages.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.openenvelope, 0, 0);
                BadgeHelper.removeCount(context);
            } else {
                textViewTabMessages.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.newmessageicon, 0, 0);
                BadgeHelper.applyCount(context, Integer.parseInt(MyContext));
            }
            UiBlocker.unlock();
        }
    };
    public AlertHelper ah = new AlertHelper();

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
            NetworkRequest<String> stringRequest = new PostStringRequest(1, "https://backend.example/gcm_server_php/verifySub_new.php",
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
                                    JsonArray array2 = new JsonArray(response);
                                    JsonObject object2 = array2.getObject(0);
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
                                NetworkRequest<String> stringRequest = new PostStringRequest(1, "https://backend.example/gcm_server_php/user_getUserRoomsCount.php",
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
                                    public void onErrorResponse(NetworkError error) {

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
                public void onErrorResponse(NetworkError error) {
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
            stringRequest.setRetryPolicy(new RetryPolicy(GCMIntentService.REQUEST_TIMEOUT, 1, 1.0f));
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
                .setListener(new PurchasesUpdateCallback() {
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
            billingClient.startConnection(new BillingStateCallback() {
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
        NetworkRequest<String> stringRequest = new PostStringRequest(1, "https://backend.example/gcm_server_php/get_all_subscriptions.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Mode 0 is Context.MODE_PRIVATE.
                        SharedPreferences.Editor subscrEditor = getSharedPreferences("myCurrentSubscriptions", 0).edit();
                        JsonObject object = null;
                        // If any key is missing or the body is not JSON, the puts already made on
                        // subscrEditor are never applied. The catch then writes all six flags as
                        // false on a fresh editor.
                        try {
                            object = new JsonObject(response);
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
            public void onErrorResponse(NetworkError error) {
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
        refreshScreen();
    }
}

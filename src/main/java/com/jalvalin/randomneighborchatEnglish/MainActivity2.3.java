package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.location.FusedLocationProviderClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import unnamed.AppUtils;
import unnamed.AvatarSpinnerAdapter;
import unnamed.NetworkSingleton;
import unnamed.b30;
import unnamed.cm;
import unnamed.cr;
import unnamed.f91;
import unnamed.ij1;
import unnamed.mc1;
import unnamed.ob;
import unnamed.pc0;
import unnamed.s21;
import unnamed.t31;
import unnamed.tq1;
import unnamed.u91;
import unnamed.w50;
import unnamed.yt;

/**
 * Screen that hosts the chat tabs, dialogs and purchase prompts. The static fields hold the
 * signed-in user's profile, so other classes can read it without a reference to this activity.
 */
public class MainActivity2 extends AppCompatActivity
{
    /**
     * Static fields outlive this activity instance, so they are shared by every instance and by
     * the request builders below.
     */
    public static String userEmail;
    public static String userName;
    public static String userGender;
    public static String userAge;
    public static String regId2;
    public static String dailyOffersTitleText;
    public static String latitude2;
    public static String avatarId;
    public static String rank2;
    public static String activityLevel2;
    public static String deviceId2;
    public static InterstitialAd interstitialAd;
    public String email;
    public String lastSku;
    public String gender;
    public String age;
    public String regId;
    public String longitude;
    public String latitude;
    public String avatar;
    public String rank;
    public String activityLevel;
    public String deviceId;
    public String roomId;
    public String roomName;
    public String roomIcon;
    public String roomMembers;
    public String lastOrderId;
    public String roomName2;
    public String roomMemberList;
    public String postId;
    public String postOwner;
    public String postDesc;
    public String postType;
    public String postName;
    public String genderCode;
    public SharedPreferences appPrefs;
    public u91 connection;
    public FusedLocationProviderClient locationClient;
    public FragmentTabsAdapter connectionHelper;
    public SharedPreferences preferences;
    public SharedPreferences cachePrefs;
    public Spinner spinner;
    public ProgressDialog loadingDialog;
    public ProgressDialog chatProgressDialog;
    public boolean billingConnected = false;
    /**
     * Holds the product id chosen in the purchase dialogs. An empty string means no choice has
     * been made.
     */
    public String lastSearchText = "";
    public boolean purchased = false;
    public boolean purchasedRecurrenceUser = false;
    public boolean hasSubscription = false;
    public boolean chatPaused = false;
    public boolean adsLoaded = false;
    public String displayCountriesProductId = "";
    public String notifySelectedSku = "";
    public String searchAllListsProductId = "";
    public String searchAllListsPurchaseToken = "";
    public String searchWeeklySku = "";
    public String searchMonthlySku = "";
    public String selectedSearchSku = "";
    public String createGroupProductId = "";
    public String createGroupPurchaseToken = "";
    public String hideFromListOrderId = "";
    public String keyString = "";
    /**
     * Used as both the width and the height of the avatar image target, so the bitmap is requested
     * at 100 by 100.
     */
    public int avatarSize = 100;
    public int appVersionCode = 0;

    /**
     * Fragments and titles live in two parallel lists, and index i of one belongs to index i of
     * the other. addFragment is the only place that adds to them, which keeps the two lists the
     * same length.
     */
    public class FragmentTabsAdapter extends b30
    {
        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> pageTitles = new ArrayList<>();

        public FragmentTabsAdapter(FragmentManager fm)
        {
            super(fm, 1);
        }

        @Override
        public Fragment a(int position)
        {
            // position must be between 0 and getCount() - 1, or the list throws
            // IndexOutOfBoundsException.
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title)
        {
            fragments.add(fragment);
            pageTitles.add(title);
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return pageTitles.get(position);
        }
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
     * "name" extra carries lastSku. The keys must match the strings the receiving activity reads.
     */
    public final void openChatActivity()
    {
        Intent intent = new Intent(this ,ChatActivityFragment.class) ;
        intent.putExtra("regid", regId);
        intent.putExtra("name", lastSku);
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
        mc1 postStringRequest=new mc1(1, "https://backend.example/gcm_server_php/AddDailyOfferMod.php",
                new t31.b<String>()
                {
                    @Override
                    public void a(String s)
                    {
                        try
                        {
                            pc0 jsonObject = new pc0(s);
                            // Only a qstatus of exactly "success" counts. Any other value shows
                            // the retry message, and so does a missing key or a body that cannot
                            // be parsed, through the catch below.
                            if (jsonObject.g("addDailyOffer").i("qstatus").equals("success"))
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
                }, new t31.a()
        {
            @Override
            public void a(tq1 volleyError)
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
            public Map<String,String> t()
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

        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().a(postStringRequest);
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
                                            MainChatListFragment.userLatitude=latitude2;
                                            MainChatListFragment.userLongitude=dailyOffersTitleText;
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
     * avatarId must be a decimal index within AppUtils.AVATARS. Integer.parseInt throws
     * NumberFormatException when it is null or not numeric, before the spinner is shown.
     */
    public final void setupAvatarSpinner()
    {
        spinner = (Spinner) findViewById(R.id.spinnerAvatar2);

        AvatarSpinnerAdapter customAdapter = new AvatarSpinnerAdapter(this,AppUtils.AVATARS);
        spinner.setAdapter(customAdapter);

        spinner.setSelection(Integer.parseInt(avatarId));

        spinner.setVisibility(View.VISIBLE);
        // performClick opens the dropdown at once, so the user picks straight away.
        spinner.performClick();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The position is stored as a decimal string, so position 3 becomes "3". The same
                // string is parsed back for the avatar URL and sent as the "avatar" parameter.
                avatarId=position+"";

                SharedPreferences preferences = getSharedPreferences("myPref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("avatar", avatarId);
                // apply() writes the preference in the background. The in-memory avatarId is
                // already updated for the code below.
                editor.apply();
                getSpinner(MainActivity2.this).setVisibility(View.GONE);

                // Show the chosen avatar in the action bar
                w50.u(MainActivity2.this)
                        .j()
                        .B0(AppUtils.getAvatarUrl(MainActivity2.this,Integer.parseInt(avatarId)))
                        .a(s21.n0())
                        .a(s21.p0())
                        .a(s21.u0(true))
                        .a(s21.r0(cr.a_4))
                        .v0(new cm<Bitmap>(avatarSize,avatarSize) {
                            @Override
                            public void h(Drawable placeholder) {
                            }

                            @Override
                            public void e(Bitmap resource, ij1<? super Bitmap> transition) {
                                if (resource != null) {

                                    Drawable d = new BitmapDrawable(getResources(), resource);
                                    MainActivity2.this.M().w(d);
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
                mc1 postStringRequest=new mc1(1, "https://backend.example/gcm_server_php/updateInfoWithDeviceIDModN.php",
                        new t31.b<String>()
                        {
                            @Override
                            public void a(String s)
                            {
                            }
                        }, new t31.a()
                {
                    @Override
                    public void a(tq1 volleyError)
                    {
                    }
                })
                {
                    @Override
                    public Map<String,String> t()
                    {
                        // Every value comes from the static fields at the moment this map is
                        // built, so whatever they hold then is what gets sent.
                        Map<String, String> params = new HashMap<>();
                        params.put("regId", regId2);
                        params.put("name", userName);
                        params.put("email", userEmail);
                        params.put("gender", userGender);
                        params.put("age", userAge);
                        params.put("LocLong", dailyOffersTitleText);
                        params.put("LocLat", latitude2);
                        params.put("avatar", avatarId);
                        params.put("sub_status", subStatus);
                        params.put("deviceID", deviceId2);

                        return params;
                    }
                };

                NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().a(postStringRequest);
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
                startPurchaseProgress(MainActivity2.this);
                try
                {
                    List<String> skuList = new ArrayList<>();
                    skuList.add(lastSearchText);

                    SkuDetailsParams.Builder params= SkuDetailsParams.newBuilder();
                    // "inapp" asks the billing library for one-time products, not subscriptions.
                    params.setSkusList(skuList).setType("inapp");

                    getBillingClient(MainActivity2.this).querySkuDetailsAsync(params.build(), new f91()
                    {
                        @Override
                        public void a(BillingResult billingResult, List<SkuDetails> skuDetailsList)
                        {
                            // The flow launches only when the response code is 0 and exactly one
                            // SkuDetails comes back for the single id requested. An empty list, a
                            // null list or extra entries launch nothing.
                            if(billingResult.getResponseCode() == 0 && skuDetailsList != null && skuDetailsList.size() == 1)
                            {
                                SkuDetails skuDetails=skuDetailsList.get(0);
                                ob.a flowParamsBuilder = ob.e()
                                        .b(skuDetails);
                                getBillingClient(MainActivity2.this).launchBillingFlow(MainActivity2.this, flowParamsBuilder.a());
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
                startPurchaseProgress(MainActivity2.this);
                try
                {
                    List<String> skuList = new ArrayList<>();
                    skuList.add(lastSearchText);

                    SkuDetailsParams.Builder params=SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType("inapp");

                    getBillingClient(MainActivity2.this).querySkuDetailsAsync(params.build(), new f91()
                    {
                        @Override
                        public void a(BillingResult billingResult, List<SkuDetails> skuDetailsList)
                        {
                            if(billingResult.getResponseCode() == 0 && skuDetailsList != null && skuDetailsList.size() == 1)
                            {
                                SkuDetails skuDetails=skuDetailsList.get(0);
                                ob.a flowParamsBuilder = ob.e().b(skuDetails);
                                getBillingClient(MainActivity2.this).launchBillingFlow(MainActivity2.this, flowParamsBuilder.a());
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
        intent.putExtra("roomid", lastOrderId);
        intent.putExtra("roomname", roomName2);
        intent.putExtra("roommembers", roomMemberList);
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
        connection.e("connect", new yt.a()
        {
            @Override
            public void a(Object... args)
            {
                pc0 data = new pc0();
                try
                {
                    data.E("emailAdr",userEmail);
                    MainActivity2.getConnection(MainActivity2.this).a("goOnLine", data.toString());
                }
                catch(Exception e)
                {

                }
            }
        });

        if (!connection.A())
        {
            connection .z();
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
}

package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import unnamed.AppUtils;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageStrategy;
import unnamed.ImageTarget;
import unnamed.ImageTransition;
import unnamed.NetworkSingleton;
import unnamed.PostStringRequest;
import unnamed.PurchaseFlowParams;
import unnamed.RequestCallbacks;
import unnamed.RequestError;
import unnamed.SkuDetailsListener;

public class MainActivity2 extends AppCompatActivity {
    /**
     * Static, so shared by every instance of this activity. userEmail is posted to the server as
     * the user key. avatarId must hold a decimal int for the avatar lookup.
     */
    public static String userEmail,avatarId;
    public static boolean displayCountriesActive;
    //onReq request code
    public static int createRoomRequestCode=6985, createPostRequestCode=6935;
    public String roomId;
    public String age,roomName;
    public String ageText;
    //prefs
    public SharedPreferences appPreferences;
    public SharedPreferences preferences;
    public ProgressDialog progressDialog;
    public ProgressDialog loadingDialog;
    public Context appContext;
    /**
     * billing
     */
    public BillingClient billingClient;
    public AlertDialog alertDialog;
    public String lastSearchText = "";
    public boolean isNoAdsPurchased = false;
    public boolean billingReady = false;
    public boolean adsLoaded = false;
    public boolean billingReady2 = false;
    public boolean noAdsActive = false;
    public boolean billingConnected = false;
    public boolean displayCountriesActive2 = false;
    public boolean chatPaused=false;
    public String genderCode="";
    public String pendingOrderId="";
    public String hideMeWeeklySku= "";
    public String hideFromListOrderId="";
    /**
     * "" means no current display-countries product. launchSubscriptionFlow treats empty as unset
     * and resets it to "" after each purchase attempt.
     */
    public String displayCountriesProductId="";
    /**
     * serviceTitleB and monthlySku hold the skus behind dialog items 0 and 1.
     */
    public String serviceTitleB="";
    public String monthlySku="";
    /**
     * The sku picked in the plan dialog; "" means no pick yet, which falls back to serviceTitleB.
     */
    public String displayCountriesOrderId="";
    public String searchAllListsProductId="";
    //create room id constants
    public String createRoomWeeklySku="";
    public String createRoomMonthlySku="";
    public String createRoomSelectedSku="";
    /**
     * Requested width and height in pixels of the loaded avatar bitmap, 100 by default.
     */
    public int avatarSize=100;

    //show my profile picture, falling back to my avatar
    public final void loadProfilePicture(){
         // "N/A" is the stored default and means no picture was saved; in that case the avatar
         // selected by avatarId is used.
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
                          ImageLoader
                        .with(getApplicationContext())
                        .asBitmap()
                        .loadFile(imgFile)
                        .apply(ImageOptions.centerCropTransform())
                        .apply(ImageOptions.circleCropTransform())
                        .apply(ImageOptions.skipMemoryCacheOf(true))
                        .apply(ImageOptions.diskCacheStrategyOf(ImageStrategy.ALL))
                        .into(new ImageTarget<Bitmap>(avatarSize, avatarSize) {
                            @Override
                            public void onResourceReady(Bitmap resource, ImageTransition<? super Bitmap> transition) {
                                // Only a non-null bitmap is wrapped; with null, the current
                                // picture stays.
                                if (resource != null) {
                                    M().w(new BitmapDrawable(getResources(), resource));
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
                // avatarId must parse as an int, because a NumberFormatException in this catch
                // block is not caught.
                ImageLoader
                        .with(getApplicationContext())
                        .asBitmap()
                        .loadDrawable(AppUtils.getDrawable(getApplicationContext(), Integer.parseInt(avatarId)))
                        .apply(ImageOptions.centerCropTransform())
                        .apply(ImageOptions.circleCropTransform())
                        .apply(ImageOptions.skipMemoryCacheOf(true))
                        .apply(ImageOptions.diskCacheStrategyOf(ImageStrategy.ALL))
                        .into(new ImageTarget<Bitmap>(avatarSize, avatarSize) {
                            @Override
                            public void onResourceReady(Bitmap resource, ImageTransition<? super Bitmap> transition) {
                                if (resource != null) {
                                    M().w(new BitmapDrawable(getResources(), resource));
                                }
                            }

                            @Override
                            public void onLoadCleared(Drawable d) {

                            }
                        });
            }
        }else{
            // Here a null or non-numeric avatarId is swallowed, and no picture is set.
            try{
                ImageLoader
                        .with(getApplicationContext())
                        .asBitmap()
                        .loadDrawable(AppUtils.getDrawable(getApplicationContext(), Integer.parseInt(avatarId)))
                        .apply(ImageOptions.centerCropTransform())
                        .apply(ImageOptions.circleCropTransform())
                        .apply(ImageOptions.skipMemoryCacheOf(true))
                        .apply(ImageOptions.diskCacheStrategyOf(ImageStrategy.ALL))
                        .into(new ImageTarget<Bitmap>(avatarSize, avatarSize) {
                            @Override
                            public void onResourceReady(Bitmap resource, ImageTransition<? super Bitmap> transition) {
                                if (resource != null) {
                                    M().w(new BitmapDrawable(getResources(), resource));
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
            updateServiceSubscription(key, "0", false, "NoJson",null);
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
                                    subscribePinMeAtTop(MainActivity2.this);
                                    break;
                                case "hidemefromthelist":
                                    subscribeHideMe(MainActivity2.this);
                                    break;
                                case "noads":
                                    subscribeNoAds(MainActivity2.this);
                                    break;
                                case "notifywhenonline":
                                    subscribeNotifyWhenOnline(MainActivity2.this);
                                    break;
                                case "displaycountries":
                                    subscribeDisplayCountries(MainActivity2.this);
                                    break;
                                case "searchinalllist":
                                    subscribeSearchAllLists(MainActivity2.this);
                                    break;
                            }
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel records the key as requested but not subscribed.
                            recordSubscriptionRequest(MainActivity2.this, key, "0", false, "NoJson",null);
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
            PostStringRequest stringRequest = new PostStringRequest(1, "https://server.example/gcm_server_php/user_getUserRoomsCount.php",
                    new RequestCallbacks.SuccessListener<String>() {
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
                                                    NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new PostStringRequest(1, "https://server.example/gcm_server_php/deleteUserRooms.php",
                                                            new RequestCallbacks.SuccessListener<String>() {
                                                                @Override
                                                                public void onResponse(String response) {
                                                                }
                                                            }, new RequestCallbacks.ErrorListener() {
                                                        @Override
                                                        public void onError(RequestError error) {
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
                                                                    .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + 5);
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
                    }, new RequestCallbacks.ErrorListener() {
                @Override
                public void onError(RequestError error) {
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
                PostStringRequest stringRequest = new PostStringRequest(1, "https://server.example/gcm_server_php/user_getUserRoomsCount.php",
                        new RequestCallbacks.SuccessListener<String>() {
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
                                                        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new PostStringRequest(1, "https://server.example/gcm_server_php/deleteUserRooms.php",
                                                                new RequestCallbacks.SuccessListener<String>() {
                                                                    @Override
                                                                    public void onResponse(String response) {
                                                                    }
                                                                }, new RequestCallbacks.ErrorListener() {
                                                            @Override
                                                            public void onError(RequestError error) {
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
                                                                        .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + 5);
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
                        }, new RequestCallbacks.ErrorListener() {
                    @Override
                    public void onError(RequestError error) {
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

                            prepareBillingLaunch(MainActivity2.this);
                            try {
                                List<String> skuList = new ArrayList<String>();
                                skuList.add(displayCountriesOrderId);
                                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                // "subs" asks the store for subscription products, which matches
                                // the feature check at the start.
                                params.setSkusList(skuList).setType("subs");
                                getBillingClient(MainActivity2.this).querySkuDetailsAsync(params.build(),
                                        new SkuDetailsListener() {
                                            @Override
                                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                                             List<SkuDetails> skuDetailsList) {

                                                // Process the result.
                                                if (billingResult.getResponseCode() == 0
                                                        && skuDetailsList != null && skuDetailsList.size()==1) {
                                                  SkuDetails skuDetails= skuDetailsList.get(0);
                                                    PurchaseFlowParams.Builder billingFlowParams = PurchaseFlowParams.newBuilder()
                                                            .setSkuDetails(skuDetails);

                                                    getBillingClient(MainActivity2.this).launchBillingFlow(MainActivity2.this, billingFlowParams.build());
                                                }
                                            }
                                        });

                            } catch (Exception e) {
                                try {
                                    resetPurchaseState(MainActivity2.this);
                                    showErrorMessage(getResources()
                                            .getString(R.string.Iab_errorLaunchingPurchaseFlow));
                                } catch (Exception ignored) {
                                    resetPurchaseState(MainActivity2.this);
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
                            recordSubscriptionRequest(MainActivity2.this, "displaycountries", "0", false, "NoJson", null);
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
}

package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import unnamed.FlowParams;
import unnamed.NetworkError;
import unnamed.NetworkSingleton;
import unnamed.PostStringRequest;
import unnamed.Response;
import unnamed.SkuDetailsCallback;

/**
 * Activity that offers the paid subscriptions (hide me from the list, no ads, create a group,
 * notify when online) and leaves non-persistent rooms. Each dialog keeps its state in the public
 * SKU fields below and clears them once Continue is pressed.
 */
public class MainActivity2 extends AppCompatActivity  {
    public String email;
    public String umail;
    public static String userEmail;
    public static String regId2;
    public ProgressDialog infoDialog, syncDialog;
    public SharedPreferences preferences;
    public SharedPreferences appPrefs;
    public SharedPreferences.Editor locPermissionEditor;
    public SharedPreferences cachePrefs;
    public Purchase activePurchase;

    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell a CreateRoom
     * result from a CreatePost result. They must stay distinct.
     */
    public static int createRoomRequestCode = 6985;
    public static int createPostRequestCode = 6935;

    public boolean hideFromListActive=false;
    public boolean billingReady=false ;
    public boolean adsLoaded = false;
    public boolean billingReady2=false ;
    public boolean hideFromListAutoRenewing=false, billingConnected=false;
    public boolean displayCountriesActive2=false;
    public boolean notificationShown=false;
    public boolean chatActive=false;

    public String hideFromListProductId = "";
    public String hideMeWeeklySku = "";
    public String hideFromListOrderId = "";
    public String hideMeSelectedSku = "";

    public String noAdsProductId = "";
    public String noAdsStatusText = "";
    public String hideFromListStatusText = "";
    public String noAdsSelectedSku = "";

    public String notifyWhenOnlineProductId = "";
    public String notifyWeeklySku = "";
    public String notifyMonthlySku = "";
    public String notifySelectedSku = "";

    public String createGroupProductId = "";
    public String createRoomWeeklySku = "";
    public String createRoomMonthlySku = "";
    public String createRoomSelectedSku = "";

    public BillingClient billingClient;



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

                if (hideFromListActive && hideFromListAutoRenewing) {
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
                    id = (hideFromListAutoRenewing) ? R.string.subscription_update_prompt : R.string.subscription_resignup_prompt;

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
                                            getBillingClient(MainActivity2.this).i(params.build(), new SkuDetailsCallback() {
                                                @Override
                                                public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                                                    // The purchase flow is launched only on an OK
                                                    // response with exactly one SkuDetails. Any other
                                                    // result ends here with no message shown.
                                                    if (result.getResponseCode() == 0) {
                                                        if (skuDetailsList != null && skuDetailsList.size() == 1) {
                                                            SkuDetails skuDetails = skuDetailsList.get(0);

                                                            FlowParams.Builder billingFlowParams = FlowParams.newBuilder().setSkuDetails(skuDetails);
                                                            getBillingClient(MainActivity2.this).f(MainActivity2.this, billingFlowParams.build());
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
            // An adsLoaded value of true is treated as an existing no-ads subscription and only
            // shows the toast.
            if (adsLoaded) {
                Toast.makeText(MainActivity2.this, R.string.alreadySubscribed, Toast.LENGTH_SHORT).show();


            } else {
                final CharSequence SUBS_PROMPT_CHOICES[];

                if (adsLoaded && displayCountriesActive2) {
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

                // The title uses the period prompt unless adsLoaded is set.
                if (adsLoaded)
                    id = displayCountriesActive2 ? R.string.subscription_update_prompt : R.string.subscription_resignup_prompt;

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
                                            getBillingClient(MainActivity2.this).i(params.build(), new SkuDetailsCallback() {
                                                @Override
                                                public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                                                    // Only an OK response with exactly one SkuDetails
                                                    // launches the purchase screen.
                                                    if (result.getResponseCode() == 0) {
                                                        if (skuDetailsList != null && skuDetailsList.size() == 1) {
                                                            SkuDetails skuDetails = skuDetailsList.get(0);

                                                            FlowParams.Builder billingFlowParams = FlowParams.newBuilder().setSkuDetails(skuDetails);
                                                            getBillingClient(MainActivity2.this).f(MainActivity2.this, billingFlowParams.build());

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
                    if (billingReady2 && chatActive) {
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
                        id = chatActive ? R.string.subscription_update_prompt : R.string.subscription_resignup_prompt;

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

                                                getBillingClient(MainActivity2.this).i(params.build(), new SkuDetailsCallback() {
                                                    @Override
                                                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                                                        // Only an OK response with exactly one SkuDetails
                                                        // starts the purchase screen.
                                                        if (result.getResponseCode() == 0) {
                                                            if (skuDetailsList != null && skuDetailsList.size() == 1) {
                                                                SkuDetails skuDetails = skuDetailsList.get(0);

                                                                FlowParams.Builder billingFlowParams = FlowParams.newBuilder().setSkuDetails(skuDetails);
                                                                getBillingClient(MainActivity2.this).f(MainActivity2.this, billingFlowParams.build());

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
                                            NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new PostStringRequest(1, "https://ar.chat-backend.example/gcm_server_php/deleteUserRooms.php",
                                                    new Response.Listener<String>() {
                                                        @Override
                                                        public void onResponse(String regId) {

                                                        }
                                                    }, new Response.ErrorListener()  {
                                                @Override
                                                public void onErrorResponse(NetworkError error) {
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
          if (billingReady){
              Toast.makeText(MainActivity2.this, R.string.alreadySubscribed, Toast.LENGTH_SHORT).show();
          } else {
              final CharSequence SUBS_PROMPT_CHOICES[];
              if (billingReady && notificationShown) {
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

              // The title uses the period prompt unless billingReady is set.
              if (billingReady)
                  id = notificationShown ? R.string.subscription_update_prompt : R.string.subscription_resignup_prompt;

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
                                          getBillingClient(MainActivity2.this).i(params.build(), new SkuDetailsCallback() {
                                              @Override
                                              public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                                                  // Only an OK response with exactly one SkuDetails
                                                  // launches the purchase screen.
                                                  if (result.getResponseCode() == 0) {
                                                      if (skuDetailsList != null && skuDetailsList.size() == 1) {
                                                          SkuDetails skuDetails = skuDetailsList.get(0);

                                                          FlowParams.Builder billingFlowParams = FlowParams.newBuilder().setSkuDetails(skuDetails);
                                                          getBillingClient(MainActivity2.this).f(MainActivity2.this, billingFlowParams.build());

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
                    NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new PostStringRequest(1, "https://ar.chat-backend.example/gcm_server_php/int_leaving_room.php",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String regId) {
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(NetworkError error) {
                        }
                    }) {
                        @Override
                        public Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            // regId2 and userEmail are static and read when the request is sent,
                            // so their values at that moment are what get posted.
                            params.put("regId", regId2);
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


}

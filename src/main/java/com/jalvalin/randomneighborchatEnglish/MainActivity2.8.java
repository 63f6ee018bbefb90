package com.jalvalin.randomneighborchatEnglish;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;
import java.util.HashMap;
import java.util.Map;
import unnamed.NetworkSingleton;
import unnamed.PostStringRequest;
import unnamed.t31;
import unnamed.tq1;

/**
 * Activity whose options menu opens the help, policy, sharing, settings and subscription screens.
 * Its onDestroy prunes stored room messages and releases dialogs, billing and receivers. The
 * static global fields are shared by every instance in the process, while the flags and purchase
 * tokens belong to each instance.
 */
public class MainActivity2 extends AppCompatActivity {
    public static String globalName;
    public static String globalTitle;
    public static String globalLabel;
    public static String globalNote;
    /**
     * Static, unlike displayCountriesActive2. The display-countries card treats the service as
     * active only when both are true.
     */
    public static boolean displayCountriesActive;
    public String currentEntry;
    public String responseText;
    public String pendingEntry;
    public ProgressDialog syncDialog;
    public ProgressDialog infoDialog;
    public com.android.billingclient.api.a billingClient;
    public SharedPreferences preferences;
    public ProgressDialog progressDialog;
    public AlertDialog alertDialog;
    public ProgressDialog loadingDialog;
    public ProgressDialog chatProgressDialog;
    public ProgressDialog messagesProgressDialog;
    public String selectedEntry = "";
    public boolean isNoAdsPurchased = false;
    public boolean hideFromListActive = false;
    public boolean billingReady = false;
    public boolean adsLoaded = false;
    public boolean searchAllListsActive = false;
    public boolean chatStarted = false;
    public boolean hideFromListVerified = false;
    public boolean billingConnected = false;
    public boolean displayCountriesActive2 = false;
    public boolean notificationShown = false;
    public boolean chatPaused = false;
    public String countryCode = "";
    public String genderCode = "";
    /**
     * Product id and purchase token pairs, one pair per service. Both go to
     * cancelSubscriptionDialogConfirmation, and the token is also posted as purchaserToken by that
     * service's status check.
     */
    public String hideFromListProductId = "";
    public String hideFromListPurchaseToken = "";
    public String noAdsProductId = "";
    public String noAdsPurchaseToken = "";
    public String displayCountriesProductId = "";
    public String displayCountriesPurchaseToken = "";
    public String notifyWhenOnlineProductId = "";
    public String notifyWhenOnlinePurchaseToken = "";
    public String searchAllListsProductId = "";
    public String searchAllListsPurchaseToken = "";

    /**
     * Shows a long toast on every broadcast it receives. It is unregistered in onDestroy together
     * with the other receivers.
     */
    public final BroadcastReceiver toastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, R.string.youAreUnblockedFromChat, Toast.LENGTH_LONG).show();
        }
    };

    public void onDestroy() {

        super.onDestroy();
        // Release BillingClient resources
        if (billingClient != null) {
            billingClient.c();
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
                final String roomLimit = PreferenceManager.getDefaultSharedPreferences(MainActivity2.this).getString(SettingsActivity.noRoomMessagesPref, "200");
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

            unregisterReceiver(updateReceiver);
            unregisterReceiver(statusReceiver);
            unregisterReceiver(chatReceiver);
            unregisterReceiver(roomReceiver);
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
                // otherwise shows the price button. This card uses isNoAdsPurchased and
                // chatStarted. Its status check posts genderCode as the token and passes
                // genderCode and countryCode on to cancellation.
                if (isNoAdsPurchased && chatStarted) {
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
                            NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().a(new PostStringRequest(1, "https://chat-server.example/gcm_server_php/getExpireDate.php",
                                    new t31.b<String>() {
                                        @Override
                                        public void a(String response) {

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
                                                            MainActivity2.cancelSubscriptionDialogConfirmation(MainActivity2.this, genderCode, countryCode);
                                                        }
                                                    })
                                                    .setNegativeButton(R.string.subkeepitprmpt, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                            builder.create().show();


                                        }
                                    }, new t31.a() {
                                @Override
                                public void a(tq1 error) {
                                    if (syncDialog != null && syncDialog.isShowing())
                                        syncDialog.dismiss();

                                    // On a request error no expiry date is shown, and the user
                                    // goes straight to the cancellation confirmation with the same
                                    // values the positive button would use.
                                    MainActivity2.cancelSubscriptionDialogConfirmation(MainActivity2.this, genderCode, countryCode);

                                }
                            }) {
                                @Override
                                public Map<String, String> t() {
                                    // Returns a new map on each call holding only purchaserToken.
                                    // The value is read from the field when t() runs, not when the
                                    // button listener was set.
                                    Map<String, String> params = new HashMap<>();
                                    params.put("purchaserToken", genderCode);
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
                            MainActivity2.purchasePinMe(MainActivity2.this);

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
                            NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().a(new PostStringRequest(1, "https://chat-server.example/gcm_server_php/getExpireDate.php",
                                    new t31.b<String>() {
                                        @Override
                                        public void a(String response) {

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
                                    }, new t31.a() {
                                @Override
                                public void a(tq1 error) {
                                    if (syncDialog != null && syncDialog.isShowing())
                                        syncDialog.dismiss();

                                    MainActivity2.cancelSubscriptionDialogConfirmation(MainActivity2.this, hideFromListPurchaseToken, hideFromListProductId);


                                }
                            }) {
                                @Override
                                public Map<String, String> t() {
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
                            MainActivity2.purchaseHideMe(MainActivity2.this);
                        }
                    });
                }
                // END HIDE  ME Hide Me section

                //region NO ADS SERVICE Remove ads section

                final CardView cardView_noads = viewA.findViewById(R.id.cardView_noads);
                final Button image4 = viewA.findViewById(R.id.noadsservicetitle_btn);
                final TextView noadsservicetextview = viewA.findViewById(R.id.noadssubscription_tv);
                final Button cardView_noads_btn1 = viewA.findViewById(R.id.btn_NoAdsCheckStatus);

                // The no-ads card uses billingReady and billingConnected. Its token and id come
                // from the noAds pair.
                if (billingReady && billingConnected) {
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

                            NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().a(new PostStringRequest(1, "https://chat-server.example/gcm_server_php/getExpireDate.php",
                                    new t31.b<String>() {
                                        @Override
                                        public void a(String response) {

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
                                    }, new t31.a() {
                                @Override
                                public void a(tq1 error) {
                                    if (syncDialog != null && syncDialog.isShowing())
                                        syncDialog.dismiss();

                                    MainActivity2.cancelSubscriptionDialogConfirmation(MainActivity2.this, noAdsPurchaseToken, noAdsProductId);

                                }
                            }) {
                                @Override
                                public Map<String, String> t() {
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
                            MainActivity2.purchaseNoAds(MainActivity2.this);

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
                            NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().a(new PostStringRequest(1, "https://chat-server.example/gcm_server_php/getExpireDate.php",
                                    new t31.b<String>() {
                                        @Override
                                        public void a(String response) {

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
                                    }, new t31.a() {
                                @Override
                                public void a(tq1 error) {
                                    if (syncDialog != null && syncDialog.isShowing())
                                        syncDialog.dismiss();

                                    MainActivity2.cancelSubscriptionDialogConfirmation(MainActivity2.this, displayCountriesPurchaseToken, displayCountriesProductId);

                                }
                            }) {
                                @Override
                                public Map<String, String> t() {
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
                            MainActivity2.purchaseDisplayCountries(MainActivity2.this);
                        }
                    });
                }


                // END  DISPLAY COUNTRIES SERVICE Display countries section


                //  REGION notify me when online
                final CardView cardView_notifyme = viewA.findViewById(R.id.cardView_notifyme);
                final ImageView image6 = viewA.findViewById(R.id.notifymeservicetitle_btn);
                final TextView notifymeservicetextview = viewA.findViewById(R.id.notifiywhenonlinesubscription_tv);
                final Button cardView_notifyme_btn1 = viewA.findViewById(R.id.btn_NotifyWhenOnLineCheckStatus);


                // The notify-me card uses adsLoaded and notificationShown together with the
                // notifyWhenOnline pair.
                if (adsLoaded && notificationShown) {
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
                            NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().a(new PostStringRequest(1, "https://chat-server.example/gcm_server_php/getExpireDate.php",
                                    new t31.b<String>() {
                                        @Override
                                        public void a(String response) {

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
                                    }, new t31.a() {
                                @Override
                                public void a(tq1 error) {
                                    if (syncDialog != null && syncDialog.isShowing())
                                        syncDialog.dismiss();

                                    MainActivity2.cancelSubscriptionDialogConfirmation(MainActivity2.this, notifyWhenOnlinePurchaseToken, notifyWhenOnlineProductId);

                                }
                            }) {
                                @Override
                                public Map<String, String> t() {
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
                            MainActivity2.purchaseNotifyMe(MainActivity2.this);
                        }
                    });
                }

                // END  notify me when online

                // REGION SEARCH ALL LISTS

                final CardView cardView_searchall = viewA.findViewById(R.id.cardView_SearchAll);
                final ImageView image7 = viewA.findViewById(R.id.searchallservicetitle_btn);
                final TextView searchallservicetextview = viewA.findViewById(R.id.searchallsubscription_tv);
                final Button cardView_searchall_btn1 = viewA.findViewById(R.id.btn_SearchAllListCheckStatus);


                // The search-all card uses searchAllListsActive and chatPaused together with the
                // searchAllLists pair. Here the text is set before the color, which does not
                // change the result.
                if (searchAllListsActive && chatPaused) {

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
                            NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().a(new PostStringRequest(1, "https://chat-server.example/gcm_server_php/getExpireDate.php",
                                    new t31.b<String>() {
                                        @Override
                                        public void a(String response) {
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
                                    }, new t31.a() {
                                @Override
                                public void a(tq1 error) {
                                    if (syncDialog != null && syncDialog.isShowing())
                                        syncDialog.dismiss();
                                    MainActivity2.cancelSubscriptionDialogConfirmation(MainActivity2.this, searchAllListsPurchaseToken, searchAllListsProductId);
                                }
                            }) {
                                @Override
                                public Map<String, String> t() {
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
                            MainActivity2.purchaseSearchAll(MainActivity2.this);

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

}

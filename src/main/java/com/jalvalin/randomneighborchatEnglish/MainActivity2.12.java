package com.jalvalin.randomneighborchatEnglish;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ConsumeParams;
import unnamed.ConsumeResponseListener;
import unnamed.FragmentPagerAdapter;
import unnamed.NetworkRequest;
import unnamed.NetworkSingleton;
import unnamed.JsonArray;
import unnamed.JsonObject;
import unnamed.Observer;
import unnamed.PostStringRequest;
import unnamed.RequestQueue;
import unnamed.Response;
import unnamed.RetryPolicy;
import unnamed.NetworkError;

public class MainActivity2 extends AppCompatActivity {

    public static String userEmail;
    public static String userName;
    public static boolean displayCountriesActive;
    public CopyOnWriteArrayList<Observer> observers;
    public SharedPreferences appPrefs;
    public SharedPreferences cachePrefs;
    public BillingClient billingClient;
    public Purchase createGroupWeeklyPurchase, createGroupMonthlyPurchase;
    public boolean itemPrivatelyConsumed2=false;
    public boolean itemPurchased2=false;
    public String pendingRequest;
    public String pendingRequestToken;
    public  String hideMeWeeklySku="";
    public  String hideFromListOrderId="";
    public  String displayCountriesPurchaseToken="";
    public  String serviceTitleB="";
    public  String monthlySku="";
    public  String lastSku;
    public  String lastOrderId;
    /**
     * Fixed set of one-time product IDs that handlePurchase consumes rather than verifies as
     * subscriptions.
     */
    final public String[] consumableProductIds = {"ten_bulks_v_one_en", "twenty_bulks_v_one_en", "thirty_bulks_v_one_en", "five_posts_ww_en", "ten_posts_ww_en", "fifteen_posts_ww_en", "daily_offer_one_ww_en", "daily_offer_two_ww_en", "daily_offer_three_ww_en"};
    public SharedPreferences preferences;

    // Asks the server for the user's subscriptions and passes the value stored for requestSubConst on
    public final void getAllSubscriptionsAndProcess(Purchase purchase1,Purchase purchase2,String requestSubConst, String responseData){

        // Copies the parameters so the anonymous listeners below can capture them.
        final Purchase purchase1ReservedName=purchase1;
        final Purchase purchase2ReservedName=purchase2;
        final String responseDataReservedName=responseData;
        final String requestSubConstReservedName=requestSubConst;
        RequestQueue queue=NetworkSingleton.getInstance(getApplicationContext())
                .getRequestQueue();
        PostStringRequest verifyTheCurrentSubscription =new PostStringRequest(1, "https://api.chatbackend.example/gcm_server_php/get_all_subscriptions.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    JsonObject jsonObject       = new JsonObject(response);
                    // A missing key, an unparsable reply and a network error all pass price 0 on,
                    // so the next step cannot tell them apart.
                    int price                   = jsonObject.getInt(requestSubConst);
                    processSubscriptionResult(MainActivity2.this, purchase1ReservedName,purchase2ReservedName,price,requestSubConstReservedName, responseDataReservedName);

                }catch (Exception e){ processSubscriptionResult(MainActivity2.this, purchase1ReservedName, purchase2ReservedName,0,requestSubConstReservedName, responseDataReservedName); }
            }
        }, new Response.ErrorListener() { @Override public void onErrorResponse(NetworkError error) { processSubscriptionResult(MainActivity2.this, purchase1ReservedName, purchase2ReservedName, 0, requestSubConstReservedName, responseDataReservedName);}}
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
        if (Arrays.asList(consumableProductIds).contains(purchase.getSku())) {

            try{

                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        // Response code 0 is the billing library's OK. Any other code forwards
                        // nothing.
                        if (billingResult.getResponseCode() == 0) { forwardPurchase(MainActivity2.this,purchase); }
                    }
                };
                billingClient.consumeAsync(consumeParams, listener);

            }catch(Exception e){ dismissPurchaseDialog();showErrorMessage(getString(R.string.plzRestartTheApp));  }


        } else if (Arrays.asList(subscriptionProductIds).contains(purchase.getSku())) {
            RequestQueue queue=NetworkSingleton.getInstance(getApplicationContext())
                    .getRequestQueue();
            NetworkRequest<String> verifyPurchaseRequest = new PostStringRequest(1, "https://api.chatbackend.example/gcm_server_php/verifySub_new.php", new PurchaseVerificationCallback(MainActivity2.this,purchase), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(NetworkError error) {
                    dismissLoadingDialog(MainActivity2.this);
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
            verifyPurchaseRequest.setRetryPolicy(new RetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1.0F));
            verifyPurchaseRequest.setShouldCache(false);
            queue.add(verifyPurchaseRequest);
        }
    }
    /**
     * fragments and pageTitles are matched by index. Only addFragment keeps them in step, so add
     * pages through it alone.
     */
    public class FragmentTabsAdapter extends FragmentPagerAdapter {
        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> pageTitles = new ArrayList<>();
        public FragmentTabsAdapter(FragmentManager fm) { super(fm, 1); }
        @Override public Fragment getItem(int position) { return fragments.get(position); }
        public void addFragment(Fragment fragment, String title) { fragments.add(fragment); pageTitles.add(title); }
        @Override public int getCount() { return fragments.size(); }
        @Override public CharSequence getPageTitle(int position) { return pageTitles.get(position); }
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
            NetworkRequest<String> verifyPurchaseRequest = new PostStringRequest(1, "https://api.chatbackend.example/gcm_server_php/verifySub_new.php", new Response.Listener<String>() {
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
                            JsonArray jsonArray = new JsonArray(response);
                            JsonObject jsonObject = jsonArray.getJSONObject(0);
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
                                saveSubscriptionState(MainActivity2.this, requestSubConstReservedName, "1", true, currentTimeInMillisWhenVerified, null);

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
                            handleSubscriptionFailure(MainActivity2.this, requestSubConstReservedName, priceReservedName);
                        }

                    } else {
                        setSubscriptionActive(MainActivity2.this, requestSubConstReservedName, false);
                        handleSubscriptionFailure(MainActivity2.this, requestSubConstReservedName, priceReservedName);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(NetworkError error) { }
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
            verifyPurchaseRequest.setRetryPolicy(new RetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1.0F));
            verifyPurchaseRequest.setShouldCache(false);

            queue.add(verifyPurchaseRequest);
        }else {
            setFeatureEnabled(requestSubConst, false);
            showSubscriptionPrompt(requestSubConst, price);
        }
    }

}

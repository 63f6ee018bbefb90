package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.Purchase;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import unnamed.AlertHelper;
import unnamed.ConsumeListener;
import unnamed.ConsumeParams;
import unnamed.JsonArray;
import unnamed.JsonObject;
import unnamed.NetworkError;
import unnamed.NetworkSingleton;
import unnamed.PostStringRequest;
import unnamed.PurchaseRecord;
import unnamed.Response;

/**
 * Holds each paid feature's state as a pair of Purchase fields (monthly and weekly), a has-flag, a
 * SKU string and a purchase token. loadSubscriptions fills these from the server, and
 * verifyPurchase grants one-time items.
 */
public class MainActivity2 extends AppCompatActivity{

    public static String userEmail;
    public Purchase pinAtTopWeeklyPurchase;
    public Purchase pinAtTopMonthlyPurchase;
    public Purchase hideMeWeeklyPurchase;
    public String infoText;
    public Purchase hideMeMonthlyPurchase;
    public Purchase noAdsWeeklyPurchase;
    public Purchase noAdsMonthlyPurchase;
    public Purchase displayCountriesWeeklyPurchase;
    public Purchase displayCountriesMonthlyPurchase;
    public Purchase notifyOnlineWeeklyPurchase;
    public Purchase notifyOnlineMonthlyPurchase;
    public Purchase searchAllListsWeeklyPurchase;
    public Purchase searchAllListsMonthlyPurchase;
    public String labelText;
    /**
     * Starts as null, unlike the other token fields, which start as an empty string. Only the
     * create-group branches ever assign it.
     */
    public String createGroupToken;
    public SharedPreferences preferences;
    public AlertDialog alertDialog;
    public CopyOnWriteArrayList<PurchaseRecord> subscriptionItems;
    public Purchase createGroupMonthlyPurchase;
    public Purchase createGroupWeeklyPurchase;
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
    public String createGroupSku = "";
    public AlertHelper alertHelper = new AlertHelper();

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
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new PostStringRequest(1,"https://ar.chat-service.example/gcm_server_php/get_user_subs_token.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    if(response!=null&&!TextUtils.isEmpty(response)){
                        //Trim string to apply json format
                        String exactJsonResponse=response.substring(response.indexOf("["));
                        JsonArray array = new JsonArray(exactJsonResponse);
                        for(int i=0;i<array.length();i++){
                            // A record missing one of these keys makes getString fail for the
                            // whole response. Records added before it stay in the list, but no
                            // billing calls are made for any of them.
                            JsonObject item = array.getJsonObject(i);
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
                                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(subscription.getPurchaserToken()).build();
                                MainActivity2.getBillingClient(MainActivity2.this).a(params, new ConsumeListener() {
                                    @Override
                                    public void onResult(com.android.billingclient.api.c result) {
                                        MainActivity2 activity = MainActivity2.this;
                                        // When result.a() is 0, the stored JSON and signature must
                                        // also pass isSignedPurchase. Otherwise the record is
                                        // dropped here without touching any feature state.
                                        if(result.a()==0&&!activity.isSignedPurchase(subscription)){
                                            return;
                                        }
                                        // Any other value of result.a() goes to the
                                        // end-of-subscription branch below. That branch doesn't
                                        // check the signature.
                                        if(result.a()==0){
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
                                            NetworkSingleton.getInstance(activity.getApplicationContext()).getRequestQueue().add(new PostStringRequest(1,"https://ar.chat-service.example/gcm_server_php/updatePurchaseTokenEndOfSub.php", new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String response) {
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(NetworkError error) {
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
            public void onErrorResponse(NetworkError error) {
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
        afterSubscriptionRequest();
    }

    /**
     * Sends the purchase's original JSON and signature to the server. A reward is granted only
     * when three things hold: the local signature check passes, the server replies "success", and
     * the server returns this purchase's own token.
     */
    public final void verifyPurchase(Purchase purchase){
        // 1 = POST
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new PostStringRequest(1,"https://ar.chat-service.example/gcm_server_php/verifyNew.php", new Response.Listener<String>() {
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
                    JsonObject item = new JsonArray(exactJsonResponse).getJsonObject(0);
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
                    if(purchase.getSku().equals("ten_bulks_v_one_en")){
                        // The fragment is found by the tag its pager gave it. If that page hasn't
                        // been created yet, the lookup returns null and the reward is not recorded
                        // at all.
                        MainChatListFragment chatList=(MainChatListFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131362672:0");
                        if(chatList!=null){
                            // The count is passed both as a number and as a string. For example,
                            // 10 and "10" must agree.
                            chatList.recordRewardBulks(10,jsonString,"10","bulks",getResources().getString(R.string.success_add_Ten_bulks_dialog));
                        }

                    }else if(purchase.getSku().equals("twenty_bulks_v_one_en")){
                        MainChatListFragment chatList=(MainChatListFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131362672:0");
                        if(chatList!=null){
                            chatList.recordRewardBulks(20,jsonString,"20","bulks",getResources().getString(R.string.success_add_Twenty_bulks_dialog));
                        }

                    }else if(purchase.getSku().equals("thirty_bulks_v_one_en")){
                        MainChatListFragment chatList=(MainChatListFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131362672:0");
                        if(chatList!=null){
                            chatList.recordRewardBulks(30,jsonString,"30","bulks",getResources().getString(R.string.success_add_Thirty_bulks_dialog));
                        }
                    }else if(purchase.getSku().equals("five_posts_ww_en")) {

                        // Media-share purchases look up a different pager page from the bulk
                        // purchases. A missing fragment skips the grant, just as above.
                        MediaShareFragment mediaShareFragment=(MediaShareFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131362672:6");
                        if(mediaShareFragment!=null){
                            mediaShareFragment.addPost(5,jsonString,getString(R.string.success_add_five_mediashare_dialog));
                        }

                    }else if(purchase.getSku().equals("ten_posts_ww_en")) {

                        MediaShareFragment mediaShareFragment=(MediaShareFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131362672:6");
                        if(mediaShareFragment!=null){
                            mediaShareFragment.addPost(10,jsonString,getString(R.string.success_add_ten_mediashare_dialog));
                        }

                    }else if(purchase.getSku().equals("fifteen_posts_ww_en")) {

                        MediaShareFragment mediaShareFragment=(MediaShareFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131362672:6");
                        if(mediaShareFragment!=null){
                            mediaShareFragment.addPost(15,jsonString,getString(R.string.success_add_fifteen_mediashare_dialog));
                        }

                    }else if(purchase.getSku().equals("daily_offer_one_ww_en")){
                        // Daily offers go through grantDailyOffer with levels 1 to 3 and don't
                        // need a fragment lookup.
                        grantDailyOffer(MainActivity2.this,1,jsonString,getResources().getString(R.string.success_add_dailyofferOne));
                    }else if(purchase.getSku().equals("daily_offer_two_ww_en")){
                        grantDailyOffer(MainActivity2.this,2,jsonString,getResources().getString(R.string.success_add_dailyofferTwo));
                    }else if(purchase.getSku().equals("daily_offer_three_ww_en")){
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
            public void onErrorResponse(NetworkError error) {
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

}

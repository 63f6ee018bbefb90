/*
 * Completes a verified purchase once Play Billing reports the acknowledgement result. On response
 * code 0 (OK) it matches the purchase's first product id against weekly and monthly pairs. For
 * each feature it marks the flag active, stores the auto-renew state, product id and token on the
 * activity, and passes the subscription to recordSubscription with a thank-you message. The group
 * pair instead dismisses the progress dialog, thanks the user and opens CreateRoom for a result.
 * Any other code dismisses the dialog and asks the user to restart the app.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

public class PurchaseAcknowledgeCallback implements AcknowledgePurchaseResponseListener {
    /**
     * Supplies both the activity whose state is updated and the purchase being acknowledged.
     */
    private final PurchaseVerificationCallback callback;
    /**
     * Passed straight to recordSubscription; PurchaseVerificationCallback fills it with the
     * purchase's original JSON.
     */
    private final String orderId;

    public PurchaseAcknowledgeCallback(PurchaseVerificationCallback callback, String orderId) {
        this.callback = callback;
        this.orderId = orderId;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        if (billingResult.getResponseCode() == 0)
        {
            // Only the first product id is examined. The branches are separate ifs, and each id
            // appears in one pair only, so at most one branch runs; an id in no pair changes
            // nothing and leaves the progress dialog as it is.
            if (callback.purchase.getSkus().get(0).equals("pinned_at_top_list_weekly_new_en") || callback.purchase.getSkus().get(0).equals("pinned_at_top_list_monthly_new_en"))
            {
                callback.activity.pinMeAtTopActive = true;
                callback.activity.pinAutoRenewing = callback.purchase.isAutoRenewing();
                callback.activity.pinMeAtTopProductId = callback.purchase.getSkus().get(0);
                callback.activity.pinnedAtTopPurchaseToken = callback.purchase.getPurchaseToken();
                // Each feature branch passes its own key, the value "1", true, the order data and
                // its matching thank-you string to recordSubscription.
                MainActivity2.recordSubscription(callback.activity, "pinmeattop","1", true, orderId, callback.activity.getString(R.string.tyfsto_pinontop));
            }
            if (callback.purchase.getSkus().get(0).equals("hide_me_from_list_weekly_en") || callback.purchase.getSkus().get(0).equals("hide_me_from_list_monthly_en"))
            {
                callback.activity.hideFromListActive = true;
                callback.activity.hideFromListVerified = callback.purchase.isAutoRenewing();
                callback.activity.hideFromListProductId = callback.purchase.getSkus().get(0);
                callback.activity.hideFromListPurchaseToken = callback.purchase.getPurchaseToken();
                MainActivity2.recordSubscription(callback.activity, "hidemefromthelist", "1", true, orderId, callback.activity.getString(R.string.tyfsto_hideme));
            }
            if (callback.purchase.getSkus().get(0).equals("noads_weekly_en")  || callback.purchase.getSkus().get(0).equals("noads_monthly_en"))
            {
                callback.activity.noAdsActive = true;
                callback.activity.noAdsRenewing = callback.purchase.isAutoRenewing();
                callback.activity.noAdsProductId = callback.purchase.getSkus().get(0);
                callback.activity.noAdsPurchaseToken = callback.purchase.getPurchaseToken();
                MainActivity2.recordSubscription(callback.activity, "noads", "1", true, orderId, callback.activity.getString(R.string.tyfsto_noads));
            }
            if (callback.purchase.getSkus().get(0).equals("display_countries_weekly_en")   || callback.purchase.getSkus().get(0).equals("display_countries_monthly_en"))
            {
                // This branch sets the static displayCountriesActive shared across instances,
                // while the auto-renew state goes to the instance field displayCountriesActive2.
                MainActivity2.displayCountriesActive = true;
                callback.activity.displayCountriesActive2 = callback.purchase.isAutoRenewing();
                callback.activity.displayCountriesProductId = callback.purchase.getSkus().get(0);
                callback.activity.displayCountriesPurchaseToken = callback.purchase.getPurchaseToken();
                MainActivity2.recordSubscription(callback.activity, "displaycountries", "1", true, orderId, callback.activity.getString(R.string.tyfsto_displaycountry));
            }
            if (callback.purchase.getSkus().get(0).equals("notify_when_online_weekly_en")   || callback.purchase.getSkus().get(0).equals("notify_when_online_monthly_en"))
            {
                callback.activity.notifyWhenOnlineActive = true;
                callback.activity.notifyWhenOnlineRenewing = callback.purchase.isAutoRenewing();
                callback.activity.notifyWhenOnlineProductId = callback.purchase.getSkus().get(0);
                callback.activity.notifyWhenOnlinePurchaseToken = callback.purchase.getPurchaseToken();
                MainActivity2.recordSubscription(callback.activity, "notifywhenonline", "1", true, orderId, callback.activity.getString(R.string.tyfsto_notifyme));
            }
            if (callback.purchase.getSkus().get(0).equals("search_in_all_lists_weekly_en")  || callback.purchase.getSkus().get(0).equals("search_in_all_lists_monthly_en"))
            {
                callback.activity.searchAllListsActive = true;
                callback.activity.searchAutoRenewing = callback.purchase.isAutoRenewing();
                callback.activity.searchAllListsProductId = callback.purchase.getSkus().get(0);
                callback.activity.searchAllListsPurchaseToken = callback.purchase.getPurchaseToken();
                MainActivity2.recordSubscription(callback.activity, "searchinalllist", "1", true, orderId, callback.activity.getString(R.string.tyfsto_searchall));
            }
            if (callback.purchase.getSkus().get(0).equals("create_weekly_group_en")  || callback.purchase.getSkus().get(0).equals("create_monthly_group_en"))
            {
                // Unlike the other branches, this one does not call recordSubscription; it stores
                // the details and launches CreateRoom with the user's email, and the result
                // returns under createRoomRequestCode.
                MainActivity2.dismissProgressDialog(callback.activity);
                callback.activity.showMessage(callback.activity.getString(R.string.thankYouForSubscribing));
                callback.activity.billingReady2 = true;
                callback.activity.createGroupRenewing = callback.purchase.isAutoRenewing();
                callback.activity.createGroupProductId = callback.purchase.getSkus().get(0);
                callback.activity.createGroupPurchaseToken = callback.purchase.getPurchaseToken();
                Intent i = new Intent(callback.activity, CreateRoom.class);
                i.putExtra("email", MainActivity2.userEmail);
                callback.activity.startActivityForResult(i, MainActivity2.createRoomRequestCode);
            }
        }
        else
        {
            // A failed acknowledgement leaves every feature flag on the activity untouched.
            MainActivity2.dismissProgressDialog(callback.activity);
            callback.activity.showErrorMessage(callback.activity.getString(R.string.plzRestartTheApp));
        }
    }
}

package com.jalvalin.randomneighborchatEnglish;

import android.content.Intent;

import unnamed.AcknowledgeListener;

/**
 * Runs after a verified purchase is acknowledged and records on the activity the subscription
 * whose product string matches. orderId comes from verification.
 */
public class PurchaseAcknowledgeCallback implements AcknowledgeListener {
    private final PurchaseVerificationCallback callback;
    private final String orderId;

    public PurchaseAcknowledgeCallback(PurchaseVerificationCallback callback, String orderId) {
        this.callback = callback;
        this.orderId = orderId;
    }

    @Override
    public void onAcknowledgeResponse(com.android.billingclient.api.c billingResult) {
        // Any result other than 0 records nothing and asks the user to restart the app.
        if (billingResult.a() == 0)
        {
            // Each product has a weekly and a monthly id that map to the same subscription key.
            // The ids are all different, so at most one block runs.
            if (callback.purchase.e().equals("pinned_at_top_list_weekly_new_en") || callback.purchase.e().equals("pinned_at_top_list_monthly_new_en"))
            {
                callback.activity.isNoAdsPurchased = true;
                callback.activity.chatStarted = callback.purchase.g();
                callback.activity.countryCode = callback.purchase.e();
                callback.activity.genderCode = callback.purchase.c();
                // Recorded under "pinmeattop" with value "1". The last argument is the thank-you
                // text for this product.
                MainActivity2.recordSubscription(callback.activity, "pinmeattop","1", true, orderId, callback.activity.getString(R.string.tyfsto_pinontop));
            }
            if (callback.purchase.e().equals("hide_me_from_list_weekly_en") || callback.purchase.e().equals("hide_me_from_list_monthly_en"))
            {
                callback.activity.hideFromListActive = true;
                callback.activity.hideFromListState = callback.purchase.g();
                callback.activity.hideFromListProductId = callback.purchase.e();
                callback.activity.hideFromListPurchaseToken = callback.purchase.c();
                MainActivity2.recordSubscription(callback.activity, "hidemefromthelist", "1", true, orderId, callback.activity.getString(R.string.tyfsto_hideme));
            }
            if (callback.purchase.e().equals("noads_weekly_en")  || callback.purchase.e().equals("noads_monthly_en"))
            {
                callback.activity.billingReady = true;
                callback.activity.billingConnected = callback.purchase.g();
                callback.activity.noAdsProductId = callback.purchase.e();
                callback.activity.noAdsPurchaseToken = callback.purchase.c();
                MainActivity2.recordSubscription(callback.activity, "noads", "1", true, orderId, callback.activity.getString(R.string.tyfsto_noads));
            }
            if (callback.purchase.e().equals("display_countries_weekly_en")   || callback.purchase.e().equals("display_countries_monthly_en"))
            {
                // Unlike the other blocks, this flag is static and is shared by every
                // MainActivity2 instance.
                MainActivity2.displayCountriesActive = true;
                callback.activity.displayCountriesActive2 = callback.purchase.g();
                callback.activity.displayCountriesProductId = callback.purchase.e();
                callback.activity.displayCountriesPurchaseToken = callback.purchase.c();
                MainActivity2.recordSubscription(callback.activity, "displaycountries", "1", true, orderId, callback.activity.getString(R.string.tyfsto_displaycountry));
            }
            if (callback.purchase.e().equals("notify_when_online_weekly_en")   || callback.purchase.e().equals("notify_when_online_monthly_en"))
            {
                callback.activity.adsLoaded = true;
                callback.activity.notificationShown = callback.purchase.g();
                callback.activity.notifyWhenOnlineProductId = callback.purchase.e();
                callback.activity.notifyWhenOnlinePurchaseToken = callback.purchase.c();
                MainActivity2.recordSubscription(callback.activity, "notifywhenonline", "1", true, orderId, callback.activity.getString(R.string.tyfsto_notifyme));
            }
            if (callback.purchase.e().equals("search_in_all_lists_weekly_en")  || callback.purchase.e().equals("search_in_all_lists_monthly_en"))
            {
                callback.activity.searchAllListsActive = true;
                callback.activity.chatPaused = callback.purchase.g();
                callback.activity.searchAllListsProductId = callback.purchase.e();
                callback.activity.searchAllListsPurchaseToken = callback.purchase.c();
                MainActivity2.recordSubscription(callback.activity, "searchinalllist", "1", true, orderId, callback.activity.getString(R.string.tyfsto_searchall));
            }
            // Only this product dismisses the progress dialog here. It then opens CreateRoom for a
            // result, passing the user's email.
            if (callback.purchase.e().equals("create_weekly_group_en")  || callback.purchase.e().equals("create_monthly_group_en"))
            {
                MainActivity2.dismissProgressDialog(callback.activity);
                callback.activity.showMessage(callback.activity.getString(R.string.thankYouForSubscribing));
                callback.activity.billingReady2 = true;
                callback.activity.chatActive = callback.purchase.g();
                callback.activity.createGroupProductId = callback.purchase.e();
                callback.activity.createGroupPurchaseToken = callback.purchase.c();
                Intent i = new Intent(callback.activity, CreateRoom.class);
                i.putExtra("email", MainActivity2.userEmail);
                callback.activity.startActivityForResult(i, MainActivity2.getPurchaseRequestCodeA());
            }
        }
        else
        {
            MainActivity2.dismissProgressDialog(callback.activity);
            callback.activity.showErrorMessage(callback.activity.getString(R.string.plzRestartTheApp));
        }
    }
}

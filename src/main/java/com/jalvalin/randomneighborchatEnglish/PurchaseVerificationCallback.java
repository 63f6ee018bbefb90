/*
 * Handles the server's verification reply for a purchase. If both the server and the local
 * isPurchaseValid check accept it, it asks the billing client to acknowledge the purchase and
 * hands the result to PurchaseAcknowledgeCallback. Rejection dismisses the progress dialog and
 * shows a billing error toast.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.widget.Toast;

import com.android.billingclient.api.Purchase;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 *
 *  use for validate the purchase is success or other state
 *
 ******************************************/

public class PurchaseVerificationCallback implements Response.Listener<String>{
    final MainActivity2 activity;
    final Purchase purchase;

    public PurchaseVerificationCallback(MainActivity2 activity, Purchase thePurchase)
    {
        this.activity = activity;
        this.purchase = thePurchase;
    }

    @Override
    public void onResponse(String response) {
        String googleOrderNumber = " ";
        String stat ="fail", prchTkn =" ";
        try {
            // Anything before the first '[' is dropped, so "ok[{...}]" becomes "[{...}]"; a reply
            // with no '[' makes substring throw, and the catch turns every parse error into
            // "fail".
            response = response.substring(response.indexOf("["));
            JSONArray json = new JSONArray(response);
            JSONObject jo = json.getJSONObject(0);
            stat = jo.getString("status");
            prchTkn = jo.getString("purchaserToken");
            googleOrderNumber = purchase.getOriginalJson();
        } catch (Exception e) {
            prchTkn = " ";
            stat = "fail";
        }
        // The local check runs even after a server success and can only downgrade the status to
        // fail.
        boolean vldtd = MainActivity2.isPurchaseValid(activity,purchase);
        if (!vldtd){
            stat = "fail";
        }

        // The token echoed by the server must equal this purchase's token. An already acknowledged
        // purchase takes neither path, so nothing further happens.
        if (stat.equals("success")  && prchTkn.equals(purchase.getPurchaseToken()))
        {

            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged())
            {
                AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build();
                MainActivity2.getBillingClient(activity).acknowledgePurchase(acknowledgeParams,
                        new PurchaseAcknowledgeCallback(this, googleOrderNumber));
            }
        }
        else
        {
            MainActivity2.dismissProgressDialog(activity);
            Toast.makeText(activity, R.string.Alrt_IabBilling_Setup_Failed, Toast.LENGTH_LONG).show();
        }
    }
}

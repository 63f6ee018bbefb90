/*
 * Handles the confirm button of a cancel-subscription dialog. It records the product id on the
 * activity, shows an indeterminate, cancellable progress dialog, and queues the cancel request on
 * the shared Volley queue. The request reads the token and product id back from this listener. The
 * success and error listeners dismiss the dialog stored on the activity, so that field is set
 * before the request is queued.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import unnamed.NetworkSingleton;

public class CancelSubscriptionClickListener implements DialogInterface.OnClickListener{
	final MainActivity2 activity;
	final String purchaseToken;
	final String productId;

	public CancelSubscriptionClickListener(MainActivity2 activity, String purchaseToken, String productId)
	{
		this.activity = activity;
		this.purchaseToken = purchaseToken;
		this.productId = productId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		activity.cancelledProductId = productId;
		activity.cancelProgressDialog = new ProgressDialog(activity);
		activity.cancelProgressDialog.setTitle(activity.getResources().getString(R.string.cencellingSubscription));
		activity.cancelProgressDialog.setMessage(activity.getResources().getString(R.string.PD_SYNC_Rooms_PleaseWait));
		activity.cancelProgressDialog.setCancelable(true);
		activity.cancelProgressDialog.setIndeterminate(true);
		activity.cancelProgressDialog.show();

		// Method value 1 is Volley's Request.Method.POST, so the request's getParams supplies the
		// form body.
		NetworkSingleton.getInstance(
				activity.getApplicationContext()).getRequestQueue().add(new CancelSubscriptionRequest(this, 1,
				"https://ar.api.example/gcm_server_php/cancelSubs.php",
				new CancelSuccessListener(this), new CancelErrorListener(this)));

	}
}

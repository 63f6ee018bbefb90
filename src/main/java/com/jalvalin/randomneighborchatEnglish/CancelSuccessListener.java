/*
 * Volley success callback for the cancel request: it dismisses the activity's progress dialog,
 * then treats only the exact body "success" as a cancelled subscription, resetting the activity's
 * subscription state and toasting confirmation; any other body shows the generic error toast.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.widget.Toast;

import com.android.volley.Response;

public class CancelSuccessListener implements Response.Listener<String> {
	private final CancelSubscriptionClickListener clickListener;

	public CancelSuccessListener(CancelSubscriptionClickListener clickListener)
	{
		this.clickListener = clickListener;
	}
	@Override
	public void onResponse(String string) {
		if (clickListener.activity.cancelProgressDialog != null){
			if( clickListener.activity.cancelProgressDialog.isShowing())
			{
				clickListener.activity.cancelProgressDialog.dismiss();
			}
		}
		if (string.equals("success")) {
			MainActivity2.resetCancelledSubscription(clickListener.activity);

			Toast.makeText(clickListener.activity, R.string.subIsCancelled, Toast.LENGTH_LONG).show();

		} else {
			Toast.makeText(clickListener.activity, R.string.somethingwentwrong, Toast.LENGTH_LONG).show();
		}

	}
}

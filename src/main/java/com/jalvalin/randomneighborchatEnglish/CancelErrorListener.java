/*
 * Volley error callback for the subscription-cancel request: it closes the activity's cancel
 * progress dialog if one exists and is showing, then shows a long "something went wrong" toast on
 * that activity.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class CancelErrorListener implements Response.ErrorListener {
	private final CancelSubscriptionClickListener clickListener;


	public CancelErrorListener(CancelSubscriptionClickListener clickListener)
	{
		this.clickListener = clickListener;
	}
	@Override
	public void onErrorResponse(VolleyError ne) {

		if (clickListener.activity.cancelProgressDialog != null){
			if( clickListener.activity.cancelProgressDialog.isShowing())
			{
				clickListener.activity.cancelProgressDialog.dismiss();
			}
		}
		Toast.makeText(clickListener.activity, R.string.somethingwentwrong, Toast.LENGTH_LONG).show();
	}
}

/*
 * Volley string request whose form body carries the user's email, the purchase token and the
 * product id; the token and id are read from the click listener when Volley asks for the
 * parameters, not at construction time.
 */
package com.jalvalin.randomneighborchatEnglish;

import java.util.HashMap;
import java.util.Map;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class CancelSubscriptionRequest extends StringRequest {
	private final CancelSubscriptionClickListener clickListener;


	public CancelSubscriptionRequest(CancelSubscriptionClickListener clickListener, int requestMethod, String url,
									 Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(requestMethod, url, listener, errorListener);
		this.clickListener = clickListener;
	}
	@Override
	public Map<String, String> getParams() {
		Map<String, String>  params = new HashMap<>();
		params.put("email", MainActivity2.userEmail);
		params.put("purchaserToken", clickListener.purchaseToken);
		params.put("productID", clickListener.productId);
		return params;
	}
}

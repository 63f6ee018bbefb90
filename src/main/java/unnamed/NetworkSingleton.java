/*
 * Lazily builds one process-wide Volley RequestQueue and hands the same queue to every caller.
 */
package unnamed;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue of the app, made with the application context on first use.
 */
public class NetworkSingleton {

	private static NetworkSingleton instance;
	private final RequestQueue requestQueue;

	private NetworkSingleton(Context context) {
		// The application context is used, so the queue never keeps hold of an Activity that
		// passed itself in.
		requestQueue = Volley.newRequestQueue(context.getApplicationContext());
	}

	/**
	 * synchronized so two threads can't each build a queue; after the first call the context
	 * argument is ignored.
	 */
	public static synchronized NetworkSingleton getInstance(Context context) {
		if (instance == null) {
			instance = new NetworkSingleton(context);
		}
		return instance;
	}

	public RequestQueue getRequestQueue() {
		return requestQueue;
	}
}

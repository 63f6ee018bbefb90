/*
 * Wraps a context so screens can ask isConnected(), which is the negation of AppUtils.isOffline
 * for that context.
 */
package unnamed;

import android.content.Context;

/**
 * Tells the screens whether the device has a network connection before they call the server.
 */
public class RoomManager {

	public Context context;

	public RoomManager(Context context) {
		this.context = context;
	}

	public boolean isConnected() {
		return !AppUtils.isOffline(context);
	}
}

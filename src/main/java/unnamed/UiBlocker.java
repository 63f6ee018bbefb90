/*
 * Holds at most one app-wide wake lock in a static field. acquire() always drops any earlier lock
 * first, and release() both frees and forgets it.
 */
package unnamed;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the device while a receiver updates the screen after a push; release() lets it sleep
 * again and may be called when nothing is held.
 */
public class UiBlocker {

	private static PowerManager.WakeLock wakeLock;

	@SuppressWarnings("deprecation")
	public static void acquire(Context context) {
		// Releasing first means a second acquire() can't leave an older lock held with no
		// reference to free it.
		release();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK turns the screen on with ACQUIRE_CAUSES_WAKEUP and keeps it on briefly
		// after release with ON_AFTER_RELEASE; acquire() without a timeout holds the lock until
		// release() is called.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "chatapp:UiBlocker");
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		wakeLock = null;
	}
}

// Small replacement of the Support Library WakefulBroadcastReceiver for this app: starts a service holding a partial wake lock until completeWakefulIntent.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
	private static final String EXTRA_WAKE_LOCK_ID = "android.support.content.wakelockid";

	private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();
	private static int nextId = 1;

	public static ComponentName startWakefulService(Context context, Intent intent) {
		synchronized (wakeLocks) {
			int id = nextId++;
			intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
			ComponentName component = context.startService(intent);
			if (component != null) {
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + component.flattenToShortString());
				// No timeout: the library's lock lets go after a minute, while here only
				// completeWakefulIntent releases it.
				wakeLock.acquire();
				wakeLocks.put(id, wakeLock);
			}
			return component;
		}
	}

	/**
	 * Releases the wake lock taken by {@link #startWakefulService} for the intent: false if there was none.
	 */
	public static boolean completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		synchronized (wakeLocks) {
			PowerManager.WakeLock wakeLock = wakeLocks.get(id);
			if (wakeLock == null) {
				return false;
			}
			wakeLock.release();
			wakeLocks.remove(id);
			return true;
		}
	}
}

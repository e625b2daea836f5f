package it.callalio.mycup.client.re.ausl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host as Android does: the launcher activity of the manifest, with the booking
 * server stand-in on loopback, and prints what each screen that opens shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		AppHarness.startServer();
		Application app = RuntimeEnvironment.getApplication();
		// Resolved from the manifest, so the walk starts where a tap on the icon would.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		while (activity != null) {
			System.out.println("== " + activity.getClass().getSimpleName() + " ==\n" + AppHarness.screen(activity));
			intent = shadowOf(activity).getNextStartedActivity();
			// The next screen gets the exact intent the previous one started, extras included; the
			// walk ends when one starts none.
			activity = intent == null ? null : Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		}
	}
}

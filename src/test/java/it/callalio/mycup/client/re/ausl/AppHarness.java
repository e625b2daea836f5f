package it.callalio.mycup.client.re.ausl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import it.callalio.mycup.client.re.ausl.activity.ActivationActivity;
import it.callalio.mycup.client.re.ausl.activity.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.cupserver.CupServer;

/**
 * Runs the app's screens under Robolectric against the booking server stand-in.
 */
public final class AppHarness {

	private AppHarness() {
	}

	/** Starts the server stand-in once and points the app at it. */
	public static void startServer() throws java.io.IOException {
		// The property outlives each test, so the server starts once per JVM. Port 0 lets it take
		// any free port.
		if (System.getProperty("mycup.server.url") == null) {
			System.setProperty("mycup.server.url", CupServer.start(0).getBaseUrl());
		}
	}

	/** Forgets the activation kept in static fields, as a new process would. */
	public static void resetProcess() {
		// The next test in the same JVM then starts from no activation.
		ApplicationInstance.APP_TOKEN = null;
		ApplicationInstance.APP_KEY = null;
	}

	/** Idles the main looper until the condition holds (HTTP answers arrive on other threads). */
	public static void waitFor(BooleanSupplier condition) {
		// Fails after 15 s instead of hanging the build.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs what other threads have posted to the main looper before checking.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				// Gives the HTTP threads 20 ms between rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Opens Home on a fresh install and activates the app on the server through ActivationActivity. */
	public static HomeActivity startActivated() {
		Application application = RuntimeEnvironment.getApplication();
		Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		// The launcher intent, so Home starts as it does from the home screen.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
		// With no activation stored, Home asks for ActivationActivity first.
		ActivationActivity activation = next(home, ActivationActivity.class);
		activation.findViewById(R.id.buttonActivate).performClick();
		waitFor(activation::isFinishing);
		return home;
	}

	/**
	 * Takes the step with the server setting written without its scheme, so that the screen can't build its request:
	 * the error is shown, and no progress is left over it.
	 */
	public static void requestNotBuilt(Runnable step) {
		String url = System.getProperty("mycup.server.url");
		System.setProperty("mycup.server.url", url.substring(url.indexOf("//") + 2));
		try {
			step.run();
			// Shows the error dialog before it is read.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// Restored even when the step throws, or every later request in this JVM would fail
			// too.
			System.setProperty("mycup.server.url", url);
		}
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_generic_http_error), shadowOf(error).getMessage().toString());
		// Closes the error so the screen can take its next step.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Starts the activity that the given one asked for. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The intent is null when the activity started nothing.
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + ", started " + intent);
		}
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** The text of the screen's visible views, a line each. */
	public static String screen(Activity activity) {
		StringBuilder text = new StringBuilder();
		collect(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		// INVISIBLE and GONE both cut off the view together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), text);
			}
		}
	}
}

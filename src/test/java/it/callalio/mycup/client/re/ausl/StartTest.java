/*
 * Checks how ApplicationInstance.onCreate reads the activation file and opens the database, and
 * how the first screens react to what it found. Each case ends the app, sets up files, database or
 * system properties, resets process state and calls onCreate again before opening HomeActivity.
 * The activation and tour cases then go on from Home to the screens it opens, and the info case
 * opens the menu dialog. Every test starts the server first and resets process state afterwards.
 */
package it.callalio.mycup.client.re.ausl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import it.callalio.mycup.client.re.ausl.activity.ActivationActivity;
import it.callalio.mycup.client.re.ausl.activity.CitizensActivity;
import it.callalio.mycup.client.re.ausl.activity.HomeActivity;
import it.callalio.mycup.client.re.ausl.activity.TourActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * Start, activation, tour and info, each from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private ApplicationInstance app;

	@Before
	public void setUp() throws Exception {
		AppHarness.startServer();
		app = (ApplicationInstance) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		AppHarness.resetProcess();
	}

	/** A new process of the app: it ends, its static activation is gone, then it starts again. */
	private void restart() {
		// onTerminate comes before the reset and onCreate, in the same order the tests below use
		// when they rebuild the app's start by hand.
		app.onTerminate();
		AppHarness.resetProcess();
		app.onCreate();
	}

	@Test
	public void startReadsActivationAndUpgradesDatabase() throws Exception {
		// The app ends before its database file is deleted and rebuilt by hand, and onCreate runs
		// only once the old schema and the activation file are in place.
		app.onTerminate();
		File dbFile = app.getDatabasePath("mycup.db");
		SQLiteDatabase.deleteDatabase(dbFile);
		// the citizens table of version 1 had no phone
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		v1.execSQL("CREATE TABLE citizens (_id INTEGER PRIMARY KEY AUTOINCREMENT, cf TEXT NOT NULL, team_card_id TEXT NOT NULL, "
				+ "nickname TEXT NOT NULL, email TEXT, def INTEGER NOT NULL)");
		v1.execSQL("INSERT INTO citizens (cf, team_card_id, nickname, email, def) VALUES ('RSSMRA80A15H223J', '80380000800001234568', 'Mario', 'mario@example.it', 1)");
		v1.setVersion(1);
		v1.close();
		// The activation file holds 32 characters: the first 16 become APP_TOKEN and the last 16
		// become APP_KEY, as the assertions below check.
		try (FileOutputStream out = app.openFileOutput("mycup", 0)) {
			out.write("TOKEN0123456789AKEY456789ABCDEF0".getBytes());
		}
		AppHarness.resetProcess();
		app.onCreate();

		assertTrue(app.isActivated());
		assertEquals("TOKEN0123456789A", ApplicationInstance.APP_TOKEN);
		assertEquals("KEY456789ABCDEF0", ApplicationInstance.APP_KEY);
		assertNull(app.getStartupErrorMessage());
		// onCreate upgraded the database from version 1 to 2, and the row written without a phone
		// reads back with an empty phone below.
		assertEquals(2, app.getAppDb().getVersion());

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// screen gives each visible text on its own line, and an activated app starts no
		// activation screen from Home.
		assertEquals("MyCUP\nPrenota\nAppuntamenti\nAssistiti\nGuida\n", AppHarness.screen(home));
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals("Mario", app.getDefaultCitizen().getNickname());
		assertEquals("RSSMRA80A15H223J", app.getDefaultCitizen().getCf());
		assertEquals("mario@example.it", app.getDefaultCitizen().getEmail());
		assertEquals("", app.getDefaultCitizen().getPhone());
		assertEquals(1, app.getAvailableCitizens().size());
	}

	@Test
	public void startupErrorBlocksTheApp() throws Exception {
		// a database left by a newer version of the app can't be opened
		app.onTerminate();
		SQLiteDatabase newer = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("mycup.db"), null);
		// Version 3 is above the version 2 the app upgrades to, so onCreate keeps a startup error
		// instead of opening the database.
		newer.setVersion(3);
		newer.close();
		AppHarness.resetProcess();
		app.onCreate();

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message wraps the second entry of message_startup_errors, the one this case
		// produces.
		assertEquals(app.getString(R.string.message_startup_error, app.getResources().getStringArray(R.array.message_startup_errors)[1]),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the click's work, which finishes Home and kills the app's own process.
		shadowOf(home.getMainLooper()).idle();
		assertTrue(home.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void activationIsStoredForTheNextStart() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ActivationActivity activation = AppHarness.next(home, ActivationActivity.class);
		activation.findViewById(R.id.buttonActivate).performClick();
		AppHarness.waitFor(activation::isFinishing);
		assertEquals("Applicazione attivata", ShadowToast.getTextOfLatestToast());
		String stored = new String(Files.readAllBytes(new File(app.getFilesDir(), "mycup").toPath()));
		// The stored activation is the token followed by the key, with no separator, 32 characters
		// in all.
		assertEquals(32, stored.length());
		assertEquals(ApplicationInstance.APP_TOKEN + ApplicationInstance.APP_KEY, stored);

		restart();
		// After the restart, both statics equal the file's content again, because onCreate read
		// them back from the file.
		assertEquals(stored, ApplicationInstance.APP_TOKEN + ApplicationInstance.APP_KEY);
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertNull(shadowOf(home).getNextStartedActivity());
		home.findViewById(R.id.cardViewHomeCitizens).performClick();
		assertEquals(CitizensActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void activationFailureKeepsTheAppNotActivated() throws Exception {
		HomeActivity start = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ActivationActivity notBuilt = AppHarness.next(start, ActivationActivity.class);
		// The click runs inside AppHarness.requestNotBuilt, so this screen never gets an answer to
		// wait for.
		AppHarness.requestNotBuilt(() -> notBuilt.findViewById(R.id.buttonActivate).performClick());
		notBuilt.onBackPressed();	// not held back by a request that was never sent
		assertTrue(notBuilt.isFinishing());

		String url = System.getProperty("mycup.server.url");
		// Points the app at port 1 on loopback, where the test expects the connection to fail; the
		// finally block puts the previous value back for the tests that follow.
		System.setProperty("mycup.server.url", "http://127.0.0.1:1/server/mobile/");
		try {
			HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			ActivationActivity activation = AppHarness.next(home, ActivationActivity.class);
			activation.findViewById(R.id.buttonActivate).performClick();
			String error = app.getString(R.string.message_generic_http_error);
			// The failure arrives in the background, so the test waits until the latest dialog
			// shows the generic HTTP error; the screen stays open and nothing is activated or
			// written.
			AppHarness.waitFor(() -> error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
			assertFalse(activation.isFinishing());
			assertFalse(app.isActivated());
			assertFalse(new File(app.getFilesDir(), "mycup").exists());
		} finally {
			System.setProperty("mycup.server.url", url);
		}
	}

	@Test
	public void tourShowsNinePagesWithTheirDots() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.cardViewHomeTour).performClick();
		TourActivity tour = AppHarness.next(home, TourActivity.class);
		// The tour opens on page 0, which shows the app's name and version, and its dot is the
		// first.
		assertTrue(AppHarness.screen(tour).contains("MyCUP versione 1.0\n"));
		assertEquals(0, filledDot(tour));

		ViewPager pager = tour.findViewById(R.id.viewPagerTour);
		// Index 8 is the ninth and last page; idling the looper lets the pager settle before the
		// screen is read.
		pager.setCurrentItem(8);
		shadowOf(tour.getMainLooper()).idle();
		String screen = AppHarness.screen(tour);
		assertTrue(screen.contains("Ricevi un promemoria prima di ogni appuntamento."));
		assertFalse(screen.contains("MyCUP versione"));
		assertEquals(8, filledDot(tour));
	}

	/** Draws the tour's indicator: nine dots, the index of the filled one. */
	private int filledDot(TourActivity tour) {
		List<Paint.Style> dots = new ArrayList<>();
		// The Canvas subclass draws nothing and records the paint style of each circle, so filled
		// and outline dots can be told apart.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 40, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawCircle(float cx, float cy, float radius, Paint paint) {
				dots.add(paint.getStyle());
			}
		};
		View indicator = tour.findViewById(R.id.viewPagerTourIndicator);
		// Laying the indicator out at 480 by 40 pixels, the size of the bitmap, gives it a size to
		// draw into.
		indicator.layout(0, 0, 480, 40);
		indicator.draw(canvas);
		assertEquals(9, dots.size());
		assertEquals(1, Collections.frequency(dots, Paint.Style.FILL));
		// Exactly one dot is filled, and its index in drawing order is the page shown.
		return dots.indexOf(Paint.Style.FILL);
	}

	@Test
	public void infoMenuShowsNameVersionAndDeveloper() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(home);
		// The options menu is filled directly on a RoboMenu; its first item is Info, and selecting
		// it shows the info dialog.
		home.onCreateOptionsMenu(menu);
		MenuItem info = menu.getItem(0);
		assertEquals("Info", info.getTitle().toString());
		assertTrue(home.onOptionsItemSelected(info));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("MyCUP versione 1.0", ((TextView) dialog.findViewById(R.id.textViewInfoVersion)).getText().toString());
		// The developer line holds a web address, and only that the text contains it is checked.
		assertTrue(((TextView) dialog.findViewById(R.id.textViewInfoDeveloper)).getText().toString().contains("https://www.callalio.example"));
	}
}

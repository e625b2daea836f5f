/*
 * Drives the app end to end under Robolectric. Each test activates the app and books one
 * appointment through the real booking screens against the local server that AppHarness starts,
 * then works on the stored copy through the appointments list and the appointment screen. Helpers
 * click recycler rows by child index, start whichever activity the current one asked for, and
 * press the latest alert dialog's buttons, idling the main looper after each press. setUp stores
 * one citizen; tearDown clears the activation token and key held in static fields.
 */
package it.callalio.mycup.client.re.ausl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import it.callalio.mycup.client.re.ausl.activity.AppointmentActivity;
import it.callalio.mycup.client.re.ausl.activity.AppointmentsActivity;
import it.callalio.mycup.client.re.ausl.activity.BookingActivity;
import it.callalio.mycup.client.re.ausl.activity.BookingLpActivity;
import it.callalio.mycup.client.re.ausl.activity.HomeActivity;
import it.callalio.mycup.client.re.ausl.activity.StructureActivity;
import it.callalio.mycup.client.re.ausl.activity.StructuresActivity;
import it.callalio.mycup.client.re.ausl.activity.ZonesActivity;
import it.callalio.mycup.client.re.ausl.dao.AppointmentDao;
import it.callalio.mycup.client.re.ausl.dao.CitizenDao;
import it.callalio.mycup.client.re.ausl.model.Appointment;
import it.callalio.mycup.client.re.ausl.model.Citizen;
import it.callalio.mycup.client.re.ausl.util.CommonUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Appointments booked on the server stand-in through the app: the list with expired ones marked, ordered by
 * status and date; an appointment's print, revoke, delete, move, map and home.
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentsTest {

	/**
	 * Milliseconds in one day, used to move appointment dates by whole days.
	 */
	private static final long DAY = 86400000L;

	private ApplicationInstance app;

	@Before
	public void setUp() throws Exception {
		AppHarness.startServer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);	// as on a device: the print is saved there
		app = (ApplicationInstance) RuntimeEnvironment.getApplication();
		// Stored as the only citizen, flagged as default, before any screen opens, so every
		// booking in these tests is made for this citizen.
		Citizen giulia = new Citizen();
		giulia.setNickname("Giulia");
		giulia.setCf("FRRGLI62M48H223F");
		giulia.setTeamCardId("80380000800004567899");
		giulia.setDefault(true);
		CitizenDao.getInstance().insert(app.getAppDb(), giulia);
	}

	@After
	public void tearDown() {
		// Runs after each test so the static activation does not carry over into the next test's
		// startActivated.
		AppHarness.resetProcess();
	}

	@Test
	public void listMarksExpiredOrdersByStatusAndDateAndDeletesLocally() throws Exception {
		HomeActivity home = AppHarness.startActivated();
		// Read back from the DAO by the code the appointment screen received, so the copies below
		// start from the full stored row.
		Appointment booked = stored(book(home));
		// a canceled one sooner than the coming one, then two stored as coming whose date has passed
		Appointment canceled = copy(booked, "C", 2, booked.getDate().getTime() - DAY);
		// Status 0 with a past date: stored as coming, and expected to be marked expired (status
		// 1) once the list loads.
		Appointment yesterday = copy(booked, "E1", 0, System.currentTimeMillis() - DAY);
		Appointment beforeYesterday = copy(booked, "E2", 0, System.currentTimeMillis() - 2 * DAY);

		AppointmentsActivity list = openList(home);
		// Only the list screen could have changed this stored row from 0 to 1, since the test
		// wrote it as 0.
		assertEquals(1, AppointmentDao.getInstance().findByCode(list, app.getAppDb(), "E1").getStatus());
		// Expected order: the coming one first, then the expired ones from oldest to newest, then
		// the canceled one last even though its date is a day before the coming one, so status
		// ranks before date.
		assertEquals(rows(booked, beforeYesterday, yesterday, canceled), rows(list));
		assertEquals(R.drawable.ic_list_appointment_coming, icon(list, 0));
		assertEquals(R.drawable.ic_list_appointment_expired, icon(list, 1));
		assertEquals(R.drawable.ic_list_appointment_expired, icon(list, 2));
		assertEquals(R.drawable.ic_list_appointment_canceled, icon(list, 3));

		// an expired one: only deleted from this device
		AppointmentActivity screen = open(list, 2);
		// Position 2 holds the E1 copy, which the lookup after the delete checks; index 1 of the
		// status labels is the expired label the list wrote.
		assertEquals(app.getResources().getStringArray(R.array.label_appointment_status)[1], header(screen));
		assertVisible(screen, R.id.buttonAppointmentDelete);
		assertGone(screen, R.id.buttonAppointmentRevoke, R.id.buttonAppointmentMove, R.id.buttonAppointmentHome, R.id.buttonAppointmentPrint);
		screen.findViewById(R.id.buttonAppointmentDelete).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// The screen finishes straight after the confirmation, with no wait for an answer.
		assertTrue(screen.isFinishing());
		assertEquals(app.getString(R.string.message_appointment_deleted), ShadowToast.getTextOfLatestToast());
		assertNull(AppointmentDao.getInstance().findByCode(list, app.getAppDb(), "E1"));
		// The finished screen's result does not reach the list by itself here, so the helper hands
		// it over and the list reloads without E1.
		returnResult(list, screen);
		assertEquals(rows(booked, beforeYesterday, canceled), rows(list));
	}

	@Test
	public void printMapAndRevokeOnTheServer() throws Exception {
		HomeActivity home = AppHarness.startActivated();
		Appointment booked = stored(book(home));
		AppointmentsActivity list = openList(home);
		AppointmentActivity screen = open(list, 0);
		assertTrue(header(screen).startsWith("Giorni all'appuntamento: "));
		// whole days across a daylight saving change too: 29 March 2026 lasts 23 hours
		Calendar day = Calendar.getInstance(CommonUtil.ITALY_TIMEZONE);
		day.set(2026, Calendar.MARCH, 28, 10, 0);
		Date before = day.getTime();
		day.set(2026, Calendar.MARCH, 30, 9, 0);
		// From 10:00 to 09:00 two days later, across the 23-hour day, is 46 hours; integer
		// division by 24 would give 1, so the expected 2 shows the count does not simply truncate
		// elapsed hours.
		assertEquals(2, CommonUtil.getDaysDifference(before, day.getTime()));
		assertGone(screen, R.id.buttonAppointmentDelete, R.id.buttonAppointmentHome);

		// print: the server's PDF downloaded and saved, then opened
		File printFile = CommonUtil.getAppointmentModulePrintFile(booked.getCode(), screen);
		// The print file's path is computed first so the saved PDF can be read once the download
		// ends.
		Button print = screen.findViewById(R.id.buttonAppointmentPrint);
		// First with the server address stripped of its scheme: the request can't be built and the
		// harness dismisses the error dialog; the real attempt below must still work after that
		// failure.
		AppHarness.requestNotBuilt(() -> {
			print.performClick();
			press(DialogInterface.BUTTON_POSITIVE);
		});
		print.performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// The download answers on another thread, so the test waits for the button label to switch
		// to the open-print text.
		AppHarness.waitFor(() -> print.getText().toString().equals(app.getString(R.string.label_button_open_print)));
		// Read as ISO-8859-1 so each byte maps to one char, and the PDF's binary parts can't break
		// the text search.
		String pdf = new String(Files.readAllBytes(printFile.toPath()), "ISO-8859-1");
		assertTrue(pdf.startsWith("%PDF") && pdf.contains("Codice prenotazione: " + booked.getCode()));
		// The second click, with the label now switched, starts a view intent on the saved file.
		print.performClick();
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(printFile), view.getData());
		assertEquals("application/pdf", view.getType());

		// map: the structure's geolocation
		screen.findViewById(R.id.buttonAppointmentStructureGeolocation).performClick();
		Intent map = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo:0,0?z=18&q=44.6931,10.6412(Poliambulatorio%20Via%20Monte%20San%20Michele)", map.getData().toString());

		// revoke: canceled on the server and here
		View revoke = screen.findViewById(R.id.buttonAppointmentRevoke);
		AppHarness.requestNotBuilt(() -> {
			revoke.performClick();
			press(DialogInterface.BUTTON_POSITIVE);
		});
		// A copy of the intent taken while the appointment is still coming, used later to reopen
		// the screen on an appointment the server has already canceled.
		Intent stale = new Intent(screen.getIntent());
		revoke.performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		AppHarness.waitFor(screen::isFinishing);
		assertEquals(app.getString(R.string.message_appointment_revoked), ShadowToast.getTextOfLatestToast());
		// Status 2 is the canceled state, which the list shows with the canceled icon.
		assertEquals(2, stored(booked.getCode()).getStatus());

		// the server no longer knows it: revoking it again invalidates it
		screen = Robolectric.buildActivity(AppointmentActivity.class, stale).setup().get();
		// Reopened from the earlier intent, the screen still offers revoke for an appointment the
		// server no longer has.
		screen.findViewById(R.id.buttonAppointmentRevoke).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		AppHarness.waitFor(() -> dialogMessage().contains("Prenotazione non trovata"));
		// The app's invalidated message is formatted with an empty argument and trimmed, so only
		// its fixed text is compared.
		assertTrue(dialogMessage().contains(app.getString(R.string.message_appointment_invalidated, "").trim()));
		press(DialogInterface.BUTTON_POSITIVE);
		// Dismissing the invalidated dialog closes the screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void moveBooksAnotherDateOnTheServerAndUpdatesTheStoredOne() throws Exception {
		HomeActivity home = AppHarness.startActivated();
		Appointment booked = stored(book(home));
		AppointmentsActivity list = openList(home);
		AppointmentActivity screen = open(list, 0);
		// The move first fails to build its request; the screen must stay usable for the real move
		// that follows.
		AppHarness.requestNotBuilt(() -> {
			screen.findViewById(R.id.buttonAppointmentMove).performClick();
			press(DialogInterface.BUTTON_POSITIVE);
		});

		screen.findViewById(R.id.buttonAppointmentMove).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// The zones screen starts only after an answer arrives off the main thread, hence the
		// wait.
		AppHarness.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		// While this flag is set, the structure screen asks to confirm a move rather than a new
		// booking, as the message check below shows.
		assertTrue(app.isMovingAppointment());
		StructureActivity structure = toStructure(AppHarness.next(screen, ZonesActivity.class));
		structure.findViewById(R.id.buttonStructureBookAvailability).performClick();
		assertEquals(app.getString(R.string.message_structure_confirm_move_first_availability), dialogMessage());
		AppointmentActivity moved = confirmBooking(structure);
		assertEquals(app.getString(R.string.message_appointment_moved), ShadowToast.getTextOfLatestToast());

		// the same stored appointment, with the server's new code and date
		Appointment now = stored(moved);
		// Same row id and a single row in the table: the move updated the stored appointment in
		// place instead of adding one.
		assertEquals(booked.getId(), now.getId());
		assertNotEquals(booked.getCode(), now.getCode());
		assertTrue(now.getDate().after(booked.getDate()));
		assertEquals(1, DatabaseUtils.queryNumEntries(app.getAppDb(), AppointmentDao.TABLE_NAME));
		assertTrue(AppHarness.screen(moved).contains(now.getCode()));

		// opened after a booking: home only
		assertGone(moved, R.id.textViewAppointmentHeader, R.id.buttonAppointmentRevoke, R.id.buttonAppointmentMove, R.id.buttonAppointmentDelete);
		// Opened with StructureActivity as its caller, the screen hides the header and the actions
		// and offers only the way home.
		moved.findViewById(R.id.buttonAppointmentHome).performClick();
		Intent toHome = shadowOf(moved).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
		// Masked, so other flags on the intent don't affect the check.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, toHome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	/** Books Giulia's first LP service of the catalogue at the first structure through the app's booking screens. */
	private AppointmentActivity book(HomeActivity home) {
		// The booking path runs: home card, LP booking, first catalogue group, first zone, first
		// structure, then the first-availability button.
		home.findViewById(R.id.cardViewHomeBooking).performClick();
		BookingActivity booking = AppHarness.next(home, BookingActivity.class);
		booking.findViewById(R.id.buttonBookingLp).performClick();
		BookingLpActivity catalogue = AppHarness.next(booking, BookingLpActivity.class);
		// The catalogue fills from the server asynchronously; item returns null until the recycler
		// has a first child.
		AppHarness.waitFor(() -> item(catalogue, R.id.recyclerViewBookingLpHealthServicesGroup, 0) != null);
		item(catalogue, R.id.recyclerViewBookingLpHealthServicesGroup, 0).performClick();
		// Clicking a group starts the zones screen only after a server answer.
		AppHarness.waitFor(() -> shadowOf(catalogue).peekNextStartedActivity() != null);
		StructureActivity structure = toStructure(AppHarness.next(catalogue, ZonesActivity.class));
		structure.findViewById(R.id.buttonStructureBookAvailability).performClick();
		return confirmBooking(structure);
	}

	private static StructureActivity toStructure(ZonesActivity zones) {
		item(zones, R.id.recyclerViewZones, 0).performClick();
		StructuresActivity structures = AppHarness.next(zones, StructuresActivity.class);
		item(structures, R.id.recyclerViewStructures, 0).performClick();
		return AppHarness.next(structures, StructureActivity.class);
	}

	/** Confirms the booking and opens the appointment's screen as called by StructureActivity. */
	private static AppointmentActivity confirmBooking(StructureActivity structure) {
		press(DialogInterface.BUTTON_POSITIVE);
		// Waits for the server's booking answer, after which the structure screen starts the
		// appointment screen.
		AppHarness.waitFor(() -> shadowOf(structure).peekNextStartedActivity() != null);
		ActivityController<AppointmentActivity> controller = Robolectric.buildActivity(AppointmentActivity.class,
				shadowOf(structure).getNextStartedActivity());
		// The caller is set before setup, so the appointment screen already sees it while it
		// creates its views.
		shadowOf(controller.get()).setCallingActivity(structure.getComponentName());
		return controller.setup().get();
	}

	private static AppointmentsActivity openList(HomeActivity home) {
		home.findViewById(R.id.cardViewHomeAppointments).performClick();
		return AppHarness.next(home, AppointmentsActivity.class);
	}

	private static AppointmentActivity open(AppointmentsActivity list, int position) {
		item(list, R.id.recyclerViewAppointments, position).performClick();
		return AppHarness.next(list, AppointmentActivity.class);
	}

	/**
	 * Returns the recycler's child at that index, or null when the recycler is missing or has
	 * fewer children.
	 */
	private static View item(Activity activity, int recycler, int position) {
		ViewGroup list = activity.findViewById(recycler);
		return list == null ? null : list.getChildAt(position);
	}

	private static void press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Idles so the work the click posted to the main looper runs before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns an empty string when there is no dialog or it has no message, so waitFor
		// conditions can call contains without a null check.
		return dialog == null || shadowOf(dialog).getMessage() == null ? "" : shadowOf(dialog).getMessage().toString();
	}

	private static String header(Activity screen) {
		return ((TextView) screen.findViewById(R.id.textViewAppointmentHeader)).getText().toString();
	}

	private static void assertVisible(Activity activity, int id) {
		assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
	}

	private static void assertGone(Activity activity, int... ids) {
		for (int id : ids) {
			// Any visibility other than VISIBLE passes, so both GONE and INVISIBLE count as
			// hidden; the resource entry name becomes the failure message.
			assertFalse(activity.getResources().getResourceEntryName(id), activity.findViewById(id).getVisibility() == View.VISIBLE);
		}
	}

	private static void returnResult(AppointmentsActivity list, Activity screen) {
		// The result is matched to the list's request by the target class of the intent; no result
		// data is passed.
		shadowOf(list).receiveResult(new Intent(list, AppointmentActivity.class), shadowOf(screen).getResultCode(), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Appointment stored(AppointmentActivity screen) {
		// Takes the code from the extra the screen was opened with, then loads the stored row by
		// that code.
		return stored(((Appointment) screen.getIntent().getParcelableExtra(AppointmentActivity.EXTRA_APPOINTMENT)).getCode());
	}

	private Appointment stored(String code) {
		return AppointmentDao.getInstance().findByCode(app, app.getAppDb(), code);
	}

	private Appointment copy(Appointment booked, String code, int status, long date) throws Exception {
		// Starts from a fresh read of the stored row, so the object passed in stays unchanged, and
		// the insert adds another row under the new code.
		Appointment copy = stored(booked.getCode());
		copy.setCode(code);
		copy.setStatus(status);
		copy.setDate(new Date(date));
		AppointmentDao.getInstance().insert(app.getAppDb(), copy);
		return copy;
	}

	private static String rows(Appointment... appointments) {
		StringBuilder rows = new StringBuilder();
		for (Appointment appointment : appointments) {
			// The same two texts the list shows per row (date and time, then the first health
			// service's name), so the two rows helpers can be compared as strings.
			rows.append(CommonUtil.formatDateTime(appointment.getDate(), false)).append(' ')
					.append(appointment.getHealthServices().get(0).getName()).append('\n');
		}
		return rows.toString();
	}

	private static String rows(AppointmentsActivity list) {
		StringBuilder rows = new StringBuilder();
		// Stops at the first missing child, so it reads every row the recycler has laid out.
		for (int i = 0; item(list, R.id.recyclerViewAppointments, i) != null; i++) {
			View row = item(list, R.id.recyclerViewAppointments, i);
			rows.append(((TextView) row.findViewById(R.id.textViewAppointmentAdapterUpper)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.textViewAppointmentAdapterLower)).getText()).append('\n');
		}
		return rows.toString();
	}

	private static int icon(AppointmentsActivity list, int position) {
		ImageView image = item(list, R.id.recyclerViewAppointments, position).findViewById(R.id.imageViewAppointmentAdapter);
		// The resource id the drawable was created from tells which status icon the row shows.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}
}

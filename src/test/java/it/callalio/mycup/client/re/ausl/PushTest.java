/*
 * Checks push messaging under Robolectric from the app's side. Once the app is activated,
 * HomeActivity registers for GCM, and the id is kept in the "app" preferences only after the
 * server accepts it. Each GCM broadcast then goes through the receiver into GCMIntentService,
 * which posts a notification that opens an appointment, the appointment list or Home. setUp routes
 * every background task through a counting executor, so the tests read the number of registrations
 * from that counter. tearDown drops the override and resets process state, so the next test starts
 * fresh.
 */
package it.callalio.mycup.client.re.ausl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;

import it.callalio.mycup.client.re.ausl.activity.ActivationActivity;
import it.callalio.mycup.client.re.ausl.activity.AppointmentActivity;
import it.callalio.mycup.client.re.ausl.activity.AppointmentsActivity;
import it.callalio.mycup.client.re.ausl.activity.HomeActivity;
import it.callalio.mycup.client.re.ausl.dao.AppointmentDao;
import it.callalio.mycup.client.re.ausl.model.Appointment;
import it.callalio.mycup.client.re.ausl.service.GCMIntentService;
import it.callalio.mycup.client.re.ausl.util.CommonUtil;
import it.callalio.mycup.client.re.ausl.util.GCMUtil;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Push: the registration of an activated app, and the GCM messages delivered to its receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private ApplicationInstance app;
	private SharedPreferences prefs;
	/**
	 * Counts the tasks handed to the overridden AsyncTask executor; JUnit makes a new instance for
	 * each test, so it starts at zero in each one.
	 */
	private final AtomicInteger registrations = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		AppHarness.startServer();
		app = (ApplicationInstance) RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("app", Context.MODE_PRIVATE);
		// GCMUtil keeps the context of the first start: a new process starts without it
		Field singleton = GCMUtil.class.getDeclaredField("singleton");
		singleton.setAccessible(true);
		singleton.set(null, null);
		// counts the registrations started in the background
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			// Each task is counted first and then run on the real thread pool, so it still
			// completes and writes its preferences while the test reads how many were started.
			registrations.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
		});
	}

	@After
	public void tearDown() {
		// Removes the executor override so that later tests run AsyncTasks normally.
		ShadowPausedAsyncTask.reset();
		AppHarness.resetProcess();
	}

	/**
	 * Clicks the activation button and waits until the activation screen finishes, which it does
	 * once activation has gone through.
	 */
	private void activate(Activity activation) {
		activation.findViewById(R.id.buttonActivate).performClick();
		AppHarness.waitFor(activation::isFinishing);
	}

	@Test
	public void activatedStartRegistersOnce() {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		activate(AppHarness.next(home.get(), ActivationActivity.class));
		// Zero here shows that neither Home's first start, made before activation, nor the
		// activation itself passed a task through the counted executor.
		assertEquals(0, registrations.get());

		// back on Home, now activated
		home.pause().resume();
		// Registration runs in the background, so the test waits for the preference key to appear
		// before checking the stored id and the version code it was saved with.
		AppHarness.waitFor(() -> prefs.contains("gcm_registration_id"));
		assertEquals(1, registrations.get());
		assertFalse(prefs.getString("gcm_registration_id", "").isEmpty());
		assertEquals(CommonUtil.getAppVersionCode(app), prefs.getInt("gcm_app_version", 0));

		// the next start finds the id kept
		Robolectric.buildActivity(HomeActivity.class).setup();
		// A fresh HomeActivity finds an id stored with the current version code, so it starts no
		// registration and the counter stays at 1.
		assertEquals(1, registrations.get());
	}

	@Test
	public void registrationIsKeptOnlyAfterTheServersOk() {
		// an activation the server doesn't know: the id is refused
		ApplicationInstance.APP_TOKEN = "UNKNOWNTOKEN0000";
		ApplicationInstance.APP_KEY = "UNKNOWNKEY000000";
		Robolectric.buildActivity(HomeActivity.class).setup();
		// With the unknown token and key, one Home start counts two registrations, one from
		// onCreate and one from onResume.
		assertEquals(2, registrations.get());

		// activated anew: the id wasn't kept, so Home registers once more
		AppHarness.resetProcess();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		activate(AppHarness.next(home.get(), ActivationActivity.class));
		home.pause().resume();
		// resetProcess does not touch the counter, so 3 means the two refused registrations plus
		// one from this resume.
		assertEquals(3, registrations.get());
		AppHarness.waitFor(() -> prefs.contains("gcm_registration_id"));

		// an id kept by an older version of the app is registered again
		String id = prefs.getString("gcm_registration_id", "");
		// Replaces the id with "old" and the version with 0, which differs from the current
		// version code, so the next start treats the stored id as stale.
		prefs.edit().putString("gcm_registration_id", "old").putInt("gcm_app_version", 0).commit();
		Robolectric.buildActivity(HomeActivity.class).setup();
		// Only a lower bound is checked, since both onCreate and onResume may start a registration
		// before either answer is stored.
		assertTrue(registrations.get() > 3);
		// (Home registers from onCreate and onResume: wait for the last answer)
		AppHarness.waitFor(() -> prefs.getInt("gcm_app_version", 0) == CommonUtil.getAppVersionCode(app)
				&& id.equals(prefs.getString("gcm_registration_id", "")));
	}

	/** Delivers a GCM message as Android does: its broadcast reaches the receiver, which hands it to the service. */
	private List<Notification> deliver(String... extras) {
		// Builds the GCM receive broadcast for this package. Extras come as key, value pairs, so
		// "type", "R" puts the extra type with the value R; an odd count would throw on the
		// missing value.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		for (int i = 0; i < extras.length; i += 2) {
			message.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(message);
		// Runs the main looper so the receiver handles the broadcast, starts the service and takes
		// the wake lock checked below.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		// Robolectric does not run started services by itself, so the service is built from the
		// intent the receiver started, with flags 0 and start id 1.
		Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
		// the service releases the receiver's wake lock when done
		AppHarness.waitFor(() -> !wakeLock.isHeld());
		// Returns every notification posted since the test began, not only this message's, which
		// is why the callers' expected sizes grow 1, 2, 3, 5.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Stores an appointment with the given code and status for one fixed citizen and structure,
	 * and returns its date so the message's apdt can be built from it.
	 */
	private Date store(String code, int status) throws Exception {
		Appointment appointment = new Appointment();
		appointment.setStatus(status);
		appointment.setCf("RSSMRA80A15H223J");
		appointment.setTeamCardId("80380000800001234568");
		appointment.setNickname("Mario");
		appointment.setZoneId("Z1");
		appointment.setZoneName("Reggio Emilia");
		appointment.setStructureId("S1");
		appointment.setStructureName("Ospedale Santa Maria Nuova");
		appointment.setCode(code);
		// The date is three days ahead, cut to the whole minute. Dividing by 60000 drops seconds
		// and millis, and adding 4320 minutes adds three days, so a start at 10:15:42 gives
		// 10:15:00 three days later, which apdt's minute format renders exactly.
		appointment.setDate(new Date((System.currentTimeMillis() / 60000 + 3 * 24 * 60) * 60000));
		appointment.setAmount(0);
		appointment.setFixedAmount(0);
		AppointmentDao.getInstance().insert(app.getAppDb(), appointment);
		return appointment.getDate();
	}

	/**
	 * Formats the date as the apdt extra: twelve digits for year, month, day, hour and minute,
	 * taken in Italy's time zone.
	 */
	private static String apdt(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm", Locale.ITALIAN);
		format.setTimeZone(CommonUtil.ITALY_TIMEZONE);
		return format.format(date);
	}

	/** Opens what the notification opens: the last intent of its stack. */
	private <T extends Activity> String open(Notification notification, Class<T> expected) {
		// The content intent holds a stack of intents, and the last one is the screen the user
		// lands on; that screen shows the message in a dialog, whose text is returned.
		Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
		Intent intent = stack[stack.length - 1];
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		Robolectric.buildActivity(expected, intent).setup();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void messagesOpenTheAppointmentTheListOrHome() throws Exception {
		Date date = store("PR0001", Appointment.APPOINTMENT_COMING);
		String day = CommonUtil.formatDateWithDayBeforeTime(date, false), time = CommonUtil.formatTime(date);

		// A reminder for a stored, coming appointment opens that appointment and shows its day,
		// time and structure.
		List<Notification> notifications = deliver("type", "R", "apid", "PR0001", "apdt", apdt(date));
		assertEquals(1, notifications.size());
		assertEquals("Promemoria", notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.message_notification_reminder_text, day, time), notifications.get(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app.getString(R.string.message_appointment_reminder, day, time, "Ospedale Santa Maria Nuova"),
				open(notifications.get(0), AppointmentActivity.class));

		// A reminder whose code is not stored opens the appointments list, with a message naming
		// only the day and time.
		notifications = deliver("type", "R", "apid", "PR9999", "apdt", apdt(date));
		assertEquals(2, notifications.size());
		assertEquals(app.getString(R.string.message_appointments_reminder, day, time), open(notifications.get(1), AppointmentsActivity.class));

		notifications = deliver("type", "I", "text", "Lo sportello CUP resta chiuso sabato");
		assertEquals(3, notifications.size());
		assertEquals("Avviso", notifications.get(2).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Lo sportello CUP resta chiuso sabato", open(notifications.get(2), HomeActivity.class));

		// another appointment's reminder and another notice: the earlier notifications still open their own
		store("PR0004", Appointment.APPOINTMENT_COMING);
		deliver("type", "R", "apid", "PR0004", "apdt", apdt(date));
		notifications = deliver("type", "I", "text", "Nuovi orari dello sportello CUP");
		// Five notifications means that none replaced an earlier one, and the first still carries
		// PR0001 in its last intent.
		assertEquals(5, notifications.size());
		Intent[] first = shadowOf(notifications.get(0).contentIntent).getSavedIntents();
		assertEquals("PR0001", ((Appointment) first[first.length - 1].getParcelableExtra(AppointmentActivity.EXTRA_APPOINTMENT)).getCode());
		assertEquals("Lo sportello CUP resta chiuso sabato", open(notifications.get(2), HomeActivity.class));
	}

	@Test
	public void messagesThatPostNothing() throws Exception {
		// Only the canceled appointment's date is kept, and the reminders below reuse it.
		Date date = store("PR0002", Appointment.APPOINTMENT_CANCELED);
		store("PR0003", Appointment.APPOINTMENT_EXPIRED);
		// None of these posts anything: reminders for canceled or expired appointments, a reminder
		// whose apdt is not in the twelve-digit form and whose code is not stored in this test,
		// and a notice with empty text.
		assertTrue(deliver("type", "R", "apid", "PR0002", "apdt", apdt(date)).isEmpty());
		assertTrue(deliver("type", "R", "apid", "PR0003", "apdt", apdt(date)).isEmpty());
		assertTrue(deliver("type", "R", "apid", "PR0001", "apdt", "domani alle 10").isEmpty());
		assertTrue(deliver("type", "I", "text", "").isEmpty());
	}
}

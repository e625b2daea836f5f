/*
 * Runs CitizenDao and AppointmentDao against the app's own SQLite database from getAppDb, without
 * starting the server. For citizens it checks the default flag and the conflict lookup; for
 * appointments it checks the expiry update, lookup by code, and deletion by citizen together with
 * its printed files. Helpers build complete model objects and read the tables back with direct
 * queries, and tearDown resets process state between tests.
 */
package it.callalio.mycup.client.re.ausl.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import it.callalio.mycup.client.re.ausl.AppHarness;
import it.callalio.mycup.client.re.ausl.ApplicationInstance;
import it.callalio.mycup.client.re.ausl.model.Appointment;
import it.callalio.mycup.client.re.ausl.model.Citizen;
import it.callalio.mycup.client.re.ausl.util.CommonUtil;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The DAOs' queries that the citizens' and appointments' screens rest on, on the app's own database.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {

	private ApplicationInstance app;
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		app = (ApplicationInstance) RuntimeEnvironment.getApplication();
		// The database comes from the application, so the tests run on the schema the app itself
		// creates and upgrades.
		db = app.getAppDb();
	}

	@After
	public void tearDown() {
		AppHarness.resetProcess();
	}

	@Test
	public void citizensConflictsAndOneDefault() throws Exception {
		CitizenDao dao = CitizenDao.getInstance();
		Citizen mario = citizen("Mario", "RSSMRA80A15H223J", "80380000800001234568", true);
		Citizen anna = citizen("Anna", "BNCNNA75H62H223S", "80380000800002345678", true);
		dao.insert(db, mario);
		dao.insert(db, anna);
		// Inserting a second default citizen leaves only the newest one as default.
		assertEquals("Anna", defaults().get(0).getNickname());
		assertEquals(1, defaults().size());
		mario.setDefault(true);
		dao.update(db, mario);
		// Updating the first citizen to default moves the flag back, still leaving a single
		// default row.
		assertEquals(1, defaults().size());
		assertEquals("Mario", defaults().get(0).getNickname());

		// a new citizen (id 0) conflicts on nickname, fiscal code or TEAM card; one being edited not with itself
		assertEquals("Mario", dao.findConflictingCitizen(app, db, citizen("Mario", "FRRGLI62M48H223F", "80380000800004567899", false)).get(0).getNickname());
		assertEquals("Anna", dao.findConflictingCitizen(app, db, citizen("Giulia", "BNCNNA75H62H223S", "80380000800004567899", false)).get(0).getNickname());
		assertEquals("Anna", dao.findConflictingCitizen(app, db, citizen("Giulia", "FRRGLI62M48H223F", "80380000800002345678", false)).get(0).getNickname());
		assertTrue(dao.findConflictingCitizen(app, db, mario).isEmpty());
	}

	@Test
	public void appointmentsExpiredAndDeletedByCitizen() throws Exception {
		AppointmentDao dao = AppointmentDao.getInstance();
		// A1 is due a day ahead and the others were due an hour ago.
		long now = System.currentTimeMillis(), hour = 3600000L;
		dao.insert(db, appointment("A1", "RSSMRA80A15H223J", 0, now + 24 * hour));
		dao.insert(db, appointment("A2", "RSSMRA80A15H223J", 0, now - hour));
		dao.insert(db, appointment("A3", "RSSMRA80A15H223J", 2, now - hour));
		dao.insert(db, appointment("B1", "BNCNNA75H62H223S", 0, now - hour));

		// only the coming ones whose date has passed become expired
		dao.updateExpiredStatus(db);
		// In these assertions status 0 marks a coming appointment and 1 an expired one. Status 2
		// stays as it is even with a past date, and the update covers every citizen, as B1 shows.
		assertEquals(0, dao.findByCode(app, db, "A1").getStatus());
		assertEquals(1, dao.findByCode(app, db, "A2").getStatus());
		assertEquals(2, dao.findByCode(app, db, "A3").getStatus());
		assertEquals(1, dao.findByCode(app, db, "B1").getStatus());
		// findByCode also reads back the two health services each helper appointment carries, and
		// an unknown code gives null.
		assertEquals(2, dao.findByCode(app, db, "A1").getHealthServices().size());
		assertNull(dao.findByCode(app, db, "XX"));

		// deleting Mario, as CitizenActivity does, takes his appointments no longer coming, with their printed file
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mounted external storage lets the print file path resolve; createNewFile returning true
		// shows the file did not exist before.
		File print = CommonUtil.getAppointmentModulePrintFile("A2", app);
		print.getParentFile().mkdirs();
		assertTrue(print.createNewFile());
		// With these arguments, A2 and A3 go, while A1, still coming, and B1, another citizen's,
		// remain. The rows may be gone only after the call returns, so the test polls the codes.
		dao.deleteByCitizen(db, "RSSMRA80A15H223J", 0, false, app);
		AppHarness.waitFor(() -> codes().equals("A1B1"));
		assertFalse(print.exists());
	}

	private List<Citizen> defaults() {
		// Reads every row with def = 1 through the DAO's own column list and cursor conversion.
		return CitizenDao.getInstance().toModels(db.query(CitizenDao.TABLE_NAME, CitizenDao.SELECT_LIST, "(def = 1)", null, null, null, null));
	}

	private String codes() {
		StringBuilder codes = new StringBuilder();
		// Codes are joined in code order, so "A1B1" means exactly those two rows are left; the
		// cursor closes at the end of the block.
		try (Cursor cursor = db.query(AppointmentDao.TABLE_NAME, new String[] { "code" }, null, null, null, null, "code")) {
			while (cursor.moveToNext()) {
				codes.append(cursor.getString(0));
			}
		}
		return codes.toString();
	}

	private static Citizen citizen(String nickname, String cf, String teamCardId, boolean isDefault) {
		Citizen citizen = new Citizen();
		citizen.setNickname(nickname);
		citizen.setCf(cf);
		citizen.setTeamCardId(teamCardId);
		citizen.setDefault(isDefault);
		return citizen;
	}

	private static Appointment appointment(String code, String cf, int status, long date) {
		Appointment appointment = new Appointment();
		appointment.setCode(code);
		appointment.setCf(cf);
		appointment.setStatus(status);
		appointment.setDate(new Date(date));
		appointment.setTeamCardId("80380000800001234568");
		appointment.setNickname("Mario");
		appointment.setSsnAccess(true);
		appointment.getHealthServices().add(new Appointment.HealthService("89.7A.3", "Prima visita cardiologica"));
		appointment.getHealthServices().add(new Appointment.HealthService("89.52", "Elettrocardiogramma"));
		appointment.setZoneId("RE");
		appointment.setZoneName("Reggio Emilia");
		appointment.setStructureId("RE01");
		appointment.setStructureName("Poliambulatorio Via Monte San Michele");
		appointment.setAmount(2360);
		appointment.setFixedAmount(0);
		return appointment;
	}
}

/*
 * Exercises the citizen list and form under Robolectric against the server started by
 * AppHarness.startServer, and checks both the screens and the rows in the citizen and appointment
 * tables. Adding goes through the privacy agreement: the save loads the agreement text from the
 * server into ApplicationInstance and shows it in a dialog. The citizen is stored only after that
 * dialog is accepted, so the tests wait for getPrivacyAgreement before touching it. Edits and
 * deletes finish the form. The list changes only once returnResult passes the form's result code
 * back and the reload ends. Citizens and appointments needed as preconditions are inserted
 * straight through the DAOs.
 */
package it.callalio.mycup.client.re.ausl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import it.callalio.mycup.client.re.ausl.activity.CitizenActivity;
import it.callalio.mycup.client.re.ausl.activity.CitizensActivity;
import it.callalio.mycup.client.re.ausl.activity.HomeActivity;
import it.callalio.mycup.client.re.ausl.dao.AppointmentDao;
import it.callalio.mycup.client.re.ausl.dao.CitizenDao;
import it.callalio.mycup.client.re.ausl.model.Appointment;
import it.callalio.mycup.client.re.ausl.model.Citizen;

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
import org.robolectric.shadows.ShadowToast;

import stubs.cupserver.CupServer;

/**
 * Citizens: the list with the default one marked, add with the form's checks and the privacy agreement
 * signed on the server, edit, set default, delete with the appointments no longer coming, privacy text.
 */
@RunWith(RobolectricTestRunner.class)
public class CitizensTest {

	/**
	 * Application under test: gives the database, the default citizen and the privacy agreement
	 * text loaded from the server.
	 */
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

	@Test
	public void addSignsPrivacyOnServerThenListMarksDefault() {
		CitizensActivity list = openCitizens(AppHarness.startActivated());
		// With no citizens stored, the list shows its empty view.
		assertEquals(View.VISIBLE, list.findViewById(R.id.recyclerViewCitizensEmpty).getVisibility());

		// The fiscal code is typed in lower case to check that it is stored in capitals.
		CitizenActivity form = add(list, "Mario", "rssmra80a15h223j", "80380000800001234568", true);
		// The agreement arrives asynchronously from the server, and the sign dialog appears only
		// then.
		AppHarness.waitFor(() -> app.getPrivacyAgreement() != null);
		AlertDialog sign = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(sign).getMessage().toString().startsWith("Informativa sul trattamento"));
		assertEquals(app.getString(R.string.label_citizen_privacy_sign_title), shadowOf(sign).getTitle().toString());
		assertEquals(0, citizens());	// nothing stored before the agreement is signed

		// refused: nothing stored, the form stays
		press(sign, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, citizens());
		assertFalse(form.isFinishing());

		// accepted: signed on the server, then stored (fiscal code in capitals) and the list reloaded
		form.findViewById(R.id.buttonCitizenSave).performClick();
		accept();
		AppHarness.waitFor(form::isFinishing);
		assertEquals(app.getString(R.string.message_citizen_added), ShadowToast.getTextOfLatestToast());
		assertEquals("RSSMRA80A15H223J", app.getDefaultCitizen().getCf());
		// The list reloads only once the form's result is handed back.
		returnResult(list, form);

		// the agreement is kept: the second one is asked to sign at once
		form = add(list, "Anna", "BNCNNA75H62H223S", "80380000800002345678", false);
		// Accepted at once, since the agreement text is already in the application.
		accept();
		AppHarness.waitFor(form::isFinishing);
		returnResult(list, form);

		// The citizen added second is listed first, so the order is not insertion order.
		assertEquals("Anna\nMario\n", names(list));
		assertEquals(R.drawable.ic_list_citizen_f, icon(list, 0));
		assertEquals(R.drawable.ic_list_citizen_m_default, icon(list, 1));
		assertEquals(View.GONE, list.findViewById(R.id.recyclerViewCitizensEmpty).getVisibility());
	}

	@Test
	public void newCitizenIsStoredWhenTheScreenTurnsWhileSigning() throws Exception {
		// A separate server for this test. The app is pointed at it through the mycup.server.url
		// property, and the old value is put back in finally.
		CupServer server = CupServer.start(0);
		String url = System.getProperty("mycup.server.url");
		System.setProperty("mycup.server.url", server.getBaseUrl());
		try {
			CitizensActivity list = openCitizens(AppHarness.startActivated());
			list.findViewById(R.id.buttonCitizensAdd).performClick();
			// The form is built from the intent the list started, through a controller that
			// recreate can act on.
			ActivityController<CitizenActivity> form = Robolectric.buildActivity(CitizenActivity.class, shadowOf(list).getNextStartedActivity()).setup();
			fill(form.get(), "Mario", "RSSMRA80A15H223J", "80380000800001234568", "", "", true);
			form.get().findViewById(R.id.buttonCitizenSave).performClick();
			AppHarness.waitFor(() -> app.getPrivacyAgreement() != null);
			synchronized (server) {	// the server answers the sign request once the screen has turned
				accept();
				// recreate replaces the activity, so form.get() below is the new instance. The
				// citizen must be stored even though the screen that asked for the signature is
				// gone.
				form.recreate();
			}
			AppHarness.waitFor(form.get()::isFinishing);
			assertEquals(1, citizens());
			assertEquals("Mario RSSMRA80A15H223J", app.getDefaultCitizen().getNickname() + " " + app.getDefaultCitizen().getCf());
		} finally {
			System.setProperty("mycup.server.url", url);
			server.stop();
		}
	}

	@Test
	public void formChecksRejectBadDataAndDuplicates() throws Exception {
		// One stored citizen, whose nickname, fiscal code and team card the duplicate cases reuse.
		store("Mario", "RSSMRA80A15H223J", "80380000800001234568", true);
		CitizenActivity form = next(openCitizens(AppHarness.startActivated()), R.id.buttonCitizensAdd);
		AlertDialog lastDialog = ShadowAlertDialog.getLatestAlertDialog();
		// Each row: nickname, fiscal code, team card, email, phone, and the name of the expected
		// string resource. Rows run against the same open form, and the data is valid except for
		// the field tested.
		String[][] cases = {
				{"", "BNCNNA75H62H223S", "80380000800002345678", "", "", "message_citizen_nickname_required"},
				{"Anna", "", "80380000800002345678", "", "", "message_citizen_fiscalcode_required"},
				{"Anna", "BNCNNA75H62H223T", "80380000800002345678", "", "", "message_citizen_fiscalcode_invalid"},
				{"Anna", "BNCNNA75H62H223S", "", "", "", "message_citizen_teamcard_required"},
				{"Anna", "BNCNNA75H62H223S", "80380000800002345679", "", "", "message_citizen_teamcard_invalid"},
				{"Anna", "BNCNNA75H62H223S", "80380000800002345678", "anna@", "", "message_citizen_email_invalid"},
				{"Anna", "BNCNNA75H62H223S", "80380000800002345678", "anna@example.it", "12a45", "message_citizen_phone_invalid"},
				{"Mario", "BNCNNA75H62H223S", "80380000800002345678", "", "", "message_citizen_nickname_duplicated"},
				{"Anna", "RSSMRA80A15H223J", "80380000800002345678", "", "", "message_citizen_fiscalcode_duplicated"},
				{"Anna", "BNCNNA75H62H223S", "80380000800001234568", "", "", "message_citizen_teamcard_duplicated"}};
		for (String[] c : cases) {
			fill(form, c[0], c[1], c[2], c[3], c[4], false);
			form.findViewById(R.id.buttonCitizenSave).performClick();
			// The resource id is found by reflection on R.string from its name, and the name is
			// the assertion message.
			int message = R.string.class.getField(c[5]).getInt(null);
			assertEquals(c[5], app.getString(message), ShadowToast.getTextOfLatestToast());
		}
		// The same latest dialog, so no case got as far as asking for the agreement.
		assertEquals(lastDialog, ShadowAlertDialog.getLatestAlertDialog());	// no agreement asked
		assertFalse(form.isFinishing());
		assertEquals(1, citizens());
	}

	@Test
	public void editSetDefaultPrivacyTextAndDeleteWithPastAppointments() throws Exception {
		Citizen mario = store("Mario", "RSSMRA80A15H223J", "80380000800001234568", true);
		store("Anna", "BNCNNA75H62H223S", "80380000800002345678", false);
		CitizensActivity list = openCitizens(AppHarness.startActivated());
		// Position 1 holds the default citizen, the second in list order.
		assertEquals(R.drawable.ic_list_citizen_m_default, icon(list, 1));

		// edit Anna and make her the default one: updated without a new agreement
		CitizenActivity form = open(list, 0);
		// When editing, the fiscal code cannot be changed.
		assertFalse(form.findViewById(R.id.editTextCitizenFiscalCode).isEnabled());
		((EditText) form.findViewById(R.id.editTextCitizenEmail)).setText("anna@example.it");
		form.findViewById(R.id.checkBoxCitizenDefault).performClick();
		form.findViewById(R.id.buttonCitizenSave).performClick();
		// An edit finishes at once, with no server request and no agreement.
		assertTrue(form.isFinishing());
		assertEquals(app.getString(R.string.message_citizen_updated), ShadowToast.getTextOfLatestToast());
		returnResult(list, form);
		// Both icons change, so only one citizen is marked default at a time.
		assertEquals(R.drawable.ic_list_citizen_f_default, icon(list, 0));
		assertEquals(R.drawable.ic_list_citizen_m, icon(list, 1));
		assertTrue(AppHarness.screen(list).contains("anna@example.it"));
		assertEquals("Anna", app.getDefaultCitizen().getNickname());

		// the privacy text of an existing citizen, from the server, only to read
		form = open(list, 1);
		form.findViewById(R.id.buttonCitizenPrivacy).performClick();
		AppHarness.waitFor(() -> app.getPrivacyAgreement() != null);
		AlertDialog text = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.label_citizen_privacy_title), shadowOf(text).getTitle().toString());
		assertEquals(app.getPrivacyAgreement(), shadowOf(text).getMessage().toString());
		assertTrue(app.getPrivacyAgreement().startsWith("Informativa sul trattamento"));
		// The text dialog has no visible negative button, unlike the sign dialog.
		assertFalse(text.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);

		// delete Mario: his coming appointment stays, the expired and canceled ones go, Anna's stay
		appointment(mario.getCf(), 0);
		appointment(mario.getCf(), 1);
		appointment(mario.getCf(), 2);
		appointment("BNCNNA75H62H223S", 1);
		form.findViewById(R.id.buttonCitizenDelete).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(form.isFinishing());
		// Appointment rows go asynchronously, so this waits until two are left: this citizen's
		// status-0 one and the other citizen's.
		AppHarness.waitFor(() -> DatabaseUtils.queryNumEntries(app.getAppDb(), AppointmentDao.TABLE_NAME) == 2);
		// The row kept for the deleted citizen is the coming one, status 0.
		assertEquals(1, DatabaseUtils.queryNumEntries(app.getAppDb(), AppointmentDao.TABLE_NAME, "cf = ? AND status = 0",
				new String[] {mario.getCf()}));
		returnResult(list, form);
		assertEquals("Anna\n", names(list));
		assertEquals(1, citizens());
	}

	private static CitizensActivity openCitizens(HomeActivity home) {
		home.findViewById(R.id.cardViewHomeCitizens).performClick();
		return AppHarness.next(home, CitizensActivity.class);
	}

	private static CitizenActivity next(CitizensActivity list, int button) {
		list.findViewById(button).performClick();
		return AppHarness.next(list, CitizenActivity.class);
	}

	private static CitizenActivity open(CitizensActivity list, int position) {
		((ViewGroup) list.findViewById(R.id.recyclerViewCitizens)).getChildAt(position).performClick();
		return AppHarness.next(list, CitizenActivity.class);
	}

	private static CitizenActivity add(CitizensActivity list, String nickname, String cf, String teamCard, boolean isDefault) {
		CitizenActivity form = next(list, R.id.buttonCitizensAdd);
		fill(form, nickname, cf, teamCard, "", "", isDefault);
		form.findViewById(R.id.buttonCitizenSave).performClick();
		return form;
	}

	/**
	 * The default box is clicked only when isDefault is true, since clicking toggles it; on a
	 * reused form its state carries over.
	 */
	private static void fill(Activity form, String nickname, String cf, String teamCard, String email, String phone, boolean isDefault) {
		((EditText) form.findViewById(R.id.editTextCitizenNickname)).setText(nickname);
		((EditText) form.findViewById(R.id.editTextCitizenFiscalCode)).setText(cf);
		((EditText) form.findViewById(R.id.editTextCitizenTeamCard)).setText(teamCard);
		((EditText) form.findViewById(R.id.editTextCitizenEmail)).setText(email);
		((EditText) form.findViewById(R.id.editTextCitizenPhone)).setText(phone);
		if (isDefault) {
			form.findViewById(R.id.checkBoxCitizenDefault).performClick();
		}
	}

	/** Accepts the agreement shown for signing. */
	private static void accept() {
		AlertDialog sign = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button must read as the accept label, which tells the sign dialog apart
		// from the read-only text dialog.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.label_button_accept), sign.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		press(sign, DialogInterface.BUTTON_POSITIVE);
	}

	/** Clicks a dialog's button (the dialog hands the click on through the main looper). */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void returnResult(CitizensActivity list, Activity form) {
		// Delivers the form's own result code to the list as if the form had returned, and the
		// list reloads from the database.
		shadowOf(list).receiveResult(new Intent(list, CitizenActivity.class), shadowOf(form).getResultCode(), null);
		// The reload runs in the background, and the loading frame is gone once it has ended.
		AppHarness.waitFor(() -> list.findViewById(R.id.frameCitizensLoading).getVisibility() == View.GONE);
	}

	private static String names(CitizensActivity list) {
		ViewGroup recycler = list.findViewById(R.id.recyclerViewCitizens);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < recycler.getChildCount(); i++) {
			names.append(((TextView) recycler.getChildAt(i).findViewById(R.id.textViewCitizenAdapterUpper)).getText()).append('\n');
		}
		return names.toString();
	}

	/**
	 * Gives the drawable resource id the row's image was created from, so icons are compared by
	 * id.
	 */
	private static int icon(CitizensActivity list, int position) {
		ViewGroup recycler = list.findViewById(R.id.recyclerViewCitizens);
		ImageView image = recycler.getChildAt(position).findViewById(R.id.imageViewCitizenAdapter);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private long citizens() {
		return DatabaseUtils.queryNumEntries(app.getAppDb(), CitizenDao.TABLE_NAME);
	}

	private Citizen store(String nickname, String cf, String teamCard, boolean isDefault) throws Exception {
		Citizen citizen = new Citizen();
		citizen.setNickname(nickname);
		citizen.setCf(cf);
		citizen.setTeamCardId(teamCard);
		citizen.setDefault(isDefault);
		CitizenDao.getInstance().insert(app.getAppDb(), citizen);
		return citizen;
	}

	/**
	 * The code joins "RE", the fiscal code and the status, so it is unique for each citizen and
	 * status. The date is one day (86400000 ms) ahead for status 0 and one day back otherwise.
	 */
	private void appointment(String cf, int status) throws Exception {
		Appointment appointment = new Appointment();
		appointment.setCf(cf);
		appointment.setTeamCardId("-");
		appointment.setNickname("-");
		appointment.getHealthServices().add(new Appointment.HealthService("89.52", "Elettrocardiogramma"));
		appointment.setZoneId("RE");
		appointment.setZoneName("Reggio Emilia");
		appointment.setStructureId("RE01");
		appointment.setStructureName("Poliambulatorio");
		appointment.setAmount(0);
		appointment.setFixedAmount(0);
		appointment.setStatus(status);
		appointment.setCode("RE" + cf + status);
		appointment.setDate(new Date(System.currentTimeMillis() + (status == 0 ? 1 : -1) * 86400000L));
		AppointmentDao.getInstance().insert(app.getAppDb(), appointment);
	}
}

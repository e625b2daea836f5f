/*
 * Drives the booking screens end to end under Robolectric against the server started by
 * AppHarness.startServer, and checks both what the screens show and what AppointmentDao stores.
 * Each test puts citizens straight into the app database and starts from the activated home
 * screen. It then walks the flow by clicking views and following the next started activity, either
 * with AppHarness.next or with proceed, which first waits for the server's asynchronous answer.
 * The appointment held by ApplicationInstance.getSelectedAppointment is shared by every screen of
 * a flow, and its code is used to read the stored row back. Many clicks are first tried inside
 * AppHarness.requestNotBuilt and then repeated. The helpers at the bottom read texts out of view
 * trees and dialogs.
 */
package it.callalio.mycup.client.re.ausl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import it.callalio.mycup.client.re.ausl.activity.AppointmentActivity;
import it.callalio.mycup.client.re.ausl.activity.AvailabilitiesActivity;
import it.callalio.mycup.client.re.ausl.activity.AvailabilitiesSearchActivity;
import it.callalio.mycup.client.re.ausl.activity.BookingActivity;
import it.callalio.mycup.client.re.ausl.activity.BookingLpActivity;
import it.callalio.mycup.client.re.ausl.activity.BookingSsnActivity;
import it.callalio.mycup.client.re.ausl.activity.BookingSsnDetailActivity;
import it.callalio.mycup.client.re.ausl.activity.CitizensActivity;
import it.callalio.mycup.client.re.ausl.activity.HomeActivity;
import it.callalio.mycup.client.re.ausl.activity.StructureActivity;
import it.callalio.mycup.client.re.ausl.activity.StructuresActivity;
import it.callalio.mycup.client.re.ausl.activity.ZonesActivity;
import it.callalio.mycup.client.re.ausl.dao.AppointmentDao;
import it.callalio.mycup.client.re.ausl.dao.CitizenDao;
import it.callalio.mycup.client.re.ausl.model.Appointment;
import it.callalio.mycup.client.re.ausl.model.Availability;
import it.callalio.mycup.client.re.ausl.model.Citizen;
import it.callalio.mycup.client.re.ausl.util.CommonUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Booking through the app on the server stand-in: SSN with a prescription (NRE or SOLE, with their checks),
 * LP from the catalogue, other availabilities searched from a structure, and the booking card with no citizen.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

	/**
	 * Application under test, cast from Robolectric's; it gives the database, the resources and
	 * the selected appointment that the assertions read.
	 */
	private ApplicationInstance app;

	@Before
	public void setUp() throws Exception {
		// The server must be running before any screen sends a request; AppHarness.resetProcess
		// runs after each test.
		AppHarness.startServer();
		app = (ApplicationInstance) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		AppHarness.resetProcess();
	}

	@Test
	public void ssnBookingWithNrePrescriptionIsStoredAndShown() throws Exception {
		// Two citizens stored with the DAO, bypassing the form and its privacy agreement; only the
		// first is the default.
		citizen("Mario", "RSSMRA80A15H223J", "80380000800001234568", true);
		citizen("Anna", "BNCNNA75H62H223S", "80380000800002345678", false);
		HomeActivity home = AppHarness.startActivated();
		home.findViewById(R.id.cardViewHomeBooking).performClick();
		BookingActivity booking = AppHarness.next(home, BookingActivity.class);
		Spinner citizens = booking.findViewById(R.id.spinnerBookingCitizen);
		assertEquals(2, citizens.getCount());
		assertEquals("Mario", citizens.getSelectedItem());	// the default one first, though Anna comes first by name
		booking.findViewById(R.id.buttonBookingSsn).performClick();
		BookingSsnActivity ssn = AppHarness.next(booking, BookingSsnActivity.class);
		// The SSN button has already put a new appointment for the default citizen in the
		// application, and later screens fill in that same object.
		Appointment appointment = app.getSelectedAppointment();
		assertTrue(appointment.isSsnAccess());
		assertEquals("RSSMRA80A15H223J", appointment.getCf());

		// a SOLE code the server doesn't know, then back on the NRE tab
		ViewGroup tabs = ssn.findViewById(R.id.tabLayoutBookingSsn);
		// Tab 1 is the SOLE tab and tab 0 the NRE tab. The SOLE field is filled before the server
		// refusal, so that check runs with both SOLE fields set.
		tabs.getChildAt(1).performClick();
		((EditText) ssn.findViewById(R.id.editTextBookingSsnPrescriptionCodeSole)).setText("103A26KR00000999");
		refusedByServer(ssn, ssn.findViewById(R.id.editTextBookingSsnPrescriptionCode), "080260000047114", "Prescrizione non trovata");
		tabs.getChildAt(0).performClick();

		// the NRE code as typed in lower case: found for Mario
		((EditText) ssn.findViewById(R.id.editTextBookingSsnPrescriptionCodeNre)).setText("080a26000000101");
		// The proceed click is tried once inside requestNotBuilt; then proceed clicks again and
		// follows the detail screen.
		AppHarness.requestNotBuilt(() -> ssn.findViewById(R.id.buttonBookingSsnProceed).performClick());
		BookingSsnDetailActivity detail = proceed(ssn, R.id.buttonBookingSsnProceed, BookingSsnDetailActivity.class);
		// Typed in lower case, the code is shown in capitals, so it is upper-cased before it is
		// checked and sent.
		assertEquals("080A26000000101", text(detail, R.id.textViewBookingSsnDetailPrescriptionCode));
		assertEquals("Dott. Giuseppe Neri", text(detail, R.id.textViewBookingSsnDetailPrescriptionDoctor));
		// Priority and income bracket are compared by index into the string arrays, not by text,
		// so the assertion follows any change of wording in resources.
		assertEquals(app.getResources().getStringArray(R.array.label_booking_ssn_detail_prescription_priority_values)[2],
				text(detail, R.id.textViewBookingSsnDetailPriority));
		assertEquals(app.getResources().getStringArray(R.array.label_booking_ssn_detail_income_bracket_values)[0],
				text(detail, R.id.textViewBookingSsnDetailIncomeBracket));
		assertEquals(CommonUtil.formatHealthServicesList(appointment.getHealthServices()), text(detail, R.id.textViewBookingSsnDetailHealthServices));
		// The two services keep the server's order; the list text above is built from the same
		// list with CommonUtil.formatHealthServicesList.
		assertEquals("89.7A.3 89.52", appointment.getHealthServices().get(0).getId() + " " + appointment.getHealthServices().get(1).getId());
		// Both views belong to the SOLE case only, so an NRE prescription must leave them gone.
		assertGone(detail, R.id.textViewBookingSsnDetailPrescriptionCodeSole, R.id.textViewBookingSsnDetailExemption);

		// zones and structures giving both services, then the first availability booked
		ZonesActivity zones = proceed(detail, R.id.buttonBookingSsnDetailProceed, ZonesActivity.class);
		// column keeps each row's first line, so the check covers only the zone names.
		assertEquals("Reggio Emilia\nDistretto di Scandiano\n", column(zones, R.id.recyclerViewZones));
		StructureActivity structure = structure(zones, "Poliambulatorio Via Monte San Michele\n");
		// The structure screen has already set the first availability's date on the appointment.
		Date first = appointment.getDate();
		// It must be at least 59 minutes ahead, that is 59 × 60000 = 3,540,000 ms after now.
		assertTrue(first.getTime() >= System.currentTimeMillis() + 59 * 60000L);
		assertEquals(CommonUtil.formatDateTimeLonger(structure, first), text(structure, R.id.textViewStructureAvailability));
		// No amount is shown on the structure screen for this SSN booking, unlike the LP booking.
		assertGone(structure, R.id.textViewStructureAmount);
		structure.findViewById(R.id.buttonStructureBookAvailability).performClick();
		// The first book click's confirmation is accepted inside requestNotBuilt; the button is
		// then clicked again to get a fresh dialog.
		AppHarness.requestNotBuilt(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		structure.findViewById(R.id.buttonStructureBookAvailability).performClick();
		assertEquals(app.getString(R.string.message_structure_confirm_book_first_availability), dialogMessage());
		// confirm presses the dialog's positive button and waits for the appointment screen that
		// the booking answer starts.
		AppointmentActivity shown = confirm(structure);
		assertEquals(app.getString(R.string.message_appointment_booked), ShadowToast.getTextOfLatestToast());

		Appointment stored = AppointmentDao.getInstance().findByCode(app, app.getAppDb(), appointment.getCode());
		// Stored amount 2360 is shown as "23,60 €", so amounts are kept in hundredths; status 0 is
		// the value a new booking gets.
		assertEquals("RSSMRA80A15H223J 080A26000000101 RE01 0 2360", stored.getCf() + " " + stored.getPrescriptionCode() + " "
				+ stored.getStructureId() + " " + stored.getStatus() + " " + stored.getAmount());
		// The stored date must equal the one shown before booking, to the millisecond.
		assertEquals(first, stored.getDate());
		assertEquals(2, stored.getHealthServices().size());
		String screen = AppHarness.screen(shown);
		assertTrue(screen.contains(stored.getCode()) && screen.contains("Poliambulatorio Via Monte San Michele")
				&& screen.contains(CommonUtil.formatDateTimeLonger(shown, first)) && screen.contains("23,60 \u20ac"));
	}

	@Test
	public void prescriptionCodesCheckedOnBothTabsThenSoleOneFound() throws Exception {
		// Only one citizen, the default, so the SSN screen opens for this citizen with no choice
		// to make.
		citizen("Anna", "BNCNNA75H62H223S", "80380000800002345678", true);
		BookingSsnActivity ssn = booking(AppHarness.startActivated(), R.id.buttonBookingSsn, BookingSsnActivity.class);
		EditText nre = ssn.findViewById(R.id.editTextBookingSsnPrescriptionCodeNre);
		// The NRE field opens already holding "080", which the first refused call then clears to
		// test the empty case.
		assertEquals("080", nre.getText().toString());

		// NRE tab: refused here, then by the server (unknown code, another citizen's prescription)
		refused(ssn, nre, "", R.string.message_booking_ssn_prescription_code_nre_required);
		refused(ssn, nre, "990A26000000101", R.string.message_booking_ssn_prescription_code_nre_invalid);
		refused(ssn, nre, "080A2600000010X", R.string.message_booking_ssn_prescription_code_nre_invalid);
		refusedByServer(ssn, nre, "080A26000000999", "Prescrizione non trovata");
		// Once the code is known, the server refuses the prescription because it belongs to
		// another citizen, and no screen starts.
		refusedByServer(ssn, nre, "080A26000000101", "non corrispondono all'assistito");

		// SOLE tab: the SOLE code and the prescription code
		((ViewGroup) ssn.findViewById(R.id.tabLayoutBookingSsn)).getChildAt(1).performClick();
		EditText sole = ssn.findViewById(R.id.editTextBookingSsnPrescriptionCodeSole);
		EditText code = ssn.findViewById(R.id.editTextBookingSsnPrescriptionCode);
		// The SOLE field opens holding "103", just as the NRE field holds "080".
		assertEquals("103", sole.getText().toString());
		refused(ssn, sole, "", R.string.message_booking_ssn_prescription_code_sole_required);
		refused(ssn, sole, "100A26KR00000101", R.string.message_booking_ssn_prescription_code_sole_invalid);
		refused(ssn, sole, "103A26KR0000010I", R.string.message_booking_ssn_prescription_code_sole_invalid);
		// A valid SOLE code in lower case is left in place, so the following checks reach the
		// prescription code field.
		sole.setText("103a26kr00000101");
		refused(ssn, code, "", R.string.message_booking_ssn_prescription_code_required);
		refused(ssn, code, "080260000047115", R.string.message_booking_ssn_prescription_code_invalid);	// check digit
		refused(ssn, code, "080190000047114", R.string.message_booking_ssn_prescription_code_invalid);	// too old
		code.setText("080260000047114");
		// With both codes valid, the server finds the SOLE prescription; the detail shows the
		// exemption and hides the income bracket.
		BookingSsnDetailActivity detail = proceed(ssn, R.id.buttonBookingSsnProceed, BookingSsnDetailActivity.class);
		assertEquals("103A26KR00000101", text(detail, R.id.textViewBookingSsnDetailPrescriptionCodeSole));
		assertEquals("080260000047114", text(detail, R.id.textViewBookingSsnDetailPrescriptionCode));
		assertEquals("Soggetti affetti da patologie neoplastiche maligne", text(detail, R.id.textViewBookingSsnDetailExemption));
		assertEquals(app.getResources().getStringArray(R.array.label_booking_ssn_detail_prescription_priority_values)[3],
				text(detail, R.id.textViewBookingSsnDetailPriority));
		assertGone(detail, R.id.textViewBookingSsnDetailIncomeBracket);
	}

	@Test
	public void lpBookingOfACatalogueServiceWithItsAmount() throws Exception {
		// Stored as default, so the booking screen takes this citizen with no spinner choice.
		citizen("Giulia", "FRRGLI62M48H223F", "80380000800004567899", true);
		HomeActivity home = AppHarness.startActivated();
		// the catalogue, then a service's zones, asked with a request that can't be built
		AppHarness.requestNotBuilt(() -> booking(home, R.id.buttonBookingLp, BookingLpActivity.class));
		BookingLpActivity catalogue = booking(home, R.id.buttonBookingLp, BookingLpActivity.class);
		// The catalogue is filled after the server answers, so this waits until the list view
		// exists and has a first row.
		AppHarness.waitFor(() -> catalogue.findViewById(R.id.recyclerViewBookingLpHealthServicesGroup) != null
				&& row(catalogue, R.id.recyclerViewBookingLpHealthServicesGroup, 0) != null);
		// A click on the first group row with the request failing to build; the catalogue stays,
		// and radiographyStructure starts again from home.
		AppHarness.requestNotBuilt(() -> row(catalogue, R.id.recyclerViewBookingLpHealthServicesGroup, 0).performClick());

		StructureActivity structure = radiographyStructure(home);
		Appointment appointment = app.getSelectedAppointment();
		// The LP amount is shown on the structure screen: "45,00 €" is stored as 4500 below.
		assertEquals("45,00 \u20ac", text(structure, R.id.textViewStructureAmount));
		structure.findViewById(R.id.buttonStructureBookAvailability).performClick();
		AppointmentActivity shown = confirm(structure);

		Appointment stored = AppointmentDao.getInstance().findByCode(app, app.getAppDb(), appointment.getCode());
		assertEquals("FRRGLI62M48H223F RAD 87.44.1 RE02 4500", stored.getCf() + " " + stored.getHealthServiceGroupId() + " "
				+ stored.getHealthServices().get(0).getId() + " " + stored.getStructureId() + " " + stored.getAmount());
		// LP access is kept on the stored row as isSsnAccess false, and the group id RAD is stored
		// with it.
		assertFalse(stored.isSsnAccess());
		assertEquals("45,00 \u20ac", text(shown, R.id.textViewAppointmentAmountTotal));
		assertTrue(AppHarness.screen(shown).contains("Radiografia del torace"));
	}

	@Test
	public void otherAvailabilitiesSearchedFromADateWithEachConstraintThenATimeBookedAndMoreDates() throws Exception {
		// The same citizen and LP flow as the test above, ending at the structure screen.
		citizen("Giulia", "FRRGLI62M48H223F", "80380000800004567899", true);
		StructureActivity structure = radiographyStructure(AppHarness.startActivated());
		structure.findViewById(R.id.buttonStructureSearchOtherAvailabilities).performClick();
		AvailabilitiesSearchActivity search = AppHarness.next(structure, AvailabilitiesSearchActivity.class);

		// a week from today, chosen in the date dialog
		Calendar from = Calendar.getInstance(CommonUtil.ITALY_TIMEZONE);
		from.add(Calendar.DAY_OF_YEAR, 7);
		search.findViewById(R.id.buttonAvailabilitiesSearchDate).performClick();
		// The date dialog is shown through the main looper, so the looper is idled before the
		// latest dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		datePicker.updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
		datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The date button's text becomes the chosen date, formatted like CommonUtil.formatDate.
		assertEquals(CommonUtil.formatDate(from.getTime()), text(search, R.id.buttonAvailabilitiesSearchDate));
		// The date dialog sets only the day, so the time of day is cleared. Otherwise a test run
		// after 07:30 would fail assertDates, whose dates must come after from.
		from.set(Calendar.HOUR_OF_DAY, 0);
		from.set(Calendar.MINUTE, 0);
		from.set(Calendar.SECOND, 0);
		from.set(Calendar.MILLISECOND, 0);

		// RE02 opens 07:30-12:30 and 13:30-19:30 every day but Sunday: the first time of each day found
		assertFalse(search.findViewById(R.id.buttonAvailabilitiesSearchTime).isEnabled());
		AppHarness.requestNotBuilt(() -> search.findViewById(R.id.buttonAvailabilitiesSearchProceed).performClick());
		// Each constraint is sent with its own value: none "X", after time "T", morning "M",
		// afternoon "P". The first time of each open day must then match the opening hours above.
		assertDates(search(search, R.id.radioButtonAvailabilitiesSearchNone, "X"), from.getTime(), "07:30");
		search.findViewById(R.id.radioButtonAvailabilitiesSearchAfterTime).performClick();
		search.findViewById(R.id.buttonAvailabilitiesSearchTime).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		timePicker.updateTime(15, 0);
		timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("15:00", text(search, R.id.buttonAvailabilitiesSearchTime));
		// With 15:00 chosen, the first time after it is 15:00, since the afternoon opening runs
		// from 13:30 to 19:30.
		assertDates(search(search, R.id.radioButtonAvailabilitiesSearchAfterTime, "T"), from.getTime(), "15:00");
		assertDates(search(search, R.id.radioButtonAvailabilitiesSearchMorning, "M"), from.getTime(), "07:30");
		Intent afternoon = search(search, R.id.radioButtonAvailabilitiesSearchAfternoon, "P");
		List<Availability> dates = assertDates(afternoon, from.getTime(), "13:30");

		// the dates found, a date's times within the hour, one of them booked
		AvailabilitiesActivity datesScreen = Robolectric.buildActivity(AvailabilitiesActivity.class, afternoon).setup().get();
		// Row count equals the dates passed in the intent, so every date found is shown.
		assertEquals(dates.size(), ((ViewGroup) datesScreen.findViewById(R.id.recyclerViewAvailabilities)).getChildCount());
		AppHarness.requestNotBuilt(() -> row(datesScreen, R.id.recyclerViewAvailabilities, 1).performClick());
		// Row 1 is tried inside requestNotBuilt first, then clicked again, and opens a times
		// screen for that date.
		AvailabilitiesActivity times = proceed(row(datesScreen, R.id.recyclerViewAvailabilities, 1), datesScreen, AvailabilitiesActivity.class);
		String day = CommonUtil.formatDate(dates.get(1).getDate());
		assertEquals(app.getString(R.string.label_availabilities_times), text(times, R.id.textViewAvailabilities));
		// Times for the date within the hour from 13:30, each half an hour apart: 13:30, 14:00,
		// 14:30.
		assertEquals("13:30\n14:00\n14:30\n", column(times, R.id.recyclerViewAvailabilities));
		assertTrue(AppHarness.screen(times).contains(day));
		// The more button is shown only for dates, never for times.
		assertGone(times, R.id.buttonAvailabilitiesMore);
		// Row 1 is 14:00, and the structure opened from a chosen time hides the search for other
		// availabilities.
		row(times, R.id.recyclerViewAvailabilities, 1).performClick();
		StructureActivity chosen = AppHarness.next(times, StructureActivity.class);
		assertGone(chosen, R.id.buttonStructureSearchOtherAvailabilities);
		chosen.findViewById(R.id.buttonStructureBookAvailability).performClick();
		// The confirmation names the chosen day and time, not the first-availability text.
		assertEquals(app.getString(R.string.message_structure_confirm_book, day, "14:00"), dialogMessage());
		confirm(chosen);
		Appointment stored = AppointmentDao.getInstance().findByCode(app, app.getAppDb(), app.getSelectedAppointment().getCode());
		assertEquals(day + " 14:00", CommonUtil.formatDate(stored.getDate()) + " " + CommonUtil.formatTime(stored.getDate()));

		// more dates: after the last one found, with the same constraint
		AppHarness.requestNotBuilt(() -> datesScreen.findViewById(R.id.buttonAvailabilitiesMore).performClick());
		AvailabilitiesActivity more = proceed(datesScreen.findViewById(R.id.buttonAvailabilitiesMore), datesScreen, AvailabilitiesActivity.class);
		Date last = dates.get(dates.size() - 1).getDate();
		// The next batch starts after the last date found: with a last date of 13:30, from is
		// 13:30 + 12 h = 01:30 the next day, so the next 13:30 comes first.
		List<Availability> moreDates = assertDates(more.getIntent(), new Date(last.getTime() + 12 * 3600000L), "13:30");
		// The screen started by more shows every date of its intent.
		assertEquals(moreDates.size(), ((ViewGroup) more.findViewById(R.id.recyclerViewAvailabilities)).getChildCount());
	}

	@Test
	public void bookingWithNoCitizenOpensTheCitizensList() {
		HomeActivity home = AppHarness.startActivated();
		home.findViewById(R.id.cardViewHomeBooking).performClick();
		// With no citizen stored, the booking card shows a toast and opens the citizens list
		// instead of the booking screen.
		assertEquals(app.getString(R.string.message_generic_no_citizens), ShadowToast.getTextOfLatestToast());
		AppHarness.next(home, CitizensActivity.class);
	}

	/** Giulia's LP booking up to the first structure giving the radiography, the first service of the second group. */
	private StructureActivity radiographyStructure(HomeActivity home) {
		// Opens the catalogue from home, so each call goes through the booking screen again.
		BookingLpActivity catalogue = booking(home, R.id.buttonBookingLp, BookingLpActivity.class);
		assertFalse(app.getSelectedAppointment().isSsnAccess());
		ViewGroup tabs = catalogue.findViewById(R.id.tabLayoutBookingLp);
		// Tabs are added once the catalogue answer arrives, so this waits for the first one.
		AppHarness.waitFor(() -> tabs.getChildCount() > 0);
		assertEquals("Cardiologia\nRadiologia\nOculistica\nDermatologia\n", texts(tabs, new StringBuilder()).toString());
		tabs.getChildAt(1).performClick();
		ViewGroup pager = catalogue.findViewById(R.id.viewPagerBookingLp);
		View page = null;
		// Keeps the last pager child that is visible; the page's list is read from it.
		for (int i = 0; i < pager.getChildCount(); i++) {
			page = pager.getChildAt(i).getVisibility() == View.VISIBLE ? pager.getChildAt(i) : page;
		}
		ViewGroup services = page.findViewById(R.id.recyclerViewBookingLpHealthServicesGroup);
		assertEquals("RADIOGRAFIA DEL TORACE\nECOGRAFIA DELL'ADDOME COMPLETO\n", texts(services, new StringBuilder()).toString());
		// Row 0 of that page is the radiography, and the zones screen starts only after the server
		// answers.
		ZonesActivity zones = proceed(services.getChildAt(0), catalogue, ZonesActivity.class);
		assertEquals("Reggio Emilia\nDistretto di Castelnovo ne' Monti\n", column(zones, R.id.recyclerViewZones));
		return structure(zones, "Ospedale Santa Maria Nuova\n");
	}

	/**
	 * Always takes the first zone and the first structure. structures is the expected first line
	 * of each structure row, with a trailing newline, trimmed to compare the name.
	 */
	private static StructureActivity structure(ZonesActivity zones, String structures) {
		row(zones, R.id.recyclerViewZones, 0).performClick();
		StructuresActivity list = AppHarness.next(zones, StructuresActivity.class);
		assertEquals(structures, column(list, R.id.recyclerViewStructures));
		row(list, R.id.recyclerViewStructures, 0).performClick();
		StructureActivity structure = AppHarness.next(list, StructureActivity.class);
		assertEquals(structures.trim(), text(structure, R.id.textViewStructureName));
		return structure;
	}

	/** Chooses the constraint, searches and gives what the search asked the dates screen to show. */
	private static Intent search(AvailabilitiesSearchActivity search, int constraint, String value) {
		search.findViewById(constraint).performClick();
		search.findViewById(R.id.buttonAvailabilitiesSearchProceed).performClick();
		// peek leaves the intent in place until the wait ends; get then takes it, so a later
		// search sees its own intent.
		AppHarness.waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
		Intent found = shadowOf(search).getNextStartedActivity();
		assertTrue(found.getBooleanExtra(AvailabilitiesActivity.EXTRA_OPEN_MODE_DATES, false));
		assertEquals(value, found.getStringExtra(AvailabilitiesActivity.EXTRA_USED_SEARCH_CONSTRAINT));
		return found;
	}

	/** Dates from the given one on, each on its own open day (no Sundays), each at the given time. */
	private static List<Availability> assertDates(Intent found, Date from, String time) {
		List<Availability> dates = found.getParcelableArrayListExtra(AvailabilitiesActivity.EXTRA_AVAILABILITIES);
		assertFalse(dates.isEmpty());
		Date previous = from;
		for (Availability availability : dates) {
			Calendar day = Calendar.getInstance(CommonUtil.ITALY_TIMEZONE);
			day.setTime(availability.getDate());
			assertTrue(availability.getDate().after(previous) && day.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
			assertEquals(time, CommonUtil.formatTime(availability.getDate()));
			previous = availability.getDate();
		}
		// The first date is within 2 × 86400000 = 172,800,000 ms of from. That leaves room for a
		// Sunday: from a Sunday midnight, Monday 07:30 is 31.5 h away.
		assertTrue(dates.get(0).getDate().getTime() - from.getTime() < 2 * 86400000L);
		return dates;
	}

	/**
	 * A refusal by the screen's own checks: the toast shows at once and no activity is started.
	 */
	private static void refused(BookingSsnActivity ssn, EditText field, String code, int message) {
		// The reset makes the latest toast this click's toast. Otherwise an earlier toast with the
		// same text could pass.
		ShadowToast.reset();
		field.setText(code);
		ssn.findViewById(R.id.buttonBookingSsnProceed).performClick();
		assertEquals(ssn.getString(message), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(ssn).peekNextStartedActivity());
	}

	/**
	 * A refusal by the server: waits until the latest dialog's message holds the given text, then
	 * closes it with its positive button.
	 */
	private static void refusedByServer(BookingSsnActivity ssn, EditText field, String code, String message) {
		field.setText(code);
		ssn.findViewById(R.id.buttonBookingSsnProceed).performClick();
		AppHarness.waitFor(() -> dialogMessage().contains(message));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNull(shadowOf(ssn).peekNextStartedActivity());
	}

	/**
	 * Goes home card, booking screen, then the access button given: SSN or LP.
	 */
	private static <T extends Activity> T booking(HomeActivity home, int access, Class<T> next) {
		home.findViewById(R.id.cardViewHomeBooking).performClick();
		BookingActivity booking = AppHarness.next(home, BookingActivity.class);
		booking.findViewById(access).performClick();
		return AppHarness.next(booking, next);
	}

	private static <T extends Activity> T proceed(Activity from, int button, Class<T> next) {
		return proceed(from.findViewById(button), from, next);
	}

	/** Clicks the view and follows the screen started once the server has answered. */
	private static <T extends Activity> T proceed(View view, Activity from, Class<T> next) {
		view.performClick();
		AppHarness.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return AppHarness.next(from, next);
	}

	/** Confirms the booking and opens the booked appointment as StructureActivity asked. */
	private static AppointmentActivity confirm(StructureActivity structure) {
		return proceed(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE), structure,
				AppointmentActivity.class);
	}

	/**
	 * Inserts straight into the citizens table, so no privacy agreement or form checks are
	 * involved.
	 */
	private void citizen(String nickname, String cf, String teamCardId, boolean isDefault) throws Exception {
		Citizen citizen = new Citizen();
		citizen.setNickname(nickname);
		citizen.setCf(cf);
		citizen.setTeamCardId(teamCardId);
		citizen.setDefault(isDefault);
		CitizenDao.getInstance().insert(app.getAppDb(), citizen);
	}

	/**
	 * A child of the list's view group, so only rows already laid out can be reached; null past
	 * the last one.
	 */
	private static View row(Activity activity, int list, int position) {
		return ((ViewGroup) activity.findViewById(list)).getChildAt(position);
	}

	/** The first line of each row of a list. */
	private static String column(Activity activity, int list) {
		ViewGroup rows = activity.findViewById(list);
		StringBuilder column = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++) {
			// A row with no text gives an empty string, and split then yields one empty element,
			// so the row still adds an empty line.
			column.append(texts(rows.getChildAt(i), new StringBuilder()).toString().split("\n")[0]).append('\n');
		}
		return column.toString();
	}

	/**
	 * Depth-first over the view tree: each non-empty TextView adds its text and a newline, in
	 * child order.
	 */
	private static StringBuilder texts(View view, StringBuilder text) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), text);
		}
		return text;
	}

	/**
	 * Throws ClassCastException if the id is not a TextView; buttons pass, since Button extends
	 * TextView.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void assertGone(Activity activity, int... ids) {
		for (int id : ids) {
			// The resource entry name is the failure message, so a visible view is reported by its
			// id name.
			assertEquals(activity.getResources().getResourceEntryName(id), View.GONE, activity.findViewById(id).getVisibility());
		}
	}

	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives "" when there is no dialog or it has no message, so waitFor's contains check never
		// meets null.
		return dialog == null || shadowOf(dialog).getMessage() == null ? "" : shadowOf(dialog).getMessage().toString();
	}
}

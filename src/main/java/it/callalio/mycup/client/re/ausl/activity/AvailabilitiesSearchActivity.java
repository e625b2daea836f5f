/*
 * Lets the user pick a start date, an optional time and a time-of-day constraint, then asks the
 * server for available booking dates for the appointment the application currently holds. Proceed
 * turns the choices into a constraint value and a date window, builds a JSON request from the
 * appointment, encodes it and submits it through HttpUtil with this activity as listener. Back is
 * blocked and a progress dialog is shown until onHttpResponse arrives. A non-empty list opens
 * AvailabilitiesActivity with the found dates and the parameters used. On a configuration change
 * the running call id is retained, its listener is detached, and the new instance re-attaches it
 * in onCreate.
 */
package it.callalio.mycup.client.re.ausl.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import it.callalio.mycup.client.re.ausl.ApplicationInstance;
import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.dialog.DatePickerDialogFragment;
import it.callalio.mycup.client.re.ausl.dialog.TimePickerDialogFragment;
import it.callalio.mycup.client.re.ausl.http.HttpCallListener;
import it.callalio.mycup.client.re.ausl.http.HttpServerResponse;
import it.callalio.mycup.client.re.ausl.http.HttpUtil;
import it.callalio.mycup.client.re.ausl.http.JSONObjectResponse;
import it.callalio.mycup.client.re.ausl.http.dialog.HttpProgressDialog;
import it.callalio.mycup.client.re.ausl.model.Appointment;
import it.callalio.mycup.client.re.ausl.model.Availability;
import it.callalio.mycup.client.re.ausl.properties.Constants;
import it.callalio.mycup.client.re.ausl.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AvailabilitiesSearchActivity extends BaseOperationActivity
implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
DatePickerDialogFragment.OnDatePickerReadyListener, TimePickerDialogFragment.OnTimePickerReadyListener, HttpCallListener {

	private static final String LOG_TAG = "AVAILABILITIES_SEARCH";

	/**
	 * Call id given to HttpUtil, to the progress dialog and to BaseActivity's waiting status; it
	 * must be positive, because onRetainCustomNonConfigurationInstance treats 0 or less as no call
	 * running.
	 */
	private static final int HTTP_REQUEST_AVAILABILITIES_LIST = 1;

	private Button buttonDate;
	private Button buttonTime;
	private RadioGroup radioGroupConstraint;

	/**
	 * Appointment shared through the application; this screen reads and sends its fields but never
	 * replaces it.
	 */
	private Appointment newAppointment = null;

	//chosen start date and, for the after time constraint, time
	private Calendar searchCalendar = null;

	/**
	 * Start of the last submitted window, kept only so onHttpResponse can pass it to the next
	 * screen; it is saved in the bundle because the response may reach a recreated instance.
	 */
	private Date searchFromDate = null;
	/**
	 * One of the four Constants constraint values chosen in onClick, sent in the request and
	 * passed on with the results.
	 */
	private String searchConstraint = null;

	/**
	 * Non-null only while a call started by this instance is running; a recreated instance has
	 * none, so its progress reports are only logged.
	 */
	private HttpProgressDialog progressDialog;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// BaseActivity.onCreate already restores the waiting status and the Back block from the
		// retained Integer; this method only moves the HttpUtil listener to the new instance.
		super.onCreate(savedInstanceState);

		if (getLastCustomNonConfigurationInstance() != null) {
			// The retained object is the call id returned by
			// onRetainCustomNonConfigurationInstance, so the response of a call started by the
			// destroyed instance is delivered here.
			int runningCallId = (Integer) getLastCustomNonConfigurationInstance();
			HttpUtil.setNewCallListener(runningCallId, this);
		}

		//recreated: the running search's dates and constraint are read again by its response
		if (savedInstanceState != null) {
			searchFromDate = (Date) savedInstanceState.getSerializable("searchFromDate");
			searchConstraint = savedInstanceState.getString("searchConstraint");
		}

		setContentView(R.layout.activity_availabilities_search);

		// Must be set before this screen opens: the toolbar subtitle and the request both
		// dereference it.
		newAppointment = getMyCUPApplication().getSelectedAppointment();

		//initialize toolbar
		prepareCommonWidgets();

		//search from now on
		searchCalendar = Calendar.getInstance();
		// Zeroing seconds and milliseconds makes the window start on a whole minute, e.g.
		// 10:37:52.418 becomes 10:37:00.000, and the Italy time zone makes the fields match the
		// service's clock.
		searchCalendar.setTimeZone(CommonUtil.ITALY_TIMEZONE);
		searchCalendar.set(Calendar.MILLISECOND, 0);
		searchCalendar.set(Calendar.SECOND, 0);

		buttonDate = (Button) findViewById(R.id.buttonAvailabilitiesSearchDate);
		buttonDate.setOnClickListener(this);
		buttonDate.setText(CommonUtil.formatDate(searchCalendar.getTime()));

		buttonTime = (Button) findViewById(R.id.buttonAvailabilitiesSearchTime);
		buttonTime.setOnClickListener(this);
		buttonTime.setText(CommonUtil.formatTime(searchCalendar.getTime()));

		radioGroupConstraint = (RadioGroup) findViewById(R.id.radioGroupAvailabilitiesSearchConstraint);
		radioGroupConstraint.setOnCheckedChangeListener(this);
		// Calling the listener by hand aligns the time button with the radio button checked in the
		// layout, since setting a listener does not report the existing check.
		onCheckedChanged(radioGroupConstraint, radioGroupConstraint.getCheckedRadioButtonId());

		findViewById(R.id.buttonAvailabilitiesSearchProceed).setOnClickListener(this);

		// toolbar is assigned by prepareCommonWidgets, which has to run first.
		toolbar.setSubtitle(getString(R.string.label_generic_current_citizen, newAppointment.getNickname()));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("searchFromDate", searchFromDate);
		outState.putString("searchConstraint", searchConstraint);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		//the time is chosen only for the after time constraint
		buttonTime.setEnabled(checkedId == R.id.radioButtonAvailabilitiesSearchAfterTime);
	}

	@Override
	public void onDatePickerInitialized(DatePickerDialog datePickerDialog) {

		// Called by the fragment once its dialog exists, so it opens on the current choice instead
		// of today.
		datePickerDialog.updateDate(searchCalendar.get(Calendar.YEAR), searchCalendar.get(Calendar.MONTH), searchCalendar.get(Calendar.DAY_OF_MONTH));
		// Dates before today cannot be picked.
		datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {

		// Only the date fields change, so a time already chosen is kept; the month is 0-based as
		// the picker gives it.
		searchCalendar.set(year, month, day);
		buttonDate.setText(CommonUtil.formatDate(searchCalendar.getTime()));
	}

	@Override
	public void onTimePickerInitialized(TimePickerDialog timePickerDialog) {

		timePickerDialog.updateTime(searchCalendar.get(Calendar.HOUR_OF_DAY), searchCalendar.get(Calendar.MINUTE));
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {

		// The date is left as picked; only the hour and minute change.
		searchCalendar.set(Calendar.HOUR_OF_DAY, hour);
		searchCalendar.set(Calendar.MINUTE, minute);
		buttonTime.setText(CommonUtil.formatTime(searchCalendar.getTime()));
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()) {

		case R.id.buttonAvailabilitiesSearchDate:

			new DatePickerDialogFragment().show(getSupportFragmentManager(), "datePicker");
			break;

		case R.id.buttonAvailabilitiesSearchTime:

			new TimePickerDialogFragment().show(getSupportFragmentManager(), "timePicker");
			break;

		case R.id.buttonAvailabilitiesSearchProceed:

			// Any other button, or no selection (-1), falls to the default, which sends no
			// constraint.
			switch(radioGroupConstraint.getCheckedRadioButtonId()) {

			case R.id.radioButtonAvailabilitiesSearchAfterTime:
				searchConstraint = Constants.FORM_VALUE_AVAILABILITIES_SEARCH_CONSTRAINT_AFTER_TIME;
				break;

			case R.id.radioButtonAvailabilitiesSearchMorning:
				searchConstraint = Constants.FORM_VALUE_AVAILABILITIES_SEARCH_CONSTRAINT_MORNING_ONLY;
				break;

			case R.id.radioButtonAvailabilitiesSearchAfternoon:
				searchConstraint = Constants.FORM_VALUE_AVAILABILITIES_SEARCH_CONSTRAINT_AFTERNOON_ONLY;
				break;

			default:
				searchConstraint = Constants.FORM_VALUE_AVAILABILITIES_SEARCH_CONSTRAINT_NONE;
				break;
			}

			//from the chosen date (at the chosen time when searching after a time) to the default range of days
			Calendar calendar = (Calendar) searchCalendar.clone();
			// The clone leaves searchCalendar holding the chosen time for the buttons. Except
			// after a time, the window starts at midnight: the 15th at 10:37 with morning-only
			// starts at 15th 00:00, with after-time at 15th 10:37, and in both cases it ends
			// DEFAULT_DAYS_RANGE_FOR_AVAILABILITIES_SEARCH days later.
			if (!Constants.FORM_VALUE_AVAILABILITIES_SEARCH_CONSTRAINT_AFTER_TIME.equals(searchConstraint)) {
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
			}
			searchFromDate = calendar.getTime();
			calendar.add(Calendar.DAY_OF_YEAR, Constants.DEFAULT_DAYS_RANGE_FOR_AVAILABILITIES_SEARCH);
			Date searchToDate = calendar.getTime();

			//check connectivity for service
			if (!CommonUtil.isOnLine(this)) {

				CommonUtil.showAlertDialog(this, R.string.message_generic_no_connection);

			} else {

				try {

					JSONObject requestObject = new JSONObject();
					requestObject.put(Constants.FORM_PARAM_AUSL_ID, Constants.APP_AUSL_ID);
					// SSN access sends the prescription data and every service. Other access sends
					// only the first service, so the appointment must hold at least one; the LP
					// booking screen stores exactly one.
					requestObject.put(Constants.FORM_PARAM_ACCESS_TYPE, newAppointment.isSsnAccess() ? Constants.FORM_VALUE_ACCESS_TYPE_SSN : Constants.FORM_VALUE_ACCESS_TYPE_LP);
					if (newAppointment.isSsnAccess()) {

						requestObject.put(Constants.FORM_PARAM_PRESCR_ID, newAppointment.getPrescriptionCode());
						requestObject.put(Constants.FORM_PARAM_PRESCR_REGIONAL_ID, newAppointment.getPrescriptionSole());
						requestObject.put(Constants.FORM_PARAM_PRESCR_DOCTOR, newAppointment.getPrescriptionDoctor());
						requestObject.put(Constants.FORM_PARAM_PRESCR_DATE, CommonUtil.dateToJson(newAppointment.getPrescriptionDate()));
						requestObject.put(Constants.FORM_PARAM_PRIORITY, newAppointment.getPriority());
						requestObject.put(Constants.FORM_PARAM_EXEMPTION_ID, newAppointment.getExemptionCode());
						requestObject.put(Constants.FORM_PARAM_EXEMPTION_NAME, newAppointment.getExemption());
						requestObject.put(Constants.FORM_PARAM_INCOME_BRACKET, newAppointment.getIncomeBracket());
						ArrayList<String> healthServicesCode = new ArrayList<String>();
						ArrayList<String> healthServicesDescription = new ArrayList<String>();
						for (Appointment.HealthService healthService: newAppointment.getHealthServices()) {

							healthServicesCode.add(healthService.getId());
							healthServicesDescription.add(healthService.getName());
						}
						requestObject.put(Constants.FORM_PARAM_HS_ID, new JSONArray(healthServicesCode));
						requestObject.put(Constants.FORM_PARAM_HS_NAME, new JSONArray(healthServicesDescription));

					} else {

						requestObject.put(Constants.FORM_PARAM_HS_ID, new JSONArray(Arrays.asList(newAppointment.getHealthServices().get(0).getId())));
						requestObject.put(Constants.FORM_PARAM_HS_NAME, new JSONArray(Arrays.asList(newAppointment.getHealthServices().get(0).getName())));
					}
					requestObject.put(Constants.FORM_PARAM_STRUCTURE_ID, newAppointment.getStructureId());

					requestObject.put(Constants.FORM_PARAM_AVAILABILITIES_SEARCH_FROM_DATE, CommonUtil.dateToJson(searchFromDate));
					requestObject.put(Constants.FORM_PARAM_AVAILABILITIES_SEARCH_TO_DATE, CommonUtil.dateToJson(searchToDate));
					requestObject.put(Constants.FORM_PARAM_AVAILABILITIES_SEARCH_CONSTRAINT, searchConstraint);

					HashMap<String, String> formParams = new HashMap<String, String>();
					formParams.put(HttpUtil.PARAM_TOKEN, ApplicationInstance.APP_TOKEN);
					// The whole JSON request travels encoded with CommonUtil's key in the data
					// parameter, next to the application token.
					formParams.put(HttpUtil.PARAM_DATA, CommonUtil.encodeRequest(requestObject.toString(), CommonUtil.getEncodingKey()));

					// The call runs asynchronously; progress and the result come back through
					// onHttpProgress and onHttpResponse with this id.
					HttpUtil.submitHttpRequest(HTTP_REQUEST_AVAILABILITIES_LIST, CommonUtil.getActionUrl(Constants.ACTION_AVAILABILITY), formParams, this);

				} catch (Exception e) {

					Log.e(LOG_TAG, getString(R.string.log_generic_http_error, e.getMessage()), e);
					CommonUtil.showAlertDialog(this, R.string.message_generic_http_error);
					// This break leaves the outer switch, so a request that could not be built
					// sets no waiting status and shows no dialog.
					break;
				}

				// Set only after a successful submit, because
				// onRetainCustomNonConfigurationInstance reads this status to decide what to
				// retain.
				setWaitingForAsynchThreadCallbackStatus(HTTP_REQUEST_AVAILABILITIES_LIST);

				preventBack(true);
				progressDialog = new HttpProgressDialog(this, HTTP_REQUEST_AVAILABILITIES_LIST);
				progressDialog.setIndeterminate(true);
				progressDialog.setMessage(getText(R.string.message_generic_progress));
				progressDialog.show();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		Integer callId = null;

		// A positive value means a call is still running; 0 means none.
		int runningCallId = getWaitingForAsynchThreadCallbackStatus();

		if (runningCallId > 0) {

			callId = Integer.valueOf(runningCallId);

			// Detaching keeps the destroyed instance from receiving the callbacks until the new
			// one re-attaches. Dismissing the dialog avoids leaking a window tied to the old
			// activity.
			HttpUtil.invalidateCallListener(callId);

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		// Null when idle, so the new instance's onCreate skips the re-attach.
		return callId;
	}

	@Override
	public void onHttpProgress(int requestId, int percentualProgress) {

		switch(requestId) {

		case HTTP_REQUEST_AVAILABILITIES_LIST:

			if (progressDialog != null) {

				// The dialog starts as a spinner and becomes a percentage bar at the first report.
				if (progressDialog.isIndeterminate()) {
					progressDialog.setIndeterminate(false);
				}

				progressDialog.setProgress(percentualProgress);

			} else {

				Log.d(LOG_TAG, getString(R.string.log_progress, percentualProgress));
			}
			break;

		default: break;
		}
	}

	@Override
	public void onHttpResponse(int requestId, HttpServerResponse response) {

		switch(requestId) {

		case HTTP_REQUEST_AVAILABILITIES_LIST:

			// wasSuccessful reports the transport outcome, wasOk the server's own outcome; a
			// server refusal shows the server's message.
			if (response.wasSuccessful()) {

				try {

					JSONObjectResponse responseObject = response.getContent();
					if (responseObject.wasOk()) {

						// Each element is a date string, decoded by dateFromJson into one
						// Availability; an empty array only shows the no-results alert.
						JSONArray availabiliesResponse = responseObject.getJSONArray("availabilities");

						if (availabiliesResponse.length() > 0) {

							ArrayList<Availability> availabilities = new ArrayList<Availability>();

							for (int i = 0; i < availabiliesResponse.length(); i++) {

								Date date = CommonUtil.dateFromJson(availabiliesResponse.getString(i));
								Availability availability = new Availability(date);
								availabilities.add(availability);
							}

							Intent openAvailabilityActivity = new Intent();
							openAvailabilityActivity.setClass(this, AvailabilitiesActivity.class);

							//pass searched data as extra, the found dates are shown
							openAvailabilityActivity
								.putExtra(AvailabilitiesActivity.EXTRA_OPEN_MODE_DATES, true)
								.putExtra(AvailabilitiesActivity.EXTRA_USED_SEARCH_FROM_DATE, searchFromDate)
								.putExtra(AvailabilitiesActivity.EXTRA_USED_SEARCH_CONSTRAINT, searchConstraint)
								.putParcelableArrayListExtra(AvailabilitiesActivity.EXTRA_AVAILABILITIES, availabilities);

							startActivity(openAvailabilityActivity);

						} else {

							CommonUtil.showAlertDialog(this, R.string.message_availabilities_search_none);
						}

					} else {

						CommonUtil.showAlertDialog(this, responseObject.getMessage());
					}

				} catch (Exception e) {

					// Any parsing failure, including a missing availabilities key, ends here.
					CommonUtil.showAlertDialog(this, R.string.message_generic_bad_response);
				}

			} else {

				Log.e(LOG_TAG, getString(R.string.log_generic_error, response.getError().getMessage()));
				// An interrupted call gets its own message; every other transport error gets the
				// generic one.
				CommonUtil.showAlertDialog(this, (
						response.getError() instanceof InterruptedException) ?
								R.string.message_generic_http_interrupted_error : R.string.message_generic_http_error);

			}

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			break;

		default: break;
		}

		// Runs for any request id, including unknown ones: the waiting status is cleared, Back is
		// allowed again and the dialog reference is dropped.
		resetWaitingForAsynchThreadCallbackStatus();
		preventBack(false);
		progressDialog = null;
	}
}

/*
 * Shows a list of availabilities handed over in intent extras, either as dates or as times within
 * one day, and lets the user narrow down or extend the search. In dates mode, tapping a row
 * requests the times of that day. In both modes, the "more" button requests later dates or later
 * times after the last one shown. Both requests are built as JSON from the appointment held by the
 * application, encoded, and submitted through HttpUtil under one request id. onHttpResponse then
 * opens a new instance of this same activity with the found list and the search parameters as
 * extras. The search fields set before sending are read back by the response handler, so they
 * survive recreation through the saved state. The running call id survives through the
 * non-configuration instance, and back navigation stays blocked while a call is waiting.
 */
package it.callalio.mycup.client.re.ausl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.callalio.mycup.client.re.ausl.ApplicationInstance;
import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.adapter.AvailabilitiesAdapter;
import it.callalio.mycup.client.re.ausl.decorator.DividerItemDecoration;
import it.callalio.mycup.client.re.ausl.http.HttpCallListener;
import it.callalio.mycup.client.re.ausl.http.HttpServerResponse;
import it.callalio.mycup.client.re.ausl.http.HttpUtil;
import it.callalio.mycup.client.re.ausl.http.JSONObjectResponse;
import it.callalio.mycup.client.re.ausl.http.dialog.HttpProgressDialog;
import it.callalio.mycup.client.re.ausl.model.Appointment;
import it.callalio.mycup.client.re.ausl.model.Availability;
import it.callalio.mycup.client.re.ausl.properties.Constants;
import it.callalio.mycup.client.re.ausl.util.CommonUtil;
import it.callalio.mycup.client.re.ausl.view.EmptableRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives three kinds of callbacks: row taps from the adapter, the "more" button click, and
 * progress and response events from HttpUtil.
 */
public class AvailabilitiesActivity extends BaseOperationActivity
implements AvailabilitiesAdapter.OnRecyclerViewItemClickListener, View.OnClickListener, HttpCallListener {


	/**
	 * Intent extra keys. onHttpResponse fills all four when it starts the next instance of this
	 * activity, and onCreate reads them back.
	 */
	public static final String EXTRA_OPEN_MODE_DATES = "mode";
	public static final String EXTRA_AVAILABILITIES = "availabilities";
	public static final String EXTRA_USED_SEARCH_FROM_DATE = "usedFromDate";
	public static final String EXTRA_USED_SEARCH_CONSTRAINT = "usedConstraint";
	
	private static final String LOG_TAG = "AVAILABILITIES";

	/**
	 * Request id passed to HttpUtil and HttpProgressDialog, and matched in onHttpProgress and
	 * onHttpResponse.
	 */
	private static final int HTTP_REQUEST_AVAILABILITIES_LIST = 1;
	
	private static final int VIEW_BOOKED_APPOINTMENT_REQUEST = 1;


	private EmptableRecyclerView recyclerView;
	private AvailabilitiesAdapter recyclerViewAdapter;
	private TextView textViewAvailabilities;
	private Button buttonMore;
	/**
	 * True lists one row per date, false lists times. The intent extra replaces this in onCreate,
	 * with true as its default.
	 */
	private boolean showDatesMode =true;

	/**
	 * findFirstAndLastDateAndTime treats the first and last element of this list as the earliest
	 * and latest availability.
	 */
	private ArrayList<Availability> availabilities = null;

	private Appointment newAppointment = null;

	/**
	 * Parameters of the search that produced the list on screen; onClick and onItemClick reuse
	 * them as the base of the next search.
	 */
	private Date usedSearchFromDate = null;
	private String usedSearchConstraint = null;

	/**
	 * Parameters of the search being sent now. The mode, from date and constraint are read again
	 * in onHttpResponse to fill the extras of the next screen.
	 */
	private Date searchFromDate = null;
	private Date searchToDate = null;
	private Date searchStartTimeAsDate = null;
	private boolean searchModeDates;
	private String searchConstraint;

	private HttpProgressDialog progressDialog;

	/**
	 * Dates of the first and last element of availabilities; both stay null when the list is
	 * empty.
	 */
	private Date firstFoundDateTime = null;
	private Date lastFoundDateTime = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The retained object is the Integer returned by onRetainCustomNonConfigurationInstance.
		// Rebinding the listener to this new instance lets a response that arrives after a
		// rotation reach it.
		if (getLastCustomNonConfigurationInstance() != null) {
			int runningCallId = (Integer) getLastCustomNonConfigurationInstance();
			HttpUtil.setNewCallListener(runningCallId, this);
		}

		//recreated: the running search's mode, dates and constraint are read again by its response
		if (savedInstanceState != null) {
			searchModeDates = savedInstanceState.getBoolean("searchModeDates");
			searchFromDate = (Date) savedInstanceState.getSerializable("searchFromDate");
			searchConstraint = savedInstanceState.getString("searchConstraint");
		}

		//set normal view
		setContentView(R.layout.availabilities);

		// The appointment being booked supplies every request field apart from the search window.
		newAppointment = getMyCUPApplication().getSelectedAppointment();
		
		//initialize toolbar
		prepareCommonWidgets();

		textViewAvailabilities = (TextView) findViewById(R.id.textViewAvailabilities);
		
		//find view by id
		recyclerView = (EmptableRecyclerView) findViewById(R.id.recyclerViewAvailabilities);

		//Improve performance if it doesn't change
		recyclerView.setHasFixedSize(true);

		//Manage recyclerView appearance
		RecyclerView.LayoutManager recyclerViewLayoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(recyclerViewLayoutManager);
		recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
		
		// RecyclerView shows this view instead of the list when the adapter has no rows.
		recyclerView.setEmptyView(findViewById(R.id.recyclerViewAvailabilitiesEmpty));
		
		buttonMore = (Button) findViewById(R.id.buttonAvailabilitiesMore);
		buttonMore.setOnClickListener(this);

		//get search data passed as intent extras
		showDatesMode = getIntent().getBooleanExtra(EXTRA_OPEN_MODE_DATES, true);

		// Kept so that a later search, such as "more times", can reuse the same day and
		// constraint.
		usedSearchFromDate = (Date) getIntent().getSerializableExtra(EXTRA_USED_SEARCH_FROM_DATE);
		usedSearchConstraint = getIntent().getStringExtra(EXTRA_USED_SEARCH_CONSTRAINT);
		
		//get found availabilities passed as intent extra
		availabilities = getIntent().getParcelableArrayListExtra(EXTRA_AVAILABILITIES);

		// Must run before filterAvailabilitiesList, which measures the temporal limit from
		// firstFoundDateTime.
		findFirstAndLastDateAndTime();

		// Times mode: relabel the header and button. When a temporal limit is set, the list is cut
		// to a window after the first time, so the "more" button is hidden.
		if (!showDatesMode) {

			textViewAvailabilities.setText(R.string.label_availabilities_times);
			buttonMore.setText(R.string.label_button_search_more_times);
			if (Constants.AVAILABILITIES_TEMPORAL_LIMIT != null) {

				buttonMore.setVisibility(View.GONE);
			}
		}

		//provide a RecyclerView adapter
		recyclerViewAdapter = new AvailabilitiesAdapter(recyclerView, filterAvailabilitiesList(availabilities), showDatesMode);

		//Attach OnItemClickListener
		recyclerViewAdapter.setOnItemClickListener(this);

		//set adapter
		recyclerView.setAdapter(recyclerViewAdapter);

		// The subtitle shows the nickname of the citizen the appointment belongs to.
		toolbar.setSubtitle(getString(R.string.label_generic_current_citizen, newAppointment.getNickname()));
	}

	/**
	 * Saves only the three fields that onHttpResponse reads. searchToDate and
	 * searchStartTimeAsDate are used only while building a request, which has already been sent by
	 * then.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("searchModeDates", searchModeDates);
		outState.putSerializable("searchFromDate", searchFromDate);
		outState.putString("searchConstraint", searchConstraint);
	}

	/**
	 * In dates mode, a tap asks the server for the times of the tapped day. In times mode, it
	 * opens StructureActivity with the tapped date and time as the chosen date.
	 */
	@Override
	public void onItemClick(RecyclerView parent, View view, int position, Availability availability) {

		if (showDatesMode) {

			if (!CommonUtil.isOnLine(this)) {

				CommonUtil.showAlertDialog(this, R.string.message_generic_no_connection);

			} else {

				//selected date availability
				searchModeDates = false;
				//set usedSearchConstraint as constraint
				searchConstraint = usedSearchConstraint;
				// Truncates to midnight in Italian time. For example, a slot at 14:35 becomes
				// 00:00 of the same day, so the day is fixed whatever the device time zone is.
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeZone(CommonUtil.ITALY_TIMEZONE);
				calendar.setTime(availability.getDate());
				calendar.set(Calendar.MILLISECOND, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.HOUR_OF_DAY, 0);

				//set searchFromToDate for new service call
				searchFromDate = calendar.getTime();
				// From and to are the same day, which limits the search to that single day.
				searchToDate = calendar.getTime();

				//set searchStartTime for new service call
				searchStartTimeAsDate = availability.getDate();

				try {

					JSONObject requestObject = new JSONObject();
					requestObject.put(Constants.FORM_PARAM_AUSL_ID, Constants.APP_AUSL_ID);
					// SSN access sends the prescription data and every health service. Otherwise
					// only the first health service is sent.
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

						// Reads element 0 of the health services, so this branch needs at least
						// one service on the appointment.
						requestObject.put(Constants.FORM_PARAM_HS_ID, new JSONArray(Arrays.asList(newAppointment.getHealthServices().get(0).getId())));
						requestObject.put(Constants.FORM_PARAM_HS_NAME, new JSONArray(Arrays.asList(newAppointment.getHealthServices().get(0).getName())));
					}
					requestObject.put(Constants.FORM_PARAM_STRUCTURE_ID, newAppointment.getStructureId());

					requestObject.put(Constants.FORM_PARAM_AVAILABILITIES_SEARCH_FROM_DATE, CommonUtil.dateToJson(searchFromDate));
					requestObject.put(Constants.FORM_PARAM_AVAILABILITIES_SEARCH_TO_DATE, CommonUtil.dateToJson(searchToDate));
					requestObject.put(Constants.FORM_PARAM_AVAILABILITIES_SEARCH_CONSTRAINT, searchConstraint);
					// Always sent here. In onClick it is sent only in times mode.
					requestObject.put(Constants.FORM_PARAM_AVAILABILITIES_SEARCH_FROM_TIME, CommonUtil.dateToJson(searchStartTimeAsDate));

					HashMap<String, String> formParams = new HashMap<String, String>();
					formParams.put(HttpUtil.PARAM_TOKEN, ApplicationInstance.APP_TOKEN);
					// The JSON payload is encoded with the key from CommonUtil, while the app
					// token travels as a separate plain parameter.
					formParams.put(HttpUtil.PARAM_DATA, CommonUtil.encodeRequest(requestObject.toString(), CommonUtil.getEncodingKey()));

					// Asynchronous: the result comes back through onHttpProgress and
					// onHttpResponse under the same request id.
					HttpUtil.submitHttpRequest(HTTP_REQUEST_AVAILABILITIES_LIST, CommonUtil.getActionUrl(Constants.ACTION_AVAILABILITY), formParams, this);

				} catch (Exception e) {

					// Returning here skips the waiting status and the progress dialog, so no call
					// is tracked when none was submitted.
					Log.e(LOG_TAG, getString(R.string.log_generic_http_error, e.getMessage()), e);
					CommonUtil.showAlertDialog(this, R.string.message_generic_http_error);
					return;
				}

				// onRetainCustomNonConfigurationInstance reads this status to learn which call
				// must be carried over to a recreated activity.
				setWaitingForAsynchThreadCallbackStatus(HTTP_REQUEST_AVAILABILITIES_LIST);

				// Back stays blocked until onHttpResponse releases it.
				preventBack(true);
				progressDialog = new HttpProgressDialog(this, HTTP_REQUEST_AVAILABILITIES_LIST);
				progressDialog.setIndeterminate(true);
				progressDialog.setMessage(getText(R.string.message_generic_progress));
				progressDialog.show();
			}

		} else {
			
			// Times mode: the tapped time is final and no further search is made.
			Date choosenDate = availability.getDate();
	        Intent openStructureActivity = new Intent();
	        openStructureActivity.setClass(this, StructureActivity.class);
	        openStructureActivity.putExtra(StructureActivity.EXTRA_OPEN_MODE_FIRST_AVAILABILITY, false);
	        openStructureActivity.putExtra(StructureActivity.EXTRA_CHOOSEN_DATE, choosenDate);
	        //start StructureActivity
	        startActivity(openStructureActivity);
		}
	}

	/**
	 * Handles only the "more" button; any other id falls through to the default case and does
	 * nothing.
	 */
	@Override
	public void onClick(View v) {

		switch(v.getId()) {

		case R.id.buttonAvailabilitiesMore:
			
			//search mode follows the current view mode
			searchModeDates = showDatesMode;
			//set startDate as calendarDate
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(CommonUtil.ITALY_TIMEZONE);
			// The calendar starts from the last shown availability, including its time of day.
			calendar.setTime(lastFoundDateTime);
			//modify search conditions according to showDatesMode
			if (showDatesMode) {
				
				//from last availibility found date plus 1
				calendar.add(Calendar.DAY_OF_YEAR, 1);
				// For example, if the last date shown is day D, the from date is D+1. The to date
				// adds DEFAULT_DAYS_RANGE_FOR_AVAILABILITIES_SEARCH days on top of that, so the
				// window starts the day after the last result.
				searchFromDate = calendar.getTime();
				//to last availibility found date plus 365
				calendar.add(Calendar.DAY_OF_YEAR, Constants.DEFAULT_DAYS_RANGE_FOR_AVAILABILITIES_SEARCH);
				searchToDate = calendar.getTime();
				//set usedSearchConstraint as constraint
				searchConstraint = usedSearchConstraint;
				
			} else {

				// Same single day as the search that produced this list. The start is one minute
				// after the last time shown, so a last slot at 10:40 gives a from-time of 10:41
				// and that slot is not returned again.
				searchFromDate = usedSearchFromDate;
				searchToDate = usedSearchFromDate;
				calendar.add(Calendar.MINUTE, 1);
				searchStartTimeAsDate =  calendar.getTime();
				//change search constraint
				searchConstraint = Constants.FORM_VALUE_AVAILABILITIES_SEARCH_CONSTRAINT_AFTER_TIME;
			}
			
			//check connectivity for service
			if (!CommonUtil.isOnLine(this)) {

				CommonUtil.showAlertDialog(this, R.string.message_generic_no_connection);
			
			} else {
				
				try {

					JSONObject requestObject = new JSONObject();
					requestObject.put(Constants.FORM_PARAM_AUSL_ID, Constants.APP_AUSL_ID);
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
					// Only times searches carry a from-time. Dates searches send the date window
					// alone.
					if (!searchModeDates) {		
						requestObject.put(Constants.FORM_PARAM_AVAILABILITIES_SEARCH_FROM_TIME, CommonUtil.dateToJson(searchStartTimeAsDate));
					}

					HashMap<String, String> formParams = new HashMap<String, String>();
					formParams.put(HttpUtil.PARAM_TOKEN, ApplicationInstance.APP_TOKEN);
					formParams.put(HttpUtil.PARAM_DATA, CommonUtil.encodeRequest(requestObject.toString(), CommonUtil.getEncodingKey()));

					HttpUtil.submitHttpRequest(HTTP_REQUEST_AVAILABILITIES_LIST, CommonUtil.getActionUrl(Constants.ACTION_AVAILABILITY), formParams, this);

				} catch (Exception e) {

					Log.e(LOG_TAG, getString(R.string.log_generic_http_error, e.getMessage()), e);
					CommonUtil.showAlertDialog(this, R.string.message_generic_http_error);
					// Leaves the switch without setting the waiting status or showing the dialog.
					break;
				}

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

	/**
	 * Returns the id of the waiting call, or null when none is running. The old instance's
	 * listener is invalidated so that only the recreated activity, which rebinds in onCreate, gets
	 * the response. The dialog tied to the old instance is dismissed.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		Integer callId = null;

		int runningCallId = getWaitingForAsynchThreadCallbackStatus();

		// A positive status means a call submitted by this activity is still waiting.
		if (runningCallId > 0) {

			callId = Integer.valueOf(runningCallId);

			HttpUtil.invalidateCallListener(callId);

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		return callId;
	}

	/**
	 * The dialog starts indeterminate and switches to a percentage bar at the first progress
	 * event.
	 */
	@Override
	public void onHttpProgress(int requestId, int percentualProgress) {

		switch(requestId) {

		case HTTP_REQUEST_AVAILABILITIES_LIST:

			if (progressDialog != null) {

				if (progressDialog.isIndeterminate()) {
					progressDialog.setIndeterminate(false);
				}

				progressDialog.setProgress(percentualProgress);

			} else {

				// No dialog exists, for example right after a recreation, so the progress is only
				// logged.
				Log.d(LOG_TAG, getString(R.string.log_progress, percentualProgress));
			}
			break;

		default: break;
		}
	}

	/**
	 * Handles the availabilities response. Whatever the outcome, it clears the waiting status,
	 * re-enables back and drops the dialog reference.
	 */
	@Override
	public void onHttpResponse(int requestId, HttpServerResponse response) {

		switch(requestId) {

		case HTTP_REQUEST_AVAILABILITIES_LIST: 

			if (response.wasSuccessful()) {

				try {
					
					JSONObjectResponse responseObject = response.getContent();
					if (responseObject.wasOk()) {

						// The response carries the availabilities as an array of date strings,
						// each converted by CommonUtil.dateFromJson.
						JSONArray availabiliesResponse = responseObject.getJSONArray("availabilities");
						
						if (availabiliesResponse.length() > 0) {
							
							ArrayList<Availability> availabilities = new ArrayList<Availability>();
							
							for (int i = 0; i < availabiliesResponse.length(); i++) {
								
								Date date = CommonUtil.dateFromJson(availabiliesResponse.getString(i));
								Availability availability = new Availability(date);
								availabilities.add(availability);
							}

					        // Opens a new instance of this activity on top of this one. The sent
					        // parameters become its "used" search values, so its own "more" button
					        // continues from them.
					        Intent openAvailabilityActivity = new Intent();
					        openAvailabilityActivity.setClass(this, AvailabilitiesActivity.class);

					        //pass searched data as extra
					        openAvailabilityActivity
					        	.putExtra(EXTRA_OPEN_MODE_DATES, searchModeDates)
					        	.putExtra(EXTRA_USED_SEARCH_FROM_DATE, searchFromDate)
					        	.putExtra(EXTRA_USED_SEARCH_CONSTRAINT, searchConstraint)
					        	.putParcelableArrayListExtra(EXTRA_AVAILABILITIES, availabilities);

					        startActivity(openAvailabilityActivity);
						
						} else {

							// No results: the message depends on whether dates or times were
							// searched.
							CommonUtil.showAlertDialog(this, searchModeDates ? R.string.message_availabilities_other_dates_none : R.string.message_availabilities_other_times_none);
						}
						
					} else {

						// The server replied but reported a failure, so its own message is shown.
						CommonUtil.showAlertDialog(this, responseObject.getMessage());
					}
					
				} catch (Exception e) {

					// Any parse or conversion error in the content ends here.
					CommonUtil.showAlertDialog(this, R.string.message_generic_bad_response);
				}

			} else {

				Log.e(LOG_TAG, getString(R.string.log_generic_error, response.getError().getMessage()));
				// An interrupted call gets its own message, distinct from other transport errors.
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

		// Runs for every request id and after the dialog is dismissed, leaving the activity ready
		// for a new search.
		resetWaitingForAsynchThreadCallbackStatus();
		preventBack(false);
		progressDialog = null;
	}

	/**
	 * Reads the ends of availabilities, so it must run after the list is taken from the intent.
	 */
	private void findFirstAndLastDateAndTime() {
		
		firstFoundDateTime = null;
		lastFoundDateTime = null;
		
		if (availabilities.size() > 0) {

			firstFoundDateTime = availabilities.get(0).getDate();
			lastFoundDateTime = availabilities.get(availabilities.size() - 1).getDate();
		}
	}
	
	/**
	 * Dates mode returns the list unchanged. Times mode keeps only the availabilities at most
	 * AVAILABILITIES_TEMPORAL_LIMIT minutes after the first one. With a limit of 60 and a first
	 * time of 09:00, 10:00 is kept and 10:01 is dropped. A null limit keeps every element.
	 */
	private List<Availability> filterAvailabilitiesList(List<Availability> availabilities) {
		
		if (!showDatesMode) {
			
			ArrayList<Availability> filteredAvailabilities = new ArrayList<Availability>();
			for (Availability availability : availabilities) {
				
				if ((Constants.AVAILABILITIES_TEMPORAL_LIMIT == null) || (availability.getDate().getTime() - firstFoundDateTime.getTime()) <= (Constants.AVAILABILITIES_TEMPORAL_LIMIT * 60 * 1000)) {
					filteredAvailabilities.add(availability);
				}
			}
			// The filtered copy is returned; the list passed in is left untouched.
			availabilities = filteredAvailabilities;
		}

		return availabilities;
	}
}

/*
 * Shows one booked appointment, passed in as a Parcelable intent extra, and lets the user print,
 * revoke, move, delete or map it. onCreate binds the appointment to the views and hides rows and
 * buttons by access type, status, amounts and where the screen was opened from. Revoke, move and
 * print each ask for confirmation, send an encoded JSON request through HttpUtil under a numeric
 * call id, and show a progress dialog until onHttpResponse handles that id. The running call id
 * survives a configuration change through the retained non-configuration instance, which onCreate
 * hands back to HttpUtil.
 */
package it.callalio.mycup.client.re.ausl.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import it.callalio.mycup.client.re.ausl.ApplicationInstance;
import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.dao.AppointmentDao;
import it.callalio.mycup.client.re.ausl.dto.StructuresList;
import it.callalio.mycup.client.re.ausl.http.HttpCallListener;
import it.callalio.mycup.client.re.ausl.http.HttpServerResponse;
import it.callalio.mycup.client.re.ausl.http.HttpUtil;
import it.callalio.mycup.client.re.ausl.http.JSONObjectResponse;
import it.callalio.mycup.client.re.ausl.http.dialog.HttpProgressDialog;
import it.callalio.mycup.client.re.ausl.model.Appointment;
import it.callalio.mycup.client.re.ausl.properties.Constants;
import it.callalio.mycup.client.re.ausl.service.GCMIntentService;
import it.callalio.mycup.client.re.ausl.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements HttpCallListener so HttpUtil reports progress and results here, keyed by the same
 * call ids used when submitting.
 */
public class AppointmentActivity extends BaseActivity implements View.OnClickListener, HttpCallListener {
	
	/**
	 * Intent extra key under which callers put the Appointment shown by this screen.
	 */
	public final static String EXTRA_APPOINTMENT = "appointment";
	
	private static final String LOG_TAG = "APPOINTMENT";
	/**
	 * Call ids for the three requests; they are passed to HttpUtil, the progress dialog and the
	 * waiting status, so each must stay distinct and above zero, because
	 * onRetainCustomNonConfigurationInstance treats only values above zero as a running call.
	 */
	private static final int HTTP_REQUEST_REVOKE = 1;
	private static final int HTTP_REQUEST_STRUCTURES_LIST = 2;
	private static final int HTTP_REQUEST_PRINT = 3;
	
	/**
	 * Set only while a request runs; onHttpResponse dismisses it and resets it to null, and
	 * progress updates are only logged while it is null.
	 */
	private HttpProgressDialog progressDialog;
	private Button buttonPrint;
	private Button buttonRevoke;
	private Button buttonDelete;
	private Button buttonMove;
	private Button buttonHome;
	private Button buttonMap;
	private TextView textViewAppointmentHeader;
	private TextView textViewAppointmentCitizen;	
	private TextView textViewAppointmentAccessType;
	private TextView textViewAppointmentHealthServices;
	private TextView textViewAppointmentZone;
	private TextView textViewAppointmentStructure;
	private TextView textViewAppointmentStructureAddress;
	private TextView textViewAppointmentCode;
	private TextView textViewAppointmentDate;
	private TextView textViewAppointmentAmountTotal;
	private TextView textViewAppointmentNotes;
	private TextView textViewAppointmentCodePayment;
	private TextView textViewAppointmentPrescriptionCodeSole;
	private TextView textViewAppointmentPrescriptionCode;
	private TextView textViewAppointmentExemption;
	private TextView textViewAppointmentIncomeBracket;
	private TextView textViewAppointmentPrint;
	
	/**
	 * Read from the intent in onCreate and used by every click and response handler afterwards.
	 */
	private Appointment selectedAppointment = null;
	/**
	 * True when no calling activity is known or the caller is AppointmentsActivity; it decides
	 * which buttons show and how Back behaves.
	 */
	private boolean isComingFromAppointmentList = false;
	/**
	 * Local path of the downloaded print document; it stays null when external storage is
	 * unavailable, and in that case the print button is hidden.
	 */
	private File modulePrintFile = null;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// After a rotation the previous instance returns the id of a call still running, so this
		// new instance registers itself as that call's listener.
		Object retainedObject = getLastCustomNonConfigurationInstance();
		if(retainedObject != null){
			int runningCallId = (Integer) retainedObject;
			HttpUtil.setNewCallListener(runningCallId, this);
		}
	    
		setContentView(R.layout.appointment);
		
		// getCallingActivity is null when the screen was started without asking for a result, and
		// that case counts as coming from the list too.
		if ((getCallingActivity() == null) || getCallingActivity().getClassName().equals(AppointmentsActivity.class.getName())) {
	        isComingFromAppointmentList = true;
        }
		
		this.prepareCommonWidgets();
		
		buttonPrint = (Button) findViewById(R.id.buttonAppointmentPrint);
		buttonPrint.setOnClickListener(this);
		buttonDelete = (Button) findViewById(R.id.buttonAppointmentDelete);
		buttonDelete.setOnClickListener(this);
		buttonRevoke = (Button) findViewById(R.id.buttonAppointmentRevoke);
		buttonRevoke.setOnClickListener(this);
		buttonMove = (Button) findViewById(R.id.buttonAppointmentMove);
		buttonMove.setOnClickListener(this);
		buttonHome = (Button) findViewById(R.id.buttonAppointmentHome);
		buttonHome.setOnClickListener(this);
		buttonMap = (Button) findViewById(R.id.buttonAppointmentStructureGeolocation);
		buttonMap.setOnClickListener(this);
		
		textViewAppointmentHeader = (TextView) findViewById(R.id.textViewAppointmentHeader);
		textViewAppointmentCitizen = (TextView) findViewById(R.id.textViewAppointmentCitizen);
		textViewAppointmentAccessType = (TextView) findViewById(R.id.textViewAppointmentAccessType);
		textViewAppointmentHealthServices = (TextView) findViewById(R.id.textViewAppointmentHealthServices);
		textViewAppointmentZone = (TextView) findViewById(R.id.textViewAppointmentZone);
		textViewAppointmentStructure = (TextView) findViewById(R.id.textViewAppointmentStructure);
		textViewAppointmentStructureAddress = (TextView) findViewById(R.id.textViewAppointmentStructureAddress);
		textViewAppointmentCode = (TextView) findViewById(R.id.textViewAppointmentCode);
		textViewAppointmentDate = (TextView) findViewById(R.id.textViewAppointmentDate);
		textViewAppointmentAmountTotal = (TextView) findViewById(R.id.textViewAppointmentAmountTotal);
		textViewAppointmentNotes = (TextView) findViewById(R.id.textViewAppointmentNotes);
		textViewAppointmentCodePayment = (TextView) findViewById(R.id.textViewAppointmentCodePayment);
		textViewAppointmentPrescriptionCodeSole = (TextView) findViewById(R.id.textViewAppointmentPrescriptionCodeSole);
		textViewAppointmentPrescriptionCode = (TextView) findViewById(R.id.textViewAppointmentPrescriptionCode);
		textViewAppointmentExemption = (TextView) findViewById(R.id.textViewAppointmentExemption);
		textViewAppointmentIncomeBracket = (TextView) findViewById(R.id.textViewAppointmentIncomeBracket);
		textViewAppointmentPrint = (TextView) findViewById(R.id.textViewAppointmentPrint);
		
		//<editor-fold defaultstate="collapsed" desc="Bind data">
		selectedAppointment = getIntent().getParcelableExtra(AppointmentActivity.EXTRA_APPOINTMENT);
				
		// Shows the nickname followed by the tax code in brackets.
		textViewAppointmentCitizen.setText(selectedAppointment.getNickname() + " (" + selectedAppointment.getCf() + ")");
		textViewAppointmentAccessType.setText(selectedAppointment.isSsnAccess() ? getText(R.string.label_booking_ssn) : getText(R.string.label_booking_lp));
		textViewAppointmentHealthServices.setText(CommonUtil.formatHealthServicesList(selectedAppointment.getHealthServices()));
		textViewAppointmentZone.setText(selectedAppointment.getZoneName());
		textViewAppointmentStructure.setText(selectedAppointment.getStructureName());
		// Each optional field falls back to a generic label resource when the appointment carries
		// no value.
		textViewAppointmentStructureAddress.setText(selectedAppointment.getStructureAddress() != null ? selectedAppointment.getStructureAddress() : getText(R.string.label_generic_unknown));
		textViewAppointmentCode.setText(selectedAppointment.getCode());
		textViewAppointmentDate.setText(CommonUtil.formatDateTimeLonger(this, selectedAppointment.getDate()));
		// A null amount is formatted as 0.
		textViewAppointmentAmountTotal.setText(CommonUtil.formatAmount( selectedAppointment.getAmount() != null ? selectedAppointment.getAmount() : 0));
		textViewAppointmentNotes.setText(selectedAppointment.getNotes() != null ? selectedAppointment.getNotes() : getText(R.string.label_generic_empty));
		// The payment code is placed into an HTML string resource, so it renders as a link;
		// without a code the row reads as unavailable.
		textViewAppointmentCodePayment.setText(selectedAppointment.getPaymentCode() != null ? Html.fromHtml(getString(R.string.label_appointment_code_payment_url, CommonUtil.formatPagonlineCode(selectedAppointment.getPaymentCode()))) : getText(R.string.label_generic_unavailable));
		
		// Needed so links inside the HTML payment text respond to taps.
		textViewAppointmentCodePayment.setMovementMethod(LinkMovementMethod.getInstance());
		
		// The regional prescription row shows only for SSN access with a value present, e.g. SSN
		// access with a null value hides it.
		boolean hidePrescriptionCodeSole = !(selectedAppointment.isSsnAccess() && selectedAppointment.getPrescriptionSole() != null);
		boolean hidePrescriptionCode = !selectedAppointment.isSsnAccess();
		// Exemption and income bracket start hidden and are revealed only for SSN access when the
		// appointment has a value for them.
		boolean hideExemption = true;
		boolean hideIncomeBracket = true;
		
		if (selectedAppointment.isSsnAccess()) {
			textViewAppointmentPrescriptionCodeSole.setText(selectedAppointment.getPrescriptionSole() != null ? selectedAppointment.getPrescriptionSole() : getText(R.string.label_generic_none));
			textViewAppointmentPrescriptionCode.setText(selectedAppointment.getPrescriptionCode() != null ? selectedAppointment.getPrescriptionCode() : getText(R.string.label_generic_none));
	
			if (selectedAppointment.getExemption() != null) {
				textViewAppointmentExemption.setText(selectedAppointment.getExemption());
				hideExemption = false;
			}
			
			if (selectedAppointment.getIncomeBracket() != null) {
				textViewAppointmentIncomeBracket.setText(CommonUtil.getIncomeBracketDescription(this, selectedAppointment.getIncomeBracket()));
				hideIncomeBracket = false;
			}
		}
		
		// Each hidden field also hides its matching label view, so no empty caption is left
		// behind.
		if (hidePrescriptionCodeSole) {
			((TextView) findViewById(R.id.textViewAppointmentPrescriptionCodeSoleLabel)).setVisibility(View.GONE);
			textViewAppointmentPrescriptionCodeSole.setVisibility(View.GONE);
		}
		
		if (hidePrescriptionCode) {
			((TextView) findViewById(R.id.textViewAppointmentPrescriptionCodeLabel)).setVisibility(View.GONE);
			textViewAppointmentPrescriptionCode.setVisibility(View.GONE);
		}
		
		if (hideExemption) {
			((TextView) findViewById(R.id.textViewAppointmentExemptionLabel)).setVisibility(View.GONE);
			textViewAppointmentExemption.setVisibility(View.GONE);
		}
		
		if (hideIncomeBracket) {
			((TextView) findViewById(R.id.textViewAppointmentIncomeBracketLabel)).setVisibility(View.GONE);
			textViewAppointmentIncomeBracket.setVisibility(View.GONE);
		}
		
		// The payment row hides only when there is neither a positive amount nor a payment code;
		// an amount of 25 with no code keeps the row and shows the unavailable text.
		boolean hidePaymentCode = (selectedAppointment.getAmount() == null || selectedAppointment.getAmount() == 0) && selectedAppointment.getPaymentCode() == null;
		if (hidePaymentCode) {
			((TextView) findViewById(R.id.textViewAppointmentCodePaymentLabel)).setVisibility(View.GONE);
			textViewAppointmentCodePayment.setVisibility(View.GONE);
		}
		
		// The status value indexes the status label array directly, so each status constant must
		// match a position in that array.
		String[] appointmentStatus = getResources().getStringArray(R.array.label_appointment_status);
		String header = appointmentStatus[selectedAppointment.getStatus()];
		// For an upcoming appointment the status entry is used as a format pattern, filled with
		// the day count from now to the appointment date, and the header gets a distinct
		// background.
		if (selectedAppointment.getStatus() == Appointment.APPOINTMENT_COMING) {
			header = String.format(header, CommonUtil.getDaysDifference(new Date(), selectedAppointment.getDate()));
			textViewAppointmentHeader.setBackgroundResource(R.drawable.shape_header_appointment_coming_background);
		}
		textViewAppointmentHeader.setText(header);
		
		// From the list, an upcoming appointment can be revoked or moved but not deleted, while
		// any other status can only be deleted; Home is hidden because Back returns to the list.
		if (isComingFromAppointmentList) {
			switch (selectedAppointment.getStatus()) {
				case Appointment.APPOINTMENT_COMING :
					buttonDelete.setVisibility(View.GONE);
					break;
				default :
					buttonRevoke.setVisibility(View.GONE);
					buttonMove.setVisibility(View.GONE);
			}
			buttonHome.setVisibility(View.GONE);
		} else {
			// Opened from elsewhere, the header and all action buttons are hidden, leaving Home,
			// print and map.
			textViewAppointmentHeader.setVisibility(View.GONE);
			buttonDelete.setVisibility(View.GONE);
			buttonRevoke.setVisibility(View.GONE);
			buttonMove.setVisibility(View.GONE);
		}
		
		// The map button needs a geolocation string to build its geo URI.
		if (selectedAppointment.getStructureGeolocation() == null) {
			buttonMap.setVisibility(View.GONE);
		}
		
		// With a saved document the button switches to opening it; without one, only upcoming
		// appointments keep the download button, and other statuses show a text instead.
		if (CommonUtil.isExternalStorageAvailable(this)) {
			modulePrintFile = CommonUtil.getAppointmentModulePrintFile(selectedAppointment.getCode(), this);
			if (modulePrintFile.exists()) {
				buttonPrint.setText(R.string.label_button_open_print);
				buttonPrint.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_button_document), null, null, null);
			} else if (selectedAppointment.getStatus() != Appointment.APPOINTMENT_COMING) {
				buttonPrint.setVisibility(View.GONE);
				textViewAppointmentPrint.setVisibility(View.VISIBLE);
			}
		} else {
			buttonPrint.setVisibility(View.GONE);
			textViewAppointmentPrint.setVisibility(View.VISIBLE);
		}
		//</editor-fold>
		
		if (getIntent().hasExtra(GCMIntentService.EXTRA_NOTIFICATION_CLICKED)) {
			String message = getString(R.string.message_appointment_reminder, 
					CommonUtil.formatDateWithDayBeforeTime(selectedAppointment.getDate(), false),
					CommonUtil.formatTime(selectedAppointment.getDate()),
					selectedAppointment.getStructureName());
			
			CommonUtil.showAlertDialog(this, message);
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id; each dialog listener below runs later on the UI thread and reads
		// selectedAppointment at that time.
		switch (v.getId()) {
			case R.id.buttonAppointmentPrint :
				// A null file means external storage was unavailable, and the button is hidden in
				// that case anyway.
				if (modulePrintFile != null) {
					// Missing file: ask before downloading it from the server; existing file: hand
					// it to a PDF viewer.
					if (!modulePrintFile.exists()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(R.string.message_appointment_confirm_print_download).setCancelable(false)
			    			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			    				public void onClick(DialogInterface dialog, int id) {
			    					// The connectivity check runs after confirmation, so going
			    					// offline while the dialog is open is still caught.
			    					if (!CommonUtil.isOnLine(AppointmentActivity.this)) {
			    						CommonUtil.showAlertDialog(AppointmentActivity.this, R.string.message_generic_no_connection);
			    					} else {
							    		try {
							    			// The request names the print method and identifies
							    			// the appointment by health authority id, tax code,
							    			// team card id and appointment code.
							    			JSONObject requestObject = new JSONObject();
							    			requestObject.put(Constants.FORM_PARAM_REQUEST_METHOD, Constants.METHOD_APPOINTMENT_PRINT);
					    	    			requestObject.put(Constants.FORM_PARAM_AUSL_ID, Constants.APP_AUSL_ID);
					    	    			requestObject.put(Constants.FORM_PARAM_CF, selectedAppointment.getCf());
					    	    			requestObject.put(Constants.FORM_PARAM_TEAM_ID, selectedAppointment.getTeamCardId());
					    	    			requestObject.put(Constants.FORM_PARAM_APPOINTMENT_ID, selectedAppointment.getCode());
					    	    			
					    	    			HashMap<String, String> formParams = new HashMap<String, String>();
					    	    			formParams.put(HttpUtil.PARAM_TOKEN, ApplicationInstance.APP_TOKEN);
					    					// The JSON text is encoded with the shared encoding
					    					// key and sent as the data form field next to the app
					    					// token.
					    					formParams.put(HttpUtil.PARAM_DATA, CommonUtil.encodeRequest(requestObject.toString(), CommonUtil.getEncodingKey()));
					    		    		
					    		    		HttpUtil.submitHttpRequest(HTTP_REQUEST_PRINT, CommonUtil.getActionUrl(Constants.ACTION_APPOINTMENT), formParams, AppointmentActivity.this);
							    		} catch (Exception exception) {
							    			Log.e(LOG_TAG, getString(R.string.log_generic_http_error, exception.getMessage()), exception);
							    			CommonUtil.showAlertDialog(AppointmentActivity.this, R.string.message_generic_http_error);
							    			// On a build or submit failure the method returns
							    			// before the waiting status and progress dialog are
							    			// set, so the screen stays usable.
							    			return;
							    		}
					    				
					    				// Recording the call id lets
					    				// onRetainCustomNonConfigurationInstance carry it across a
					    				// rotation; back is blocked until onHttpResponse clears
					    				// both.
					    				setWaitingForAsynchThreadCallbackStatus(HTTP_REQUEST_PRINT);
					    	    		preventBack(true);
					    				progressDialog = new HttpProgressDialog(AppointmentActivity.this, HTTP_REQUEST_PRINT);
					    				progressDialog.setIndeterminate(true);
					    				progressDialog.setMessage(AppointmentActivity.this.getText(R.string.message_generic_progress));
					    				progressDialog.show();
			    					}
			    				}
			    		    })
			    			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			    				public void onClick(DialogInterface dialog, int id) {
			    					dialog.cancel();
			    				}
			    		    });
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						Uri path = Uri.fromFile(modulePrintFile);
		            	Intent openPdfFile = new Intent(Intent.ACTION_VIEW);
		            	openPdfFile.setDataAndType(path, "application/pdf");

		            	try {
		            	    // No installed PDF viewer raises ActivityNotFoundException, which
		            	    // becomes a toast instead of a crash.
		            	    startActivity(openPdfFile);
		            	} catch (ActivityNotFoundException e) {
		            		Toast.makeText(this, R.string.message_appointment_no_pdf_viewer, Toast.LENGTH_LONG).show();
		            	}
					}
				}
				break;
			case R.id.buttonAppointmentDelete :
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.message_appointment_confirm_delete).setCancelable(false)
	    			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int id) {
	    					// Deletion only removes the local database record; no server request
	    					// is made.
	    					AppointmentDao.getInstance().delete(getMyCUPApplication().getAppDb(), AppointmentActivity.this.selectedAppointment, AppointmentActivity.this);
	    					Toast.makeText(AppointmentActivity.this, R.string.message_appointment_deleted, Toast.LENGTH_LONG).show();
	    					// RESULT_OK tells the caller the appointment changed before this
	    					// screen closes.
	    					AppointmentActivity.this.setResult(Activity.RESULT_OK);
	    					AppointmentActivity.this.finish();
	    				}
	    		    })
	    			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int id) {
	    					dialog.cancel();
	    				}
	    		    });
				AlertDialog alert = builder.create();
				alert.show();
				break;
			case R.id.buttonAppointmentRevoke :
				// The builder and alert variables declared in the delete case are reused here,
				// since all cases share one switch scope.
				builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.message_appointment_confirm_revoke).setCancelable(false)
	    			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int id) {
	    					if (!CommonUtil.isOnLine(AppointmentActivity.this)) {
	    						CommonUtil.showAlertDialog(AppointmentActivity.this, R.string.message_generic_no_connection);
	    					} else {
					    		try {
					    			JSONObject requestObject = new JSONObject();
					    			// Same payload as the print request, but with the revoke
					    			// method name.
					    			requestObject.put(Constants.FORM_PARAM_REQUEST_METHOD, Constants.METHOD_APPOINTMENT_REVOKE);
			    	    			requestObject.put(Constants.FORM_PARAM_AUSL_ID, Constants.APP_AUSL_ID);
			    	    			requestObject.put(Constants.FORM_PARAM_CF, selectedAppointment.getCf());
			    	    			requestObject.put(Constants.FORM_PARAM_TEAM_ID, selectedAppointment.getTeamCardId());
			    	    			requestObject.put(Constants.FORM_PARAM_APPOINTMENT_ID, selectedAppointment.getCode());
			    	    			
			    	    			HashMap<String, String> formParams = new HashMap<String, String>();
			    	    			formParams.put(HttpUtil.PARAM_TOKEN, ApplicationInstance.APP_TOKEN);
			    					formParams.put(HttpUtil.PARAM_DATA, CommonUtil.encodeRequest(requestObject.toString(), CommonUtil.getEncodingKey()));
			    		    		
			    		    		// Revoke goes to the appointment action URL, and its result is
			    		    		// handled under HTTP_REQUEST_REVOKE.
			    		    		HttpUtil.submitHttpRequest(HTTP_REQUEST_REVOKE, CommonUtil.getActionUrl(Constants.ACTION_APPOINTMENT), formParams, AppointmentActivity.this);
					    		} catch (Exception exception) {
					    			Log.e(LOG_TAG, getString(R.string.log_generic_http_error, exception.getMessage()), exception);
					    			CommonUtil.showAlertDialog(AppointmentActivity.this, R.string.message_generic_http_error);
					    			return;
					    		}
			    				
			    				setWaitingForAsynchThreadCallbackStatus(HTTP_REQUEST_REVOKE);
			    	    		preventBack(true);
			    				progressDialog = new HttpProgressDialog(AppointmentActivity.this, HTTP_REQUEST_REVOKE);
			    				progressDialog.setIndeterminate(true);
			    				progressDialog.setMessage(AppointmentActivity.this.getText(R.string.message_generic_progress));
			    				progressDialog.show();
	    					}
	    				}
	    		    })
	    			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int id) {
	    					dialog.cancel();
	    				}
	    		    });
				alert = builder.create();
				alert.show();
				break;
			case R.id.buttonAppointmentMove :
				builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.message_appointment_confirm_move).setCancelable(false)
	    			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int id) {
	    					if (!CommonUtil.isOnLine(AppointmentActivity.this)) {
	    						CommonUtil.showAlertDialog(AppointmentActivity.this, R.string.message_generic_no_connection);
	    					} else {
					    		try {
					    			JSONObject requestObject = new JSONObject();
					    			// Moving starts by requesting the structures list for the same
					    			// services, choosing the SSN or LP method by access type.
					    			requestObject.put(Constants.FORM_PARAM_REQUEST_METHOD, selectedAppointment.isSsnAccess() ? Constants.METHOD_HEALTH_SERVICE_SSN : Constants.METHOD_HEALTH_SERVICE_LP);
			    	    			requestObject.put(Constants.FORM_PARAM_AUSL_ID, Constants.APP_AUSL_ID);
			    	    			requestObject.put(Constants.FORM_PARAM_CF, selectedAppointment.getCf());
			    	    			requestObject.put(Constants.FORM_PARAM_TEAM_ID, selectedAppointment.getTeamCardId());
			    	    			
							    	// SSN access sends all prescription details and the id and
							    	// name of every health service as parallel JSON arrays.
							    	if (selectedAppointment.isSsnAccess()) {
							    		requestObject.put(Constants.FORM_PARAM_PRESCR_ID, selectedAppointment.getPrescriptionCode());
							    		requestObject.put(Constants.FORM_PARAM_PRESCR_REGIONAL_ID, selectedAppointment.getPrescriptionSole());
										requestObject.put(Constants.FORM_PARAM_PRESCR_DOCTOR, selectedAppointment.getPrescriptionDoctor());
										requestObject.put(Constants.FORM_PARAM_PRESCR_DATE, CommonUtil.dateToJson(selectedAppointment.getPrescriptionDate()));
										requestObject.put(Constants.FORM_PARAM_PRIORITY, selectedAppointment.getPriority());
										requestObject.put(Constants.FORM_PARAM_EXEMPTION_ID, selectedAppointment.getExemptionCode());
										requestObject.put(Constants.FORM_PARAM_EXEMPTION_NAME, selectedAppointment.getExemption());
										requestObject.put(Constants.FORM_PARAM_INCOME_BRACKET, selectedAppointment.getIncomeBracket());
										ArrayList<String> healthServicesCode = new ArrayList<String>();
										ArrayList<String> healthServicesDescription = new ArrayList<String>();
										for (Appointment.HealthService healthService: selectedAppointment.getHealthServices()) {
											healthServicesCode.add(healthService.getId());
											healthServicesDescription.add(healthService.getName());
										}
										requestObject.put(Constants.FORM_PARAM_HS_ID, new JSONArray(healthServicesCode));
										requestObject.put(Constants.FORM_PARAM_HS_NAME, new JSONArray(healthServicesDescription));
									} else {
										// LP access sends only the first health service, each as a
										// one-element array.
										requestObject.put(Constants.FORM_PARAM_HS_ID, new JSONArray(Arrays.asList(selectedAppointment.getHealthServices().get(0).getId())));
										requestObject.put(Constants.FORM_PARAM_HS_NAME, new JSONArray(Arrays.asList(selectedAppointment.getHealthServices().get(0).getName())));
									}
			    	    			
			    	    			HashMap<String, String> formParams = new HashMap<String, String>();
			    	    			formParams.put(HttpUtil.PARAM_TOKEN, ApplicationInstance.APP_TOKEN);
			    					formParams.put(HttpUtil.PARAM_DATA, CommonUtil.encodeRequest(requestObject.toString(), CommonUtil.getEncodingKey()));
			    		    		
			    		    		// Sent to the structure action URL under
			    		    		// HTTP_REQUEST_STRUCTURES_LIST, and the handler for that id
			    		    		// opens the zone selection.
			    		    		HttpUtil.submitHttpRequest(HTTP_REQUEST_STRUCTURES_LIST, CommonUtil.getActionUrl(Constants.ACTION_STRUCTURE), formParams, AppointmentActivity.this);
					    		} catch (Exception exception) {
					    			Log.e(LOG_TAG, getString(R.string.log_generic_http_error, exception.getMessage()), exception);
					    			CommonUtil.showAlertDialog(AppointmentActivity.this, R.string.message_generic_http_error);
					    			return;
					    		}
			    				
			    				setWaitingForAsynchThreadCallbackStatus(HTTP_REQUEST_STRUCTURES_LIST);
			    	    		preventBack(true);
			    				progressDialog = new HttpProgressDialog(AppointmentActivity.this, HTTP_REQUEST_STRUCTURES_LIST);
			    				progressDialog.setIndeterminate(true);
			    				progressDialog.setMessage(AppointmentActivity.this.getText(R.string.message_generic_progress));
			    				progressDialog.show();
	    					}
	    				}
	    		    })
	    			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int id) {
	    					dialog.cancel();
	    				}
	    		    });
				alert = builder.create();
				alert.show();
				break;
			case R.id.buttonAppointmentStructureGeolocation :
				// Builds a geo URI that searches for the stored geolocation at zoom 18, labelled
				// with the URL-encoded structure name in brackets.
				String geoAddress = "geo:0,0?z=18&q=" + selectedAppointment.getStructureGeolocation() + "(" + Uri.encode(selectedAppointment.getStructureName()) + ")";
				Uri geolocation = Uri.parse(geoAddress);
				Intent openMapsActivity = new Intent(Intent.ACTION_VIEW);
				// Restricting the intent to this one package means that, when it is not installed,
				// the catch below shows a toast.
				openMapsActivity.setPackage("com.google.android.apps.maps");
				openMapsActivity.setData(geolocation);
				try {
					startActivity(openMapsActivity);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, R.string.message_appointment_no_map_viewer, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.buttonAppointmentHome :
				Intent openHomeActivity = new Intent();
				openHomeActivity.setClass(this, HomeActivity.class);
				// CLEAR_TOP removes the activities above an existing Home instance in the task
				// instead of stacking a new one on top.
				openHomeActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(openHomeActivity);
				break;
		}		
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Returns null when no call is pending, so the next instance skips listener rebinding.
		Integer instance = null;
		
		int runningCallId = getWaitingForAsynchThreadCallbackStatus();
		if (runningCallId > 0) {
			// The old instance stops receiving callbacks, and its dialog is dismissed so it does
			// not leak past the destroyed window; the new instance has no dialog, so later
			// progress is only logged.
			HttpUtil.invalidateCallListener(runningCallId);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			instance = runningCallId;
		}
		
		return instance;
	}
	
	@Override
	public void onHttpProgress(int callId, int progressPercentage) {
		// Handles only the three ids used here; other ids are ignored.
		switch (callId) {
			case HTTP_REQUEST_REVOKE :
			case HTTP_REQUEST_STRUCTURES_LIST :
			case HTTP_REQUEST_PRINT :
				if (progressDialog != null) {
		    		// The dialog starts indeterminate, and the first percentage switches it to a
		    		// determinate bar.
		    		if (progressDialog.isIndeterminate()) {
		    			progressDialog.setIndeterminate(false);
		    		}
		    		progressDialog.setProgress(progressPercentage);
		    	} else {
		    		Log.d(LOG_TAG, getString(R.string.log_progress, progressPercentage));
		    	}
				break;
		}
	}
	
	@Override
	public void onHttpResponse(int callId, HttpServerResponse response) {
		switch (callId) {
			case HTTP_REQUEST_REVOKE :
				// wasSuccessful covers the transport; wasOk covers the server's own outcome inside
				// the decoded content.
				if (response.wasSuccessful()) {
					try {
						JSONObjectResponse responseObject = response.getContent();
						if (responseObject.wasOk()) {
							// A confirmed revoke marks the appointment canceled locally and
							// persists it before closing with RESULT_OK.
							selectedAppointment.setStatus(Appointment.APPOINTMENT_CANCELED);
							AppointmentDao.getInstance().update(getMyCUPApplication().getAppDb(), selectedAppointment);
							Toast.makeText(this, R.string.message_appointment_revoked, Toast.LENGTH_LONG).show();
							setResult(Activity.RESULT_OK);
							finish();
						} else {
							// A refused revoke with the invalidate flag means the appointment is
							// no longer valid, so it is marked canceled locally as well and the
							// screen closes once the user acknowledges.
							if (responseObject.getBoolean("invalidate")) {
								selectedAppointment.setStatus(Appointment.APPOINTMENT_CANCELED);
								AppointmentDao.getInstance().update(getMyCUPApplication().getAppDb(), selectedAppointment);
								showInvalidationAlertDialog(responseObject.getMessage());
							} else {
								CommonUtil.showAlertDialog(this, responseObject.getMessage());
							}
						}
					} catch (Exception exception) {
						// Any failure while reading the content, including a missing field, ends
						// in the generic bad-response alert.
						CommonUtil.showAlertDialog(this, R.string.message_generic_bad_response);						
					}
				} else {
					Log.e(LOG_TAG, getString(R.string.log_generic_error, response.getError().getMessage()));
					// An interrupted call gets its own message, separate from other transport
					// errors.
					CommonUtil.showAlertDialog(this, response.getError() instanceof InterruptedException ? R.string.message_generic_http_interrupted_error : R.string.message_generic_http_error);
				}
				
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				
				break;
			case HTTP_REQUEST_STRUCTURES_LIST :
				if (response.wasSuccessful()) {
					try {
						JSONObjectResponse responseObject = response.getContent();
						if (responseObject.wasOk()) {
							// The structures list, the appointment and the moving flag are left in
							// the application object for ZonesActivity and the screens after it to
							// read.
							StructuresList structuresList = CommonUtil.buildStructuresListFromResponse(responseObject);
							getMyCUPApplication().setAvailableStructures(structuresList);
							getMyCUPApplication().setSelectedAppointment(selectedAppointment);
							getMyCUPApplication().setIsMovingAppointment(true);
							
							Intent openZonesActivity = new Intent();
							openZonesActivity.setClass(this, ZonesActivity.class);
							// This screen stays in the back stack; it is not finished here.
							startActivity(openZonesActivity);
						} else {
							CommonUtil.showAlertDialog(this, responseObject.getMessage());
						}
					} catch (Exception exception) {
						CommonUtil.showAlertDialog(this, R.string.message_generic_bad_response);						
					}
				} else {
					Log.e(LOG_TAG, getString(R.string.log_generic_error, response.getError().getMessage()));
					CommonUtil.showAlertDialog(this, response.getError() instanceof InterruptedException ? R.string.message_generic_http_interrupted_error : R.string.message_generic_http_error);
				}
				
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				
				break;
			case HTTP_REQUEST_PRINT :
				if (response.wasSuccessful()) {
					try {
						JSONObjectResponse responseObject = response.getContent();
						if (responseObject.wasOk()) {
							// The document arrives Base64-encoded in the file field and is written
							// to the path chosen in onCreate.
							String file = responseObject.getString("file");
					    	try {
					    		byte[] fileContent = Base64.decode(file, Base64.DEFAULT);
								CommonUtil.saveFile(fileContent, modulePrintFile);
								// After saving, the button turns into the open action without a
								// reload, matching the state onCreate sets when the file exists.
								buttonPrint.setText(R.string.label_button_open_print);
								buttonPrint.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_button_document), null, null, null);
								Toast.makeText(this, R.string.message_appointment_printed, Toast.LENGTH_LONG).show();
							} catch (Exception e) {
								// Decode and save failures get their own alert, apart from the
								// bad-response alert used for unreadable content.
								CommonUtil.showAlertDialog(this, R.string.message_appointment_save_file_error);
							}
						} else {
							// Same invalidate handling as revoke: mark canceled, persist, then
							// close after the alert.
							if (responseObject.getBoolean("invalidate")) {
								selectedAppointment.setStatus(Appointment.APPOINTMENT_CANCELED);
								AppointmentDao.getInstance().update(getMyCUPApplication().getAppDb(), selectedAppointment);
								showInvalidationAlertDialog(responseObject.getMessage());
							} else {
								CommonUtil.showAlertDialog(this, responseObject.getMessage());
							}
						}
					} catch (Exception exception) {
						CommonUtil.showAlertDialog(this, R.string.message_generic_bad_response);						
					}
				} else {
					Log.e(LOG_TAG, getString(R.string.log_generic_error, response.getError().getMessage()));
					CommonUtil.showAlertDialog(this, response.getError() instanceof InterruptedException ? R.string.message_generic_http_interrupted_error : R.string.message_generic_http_error);
				}
				
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				
				break;
		}
		
		// Runs for every response, so the waiting status, back blocking and dialog reference are
		// always cleared once a call ends.
		resetWaitingForAsynchThreadCallbackStatus();
		preventBack(false);
		progressDialog = null;
	}
	
	@Override
	public void onBackPressed() {
		// When the screen was not opened from the list, Back goes to Home instead of returning to
		// the previous activity.
		if (isComingFromAppointmentList) {
			super.onBackPressed();
		} else {
			Intent openHomeActivity = new Intent();
			openHomeActivity.setClass(this, HomeActivity.class);
			openHomeActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(openHomeActivity);
		}
	}
	
	/**
	 * Shows the server message inside the invalidation text; the dialog cannot be dismissed
	 * without OK, which closes the screen with RESULT_OK so the caller sees the status change.
	 */
	private void showInvalidationAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.message_appointment_invalidated, message)).setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					AppointmentActivity.this.setResult(Activity.RESULT_OK);
					AppointmentActivity.this.finish();
				}
		    });
		AlertDialog alert = builder.create();
		alert.show();
	}
}

/*
 * Shows one structure and a candidate slot for the appointment held in the application's
 * selected-appointment state, and books or moves that appointment once the user confirms. onCreate
 * fills the views from that appointment. It uses either the appointment's own date
 * (first-availability mode) or a date passed in the intent. The book button asks for confirmation,
 * builds a JSON request, encodes it into form parameters and submits it under call id
 * HTTP_REQUEST_BOOK. onHttpProgress and onHttpResponse receive the callbacks for that id. On
 * success the appointment is updated from the response, saved through AppointmentDao and shown in
 * AppointmentActivity. Across configuration changes the running call id is retained and its
 * listener is rebound in onCreate.
 */
package it.callalio.mycup.client.re.ausl.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import it.callalio.mycup.client.re.ausl.ApplicationInstance;
import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.dao.AppointmentDao;
import it.callalio.mycup.client.re.ausl.http.HttpCallListener;
import it.callalio.mycup.client.re.ausl.http.HttpServerResponse;
import it.callalio.mycup.client.re.ausl.http.HttpUtil;
import it.callalio.mycup.client.re.ausl.http.JSONObjectResponse;
import it.callalio.mycup.client.re.ausl.http.dialog.HttpProgressDialog;
import it.callalio.mycup.client.re.ausl.model.Appointment;
import it.callalio.mycup.client.re.ausl.properties.Constants;
import it.callalio.mycup.client.re.ausl.util.CommonUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StructureActivity extends BaseOperationActivity implements View.OnClickListener, HttpCallListener {
	
	private static final String LOG_TAG = "STRUCTURE";
	
	/**
	 * Request code passed to startActivityForResult when the booked appointment is opened after a
	 * successful response.
	 */
	private static final int VIEW_BOOKED_APPOINTMENT_REQUEST = 1;	
	
	/**
	 * Boolean intent extra. When it is absent the activity defaults to first-availability mode.
	 */
	public static final String EXTRA_OPEN_MODE_FIRST_AVAILABILITY = "mode";
	/**
	 * Serializable Date extra holding the slot to show. It is read only when first-availability
	 * mode is off.
	 */
	public static final String EXTRA_CHOOSEN_DATE = "date";
	
	/**
	 * Call id for the booking request. It ties together the submission, the waiting status, the
	 * progress dialog and the dispatch in both HTTP callbacks.
	 */
	private static final int HTTP_REQUEST_BOOK = 1;
	
	/**
	 * Non-null only while a booking request started by this instance is showing progress. It is
	 * set back to null after every response and is never set on a recreated instance.
	 */
	private HttpProgressDialog progressDialog;
	
	private TextView textViewStructureName;
	private TextView textViewStructureAddress;
	private TextView textViewStructureAmount;
	private TextView textViewStructureAvailability;
	private Button buttonStructureBookAvailability;
	private Button buttonStructureSearchOtherAvailabilities;
	
	/**
	 * True shows and books the appointment's own date; false shows and books the date received in
	 * EXTRA_CHOOSEN_DATE.
	 */
	private boolean showFirstAvailabilityMode = true;
	
	/**
	 * Taken from the application in onCreate. The response handler writes the booking result into
	 * it before storing it and passing it on.
	 */
	private Appointment newAppointment = null;
	/**
	 * Date both displayed and sent as the appointment date in the request.
	 */
	private Date viewAppointmentDate = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
		
        // A non-null value means the previous instance was destroyed by a configuration change
        // while a request was running. Rebinding the listener to this instance lets the pending
        // response reach it.
        if (getLastCustomNonConfigurationInstance() != null) {
        	
        	// The cast holds because onRetainCustomNonConfigurationInstance returns either a boxed
        	// int or null.
        	int runningCallId = (Integer)getLastCustomNonConfigurationInstance();
    		
    		HttpUtil.setNewCallListener(runningCallId, this);
        	
        }
        
        setContentView(R.layout.structure);
        
        newAppointment = getMyCUPApplication().getSelectedAppointment();
        
        showFirstAvailabilityMode = getIntent().getBooleanExtra(EXTRA_OPEN_MODE_FIRST_AVAILABILITY, true);
        // Default for first-availability mode; replaced just below when a chosen date was passed.
        viewAppointmentDate = newAppointment.getDate();
        
        if (!showFirstAvailabilityMode) {
        	
        	viewAppointmentDate = (Date)getIntent().getSerializableExtra(EXTRA_CHOOSEN_DATE);
        	
        }
        
        prepareCommonWidgets();
                
        buttonStructureBookAvailability = (Button) findViewById(R.id.buttonStructureBookAvailability);
        buttonStructureBookAvailability.setOnClickListener(this);
        
        buttonStructureSearchOtherAvailabilities = (Button) findViewById(R.id.buttonStructureSearchOtherAvailabilities);
        buttonStructureSearchOtherAvailabilities.setOnClickListener(this);
        
        textViewStructureName = (TextView) findViewById(R.id.textViewStructureName);
        textViewStructureAddress = (TextView) findViewById(R.id.textViewStructureAddress);
        textViewStructureAmount = (TextView) findViewById(R.id.textViewStructureAmount);
        textViewStructureAvailability = (TextView) findViewById(R.id.textViewStructureAvailability);
        
        textViewStructureName.setText(newAppointment.getStructureName());
        // Falls back to the generic unknown label when the structure has no address.
        textViewStructureAddress.setText(newAppointment.getStructureAddress() != null? newAppointment.getStructureAddress() : getText(R.string.label_generic_unknown));
        
        // SSN access hides both the amount label and the value. Otherwise the amount is formatted,
        // or shown as unknown when null.
        if (!newAppointment.isSsnAccess()) {
        	
        	textViewStructureAmount.setText(newAppointment.getAmount() != null? CommonUtil.formatAmount(newAppointment.getAmount()) : getText(R.string.label_generic_unknown));
            
        }
        else {
        	
        	((TextView)findViewById(R.id.textViewStructureAmountLabel)).setVisibility(View.GONE);
        	
        	textViewStructureAmount.setVisibility(View.GONE);
        	
        }
        
        textViewStructureAvailability.setText(CommonUtil.formatDateTimeLonger(this, viewAppointmentDate));
        
        // In chosen-date mode the label and button text change, and the search-other button is
        // hidden because the user already came from an alternative search.
        if (!showFirstAvailabilityMode) {
        	
        	((TextView)findViewById(R.id.textViewStructureAvailabilityLabel)).setText(R.string.label_structure_other_availability);
        	
        	buttonStructureBookAvailability.setText(R.string.label_button_book);
        	
        	buttonStructureSearchOtherAvailabilities.setVisibility(View.GONE);
        	
        }
        
        toolbar.setSubtitle(getString(R.string.label_generic_current_citizen, newAppointment.getNickname()));
		
    }

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {

			case R.id.buttonStructureBookAvailability:
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				// Picks one of four messages: first availability or chosen date, each for a move
				// or a new booking. Only the chosen-date messages receive the formatted date and
				// time.
				builder.setMessage(showFirstAvailabilityMode? getString(getMyCUPApplication().isMovingAppointment()? R.string.message_structure_confirm_move_first_availability : R.string.message_structure_confirm_book_first_availability) : getString(getMyCUPApplication().isMovingAppointment()? R.string.message_structure_confirm_move : R.string.message_structure_confirm_book, CommonUtil.formatDate(viewAppointmentDate), CommonUtil.formatTime(viewAppointmentDate)))
			    	   .setCancelable(false)
			    	   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			    		   public void onClick(DialogInterface dialog, int id) {
			    			   
			    			   // Checks connectivity before building anything. When offline, only
			    			   // an alert is shown and no request is made.
			    			   if (!CommonUtil.isOnLine(StructureActivity.this)) {
			    				   
			    				   CommonUtil.showAlertDialog(StructureActivity.this, R.string.message_generic_no_connection);
			    				   
			    			   }
			    			   else {
			    				   
			    				   try {
						    		   		
					    			   		JSONObject requestObject = new JSONObject();
					    			   		
					    			   		// The same payload serves both operations; only the
					    			   		// method and the appointment id added further down
					    			   		// differ.
					    			   		requestObject.put(Constants.FORM_PARAM_REQUEST_METHOD, getMyCUPApplication().isMovingAppointment()? Constants.METHOD_APPOINTMENT_MOVE : Constants.METHOD_APPOINTMENT_BOOK);
					    			   		requestObject.put(Constants.FORM_PARAM_AUSL_ID, Constants.APP_AUSL_ID);
							    			requestObject.put(Constants.FORM_PARAM_CF, newAppointment.getCf());
							    			requestObject.put(Constants.FORM_PARAM_EMAIL, newAppointment.getEmail());
							    			requestObject.put(Constants.FORM_PARAM_PHONE_NUMBER, newAppointment.getPhone());
							    			requestObject.put(Constants.FORM_PARAM_TEAM_ID, newAppointment.getTeamCardId());
							    			// The access type also decides which fields follow:
							    			// SSN sends the prescription data, the other type
							    			// sends only service and structure data.
							    			requestObject.put(Constants.FORM_PARAM_ACCESS_TYPE, newAppointment.isSsnAccess()? Constants.FORM_VALUE_ACCESS_TYPE_SSN : Constants.FORM_VALUE_ACCESS_TYPE_LP);
							    			
							    			// SSN sends every health service as two parallel
							    			// arrays, so the code at index i and the name at index
							    			// i describe the same service.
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
								    			
								    			for (Appointment.HealthService healthService :  newAppointment.getHealthServices()) {
								    				
								    				healthServicesCode.add(healthService.getId());
								    				healthServicesDescription.add(healthService.getName());
								    				
								    			}
								    			
								    			requestObject.put(Constants.FORM_PARAM_HS_ID, new JSONArray(healthServicesCode));
								    			requestObject.put(Constants.FORM_PARAM_HS_NAME, new JSONArray(healthServicesDescription));
							    				
							    			}
							    			else {
							    				
							    				// Without SSN access only the first health service
							    				// is sent, so the list must not be empty here.
							    				requestObject.put(Constants.FORM_PARAM_HS_ID, new JSONArray(Arrays.asList(newAppointment.getHealthServices().get(0).getId())));
								    			requestObject.put(Constants.FORM_PARAM_HS_NAME, new JSONArray(Arrays.asList(newAppointment.getHealthServices().get(0).getName())));
							    				
							    			}
							    			
							    			requestObject.put(Constants.FORM_PARAM_STRUCTURE_ID, newAppointment.getStructureId());
							    			requestObject.put(Constants.FORM_PARAM_APPOINTMENT_DATE, CommonUtil.dateToJson(viewAppointmentDate));
							    			
							    			// The existing appointment code is added only when
							    			// moving, to identify the booking being replaced.
							    			if (getMyCUPApplication().isMovingAppointment()) {
							    				
							    				requestObject.put(Constants.FORM_PARAM_APPOINTMENT_ID, newAppointment.getCode());
							    				
							    			}
							    			
							    			HashMap<String, String> formParams = new HashMap<String, String>();
							    			
							    			formParams.put(HttpUtil.PARAM_TOKEN, ApplicationInstance.APP_TOKEN);
							    			// The whole JSON request is encoded with the app's
							    			// encoding key and sent as the data parameter next to
							    			// the app token.
							    			formParams.put(HttpUtil.PARAM_DATA, CommonUtil.encodeRequest(requestObject.toString(), CommonUtil.getEncodingKey()));
							    				
							    			// Submission is asynchronous. Results arrive through
							    			// this activity's HttpCallListener methods tagged with
							    			// HTTP_REQUEST_BOOK.
							    			HttpUtil.submitHttpRequest(HTTP_REQUEST_BOOK, CommonUtil.getActionUrl(Constants.ACTION_APPOINTMENT), formParams, StructureActivity.this);
					    			   		
						    			}
						    			catch (Exception e) {
						    				
						    				// Any failure while building or submitting is logged
						    				// and shown. The return skips the waiting status, back
						    				// blocking and progress dialog below.
						    				Log.e(LOG_TAG, getString(R.string.log_generic_http_error, e.getMessage()),e);
						    				
						    				CommonUtil.showAlertDialog(StructureActivity.this, R.string.message_generic_http_error);
						    				return;
						    				
						    			}
			    				   
						    		// Records the running call id that
						    		// onRetainCustomNonConfigurationInstance reads, and blocks
						    		// back navigation until onHttpResponse clears both.
						    		setWaitingForAsynchThreadCallbackStatus(HTTP_REQUEST_BOOK);
						    		
						    		preventBack(true);
						    		
						    		// The dialog starts indeterminate and switches to a percentage
						    		// on the first progress callback.
						    		progressDialog = new HttpProgressDialog(StructureActivity.this, HTTP_REQUEST_BOOK);
						    		
									progressDialog.setIndeterminate(true);
						    		progressDialog.setMessage(getText(R.string.message_generic_progress));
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
			    
				break;

			// Opens the alternative availability search with no extras; that screen works from the
			// application's selected appointment state.
			case R.id.buttonStructureSearchOtherAvailabilities:
				
				// Procedi con la ricerca alternativa
				
				Intent openAvailabilitiesSearchActivity = new Intent();
				
				openAvailabilitiesSearchActivity.setClass(this, AvailabilitiesSearchActivity.class);
				
				startActivity(openAvailabilitiesSearchActivity);
				
				break;

			default:
				
				break;
		
		}
				
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
	   // Preserve the identifier of the HTTP current request to restore it upon recreation
		
    	int runningCallId = this.getWaitingForAsynchThreadCallbackStatus();
    	
    	if (runningCallId > 0) {
    		
    		HttpUtil.invalidateCallListener(runningCallId);
    		
    		if (progressDialog != null) {
    			
    			progressDialog.dismiss();
    			
    		}
    		
    		return runningCallId;
    		
    	}
    	
    	return null;
    }

	@Override
	public void onHttpProgress(int callId, int progressPercentage) {
		
		switch (callId) {

			case HTTP_REQUEST_BOOK:
				
				// After recreation there is no dialog, so progress is only written to the debug
				// log.
				if (progressDialog != null) {
					
					// The first progress value turns the spinner into a percentage bar; later
					// values only update it.
					if (progressDialog.isIndeterminate()) {
						
						progressDialog.setIndeterminate(false);
						
					}
					
					progressDialog.setProgress(progressPercentage);
					
				}
				else {
					
					Log.d(LOG_TAG, getString(R.string.log_progress, progressPercentage));
					
				}			
				
			break;

			default:
				
			break;
		
		}
		
	}
	
	@Override
	public void onHttpResponse(int callId, HttpServerResponse response) {
		
		switch (callId) {

			case HTTP_REQUEST_BOOK:
				
				// wasSuccessful covers the transport; wasOk covers the server's own result inside
				// the returned content.
				if (response.wasSuccessful()) {
					
					try {
						
						JSONObjectResponse responseObject = response.getContent();
						
						if (responseObject.wasOk()) {
							
							// Captured before setCode overwrites it, because the old code is
							// needed to delete the old appointment's print file after a move.
							String previousCode = null;
							
							if (getMyCUPApplication().isMovingAppointment()) {
								
								previousCode = newAppointment.getCode();
								
							}
							
							// The local appointment takes its status, code, date and both amounts
							// from the response keys bookingCode, bookingDate, totalAmount and
							// fixedAmount.
							newAppointment.setStatus(Appointment.APPOINTMENT_COMING);
							newAppointment.setCode(responseObject.getString("bookingCode"));
							newAppointment.setDate(CommonUtil.dateFromJson(responseObject.getString("bookingDate")));
							newAppointment.setAmount(responseObject.getInt("totalAmount"));
							newAppointment.setFixedAmount(responseObject.getInt("fixedAmount"));
							
							// Notes and payment code are optional. When absent or JSON null they
							// are set to null explicitly so no earlier value is kept.
							if (!responseObject.isNull("notes")) {
								
								newAppointment.setNotes(responseObject.getString("notes").trim());
									
							}
							else {
								
								newAppointment.setNotes(null);
								
							}
							
							if (!responseObject.isNull("paymentCode")) {
								
								newAppointment.setPaymentCode(responseObject.getString("paymentCode"));
								
							}
							else {
								
								newAppointment.setPaymentCode(null);
								
							}
							
							try {
								
								// A new booking is inserted, while a moved one is updated in
								// place. The old print file, found by the previous code, is
								// deleted only when external storage is available.
								if (!getMyCUPApplication().isMovingAppointment()) {
									
									AppointmentDao.getInstance().insert(getMyCUPApplication().getAppDb(), newAppointment);
									
								}
								else {
									
									AppointmentDao.getInstance().update(getMyCUPApplication().getAppDb(), newAppointment);
									
									if (CommonUtil.isExternalStorageAvailable(this)) {
										
										CommonUtil.getAppointmentModulePrintFile(previousCode, this).delete();	
										
									}
									
								}
								
								Intent openAppointmentActivity = new Intent();
						    	
						    	openAppointmentActivity.setClass(this, AppointmentActivity.class);
						    	
						    	// CLEAR_TOP removes activities above an existing
						    	// AppointmentActivity before the updated appointment is shown.
						    	openAppointmentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						    	
						    	openAppointmentActivity.putExtra(AppointmentActivity.EXTRA_APPOINTMENT, newAppointment);
						    	
						        startActivityForResult(openAppointmentActivity, VIEW_BOOKED_APPOINTMENT_REQUEST);
								
								Toast.makeText(this, !getMyCUPApplication().isMovingAppointment()? R.string.message_appointment_booked : R.string.message_appointment_moved, Toast.LENGTH_SHORT).show();
								
							}
							catch (SQLException e) {
								
								// Reached when the server booked the slot but the local save
								// failed. The alert repeats date, time, fiscal code and booking
								// code so the user keeps the details.
								Log.e(LOG_TAG, getString(R.string.log_generic_error, e.getMessage()));
								
								CommonUtil.showAlertDialog(this, getString(R.string.message_structure_appointment_store_error, CommonUtil.formatDate(newAppointment.getDate()), CommonUtil.formatTime(newAppointment.getDate()), newAppointment.getCf(), newAppointment.getCode()));
								
							}
							
						}
						else {
							
							// Prova a vedere se chiedere all'utente di invalidare l'appuntamento
							
							if (!getMyCUPApplication().isMovingAppointment()) {
								
								CommonUtil.showAlertDialog(this, responseObject.getMessage());							
								
							}
							else {
								
								// A failed move may carry an invalidate flag. The local
								// appointment is then marked canceled, and confirming the dialog
								// returns to AppointmentsActivity with CLEAR_TOP.
								if (responseObject.getBoolean("invalidate")) {
									
									AppointmentDao.getInstance().updateStatus(getMyCUPApplication().getAppDb(), newAppointment.getId(), Appointment.APPOINTMENT_CANCELED);
																	
									AlertDialog.Builder builder = new AlertDialog.Builder(this);
									
									builder.setMessage(getString(R.string.message_appointment_invalidated, responseObject.getMessage()))
								    	   .setCancelable(false)
								    	   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								    		   public void onClick(DialogInterface dialog, int id) {
								    			   
								    			   dialog.cancel();
								    			   
								    			   Intent openAppointmentsActivity = new Intent();
								    			   
								    			   openAppointmentsActivity.setClass(StructureActivity.this, AppointmentsActivity.class);
								    			   
								    			   openAppointmentsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								    			   
								    			   startActivity(openAppointmentsActivity);
								    			   
								    		   }
								    	   });
									
									AlertDialog alert = builder.create();
									
									alert.show();
									
								}
								else {
									
									CommonUtil.showAlertDialog(this, responseObject.getMessage());
									
								}
								
							}
							
						}
						
					}
					catch (Exception e) {
						
						// Any exception while reading the response content, including a missing
						// key, ends in the generic bad-response alert.
						CommonUtil.showAlertDialog(this, R.string.message_generic_bad_response);
						
					}
					
				}
				else {
					
					Log.e(LOG_TAG, getString(R.string.log_generic_error, response.getError().getMessage()));
					
					// An interrupted call gets its own message; every other transport error gets
					// the generic HTTP error.
					CommonUtil.showAlertDialog(this, response.getError() instanceof InterruptedException? R.string.message_generic_http_interrupted_error : R.string.message_generic_http_error);
					
				}
				
				// The dialog is dismissed for this call id whether the outcome was success, server
				// error or exception.
				if (progressDialog != null) {
					
					progressDialog.dismiss();
					
				}
				
			break;

			default:
				
				break;
		
		}
		
		// Runs for every call id, clearing the waiting status, re-enabling back and dropping the
		// dialog reference, so no later progress reaches a dismissed dialog.
		resetWaitingForAsynchThreadCallbackStatus();

        preventBack(false);

		progressDialog = null;
		
	}

}

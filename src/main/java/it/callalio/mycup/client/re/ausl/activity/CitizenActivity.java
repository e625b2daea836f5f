/*
 * Edits one citizen record: it creates, updates or deletes it in the local database through
 * CitizenDao, and for a new citizen it first has the privacy agreement signed on the server.
 * onCreate fills the form from the intent extra, or leaves it blank for a new citizen. onClick
 * validates the fields and rejects duplicates. An existing citizen is then updated directly, while
 * a new one goes through showPrivacyDialog, fetching the agreement text over HTTP if the
 * application has not cached it. Accepting the agreement sends a sign request, and onHttpResponse
 * inserts the citizen only when the server confirms it. A running call id survives recreation
 * through onRetainCustomNonConfigurationInstance and HttpUtil.setNewCallListener, while
 * editingCitizen and the signing flag are kept in the instance-state Bundle.
 */
package it.callalio.mycup.client.re.ausl.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import it.callalio.mycup.client.re.ausl.ApplicationInstance;
import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.dao.AppointmentDao;
import it.callalio.mycup.client.re.ausl.dao.CitizenDao;
import it.callalio.mycup.client.re.ausl.http.HttpCallListener;
import it.callalio.mycup.client.re.ausl.http.HttpServerResponse;
import it.callalio.mycup.client.re.ausl.http.HttpUtil;
import it.callalio.mycup.client.re.ausl.http.JSONObjectResponse;
import it.callalio.mycup.client.re.ausl.http.dialog.HttpProgressDialog;
import it.callalio.mycup.client.re.ausl.model.Appointment;
import it.callalio.mycup.client.re.ausl.model.Citizen;
import it.callalio.mycup.client.re.ausl.properties.Constants;
import it.callalio.mycup.client.re.ausl.util.CommonUtil;
import it.callalio.mycup.client.re.ausl.util.FiscalCode;
import it.callalio.mycup.client.re.ausl.util.TEAMCardCode;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CitizenActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, HttpCallListener {
	
	/**
	 * Key used both for the intent extra read in onCreate and for the Bundle entry written in
	 * onSaveInstanceState.
	 */
	public static final String EXTRA_CITIZEN = "citizen";
	
	private static final String LOG_TAG = "CITIZEN";

	/**
	 * Call ids given to HttpUtil and HttpProgressDialog and switched on in onHttpProgress and
	 * onHttpResponse, so the two values must differ. onRetainCustomNonConfigurationInstance treats
	 * a value above 0 as a running call, so they must also be positive.
	 */
	private static final int HTTP_REQUEST_PRIVACY = 1;
	private static final int HTTP_REQUEST_SIGN = 2;
	
	private EditText editTextCitizenNickname;
	private EditText editTextCitizenFiscalCode;
	private EditText editTextCitizenTeamCardId;
	private EditText editTextCitizenEmail;
	private EditText editTextCitizenPhone;
	private CheckBox checkBoxCitizenDefault;
	private Button buttonCitizenSave;
	private Button buttonCitizenDelete;
	private Button buttonCitizenPrivacy;
	
	/**
	 * Collects the form values on save. The save branch treats an id of 0 as a citizen not yet
	 * stored, which sends it through privacy signing and insert instead of a direct update.
	 */
	private Citizen editingCitizen = new Citizen();
	
	/**
	 * Tells onHttpResponse how to show fetched privacy text. True, set by the save path, adds
	 * accept and refuse buttons; false, set by the privacy button, shows it read-only. It is
	 * stored under "signing" so a response arriving after recreation is still handled the right
	 * way.
	 */
	private boolean isRequestingPrivacyForSigning;
	
	/**
	 * Each dialog is created when its request starts and set back to null at the end of
	 * onHttpResponse. Callbacks after recreation find them null, which is why the progress and
	 * retain code check for null.
	 */
	private HttpProgressDialog progressDialogPrivacy;
	private HttpProgressDialog progressDialogSign;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The retained object is the call id returned by onRetainCustomNonConfigurationInstance.
		// The listener is rebound to this new instance so the pending response reaches it rather
		// than the destroyed one.
		if (getLastCustomNonConfigurationInstance() != null) {	// resume waiting for callback?
			int runningCallId = (Integer)getLastCustomNonConfigurationInstance();
			HttpUtil.setNewCallListener(runningCallId, this);
		}
		
		setContentView(R.layout.citizen);
		
		prepareCommonWidgets();
		
		buttonCitizenSave = (Button) findViewById(R.id.buttonCitizenSave);
		buttonCitizenSave.setOnClickListener(this);
		
		buttonCitizenDelete = (Button) findViewById(R.id.buttonCitizenDelete);
		buttonCitizenDelete.setOnClickListener(this);
		
		buttonCitizenPrivacy = (Button) findViewById(R.id.buttonCitizenPrivacy);
		buttonCitizenPrivacy.setOnClickListener(this);
		
		
		editTextCitizenNickname = (EditText) findViewById(R.id.editTextCitizenNickname);
		editTextCitizenFiscalCode = (EditText) findViewById(R.id.editTextCitizenFiscalCode);
		
		editTextCitizenTeamCardId = (EditText) findViewById(R.id.editTextCitizenTeamCard);
		// The team card field starts with the regional prefix; onFocusChange places the cursor
		// after it.
		editTextCitizenTeamCardId.setText(Constants.DEFAULT_TEAM_CARD_REGIONAL_PREFIX);
		editTextCitizenTeamCardId.setOnFocusChangeListener(this);
		
		editTextCitizenEmail = (EditText) findViewById(R.id.editTextCitizenEmail);
		editTextCitizenPhone = (EditText) findViewById(R.id.editTextCitizenPhone);
		checkBoxCitizenDefault = (CheckBox) findViewById(R.id.checkBoxCitizenDefault);
		
		Citizen selectedCitizen = getIntent().getParcelableExtra(EXTRA_CITIZEN);
		if (selectedCitizen != null) {
			editingCitizen = selectedCitizen;
			
			editTextCitizenNickname.setText(selectedCitizen.getNickname());
			editTextCitizenFiscalCode.setText(selectedCitizen.getCf());
			// A stored citizen's fiscal code cannot be edited. The delete path uses it to remove
			// that citizen's appointments.
			editTextCitizenFiscalCode.setEnabled(false);
			editTextCitizenTeamCardId.setText(selectedCitizen.getTeamCardId());
			editTextCitizenEmail.setText(selectedCitizen.getEmail());
			editTextCitizenPhone.setText(selectedCitizen.getPhone());
			
			checkBoxCitizenDefault.setChecked(selectedCitizen.isDefault());
		}
		else {
			// A new citizen has nothing to delete and signs privacy during save, so both buttons
			// are hidden.
			buttonCitizenDelete.setVisibility(View.GONE);
			buttonCitizenPrivacy.setVisibility(View.GONE);
			setTitle(R.string.label_citizen_new_title);
		}
		
		// This runs after the intent handling, so the restored editingCitizen replaces the copy
		// taken from the intent.
		if (savedInstanceState != null) {	// recreated: keep the citizen being saved and what the running privacy request is for
			editingCitizen = savedInstanceState.getParcelable(EXTRA_CITIZEN);
			isRequestingPrivacyForSigning = savedInstanceState.getBoolean("signing");
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(EXTRA_CITIZEN, editingCitizen);
		outState.putBoolean("signing", isRequestingPrivacyForSigning);
	}
	
	@Override
	public void onClick(View v) {
		CitizenDao citizenDao = CitizenDao.getInstance();

		switch (v.getId()) {
			case R.id.buttonCitizenPrivacy:	// community privacy
				// The agreement text cached by the application; null means it has not been fetched
				// yet, so a request is sent.
				String agreement = getMyCUPApplication().getPrivacyAgreement();
				
				if (agreement != null) {
					showPrivacyDialog(agreement, false);
				}
				else {
					if (!CommonUtil.isOnLine(this))
						CommonUtil.showAlertDialog(this, R.string.message_generic_no_connection);
					else {
						try {
							JSONObject requestObject = new JSONObject();
							requestObject.put(Constants.FORM_PARAM_AUSL_ID, Constants.APP_AUSL_ID);
							
							HashMap<String, String> formParams = new HashMap<String, String>();
				            formParams.put(HttpUtil.PARAM_TOKEN, ApplicationInstance.APP_TOKEN);
				            formParams.put(HttpUtil.PARAM_DATA, CommonUtil.encodeRequest(requestObject.toString(), CommonUtil.getEncodingKey()));
				            
				            // False makes the response show the text read-only, without starting a
				            // signature.
				            isRequestingPrivacyForSigning = false;
				            HttpUtil.submitHttpRequest(HTTP_REQUEST_PRIVACY, CommonUtil.getActionUrl(Constants.ACTION_PRIVACY), formParams, this);
			            } catch (Exception e) {
			            	Log.e(LOG_TAG, getString(R.string.log_generic_http_error, e.getMessage()), e);
			            	CommonUtil.showAlertDialog(this, R.string.message_generic_http_error);
			            	// On failure, break leaves the switch before any waiting state or
			            	// progress dialog is set up.
			            	break;
			            }
			    		// Recording the call id lets onRetainCustomNonConfigurationInstance find
			    		// it. preventBack stays on until onHttpResponse turns it off.
			    		setWaitingForAsynchThreadCallbackStatus(HTTP_REQUEST_PRIVACY);
			            preventBack(true);
			    		
			    		progressDialogPrivacy = new HttpProgressDialog(this, HTTP_REQUEST_PRIVACY);
			            progressDialogPrivacy.setIndeterminate(true);
			            progressDialogPrivacy.setMessage(getText(R.string.message_citizen_privacy_progress));
			            progressDialogPrivacy.show();
					}
				}
				
				break;
				
			case R.id.buttonCitizenSave:
				// convert all fiscal code to uppercase
				editTextCitizenFiscalCode.setText(editTextCitizenFiscalCode.getText().toString().toUpperCase(Locale.ITALIAN)); 
				
				editingCitizen.setNickname(editTextCitizenNickname.getText().toString());
				editingCitizen.setCf(editTextCitizenFiscalCode.getText().toString());
				editingCitizen.setTeamCardId(editTextCitizenTeamCardId.getText().toString());
				// An empty email or phone is stored as null, so the optional format checks below
				// skip it.
				editingCitizen.setEmail(editTextCitizenEmail.getText().length() > 0 ? editTextCitizenEmail.getText().toString() : null);
				editingCitizen.setPhone(editTextCitizenPhone.getText().length() > 0 ? editTextCitizenPhone.getText().toString() : null);
				editingCitizen.setDefault(checkBoxCitizenDefault.isChecked());
				
				// check form data
				if (CommonUtil.isEmpty(editingCitizen.getNickname())) {
					Toast.makeText(this, R.string.message_citizen_nickname_required, Toast.LENGTH_LONG).show();
					break;
				}
				
				if (CommonUtil.isEmpty(editingCitizen.getCf())) {
					Toast.makeText(this, R.string.message_citizen_fiscalcode_required, Toast.LENGTH_LONG).show();
					break;
				}
				if (!FiscalCode.checkCode(editingCitizen.getCf())) {
					Toast.makeText(this, R.string.message_citizen_fiscalcode_invalid, Toast.LENGTH_LONG).show();
					break;
				}
				
				if (CommonUtil.isEmpty(editingCitizen.getTeamCardId())) {
					Toast.makeText(this, R.string.message_citizen_teamcard_required, Toast.LENGTH_LONG).show();
					break;
				}
				if (!TEAMCardCode.checkCode(editingCitizen.getTeamCardId())) {
					Toast.makeText(this, R.string.message_citizen_teamcard_invalid, Toast.LENGTH_LONG).show();
					break;
				}
				
				if (! CommonUtil.isEmpty(editingCitizen.getEmail()) ) {
					if (!Pattern.matches(Constants.EMAIL_VALIDATION_PATTERN, editingCitizen.getEmail())) {
						Toast.makeText(this, R.string.message_citizen_email_invalid, Toast.LENGTH_LONG).show();
						break;
					}
				}
				if (! CommonUtil.isEmpty(editingCitizen.getPhone()) ) {
					if (!Pattern.matches(Constants.PHONE_VALIDATION_PATTERN, editingCitizen.getPhone())) {
						Toast.makeText(this, R.string.message_citizen_phone_invalid, Toast.LENGTH_LONG).show();
						break;
					}
				}
				
				// search duplicates and reject
				List<Citizen> duplicates = citizenDao.findConflictingCitizen(this, getMyCUPApplication().getAppDb(), editingCitizen);
				// Only the first conflicting record is examined. Later matches overwrite earlier
				// ones, so team card wins over fiscal code, which wins over nickname. For example,
				// matching both nickname and fiscal code ends at 2 and shows the fiscal code
				// message. If none of the three fields match ignoring case, the save goes ahead.
				if (duplicates != null && !duplicates.isEmpty()) {
					int duplicatedFieldState = 0;
					Citizen dbCitizen = duplicates.get(0);
					
					if (dbCitizen.getNickname().compareToIgnoreCase(editingCitizen.getNickname()) == 0)
						duplicatedFieldState = 1;
					if (dbCitizen.getCf().compareToIgnoreCase(editingCitizen.getCf()) == 0)
						duplicatedFieldState = 2;
					if (dbCitizen.getTeamCardId().compareToIgnoreCase(editingCitizen.getTeamCardId()) == 0)
						duplicatedFieldState = 3;
					
					if (duplicatedFieldState > 0) {
						switch (duplicatedFieldState) {
							case 1:
								Toast.makeText(this, R.string.message_citizen_nickname_duplicated, Toast.LENGTH_LONG).show();
								break;
							case 2:
								Toast.makeText(this, R.string.message_citizen_fiscalcode_duplicated, Toast.LENGTH_LONG).show();
								break;
							case 3:
								Toast.makeText(this, R.string.message_citizen_teamcard_duplicated, Toast.LENGTH_LONG).show();
								break;
						}
						
						// block save
						break;
					}
				}
				
				// check privacy for new citizen
				if (editingCitizen.getId() == 0L) {
					// The cached text is read again here, since the first read only happens in the
					// privacy button case.
					agreement = getMyCUPApplication().getPrivacyAgreement();
					
					if (agreement != null) {
						// With doSign true, accepting sends the sign request, and the insert
						// happens later in onHttpResponse.
						showPrivacyDialog(agreement, true);
					}
					else {
						if (!CommonUtil.isOnLine(this))
							CommonUtil.showAlertDialog(this, R.string.message_generic_no_connection);
						else {
							try {
								JSONObject requestObject = new JSONObject();
								requestObject.put(Constants.FORM_PARAM_AUSL_ID, Constants.APP_AUSL_ID);
								
								HashMap<String, String> formParams = new HashMap<String, String>();
								formParams.put(HttpUtil.PARAM_TOKEN, ApplicationInstance.APP_TOKEN);
								formParams.put(HttpUtil.PARAM_DATA, CommonUtil.encodeRequest(requestObject.toString(), CommonUtil.getEncodingKey()));
								
								// True so that when the text arrives, onHttpResponse opens the
								// signing dialog instead of the read-only one.
								isRequestingPrivacyForSigning = true;
								HttpUtil.submitHttpRequest(HTTP_REQUEST_PRIVACY, CommonUtil.getActionUrl(Constants.ACTION_PRIVACY), formParams, this);
							} catch (Exception e) {
								Log.e(LOG_TAG, getString(R.string.log_generic_http_error, e.getMessage()), e);
								CommonUtil.showAlertDialog(this, R.string.message_generic_http_error);
								break;
							}
							
							setWaitingForAsynchThreadCallbackStatus(HTTP_REQUEST_PRIVACY);
				            preventBack(true);
				    		
				    		progressDialogPrivacy = new HttpProgressDialog(this, HTTP_REQUEST_PRIVACY);
							progressDialogPrivacy.setIndeterminate(true);
							progressDialogPrivacy.setMessage(getText(R.string.message_citizen_privacy_progress));
							progressDialogPrivacy.show();
						}
					}
				}
				else {	// simply update the data on db
					// A stored citizen is updated without a new privacy signature.
					citizenDao.update(getMyCUPApplication().getAppDb(), editingCitizen);
					Toast.makeText(this, R.string.message_citizen_updated, Toast.LENGTH_LONG).show();
					// Only a checked box changes the application default; unchecking it does not
					// clear an existing default here.
					if (editingCitizen.isDefault()) {
						getMyCUPApplication().setDefaultCitizen(editingCitizen);
					}
					
					setResult(RESULT_OK);
					finish();
				}
				
				break;
				
			case R.id.buttonCitizenDelete:	// delete citizen, confirm and exit
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.message_citizen_confirm_delete)
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The citizen row is deleted first, then that citizen's appointments
							// found by fiscal code and Appointment.APPOINTMENT_COMING.
							CitizenDao.getInstance().delete(getMyCUPApplication().getAppDb(), editingCitizen);
							
							// delete citizen's appointments from database
							AppointmentDao appointmentDao = AppointmentDao.getInstance();
							appointmentDao.deleteByCitizen(getMyCUPApplication().getAppDb(), editingCitizen.getCf(), Appointment.APPOINTMENT_COMING, false, CitizenActivity.this);
							
							Toast.makeText(CitizenActivity.this, R.string.message_citizen_deleted, Toast.LENGTH_LONG).show();
							
							// The application default is cleared only when the deleted citizen was
							// the default.
							if (editingCitizen.isDefault()) {
					    		// remove default citizen
					    		getMyCUPApplication().setDefaultCitizen(null);
							}
							
							// exit
							setResult(RESULT_OK);
							finish();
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
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
    	switch (v.getId()) {
    		// Moving the cursor to the end keeps typing after the prefix filled in by onCreate.
    		case R.id.editTextCitizenTeamCard:
    			// move cursor to the end of text (after prefix)
    			if (hasFocus)
					editTextCitizenTeamCardId.setSelection(editTextCitizenTeamCardId.getText().length());
		
    			break;
		}
    }
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Returns null when no call is running, so the next onCreate skips rebinding a listener.
		Integer keepCallId = null;
		
		int runningCallId = getWaitingForAsynchThreadCallbackStatus();
		if (runningCallId > 0) {
			// The listener is detached so this dying instance gets no callbacks. The progress
			// dialogs belong to this instance and are dismissed; the new instance does not
			// recreate them, so its progress only goes to the log.
			HttpUtil.invalidateCallListener(runningCallId);
			
			if (progressDialogPrivacy != null)
				progressDialogPrivacy.dismiss();
			if (progressDialogSign != null)
				progressDialogSign.dismiss();
			
			keepCallId = runningCallId;
		}
		
		return keepCallId;
	}
	
	@Override
	public void onHttpProgress(int callId, int progressPercentage) {

		switch (callId) {
			case HTTP_REQUEST_PRIVACY:
				if (progressDialogPrivacy != null) {
					// The first progress update switches the dialog from a spinner to a percentage
					// bar.
					if (progressDialogPrivacy.isIndeterminate())
						progressDialogPrivacy.setIndeterminate(false);
					
					progressDialogPrivacy.setProgress(progressPercentage);
				}
				else
					Log.d(LOG_TAG, getString(R.string.log_progress, progressPercentage));
				
				break;
				
			case HTTP_REQUEST_SIGN:
				if (progressDialogSign != null) {
					if (progressDialogSign.isIndeterminate())
						progressDialogSign.setIndeterminate(false);
					
					progressDialogSign.setProgress(progressPercentage);
				}
				else
					Log.d(LOG_TAG, getString(R.string.log_progress, progressPercentage));
				
				break;
		}
		
	}
	
	@Override
	public void onHttpResponse(int callId, HttpServerResponse response) {
		// Used when a request fails; it is replaced only when the failure is an
		// InterruptedException.
		int errorMessage = R.string.message_generic_http_error;	// default 

		switch (callId) {
			case HTTP_REQUEST_PRIVACY:
				if (response.wasSuccessful()) {
					try {
						JSONObjectResponse obj = response.getContent();
						// On success the message is the agreement text. Caching it in the
						// application lets later privacy requests skip the network.
						if (obj.wasOk()) {
							// save agreement
							getMyCUPApplication().setPrivacyAgreement(obj.getMessage());
							
							// The flag set when the request was sent decides between the read-only
							// and signing dialogs.
							showPrivacyDialog(obj.getMessage(), isRequestingPrivacyForSigning);
						}
						else
							CommonUtil.showAlertDialog(this, obj.getMessage());
					} catch (Exception e) {
						CommonUtil.showAlertDialog(this, R.string.message_generic_bad_response);
					}
				} else {
					Log.e(LOG_TAG, getString(R.string.log_generic_error, response.getError().getMessage()));
					if (response.getError() instanceof InterruptedException)
						errorMessage = R.string.message_generic_http_interrupted_error;
					CommonUtil.showAlertDialog(this, errorMessage);
				}
				
				// The dialog is dismissed whatever the outcome, including the bad-response branch.
				if (progressDialogPrivacy != null) {
					progressDialogPrivacy.dismiss();
				}
				
				break;
				
			case HTTP_REQUEST_SIGN:
				if (response.wasSuccessful()) {
					try {
						JSONObjectResponse obj = response.getContent();
						// The server accepted the signature, so the citizen is now stored.
						if (obj.wasOk()) {
							boolean isCitizenSaved = true;

							// privacy signed, store/update the citizen
							CitizenDao citizenDao = CitizenDao.getInstance();
							
							if (editingCitizen.getId() == 0L) {	
								try {
									// If the insert throws SQLException, isCitizenSaved turns
									// false and the activity stays open, keeping the form for
									// another try.
									citizenDao.insert(getMyCUPApplication().getAppDb(), editingCitizen);
									
									Toast.makeText(this, R.string.message_citizen_added, Toast.LENGTH_LONG).show();
								} catch (SQLException e) {
									isCitizenSaved = false;
									Log.e(LOG_TAG, getString(R.string.log_generic_error, e.getMessage()), e);
									CommonUtil.showAlertDialog(this, R.string.message_citizen_save_error);
								}
							}
							else {
								// simply update the data on db
								citizenDao.update(getMyCUPApplication().getAppDb(), editingCitizen);
								
								Toast.makeText(this, R.string.message_citizen_updated, Toast.LENGTH_LONG).show();
							}
							
							// exit OK only if citizen is really saved
							if (isCitizenSaved) {
								if (editingCitizen.isDefault()) {
									getMyCUPApplication().setDefaultCitizen(editingCitizen);
								}
								
								setResult(RESULT_OK);
								finish();
							}
						}
						else
							CommonUtil.showAlertDialog(this, obj.getMessage());
					} catch (Exception e) {
						CommonUtil.showAlertDialog(this, R.string.message_generic_bad_response);
					}
				} else {
					Log.e(LOG_TAG, getString(R.string.log_generic_error, response.getError().getMessage()));
					if (response.getError() instanceof InterruptedException)
						errorMessage = R.string.message_generic_http_interrupted_error;
					CommonUtil.showAlertDialog(this, errorMessage);
				}
				
				if (progressDialogSign != null) {
					progressDialogSign.dismiss();
				}
				
				break;
		}
		
		// Runs after both call ids and every outcome: it clears the waiting state, allows back
		// again and drops both dialog references.
		resetWaitingForAsynchThreadCallbackStatus();
		preventBack(false);
		
		progressDialogPrivacy = null;
		progressDialogSign = null;
	}
	
	/**
	 * 
	 * @param privacyText The text to show on alert dialog
	 * @param doSign Add accept/refuse buttons and perform citizen's sign on accept if true, simply present text otherwise
	 */
	private void showPrivacyDialog(String privacyText, boolean doSign) {
		// Neither version of the dialog can be cancelled, so the user has to press one of its
		// buttons to close it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		if (doSign) {
			builder.setMessage(privacyText)
				.setCancelable(false)
				.setTitle(R.string.label_citizen_privacy_sign_title)
				.setPositiveButton(R.string.label_button_accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
	            		// send the sign request for the citizen's fiscal code
						dialog.dismiss();
						
						// The connectivity check is repeated here because the dialog may have
						// stayed open after an earlier check.
						if (!CommonUtil.isOnLine(CitizenActivity.this))
							CommonUtil.showAlertDialog(CitizenActivity.this, R.string.message_generic_no_connection);
						else {
							try {
								JSONObject requestObject = new JSONObject();
								// The sign request differs from the text request by its method
								// field and the fiscal code. The code is taken from the widget,
								// which save has already uppercased.
								requestObject.put(Constants.FORM_PARAM_REQUEST_METHOD, Constants.METHOD_PRIVACY_SIGN);
								requestObject.put(Constants.FORM_PARAM_AUSL_ID, Constants.APP_AUSL_ID);
								requestObject.put(Constants.FORM_PARAM_CF, editTextCitizenFiscalCode.getText().toString());
								
								HashMap<String, String> formParams = new HashMap<String, String>();
					            formParams.put(HttpUtil.PARAM_TOKEN, ApplicationInstance.APP_TOKEN);
					            formParams.put(HttpUtil.PARAM_DATA, CommonUtil.encodeRequest(requestObject.toString(), CommonUtil.getEncodingKey()));
					            
					            // It uses the same action URL as fetching the text, but
					            // HTTP_REQUEST_SIGN routes the response to the insert or update
					            // branch.
					            HttpUtil.submitHttpRequest(HTTP_REQUEST_SIGN, CommonUtil.getActionUrl(Constants.ACTION_PRIVACY), formParams, CitizenActivity.this);
				            } catch (Exception e) {
				            	Log.e(LOG_TAG, getString(R.string.log_generic_http_error, e.getMessage()), e);
				            	CommonUtil.showAlertDialog(CitizenActivity.this, R.string.message_generic_http_error);
				            	// Returning here skips the waiting state and progress dialog, so
				            	// back stays enabled.
				            	return;
				            }
							
							setWaitingForAsynchThreadCallbackStatus(HTTP_REQUEST_SIGN);
				            preventBack(true);
				    		
				    		progressDialogSign = new HttpProgressDialog(CitizenActivity.this, HTTP_REQUEST_SIGN);
				    		progressDialogSign.setIndeterminate(true);
				    		progressDialogSign.setMessage(getText(R.string.message_citizen_privacy_sign_progress));
				    		progressDialogSign.show();
						}
					}
				})
				.setNegativeButton(R.string.label_button_refuse, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Refusing only closes the dialog: the citizen is not saved and the form
						// stays open.
						dialog.cancel();
					}
				});
		}
		else {
			builder.setMessage(privacyText)
				.setCancelable(false)
				.setTitle(R.string.label_citizen_privacy_title)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		}
		
		AlertDialog alert = builder.create();
		
		alert.show();
    }
}

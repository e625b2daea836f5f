/*
 * Takes a prescription code from one of two tabbed forms, validates it and asks the health-service
 * endpoint to look the prescription up for the selected citizen. Each pager fragment hands its
 * root view to onBookingSsnFragmentCreated, which binds and prefills the edit fields that onClick
 * reads later. onClick writes the checked codes into the Appointment shared through the
 * application and submits an encoded JSON request. onHttpResponse copies the server's prescription
 * details into that same Appointment and opens BookingSsnDetailActivity. A call still in flight
 * survives a configuration change through its retained call id.
 */
package it.callalio.mycup.client.re.ausl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import it.callalio.mycup.client.re.ausl.ApplicationInstance;
import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.adapter.BookingSsnPagerAdapter;
import it.callalio.mycup.client.re.ausl.fragment.BookingSsnFragment;
import it.callalio.mycup.client.re.ausl.http.HttpCallListener;
import it.callalio.mycup.client.re.ausl.http.HttpServerResponse;
import it.callalio.mycup.client.re.ausl.http.HttpUtil;
import it.callalio.mycup.client.re.ausl.http.JSONObjectResponse;
import it.callalio.mycup.client.re.ausl.http.dialog.HttpProgressDialog;
import it.callalio.mycup.client.re.ausl.model.Appointment;
import it.callalio.mycup.client.re.ausl.properties.Constants;
import it.callalio.mycup.client.re.ausl.util.CommonUtil;
import it.callalio.mycup.client.re.ausl.util.PrescriptionCode;
import it.callalio.mycup.client.re.ausl.util.PrescriptionNreCode;
import it.callalio.mycup.client.re.ausl.util.PrescriptionSoleCode;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingSsnActivity extends BaseOperationActivity implements BookingSsnFragment.OnFragmentViewCreated,
        View.OnClickListener, View.OnFocusChangeListener, HttpCallListener {

    private static final String LOG_TAG = "BOOKING_SSN";
    /**
     * Compared with tabLayout.getSelectedTabPosition(), so these assume the pager shows the NRE
     * page first and the SOLE page second.
     */
    private static final int TAB_PRESCRIPTION_NRE_INDEX = 0;
    private static final int TAB_PRESCRIPTION_SOLE_INDEX = 1;
    /**
     * Call id given to HttpUtil and passed back to onHttpProgress and onHttpResponse; it must stay
     * above zero because onRetainCustomNonConfigurationInstance treats only positive waiting ids
     * as a running call.
     */
    private static final int HTTP_REQUEST_PRESCRIPTION = 1;
    /**
     * The application's selected Appointment, held by reference; BookingSsnDetailActivity reads
     * the values filled in here from the same object.
     */
    private Appointment newAppointment = null;
    private EditText editTextPrescriptionCodeNre;
    private EditText editTextPrescriptionCodeSole;
    /**
     * Second field of the SOLE tab, holding the prescription code itself; like the other fields it
     * stays null until that tab's view has been created.
     */
    private EditText editTextPrescriptionCode;
    private Button buttonBookingSsnProceed;
    private TabLayout tabLayout;
    /**
     * Set only while a request started by this instance is pending; a recreated instance keeps it
     * null, so progress for a reattached call is only logged.
     */
    private HttpProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null retained value is the id of a request still running when the previous
        // instance was destroyed; registering this instance as its listener lets the pending
        // response reach the new activity.
        if (getLastCustomNonConfigurationInstance() != null) {
            int runningCallId = (int) getLastCustomNonConfigurationInstance();
            HttpUtil.setNewCallListener(runningCallId, this);
        }
        setContentView(R.layout.booking_ssn);
        prepareCommonWidgets();
        this.buttonBookingSsnProceed = (Button) findViewById(R.id.buttonBookingSsnProceed);
        buttonBookingSsnProceed.setOnClickListener(this);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPagerBookingSsn);
        // The adapter gets this activity as the callback through which each fragment hands its
        // root view back to onBookingSsnFragmentCreated.
        BookingSsnPagerAdapter adapter = new BookingSsnPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(adapter);
        this.tabLayout = (TabLayout) findViewById(R.id.tabLayoutBookingSsn);
        tabLayout.setupWithViewPager(viewPager);
        // The subtitle needs an appointment to be already selected in the application, since
        // getNickname is called on it directly.
        this.newAppointment = getMyCUPApplication().getSelectedAppointment();
        toolbar.setSubtitle(getString(R.string.label_generic_current_citizen, newAppointment.getNickname()));
    }

    @Override
    public void onBookingSsnFragmentCreated(int resId, View rootView) {
        // Called once per tab as its fragment builds its view; the layout id tells which tab's
        // fields to bind, and any other layout is ignored.
        switch (resId) {
            case R.layout.booking_ssn_tab_nre:
                editTextPrescriptionCodeNre = (EditText) rootView.findViewById(R.id.editTextBookingSsnPrescriptionCodeNre);
                editTextPrescriptionCodeNre.setOnFocusChangeListener(this);
                // The field is prefilled with the fixed prefix so the user types only the rest;
                // the focus listener then puts the caret after the prefix.
                editTextPrescriptionCodeNre.setText(Constants.DEFAULT_PRESCRIPTION_PREFIX);
                break;
            case R.layout.booking_ssn_tab_sole:
                editTextPrescriptionCodeSole = (EditText) rootView.findViewById(R.id.editTextBookingSsnPrescriptionCodeSole);
                editTextPrescriptionCodeSole.setText(Constants.DEFAULT_PRESCRIPTION_SOLE_PREFIX);
                editTextPrescriptionCodeSole.setOnFocusChangeListener(this);
                editTextPrescriptionCode = (EditText) rootView.findViewById(R.id.editTextBookingSsnPrescriptionCode);
                // Works out last year in the Italian time zone, so the year turns over at Italian
                // midnight whatever the device's own zone is.
                Calendar prescriptionYear = Calendar.getInstance();
                prescriptionYear.setTimeZone(CommonUtil.ITALY_TIMEZONE);
                prescriptionYear.add(Calendar.YEAR, -1);
                // substring(2, 3) of a four-digit year keeps only its third digit, the tens digit;
                // a year whose tens digit is 3 gives "3", which is appended to the default prefix.
                String yearDigit = String.valueOf(prescriptionYear.get(Calendar.YEAR)).substring(2, 3);
                editTextPrescriptionCode.setText(Constants.DEFAULT_PRESCRIPTION_PREFIX + yearDigit);
                editTextPrescriptionCode.setOnFocusChangeListener(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonBookingSsnProceed:
                // Both fields are upper-cased with the Italian locale whichever tab is selected,
                // so both tab views must already exist; the upper-cased text is what gets
                // validated, stored and sent.
                editTextPrescriptionCodeSole.setText(editTextPrescriptionCodeSole.getText().toString().toUpperCase
                        (Locale.ITALIAN));
                editTextPrescriptionCodeNre.setText(editTextPrescriptionCodeNre.getText().toString().toUpperCase
                        (Locale.ITALIAN));
                // Each branch shows a toast and returns on the first failed check, before the
                // appointment or the network is touched; emptiness is checked before format.
                switch (tabLayout.getSelectedTabPosition()) {
                    case TAB_PRESCRIPTION_NRE_INDEX:
                        if (CommonUtil.isEmpty(editTextPrescriptionCodeNre.getText().toString())) {
                            Toast.makeText(this, R.string.message_booking_ssn_prescription_code_nre_required,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (!PrescriptionNreCode.checkCode(editTextPrescriptionCodeNre.getText().toString())) {
                            Toast.makeText(this, R.string.message_booking_ssn_prescription_code_nre_invalid,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // An NRE code clears any SOLE code left in the appointment by an earlier
                        // attempt on the other tab.
                        newAppointment.setPrescriptionSole(null);
                        newAppointment.setPrescriptionCode(editTextPrescriptionCodeNre.getText().toString());
                        break;
                    // The SOLE tab needs two codes, each checked for presence and then format by
                    // its own validator; both are stored only after all four checks pass.
                    case TAB_PRESCRIPTION_SOLE_INDEX:
                        if (CommonUtil.isEmpty(editTextPrescriptionCodeSole.getText().toString())) {
                            Toast.makeText(this, R.string.message_booking_ssn_prescription_code_sole_required,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (!PrescriptionSoleCode.checkCode(editTextPrescriptionCodeSole.getText().toString())) {
                            Toast.makeText(this, R.string.message_booking_ssn_prescription_code_sole_invalid,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (CommonUtil.isEmpty(editTextPrescriptionCode.getText().toString())) {
                            Toast.makeText(this, R.string.message_booking_ssn_prescription_code_required,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (!PrescriptionCode.checkCode(editTextPrescriptionCode.getText().toString())) {
                            Toast.makeText(this, R.string.message_booking_ssn_prescription_code_invalid,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        newAppointment.setPrescriptionSole(editTextPrescriptionCodeSole.getText().toString());
                        newAppointment.setPrescriptionCode(editTextPrescriptionCode.getText().toString());
                        break;
                }
                // The appointment already holds the new codes at this point, even when the device
                // is offline and no request is sent.
                if (CommonUtil.isOnLine(this)) {
                    try {
                        JSONObject requestObject = new JSONObject();
                        // org.json drops a key whose value is null, so after an NRE entry the
                        // regional id is simply absent from the request.
                        requestObject.put(Constants.FORM_PARAM_REQUEST_METHOD, Constants.METHOD_HEALTH_SERVICE_SSN);
                        requestObject.put(Constants.FORM_PARAM_AUSL_ID, Constants.APP_AUSL_ID);
                        requestObject.put(Constants.FORM_PARAM_CF, newAppointment.getCf());
                        requestObject.put(Constants.FORM_PARAM_TEAM_ID, newAppointment.getTeamCardId());
                        requestObject.put(Constants.FORM_PARAM_PRESCR_ID, newAppointment.getPrescriptionCode());
                        requestObject.put(Constants.FORM_PARAM_PRESCR_REGIONAL_ID, newAppointment.getPrescriptionSole());
                        HashMap<String, String> formParams = new HashMap<>();
                        formParams.put(HttpUtil.PARAM_TOKEN, ApplicationInstance.APP_TOKEN);
                        // The JSON text is encoded with the key from CommonUtil and sent as the
                        // data form field next to the application token.
                        formParams.put(HttpUtil.PARAM_DATA, CommonUtil.encodeRequest(requestObject.toString(), CommonUtil
                                .getEncodingKey()));
                        // submitHttpRequest returns before the reply arrives; results come back
                        // through onHttpProgress and onHttpResponse under the same call id.
                        HttpUtil.submitHttpRequest(HTTP_REQUEST_PRESCRIPTION, CommonUtil.getActionUrl(Constants.ACTION_HEALTH_SERVICE),
                                formParams, this);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, getString(R.string.log_generic_http_error, e.getMessage()), e);
                        CommonUtil.showAlertDialog(this, R.string.message_generic_http_error);
                        // Leaving the switch here skips the waiting state and the progress dialog,
                        // because no request is pending.
                        break;
                    }
                    // onRetainCustomNonConfigurationInstance reads this waiting status to carry
                    // the call across a configuration change; back navigation stays blocked until
                    // onHttpResponse clears both.
                    setWaitingForAsynchThreadCallbackStatus(HTTP_REQUEST_PRESCRIPTION);
                    preventBack(true);
                    // The dialog starts as a spinner; the first progress callback switches it to a
                    // percentage bar.
                    progressDialog = new HttpProgressDialog(this, HTTP_REQUEST_PRESCRIPTION);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage(getText(R.string.message_generic_progress));
                    progressDialog.show();
                } else {
                    CommonUtil.showAlertDialog(this, R.string.message_generic_no_connection);
                }
            default:
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // When a field gains focus the caret moves to the end of its text, so typing continues
        // after the prefilled prefix instead of before it.
        switch (v.getId()) {
            case R.id.editTextBookingSsnPrescriptionCodeNre:
                if (hasFocus) this.editTextPrescriptionCodeNre
                        .setSelection(this.editTextPrescriptionCodeNre.getText().length());
                break;
            case R.id.editTextBookingSsnPrescriptionCodeSole:
                if (hasFocus) this.editTextPrescriptionCodeSole
                        .setSelection(this.editTextPrescriptionCodeSole.getText().length());
                break;
            case R.id.editTextBookingSsnPrescriptionCode:
                if (hasFocus) this.editTextPrescriptionCode
                        .setSelection(this.editTextPrescriptionCode.getText().length());
                break;
            default:
                break;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called when the activity is recreated for a configuration change. A positive waiting id
        // means a request is pending: its listener is detached from this instance and the id is
        // returned for the new instance's onCreate to reattach. With nothing pending it returns
        // null and the new instance attaches nothing.
        int runningCallId = getWaitingForAsynchThreadCallbackStatus();
        Integer retainedCallId = null;
        if (runningCallId > 0) {
            HttpUtil.invalidateCallListener(runningCallId);
            retainedCallId = runningCallId;
            // The dialog belongs to this instance's window, so it is dismissed here; the new
            // instance does not recreate it.
            if (progressDialog != null) progressDialog.dismiss();
        }
        return retainedCallId;
    }

    @Override
    public void onHttpProgress(int callId, int progressPercentage) {
        switch (callId) {
            case HTTP_REQUEST_PRESCRIPTION:
                if (progressDialog != null) {
                    // The first percentage report turns the spinner into a determinate bar; later
                    // reports only update its value.
                    if (progressDialog.isIndeterminate()) {
                        progressDialog.setIndeterminate(false);
                    }
                    progressDialog.setProgress(progressPercentage);
                } else {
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
            case HTTP_REQUEST_PRESCRIPTION:
                // wasSuccessful covers the transport; wasOk is the server's own verdict, and its
                // message is shown when the lookup is refused.
                if (response.wasSuccessful()) {
                    try {
                        JSONObjectResponse responseObject = response.getContent();
                        if (responseObject.wasOk()) {
                            // The server's values replace what was typed: a code that is null or
                            // absent in the reply clears the matching field, so the appointment
                            // mirrors the looked-up prescription.
                            if (!responseObject.isNull("prescriptionCode")) {
                                newAppointment.setPrescriptionCode(responseObject.getString("prescriptionCode"));
                            } else
                                newAppointment.setPrescriptionCode(null);

                            if (!responseObject.isNull("prescriptionCodeSOLE"))
                                newAppointment.setPrescriptionSole(responseObject.getString("prescriptionCodeSOLE"));
                            else
                                newAppointment.setPrescriptionSole(null);

                            // Doctor, date, priority and services are read with getString and
                            // getJSONArray, which throw when the key is missing; the catch then
                            // shows a bad-response alert and the detail screen does not open.
                            newAppointment.setPrescriptionDoctor(responseObject.getString("prescriptionDoctor"));
                            newAppointment.setPrescriptionDate(CommonUtil.dateFromJson(responseObject.getString
                                    ("prescriptionDate")));
                            newAppointment.setPriority(responseObject.getString("prescriptionPriority"));
                            if (!responseObject.isNull("exemption")) {
                                JSONObject exemption = responseObject.getJSONObject("exemption");
                                newAppointment.setExemptionCode(exemption.getString("code"));
                                newAppointment.setExemption(exemption.getString("description"));
                            } else {
                                newAppointment.setExemptionCode(null);
                                newAppointment.setExemption(null);
                            }
                            if (!responseObject.isNull("incomeBracket"))
                                newAppointment.setIncomeBracket(responseObject.getString("incomeBracket"));
                            else
                                newAppointment.setIncomeBracket(null);
                            JSONArray services = responseObject.getJSONArray("services");
                            // The list is cleared before refilling, so a repeated lookup does not
                            // add services on top of an earlier one's; an empty array leaves it
                            // empty.
                            newAppointment.getHealthServices().clear();
                            if ((services != null) && (services.length() > 0)) {
                                for (int i = 0; i < services.length(); i++) {
                                    JSONObject service = services.getJSONObject(i);
                                    String serviceCode = service.getString("code");
                                    String serviceDescription = service.getString("description");
                                    newAppointment.getHealthServices().add(new Appointment.HealthService(serviceCode,
                                            serviceDescription));
                                }
                            }
                            // The detail screen reads the updated appointment from the
                            // application, not from the intent.
                            Intent openBookingDetailActivity = new Intent();
                            openBookingDetailActivity.setClass(this, BookingSsnDetailActivity.class);
                            startActivity(openBookingDetailActivity);
                        } else {
                            CommonUtil.showAlertDialog(this, responseObject.getMessage());
                        }
                    } catch (Exception e) {
                        CommonUtil.showAlertDialog(this, R.string.message_generic_bad_response);
                    }
                } else {
                    Log.e(LOG_TAG, getString(R.string.log_generic_error, response.getError().getMessage()));
                    // An InterruptedException gets its own message; any other error gets the
                    // generic HTTP one.
                    CommonUtil.showAlertDialog(this, (response.getError() instanceof InterruptedException ? R.string
                            .message_generic_http_interrupted_error : R.string.message_generic_http_error));
                }
                if (progressDialog != null) progressDialog.dismiss();
                break;
            default:
                break;
        }
        // These resets run for every call id, unknown ones included, so after any reply the
        // activity leaves the waiting state and back navigation works again.
        resetWaitingForAsynchThreadCallbackStatus();
        preventBack(false);
        progressDialog = null;
    }
}

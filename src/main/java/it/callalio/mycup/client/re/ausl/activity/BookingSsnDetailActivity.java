/*
 * Shows the prescription details that BookingSsnActivity stored in the shared Appointment and,
 * when the user confirms, sends the whole appointment to the structure endpoint. onCreate fills
 * read-only text views from the appointment and hides optional rows whose value is null. onClick
 * builds and submits the encoded request. onHttpResponse turns a successful reply into a
 * StructuresList stored on the application and opens ZonesActivity. A request still running across
 * a configuration change is carried to the new instance by its call id.
 */
package it.callalio.mycup.client.re.ausl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.callalio.mycup.client.re.ausl.ApplicationInstance;
import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.dto.StructuresList;
import it.callalio.mycup.client.re.ausl.http.HttpCallListener;
import it.callalio.mycup.client.re.ausl.http.HttpServerResponse;
import it.callalio.mycup.client.re.ausl.http.HttpUtil;
import it.callalio.mycup.client.re.ausl.http.JSONObjectResponse;
import it.callalio.mycup.client.re.ausl.http.dialog.HttpProgressDialog;
import it.callalio.mycup.client.re.ausl.model.Appointment;
import it.callalio.mycup.client.re.ausl.properties.Constants;
import it.callalio.mycup.client.re.ausl.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingSsnDetailActivity extends BaseOperationActivity implements View.OnClickListener, HttpCallListener {

    /**
     * Passed back by HttpUtil to the callbacks below; it must stay positive because only positive
     * waiting ids count as a running call.
     */
    private static final int HTTP_REQUEST_STRUCTURES_LIST = 1;

    private static final String LOG_TAG = "BOOKING_SSN_DETAIL";

    /**
     * The same Appointment object the previous screen filled; here it is only read.
     */
    private Appointment newAppointment = null;

    private Button buttonBookingSsnDetailProceed;
    private TextView textViewBookingSsnDetailExemption;
    private TextView textViewBookingSsnDetailIncomeBracket;
    private TextView textViewBookingSsnDetailPriority;
    private TextView textViewBookingSsnDetailHealthServices;
    private TextView textViewBookingSsnDetailPrescriptionCode;
    private TextView textViewBookingSsnDetailPrescriptionCodeSole;
    private TextView textViewBookingSsnDetailPrescriptionDoctor;
    private TextView textViewBookingSsnDetailPrescriptionDate;
    /**
     * Set only while a request started by this instance is pending; after recreation it stays null
     * and progress is only logged.
     */
    private HttpProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained id belongs to a request still running from the previous instance;
        // re-registering this instance as its listener delivers that reply here.
        if (getLastCustomNonConfigurationInstance() != null) {
            int runningCallId = (int) getLastCustomNonConfigurationInstance();
            HttpUtil.setNewCallListener(runningCallId, this);
        }
        setContentView(R.layout.booking_ssn_detail);
        // Loaded before any view is filled, because every text below is taken from it.
        this.newAppointment = getMyCUPApplication().getSelectedAppointment();
        prepareCommonWidgets();
        this.buttonBookingSsnDetailProceed = (Button) findViewById(R.id.buttonBookingSsnDetailProceed);
        buttonBookingSsnDetailProceed.setOnClickListener(this);
        textViewBookingSsnDetailPrescriptionCode = (TextView) findViewById(R.id
                .textViewBookingSsnDetailPrescriptionCode);
        textViewBookingSsnDetailPrescriptionCodeSole = (TextView) findViewById(R.id
                .textViewBookingSsnDetailPrescriptionCodeSole);
        textViewBookingSsnDetailPrescriptionDoctor = (TextView) findViewById(R.id
                .textViewBookingSsnDetailPrescriptionDoctor);
        textViewBookingSsnDetailPrescriptionDate = (TextView) findViewById(R.id
                .textViewBookingSsnDetailPrescriptionDate);
        textViewBookingSsnDetailPriority = (TextView) findViewById(R.id.textViewBookingSsnDetailPriority);
        textViewBookingSsnDetailExemption = (TextView) findViewById(R.id.textViewBookingSsnDetailExemption);
        textViewBookingSsnDetailIncomeBracket = (TextView) findViewById(R.id.textViewBookingSsnDetailIncomeBracket);
        textViewBookingSsnDetailHealthServices = (TextView) findViewById(R.id.textViewBookingSsnDetailHealthServices);
        // A missing prescription code is shown with the generic none label instead of being left
        // blank.
        textViewBookingSsnDetailPrescriptionCode.setText((newAppointment.getPrescriptionCode() != null ? newAppointment
                .getPrescriptionCode() : getText(R.string.label_generic_none)));
        // The SOLE code, exemption and income bracket are optional rows: when a value is null,
        // both the value and its label are hidden rather than showing an empty row.
        if (newAppointment.getPrescriptionSole() != null) {
            textViewBookingSsnDetailPrescriptionCodeSole.setText(newAppointment.getPrescriptionSole());
        } else {
            textViewBookingSsnDetailPrescriptionCodeSole.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textViewBookingSsnDetailPrescriptionCodeSoleLabel))
                    .setVisibility(View.GONE);
        }
        textViewBookingSsnDetailPrescriptionDoctor.setText(newAppointment.getPrescriptionDoctor());
        // Date and priority go through CommonUtil formatters, so the raw priority code kept in the
        // appointment is shown as its description.
        textViewBookingSsnDetailPrescriptionDate.setText(CommonUtil.formatDateTimeLonger(this, newAppointment
                .getPrescriptionDate()));
        textViewBookingSsnDetailPriority.setText(CommonUtil.getPriorityDescription(this, newAppointment.getPriority
                ()));
        if (newAppointment.getExemption() != null) {
            textViewBookingSsnDetailExemption.setText(newAppointment.getExemption());
        } else {
            textViewBookingSsnDetailExemption.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textViewBookingSsnDetailExemptionLabel))
                    .setVisibility(View.GONE);
        }
        if (newAppointment.getIncomeBracket() != null) {
            textViewBookingSsnDetailIncomeBracket.setText(CommonUtil.getIncomeBracketDescription(this, newAppointment
                    .getIncomeBracket()));
        } else {
            textViewBookingSsnDetailIncomeBracket.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textViewBookingSsnDetailIncomeBracketLabel)).setVisibility(View.GONE);
        }
        // The service list is shown as one formatted text, while the appointment keeps the
        // individual HealthService entries.
        textViewBookingSsnDetailHealthServices.setText(CommonUtil.formatHealthServicesList(newAppointment
                .getHealthServices()));
        toolbar.setSubtitle(getString(R.string.label_generic_current_citizen, newAppointment.getNickname()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonBookingSsnDetailProceed:
                // There is nothing to validate on this screen; the button only checks connectivity
                // before sending.
                if (CommonUtil.isOnLine(this)) {
                    try {
                        JSONObject requestObject = new JSONObject();
                        // The request repeats the lookup fields and adds every detail returned by
                        // the prescription lookup; null values such as a missing exemption or SOLE
                        // code are dropped from the JSON by org.json.
                        requestObject.put(Constants.FORM_PARAM_REQUEST_METHOD, Constants.METHOD_HEALTH_SERVICE_SSN);
                        requestObject.put(Constants.FORM_PARAM_AUSL_ID, Constants.APP_AUSL_ID);
                        requestObject.put(Constants.FORM_PARAM_CF, newAppointment.getCf());
                        requestObject.put(Constants.FORM_PARAM_TEAM_ID, newAppointment.getTeamCardId());
                        requestObject.put(Constants.FORM_PARAM_PRESCR_ID, newAppointment.getPrescriptionCode());
                        requestObject.put(Constants.FORM_PARAM_PRESCR_REGIONAL_ID, newAppointment.getPrescriptionSole());
                        requestObject.put(Constants.FORM_PARAM_PRESCR_DOCTOR, newAppointment.getPrescriptionDoctor());
                        // The date is written back through dateToJson, the counterpart of
                        // dateFromJson used when the lookup reply was read.
                        requestObject.put(Constants.FORM_PARAM_PRESCR_DATE, CommonUtil.dateToJson(newAppointment.getPrescriptionDate()));
                        requestObject.put(Constants.FORM_PARAM_PRIORITY, newAppointment.getPriority());
                        requestObject.put(Constants.FORM_PARAM_EXEMPTION_ID, newAppointment.getExemptionCode());
                        requestObject.put(Constants.FORM_PARAM_EXEMPTION_NAME, newAppointment.getExemption());
                        requestObject.put(Constants.FORM_PARAM_INCOME_BRACKET, newAppointment.getIncomeBracket());
                        // Services travel as two parallel arrays of ids and names in the
                        // appointment's list order, so index i of one matches index i of the
                        // other.
                        ArrayList<String> healthServicesCode = new ArrayList<>();
                        ArrayList<String> healthServicesDescription = new ArrayList<>();
                        for (Appointment.HealthService healthService : newAppointment.getHealthServices()) {
                            healthServicesCode.add(healthService.getId());
                            healthServicesDescription.add(healthService.getName());
                        }
                        requestObject.put(Constants.FORM_PARAM_HS_ID, new JSONArray(healthServicesCode));
                        requestObject.put(Constants.FORM_PARAM_HS_NAME, new JSONArray(healthServicesDescription));
                        HashMap<String, String> formParams = new HashMap<>();
                        formParams.put(HttpUtil.PARAM_TOKEN, ApplicationInstance.APP_TOKEN);
                        formParams.put(HttpUtil.PARAM_DATA, CommonUtil.encodeRequest(requestObject.toString(), CommonUtil
                                .getEncodingKey()));
                        // Returns at once; the reply arrives in onHttpResponse under this call id.
                        HttpUtil.submitHttpRequest(HTTP_REQUEST_STRUCTURES_LIST, CommonUtil.getActionUrl(Constants.ACTION_STRUCTURE),
                                formParams, this);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, getString(R.string.log_generic_http_error, e.getMessage()), e);
                        CommonUtil.showAlertDialog(this, R.string.message_generic_http_error);
                        // No request is pending after a failure here, so the waiting state and the
                        // dialog are skipped.
                        break;
                    }
                    // Records the pending call for configuration changes and blocks back
                    // navigation until onHttpResponse clears both.
                    setWaitingForAsynchThreadCallbackStatus(HTTP_REQUEST_STRUCTURES_LIST);
                    preventBack(true);
                    progressDialog = new HttpProgressDialog(this, HTTP_REQUEST_STRUCTURES_LIST);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // A positive waiting id means a request is pending: its listener is detached from this
        // instance and the id returned for the next instance to reattach; otherwise null is
        // returned.
        int runningCallId = getWaitingForAsynchThreadCallbackStatus();
        Integer retainedCallId = null;
        if (runningCallId > 0) {
            HttpUtil.invalidateCallListener(runningCallId);
            retainedCallId = runningCallId;
            if (progressDialog != null) progressDialog.dismiss();
        }
        return retainedCallId;
    }

    @Override
    public void onHttpProgress(int callId, int progressPercentage) {
        switch (callId) {
            case HTTP_REQUEST_STRUCTURES_LIST:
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
            case HTTP_REQUEST_STRUCTURES_LIST:
                // A failed transport shows the generic or interrupted error, while a reply that is
                // not ok shows the server's own message.
                if (response.wasSuccessful()) {
                    try {
                        JSONObjectResponse responseObject = response.getContent();
                        if (responseObject.wasOk()) {
                            // The parsed structures are stored on the application before
                            // ZonesActivity starts, so the next screen can read them from there.
                            StructuresList structuresList = CommonUtil.buildStructuresListFromResponse
                                    (responseObject);
                            getMyCUPApplication().setAvailableStructures(structuresList);
                            Intent openZonesActivity = new Intent();
                            openZonesActivity.setClass(this, ZonesActivity.class);
                            startActivity(openZonesActivity);
                        } else {
                            CommonUtil.showAlertDialog(this, responseObject.getMessage());
                        }
                    } catch (Exception e) {
                        // Any exception while parsing the reply, including a malformed structures
                        // list, ends here and the user stays on this screen.
                        CommonUtil.showAlertDialog(this, R.string.message_generic_bad_response);
                    }
                } else {
                    Log.e(LOG_TAG, getString(R.string.log_generic_error, response.getError().getMessage()));
                    CommonUtil.showAlertDialog(this, (response.getError() instanceof InterruptedException ? R.string
                            .message_generic_http_interrupted_error : R.string.message_generic_http_error));
                }
                if (progressDialog != null) progressDialog.dismiss();
                break;
            default:
                break;
        }
        // Runs after every callback whatever its id, leaving the waiting state and re-enabling
        // back navigation.
        resetWaitingForAsynchThreadCallbackStatus();
        preventBack(false);
        progressDialog = null;
    }
}

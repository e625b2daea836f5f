/*
 * First step of an LP booking: shows the health-service catalogue as one tab per group and, when a
 * service is picked, asks the server which structures offer it. On first creation the catalogue
 * request (id 1) is sent. Its response is stored in the application and swapped into the pager
 * adapter. A click on a service makes it the appointment's only service and sends the structures
 * request (id 2). That response is stored in the application before ZonesActivity opens. While
 * either call runs, Back is blocked and a progress dialog shows. On a configuration change the
 * running call id is retained and its listener is moved to the new instance.
 */
package it.callalio.mycup.client.re.ausl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import it.callalio.mycup.client.re.ausl.ApplicationInstance;
import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.adapter.HealthServiceGroupAdapter;
import it.callalio.mycup.client.re.ausl.adapter.HealthServicesGroupPagerAdapter;
import it.callalio.mycup.client.re.ausl.dto.HealthServicesGroups;
import it.callalio.mycup.client.re.ausl.dto.HealthServicesGroups.HealthServiceGroup;
import it.callalio.mycup.client.re.ausl.dto.StructuresList;
import it.callalio.mycup.client.re.ausl.http.HttpCallListener;
import it.callalio.mycup.client.re.ausl.http.HttpServerResponse;
import it.callalio.mycup.client.re.ausl.http.HttpUtil;
import it.callalio.mycup.client.re.ausl.http.JSONObjectResponse;
import it.callalio.mycup.client.re.ausl.http.dialog.HttpProgressDialog;
import it.callalio.mycup.client.re.ausl.model.Appointment;
import it.callalio.mycup.client.re.ausl.properties.Constants;
import it.callalio.mycup.client.re.ausl.util.CommonUtil;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingLpActivity extends BaseOperationActivity implements
        HealthServiceGroupAdapter.OnRecyclerViewItemClickListener, HttpCallListener {

    private static final String LOG_TAG = "BOOKING_LP";
    /**
     * Both ids are positive and distinct, so the retain logic sees a running call and the shared
     * response handler can tell the two calls apart.
     */
    private static final int HTTP_REQUEST_HEALTH_SERVICES = 1;
    private static final int HTTP_REQUEST_STRUCTURES_LIST = 2;
    private Appointment newAppointment = null;
    private HealthServicesGroupPagerAdapter adapter;
    private HttpProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getLastCustomNonConfigurationInstance() != null) {
            // The retained object is the Integer call id from
            // onRetainCustomNonConfigurationInstance, unboxed here; BaseActivity.onCreate has
            // already restored the waiting status.
            int runningCallId = (int) getLastCustomNonConfigurationInstance();
            HttpUtil.setNewCallListener(runningCallId, this);
        }
        setContentView(R.layout.activity_booking_lp);
        prepareCommonWidgets();
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPagerBookingLp);
        // The pager starts from whatever catalogue the application already holds, which is all a
        // recreated screen gets, because only a first creation sends the request below.
        this.adapter = new HealthServicesGroupPagerAdapter(getSupportFragmentManager(), getMyCUPApplication()
                .getAvailableHealthServices());
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayoutBookingLp);
        tabLayout.setupWithViewPager(viewPager);
        this.newAppointment = getMyCUPApplication().getSelectedAppointment();
        // The appointment is set by BookingActivity before this screen opens; without it the
        // subtitle throws.
        toolbar.setSubtitle(getString(R.string.label_generic_current_citizen, newAppointment.getNickname()));
        // The catalogue is asked when the screen opens, a recreated screen keeps the one in the application
        if (savedInstanceState == null) {
            if (CommonUtil.isOnLine(this)) {
                try {
                    JSONObject requestObject = new JSONObject();
                    requestObject.put(Constants.FORM_PARAM_REQUEST_METHOD, Constants.METHOD_HEALTH_SERVICE_LP);
                    requestObject.put(Constants.FORM_PARAM_AUSL_ID, Constants.APP_AUSL_ID);
                    HashMap<String, String> formParams = new HashMap<>();
                    formParams.put(HttpUtil.PARAM_TOKEN, ApplicationInstance.APP_TOKEN);
                    formParams.put(HttpUtil.PARAM_DATA, CommonUtil.encodeRequest(requestObject.toString(), CommonUtil
                            .getEncodingKey()));
                    HttpUtil.submitHttpRequest(HTTP_REQUEST_HEALTH_SERVICES, CommonUtil.getActionUrl(Constants.ACTION_HEALTH_SERVICE),
                            formParams, this);
                } catch (Exception e) {
                    Log.e(LOG_TAG, getString(R.string.log_generic_http_error, e.getMessage()), e);
                    CommonUtil.showAlertDialog(this, R.string.message_generic_http_error);
                    // On failure the screen stays on the stored catalogue with no waiting status.
                    return;
                }
                setWaitingForAsynchThreadCallbackStatus(HTTP_REQUEST_HEALTH_SERVICES);
                preventBack(true);
                progressDialog = new HttpProgressDialog(this, HTTP_REQUEST_HEALTH_SERVICES);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getText(R.string.message_generic_progress));
                progressDialog.show();
            } else {
                CommonUtil.showAlertDialog(this, R.string.message_generic_no_connection);
            }
        }
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position, HealthServiceGroup healthServiceGroup,
                            HealthServiceGroup.HealthService healthService) {
        newAppointment.setHealthServiceGroupId(healthServiceGroup.getCode());
        newAppointment.setHealthServiceGroupName(healthServiceGroup.getDescription());
        // Clearing first leaves exactly one service, which the availability search's LP request
        // reads as the first element.
        newAppointment.getHealthServices().clear();
        newAppointment.getHealthServices().add(new Appointment.HealthService(healthService.getCode(), healthService
                .getDescription()));
        if (CommonUtil.isOnLine(this)) {
            try {
                JSONObject requestObject = new JSONObject();
                requestObject.put(Constants.FORM_PARAM_REQUEST_METHOD, Constants.METHOD_HEALTH_SERVICE_LP);
                requestObject.put(Constants.FORM_PARAM_AUSL_ID, Constants.APP_AUSL_ID);
                // The citizen's cf and team card id go with the chosen service code and name, each
                // service field as a one-element array.
                requestObject.put(Constants.FORM_PARAM_CF, newAppointment.getCf());
                requestObject.put(Constants.FORM_PARAM_TEAM_ID, newAppointment.getTeamCardId());
                requestObject.put(Constants.FORM_PARAM_HS_ID, new JSONArray(Arrays.asList(healthService.getCode())));
                requestObject.put(Constants.FORM_PARAM_HS_NAME, new JSONArray(Arrays.asList(healthService.getDescription())));
                HashMap<String, String> formParams = new HashMap<>();
                formParams.put(HttpUtil.PARAM_TOKEN, ApplicationInstance.APP_TOKEN);
                formParams.put(HttpUtil.PARAM_DATA, CommonUtil.encodeRequest(requestObject.toString(), CommonUtil
                        .getEncodingKey()));
                HttpUtil.submitHttpRequest(HTTP_REQUEST_STRUCTURES_LIST, CommonUtil.getActionUrl(Constants.ACTION_STRUCTURE),
                        formParams, this);
            } catch (Exception e) {
                Log.e(LOG_TAG, getString(R.string.log_generic_http_error, e.getMessage()), e);
                CommonUtil.showAlertDialog(this, R.string.message_generic_http_error);
                // The appointment already holds the picked service even though no request was
                // sent.
                return;
            }
            setWaitingForAsynchThreadCallbackStatus(HTTP_REQUEST_STRUCTURES_LIST);
            preventBack(true);
            progressDialog = new HttpProgressDialog(this, HTTP_REQUEST_STRUCTURES_LIST);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getText(R.string.message_generic_progress));
            progressDialog.show();
        } else {
            CommonUtil.showAlertDialog(this, R.string.message_generic_no_connection);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // A positive status means a call is running; it is detached and returned so the new
        // instance can re-attach it, and null is returned when idle.
        int runningCallId = getWaitingForAsynchThreadCallbackStatus();
        Integer retainedCallId = null;
        if (runningCallId > 0) {
            HttpUtil.invalidateCallListener(runningCallId);
            retainedCallId = runningCallId;
            // Dismissed here because the dialog belongs to the activity being destroyed.
            if (progressDialog != null) progressDialog.dismiss();
        }
        return retainedCallId;
    }

    @Override
    public void onHttpProgress(int callId, int progressPercentage) {
        switch (callId) {
            case HTTP_REQUEST_HEALTH_SERVICES:
            case HTTP_REQUEST_STRUCTURES_LIST:
                if (progressDialog != null) {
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
            case HTTP_REQUEST_HEALTH_SERVICES:
            case HTTP_REQUEST_STRUCTURES_LIST:
                if (response.wasSuccessful()) {
                    try {
                        JSONObjectResponse responseObject = response.getContent();
                        if (responseObject.wasOk()) {
                            // Both calls share the success and error handling and differ only in
                            // what a good response becomes.
                            if (callId == HTTP_REQUEST_HEALTH_SERVICES) {
                                // A tab for each group of the catalogue
                                HealthServicesGroups healthServicesGroups = CommonUtil
                                        .buildHealthServicesGroupsFromResponse(responseObject);
                                // Stored in the application as well as shown, so a recreated
                                // screen's adapter starts from it.
                                getMyCUPApplication().setAvailableHealthServices(healthServicesGroups);
                                adapter.swapHealthServicesGroups(healthServicesGroups);
                            } else {
                                StructuresList structuresList = CommonUtil.buildStructuresListFromResponse
                                        (responseObject);
                                // The structures are stored in the application before
                                // ZonesActivity starts; this screen keeps nothing of them.
                                getMyCUPApplication().setAvailableStructures(structuresList);
                                Intent openZonesActivity = new Intent();
                                openZonesActivity.setClass(this, ZonesActivity.class);
                                startActivity(openZonesActivity);
                            }
                        } else {
                            CommonUtil.showAlertDialog(this, responseObject.getMessage());
                        }
                    } catch (Exception e) {
                        // Any failure while building the catalogue or the structures from the
                        // response shows the bad-response alert.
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
        // Runs for every id, clearing the waiting status, allowing Back and dropping the dialog
        // even for unknown calls.
        resetWaitingForAsynchThreadCallbackStatus();
        preventBack(false);
        progressDialog = null;
    }
}

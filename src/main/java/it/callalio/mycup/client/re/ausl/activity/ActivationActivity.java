package it.callalio.mycup.client.re.ausl.activity;

import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import it.callalio.mycup.client.re.ausl.ApplicationInstance;
import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.http.HttpCallListener;
import it.callalio.mycup.client.re.ausl.http.HttpServerResponse;
import it.callalio.mycup.client.re.ausl.http.HttpUtil;
import it.callalio.mycup.client.re.ausl.http.JSONObjectResponse;
import it.callalio.mycup.client.re.ausl.http.dialog.HttpProgressDialog;
import it.callalio.mycup.client.re.ausl.properties.Constants;
import it.callalio.mycup.client.re.ausl.util.CommonUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Asks the server for the app token and key, stores them, then finishes. The running call id is
 * carried across configuration changes.
 */
public class ActivationActivity extends BaseActivity implements View.OnClickListener, HttpCallListener {
	private static final String LOG_TAG = "ACTIVATION";
	
	private static final int HTTP_REQUEST_ACTIVATION = 1;
	
	private Button buttonActivate;
	private HttpProgressDialog progressDialog;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // After a rotation, the retained object is the id of the call still running. Rebinding it
        // sends progress and response to this new instance.
        if (getLastCustomNonConfigurationInstance() != null) {
        	int runningCallId = (Integer) getLastCustomNonConfigurationInstance();
        	HttpUtil.setNewCallListener(runningCallId, this);
        }
        
        setContentView(R.layout.activation);
        prepareCommonWidgets();
        buttonActivate = (Button) findViewById(R.id.buttonActivate);
        buttonActivate.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonActivate:
			if (!CommonUtil.isOnLine(this)) {
				CommonUtil.showAlertDialog(this, R.string.message_generic_no_connection);
				break;
			}
			
			try {
				/* build json object for the activation request */
				JSONObject requestObject = new JSONObject();
				requestObject.put(Constants.FORM_PARAM_AUSL_ID, Constants.APP_AUSL_ID); /* ausl id */
				final String deviceId = "ANDROID_ID:" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); /* device android id */
				requestObject.put(Constants.FORM_PARAM_DEVICE_ID, deviceId);
				requestObject.put(Constants.FORM_PARAM_DEVICE_INFO, CommonUtil.collectDeviceInfo()); /* add other device info to this request */
				
				/* build parameters for http request */
				HashMap<String, String> params = new HashMap<String, String>();
				// The whole JSON request is encoded with the encoding key and sent as the single
				// PARAM_DATA parameter.
				params.put(HttpUtil.PARAM_DATA, CommonUtil.encodeRequest(requestObject.toString(), CommonUtil.getEncodingKey()));
				
				/* make http request to get the app token and key */
				HttpUtil.submitHttpRequest(HTTP_REQUEST_ACTIVATION, CommonUtil.getActionUrl(Constants.ACTION_ACTIVATION), params, this);
			} catch (Exception exc) {
				Log.e(LOG_TAG, getString(R.string.log_generic_http_error, exc.getMessage()), exc); /* log this error */
				CommonUtil.showAlertDialog(this, R.string.message_generic_http_error); /* inform the user */
				break;
			}
			
			// Waiting and back blocking are set only after submission succeeds, so the error paths
			// above leave the UI unlocked.
			setWaitingForAsynchThreadCallbackStatus(HTTP_REQUEST_ACTIVATION);
			preventBack(true);
		
			progressDialog = new HttpProgressDialog(this, HTTP_REQUEST_ACTIVATION);
        	progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getText(R.string.message_activation_progress));
            progressDialog.show();
			break;
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		/* get http running call */
        int runningCallId = getWaitingForAsynchThreadCallbackStatus();
                
        /* if a call was running, it will still be running,remove the listener and close the progress to avoid leaks */
        Integer result = null;
        // An id above zero means a call is pending. Returning null otherwise lets onCreate skip
        // rebinding. The dialog is dismissed to avoid leaking its window and is not recreated, so
        // later progress is only logged.
        if (runningCallId > 0) {
        	HttpUtil.invalidateCallListener(runningCallId);
        	if (progressDialog != null) {
        		progressDialog.dismiss();
            }
        	result = runningCallId;
        }
        
        return result;
	}

	@Override
	public void onHttpProgress(int callId, int progress) {
		switch (callId) {
		case HTTP_REQUEST_ACTIVATION:
			if (progressDialog != null) {
				// The first progress update switches the dialog from spinner to a determinate bar.
				if (progressDialog.isIndeterminate()) {
					progressDialog.setIndeterminate(false);
				}
				progressDialog.setProgress(progress);
			} else {
				Log.d(LOG_TAG, getString(R.string.log_progress, progress)); /* log this progress */
			}
			break;
		}
	}
	
	@Override
	public void onHttpResponse(int callId, HttpServerResponse response) {
		switch (callId) {
		case HTTP_REQUEST_ACTIVATION:
			if (response.wasSuccessful()) {
		        try {
		        	/* reset app key until the new app key arrives */
		        	ApplicationInstance.APP_KEY = null;
		        	
		            JSONObjectResponse objectResponse = response.getContent();
		            if (objectResponse.wasOk()) {
		            	String activationData = objectResponse.getMessage();
		            	// The message must hold at least 32 characters: 0-15 are the token and
		            	// 16-31 the key. A shorter message throws and is reported as a bad
		            	// response.
		            	ApplicationInstance.APP_TOKEN = activationData.substring(0, 16);
		            	ApplicationInstance.APP_KEY = activationData.substring(16, 32);
		            	
		            	/* store to local file the activation data to initialize the app at next startups */
		            	getMyCUPApplication().storeAppData();
		            	
		            	/* inform the user that the application is activated */
		            	Toast.makeText(this, R.string.message_activation_successful, Toast.LENGTH_LONG).show();
		            	
		            	/* close current activity */
		                finish();
					} else {
						CommonUtil.showAlertDialog(this, objectResponse.getMessage());
					}
		        } catch (Exception exc) {
		            CommonUtil.showAlertDialog(this, R.string.message_generic_bad_response); /* unexpected exception, assume this is a bad server response */
		        }
			} else {
				Log.e(LOG_TAG, getString(R.string.log_generic_error, response.getError().getMessage())); /* log error from http layer */
				
				/* inform the user */
				int userErrorMessageId = R.string.message_generic_http_error; /* by default an http error occurred */
				if (response.getError() instanceof InterruptedException) {
					userErrorMessageId = R.string.message_generic_http_interrupted_error; /* the request was interrupted */
				} 
				
				CommonUtil.showAlertDialog(this, userErrorMessageId); 
			}
			
			/* close progress dialog */
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			break;
		}
		
		/* this call was successful, failed or aborted, anyway reset the wait status */
		resetWaitingForAsynchThreadCallbackStatus();
		preventBack(false);
		progressDialog = null;
	}
}

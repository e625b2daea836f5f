package it.callalio.mycup.client.re.ausl.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.callalio.mycup.client.re.ausl.ApplicationInstance;
import it.callalio.mycup.client.re.ausl.R;
import it.callalio.mycup.client.re.ausl.http.HttpCallListener;
import it.callalio.mycup.client.re.ausl.http.HttpServerResponse;
import it.callalio.mycup.client.re.ausl.http.HttpUtil;
import it.callalio.mycup.client.re.ausl.http.JSONObjectResponse;
import it.callalio.mycup.client.re.ausl.properties.Constants;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Utilities per le operazioni relative a Google Cloud Messaging
 */
public class GCMUtil implements HttpCallListener {

	/**
	 * Registers the device with GCM once per app version and sends the id to the backend. The id
	 * is persisted only after the backend confirms it.
	 */
	private final static String LOG_TAG = "GCM-UTIL";
	/**
	 * Request code handed to the Play Services error dialog.
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 1;
	private static final String PREFERENCES_PROPERTY_REG_ID = "gcm_registration_id";
	/**
	 * Ties the stored id to the build that obtained it, so an app update forces a new
	 * registration.
	 */
	private static final String PREFERENCES_PROPERTY_APP_VERSION = "gcm_app_version";
	/**
	 * Call code that routes the backend reply in onHttpResponse.
	 */
	private static final int HTTP_REQUEST_PUSH_REGISTRATION = 1;

	private static GCMUtil singleton = null;

	private Context applicationContext = null;
	private GoogleCloudMessaging gcm = null;
	private String gcmRegistrationId = null;

	/**
	 * Costruttore privato
	 */
	private GCMUtil(Context applicationContext) {
		this.applicationContext = applicationContext;
	}

	/**
	 * Ritorna l'istanza singleton dell'oggetto
	 * @param applicationContext Contesto dell'applicazione
	 */
	public static GCMUtil getInstance(Context applicationContext) {
		// Not synchronized. The first caller's context is kept for the life of the process, and
		// later contexts are ignored.
		if(singleton == null) {
			singleton = new GCMUtil(applicationContext);
		}
		return singleton;
	}

	/**
	 * Registra l'app su Google Play Services
	 */
	public void registerGooglePlayServices(Activity callingActivity) {
		// Controlla la versione dei Google Play Services
		if(checkGooglePlayServices(callingActivity)) {
			// Controlla se l'app è  già  registrata
			this.gcmRegistrationId = getGCMRegistrationId();
			// Starts a new registration only when there is no stored id for the current app
			// version.
			if(CommonUtil.isEmpty(this.gcmRegistrationId)) {
				registerInBackground();
			}
		} 
		else {
			// Non è  stata trovata una versione valida dei Google Play Services
			Log.i(LOG_TAG, "No valid Google Play Services APK found");
		}
	}

	/**
	 * Controlla se sul dispositivo sono installati i Google Play Services
	 * @param callingActivity Activity corrente
	 * @return true se i Google Play Services sono correttamente installati
	 */
	private boolean checkGooglePlayServices(Activity callingActivity) {
		boolean installed = true;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(callingActivity);
		if (resultCode != ConnectionResult.SUCCESS) {
			// Google Play Services non disponibili
			ApplicationInstance.googlePlayServicesResolutionPresented = true;
			switch (resultCode) {
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: // The installed version of Google Play services is out of date.
			case ConnectionResult.SERVICE_DISABLED: // The Google Play services app is disabled on this device.
			case ConnectionResult.INVALID_ACCOUNT: // The client attempted to connect with an invalid account.
			case ConnectionResult.RESOLUTION_REQUIRED: // Completing the connection requires some form of resolution.
			case ConnectionResult.NETWORK_ERROR: // A network error occurred.
				// A dialog appears only for the listed codes that are user-recoverable. Every
				// other result just returns false.
				if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
					// Mostra un errore di recupero: l'utente può risolvere il problema
					GooglePlayServicesUtil.getErrorDialog(resultCode,
							callingActivity,
							PLAY_SERVICES_RESOLUTION_REQUEST).show();
				} 
				break;

			default:
				break;
			}
			installed = false;
		}
		return installed;
	}

	/**
	 * Ottiene l'ID di registrazione GCM
	 * @return ID di registrazione GCM oppure una stringa vuota
	 */
	private String getGCMRegistrationId() {
		SharedPreferences prefs = getGCMPreferences();
		String registrationId = prefs.getString(PREFERENCES_PROPERTY_REG_ID, "");
		if (CommonUtil.isEmpty(registrationId)) {
			Log.i(LOG_TAG, "Registration not found");
			return "";
		}
		// Se la versione dell'app è  cambiata, forza una nuova registrazione
		int registeredVersion = prefs.getInt(PREFERENCES_PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = CommonUtil.getAppVersionCode(this.applicationContext);
		if (registeredVersion != currentVersion) {
			Log.i(LOG_TAG, "App version changed");
			return "";
		}
		return registrationId;
	}

	/**
	 * Effettua l'auto-registrazione GCM in un thread secondario
	 */
	private void registerInBackground() {
		// doInBackground runs on a worker thread, and onPostExecute runs on the main thread with
		// its result.
		new AsyncTask<Void, Void, String>() {
			private final int MAX_ATTEMPTS = 5;
			private final int BACKOFF_MILLISECONDS = 2000;

			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				// The wait doubles after each failure: 2000, 4000, 8000, 16000 and 32000 ms. The
				// sleep also follows the last attempt, so the worst case waits 62000 ms in total.
				long backoff = BACKOFF_MILLISECONDS;
				// Prova a registrare l'app un certo numero di volte con backoff esponenziale
				for (int i = 1; i <= MAX_ATTEMPTS; i++) {

					Log.d(LOG_TAG, "Attempt " + i + " to register");
					try {
						if (gcm == null) {
							gcm = GoogleCloudMessaging.getInstance(applicationContext);
						}
						// Only IOException is retried. The id is written to the field from the
						// worker thread, and onHttpResponse later persists that field.
						gcmRegistrationId = gcm.register(Constants.GCM_SENDER_ID);
						msg = "Device registered, registration ID = " + gcmRegistrationId;
						break;
					} catch (IOException ex) {
						msg = "Error on attempt " + i + " :" + ex.getMessage();
						try {
							Log.d(LOG_TAG, "Sleeping for " + backoff + " ms before retry");
							Thread.sleep(backoff);
						} catch (InterruptedException e1) {
							Log.d(LOG_TAG, "Thread interrupted: aborting");
							// Restores the interrupt flag and stops without contacting the
							// backend.
							Thread.currentThread().interrupt();
							return msg;
						}
						backoff *= 2;
					}
				}

				// Invia l'ID di registrazione al server del backend, se la registrazione è riuscita
				if (!CommonUtil.isEmpty(gcmRegistrationId)) {
					sendRegistrationIdToBackend(gcmRegistrationId);
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String result) {
				Log.i(LOG_TAG, result);
			}
		}.execute();
	}

	/**
	 * Invia l'ID di registrazione GCM al server del backend
	 * @param gcmRegistrationId ID di registrazione GCM
	 */
	private void sendRegistrationIdToBackend(String gcmRegistrationId) {
		try {
			// Prepara l'oggetto con i dati da trasmettere
			JSONObject requestObject = new JSONObject();
			requestObject.put(Constants.FORM_PARAM_AUSL_ID, Constants.APP_AUSL_ID);
			requestObject.put(Constants.FORM_PARAM_PUSH_ID, gcmRegistrationId);

			// Inserisce l'oggetto nella richiesta
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put(HttpUtil.PARAM_TOKEN, ApplicationInstance.APP_TOKEN);
			parameters.put(HttpUtil.PARAM_DATA, CommonUtil.encodeRequest(requestObject.toString(), CommonUtil.getEncodingKey()));

			// Effettua la chiamata al backend
			HttpUtil.submitHttpRequest(HTTP_REQUEST_PUSH_REGISTRATION, CommonUtil.getActionUrl(Constants.ACTION_PUSH), parameters, this, false);

			Log.i(LOG_TAG, "Registration sent to server: " + gcmRegistrationId);
		} 
		catch (Exception e) {
			// Any failure here leaves the id unstored, so the next start registers again.
			Log.e(LOG_TAG, this.applicationContext.getString(R.string.log_generic_http_error, e.getMessage()), e);
		}
	}

	/**
	 * Conserva l'ID di registrazione GCM nelle preferenze dell'app
	 * @param gcmRegistrationId ID di registrazione GCM di cui effettuare il salvataggio
	 */
	private void storeRegistrationId(String gcmRegistrationId) {
		SharedPreferences prefs = getGCMPreferences();
		int appVersion = CommonUtil.getAppVersionCode(this.applicationContext);
		Log.i(LOG_TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREFERENCES_PROPERTY_REG_ID, gcmRegistrationId);
		editor.putInt(PREFERENCES_PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously and blocks the calling thread.
		editor.commit();
	}

	/**
	 * Ritorna il riferimento all'oggetto SharedPreferences dell'app
	 */
	private SharedPreferences getGCMPreferences() {
		return this.applicationContext.getSharedPreferences("app", Context.MODE_PRIVATE);
	}

	/*----------------------------------------------------------------------------------------
	 * CALLBACK DALLA LIBRERIA DI COMUNICAZIONE HTTP
	 *----------------------------------------------------------------------------------------*/

	@Override
	public void onHttpResponse(int callCode, HttpServerResponse serverResponse) {
		switch (callCode) {

		case HTTP_REQUEST_PUSH_REGISTRATION:
			// Stores the field value set by the last registration. The response content is only
			// used for its OK flag.
			if(serverResponse.wasSuccessful()) {
				try {
					// La risposta è  stata ricevuta correttamente
					JSONObjectResponse response = serverResponse.getContent();
					if(response.wasOk()) {
						// Il backend ha dato l'OK: la registrazione viene conservata sul dispositivo
						storeRegistrationId(this.gcmRegistrationId);
					}
				} 
				catch (Exception e) {
					Log.e(LOG_TAG, this.applicationContext.getString(R.string.message_generic_bad_response, e.getMessage()));
				}
			}
			else {
				// Non è stato possibile comunicare con il server
				Log.e(LOG_TAG, this.applicationContext.getString(R.string.log_generic_error, serverResponse.getError().getMessage()));
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onHttpProgress(int callCode, int progress) {
	}
}

package it.callalio.mycup.client.re.ausl;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import it.callalio.mycup.client.re.ausl.data.SqlHelper;
import it.callalio.mycup.client.re.ausl.dto.HealthServicesGroups;
import it.callalio.mycup.client.re.ausl.dto.StructuresList;
import it.callalio.mycup.client.re.ausl.http.HttpUtil;
import it.callalio.mycup.client.re.ausl.model.Appointment;
import it.callalio.mycup.client.re.ausl.model.Citizen;
import it.callalio.mycup.client.re.ausl.properties.Constants;
import it.callalio.mycup.client.re.ausl.util.CommonUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Application subclass that holds the process-wide state shared by all activities, with the
 * activation token and key kept in static fields.
 */
public class ApplicationInstance extends Application {
	private static final String LOG_TAG = "APPLICATION";
	
	public static String APP_VERSION = "Android-?";
	
	/**
	 * A null token means the app is not activated (see isActivated). It is set by loadAppData at
	 * startup or by a successful activation response.
	 */
	public static String APP_TOKEN = null;
	public static String APP_KEY = null;
	
	public static boolean googlePlayServicesResolutionPresented = false;
	
	private SqlHelper sqlHelper = null;
	private SQLiteDatabase appDb = null;
	
	private Citizen defaultCitizen = null;
	private ArrayList<Citizen> availableCitizens = null;
	private HealthServicesGroups availableHealthServices = null;
	private StructuresList availableStructures = null;
	private Appointment selectedAppointment = null;
	private boolean isMovingAppointment = false;
	
	private String privacyAgreement = null;
	
	private String startupErrorMessage = null;
	
	private int receivedNotifications = 0;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		/* load app version */
		APP_VERSION = CommonUtil.getAppVersion(getApplicationContext());
		
		// Each startup step has its own try, so a failure does not stop the later steps.
		// startupErrorMessage keeps only the last failure, and indexes 0, 1 and 2 of the error
		// array name the failing step.
		try {
			/* load saved app data from device's file system */
			loadAppData();
		} catch (IOException ioe) {
			/* a missing file means the app has not been activated yet */
			if (ioe instanceof FileNotFoundException) {
				// A missing file is the normal first-run case, so the user is not alerted and
				// APP_TOKEN stays null.
				Log.d(LOG_TAG, getString(R.string.log_missing_activation)); /* log this error */
			} else {
				startupErrorMessage = getString(R.string.message_startup_error, getResources().getStringArray(R.array.message_startup_errors)[0]); /* inform the user */
			}
		}
		
		try {
			/* load or recreate app db */
			initializeAppDb();
		} catch (Exception e) {
			/* loading error: inform the user */
			startupErrorMessage = getString(R.string.message_startup_error, getResources().getStringArray(R.array.message_startup_errors)[1]); /* inform the user */
		}
		
		try {
			/* initialize app http client */
			HttpUtil.initializeHttpClient(this);
		} catch (Exception e) {
			/* http initialization error: inform the user */
			startupErrorMessage = getString(R.string.message_startup_error, getResources().getStringArray(R.array.message_startup_errors)[2]); /* inform the user */
		}
	}
	
	@Override
	public void onTerminate() {
		// Android calls onTerminate only in emulated processes, so this cleanup does not run on
		// real devices.
		super.onTerminate();
		
		/* release app resources when this app instance is removed by android os */
		shutdownAppDb();
		HttpUtil.shutdownHttpClient();
	}
	
	public boolean isActivated() {
		return APP_TOKEN != null;
	}

	/**
	 * This is null if initializeAppDb failed; startupErrorMessage is set in that case.
	 */
	public SQLiteDatabase getAppDb() {
		return appDb;
	}
	
	private void loadAppData() throws IOException {
		/* open local file, assume this file stores app data */
		FileInputStream fis = openFileInput(Constants.ACTIVATION_DATA_FILE);
		
		/* load app data from local file */
		byte []activationData = new byte[32];
		// The file layout is fixed: bytes 0-15 hold the token and bytes 16-31 hold the key, in the
		// order storeAppData writes them.
		fis.read(activationData);
		APP_TOKEN = new String(activationData, 0, 16); /* app token */
		APP_KEY = new String(activationData, 16, 16); /* app key */
		
		/* close local file */
		fis.close();
	}
	
	/**
	 * Writes the token, then the key, which is the order loadAppData reads. Both must be non-null
	 * and 16 bytes each in the default charset, or the next load splits them wrongly.
	 */
	public void storeAppData() throws IOException {
		/* create/overwrite local file, app data will be stored in this file */
		FileOutputStream fos = openFileOutput(Constants.ACTIVATION_DATA_FILE, Context.MODE_PRIVATE);
		
		/* write app data to local file */
		fos.write(APP_TOKEN.getBytes());
		fos.write(APP_KEY.getBytes());
		
		/* close local file */
		fos.close();
	}
	
	private void initializeAppDb() {
		/* initialize app db helper */
		sqlHelper = new SqlHelper(this);
		
		/* get writable sqlite database instance */
		appDb = sqlHelper.getWritableDatabase();
	}
	
	private void shutdownAppDb() {
		/* close app db helper */
		sqlHelper.close();
	}
	
	public Citizen getDefaultCitizen() {
		return defaultCitizen;
	}

	public void setDefaultCitizen(Citizen defaultCitizen) {
		this.defaultCitizen = defaultCitizen;
	}

	public ArrayList<Citizen> getAvailableCitizens() {
		return availableCitizens;
	}

	public void setAvailableCitizens(ArrayList<Citizen> availableCitizens) {
		this.availableCitizens = availableCitizens;
	}

	public HealthServicesGroups getAvailableHealthServices() {
		return availableHealthServices;
	}

	public void setAvailableHealthServices(HealthServicesGroups availableHealthServices) {
		this.availableHealthServices = availableHealthServices;
	}

	public StructuresList getAvailableStructures() {
		return availableStructures;
	}
	
	public void setAvailableStructures(StructuresList availableStructures) {
		this.availableStructures = availableStructures;
	}
	
	public Appointment getSelectedAppointment() {
		return selectedAppointment;
	}
	
	public void setSelectedAppointment(Appointment selectedAppointment) {
		this.selectedAppointment = selectedAppointment;
	}
	
	public boolean isMovingAppointment() {
		return isMovingAppointment;
	}

	public void setIsMovingAppointment(boolean isMovingAppointment) {
		this.isMovingAppointment = isMovingAppointment;
	}
	
	public String getPrivacyAgreement() {
		return privacyAgreement;
	}

	public void setPrivacyAgreement(String privacyAgreement) {
		this.privacyAgreement = privacyAgreement;
	}
	
	/**
	 * This is null when every startup step succeeded, including when only the activation file was
	 * missing.
	 */
	public String getStartupErrorMessage() {
		return startupErrorMessage;
	}
	
	public int getReceivedNotifications() {
		return receivedNotifications;
	}
	
	public void setReceivedNotifications(int receivedNotifications) {
		this.receivedNotifications = receivedNotifications;
	}
}

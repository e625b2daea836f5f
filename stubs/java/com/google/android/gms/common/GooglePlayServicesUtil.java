// Plain stand-in of Google Play services' GooglePlayServicesUtil for this app (no push service): Play services are always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		// Fixed value; the library checks the device.
		return ConnectionResult.SUCCESS;
	}

	// Nothing to recover: Play services are never missing here
	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return null;
	}
}

// Plain stand-in of Google Play services' ConnectionResult for this app (no push service): the result codes the app checks.
package com.google.android.gms.common;

/**
 * Fewer codes than the library, e.g. no SERVICE_MISSING.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;
	public static final int INVALID_ACCOUNT = 5;
	public static final int RESOLUTION_REQUIRED = 6;
	public static final int NETWORK_ERROR = 7;
}

/* Stand-in for Google Play services (see GoogleApiClient): why a connection failed. */
package com.google.android.gms.common;

import android.app.Activity;

public class ConnectionResult {

	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/** Only a sign-in has a screen that resolves it. */
	public boolean hasResolution() {
		return errorCode == SIGN_IN_REQUIRED;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws Exception {
		// Always throws; the real one starts the resolution's screen for a result.
		throw new Exception("the stand-in has no sign-in screen");
	}

	@Override
	public String toString() {
		return "ConnectionResult{errorCode=" + errorCode + "}";
	}
}

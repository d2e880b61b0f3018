/* Stand-in for Google Play services (see GoogleApiClient): the dialog that tells of an error. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

public class GooglePlayServicesUtil {

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode, DialogInterface.OnCancelListener cancelListener) {
		// Ignores requestCode; the real dialog offers resolving the error.
		return new AlertDialog.Builder(activity).setMessage("Google Play services are not available (" + errorCode + ")")
				.setOnCancelListener(cancelListener).create();
	}
}

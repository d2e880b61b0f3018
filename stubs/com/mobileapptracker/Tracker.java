/* Stand-in for TUNE's MobileAppTracker SDK (no registry serves it): its install-referrer receiver, keeping the last referrer. */
package com.mobileapptracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Tracker extends BroadcastReceiver {

	public static String lastReferrer = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		lastReferrer = intent.getStringExtra("referrer");
	}
}

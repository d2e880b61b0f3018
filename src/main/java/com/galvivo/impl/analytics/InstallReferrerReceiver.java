/*
 * Stores the broadcast's referrer extra under auth.referrer in the shared properties, loading them
 * first and writing them when they don't save themselves, then passes the intent on to
 * AnalyticsImpl.
 */
package com.galvivo.impl.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvivo.Configuration;
import com.galvivo.base.Property;
import com.galvivo.impl.AnalyticsImpl;

/**
 * The install-referrer broadcast: keeps the referrer as auth.referrer, which the device's
 * registration and the first-open log send, and hands it to the trackers' receivers.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// At install time the game has not started, and the configuration is read through
		// Configuration's context.
		if (Configuration.getContext() == null)
			Configuration.setContext(context.getApplicationContext());
		// The receiver can run before the SDK loaded its properties, so they are loaded here with
		// the receiver's context.
		Property property = Property.getInstance();
		if (!property.isLoaded())
			property.loadProperties(context);
		// getStringExtra gives null when the broadcast has no referrer extra.
		property.setValue("auth.referrer", intent.getStringExtra("referrer"));
		if (!property.isAutosave())
			property.writeProperties(context);
		AnalyticsImpl.getInstance().onReferrerReceive(context, intent);
	}
}

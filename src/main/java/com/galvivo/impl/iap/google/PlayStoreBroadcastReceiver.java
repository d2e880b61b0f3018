/*
 * A registered receiver that forwards each broadcast, with its context and intent, to the listener
 * given at construction. It does no filtering, so the intent filter used when registering decides
 * what reaches the listener.
 */
package com.galvivo.impl.iap.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the Play Store's "purchases updated" broadcast to its listener. */
public class PlayStoreBroadcastReceiver extends BroadcastReceiver {

	public interface GooglePlayBroadcastListener {
		void receivedBroadcast(Context context, Intent intent);
	}

	private final GooglePlayBroadcastListener listener;

	public PlayStoreBroadcastReceiver(GooglePlayBroadcastListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		listener.receivedBroadcast(context, intent);
	}
}

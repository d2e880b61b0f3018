/*
 * Receives remote push broadcasts and forwards their extras to PushImpl's onMessage, after making
 * sure Configuration has a context.
 */
package com.galvivo.impl.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvivo.Configuration;
import com.galvivo.impl.PushImpl;

/** A remote message from the push service. */
public class RemotePushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A message may come while the game is not running; the push server's requests read
		// the configuration through Configuration's context.
		if (Configuration.getContext() == null)
			Configuration.setContext(context.getApplicationContext());
		// A broadcast without extras carries no message, so it is dropped.
		if (intent.getExtras() != null)
			PushImpl.getInstance().onMessage(context, intent.getExtras());
	}
}

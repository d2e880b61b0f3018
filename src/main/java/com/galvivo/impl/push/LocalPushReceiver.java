/*
 * Receives the alarm set for a local push and passes its title and msg extras to PushImpl's show,
 * with null as the last argument.
 */
package com.galvivo.impl.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvivo.impl.PushImpl;

/** A local push's alarm: it shows the push. */
public class LocalPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PushImpl.getInstance().show(context, intent.getStringExtra("title"), intent.getStringExtra("msg"), null);
	}
}

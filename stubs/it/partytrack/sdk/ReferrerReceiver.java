/* Stand-in for the PartyTrack SDK (no registry serves it): its install-referrer receiver, keeping the last referrer. */
package it.partytrack.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferrerReceiver extends BroadcastReceiver {

	public static String lastReferrer = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		lastReferrer = intent.getStringExtra("referrer");
	}
}

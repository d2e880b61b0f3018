/*
 * Stand-in for the PartyTrack SDK, an ad-attribution service that no registry serves: the
 * members that AnalyticsImpl calls, recording what they are given.
 */
package it.partytrack.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Track {

	public static boolean debugMode;
	public static boolean advertisementOptimizeDisabled;
	public static int appId;
	public static String appKey;
	public static final List<String> events = new ArrayList<String>();
	/** Each payment as "description,price,currency,count". */
	public static final List<String> payments = new ArrayList<String>();

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void disableAdvertisementOptimize() {
		advertisementOptimizeDisabled = true;
	}

	public static void start(Context context, int id, String key) {
		appId = id;
		appKey = key;
	}

	public static void event(String eventId) {
		events.add(eventId);
	}

	public static void payment(String description, float price, String currency, int count) {
		payments.add(description + "," + price + "," + currency + "," + count);
	}
}

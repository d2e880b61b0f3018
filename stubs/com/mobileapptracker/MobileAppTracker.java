/*
 * Stand-in for TUNE's MobileAppTracker SDK, an ad-attribution service that no registry serves:
 * the members that AnalyticsImpl calls, recording what they are given.
 */
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobileAppTracker {

	private static MobileAppTracker instance = null;

	public final String advertiserId;
	public final String conversionKey;
	public boolean debugMode;
	public boolean allowDuplicates;
	public boolean facebookEventLogging;
	public int sessions;
	/** Each measured event: a MATEvent, or the name given as a String. */
	public final List<Object> events = new ArrayList<Object>();

	private MobileAppTracker(String advertiserId, String conversionKey) {
		this.advertiserId = advertiserId;
		this.conversionKey = conversionKey;
	}

	public static synchronized MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
		instance = new MobileAppTracker(advertiserId, conversionKey);
		return instance;
	}

	public static synchronized MobileAppTracker getInstance() {
		return instance;
	}

	public void setFacebookEventLogging(boolean enable, Context context, boolean limitUsage) {
		facebookEventLogging = enable;
	}

	public void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public void setAllowDuplicates(boolean allow) {
		allowDuplicates = allow;
	}

	/**
	 * Ignores the activity here; the real call reads the referring app from it.
	 */
	public void setReferralSources(Activity activity) {
	}

	public void measureSession() {
		sessions++;
	}

	/**
	 * Only recorded here; the real SDK sends measurements to its servers.
	 */
	public void measureEvent(String eventName) {
		events.add(eventName);
	}

	public void measureEvent(MATEvent event) {
		events.add(event);
	}
}

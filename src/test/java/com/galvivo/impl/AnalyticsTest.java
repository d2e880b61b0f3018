/*
 * Checks AnalyticsImpl against a StandInServer and the tracker libraries on the test classpath.
 * The tests cover install, update and open events for each app version, revenue reaching each
 * enabled tracker, logs kept while the server is down, and the install-referrer broadcast. setUp
 * replaces Adjust's package handler so that every package Adjust builds is only collected in
 * adjustPackages, where the tests read it by path and parameter. It then makes the activity the
 * SDK's context and loads the properties, as TestSupport.startGame does.
 */
package com.galvivo.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IActivityHandler;
import com.adjust.sdk.IPackageHandler;
import com.galvivo.HiveActivity;
import com.galvivo.Analytics;
import com.galvivo.Configuration;
import com.galvivo.TestSupport;
import com.galvivo.base.Property;
import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MobileAppTracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import it.partytrack.sdk.ReferrerReceiver;
import it.partytrack.sdk.Track;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	/** What Adjust (the real package) would send: kept here, so nothing leaves the machine. */
	static final List<ActivityPackage> adjustPackages = new CopyOnWriteArrayList<ActivityPackage>();

	private Activity activity;
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
		// Every method but addPackage does nothing, so packages only accumulate and none is sent.
		AdjustFactory.setPackageHandler(new IPackageHandler() {
			public void init(IActivityHandler handler, Context context, boolean startPaused) { }
			public void addPackage(ActivityPackage activityPackage) { adjustPackages.add(activityPackage); }
			public void sendFirstPackage() { }
			public void sendNextPackage() { }
			public void closeFirstPackage() { }
			public void pauseSending() { }
			public void resumeSending() { }
			public void finishedTrackingActivity(JSONObject jsonResponse) { }
		});
		server = new StandInServer().start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		HiveActivity.onCreate(activity, null);
		Property.getInstance().loadProperties(activity);
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.settle();
		server.stop();
	}

	/**
	 * Events come as name and value pairs. For example, ("Install", "adjins", "Open", "adjopn")
	 * maps Install to adjins and Open to adjopn. An odd count throws
	 * ArrayIndexOutOfBoundsException on the missing value.
	 */
	private static Analytics.Tracker tracker(Analytics.TrackingType type, String... events) {
		Analytics.Tracker tracker = new Analytics.Tracker();
		tracker.trackingType = type;
		tracker.id = "1000";
		// Adjust takes only a 12-character app token.
		tracker.key = "token0000001";
		tracker.trackerEvents = new HashMap<String, String>();
		for (int i = 0; i < events.length; i += 2)
			tracker.trackerEvents.put(events[i], events[i + 1]);
		return tracker;
	}

	/**
	 * Only packages whose path is "/event" count; the value is null for a package that lacks the
	 * parameter.
	 */
	private static List<String> adjustEvents(String parameter) {
		List<String> values = new ArrayList<String>();
		for (ActivityPackage activityPackage : adjustPackages) {
			if ("/event".equals(activityPackage.getPath()))
				values.add(activityPackage.getParameters().get(parameter));
		}
		return values;
	}

	/**
	 * Both trackers map all four event names, so each initialize can send install, update or open
	 * to either one.
	 */
	private void useAdjustAndTune() {
		Configuration.setTrackers(Arrays.asList(
				tracker(Analytics.TrackingType.ADJUST, "Install", "adjins", "Update", "adjupd", "Open", "adjopn", "Purchase", "adjbuy"),
				tracker(Analytics.TrackingType.TUNE, "Install", "tune_install", "Update", "tune_update", "Open", "tune_open", "Purchase", "tune_buy")));
	}

	@Test
	public void installUpdateOrOpenGoesOutOncePerAppVersion() throws Exception {
		useAdjustAndTune();
		AnalyticsImpl analytics = AnalyticsImpl.getInstance();

		// On the first run of this version, one hive_first_open log reaches the server with
		// installType "install".
		analytics.initialize();
		TestSupport.await("the install log", () -> server.analytics.logs("hive_first_open").size() == 1);
		assertEquals("install", server.analytics.logs("hive_first_open").get(0).getString("installType"));
		// The whole list is compared, so Tune must have received exactly install, then open.
		assertEquals(Arrays.asList("tune_install", "tune_open"), MobileAppTracker.getInstance().events);

		// The same version again: open alone, and no first-open log.
		analytics.initialize();
		// The list holds only this run's events, and a second run with the same version adds just
		// the open event.
		assertEquals(Arrays.asList("tune_open"), MobileAppTracker.getInstance().events);

		// Another version than the one sent: update.
		Property sent = new Property("AnalyticsImpl");
		sent.loadProperties();
		sent.setValue("appVer", "0.9");
		analytics.initialize();
		// The update log is the second hive_first_open entry, at index 1.
		TestSupport.await("the update log", () -> server.analytics.logs("hive_first_open").size() == 2);
		assertEquals("update", server.analytics.logs("hive_first_open").get(1).getString("installType"));
		assertTrue(MobileAppTracker.getInstance().events.contains("tune_update"));
	}

	@Test
	public void revenueReachesEachEnabledTrackerWithPriceAndCurrency() throws Exception {
		List<Analytics.Tracker> trackers = new ArrayList<Analytics.Tracker>();
		trackers.add(tracker(Analytics.TrackingType.ADJUST, "Purchase", "adjbuy"));
		trackers.add(tracker(Analytics.TrackingType.TUNE, "Purchase", "tune_buy"));
		trackers.add(tracker(Analytics.TrackingType.PARTYTRACK));
		Configuration.setTrackers(trackers);
		AnalyticsImpl analytics = AnalyticsImpl.getInstance();
		analytics.initialize();
		// Adjust counts events from its first session, which the activity's resume starts.
		analytics.onResume(activity);

		AnalyticsImpl.AnalyticsRevenue revenue = new AnalyticsImpl.AnalyticsRevenue();
		// The price keeps its "$" sign, yet Adjust is expected to get "1.99000", PartyTrack "1.99"
		// and Tune 1.99, so only the number reaches the trackers.
		revenue.price = "$1.99";
		revenue.currency = "USD";
		revenue.description = "gems";
		analytics.sendRevenueEvent(revenue);

		// Only Adjust is waited for; the PartyTrack and Tune values are asserted right after it
		// without a wait.
		TestSupport.await("Adjust's revenue", () -> adjustEvents("revenue").contains("1.99000"));
		assertTrue(adjustEvents("currency").contains("USD"));
		// The last PartyTrack payment joins the description, the bare price, the currency and 1
		// with commas.
		assertEquals("gems,1.99,USD,1", Track.payments.get(Track.payments.size() - 1));
		List<Object> tuneEvents = MobileAppTracker.getInstance().events;
		MATEvent purchase = (MATEvent) tuneEvents.get(tuneEvents.size() - 1);
		assertEquals(1.99, purchase.revenue, 0.0001);
		assertEquals("USD", purchase.currencyCode);

		// A tracker switched off gets nothing.
		int payments = Track.payments.size();
		analytics.setEnableTracker(Analytics.TrackingType.PARTYTRACK, false);
		analytics.sendRevenueEvent(revenue);
		assertEquals(payments, Track.payments.size());
	}

	@Test
	public void logsReachTheLogServerAndWaitWhileItIsDown() throws Exception {
		AnalyticsImpl analytics = AnalyticsImpl.getInstance();
		analytics.initialize();
		analytics.sendReviewClick("OK");
		TestSupport.await("the review click", () -> server.analytics.logs("hive_review_click").size() == 1);
		// The button type sent as "OK" arrives lowercased.
		assertEquals("ok", server.analytics.logs("hive_review_click").get(0).getString("buttontype"));

		server.stop();
		// With the server stopped, this timespan log cannot be delivered, and settling gives the
		// attempt time to fail.
		analytics.sendSessionTimespan(1000L, 60L);
		TestSupport.settle();
		server.start();
		// A restart alone does not deliver the kept log.
		assertEquals(0, server.analytics.logs("hive_session_timespan").size());
		// The next log sent, a review click, is what brings the kept timespan log to the server.
		analytics.sendReviewClick("cancel");
		TestSupport.await("the kept log", () -> server.analytics.logs("hive_session_timespan").size() == 1);
		// session_length carries the second argument, 60, not the first, 1000.
		assertEquals(60L, server.analytics.logs("hive_session_timespan").get(0).getLong("session_length"));
	}

	@Test
	public void referrerIsKeptAndReachesTheTrackersReceivers() throws Exception {
		// The broadcast is limited to the app's own package, so only its receivers get it.
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName())
				.putExtra("referrer", "utm_source=test");
		activity.sendBroadcast(intent);
		// The wait is on the stored "auth.referrer". Once it is there, both trackers' receivers
		// are expected to hold the same referrer.
		TestSupport.await("the receiver", () -> "utm_source=test".equals(Property.getInstance().getValue("auth.referrer")));
		assertEquals("utm_source=test", com.mobileapptracker.Tracker.lastReferrer);
		assertEquals("utm_source=test", ReferrerReceiver.lastReferrer);
	}
}

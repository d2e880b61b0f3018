/*
 * Data only: a tracker carries its type, credentials and event mapping, and nothing here acts on
 * them.
 */
package com.galvivo;

import java.util.Map;

/** The ad-attribution trackers that the configuration names. */
public class Analytics {

	public enum TrackingType {
		ADJUST("adjust"), PARTYTRACK("partytrack"), TUNE("tune");

		private final String value;

		TrackingType(String value) {
			this.value = value;
		}

		/**
		 * getValue gives the lower-case configuration name, so ADJUST gives "adjust" while name()
		 * gives "ADJUST".
		 */
		public String getValue() {
			return value;
		}
	}

	/** One tracker: its type, id and key, and the SDK's event names mapped to the tracker's. */
	public static class Tracker {
		public TrackingType trackingType;
		public String id;
		public String key;
		public Map<String, String> trackerEvents;
		public boolean disableAdvertisementOptimize;
	}
}

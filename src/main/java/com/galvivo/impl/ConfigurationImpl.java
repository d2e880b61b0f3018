/*
 * Holds the SDK's settings in one insertion-ordered map, filled from the raw XML resource
 * hive_config and from setters, with a set of keys a setter has claimed so that a later file parse
 * cannot overwrite them. getInstance creates the shared instance lazily and parses the file on the
 * first call that finds a context. parseXmlConfigurationFile turns each element into a setting, a
 * tracker, a permission or a URL, and the typed getters read settings back as strings with
 * defaults. Every write goes through put, which is where the setter-wins rule lives.
 */
package com.galvivo.impl;

import android.content.Context;

import com.galvivo.Analytics;
import com.galvivo.Configuration;
import com.galvivo.Const;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The configuration behind Configuration, read from the XML file res/raw/hive_config.xml. A
 * setting given through a setter overrides what the file says. The singleton parses the file once
 * a context is known; a fresh instance parses only when asked and leaves the singleton alone.
 */
public class ConfigurationImpl {

	/**
	 * Resource name looked up in the raw folder without an extension, as getIdentifier expects.
	 */
	private static final String CONFIG_FILE = "hive_config";

	/**
	 * Created lazily in getInstance; instances built with the public constructor never replace it.
	 */
	private static ConfigurationImpl instance = null;

	/**
	 * Settings by the file's tag names. Values are Strings when they come from the file but may be
	 * Integer, Boolean, List or Map when they come from setters, so readers go through toString;
	 * LinkedHashMap keeps insertion order for toMap.
	 */
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	/**
	 * Keys set through a setter; put drops file values for these, so a setter called before the
	 * parse still wins.
	 */
	private final Set<String> overridden = new HashSet<String>();
	/**
	 * url elements by their key attribute; only the parse fills it and nothing clears it, so a
	 * second parse adds to or replaces entries.
	 */
	private final Map<String, String> urls = new HashMap<String, String>();
	/**
	 * Set once a parse is attempted with a context, even when the file is missing or fails, so
	 * getInstance does not try again on every call.
	 */
	private boolean parsed = false;

	/**
	 * Synchronized on the class so two threads cannot create two instances; the parse runs inside
	 * the lock, so the first caller with a context waits for the file to be read.
	 */
	public static synchronized ConfigurationImpl getInstance() {
		if (instance == null)
			instance = new ConfigurationImpl();
		// Without a context the instance is returned unparsed and getters give their defaults; a
		// later call after the context is set triggers the parse.
		if (!instance.parsed && Configuration.getContext() != null)
			instance.parseXmlConfigurationFile();
		return instance;
	}

	public ConfigurationImpl() {
	}

	/** Reads the file; false when there is no context, no file, or it holds no setting. */
	public synchronized boolean parseXmlConfigurationFile() {
		Context context = Configuration.getContext();
		if (context == null)
			return false;
		// Marked before the file is looked up, so a missing file or a parse error still counts as
		// parsed.
		parsed = true;
		// getIdentifier returns 0 when the app has no raw resource of that name.
		int id = context.getResources().getIdentifier(CONFIG_FILE, "raw", context.getPackageName());
		if (id == 0)
			return false;
		// Collected locally and stored only after the whole file parsed; on an exception neither
		// reaches the map, while settings and urls put before the error stay.
		List<Analytics.Tracker> trackers = new ArrayList<Analytics.Tracker>();
		Map<Configuration.HIVEPermissionType, Object> permissions = new HashMap<Configuration.HIVEPermissionType, Object>();
		// The tracker whose element is open; event children attach to it, and its end tag moves it
		// into the list.
		Analytics.Tracker tracker = null;
		int settings = 0;
		try {
			XmlPullParser parser = android.util.Xml.newPullParser();
			parser.setInput(context.getResources().openRawResource(id), "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// Checked before the start-tag filter below, since that filter skips every other
				// kind of event.
				if (event == XmlPullParser.END_TAG && "tracker".equals(parser.getName())) {
					trackers.add(tracker);
					tracker = null;
				}
				if (event != XmlPullParser.START_TAG)
					continue;
				String tag = parser.getName();
				// Null when the element has no value attribute, which decides the catch-all branch
				// at the end.
				String value = parser.getAttributeValue(null, "value");
				if ("tracker".equals(tag)) {
					tracker = new Analytics.Tracker();
					// A missing type attribute, or one that names no TrackingType constant once
					// upper-cased, throws and ends the whole parse through the catch below.
					tracker.trackingType = Analytics.TrackingType.valueOf(parser.getAttributeValue(null, "type").toUpperCase(Locale.US));
					tracker.id = parser.getAttributeValue(null, "id");
					tracker.key = parser.getAttributeValue(null, "key");
					// parseBoolean gives false for a missing attribute and for anything other than
					// "true" in any case.
					tracker.disableAdvertisementOptimize = Boolean.parseBoolean(parser.getAttributeValue(null, "disableAdvertisementOptimize"));
					tracker.trackerEvents = new HashMap<String, String>();
				} else if ("event".equals(tag) && tracker != null) {
					tracker.trackerEvents.put(parser.getAttributeValue(null, "name"), value);
				} else if ("permission".equals(tag)) {
					// Same enum rule as a tracker's type; the value is stored as a Boolean that is
					// false unless it reads true.
					permissions.put(Configuration.HIVEPermissionType.valueOf(parser.getAttributeValue(null, "type").toUpperCase(Locale.US)), Boolean.parseBoolean(value));
				} else if ("url".equals(tag)) {
					urls.put(parser.getAttributeValue(null, "key"), value);
				} else if (value != null) {
					put(tag, value, false);
					settings++;
				}
			}
		} catch (Exception e) {
			// Any XML error or unknown enum name lands here, and the method answers false.
			android.util.Log.w(Const.TAG, "hive_config.xml: " + e);
			return false;
		}
		// Stored even when empty, so after a successful parse getTrackers and getPermissions
		// return empty collections rather than null, unless a setter claimed the key.
		put("trackers", trackers, false);
		put("permissions", permissions, false);
		// True when the file held at least one plain setting, url or tracker; a file holding only
		// permissions answers false.
		return settings > 0 || !urls.isEmpty() || !trackers.isEmpty();
	}

	/** The file's settings and those given since, by the file's names. */
	public synchronized Map<String, Object> toMap() {
		// A shallow copy: callers cannot add or remove settings through it, but the lists and maps
		// inside are the stored ones.
		return new LinkedHashMap<String, Object>(values);
	}

	public String getUrl(String key) {
		return urls.get(key);
	}

	/**
	 * The one write path. A setter claims the key for good, even with a null value, and a file
	 * value for a claimed key is dropped: setAppId("a") followed by a parse reading appId "b"
	 * leaves "a".
	 */
	private synchronized void put(String key, Object value, boolean isSetter) {
		if (isSetter)
			overridden.add(key);
		else if (overridden.contains(key))
			return;
		values.put(key, value);
	}

	private synchronized String getString(String key) {
		Object value = values.get(key);
		// toString lets Integers and Booleans stored by setters read the same way as the file's
		// strings.
		return value == null ? null : value.toString();
	}

	private Boolean getBoolean(String key, Boolean defaultValue) {
		String value = getString(key);
		// Boolean.valueOf is true only for "true" in any case, so "yes" or "1" read as false, not
		// as the default.
		return value == null ? defaultValue : Boolean.valueOf(value);
	}

	private int getInt(String key, int defaultValue) {
		String value = getString(key);
		try {
			// trim lets " 5000 " parse; a value that is not a number falls back to the default, as
			// a missing key does.
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public String getReferenceSDKVersion() {
		return getString("referenceSDKVersion");
	}

	public String getAppId() {
		// Empty string instead of null when neither the file nor a setter gave an id.
		String appId = getString("appId");
		return appId == null ? "" : appId;
	}

	public void setAppId(String appId) {
		put("appId", appId, true);
	}

	public Configuration.ZoneType getZone() {
		String zone = getString("zone");
		// Matches either the zone's getValue text or its constant name, ignoring case; a missing
		// or unmatched zone yields REAL.
		for (Configuration.ZoneType type : Configuration.ZoneType.values()) {
			if (type.getValue().equalsIgnoreCase(zone) || type.name().equalsIgnoreCase(zone))
				return type;
		}
		return Configuration.ZoneType.REAL;
	}

	public void setZone(Configuration.ZoneType zone) {
		// Stored as the getValue text so getZone's first comparison finds it; null claims the key
		// and makes getZone fall back to REAL.
		put("zone", zone == null ? null : zone.getValue(), true);
	}

	public String getServerId() {
		return getString("serverId");
	}

	public void setServerId(String serverId) {
		put("serverId", serverId, true);
	}

	/** The file's language, else the device's. */
	public String getHiveLanguage() {
		String language = getString("language");
		// An empty language also falls back to the device locale's language code.
		return language == null || language.length() == 0 ? Locale.getDefault().getLanguage() : language;
	}

	/**
	 * Sets the language, the device's when none is given; with isOverride it also stands against
	 * a later parse of the file. Returns the language now in use.
	 */
	public String setHiveLanguage(String language, boolean isOverride) {
		// Lower-cased with Locale.US so the result does not depend on the device locale; without
		// isOverride the key stays open, and a later parse replaces it.
		put("language", language == null ? null : language.toLowerCase(Locale.US), isOverride);
		return getHiveLanguage();
	}

	public Boolean getUseLog() {
		// Logging and push are on when neither the file nor a setter says otherwise.
		return getBoolean("useLog", true);
	}

	public void setUseLog(Boolean useLog) {
		put("useLog", useLog, true);
	}

	public Boolean getUsePush() {
		return getBoolean("usePush", true);
	}

	public void setUsePush(Boolean usePush) {
		put("usePush", usePush, true);
	}

	@SuppressWarnings("unchecked")
	public synchronized Map<Configuration.HIVEPermissionType, Object> getPermissions() {
		// Null until a parse completes or setPermissions runs.
		return (Map<Configuration.HIVEPermissionType, Object>) values.get("permissions");
	}

	public void setPermissions(Map<Configuration.HIVEPermissionType, Object> permissions) {
		put("permissions", permissions, true);
	}

	public String getCompany() {
		return getString("company");
	}

	public void setCompany(String company) {
		put("company", company, true);
	}

	public String getChannel() {
		return getString("channel");
	}

	public void setChannel(String channel) {
		put("channel", channel, true);
	}

	public String getMarket() {
		return getString("market");
	}

	public void setMarket(String market) {
		put("market", market, true);
	}

	public int getHttpConnectTimeout() {
		// 10000 for both HTTP timeouts and 50 for the game log size when the setting is unset or
		// not a number.
		return getInt("httpConnectTimeout", 10000);
	}

	public void setHttpConnectTimeout(int time) {
		// Stored as an Integer; getInt reads it back through toString.
		put("httpConnectTimeout", time, true);
	}

	public int getHttpReadTimeout() {
		return getInt("httpReadTimeout", 10000);
	}

	public void setHttpReadTimeout(int time) {
		put("httpReadTimeout", time, true);
	}

	public int getMaxGameLogSize() {
		return getInt("maxGameLogSize", 50);
	}

	public void setMaxGameLogSize(int size) {
		put("maxGameLogSize", size, true);
	}

	@SuppressWarnings("unchecked")
	public synchronized List<Analytics.Tracker> getTrackers() {
		// Null until a parse completes or setTrackers runs.
		return (List<Analytics.Tracker>) values.get("trackers");
	}

	public void setTrackers(List<Analytics.Tracker> trackers) {
		put("trackers", trackers, true);
	}
}

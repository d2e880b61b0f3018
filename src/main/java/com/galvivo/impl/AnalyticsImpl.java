/*
 * Routes app analytics to three attribution trackers (ADJUST, PARTYTRACK and TUNE) and to an
 * internal log channel through one eagerly built singleton. initialize must run first. It clears
 * every tracker's enable flag, starts each configured tracker library and stores that tracker's
 * map from event name to tracker token. It then initializes AnalyticsLogTransfer and sends the
 * install or update event and the open event. Later calls such as sendEvent, sendRevenueEvent and
 * the lifecycle hooks read the shared isEnableTrackers and trackerEvents maps, so a tracker that
 * is not configured or is switched off is skipped silently. Install and update events, review
 * clicks and session spans also become JSON records handed to AnalyticsLogTransfer.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustReferrerReceiver;
import com.galvivo.Analytics;
import com.galvivo.Configuration;
import com.galvivo.base.Android;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.analytics.AnalyticsLogTransfer;
import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;
import com.mobileapptracker.Tracker;

import it.partytrack.sdk.ReferrerReceiver;
import it.partytrack.sdk.Track;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AnalyticsImpl
 */

public class AnalyticsImpl {
    /**
     * getInstance
     * @return AnalyticsImpl
     */
    public static AnalyticsImpl getInstance() {
        // The instance is created when the class is initialized, so every caller shares the same
        // flags and event maps.
        return analyticsImpl;
    }

    /**
     * initialize
     */
    public void initialize() {
        // use_log also acts as the debug switch for PARTYTRACK and TUNE below.
        Context context = Configuration.getContext();
        Configuration.ZoneType zoneType = Configuration.getZone();
        Boolean use_log = Configuration.getUseLog();

        // Every known tracker type starts disabled, so only types listed in the configuration end
        // up enabled.
        for (Analytics.TrackingType type : Analytics.TrackingType.values()) {
            isEnableTrackers.put(type.getValue(), false);
        }

        // Each configured tracker supplies its own map from event name to token. A null or empty
        // list leaves every tracker disabled but still runs the log setup below.
        List<Analytics.Tracker> trackers = Configuration.getTrackers();

        if (trackers != null && !trackers.isEmpty()) {
            for (Analytics.Tracker tracker : trackers) {
                if (tracker.trackingType == Analytics.TrackingType.ADJUST) {
                    trackerEvents.put(Analytics.TrackingType.ADJUST.getValue(), tracker.trackerEvents);

                    // Any zone other than REAL reports to the "sandbox" environment.
                    String zone = (zoneType == Configuration.ZoneType.REAL) ? "production" : "sandbox";
                    AdjustConfig config = new AdjustConfig(context, tracker.key, zone);

                    Adjust.onCreate(config);

                } else if (tracker.trackingType == Analytics.TrackingType.PARTYTRACK) {
                    trackerEvents.put(Analytics.TrackingType.PARTYTRACK.getValue(), tracker.trackerEvents);

                    Track.setDebugMode(use_log);

                    if (tracker.disableAdvertisementOptimize) {
                        Track.disableAdvertisementOptimize();
                    }
                    // The configured id must be a decimal integer string. A value such as "abc"
                    // makes parseInt throw NumberFormatException, which aborts the rest of
                    // initialize, including the log setup.
                    Track.start(context, Integer.parseInt(tracker.id), tracker.key);

                } else if (tracker.trackingType == Analytics.TrackingType.TUNE) {
                    trackerEvents.put(Analytics.TrackingType.TUNE.getValue(), tracker.trackerEvents);

                    MobileAppTracker mobileAppTracker = MobileAppTracker.init(context, tracker.id, tracker.key);
                    mobileAppTracker.setFacebookEventLogging(true, context, false);
                    mobileAppTracker.setDebugMode(use_log);

                    // Duplicate measurements are allowed only while logging is on; otherwise the
                    // library's own setting stays in place.
                    if (use_log) {
                        mobileAppTracker.setAllowDuplicates(use_log);
                    }
                }
                // Marks the entry's type as enabled, whichever branch ran above; later methods
                // check only the ADJUST, PARTYTRACK and TUNE flags.
                isEnableTrackers.put(tracker.trackingType.getValue(), true);
            }
        }

        // Log transfer must be ready before sendInstallOrUpdate, because an install or update
        // event ends by handing a JSON record to it.
        AnalyticsLogTransfer.getInstance().initialize();

        sendInstallOrUpdate();
    }

    /**
     * sendAnalyticsLog
     * @param logData log data
     */
    public void sendAnalyticsLog(Map<String, Object> logData) {
        // Delegates unchanged to the shared AnalyticsLogTransfer; the JSONObject overload below
        // does the same.
        AnalyticsLogTransfer alt = AnalyticsLogTransfer.getInstance();
        alt.sendAnalyticsLog(logData);
    }

    /**
     * sendAnalyticsLog
     * @param jsonObject jsonLogData
     */
    public void sendAnalyticsLog(JSONObject jsonObject) {
        AnalyticsLogTransfer alt = AnalyticsLogTransfer.getInstance();
        alt.sendAnalyticsLog(jsonObject);
    }

    /**
     * setEnableTracker
     * @param type TrackingType
     * @param enable enable
     */
    public void setEnableTracker(Analytics.TrackingType type, Boolean enable) {
        // A change takes effect on the next sendEvent, sendRevenueEvent, onResume or onPause call,
        // since each reads this flag; onReferrerReceive ignores it.
        if (isEnableTrackers != null) {
            isEnableTrackers.put(type.getValue(), enable);
        } else {
            Logger.d("isEnableTrackers was null");
        }
    }

    /**
     * sendEvent
     * @param eventValue event
     */
    public void sendEvent(String eventValue) {
        // Each tracker passes the same gate: its flag must be true, it must have an event map, and
        // eventValue must map to a token. For example, if ADJUST maps "Login" to a token,
        // sendEvent("Login") tracks that token, while a name with no mapping sends nothing to that
        // tracker.
        String trackerTypeValue = Analytics.TrackingType.ADJUST.getValue();
        Boolean isEnable = isEnableTrackers.get(trackerTypeValue);

        if (isEnable != null && isEnable) {
            Map<String, String> events = trackerEvents.get(trackerTypeValue);
            if (events != null) {
                String eventToken = events.get(eventValue);
                if (eventToken != null) {
                    AdjustEvent event = new AdjustEvent(eventToken);
                    if (event != null) {
                        com.adjust.sdk.Adjust.trackEvent(event);
                    }
                }
            }
        }

        trackerTypeValue = Analytics.TrackingType.PARTYTRACK.getValue();
        isEnable = isEnableTrackers.get(trackerTypeValue);

        if (isEnable != null && isEnable) {
            Map<String, String> events = trackerEvents.get(trackerTypeValue);
            if (events != null) {
                String eventToken = events.get(eventValue);
                if (eventToken != null) {
                    // PARTYTRACK receives the mapped token string as its event name.
                    Track.event(eventToken);
                }
            }
        }

        trackerTypeValue = Analytics.TrackingType.TUNE.getValue();
        isEnable = isEnableTrackers.get(trackerTypeValue);

        if (isEnable != null && isEnable) {
            Map<String, String> events = trackerEvents.get(trackerTypeValue);
            if (events != null) {
                String eventToken = events.get(eventValue);
                // The call is skipped when the library returns no tracker instance.
                MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
                if (eventToken != null && mobileAppTracker != null)
                    mobileAppTracker.measureEvent(eventToken);
            }
        }

        String installType;
        // Only the Install and Update events go on to build a log record. eventValue must not be
        // null, because equals is called on it.
        if (eventValue.equals(AnalyticsDefineEvent.INSTALL.getValue())) {
            installType = "install";
        } else if (eventValue.equals(AnalyticsDefineEvent.UPDATE.getValue())) {
            installType = "update";
        } else
            return;

        JSONObject jsonData = new JSONObject();
        try {
            // Properties are loaded on demand so that the auth.referrer lookup works even if
            // nothing has loaded them yet.
            if (!Property.getInstance().isLoaded())
                Property.getInstance().loadProperties(Configuration.getContext());
            jsonData.put("category", "hive_first_open");
            jsonData.put("referrer", Property.getInstance().getValue("auth.referrer"));
            jsonData.put("adid", Android.getAdvertisingId());
            jsonData.put("installType", installType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If a JSONException occurs, the partly filled record is still sent.
        sendAnalyticsLog(jsonData);
    }

    /**
     * AnalyticsRevenue
     */
    public static class AnalyticsRevenue {
        /**
         * itemCount defaults to one unit; it feeds the PARTYTRACK payment count and the TUNE item
         * quantity.
         */
        public int itemCount = 1; //number of purchased items
        public long amountMicros; //price in micros
        public String formattedString; //formatted price text
        public String price; //product price
        public String pid; // product id
        public String title; // item name
        public String description; //purchased description
        public String currency; //currency

        /**
         * getPriceFloat
         * @return float
         */
        public float getPriceFloat() {
            // The price comes from price first, then amountMicros, then formattedString; if all
            // three are unset the result stays 0. For example, amountMicros 1990000 gives 1990000
            // / 1000000 = 1.99.
            float result = 0;
            if (this.price == null) {
                if (this.amountMicros != 0) {
                    result = Float.valueOf(this.amountMicros / 1000000f);
                } else if (this.formattedString != null) {
                    // Everything except digits and dots is removed, so "$1,234.50" becomes
                    // 1234.50. Text with no digits, such as "Free", leaves an empty string, and
                    // valueOf then throws NumberFormatException.
                    result = Float.valueOf(this.formattedString.replaceAll("[^0-9.]", ""));
                }
            } else {
                result = Float.valueOf(this.price.replaceAll("[^0-9.]", ""));
            }
            return result;
        }

        /**
         * getPriceDouble
         * @return double
         */
        public double getPriceDouble() {
            // Uses the same order and parsing as getPriceFloat but in double precision, which the
            // ADJUST and TUNE revenue calls use.
            double result = 0;
            if (this.price == null) {
                if (this.amountMicros != 0) {
                    result = Double.valueOf(this.amountMicros / 1000000d);
                } else if (this.formattedString != null) {
                    result = Double.valueOf(this.formattedString.replaceAll("[^0-9.]", ""));
                }
            } else {
                result = Double.valueOf(this.price.replaceAll("[^0-9.]", ""));
            }
            return result;
        }
    }

    /**
     * The getValue strings are the event names looked up in each tracker's event map; the INSTALL
     * and UPDATE values also trigger the first-open log in sendEvent.
     */
    public enum AnalyticsDefineEvent {
        OPEN("Open"),
        LOGIN("Login"),
        INSTALL("Install"),
        UPDATE("Update"),
        PURCHASE("Purchase"),
        TUTORIAL_COMPLETE("TutorialComplete");

        private String value;

        private AnalyticsDefineEvent(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * setAnalyticsRevenues
     * @param list list of revenue
     */
    public void setAnalyticsRevenues(List<AnalyticsRevenue> list) {
        this.analyticsRevenues = list;
    }

    /**
     * sendRevenueEvent
     * @param purchaseData purchaseData
     */
    public void sendRevenueEvent(AnalyticsRevenue purchaseData) {
        // Uses "Purchase" as the event name for the token lookup.
        sendRevenueEvent(AnalyticsDefineEvent.PURCHASE.getValue(), purchaseData);
    }

    /**
     * sendRevenueEvent
     * @param eventValue purchase event
     * @param purchaseData purchaseData
     */
    public void sendRevenueEvent(String eventValue, AnalyticsRevenue purchaseData) {
        // ADJUST attaches the double price and the currency as revenue to the event for the mapped
        // token.
        String trackerTypeValue = Analytics.TrackingType.ADJUST.getValue();
        Boolean isEnable = isEnableTrackers.get(trackerTypeValue);
        if (isEnable != null && isEnable) {
            Map<String, String> events = trackerEvents.get(trackerTypeValue);
            if (events != null) {
                String eventToken = events.get(eventValue);
                AdjustEvent event = new AdjustEvent(eventToken);
                event.setRevenue(purchaseData.getPriceDouble(), purchaseData.currency);
                com.adjust.sdk.Adjust.trackEvent(event);
            }
        }

        trackerTypeValue = Analytics.TrackingType.PARTYTRACK.getValue();
        isEnable = isEnableTrackers.get(trackerTypeValue);
        if (isEnable != null && isEnable) {
            // PARTYTRACK ignores eventValue and the event map and records a payment whenever its
            // flag is on.
            Track.payment(purchaseData.description,     //description
                    purchaseData.getPriceFloat(),       //price
                    purchaseData.currency,              //currency
                    purchaseData.itemCount);            //count
        }

        trackerTypeValue = Analytics.TrackingType.TUNE.getValue();
        isEnable = isEnableTrackers.get(trackerTypeValue);
        if (isEnable != null && isEnable) {
            // TUNE uses the mapped token only as a gate; the event it measures is always named
            // "purchase", with one item of itemCount units.
            Map<String, String> events = trackerEvents.get(trackerTypeValue);
            if (events != null) {
                String eventToken = events.get(eventValue);
                MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
                if (eventToken != null && mobileAppTracker != null) {
                    MATEventItem item = new MATEventItem(purchaseData.description)
                            .withQuantity(purchaseData.itemCount);
                    List<MATEventItem> items = new ArrayList<MATEventItem>();
                    items.add(item);

                    MATEvent matEvent = new MATEvent("purchase")
                            .withEventItems(items)
                            .withRevenue(purchaseData.getPriceDouble())
                            .withCurrencyCode(purchaseData.currency);

                    mobileAppTracker.measureEvent(matEvent);
                }
            }
        }
    }

    /**
     * onResume
     * @param activity activity
     */
    public void onResume(Activity activity) {
        // Each call is forwarded only for an enabled tracker; PARTYTRACK has no resume hook here.
        String trackerTypeValue = Analytics.TrackingType.ADJUST.getValue();
        Boolean isEnable = isEnableTrackers.get(trackerTypeValue);
        if (isEnable != null && isEnable) {
            Adjust.onResume();
        }

        trackerTypeValue = Analytics.TrackingType.TUNE.getValue();
        isEnable = isEnableTrackers.get(trackerTypeValue);
        if (isEnable != null && isEnable) {
            MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
            if (mobileAppTracker != null) {
                // Referral sources are read from the resumed activity before the session is
                // measured.
                mobileAppTracker.setReferralSources(activity);
                mobileAppTracker.measureSession();
            }
        }
    }

    /**
     * onPause
     * @param activity activity
     */
    public void onPause(Activity activity) {
        // Only ADJUST receives a pause notification.
        String trackerTypeValue = Analytics.TrackingType.ADJUST.getValue();
        Boolean isEnable = isEnableTrackers.get(trackerTypeValue);
        if (isEnable != null && isEnable)
            Adjust.onPause();
    }

    /**
     * onReferrerReceive
     * @param context context
     * @param intent intent
     */
    public void onReferrerReceive(Context context, Intent intent) {
        // Trackers come from a freshly parsed configuration instead of the shared flags, so this
        // works without initialize having run and ignores setEnableTracker.
        ConfigurationImpl configuration = new ConfigurationImpl();
        configuration.parseXmlConfigurationFile();

        List<Analytics.Tracker> trackers = configuration.getTrackers();

        if (trackers != null && !trackers.isEmpty()) {
            // Each listed tracker receives the same intent, so a type listed twice would receive
            // it twice.
            for (Analytics.Tracker tracker : trackers) {
                if (tracker.trackingType == Analytics.TrackingType.ADJUST) {
                    AdjustReferrerReceiver adjustReferrerReceiver = new AdjustReferrerReceiver();
                    adjustReferrerReceiver.onReceive(context, intent);
                } else if (tracker.trackingType == Analytics.TrackingType.TUNE) {
                    Tracker tuneReferrerReceiver = new Tracker();
                    tuneReferrerReceiver.onReceive(context, intent);
                } else if (tracker.trackingType == Analytics.TrackingType.PARTYTRACK) {
                    ReferrerReceiver partyTrackReferrerReceiver = new ReferrerReceiver();
                    partyTrackReferrerReceiver.onReceive(context, intent);
                }
            }
        }
    }

    /**
     * sendReviewClick
     * @param buttonType button type
     */
    public void sendReviewClick(String buttonType) {
        JSONObject analyticsData = new JSONObject();
        try {
            analyticsData.put("category", "hive_review_click");
            // Lowercased with Locale.US so the result does not depend on the device language.
            // buttonType must not be null.
            analyticsData.put("buttontype", buttonType.toLowerCase(Locale.US));
            // Any orientation other than portrait, including landscape or undefined, is reported
            // as "2".
            analyticsData.put("orient", Configuration.getContext().getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT ? "1" : "2");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAnalyticsLog(analyticsData);
    }

    /**
     * Both values are written as given, as JSON numbers, in a hive_session_timespan record.
     */
    public void sendSessionTimespan(long sessionStartTimeSec, long sessionLengthSec) {
        JSONObject analyticsData = new JSONObject();
        try {
            analyticsData.put("category", "hive_session_timespan");
            analyticsData.put("session_start", sessionStartTimeSec);
            analyticsData.put("session_length", sessionLengthSec);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAnalyticsLog(analyticsData);
    }

    /**
     * Built eagerly when the class is initialized; the private constructor keeps this the only
     * instance.
     */
    private static final AnalyticsImpl analyticsImpl = new AnalyticsImpl();

    /**
     * Maps a TrackingType value string to whether that tracker may receive calls; a missing key
     * counts as disabled.
     */
    private Map<String, Boolean> isEnableTrackers = new HashMap<>();
    /**
     * Maps a TrackingType value string to that tracker's map from event name to token; it is
     * filled only in initialize.
     */
    private Map<String, Map<String, String>> trackerEvents = new HashMap<>();
    private List<AnalyticsRevenue> analyticsRevenues;

    /**
     * Obtains the log transfer singleton as soon as this instance is built; the transfer is
     * initialized only later, in initialize().
     */
    private AnalyticsImpl() {
        AnalyticsLogTransfer.getInstance();
    }

    private void sendInstallOrUpdate() {
        // Uses a store named after this class, "AnalyticsImpl", which holds the last reported app
        // version, event type and send time.
        Property prop = new Property(getClass().getSimpleName());
        prop.loadProperties();
        AnalyticsDefineEvent sendType = AnalyticsDefineEvent.OPEN;

        // An empty stored version means nothing was recorded yet, so this run counts as an
        // install. A different version, for example a stored 1.0 against a current 1.1, counts as
        // an update.
        String sentAppVersion = prop.getValue("appVer", "");
        if (sentAppVersion.length() == 0) {
            // send install : 最初のOpen発行時にinstall発行
            sendType = AnalyticsDefineEvent.INSTALL;
        } else if (!TextUtils.equals(sentAppVersion, Android.getAppVersion(Configuration.getContext()))) {
            // send update : バージョンが異なる場合、update発行
            sendType = AnalyticsDefineEvent.UPDATE;
        }

        // openは都度発行のため、当処理を通らない
        if (sendType != AnalyticsDefineEvent.OPEN) {
            // The event is sent before the version is saved, so if sendEvent throws, nothing is
            // stored and the next launch sends it again.
            sendEvent(sendType.getValue());
            // 実行日時保存
            final DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            // The formatter's GMT zone is what makes the saved timestamp GMT; Calendar.getTime
            // returns the current instant whatever the calendar's zone.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
            final Date currentDateTime = calendar.getTime();
            final String currentDateTimeStr = simpleDateFormat.format(currentDateTime);

            // バージョン、実行したイベントタイプ、日時を永続保存
            prop.setValue("appVer", Android.getAppVersion(Configuration.getContext()));
            prop.setValue("recentlySentType", sendType.getValue());
            prop.setValue("sentTime", currentDateTimeStr);
            // The store is written only on install or update runs; a plain open leaves it
            // unchanged.
            prop.writeProperties();
        }
        // openを発行
        sendEvent(AnalyticsDefineEvent.OPEN.getValue());
    }
}

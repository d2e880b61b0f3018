/*
 * Batches the queued logs into one HTTP body of appid, did and a logs array, with at most one
 * request out at a time. The queue lives in memory and is copied as a JSON array under one
 * property key. Before initialize, logs only queue in memory: nothing is saved or sent. A success
 * removes the sent batch, saves the rest and sends again, so logs handed in during a request go
 * out in the next one. A failure keeps everything until the next log or the next initialize calls
 * flush.
 */
package com.galvivo.impl.analytics;

import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends the analytics logs that AnalyticsImpl hands it to the analytics log server. A log waits
 * until initialize has run, and a log that could not be sent is kept, in its own store so that
 * it outlives the app, for the next try: the next log handed in or the next initialize.
 */
public class AnalyticsLogTransfer {

	private static final String PENDING_KEY = "pending";

	private static final AnalyticsLogTransfer instance = new AnalyticsLogTransfer();

	/**
	 * Logs in order of arrival. Saved logs are inserted at the front on initialize, ahead of any
	 * logs handed in before it.
	 */
	private final List<JSONObject> pending = new ArrayList<JSONObject>();
	private Property store = null;
	private boolean isInitialized = false;
	/**
	 * True while a request is out. flush returns at once then, so two requests never carry the
	 * same logs.
	 */
	private boolean isSending = false;

	public static AnalyticsLogTransfer getInstance() {
		return instance;
	}

	private AnalyticsLogTransfer() {
	}

	/** Takes back the logs that an earlier run could not send, and sends what waits. */
	public synchronized void initialize() {
		if (!isInitialized) {
			store = new Property(getClass().getSimpleName());
			store.loadProperties();
			try {
				// A missing key reads as "[]", giving no logs. A value that doesn't parse is
				// logged and dropped, while entries read before the failure stay queued.
				JSONArray saved = new JSONArray(store.getValue(PENDING_KEY, "[]"));
				for (int i = 0; i < saved.length(); i++)
					pending.add(i, saved.getJSONObject(i));
			} catch (Exception e) {
				Logger.w("AnalyticsLogTransfer: " + e);
			}
			isInitialized = true;
		}
		// Runs even when already initialized, so a second call retries sending what waits.
		flush();
	}

	public void sendAnalyticsLog(Map<String, Object> logData) {
		sendAnalyticsLog(new JSONObject(logData));
	}

	public synchronized void sendAnalyticsLog(JSONObject logData) {
		// Before initialize the log stays only in memory; initialize's flush sends it, and the
		// next save writes it out.
		pending.add(logData);
		if (isInitialized) {
			save();
			flush();
		}
	}

	private void save() {
		store.setValue(PENDING_KEY, new JSONArray(pending).toString());
		if (!store.isAutosave())
			store.writeProperties();
	}

	private synchronized void flush() {
		if (isSending || pending.isEmpty())
			return;
		// A copy, so logs added while the request runs are not removed by the removeAll on
		// success.
		final List<JSONObject> batch = new ArrayList<JSONObject>(pending);
		JSONObject body = new JSONObject();
		try {
			body.put("appid", Configuration.getAppId());
			body.put("did", Property.getInstance().getValue("auth.did"));
			body.put("logs", new JSONArray(batch));
		} catch (Exception e) {
			Logger.w("AnalyticsLogTransfer: " + e);
		}
		isSending = true;
		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ANALYTICS_LOG) + "/log";
		new HttpClient(url).requestHttp(body.toString(), new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				synchronized (AnalyticsLogTransfer.this) {
					isSending = false;
					// Nothing is retried here. isSending is cleared, so the next log or initialize
					// sends the whole queue again.
					if (!result.isSuccess()) {
						Logger.w("AnalyticsLogTransfer: kept " + pending.size() + " logs, " + result);
						return;
					}
					pending.removeAll(batch);
					save();
					flush();
				}
			}
		});
	}
}

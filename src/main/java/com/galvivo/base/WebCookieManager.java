/*
 * Wraps the WebView CookieManager singleton: startSync turns cookie acceptance on, stopSync
 * flushes cookies to persistent storage, and setCookie writes name=value pairs for one domain.
 */
package com.galvivo.base;

import android.app.Activity;
import android.webkit.CookieManager;

import java.util.Map;

/** Keeps the web views' cookies: flushed to storage when the activity pauses. */
public class WebCookieManager {

	public static void startSync(Activity activity) {
		CookieManager.getInstance().setAcceptCookie(true);
	}

	public static void stopSync(Activity activity) {
		CookieManager.getInstance().flush();
	}

	/** Each entry becomes a cookie of the domain. */
	public static void setCookie(String domain, Map<String, String> cookies) {
		CookieManager manager = CookieManager.getInstance();
		for (Map.Entry<String, String> cookie : cookies.entrySet())
			manager.setCookie(domain, cookie.getKey() + "=" + (cookie.getValue() == null ? "" : cookie.getValue()));
	}
}

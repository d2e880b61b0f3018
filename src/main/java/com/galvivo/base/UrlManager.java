/*
 * Reads each server's base URL from the configuration by the enum constant's name, such as "IAP",
 * and strips trailing slashes so callers can append paths that begin with one.
 */
package com.galvivo.base;

import com.galvivo.impl.ConfigurationImpl;

/** The base URL of each server that the SDK calls, as the configuration names it. */
public class UrlManager {

	public enum UrlKeys {
		ACTIVEUSER, LOGINCENTER, NEW_PROMOTION, PUSH, SOCIAL_API_CN, SOCIAL_FRIEND_API, USER_ENGAGEMENT_COUPON, ANALYTICS_LOG, MEMBERSHIP, IAP, LEBI
	}

	private static final UrlManager instance = new UrlManager();

	public static UrlManager getInstance() {
		return instance;
	}

	/** The base URL without a trailing slash; null when the configuration has none. */
	public String getUrl(UrlKeys key) {
		String url = ConfigurationImpl.getInstance().getUrl(key.name());
		// Every trailing slash goes, so a value ending in "api//" becomes "api", and a path added
		// as "/login" gets a single slash.
		while (url != null && url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		return url;
	}
}

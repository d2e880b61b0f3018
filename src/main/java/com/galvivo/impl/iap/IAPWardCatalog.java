/*
 * Builds the fallback page as one HTML string from localized texts. Each text is HTML-escaped, and
 * a missing one becomes empty, so the page never shows "null" and its markup stays whole. The two
 * links carry result=google and result=lebi for the caller to read from the URL.
 */
package com.galvivo.impl.iap;

import android.content.Context;
import android.text.Html;

import com.galvivo.base.Resource;

/**
 * The market-selection page that IAPActivity shows when the server's page can't be had: each
 * market links to c2s://marketSelectResult?result=..., as the server's page does.
 */
public class IAPWardCatalog {

	private static String text(Context context, String name) {
		String text = Resource.getString(context, "hive_iap_market_selection_" + name);
		return text == null ? "" : Html.escapeHtml(text);
	}

	public static String getShowPaymentLocalHTMLSource(Context context) {
		// The viewport meta fits the page to the device width.
		return "<html><head><meta name=\"viewport\" content=\"width=device-width\"/></head><body>"
				+ "<h3>" + text(context, "title") + "</h3>"
				+ "<p>" + text(context, "body_line1") + "<br/>" + text(context, "body_line2") + "<br/>" + text(context, "body_line3") + "</p>"
				+ "<p><a href=\"c2s://marketSelectResult?result=google\">" + text(context, "googleplay") + "</a></p>"
				+ "<p><a href=\"c2s://marketSelectResult?result=lebi\">" + text(context, "lebi") + "</a></p>"
				+ "<p><small>" + text(context, "warning_msg") + "</small></p>"
				+ "</body></html>";
	}
}

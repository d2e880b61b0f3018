/*
 * Parses one sku details JSON string from the billing service into final fields that the package
 * reads directly.
 */
package com.galvivo.impl.iap.google;

import org.json.JSONException;
import org.json.JSONObject;

/** A product as the billing service details it. */
public class PlayStoreSkuDetails {

	final String sku;
	final String price;
	final long priceAmountMicros;
	final String priceCurrencyCode;
	final String title;
	final String description;

	PlayStoreSkuDetails(String json) throws JSONException {
		// Only malformed JSON throws; a missing field becomes an empty string, or 0 for the micros
		// price.
		JSONObject details = new JSONObject(json);
		sku = details.optString("productId");
		price = details.optString("price");
		priceAmountMicros = details.optLong("price_amount_micros");
		priceCurrencyCode = details.optString("price_currency_code");
		title = details.optString("title");
		description = details.optString("description");
	}
}

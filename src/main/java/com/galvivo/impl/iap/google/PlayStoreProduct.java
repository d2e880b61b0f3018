/*
 * Turns billing sku details, or a bare sku, into the shared market product. It keeps the exact
 * micros price beside the decimal price.
 */
package com.galvivo.impl.iap.google;

import com.galvivo.impl.iap.MarketProduct;

/** A Play sku; one without details from the billing service has only its sku. */
public class PlayStoreProduct extends MarketProduct {

	private long priceAmountMicros;

	public PlayStoreProduct(PlayStoreSkuDetails details) {
		marketPid = details.sku;
		priceAmountMicros = details.priceAmountMicros;
		// Micros are millionths of the currency unit, so 1990000 micros gives a price of 1.99.
		marketPrice = details.priceAmountMicros / 1000000d;
		marketCurrency = details.priceCurrencyCode;
		marketTitle = details.title;
		marketDescription = details.description;
	}

	/**
	 * Only the id is set here, so the price, currency and texts stay at the defaults of the base
	 * fields.
	 */
	public PlayStoreProduct(String sku) {
		marketPid = sku;
	}

	public String getProductId() {
		return marketPid;
	}

	public String getPriceCurrencyCode() {
		return marketCurrency;
	}

	public long getPriceAmountMicros() {
		return priceAmountMicros;
	}
}

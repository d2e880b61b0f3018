/*
 * Holds the product fields that subclasses fill in and turns them into the JSON that the shop
 * request sends. The receipt is set after a purchase and is not part of that JSON.
 */
package com.galvivo.impl.iap;

import org.json.JSONException;
import org.json.JSONObject;

/** A product as a market sells it: its pid there, its price and texts, and the receipt of a purchase. */
public abstract class MarketProduct {

	protected String marketPid;
	protected double marketPrice;
	protected String marketCurrency;
	protected String marketTitle;
	protected String marketDescription;
	protected String receipt;

	public String getMarketPid() {
		return marketPid;
	}

	/** In the currency's units, 1.99 for $1.99. */
	public double getMarketPrice() {
		return marketPrice;
	}

	public String getMarketCurrency() {
		return marketCurrency;
	}

	public String getMarketTitle() {
		return marketTitle;
	}

	public String getMarketDescription() {
		return marketDescription;
	}

	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}

	/** One entry of the shop request's market_product_list. */
	public JSONObject toJSONObject() throws JSONException {
		// org.json's put drops a key whose value is null. A NaN or infinite price makes put throw
		// JSONException, which toString catches.
		return new JSONObject().put("market_pid", marketPid).put("price", marketPrice).put("currency", marketCurrency)
				.put("title", marketTitle).put("description", marketDescription);
	}

	@Override
	public String toString() {
		try {
			return getClass().getSimpleName() + " " + toJSONObject();
		} catch (JSONException e) {
			// Falls back to the pid alone when the JSON can't be built.
			return getClass().getSimpleName() + " " + marketPid;
		}
	}
}

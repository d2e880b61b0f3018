/*
 * Maps one entry of the Lebi items array onto the shared market product fields.
 */
package com.galvivo.impl.iap.lebi;

import com.galvivo.impl.iap.MarketProduct;

import org.json.JSONObject;

/** A Lebi item: its bill item id is its market pid, and its price is in Lebi. */
public class LebiStoreProduct extends MarketProduct {

	LebiStoreProduct(JSONObject item) {
		marketPid = item.optString("bill_item_id");
		// A missing or non-numeric price reads as 0, and the currency is always the fixed code
		// LEBI.
		marketPrice = item.optDouble("price", 0);
		marketCurrency = "LEBI";
		marketTitle = item.optString("title");
		marketDescription = item.optString("description");
	}
}

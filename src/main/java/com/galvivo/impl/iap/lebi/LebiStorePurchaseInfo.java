/*
 * Reads an order reply from the Lebi store into fields that never change; both purchase and order
 * checks build it from the reply JSON.
 */
package com.galvivo.impl.iap.lebi;

import org.json.JSONObject;

/** An order that the Lebi store took: the buyer, its trade number and the item billed. */
public class LebiStorePurchaseInfo {

	private final String uid;
	private final String vid;
	private final long tradeNo;
	private final String billItemId;

	/**
	 * A missing key gives an empty string, and a missing tradeno gives 0.
	 */
	LebiStorePurchaseInfo(JSONObject order) {
		uid = order.optString("uid");
		vid = order.optString("vid");
		tradeNo = order.optLong("tradeno");
		billItemId = order.optString("billitemid");
	}

	public String getUid() {
		return uid;
	}

	public String getVid() {
		return vid;
	}

	public long getTradeNo() {
		return tradeNo;
	}

	public String getBillItemId() {
		return billItemId;
	}
}

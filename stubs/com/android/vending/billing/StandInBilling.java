/*
 * Stand-in for the Play Store's billing service (see IInAppBillingService): the sku details of
 * a catalogue that the host gives, purchases that stay owned until they are consumed, and a
 * buy screen (StandInBillingActivity) that leaves a purchase unpaid unless a test's own call
 * sets it paid. The host hands its binder to whoever binds the billing intent.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInBilling extends IInAppBillingService.Stub {

	static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	static StandInBilling current = null;

	private final Context context;
	private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
	/** purchase token -> the purchase's data. */
	private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	private boolean paid = false;

	public StandInBilling(Context context) {
		this.context = context.getApplicationContext();
		current = this;
	}

	public synchronized void addProduct(String sku, long priceMicros, String currency, String title) throws Exception {
		catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
				.put("price", String.format(java.util.Locale.US, "%s %.2f", currency, priceMicros / 1e6))
				.put("price_amount_micros", priceMicros).put("price_currency_code", currency)
				.put("title", title).put("description", title));
	}

	/** Whether the next buy screen is paid; only a test sets it. */
	public synchronized void setPaid(boolean paid) {
		this.paid = paid;
	}

	public synchronized int ownedCount() {
		return owned.size();
	}

	/** The buy screen's answer: a purchase when paid, else a cancel. */
	synchronized Intent buy(String sku, String payload) {
		Intent result = new Intent();
		if (!paid)
			return result.putExtra("RESPONSE_CODE", USER_CANCELED);
		try {
			String token = UUID.randomUUID().toString();
			JSONObject purchase = new JSONObject().put("orderId", "GPA." + token.substring(0, 8)).put("packageName", context.getPackageName())
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", payload).put("purchaseToken", token);
			owned.put(token, purchase);
			// The real service signs the purchase data; here the signature is always empty.
			return result.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", "");
		} catch (Exception e) {
			return result.putExtra("RESPONSE_CODE", 6);
		}
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Any type but "inapp" is refused, including "subs", which the real service supports where
		// subscriptions are available.
		return apiVersion >= 3 && "inapp".equals(type) ? OK : 3;
	}

	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue.containsKey(sku))
				details.add(catalogue.get(sku).toString());
		}
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", OK);
		reply.putStringArrayList("DETAILS_LIST", details);
		return reply;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle reply = new Bundle();
		int code = OK;
		if (!catalogue.containsKey(sku))
			code = ITEM_UNAVAILABLE;
		for (JSONObject purchase : owned.values()) {
			if (sku.equals(purchase.optString("productId")))
				code = ITEM_ALREADY_OWNED;
		}
		reply.putInt("RESPONSE_CODE", code);
		if (code == OK) {
			Intent screen = new Intent(context, StandInBillingActivity.class).putExtra("sku", sku).putExtra("payload", developerPayload);
			reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return reply;
	}

	/**
	 * Ignores type and continuationToken and returns every owned purchase in one reply, with no
	 * INAPP_CONTINUATION_TOKEN as the real service gives for long lists.
	 */
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (JSONObject purchase : owned.values()) {
			skus.add(purchase.optString("productId"));
			data.add(purchase.toString());
			signatures.add("");
		}
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", OK);
		reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return reply;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}
}

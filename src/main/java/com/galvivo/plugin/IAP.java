/*
 * Bridges an engine's string-named calls to the in-app purchase SDK. executeNative is the entry
 * point: it checks for a current HiveActivity, then picks the request method whose name matches
 * and runs it on that activity's UI thread. Each request method reads its inputs from jsonParam
 * and starts the SDK call with an anonymous listener. When the listener fires, it starts from
 * HivePlugin.createResponse(result, jsonParam), adds the SDK's data under fixed keys and hands the
 * text to callEngine. The only state is the callEngine given to the constructor, which all
 * responses share.
 */
package com.galvivo.plugin;

import android.util.Log;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards engine requests to the com.galvivo.IAP SDK. Every public request method returns "" at
 * once, and the real answer is a JSON string sent later through callEngine to targetObject.
 */
public class IAP {

	/**
	 * Sink for every asynchronous answer in this class; it is set once by the constructor and
	 * never replaced.
	 */
	private ICallEngine callEngine;

	public IAP(ICallEngine callEngine) { this.callEngine = callEngine; }


	public String initialize(final String targetObject, final JSONObject jsonParam) {

		// The SDK answers with a result and the list of available market types, and each type is
		// sent as its enum constant name.
		com.galvivo.IAP.initialize(new com.galvivo.IAP.IAPMarketInfoListener() {
			@Override
			public void onIAPMarketInfo(ResultAPI result, List<com.galvivo.IAP.IAPType> iapTypeList) {
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
				JSONArray iapTypeArray = new JSONArray();
				// A null list still yields the key, as an empty array, so the engine always finds
				// "iapTypeList".
				if (iapTypeList != null) {
					for (com.galvivo.IAP.IAPType item : iapTypeList) {
						iapTypeArray.put(item.name());
					}
				}
				// If the put fails, the stack trace is printed and the response is still sent,
				// just without "iapTypeList".
				try { resJsonParam.put("iapTypeList", iapTypeArray); }
				catch (JSONException e) { e.printStackTrace(); }

				callEngine.callEngine(targetObject, resJsonParam.toString());
			}
		});


		return "";
	}

	public String getShopInfo(final String targetObject, final JSONObject jsonParam) {

		// optString gives "" when "locationCode" is absent, so the SDK gets an empty code rather
		// than null.
		String locationCode = jsonParam.optString("locationCode");

		com.galvivo.IAP.getShopInfo(locationCode, new com.galvivo.IAP.IAPShopInfoListener() {
			@Override
			public void onIAPShopInfo(ResultAPI result, com.galvivo.IAP.IAPShop iapShop, int balance) {
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
				try {
					// With no shop, the response carries no "iapShop" key, but "balance" is still
					// added below.
					if (iapShop != null) {
						JSONObject jsonIapShop = new JSONObject();
						jsonIapShop.put("locationCode", iapShop.locationCode);
						jsonIapShop.put("shopId", iapShop.shopId);
						jsonIapShop.put("shopType", iapShop.shopType);
						jsonIapShop.put("badgeExist", iapShop.badgeExist);
						jsonIapShop.put("badgeImageUrl", iapShop.badgeImageUrl);
						jsonIapShop.put("originalJson", iapShop.originalJson);

						JSONArray jsonIapProductArray = new JSONArray();
						// Each product becomes one object whose keys mirror the SDK fields one to
						// one, in the same order as productList.
						for (com.galvivo.IAP.IAPProduct iapProduct : iapShop.productList) {
							JSONObject jsonIapProduct = new JSONObject();
							jsonIapProduct.put("gamePid", iapProduct.gamePid);
							jsonIapProduct.put("marketPid", iapProduct.marketPid);
							jsonIapProduct.put("currency", iapProduct.currency);
							jsonIapProduct.put("price", iapProduct.price);
							jsonIapProduct.put("displayPrice", iapProduct.displayPrice);
							jsonIapProduct.put("title", iapProduct.title);
							jsonIapProduct.put("description", iapProduct.description);
							jsonIapProduct.put("productImageUrl", iapProduct.productImageUrl);
							jsonIapProduct.put("badgeImageUrl", iapProduct.badgeImageUrl);
							jsonIapProduct.put("titleLandscapeImageUrl", iapProduct.titleLandscapeImageUrl);
							jsonIapProduct.put("titlePortraitImageUrl", iapProduct.titlePortraitImageUrl);
							jsonIapProduct.put("descLandscapeImageUrl", iapProduct.descLandscapeImageUrl);
							jsonIapProduct.put("descPortraitImageUrl", iapProduct.descPortraitImageUrl);
							jsonIapProduct.put("originalJson", iapProduct.originalJson);

							jsonIapProductArray.put(jsonIapProduct);
						}
						jsonIapShop.put("productList", jsonIapProductArray);

						if(jsonIapShop != null)
							resJsonParam.put("iapShop", jsonIapShop);
					}
					// Reached whether or not a shop came back, so a failed lookup still reports
					// the balance it received.
					resJsonParam.put("balance", balance);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				callEngine.callEngine(targetObject, resJsonParam.toString());
			}
		});


		return "";
	}

	public String purchase(final String targetObject, final JSONObject jsonParam) {

		// A missing "pid" becomes "" and is passed to the SDK as is; no check is made here.
		String pid = jsonParam.optString("pid");

		com.galvivo.IAP.purchase(pid, new com.galvivo.IAP.IAPPurchaseListener() {
			@Override
			public void onIAPPurchase(ResultAPI result) {
				// The purchase answer carries only what createResponse builds; no product or
				// receipt fields are added.
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

				callEngine.callEngine(targetObject, resJsonParam.toString());
			}
		});


		return "";
	}

	public String restore(final String targetObject, final JSONObject jsonParam) {

		com.galvivo.IAP.restore(new com.galvivo.IAP.IAPRestoreListener() {
			@Override
			public void onIAPRestore(ResultAPI result) {
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

				callEngine.callEngine(targetObject, resJsonParam.toString());
			}
		});


		return "";
	}

	public String getBadgeInfo(final String targetObject, final JSONObject jsonParam) {

		String locationCode = jsonParam.optString("locationCode");

		com.galvivo.IAP.getBadgeInfo(locationCode, new com.galvivo.IAP.IAPBadgeInfoListener() {
			@Override
			public void onIAPBadge(ResultAPI result, com.galvivo.IAP.IAPBadge iapBadge) {
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
				// The badge is added only when present, using the SDK object's own toJSON form
				// rather than a field-by-field copy.
				if (iapBadge != null) {
					try { resJsonParam.put("iapBadge", iapBadge.toJSON()); }
					catch (JSONException e) { e.printStackTrace(); }
				}

				callEngine.callEngine(targetObject, resJsonParam.toString());
			}
		});


		return "";
	}

	public String showMarketSelection(final String targetObject, final JSONObject jsonParam) {

		// Sends the same "iapTypeList" shape as initialize, so the engine can read both answers
		// the same way.
		com.galvivo.IAP.showMarketSelection(new com.galvivo.IAP.IAPMarketInfoListener() {
			@Override
			public void onIAPMarketInfo(ResultAPI result, List<com.galvivo.IAP.IAPType> iapTypeList) {
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
				JSONArray iapTypeArray = new JSONArray();
				if (iapTypeList != null) {
					for (com.galvivo.IAP.IAPType item : iapTypeList) {
						iapTypeArray.put(item.name());
					}
				}
				try { resJsonParam.put("iapTypeList", iapTypeArray); }
				catch (JSONException e) { e.printStackTrace(); }

				callEngine.callEngine(targetObject, resJsonParam.toString());
			}
		});


		return "";
	}

	public String getBalanceInfo(final String targetObject, final JSONObject jsonParam) {

		// Both this and showCharge report a single integer under "balance".
		com.galvivo.IAP.getBalanceInfo(new com.galvivo.IAP.IAPBalanceInfoListener() {
			@Override
			public void onIAPBalance(ResultAPI result, int balance) {
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

				try { resJsonParam.put("balance", balance); }
				catch (JSONException e) { e.printStackTrace(); }

				callEngine.callEngine(targetObject, resJsonParam.toString());
			}
		});


		return "";
	}

	public String showCharge(final String targetObject, final JSONObject jsonParam) {

		// Same response shape as getBalanceInfo; the SDK shows its charge screen and reports the
		// resulting balance.
		com.galvivo.IAP.showCharge(new com.galvivo.IAP.IAPBalanceInfoListener() {
			@Override
			public void onIAPBalance(ResultAPI result, int balance) {
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

				try { resJsonParam.put("balance", balance); }
				catch (JSONException e) { e.printStackTrace(); }

				callEngine.callEngine(targetObject, resJsonParam.toString());
			}
		});


		return "";
	}


	/**
	 * Returns "" in every case. With no recent activity, the failure goes to both the Android log
	 * and the SDK logger and nothing is dispatched, so no answer ever reaches targetObject. Method
	 * names are matched exactly and case-sensitively; an unknown name does nothing.
	 */
	public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
		if (HiveActivity.getRecentActivity() == null) {
			Log.e("Plugin", "HiveActivity.getRecentActivity() == null");
			com.galvivo.base.Logger.log("Plugin", "HiveActivity.getRecentActivity() == null");
			return "";
		}

		// The SDK calls are made on the UI thread. The "" below may be returned before the
		// runnable has run.
		HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if("initialize".equals(method)) {
					IAP.this.initialize(targetObject, jsonParam);
				} else if("getShopInfo".equals(method)) {
					IAP.this.getShopInfo(targetObject, jsonParam);
				} else if("purchase".equals(method)) {
					IAP.this.purchase(targetObject, jsonParam);
				} else if("restore".equals(method)) {
					IAP.this.restore(targetObject, jsonParam);
				} else if("getBadgeInfo".equals(method)) {
					IAP.this.getBadgeInfo(targetObject, jsonParam);
				} else if("showMarketSelection".equals(method)) {
					IAP.this.showMarketSelection(targetObject, jsonParam);
				} else if("getBalanceInfo".equals(method)) {
					IAP.this.getBalanceInfo(targetObject, jsonParam);
				} else if("showCharge".equals(method)) {
					IAP.this.showCharge(targetObject, jsonParam);
				}
			}
		});


		return "";
	}

}

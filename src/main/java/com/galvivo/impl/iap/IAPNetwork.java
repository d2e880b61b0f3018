/*
 * Every call goes through request. It copies the caller's fields into a new body, adds appid,
 * market_id, did, vid, uid and language, and posts it to the IAP URL plus the API's path. parse
 * picks the Response subclass by API. The base constructor reads result_code, result_msg and the
 * optional dialog, and each subclass then reads its own part. A failed HTTP request hands the
 * listener null instead of a Response. purchaseSync wraps the purchase call in a latch for callers
 * that must block.
 */
package com.galvivo.impl.iap;

import android.text.TextUtils;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthImpl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPImpl;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The purchase server: each request carries the selected market's id and the player's ids with
 * the caller's fields; each reply has a result_code (0 is success) and result_msg, and may ask
 * for a dialog to be shown with the result.
 */
public class IAPNetwork {

	public interface OnRequestNetworkTaskListener {
		/** The reply parsed, or null when none came. */
		void onRequestNetworkTaskListener(Gateway.REQUEST_NETWORK_API requestCmd, Response response);
	}

	public static class Gateway {
		public enum REQUEST_NETWORK_API {
			REQUEST_MARKET("/market"), REQUEST_SHOP("/shop"), REQUEST_SHOP_BADGE("/shop_badge"),
			REQUEST_PURCHASE_CHECK("/purchase_check"), REQUEST_PURCHASE("/purchase");

			private final String path;

			REQUEST_NETWORK_API(String path) {
				this.path = path;
			}

			public String getPath() {
				return path;
			}
		}
	}

	public static class Response {
		public ResultAPI mResult;
		public boolean isShowDialog = false;
		public String title;
		public String message;
		public String email;
		public String mdn;
		public String button;
		/**
		 * Starts empty, so toString and the subclasses still read an object when the content isn't
		 * JSON.
		 */
		protected JSONObject json = new JSONObject();

		Response(String content) {
			try {
				json = new JSONObject(content);
				int code = json.getInt("result_code");
				// A non-zero code keeps its number and message: result_code 3 with result_msg
				// "sold out" gives -8 "result_code=3, sold out". A missing or non-numeric
				// result_code throws and ends in the -5 result below.
				mResult = code == 0 ? new ResultAPI() : new ResultAPI(-8, "result_code=" + code + ", " + json.optString("result_msg"));
				JSONObject dialog = json.optJSONObject("dialog");
				// optString gives "" for any dialog key that is missing.
				if (dialog != null) {
					isShowDialog = true;
					title = dialog.optString("title");
					message = dialog.optString("message");
					email = dialog.optString("email");
					mdn = dialog.optString("mdn");
					button = dialog.optString("button");
				}
			} catch (Exception e) {
				mResult = new ResultAPI(-5, "[HiveIAP] invalid response: " + e);
			}
		}

		public boolean isSuccess() {
			return mResult.isSuccess();
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + " " + mResult + " " + json;
		}
	}

	public static class ResponseMarket extends Response {
		public IAPImpl.IAPMarket[] mMarket_list = new IAPImpl.IAPMarket[0];
		public String mMarketSelectUrl;

		ResponseMarket(String content) {
			super(content);
			try {
				JSONArray list = json.optJSONArray("market_list");
				// The list is read whatever result_code says, and an absent market_list gives an
				// empty array.
				mMarket_list = new IAPImpl.IAPMarket[list == null ? 0 : list.length()];
				for (int i = 0; i < mMarket_list.length; i++)
					mMarket_list[i] = new IAPImpl.IAPMarket(list.getJSONObject(i).toString());
				// The null default leaves the URL null when the key is absent.
				mMarketSelectUrl = json.optString("market_select_url", null);
			} catch (Exception e) {
				// A bad entry replaces the whole result with -5, while entries built before it
				// stay in the array.
				mResult = new ResultAPI(-5, "[HiveIAP] invalid market list: " + e);
			}
		}
	}

	public static class ResponseShop extends Response {
		public IAP.IAPShop mShop;

		ResponseShop(String content) {
			super(content);
			try {
				// Only a success reply is read for a shop, and a success without one becomes -5.
				if (isSuccess())
					mShop = new IAP.IAPShop(json.getJSONObject("shop").toString());
			} catch (Exception e) {
				mResult = new ResultAPI(-5, "[HiveIAP] invalid shop: " + e);
			}
		}
	}

	public static class ResponseShopBadge extends Response {
		public IAP.IAPBadge mBadge;

		ResponseShopBadge(String content) {
			super(content);
			try {
				// As with the shop, a success reply without a badge becomes -5.
				if (isSuccess())
					mBadge = new IAP.IAPBadge(json.getJSONObject("badge").toString());
			} catch (Exception e) {
				mResult = new ResultAPI(-5, "[HiveIAP] invalid badge: " + e);
			}
		}
	}

	public static class ResponsePurchaseCheck extends Response {
		ResponsePurchaseCheck(String content) {
			super(content);
		}
	}

	public static class ResponsePurchase extends Response {
		ResponsePurchase(String content) {
			super(content);
		}
	}

	private static final IAPNetwork instance = new IAPNetwork();

	public static IAPNetwork getInstance() {
		return instance;
	}

	private IAPNetwork() {
	}

	public void market(OnRequestNetworkTaskListener listener) {
		request(Gateway.REQUEST_NETWORK_API.REQUEST_MARKET, new JSONObject(), listener);
	}

	public void shop(JSONObject data, OnRequestNetworkTaskListener listener) {
		request(Gateway.REQUEST_NETWORK_API.REQUEST_SHOP, data, listener);
	}

	public void shopBadge(JSONObject data, OnRequestNetworkTaskListener listener) {
		request(Gateway.REQUEST_NETWORK_API.REQUEST_SHOP_BADGE, data, listener);
	}

	public void purchaseCheck(JSONObject data, OnRequestNetworkTaskListener listener) {
		request(Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE_CHECK, data, listener);
	}

	public void purchase(JSONObject data, OnRequestNetworkTaskListener listener) {
		request(Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE, data, listener);
	}

	/** Blocks until the reply comes: call it from a worker thread. Null when none came. */
	public ResponsePurchase purchaseSync(JSONObject data) {
		// An array, so the anonymous listener can hand the reply back to this thread.
		final Response[] reply = new Response[1];
		final CountDownLatch done = new CountDownLatch(1);
		request(Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE, data, new OnRequestNetworkTaskListener() {
			@Override
			public void onRequestNetworkTaskListener(Gateway.REQUEST_NETWORK_API requestCmd, Response response) {
				reply[0] = response;
				done.countDown();
			}
		});
		try {
			// Waits at most the connect plus the read timeout; 10000 and 30000 ms give 40000 ms.
			// On timeout or interrupt, reply[0] is still null. The interrupt flag is set again for
			// the caller.
			done.await(ConfigurationImpl.getInstance().getHttpConnectTimeout() + ConfigurationImpl.getInstance().getHttpReadTimeout(), TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// The cast holds because REQUEST_PURCHASE always parses into ResponsePurchase.
		return (ResponsePurchase) reply[0];
	}

	private void request(final Gateway.REQUEST_NETWORK_API api, JSONObject data, final OnRequestNetworkTaskListener listener) {
		JSONObject body = new JSONObject();
		try {
			// The caller's fields go in first, so appid, market_id, did, vid, uid and language
			// replace any field of the same name.
			for (Iterator<String> keys = data.keys(); keys.hasNext();) {
				String key = keys.next();
				body.put(key, data.get(key));
			}
			Auth.Account account = AuthImpl.getInstance().getAccount();
			body.put("appid", Configuration.getAppId());
			body.put("market_id", IAPImpl.getSelectedMarket());
			body.put("did", Property.getInstance().getValue("auth.did"));
			// org.json's put with a null value removes the key, so missing ids are left out of the
			// body rather than sent as null.
			body.put("vid", account == null ? null : account.vid);
			// An empty uid is left out like a missing one.
			body.put("uid", account == null || TextUtils.isEmpty(account.uid) ? null : account.uid);
			body.put("language", ConfigurationImpl.getInstance().getHiveLanguage());
		} catch (Exception e) {
			// The body is still sent as far as it was built.
			Logger.w("[HiveIAP] " + api + " body: " + e);
		}
		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAP) + api.getPath();
		new HttpClient(url).requestHttp(body.toString(), new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				// Transport failures give null, so callers can tell them from a server reply with
				// a non-zero result_code.
				if (!result.isSuccess()) {
					listener.onRequestNetworkTaskListener(api, null);
					return;
				}
				listener.onRequestNetworkTaskListener(api, parse(api, response.content));
			}
		});
	}

	private static Response parse(Gateway.REQUEST_NETWORK_API api, String content) {
		switch (api) {
		case REQUEST_MARKET:
			return new ResponseMarket(content);
		case REQUEST_SHOP:
			return new ResponseShop(content);
		case REQUEST_SHOP_BADGE:
			return new ResponseShopBadge(content);
		case REQUEST_PURCHASE_CHECK:
			return new ResponsePurchaseCheck(content);
		// Covers REQUEST_PURCHASE.
		default:
			return new ResponsePurchase(content);
		}
	}
}

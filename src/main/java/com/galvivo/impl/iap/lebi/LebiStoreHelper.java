/*
 * Every public call builds a JSON body and hands it to request. request adds the app and player
 * ids, posts the body to the Lebi base URL plus a path, and reduces the reply to a ResultAPI and
 * the parsed JSON. Each caller's Reply then turns that JSON into items, a balance or an order for
 * its listener, and passes null data whenever the result is not a success. A purchase also writes
 * the order into the shared Property store before its listener is called.
 */
package com.galvivo.impl.iap.lebi;

import android.content.Context;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthImpl;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The client of the Lebi service, the platform's own currency store: its items, the player's
 * balance, purchases paid in Lebi and the check of an order. Each request carries the player's
 * ids; each reply has an errno (0 is success) and error.
 */
public class LebiStoreHelper {

	public interface OnLebiStoreInitializeListener {
		void onLebiStoreInitializeListener(ResultAPI result, LebiStoreItemList itemList);
	}

	/**
	 * pid is the game's id and marketPid the bill item id, both given back from the purchase call
	 * unchanged.
	 */
	public interface OnLebiStorePurchaseListener {
		void onLebiStorePurchaseListener(ResultAPI result, String pid, String marketPid, LebiStorePurchaseInfo purchaseInfo);
	}

	public interface OnLebiStoreVerifyOrderListener {
		void onLebiStoreVerifyOrderListener(ResultAPI result, LebiStorePurchaseInfo purchaseInfo);
	}

	public interface OnLebiStoreBalanceListener {
		void onLebiStoreBalanceListener(ResultAPI result, LebiStoreBalance balance);
	}

	/**
	 * The internal callback of request. reply is null whenever result is not a success, so each
	 * implementation checks the result first.
	 */
	private interface Reply {
		void on(ResultAPI result, JSONObject reply);
	}

	/**
	 * Used to load and write the Property store after a purchase.
	 */
	private final Context context;

	public LebiStoreHelper(Context context) {
		this.context = context;
	}

	/**
	 * Looked up again on each request and each charge URL rather than kept in a field.
	 */
	private static String baseUrl() {
		return UrlManager.getInstance().getUrl(UrlManager.UrlKeys.LEBI);
	}

	/** The page where the player buys Lebi. */
	public String getChargeUrl() {
		return baseUrl() + "/charge";
	}

	/**
	 * Adds the ids to data in place, so the caller's object changes. It then posts the body and
	 * maps the reply. A transport failure passes through unchanged, errno 0 gives a default
	 * ResultAPI, any other errno gives -10 with the errno and error text, and content that cannot
	 * be parsed gives -5.
	 */
	private void request(String path, JSONObject data, final Reply reply) {
		try {
			Auth.Account account = AuthImpl.getInstance().getAccount();
			data.put("appid", Configuration.getAppId());
			data.put("did", Property.getInstance().getValue("auth.did"));
			// With no signed-in account, vid and sessionkey are put as null; org.json removes a
			// key put with null, so those fields are left out of the body.
			data.put("vid", account == null ? null : account.vid);
			data.put("sessionkey", account == null ? null : account.accessToken);
		} catch (Exception e) {
			// A body that cannot be built ends the call here with -1, and no request is sent.
			reply.on(new ResultAPI(-1, e.toString()), null);
			return;
		}
		new HttpClient(baseUrl() + path).requestHttp(data.toString(), new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				// On a network or HTTP failure the body is not parsed, and the Reply gets the
				// client's own result.
				if (!result.isSuccess()) {
					reply.on(result, null);
					return;
				}
				try {
					JSONObject json = new JSONObject(response.content);
					// getInt throws when errno is missing or is not a number, and that case lands
					// in the -5 branch below.
					int errno = json.getInt("errno");
					// The parsed JSON is passed even for a non-zero errno, but every caller here
					// reads it only on success.
					reply.on(errno == 0 ? new ResultAPI() : new ResultAPI(-10, "[HiveIAP] Lebi errno=" + errno + ", " + json.optString("error")), json);
				} catch (Exception e) {
					reply.on(new ResultAPI(-5, "[HiveIAP] Lebi invalid response: " + e), null);
				}
			}
		});
	}

	/**
	 * Fetches the items the store sells; when the items array is absent, the listener gets an
	 * empty list rather than null.
	 */
	public void initialize(final OnLebiStoreInitializeListener listener) {
		request("/items", new JSONObject(), new Reply() {
			public void on(ResultAPI result, JSONObject reply) {
				if (!result.isSuccess()) {
					listener.onLebiStoreInitializeListener(result, null);
					return;
				}
				JSONArray items = reply.optJSONArray("items");
				// Sized from the array, so the loop visits each entry once; when items is null the
				// length is 0 and the loop never reads it.
				LebiStoreProduct[] products = new LebiStoreProduct[items == null ? 0 : items.length()];
				for (int i = 0; i < products.length; i++)
					products[i] = new LebiStoreProduct(items.optJSONObject(i));
				listener.onLebiStoreInitializeListener(result, new LebiStoreItemList(products));
			}
		});
	}

	/**
	 * Asks for the player's balance; a missing total reads as 0 through optInt.
	 */
	public void balance(final OnLebiStoreBalanceListener listener) {
		request("/balance", new JSONObject(), new Reply() {
			public void on(ResultAPI result, JSONObject reply) {
				listener.onLebiStoreBalanceListener(result, result.isSuccess() ? new LebiStoreBalance(reply.optInt("total")) : null);
			}
		});
	}

	/**
	 * Pays the item in Lebi. The order taken is kept as the pending transaction (market 3) until
	 * the purchase server accepts it, so that a restore can send it again.
	 */
	public void purchase(final String pid, final String marketPid, final OnLebiStorePurchaseListener listener) {
		// Only bill_item_id goes to the server; the game pid stays on the client and comes back in
		// the listener and in the saved transaction.
		JSONObject data = new JSONObject();
		try {
			data.put("bill_item_id", marketPid);
		} catch (Exception e) {
			// When building the body fails, the listener gets -1 at once and nothing is posted.
			listener.onLebiStorePurchaseListener(new ResultAPI(-1, e.toString()), pid, marketPid, null);
			return;
		}
		request("/purchase", data, new Reply() {
			public void on(ResultAPI result, JSONObject reply) {
				if (!result.isSuccess()) {
					listener.onLebiStorePurchaseListener(result, pid, marketPid, null);
					return;
				}
				// Built before the save so that the reply's trade number can be stored; a reply
				// without tradeno stores 0.
				LebiStorePurchaseInfo info = new LebiStorePurchaseInfo(reply);
				Property property = Property.getInstance();
				// Loads the store from this helper's context first if it has not been loaded yet.
				if (!property.isLoaded())
					property.loadProperties(context);
				// The three keys are set together before the listener runs, so the pending record
				// is already in place when the game hears of the purchase.
				property.setValue("iap.purchase_transaction", "3");
				property.setValue("iap.purchase_transaction_game_pid", pid);
				property.setValue("iap.purchase_transaction_lebi_tradeno", Long.toString(info.getTradeNo()));
				// Without autosave the new values are written out explicitly here.
				if (!property.isAutosave())
					property.writeProperties(context);
				listener.onLebiStorePurchaseListener(result, pid, marketPid, info);
			}
		});
	}

	/**
	 * Asks the server about an earlier order by its trade number and parses the reply into the
	 * same order type that a purchase gives.
	 */
	public void verifyOrder(long tradeno, final OnLebiStoreVerifyOrderListener listener) {
		JSONObject data = new JSONObject();
		try {
			data.put("tradeno", tradeno);
		} catch (Exception e) {
			listener.onLebiStoreVerifyOrderListener(new ResultAPI(-1, e.toString()), null);
			return;
		}
		request("/verify_order", data, new Reply() {
			public void on(ResultAPI result, JSONObject reply) {
				listener.onLebiStoreVerifyOrderListener(result, result.isSuccess() ? new LebiStorePurchaseInfo(reply) : null);
			}
		});
	}
}

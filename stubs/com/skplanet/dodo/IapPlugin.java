/*
 * Stand-in for ONE store's IAP SDK, which talks to the ONE store app and no registry serves: the
 * members that IAPActivity calls. Product info comes from a catalogue that the host gives; a
 * payment is unpaid (the player's cancel, "9100") unless a test's own call sets it paid. Answers
 * come on the main thread, as the SDK's do.
 */
package com.skplanet.dodo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.skplanet.dodo.helper.PaymentParams;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

public class IapPlugin {

	public interface RequestCallback {
		void onResponse(IapResponse data);

		void onError(String reqid, String errcode, String errmsg);
	}

	/** The host's catalogue, each product {"id", "name", "price"}. */
	public static final JSONArray catalogue = new JSONArray();

	private static boolean paid = false;

	/** Whether the next payment is paid; only a test sets it. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public static IapPlugin getPlugin(Context context, String mode) {
		return new IapPlugin();
	}

	private static String answer(final RequestCallback callback, final String method, final String code, final JSONArray products) {
		final String reqid = UUID.randomUUID().toString();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					JSONObject result = new JSONObject().put("code", code).put("message", "0000".equals(code) ? "success" : "canceled")
							.put("count", products.length()).put("product", products);
					if ("purchase".equals(method) && "0000".equals(code))
						result.put("txid", "TX" + reqid.substring(0, 8)).put("receipt", "R" + reqid);
					callback.onResponse(new IapResponse(new JSONObject().put("api_version", "4").put("identifier", reqid)
							.put("method", method).put("result", result).toString()));
				} catch (Exception e) {
					callback.onError(reqid, "-1", e.toString());
				}
			}
		});
		return reqid;
	}

	public String sendCommandProductInfo(RequestCallback callback, ProcessType type, String appId) {
		return answer(callback, "request_product_info", "0000", catalogue);
	}

	public String sendPaymentRequest(RequestCallback callback, PaymentParams params) {
		JSONArray bought = new JSONArray();
		for (int i = 0; i < catalogue.length(); i++) {
			if (params.productId.equals(catalogue.optJSONObject(i).optString("id")))
				bought.put(catalogue.optJSONObject(i));
		}
		if (bought.length() == 0)
			return answer(callback, "purchase", "9000", bought);
		return answer(callback, "purchase", paid ? "0000" : "9100", bought);
	}

	public void exit() {
	}
}

/* Stand-in for ONE store's IAP SDK (see IapPlugin): reads a reply's JSON into a Response. */
package com.skplanet.dodo.helper;

import com.skplanet.dodo.pdu.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class ConverterFactory {

	public interface Converter {
		/** Null when the JSON is not a reply. */
		Response fromJson(String json);
	}

	public static Converter getConverter() {
		return new Converter() {
			public Response fromJson(String json) {
				try {
					JSONObject object = new JSONObject(json);
					Response response = new Response();
					response.api_version = object.optString("api_version");
					response.identifier = object.optString("identifier");
					response.method = object.optString("method");
					JSONObject result = object.getJSONObject("result");
					response.result = new Response.Result();
					response.result.code = result.optString("code");
					response.result.message = result.optString("message");
					response.result.txid = result.optString("txid", null);
					response.result.receipt = result.optString("receipt", null);
					response.result.count = result.optInt("count");
					JSONArray products = result.optJSONArray("product");
					response.result.product = new ArrayList<Response.Product>();
					for (int i = 0; products != null && i < products.length(); i++) {
						Response.Product product = new Response.Product();
						product.id = products.getJSONObject(i).optString("id");
						product.name = products.getJSONObject(i).optString("name");
						product.price = products.getJSONObject(i).optDouble("price", 0);
						response.result.product.add(product);
					}
					return response;
				} catch (Exception e) {
					return null;
				}
			}
		};
	}
}

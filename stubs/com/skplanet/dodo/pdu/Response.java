/* Stand-in for ONE store's IAP SDK (see IapPlugin): a reply. */
package com.skplanet.dodo.pdu;

import java.util.List;

public class Response {

	public String api_version;
	public String identifier;
	public String method;
	public Result result;

	public static class Result {
		public String code;
		public String message;
		public String txid;
		public String receipt;
		public int count;
		public List<Product> product;
	}

	public static class Product {
		public String id;
		public String name;
		public double price;
	}

	@Override
	public String toString() {
		return "Response " + method + " " + (result == null ? null : result.code);
	}
}

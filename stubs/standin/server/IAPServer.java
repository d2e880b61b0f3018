/*
 * Part of the stand-in for the platform's servers (see StandInServer): the purchase server (IAP,
 * under /iap) and the Lebi currency service (LEBI, under /lebi). It keeps the markets and shops
 * that the host sets up, each player's Lebi balance and orders, and the receipts it accepted: a
 * receipt is accepted once, and sending it again (a restore) answers success without a second
 * acceptance.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class IAPServer {

	private interface Answer {
		JSONObject answer(JSONObject request) throws Exception;
	}

	private final StandInServer server;
	private final AuthServer auth;
	/** market id -> its app id at the market. */
	private final Map<Integer, String> markets = new LinkedHashMap<Integer, String>();
	/** location code -> its products, each {"pid", "market_pid", "market_id"}. */
	private final Map<String, List<JSONObject>> shops = new LinkedHashMap<String, List<JSONObject>>();
	private final Map<String, Boolean> badges = new HashMap<String, Boolean>();
	/** the receipt's key -> the purchase accepted. */
	private final Map<String, JSONObject> receipts = new LinkedHashMap<String, JSONObject>();
	/** Lebi: bill item id -> {"bill_item_id", "price", "title"}, vid -> balance, tradeno -> order. */
	private final Map<String, JSONObject> lebiItems = new LinkedHashMap<String, JSONObject>();
	private final Map<String, Integer> lebiBalances = new HashMap<String, Integer>();
	private final Map<Long, JSONObject> lebiOrders = new HashMap<Long, JSONObject>();
	private final AtomicLong tradenos = new AtomicLong(5000);

	/** The market-selection page that the market list names, or none. */
	public String marketSelectUrl = null;

	IAPServer(StandInServer server, AuthServer auth) {
		this.server = server;
		this.auth = auth;
		route("/iap/market", new Answer() {
			public JSONObject answer(JSONObject request) throws Exception {
				JSONArray list = new JSONArray();
				for (Map.Entry<Integer, String> market : markets.entrySet()) {
					JSONArray pids = new JSONArray();
					for (List<JSONObject> products : shops.values()) {
						for (JSONObject product : products) {
							if (product.getInt("market_id") == market.getKey())
								pids.put(product.getString("market_pid"));
						}
					}
					list.put(new JSONObject().put("market_id", market.getKey()).put("market_app_id", market.getValue()).put("market_pid_list", pids));
				}
				return ok().put("market_list", list).put("market_select_url", marketSelectUrl);
			}
		});
		route("/iap/shop", new Answer() {
			public JSONObject answer(JSONObject request) throws Exception {
				String location = request.optString("location_code");
				if (!shops.containsKey(location))
					return error(3000, "no shop " + location);
				Map<String, JSONObject> prices = new HashMap<String, JSONObject>();
				JSONArray listed = request.optJSONArray("market_product_list");
				for (int i = 0; listed != null && i < listed.length(); i++)
					prices.put(listed.getJSONObject(i).optString("market_pid"), listed.getJSONObject(i));
				JSONArray products = new JSONArray();
				for (JSONObject product : shops.get(location)) {
					JSONObject price = prices.get(product.getString("market_pid"));
					if (product.getInt("market_id") != request.optInt("market_id") || price == null)
						continue;
					products.put(new JSONObject().put("pid", product.getString("pid")).put("market_pid", product.getString("market_pid"))
							.put("currency", price.optString("currency")).put("price", price.optDouble("price", 0))
							.put("display_price", price.optString("currency") + " " + price.optDouble("price", 0))
							.put("title", price.optString("title")).put("description", price.optString("description")));
				}
				return ok().put("shop", shop(location).put("product_list", products));
			}
		});
		route("/iap/shop_badge", new Answer() {
			public JSONObject answer(JSONObject request) throws Exception {
				String location = request.optString("location_code");
				return shops.containsKey(location) ? ok().put("badge", shop(location)) : error(3000, "no shop " + location);
			}
		});
		route("/iap/purchase_check", new Answer() {
			public JSONObject answer(JSONObject request) throws Exception {
				return product(request.optString("pid"), request.optInt("market_id")) != null ? ok() : error(3001, "unknown pid");
			}
		});
		route("/iap/purchase", new Answer() {
			public JSONObject answer(JSONObject request) throws Exception {
				return purchase(request);
			}
		});
		route("/lebi/items", new Answer() {
			public JSONObject answer(JSONObject request) throws Exception {
				return lebiOk().put("items", new JSONArray(lebiItems.values()));
			}
		});
		route("/lebi/balance", new Answer() {
			public JSONObject answer(JSONObject request) throws Exception {
				String vid = lebiPlayer(request);
				return vid == null ? lebiError(1, "not signed in") : lebiOk().put("total", balance(vid));
			}
		});
		route("/lebi/purchase", new Answer() {
			public JSONObject answer(JSONObject request) throws Exception {
				String vid = lebiPlayer(request);
				JSONObject item = lebiItems.get(request.optString("bill_item_id"));
				if (vid == null || item == null)
					return lebiError(1, vid == null ? "not signed in" : "unknown item");
				int price = item.getInt("price");
				if (balance(vid) < price)
					return lebiError(2, "not enough Lebi");
				lebiBalances.put(vid, balance(vid) - price);
				long tradeno = tradenos.incrementAndGet();
				JSONObject order = new JSONObject().put("uid", auth.uidOfVid(vid)).put("vid", vid).put("tradeno", tradeno).put("billitemid", item.getString("bill_item_id"));
				lebiOrders.put(tradeno, order);
				return lebiOk().put("uid", order.get("uid")).put("vid", vid).put("tradeno", tradeno).put("billitemid", order.get("billitemid"));
			}
		});
		route("/lebi/verify_order", new Answer() {
			public JSONObject answer(JSONObject request) throws Exception {
				JSONObject order = lebiOrders.get(request.optLong("tradeno"));
				if (order == null)
					return lebiError(3, "unknown order");
				return lebiOk().put("uid", order.get("uid")).put("vid", order.get("vid")).put("tradeno", order.get("tradeno")).put("billitemid", order.get("billitemid"));
			}
		});
		server.route("/lebi/charge", new StandInServer.Endpoint() {
			public String handle(StandInServer.Request request) throws Exception {
				String vid = null;
				for (String pair : request.body.split("&")) {
					if (pair.startsWith("vid="))
						vid = pair.substring(4);
				}
				synchronized (IAPServer.this) {
					return "<html><body><p>Lebi: " + balance(vid) + "</p><a href=\"" + server.baseUrl() + "/lebi/charge/add?vid=" + vid
							+ "&amount=100\">Buy 100 Lebi</a></body></html>";
				}
			}
		});
		server.route("/lebi/charge/add", new StandInServer.Endpoint() {
			public String handle(StandInServer.Request request) throws Exception {
				String vid = request.query("vid");
				synchronized (IAPServer.this) {
					lebiBalances.put(vid, balance(vid) + Integer.parseInt(request.query("amount")));
					return "<html><body><p>Lebi: " + balance(vid) + "</p></body></html>";
				}
			}
		});
	}

	private void route(String path, final Answer answer) {
		server.route(path, new StandInServer.Endpoint() {
			public String handle(StandInServer.Request request) throws Exception {
				synchronized (IAPServer.this) {
					return answer.answer(new JSONObject(request.body)).toString();
				}
			}
		});
	}

	private static JSONObject ok() throws Exception {
		return new JSONObject().put("result_code", 0).put("result_msg", "OK");
	}

	private static JSONObject error(int code, String message) throws Exception {
		return new JSONObject().put("result_code", code).put("result_msg", message);
	}

	private static JSONObject lebiOk() throws Exception {
		return new JSONObject().put("errno", 0).put("error", "");
	}

	private static JSONObject lebiError(int errno, String error) throws Exception {
		return new JSONObject().put("errno", errno).put("error", error);
	}

	private JSONObject shop(String location) throws Exception {
		boolean badge = badges.containsKey(location) && badges.get(location);
		return new JSONObject().put("location_code", location).put("shop_id", new ArrayList<String>(shops.keySet()).indexOf(location) + 1)
				.put("type", "normal").put("badge", badge ? 1 : 0).put("badge_img_url", "");
	}

	private JSONObject product(String pid, int marketId) throws Exception {
		for (List<JSONObject> products : shops.values()) {
			for (JSONObject product : products) {
				if (product.getString("pid").equals(pid) && product.getInt("market_id") == marketId)
					return product;
			}
		}
		return null;
	}

	/** The key of a receipt: Play's order, Lebi's trade number, ONE store's transaction. */
	private static String receiptKey(JSONObject receipt) throws Exception {
		if (receipt.has("purchase_data"))
			return "play:" + new JSONObject(receipt.getString("purchase_data")).getString("orderId");
		if (receipt.has("tradeno"))
			return "lebi:" + receipt.getLong("tradeno");
		return "onestore:" + receipt.getJSONObject("result").getString("txid");
	}

	private JSONObject purchase(JSONObject request) throws Exception {
		JSONObject receipt = request.optJSONObject("receipt");
		if (receipt == null)
			return ok();
		String key = receiptKey(receipt);
		if (key.startsWith("lebi:") && !lebiOrders.containsKey(receipt.getLong("tradeno")))
			return error(3002, "unknown Lebi order");
		if (!receipts.containsKey(key))
			receipts.put(key, request);
		return ok();
	}

	private String lebiPlayer(JSONObject request) {
		String vid = auth.vidOfSession(request.optString("sessionkey"));
		return vid != null && vid.equals(request.optString("vid")) ? vid : null;
	}

	private int balance(String vid) {
		return lebiBalances.containsKey(vid) ? lebiBalances.get(vid) : 0;
	}

	public synchronized void addMarket(int marketId, String marketAppId) {
		markets.put(marketId, marketAppId);
	}

	/** A product of the shop at the location, sold at the market under its market pid. */
	public synchronized void addProduct(String location, int marketId, String pid, String marketPid) throws Exception {
		if (!shops.containsKey(location))
			shops.put(location, new ArrayList<JSONObject>());
		shops.get(location).add(new JSONObject().put("pid", pid).put("market_pid", marketPid).put("market_id", marketId));
	}

	public synchronized void setBadge(String location, boolean badge) {
		badges.put(location, badge);
	}

	public synchronized void addLebiItem(String billItemId, int price, String title) throws Exception {
		lebiItems.put(billItemId, new JSONObject().put("bill_item_id", billItemId).put("price", price).put("title", title).put("description", title));
	}

	public synchronized void setLebiBalance(String vid, int balance) {
		lebiBalances.put(vid, balance);
	}

	public synchronized int lebiBalance(String vid) {
		return balance(vid);
	}

	/** The purchases accepted, each as the client sent it. */
	public synchronized List<JSONObject> receipts() {
		return new ArrayList<JSONObject>(receipts.values());
	}
}

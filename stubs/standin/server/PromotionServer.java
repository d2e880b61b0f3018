/*
 * Part of the stand-in for the platform's servers (see StandInServer): the promotion server
 * (NEW_PROMOTION under /promotion) and the coupon server (USER_ENGAGEMENT_COUPON, /coupon).
 * It answers from the promotions, review, more-games labels and coupons that it holds, and
 * keeps the clicks it is sent.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PromotionServer {

	private final StandInServer server;
	private final List<JSONObject> promotions = new ArrayList<JSONObject>();
	private final List<String> clicks = new ArrayList<String>();
	private final List<JSONObject> requests = new ArrayList<JSONObject>();
	/** coupon id -> its message; a used one answers 304. */
	private final Map<String, String> coupons = new HashMap<String, String>();
	private final Set<String> usedCoupons = new HashSet<String>();

	/** The offerwall's state: 1 on, 0 off. */
	public int offerwallState = 1;
	/** 1 asks for a review. */
	public int reviewState = 1;

	PromotionServer(StandInServer server) {
		this.server = server;
		route("/promotion/api/init", new Answer() {
			public JSONObject answer(JSONObject request) throws Exception {
				return init(request.optJSONObject("promotion"));
			}
		});
		route("/promotion/api/review", new Answer() {
			public JSONObject answer(JSONObject request) throws Exception {
				return ok().put("state", reviewState).put("url", base() + "/page/review")
						.put("label", new JSONObject().put("title", "Enjoying the game?").put("msg", "Please leave a review.")
								.put("ok", "Review").put("no", "No thanks").put("next", "Later"));
			}
		});
		route("/promotion/api/moregames", new Answer() {
			public JSONObject answer(JSONObject request) throws Exception {
				return ok().put("url", base() + "/page/moregames")
						.put("label", new JSONObject().put("msg", "Leave the game?").put("more", "More games").put("close", "Exit").put("cancel", "Stay"));
			}
		});
		for (final String click : new String[] { "review", "moregames" }) {
			route("/promotion/api/" + click + "/click", new Answer() {
				public JSONObject answer(JSONObject request) throws Exception {
					clicks.add(click + ":" + request.getJSONObject("promotion").getString("type_button"));
					return ok();
				}
			});
		}
		route("/promotion/ua/user", new Answer() {
			public JSONObject answer(JSONObject request) throws Exception {
				String vid = request.getJSONObject("user").optString("vid");
				String link = base() + "/invite?vid=" + vid;
				StringBuilder qrcode = new StringBuilder();
				for (byte b : link.getBytes("UTF-8"))
					qrcode.append(String.format("%02x", b));
				return ok().put("invite_link", new JSONObject().put("qrcode", qrcode).put("common", link).put("hivemsg", link + "&via=hive").put("facebook", link + "&via=facebook"))
						.put("campaigns", new JSONObject().put("each", new JSONArray()).put("stage", new JSONArray()));
			}
		});
		server.route("/coupon", new StandInServer.Endpoint() {
			public String handle(StandInServer.Request request) throws Exception {
				return coupon(new JSONObject(request.body).optString("coupon")).toString();
			}
		});
		server.route("/promotion/page", new StandInServer.Endpoint() {
			public String handle(StandInServer.Request request) {
				return "<html><body><a href=\"hive://close\">Close</a></body></html>";
			}
		});
	}

	private interface Answer {
		JSONObject answer(JSONObject request) throws Exception;
	}

	private void route(String path, final Answer answer) {
		server.route(path, new StandInServer.Endpoint() {
			public String handle(StandInServer.Request request) throws Exception {
				synchronized (PromotionServer.this) {
					JSONObject body = new JSONObject(request.body);
					requests.add(body);
					return answer.answer(body).toString();
				}
			}
		});
	}

	private String base() {
		return server.baseUrl() + "/promotion";
	}

	private static JSONObject ok() throws Exception {
		return new JSONObject().put("result_code", 200).put("result_message", "OK");
	}

	/**
	 * A promotion that /api/init lists for its type (notice, news, banner, spot, custom_view,
	 * custom_board...); startdate (epoch seconds) and expire (hours) give it a badge when
	 * startdate is above 0.
	 */
	public synchronized void addPromotion(String type, String contentKey, int pid, String style, long startdate, int expire) throws Exception {
		JSONObject promotion = new JSONObject().put("url", base() + "/page").put("type_webview", type)
				.put("content_key", contentKey).put("pid", pid).put("state", 1).put("style", style);
		if (startdate > 0)
			promotion.put("badge", new JSONObject().put("type_badge", "new").put("startdate", startdate).put("expire", expire));
		promotions.add(promotion);
	}

	private synchronized JSONObject init(JSONObject promotion) throws Exception {
		String type = promotion.optString("type_webview");
		String key = promotion.optString("content_key", null);
		JSONArray webviews = new JSONArray();
		if ("offerwall".equals(type)) {
			webviews.put(new JSONObject().put("url", base() + "/page").put("type_webview", "offerwall").put("content_key", "offerwall")
					.put("pid", 0).put("state", offerwallState).put("style", "fullscreen"));
		}
		for (JSONObject entry : promotions) {
			boolean ofType = "all".equals(type) ? entry.has("badge") : type.equals(entry.getString("type_webview"));
			if (ofType && (key == null || key.equals(entry.getString("content_key"))))
				webviews.put(entry);
		}
		return ok().put("count", webviews.length()).put("webview", webviews);
	}

	/** A coupon that consumes once with code 100 and the message. */
	public synchronized void addCoupon(String id, String message) {
		coupons.put(id, message);
	}

	private synchronized JSONObject coupon(String id) throws Exception {
		if (!coupons.containsKey(id))
			return new JSONObject().put("code", "302").put("msg", "Unregistered coupon");
		if (!usedCoupons.add(id))
			return new JSONObject().put("code", "304").put("msg", "Coupon already used");
		return new JSONObject().put("code", "100").put("msg", coupons.get(id));
	}

	/** The review and exit clicks, as "review:ok", "moregames:close"... */
	public synchronized List<String> clicks() {
		return new ArrayList<String>(clicks);
	}

	/** The promotion request bodies received, oldest first. */
	public synchronized List<JSONObject> requests() {
		return new ArrayList<JSONObject>(requests);
	}
}

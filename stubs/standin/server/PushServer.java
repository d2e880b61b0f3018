/*
 * Part of the stand-in for the platform's servers (see StandInServer): the push server (PUSH,
 * under /push). It names the app's sender id, and keeps each device's agreement, its push
 * token and the messages confirmed.
 */
package standin.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushServer {

	private interface Answer {
		JSONObject answer(JSONObject request) throws Exception;
	}

	/** did -> {"ad_push", "night_push"}; did -> the token registered, and the vid it came with. */
	private final Map<String, JSONObject> agreements = new HashMap<String, JSONObject>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, String> vids = new HashMap<String, String>();
	private final List<JSONObject> confirms = new ArrayList<JSONObject>();

	PushServer(final StandInServer server) {
		route(server, "/push/sender.php", new Answer() {
			public JSONObject answer(JSONObject request) throws Exception {
				return ok().put("sender", "sender-" + Math.abs(request.optString("appid").hashCode()));
			}
		});
		route(server, "/push/agree/v1/get.php", new Answer() {
			public JSONObject answer(JSONObject request) throws Exception {
				JSONObject agreement = agreements.get(request.optString("did"));
				return ok().put("agreement", agreement == null ? 0 : 1)
						.put("ad_push", agreement == null ? 1 : agreement.getInt("ad_push"))
						.put("night_push", agreement == null ? 0 : agreement.getInt("night_push"));
			}
		});
		route(server, "/push/agree/v1/set.php", new Answer() {
			public JSONObject answer(JSONObject request) throws Exception {
				agreements.put(request.optString("did"), new JSONObject().put("ad_push", request.getInt("ad_push")).put("night_push", request.getInt("night_push")));
				return ok();
			}
		});
		route(server, "/push/token_reg.php", new Answer() {
			public JSONObject answer(JSONObject request) throws Exception {
				if (request.optString("gcm_token").isEmpty())
					return new JSONObject().put("errno", 1).put("error", "no token");
				tokens.put(request.optString("did"), request.getString("gcm_token"));
				vids.put(request.optString("did"), request.optString("vid", null));
				return ok();
			}
		});
		route(server, "/push/token_unreg.php", new Answer() {
			public JSONObject answer(JSONObject request) throws Exception {
				tokens.remove(request.optString("did"));
				return ok();
			}
		});
		route(server, "/push/confirm.php", new Answer() {
			public JSONObject answer(JSONObject request) throws Exception {
				confirms.add(request);
				return ok();
			}
		});
	}

	private void route(StandInServer server, String path, final Answer answer) {
		server.route(path, new StandInServer.Endpoint() {
			public String handle(StandInServer.Request request) throws Exception {
				synchronized (PushServer.this) {
					return answer.answer(new JSONObject(request.body)).toString();
				}
			}
		});
	}

	private static JSONObject ok() throws Exception {
		return new JSONObject().put("errno", 0).put("error", "");
	}

	/** The token that the device registered, or null. */
	public synchronized String token(String did) {
		return tokens.get(did);
	}

	/** The vid that came with the device's token, or null. */
	public synchronized String vid(String did) {
		return vids.get(did);
	}

	public synchronized List<JSONObject> confirms() {
		return new ArrayList<JSONObject>(confirms);
	}
}

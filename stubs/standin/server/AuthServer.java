/*
 * Part of the stand-in for the platform's servers (see StandInServer): the device registry
 * (ACTIVEUSER, /activeuser/gateway.php by its "api" field), the login center (LOGINCENTER,
 * /logincenter/api/...) and the membership sign-in page (a sign-in service: /member/login signs
 * in any non-empty id). Device ids, vids, session keys and members are issued here and kept in
 * memory.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class AuthServer {

	/** A notice that get_notice answers while it is set. */
	public static class Notice {
		public String title;
		public String message;
		public String button;
		public int action;
		public String url;
		public int remainingTime;
	}

	private final StandInServer server;
	private final AtomicLong ids = new AtomicLong(1000000);
	/** did -> the guest vid issued to it. */
	private final Map<String, String> guestVids = new HashMap<String, String>();
	/** did -> the vid that the device last signed in with. */
	private final Map<String, String> deviceVids = new HashMap<String, String>();
	/** vid -> its live session key. */
	private final Map<String, String> sessionKeys = new HashMap<String, String>();
	/** member id -> uid, uid -> session token, uid -> the member's vid. */
	private final Map<String, String> memberUids = new HashMap<String, String>();
	private final Map<String, String> memberTokens = new HashMap<String, String>();
	private final Map<String, String> memberVids = new HashMap<String, String>();
	/** did -> {title, message}: guest logins from it are blocked. */
	private final Map<String, String[]> blocked = new HashMap<String, String[]>();
	private final List<JSONObject> agreements = new ArrayList<JSONObject>();
	private final List<JSONObject> sessions = new ArrayList<JSONObject>();

	/** The terms version that devices must have agreed to; 0 asks for none. */
	public int agreementVersion = 0;
	public Notice notice = null;
	public int sessionMaxNum = 1;

	AuthServer(StandInServer server) {
		this.server = server;
		server.route("/activeuser/gateway.php", new StandInServer.Endpoint() {
			@Override
			public String handle(StandInServer.Request request) throws Exception {
				return gateway(new JSONObject(request.body)).toString();
			}
		});
		for (final String api : new String[] { "preLogin", "guestLogin", "login", "logout", "update", "getVid", "getUid" }) {
			server.route("/logincenter/api/" + api, new StandInServer.Endpoint() {
				@Override
				public String handle(StandInServer.Request request) throws Exception {
					return loginCenter(api, new JSONObject(request.body)).toString();
				}
			});
		}
		server.route("/logincenter/select", new StandInServer.Endpoint() {
			@Override
			public String handle(StandInServer.Request request) throws Exception {
				return selectPage(request.body);
			}
		});
		server.route("/member/login", new StandInServer.Endpoint() {
			@Override
			public String handle(StandInServer.Request request) {
				return "<html><body><form action=\"signin\" method=\"get\">ID <input name=\"id\"/>"
						+ "<input type=\"submit\" value=\"Sign in\"/></form></body></html>";
			}
		});
		server.route("/member/signin", new StandInServer.Endpoint() {
			@Override
			public String handle(StandInServer.Request request) throws Exception {
				String link = signIn(request.query("id"));
				return link == null ? "<html><body>An id is needed.</body></html>"
						: "<html><body><a id=\"done\" href=\"" + link + "\">Continue</a></body></html>";
			}
		});
		server.route("/activeuser/terms", new StandInServer.Endpoint() {
			@Override
			public String handle(StandInServer.Request request) {
				return "<html><body>Terms, version " + agreementVersion
						+ " <a href=\"c2s://activeuser?agreement=" + agreementVersion + "\">Agree</a></body></html>";
			}
		});
	}

	/** Signs in a member of the id; the link that the page then opens, or null for no id. */
	public synchronized String signIn(String id) {
		if (id == null || id.trim().isEmpty())
			return null;
		String uid = memberUids.get(id);
		if (uid == null) {
			uid = "U" + ids.incrementAndGet();
			memberUids.put(id, uid);
		}
		String token = UUID.randomUUID().toString();
		memberTokens.put(uid, token);
		return "c2s://hub/login?uid=" + uid + "&session_token=" + token;
	}

	/** The member of the id holds the vid, as if it had signed in on another device. */
	public synchronized void bindMember(String id, String vid) {
		signIn(id);
		memberVids.put(memberUids.get(id), vid);
	}

	public synchronized void block(String did, String title, String message) {
		blocked.put(did, new String[] { title, message });
	}

	public synchronized List<JSONObject> agreements() {
		return new ArrayList<JSONObject>(agreements);
	}

	public synchronized List<JSONObject> sessions() {
		return new ArrayList<JSONObject>(sessions);
	}

	/** The vid that the device last signed in with, or null. */
	public synchronized String vidOfDevice(String did) {
		return deviceVids.get(did);
	}

	/** The uid of the member that holds the vid, or "". */
	public synchronized String uidOfVid(String vid) {
		for (Map.Entry<String, String> entry : memberVids.entrySet()) {
			if (entry.getValue().equals(vid))
				return entry.getKey();
		}
		return "";
	}

	/** The vid of a live session key, or null. */
	public synchronized String vidOfSession(String sessionKey) {
		for (Map.Entry<String, String> entry : sessionKeys.entrySet()) {
			if (entry.getValue().equals(sessionKey))
				return entry.getKey();
		}
		return null;
	}

	private String newDid() {
		return String.valueOf(ids.incrementAndGet());
	}

	private String newSession(String vid) {
		String key = UUID.randomUUID().toString();
		sessionKeys.put(vid, key);
		return key;
	}

	private static JSONObject ok() throws Exception {
		return new JSONObject().put("errno", 0).put("error", "");
	}

	private static JSONObject error(int errno, String error) throws Exception {
		return new JSONObject().put("errno", errno).put("error", error);
	}

	private synchronized JSONObject gateway(JSONObject request) throws Exception {
		String api = request.optString("api");
		String did = request.optString("did");
		JSONObject config = new JSONObject().put("session_max_num", sessionMaxNum).put("session_max_time", 0);
		if ("download".equals(api) || "get_did".equals(api))
			return ok().put("did", newDid()).put("config", config);
		if ("update_did".equals(api))
			return ok().put("did", did.isEmpty() ? newDid() : did);
		if ("get_config".equals(api) || "get_agreement".equals(api)) {
			JSONObject reply = ok().put("agreement", new JSONObject()
					.put("show", request.optInt("agreement_version") < agreementVersion ? 1 : 0)
					.put("version", agreementVersion)
					.put("url", server.baseUrl() + "/activeuser/terms")
					.put("review_url", server.baseUrl() + "/activeuser/terms"));
			if ("get_config".equals(api) && notice != null)
				reply.put("notice", notice(false));
			return reply;
		}
		if ("get_notice".equals(api))
			return notice == null ? ok() : ok().put("notice", notice(true));
		if ("agreement".equals(api)) {
			agreements.add(request);
			return ok();
		}
		if ("session_log".equals(api)) {
			JSONArray list = request.optJSONArray("sessions");
			for (int i = 0; list != null && i < list.length(); i++)
				sessions.add(list.getJSONObject(i).put("did", did));
			return ok().put("config", config);
		}
		if ("referrer".equals(api))
			return ok();
		return error(1, "unknown api " + api);
	}

	private JSONObject notice(boolean withRemainingTime) throws Exception {
		JSONObject json = new JSONObject().put("title", notice.title).put("message", notice.message)
				.put("button", notice.button).put("action", notice.action).put("url", notice.url);
		return withRemainingTime ? json.put("remaining_time", notice.remainingTime) : json;
	}

	/** The member of a request whose uid and token match what the sign-in page issued. */
	private String member(JSONObject request) {
		String uid = request.optString("uid");
		String token = memberTokens.get(uid);
		return token != null && token.equals(request.optString("token")) ? uid : null;
	}

	/** The vid whose session the request carries, or null. */
	private String sessionVid(JSONObject request) {
		String vid = request.optString("vid");
		String key = sessionKeys.get(vid);
		return key != null && key.equals(request.optString("sessionkey")) ? vid : null;
	}

	private synchronized JSONObject loginCenter(String api, JSONObject request) throws Exception {
		String did = request.optString("did");
		if ("preLogin".equals(api)) {
			String vid = deviceVids.get(did);
			String uid = null;
			for (Map.Entry<String, String> entry : memberVids.entrySet()) {
				if (entry.getValue().equals(vid))
					uid = entry.getKey();
			}
			return ok().put("vid", vid == null ? "" : vid).put("platform", uid == null ? "" : "hub").put("uid", uid == null ? "" : uid);
		}
		if ("guestLogin".equals(api)) {
			String[] block = blocked.get(did);
			if (block != null)
				return error(2000, "blocked").put("block", new JSONObject().put("title", block[0]).put("message", block[1]).put("button", "OK").put("action", 1));
			String vid = sessionVid(request);
			if (vid == null) {
				vid = guestVids.get(did);
				if (vid == null)
					vid = "V" + ids.incrementAndGet();
			}
			guestVids.put(did, vid);
			deviceVids.put(did, vid);
			return ok().put("vid", vid).put("sessionkey", newSession(vid));
		}
		if ("login".equals(api)) {
			String uid = member(request);
			if (uid == null)
				return error(1001, "invalid member token");
			String deviceVid = sessionVid(request);
			String memberVid = memberVids.get(uid);
			if (memberVid == null) {
				memberVid = deviceVid != null ? deviceVid : "V" + ids.incrementAndGet();
				memberVids.put(uid, memberVid);
			}
			JSONObject reply = ok().put("vid", memberVid).put("sessionkey", newSession(memberVid));
			if (deviceVid != null && !deviceVid.equals(memberVid) && deviceVid.equals(guestVids.get(did)))
				reply.put("url", server.baseUrl() + "/logincenter/select");
			else
				deviceVids.put(did, memberVid);
			return reply;
		}
		if ("update".equals(api)) {
			String uid = member(request);
			String updateVid = request.optString("update_vid");
			if (uid == null || sessionVid(request) == null)
				return error(1001, "invalid session");
			if (!updateVid.equals(memberVids.get(uid)) && !updateVid.equals(request.optString("vid")))
				return error(1002, "vid not held by this device or member");
			memberVids.put(uid, updateVid);
			deviceVids.put(did, updateVid);
			return ok().put("vid", updateVid).put("sessionkey", newSession(updateVid));
		}
		if ("logout".equals(api)) {
			String vid = sessionVid(request);
			if (vid != null)
				sessionKeys.remove(vid);
			return ok();
		}
		if ("getVid".equals(api) || "getUid".equals(api)) {
			boolean toVid = "getVid".equals(api);
			JSONArray asked = request.optJSONArray(toVid ? "uid_list" : "vid_list");
			JSONArray answer = new JSONArray();
			for (int i = 0; asked != null && i < asked.length(); i++) {
				for (Map.Entry<String, String> entry : memberVids.entrySet()) {
					if (toVid && entry.getKey().equals(asked.getString(i)))
						answer.put(entry.getValue());
					else if (!toVid && entry.getValue().equals(asked.getString(i)))
						answer.put(entry.getKey());
				}
			}
			return ok().put(toVid ? "vid_list" : "uid_list", answer);
		}
		return error(1, "unknown api " + api);
	}

	/** The member-select page: a link for each vid posted to it. */
	private String selectPage(String body) throws Exception {
		StringBuilder page = new StringBuilder("<html><body>");
		for (String pair : body.split("&")) {
			int at = pair.indexOf('=');
			if (at < 0)
				continue;
			JSONObject account = new JSONObject(URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
			String vid = account.optString("vid");
			page.append("<p><a href=\"c2s://logincenter?vid=").append(vid).append("\">")
					.append(pair.substring(0, at)).append(": ").append(vid).append("</a></p>");
		}
		return page.append("</body></html>").toString();
	}
}

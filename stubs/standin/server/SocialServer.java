/*
 * Part of the stand-in for the platform's servers (see StandInServer): the social servers
 * (SOCIAL_API_CN under /social, SOCIAL_FRIEND_API under /friend). The caller is the player that
 * its device (the "did" of its cookie) last signed in as; profiles, friends, messages and
 * invitations are kept in memory by the player's vid and uid.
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

public class SocialServer {

	private interface Call {
		JSONObject answer(String vid, JSONObject body) throws Exception;
	}

	private final AuthServer auth;
	/** vid -> the player's own fields ("name", "email", ...). */
	private final Map<String, JSONObject> profiles = new HashMap<String, JSONObject>();
	/** vid -> the player's friends, each a profile with "vid", "uid" and "plays". */
	private final Map<String, List<JSONObject>> friends = new HashMap<String, List<JSONObject>>();
	/** uid -> the messages sent to the player. */
	private final Map<String, List<JSONObject>> messages = new HashMap<String, List<JSONObject>>();
	/** vid -> the uids that the player invited. */
	private final Map<String, Set<String>> invited = new HashMap<String, Set<String>>();

	/** What /device/use_pgs answers. */
	public boolean usePgs = true;

	SocialServer(StandInServer server, AuthServer auth) {
		this.auth = auth;
		route(server, "/social/user/me", new Call() {
			public JSONObject answer(String vid, JSONObject body) throws Exception {
				return ok(profile(vid));
			}
		});
		route(server, "/social/user/modify_info", new Call() {
			public JSONObject answer(String vid, JSONObject body) throws Exception {
				JSONObject profile = profile(vid);
				if (body.has("name"))
					profile.put("name", body.getString("name"));
				return ok(new JSONObject());
			}
		});
		route(server, "/friend/friends", friendsOf(null));
		route(server, "/friend/friends/game", friendsOf(true));
		route(server, "/friend/friends/other", friendsOf(false));
		route(server, "/friend/message/get_invitations", new Call() {
			public JSONObject answer(String vid, JSONObject body) throws Exception {
				JSONArray data = new JSONArray();
				Set<String> uids = invited.containsKey(vid) ? invited.get(vid) : new HashSet<String>();
				for (JSONObject friend : friendList(vid)) {
					if (uids.contains(friend.optString("uid")))
						data.put(friend);
				}
				return ok(new JSONObject().put("data", data));
			}
		});
		route(server, "/friend/message/write", new Call() {
			public JSONObject answer(String vid, JSONObject body) throws Exception {
				String uid = body.optString("uid");
				if (uid.isEmpty())
					return new JSONObject().put("error_code", 1200).put("error_msg", "no receiver");
				if (!messages.containsKey(uid))
					messages.put(uid, new ArrayList<JSONObject>());
				messages.get(uid).add(new JSONObject(body.toString()).put("from", vid));
				if (body.optBoolean("invite")) {
					if (!invited.containsKey(vid))
						invited.put(vid, new HashSet<String>());
					invited.get(vid).add(uid);
				}
				return ok(new JSONObject());
			}
		});
		route(server, "/friend/message/noticount", new Call() {
			public JSONObject answer(String vid, JSONObject body) throws Exception {
				return ok(new JSONObject().put("data", new JSONObject().put("messages_count", messages(auth.uidOfVid(vid)).size())));
			}
		});
		server.route("/social/device/use_pgs", new StandInServer.Endpoint() {
			public String handle(StandInServer.Request request) throws Exception {
				return new JSONObject().put("error_code", 0).put("use_pgs", usePgs).put("maxretrypgs", 3).toString();
			}
		});
		for (final String page : new String[] { "home", "inquiry" }) {
			server.route("/social/web/" + page, new StandInServer.Endpoint() {
				public String handle(StandInServer.Request request) throws Exception {
					String vid = request.query("vid");
					return "<html><body><h1>" + page + "</h1><p>" + profile(vid).optString("name")
							+ "</p><a href=\"c2s://close\">Back to game</a></body></html>";
				}
			});
		}
	}

	private void route(StandInServer server, String path, final Call call) {
		server.route(path, new StandInServer.Endpoint() {
			public String handle(StandInServer.Request request) throws Exception {
				String vid = callerVid(request);
				if (vid == null)
					return new JSONObject().put("error_code", 1300).put("error_msg", "not signed in").toString();
				synchronized (SocialServer.this) {
					return call.answer(vid, request.body.isEmpty() ? new JSONObject() : new JSONObject(request.body)).toString();
				}
			}
		});
	}

	private Call friendsOf(final Boolean plays) {
		return new Call() {
			public JSONObject answer(String vid, JSONObject body) throws Exception {
				JSONArray data = new JSONArray();
				for (JSONObject friend : friendList(vid)) {
					if (plays == null || plays == friend.optBoolean("plays"))
						data.put(friend);
				}
				return ok(new JSONObject().put("data", data));
			}
		};
	}

	private static JSONObject ok(JSONObject reply) throws Exception {
		return reply.put("error_code", 0);
	}

	/** The player that the request's cookie names by its device, or null. */
	private String callerVid(StandInServer.Request request) {
		String cookie = request.header("Cookie");
		if (cookie == null)
			return null;
		for (String part : cookie.split(";")) {
			String[] pair = part.trim().split("=", 2);
			if (pair.length == 2 && pair[0].equals("did"))
				return auth.vidOfDevice(pair[1]);
		}
		return null;
	}

	/** The player's profile as /user/me answers it. */
	public synchronized JSONObject profile(String vid) throws Exception {
		if (!profiles.containsKey(vid))
			profiles.put(vid, new JSONObject().put("id", vid).put("name", "").put("country", "").put("picture", ""));
		return profiles.get(vid).put("uid", auth.uidOfVid(vid));
	}

	private List<JSONObject> friendList(String vid) {
		return friends.containsKey(vid) ? friends.get(vid) : new ArrayList<JSONObject>();
	}

	/** A friend of the player; playsGame puts the friend in /friends/game, else /friends/other. */
	public synchronized void addFriend(String vid, String friendVid, String friendUid, String name, boolean playsGame) throws Exception {
		if (!friends.containsKey(vid))
			friends.put(vid, new ArrayList<JSONObject>());
		friends.get(vid).add(new JSONObject().put("vid", friendVid).put("uid", friendUid).put("id", friendVid).put("name", name).put("plays", playsGame));
	}

	/** The messages sent to the player of the uid. */
	public synchronized List<JSONObject> messages(String uid) {
		return messages.containsKey(uid) ? new ArrayList<JSONObject>(messages.get(uid)) : new ArrayList<JSONObject>();
	}
}

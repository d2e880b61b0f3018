/*
 * Part of the stand-in for the platform's servers (see StandInServer): the analytics log
 * server, which keeps each log it receives.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnalyticsLogs {

	private final List<JSONObject> logs = new CopyOnWriteArrayList<JSONObject>();

	AnalyticsLogs(StandInServer server) {
		server.route("/analytics/log", new StandInServer.Endpoint() {
			@Override
			public String handle(StandInServer.Request request) throws Exception {
				JSONArray received = new JSONObject(request.body).getJSONArray("logs");
				for (int i = 0; i < received.length(); i++)
					logs.add(received.getJSONObject(i));
				return new JSONObject().put("errno", 0).put("count", received.length()).toString();
			}
		});
	}

	/** The logs of a category, oldest first. */
	public List<JSONObject> logs(String category) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject log : logs) {
			if (category.equals(log.optString("category")))
				list.add(log);
		}
		return list;
	}
}

/*
 * Stand-in for the platform's own servers (sign-in, promotion, push, social, purchase): a game's
 * server, which is not rebuilt. One small HTTP server on this machine, at the address that
 * res/raw/hive_config.xml names. Each module's endpoints are registered with route(); they
 * answer from what the request carries and from the state that the server keeps.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {

	/** The port that hive_config.xml names. */
	public static final int PORT = 18080;

	/** A request as the server got it. */
	public static class Request {
		public final String path;
		public final String body;
		public final String rawQuery;
		public final Map<String, List<String>> headers;

		Request(String path, String rawQuery, String body, Map<String, List<String>> headers) {
			this.path = path;
			this.rawQuery = rawQuery;
			this.body = body;
			this.headers = headers;
		}

		/** A parameter of the URL's query, or null. */
		public String query(String name) throws Exception {
			if (rawQuery == null)
				return null;
			for (String pair : rawQuery.split("&")) {
				int at = pair.indexOf('=');
				if (at > 0 && pair.substring(0, at).equals(name))
					return java.net.URLDecoder.decode(pair.substring(at + 1), "UTF-8");
			}
			return null;
		}

		public String header(String name) {
			for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
				if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name))
					return entry.getValue().get(0);
			}
			return null;
		}
	}

	/** One endpoint: the reply's body for a request. */
	public interface Endpoint {
		String handle(Request request) throws Exception;
	}

	private final int port;
	private final Map<String, Endpoint> routes = new ConcurrentHashMap<String, Endpoint>();
	private final List<Request> received = new CopyOnWriteArrayList<Request>();
	private HttpServer server;

	public final AnalyticsLogs analytics = new AnalyticsLogs(this);
	public final AuthServer auth = new AuthServer(this);
	public final SocialServer social = new SocialServer(this, auth);
	public final PromotionServer promotion = new PromotionServer(this);
	public final IAPServer iap = new IAPServer(this, auth);
	public final PushServer push = new PushServer(this);

	public StandInServer() {
		this(PORT);
	}

	public StandInServer(int port) {
		this.port = port;
	}

	/** Where the server answers, as the pages it serves link to it. */
	public String baseUrl() {
		return "http://localhost:" + port;
	}

	public StandInServer route(String path, Endpoint endpoint) {
		routes.put(path, endpoint);
		return this;
	}

	public synchronized StandInServer start() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) {
				answer(exchange);
			}
		});
		server.start();
		return this;
	}

	public synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	/** The requests received for a path, oldest first. */
	public List<Request> received(String path) {
		List<Request> list = new ArrayList<Request>();
		for (Request request : received) {
			if (request.path.equals(path))
				list.add(request);
		}
		return list;
	}

	private void answer(HttpExchange exchange) {
		int status = 200;
		String reply;
		try {
			Request request = new Request(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(), read(exchange.getRequestBody()), exchange.getRequestHeaders());
			received.add(request);
			Endpoint endpoint = routes.get(request.path);
			if (endpoint == null) {
				status = 404;
				reply = "no endpoint " + request.path;
			} else {
				reply = endpoint.handle(request);
			}
		} catch (Exception e) {
			status = 500;
			reply = String.valueOf(e);
		}
		try {
			byte[] bytes = reply.getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", reply.startsWith("<html>") ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception e) {
			exchange.close();
		}
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toString("UTF-8");
	}
}

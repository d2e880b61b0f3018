/*
 * Sends one POST per requestHttp call. The headers kept on the client (Content-Type JSON unless
 * changed) are applied in insertion order, the body is written as UTF-8, and send fills the shared
 * HttpClientResponse on a worker thread. The ResultAPI and the response then go to the listener
 * through a Handler on the main looper. The code is 0 for HTTP 200 only, and -5 for any other
 * status or any exception.
 */
package com.galvivo.base;

import android.os.Handler;
import android.os.Looper;

import com.galvivo.ResultAPI;
import com.galvivo.impl.ConfigurationImpl;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POSTs a body to a URL on a worker thread with the configuration's timeouts, and calls the
 * listener on the main thread. The response handed to it is never null; its content is the
 * reply's body, or null on a failure, which has a negative code.
 */
public class HttpClient {

	public static final String HASH_HEADER = "X-Hive-Hash";

	public interface HttpRequestListener {
		void onHttpRequest(ResultAPI result, HttpClientResponse response);
	}

	public enum HttpContentType {
		JSON("application/json"), TEXT_PLAIN("text/plain");

		private final String value;

		HttpContentType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public static class HttpClientResponse {
		public int statusCode = 0;
		public String content = null;
		public String errorMessage = null;

		@Override
		public String toString() {
			return "HttpClientResponse { statusCode = " + statusCode + ", content = " + content
					+ ", errorMessage = " + errorMessage + " }";
		}
	}

	private final String url;
	/**
	 * LinkedHashMap keeps header order, and putting an existing name replaces its value, so
	 * Content-Type is never sent twice.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public HttpClient(String url) {
		this.url = url;
		headers.put("Content-Type", HttpContentType.JSON.getValue());
	}

	public void setContentTypeHeader(String contentType) {
		headers.put("Content-Type", contentType);
	}

	public void setAcceptHeader(String accept) {
		headers.put("Accept", accept);
	}

	public void addHeader(String name, String value) {
		// A null value is dropped, which leaves any earlier value of that header in place.
		if (value != null)
			headers.put(name, value);
	}

	public HttpClientResponse requestHttp(JSONObject body, HttpRequestListener listener) {
		// A null body is sent as an empty string.
		return requestHttp(body == null ? "" : body.toString(), listener);
	}

	/** Also sends the body's hash of the given type in the X-Hive-Hash header. */
	public HttpClientResponse requestHttp(String body, Crypto.CryptoHashType hashType, HttpRequestListener listener) {
		try {
			// The header stays on this client, so later requests from the same instance carry it
			// too, with the hash stored last.
			addHeader(HASH_HEADER, Crypto.createHash(hashType, (body == null ? "" : body).getBytes("UTF-8")));
		} catch (Exception e) {
			Logger.w("HttpClient hash: " + e);
		}
		return requestHttp(body, listener);
	}

	public HttpClientResponse requestHttp(final String body, final HttpRequestListener listener) {
		// The same object is returned at once and filled later by the worker, so its fields hold
		// their defaults until the listener runs.
		final HttpClientResponse response = new HttpClientResponse();
		// Created on the caller's thread but bound to the main looper, so the listener runs on the
		// main thread whichever thread called.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ResultAPI result = send(body, response);
				// With no listener the request is still sent, and its outcome shows only in the
				// returned object.
				if (listener == null)
					return;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onHttpRequest(result, response);
					}
				});
			}
		}, "HttpClient").start();
		return response;
	}

	private ResultAPI send(String body, HttpClientResponse response) {
		HttpURLConnection connection = null;
		try {
			// Timeouts are read on each send, so a configuration change applies from the next
			// request on.
			ConfigurationImpl config = ConfigurationImpl.getInstance();
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(config.getHttpConnectTimeout());
			connection.setReadTimeout(config.getHttpReadTimeout());
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			for (Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
			try (OutputStream out = connection.getOutputStream()) {
				out.write((body == null ? "" : body).getBytes("UTF-8"));
			}
			response.statusCode = connection.getResponseCode();
			// A status of 400 or above carries its body in the error stream; a null stream is read
			// as "".
			InputStream in = response.statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			String content = in == null ? "" : read(in);
			// Only 200 counts as success: a 204 or a 302 also gives code -5, with the body in
			// errorMessage and content left null.
			if (response.statusCode != HttpURLConnection.HTTP_OK) {
				response.errorMessage = content;
				return new ResultAPI(-5, "HTTP " + response.statusCode + " from " + url);
			}
			response.content = content;
			return new ResultAPI();
		} catch (Exception e) {
			// Thrown errors, timeouts included, also give -5, and statusCode stays 0 when no
			// status arrived.
			response.errorMessage = e.toString();
			Logger.w("HttpClient " + url + ": " + e);
			return new ResultAPI(-5, e.toString());
		} finally {
			// Runs on every path: success, HTTP error or exception.
			if (connection != null)
				connection.disconnect();
		}
	}

	private static String read(InputStream in) throws Exception {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = input.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			// The bytes are decoded as UTF-8 only once all of them are in, so a character split
			// across two buffers stays whole.
			return out.toString("UTF-8");
		}
	}
}

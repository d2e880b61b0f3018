/*
 * Stand-in for Google Play services' client (Play Games sign-in, a sign-in service that no
 * registry serves): the members that SocialGoogleImpl calls. Connecting signs in the stand-in
 * player of Games and answers on the main thread, as the service does.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final List<Api<?>> apis = new ArrayList<Api<?>>();
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
		}

		public <O> Builder addApi(Api<O> api, O options) {
			apis.add(api);
			return this;
		}

		/**
		 * Ignores the scope in this stub, unlike the real builder, which adds it to what sign-in
		 * asks for.
		 */
		public Builder addScope(Scope scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Builder builder;
	private volatile boolean connected = false;
	private volatile boolean connecting = false;

	private GoogleApiClient(Builder builder) {
		this.builder = builder;
	}

	public void connect() {
		if (connected || connecting)
			return;
		connecting = true;
		// Always succeeds here; the real client may instead call the failed listeners, which this
		// stub never does.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!connecting)
					return;
				connecting = false;
				connected = true;
				for (ConnectionCallbacks callback : builder.callbacks)
					callback.onConnected(null);
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public boolean hasConnectedApi(Api<?> api) {
		return connected && builder.apis.contains(api);
	}
}

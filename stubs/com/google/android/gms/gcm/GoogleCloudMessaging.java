/*
 * Stand-in for Google Cloud Messaging, the push service that no registry serves: it issues a
 * registration token for each sender id, and delivers a message to the app the way the service
 * does, as the com.google.android.c2dm.intent.RECEIVE broadcast to the app's package.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleCloudMessaging {

	private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** Blocking, as the service's is: a token for the app and the sender ids. */
	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty())
			throw new IOException("INVALID_SENDER");
		String key = context.getPackageName() + "/" + String.join(",", senderIds);
		String token = tokens.get(key);
		if (token == null) {
			token = UUID.randomUUID().toString();
			tokens.put(key, token);
		}
		return token;
	}

	/** The service's delivery of a message with the data to the app that holds the token. */
	public static void send(Context context, Bundle data) {
		// The real send is an instance call that sends an upstream message to a server; this one
		// broadcasts the data straight to the app.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName()).putExtras(data);
		context.sendBroadcast(message);
	}
}

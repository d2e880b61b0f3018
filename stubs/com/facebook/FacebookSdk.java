/*
 * Stand-in for the Facebook SDK, a sign-in service's client that is not rebuilt: the members
 * that SocialFacebookImpl calls. It signs in a stand-in user whose profile and friends the host
 * sets here, and keeps what the game sends (requests and posts).
 */
package com.facebook;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FacebookSdk {

	/** The stand-in user: "id", "name" and "picture". */
	public static JSONObject user = new JSONObject();
	/** The stand-in user's friends, each as the user is. */
	public static JSONArray friends = new JSONArray();
	/** The game requests sent: "message", "title" and "to". */
	public static final List<JSONObject> requests = new CopyOnWriteArrayList<JSONObject>();
	/** The posts made to the user's feed. */
	public static final List<JSONObject> posts = new CopyOnWriteArrayList<JSONObject>();

	private static boolean initialized = false;

	public static void sdkInitialize(Context context) {
		// Ignores the context; the real SDK reads its app id from the app's manifest here.
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}
}

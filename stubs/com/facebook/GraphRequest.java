/*
 * Stand-in for the Facebook SDK (see FacebookSdk): the Graph API calls that SocialFacebookImpl
 * makes, answered from the stand-in user and friends, on the main thread.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	public interface GraphJSONArrayCallback {
		void onCompleted(JSONArray objects, GraphResponse response);
	}

	private final Runnable call;

	private GraphRequest(Runnable call) {
		this.call = call;
	}

	private static FacebookException check(AccessToken token) {
		AccessToken current = AccessToken.getCurrentAccessToken();
		// Compares by identity, so only the current token object passes; the real SDK sends the
		// token's string and the server judges it.
		return current != null && token == current ? null : new FacebookException("the access token is not valid");
	}

	public static GraphRequest newMeRequest(final AccessToken token, final GraphJSONObjectCallback callback) {
		return new GraphRequest(new Runnable() {
			public void run() {
				FacebookException error = check(token);
				callback.onCompleted(error == null ? FacebookSdk.user : null, new GraphResponse(error));
			}
		});
	}

	public static GraphRequest newMyFriendsRequest(final AccessToken token, final GraphJSONArrayCallback callback) {
		return new GraphRequest(new Runnable() {
			public void run() {
				FacebookException error = check(token);
				callback.onCompleted(error == null ? FacebookSdk.friends : null, new GraphResponse(error));
			}
		});
	}

	/** A post to the graph path; "me/feed" is the only one that the stand-in keeps. */
	public static GraphRequest newPostRequest(final AccessToken token, final String graphPath, final JSONObject object, final Callback callback) {
		return new GraphRequest(new Runnable() {
			public void run() {
				FacebookException error = check(token);
				if (error == null && !"me/feed".equals(graphPath))
					error = new FacebookException("unknown path " + graphPath);
				if (error == null)
					FacebookSdk.posts.add(object);
				callback.onCompleted(new GraphResponse(error));
			}
		});
	}

	/**
	 * Returns nothing, unlike the real call, which returns a GraphRequestAsyncTask.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(call);
	}
}

/*
 * Stand-in for the Facebook SDK (see FacebookSdk): the game-request dialog, which sends the
 * request to the recipients given, or, with none given, to all the stand-in user's friends.
 */
package com.facebook.share;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {

	public static class Result {
		private final List<String> recipients;

		Result(List<String> recipients) {
			this.recipients = recipients;
		}

		public List<String> getRequestRecipients() {
			return recipients;
		}
	}

	private FacebookCallback<Result> callback;

	public GameRequestDialog(Activity activity) {
	}

	public void registerCallback(FacebookCallback<Result> callback) {
		this.callback = callback;
	}

	public void show(String title, String message, List<String> recipients) {
		if (AccessToken.getCurrentAccessToken() == null) {
			callback.onError(new FacebookException("not signed in"));
			return;
		}
		List<String> to = new ArrayList<String>();
		// Sends at once with no dialog; with no recipients the real dialog lets the player pick
		// friends rather than sending to all.
		if (recipients != null && !recipients.isEmpty()) {
			to.addAll(recipients);
		} else {
			for (int i = 0; i < FacebookSdk.friends.length(); i++)
				to.add(FacebookSdk.friends.optJSONObject(i).optString("id"));
		}
		try {
			FacebookSdk.requests.add(new JSONObject().put("title", title).put("message", message).put("to", new JSONArray(to)));
		} catch (Exception e) {
			callback.onError(new FacebookException(e.toString()));
			return;
		}
		callback.onSuccess(new Result(to));
	}
}

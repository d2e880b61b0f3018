/* Stand-in for the Facebook SDK (see FacebookSdk): signs in the stand-in user. */
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {

	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	/** Answers the stand-in user's token; with no stand-in user set, an error. */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions, FacebookCallback<AccessToken> callback) {
		// Answers at once, ignoring permissions; the real SDK shows a login screen and answers a
		// LoginResult.
		if (!FacebookSdk.isInitialized() || FacebookSdk.user.optString("id").isEmpty()) {
			callback.onError(new FacebookException("no user to sign in"));
			return;
		}
		AccessToken.setCurrentAccessToken(new AccessToken(FacebookSdk.user.optString("id"), UUID.randomUUID().toString()));
		callback.onSuccess(AccessToken.getCurrentAccessToken());
	}
}

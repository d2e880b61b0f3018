/*
 * Puts the Facebook SDK calls for own profile, friends, game requests and feed posts behind
 * SocialFacebook's listener types. Each public call goes through withToken, which uses the current
 * access token or first runs a read-permission login, then makes the Graph request or shows the
 * dialog. Results and failures reach the caller's listener as a ResultAPI. The SDK is initialized
 * in the private constructor, so the first getInstance must come after the configured context is
 * set.
 */
package com.galvivo.impl;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.share.GameRequestDialog;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.SocialFacebook;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SocialFacebook on the Facebook SDK. Every call signs the player in first when there is no
 * access token yet; the SDK starts when HiveActivity.onCreate first asks for this instance.
 */
public class SocialFacebookImpl {

	private static SocialFacebookImpl instance = null;

	public static synchronized SocialFacebookImpl getInstance() {
		if (instance == null)
			instance = new SocialFacebookImpl();
		return instance;
	}

	private SocialFacebookImpl() {
		FacebookSdk.sdkInitialize(Configuration.getContext());
	}

	/**
	 * What a call does once a usable access token is at hand.
	 */
	private interface SignedIn {
		void run(AccessToken token);
	}

	/** The failure of a call, handed to the listener as a ResultAPI. */
	private interface Failure {
		void fail(ResultAPI result);
	}

	/** Runs the call with the player's token; a failed sign-in fails (-6 on a cancel). */
	private void withToken(final SignedIn call, final Failure failure) {
		// When the SDK already holds a token, the call runs at once on this thread; otherwise it
		// runs from the login callback.
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (token != null) {
			call.run(token);
			return;
		}
		// The configured context is cast to Activity because login shows its own screen;
		// user_friends is asked for alongside the profile so the friends request can work.
		LoginManager.getInstance().logInWithReadPermissions((Activity) Configuration.getContext(),
				Arrays.asList("public_profile", "user_friends"), new FacebookCallback<AccessToken>() {
					public void onSuccess(AccessToken result) {
						call.run(result);
					}

					public void onCancel() {
						failure.fail(new ResultAPI(-6, "facebook sign-in canceled"));
					}

					public void onError(FacebookException error) {
						failure.fail(new ResultAPI(-99, error.getMessage()));
					}
				});
	}

	/**
	 * optString gives an empty string, not null, for a missing field.
	 */
	private static SocialFacebook.ProfileFacebook toProfile(JSONObject user) {
		SocialFacebook.ProfileFacebook profile = new SocialFacebook.ProfileFacebook();
		profile.facebookId = user.optString("id");
		profile.userName = user.optString("name");
		profile.profileImageUrl = user.optString("picture");
		return profile;
	}

	public void getMyProfile(final SocialFacebook.ProfileListener listener) {
		withToken(new SignedIn() {
			public void run(AccessToken token) {
				GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
					public void onCompleted(JSONObject object, GraphResponse response) {
						// A Graph error goes to the listener with the SDK's message; otherwise the
						// single profile is answered in a one-element list, the same shape
						// getFriends uses.
						if (response.getError() != null) {
							listener.onProfile(new ResultAPI(-99, response.getError().getMessage()), null);
							return;
						}
						List<SocialFacebook.ProfileFacebook> profiles = new ArrayList<SocialFacebook.ProfileFacebook>();
						profiles.add(toProfile(object));
						listener.onProfile(new ResultAPI(), profiles);
					}
				}).executeAsync();
			}
		}, new Failure() {
			public void fail(ResultAPI result) {
				listener.onProfile(result, null);
			}
		});
	}

	public void getFriends(final SocialFacebook.ProfileListener listener) {
		withToken(new SignedIn() {
			public void run(AccessToken token) {
				GraphRequest.newMyFriendsRequest(token, new GraphRequest.GraphJSONArrayCallback() {
					public void onCompleted(JSONArray objects, GraphResponse response) {
						if (response.getError() != null) {
							listener.onProfile(new ResultAPI(-99, response.getError().getMessage()), null);
							return;
						}
						List<SocialFacebook.ProfileFacebook> profiles = new ArrayList<SocialFacebook.ProfileFacebook>();
						// Keeps the order the Graph API returned.
						for (int i = 0; i < objects.length(); i++)
							profiles.add(toProfile(objects.optJSONObject(i)));
						listener.onProfile(new ResultAPI(), profiles);
					}
				}).executeAsync();
			}
		}, new Failure() {
			public void fail(ResultAPI result) {
				listener.onProfile(result, null);
			}
		});
	}

	/** A game request to the message's recipients; it answers who got it. */
	private void sendRequest(final SocialFacebook.SocialFacebookMessage message, final FacebookCallback<GameRequestDialog.Result> callback, Failure failure) {
		// Checked before any login, so a null message never opens the sign-in.
		if (message == null) {
			failure.fail(new ResultAPI(-1, "no message"));
			return;
		}
		withToken(new SignedIn() {
			public void run(AccessToken token) {
				// A new dialog for each call, with the callback registered before show, so the
				// result reaches this request's callback.
				GameRequestDialog dialog = new GameRequestDialog((Activity) Configuration.getContext());
				dialog.registerCallback(callback);
				dialog.show(message.title, message.message, message.recipients);
			}
		}, failure);
	}

	public void sendMessageFacebook(SocialFacebook.SocialFacebookMessage message, final SocialFacebook.SendMessageFacebookListener listener) {
		// One Failure serves both a failed sign-in and a failed dialog, so the listener gets the
		// same kind of answer either way.
		final Failure failure = new Failure() {
			public void fail(ResultAPI result) {
				listener.onSendMessageFacebook(result);
			}
		};
		sendRequest(message, new FacebookCallback<GameRequestDialog.Result>() {
			public void onSuccess(GameRequestDialog.Result result) {
				listener.onSendMessageFacebook(new ResultAPI());
			}

			public void onCancel() {
				failure.fail(new ResultAPI(-6, "canceled"));
			}

			public void onError(FacebookException error) {
				failure.fail(new ResultAPI(-99, error.getMessage()));
			}
		}, failure);
	}

	public void showInvitationDialog(SocialFacebook.SocialFacebookMessage inviteContents, final SocialFacebook.ShowInvitationDialogListener listener) {
		final Failure failure = new Failure() {
			public void fail(ResultAPI result) {
				listener.onShowInvitationDialog(result, null);
			}
		};
		sendRequest(inviteContents, new FacebookCallback<GameRequestDialog.Result>() {
			public void onSuccess(GameRequestDialog.Result result) {
				// Answers the recipient ids the dialog reports.
				listener.onShowInvitationDialog(new ResultAPI(), result.getRequestRecipients());
			}

			public void onCancel() {
				failure.fail(new ResultAPI(-6, "canceled"));
			}

			public void onError(FacebookException error) {
				failure.fail(new ResultAPI(-99, error.getMessage()));
			}
		}, failure);
	}

	public void postFacebook(final SocialFacebook.SocialFacebookPostContents postContents, final SocialFacebook.PostFacebookListener listener) {
		// Checked before any login, as sendRequest does.
		if (postContents == null) {
			listener.onPostFacebook(new ResultAPI(-1, "no post"));
			return;
		}
		withToken(new SignedIn() {
			public void run(AccessToken token) {
				JSONObject post = new JSONObject();
				try {
					// On any JSON error the listener is answered and no request goes out.
					post.put("link", postContents.contentURL).put("name", postContents.contentTitle).put("description", postContents.contentDescription);
				} catch (Exception e) {
					listener.onPostFacebook(new ResultAPI(-1, e.toString()));
					return;
				}
				// Posts link, name and description to the player's feed; the listener is answered
				// from the callback whether or not there is an error.
				GraphRequest.newPostRequest(token, "me/feed", post, new GraphRequest.Callback() {
					public void onCompleted(GraphResponse response) {
						listener.onPostFacebook(response.getError() == null ? new ResultAPI() : new ResultAPI(-99, response.getError().getMessage()));
					}
				}).executeAsync();
			}
		}, new Failure() {
			public void fail(ResultAPI result) {
				listener.onPostFacebook(result);
			}
		});
	}
}

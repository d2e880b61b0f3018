/*
 * Social calls to the HiveGraph server (the player's profile, friends, messages and invitations),
 * plus the web dialog and a registry that routes activity and permission results back to the
 * request that started them. Each server call first runs HiveGraph.restoreCookie. A transport
 * failure reaches the listener as it is, and a server error code becomes a -8 result carrying the
 * server's message. Profiles that arrive are added to HiveUserCache. ActivityRequestManager keeps
 * one waiting request per request code, from sendRequest until a result handler takes it.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.social.HiveGraph;
import com.galvivo.impl.social.HiveUserCache;
import com.galvivo.impl.social.SocialDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Hive social calls on HiveGraph, with the profiles they answer kept in HiveUserCache, the
 * Hive web dialog, and the requests that wait for an activity's result.
 */
public class SocialHiveImpl {

	/** A request that starts an activity (or asks for permissions) and waits for its result. */
	public interface ActivityResult {
		/** Starts it; false when it could not start, and no result will come. */
		boolean Request();

		/**
		 * Key in the waiting map; two requests with the same code replace each other.
		 */
		int RequestCode();

		/**
		 * Gets the activity's result; for a permission request it gets RESULT_OK or
		 * RESULT_CANCELED with null data.
		 */
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	/** The requests waiting for a result, by request code. */
	public static class ActivityRequestManager {

		/**
		 * Shared across threads and guarded by synchronizing on the map itself; it holds at most
		 * one request per code.
		 */
		private static final Map<Integer, ActivityResult> requests = new HashMap<Integer, ActivityResult>();

		/** Keeps the request and starts it on the main thread. */
		public static void sendRequest(final ActivityResult request) {
			synchronized (requests) {
				// Stored before starting, so a result that comes back quickly still finds it.
				requests.put(request.RequestCode(), request);
			}
			// Posted to the main looper, so Request always runs on the UI thread, whatever thread
			// called sendRequest.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// A request that could not start is dropped so it no longer holds its code.
					if (!request.Request())
						removeRequest(request);
				}
			});
		}

		public static void removeRequest(ActivityResult request) {
			synchronized (requests) {
				// Removes the entry only when it is this very request, so a newer request under
				// the same code survives a late remove.
				if (requests.get(request.RequestCode()) == request)
					requests.remove(request.RequestCode());
			}
		}

		/** The request of the code, no longer kept; null when none waits for it. */
		static ActivityResult takeRequest(int requestCode) {
			synchronized (requests) {
				// Taking removes the request, so each result is delivered at most once.
				return requests.remove(requestCode);
			}
		}
	}

	private static final SocialHiveImpl instance = new SocialHiveImpl();

	public static SocialHiveImpl getInstance() {
		return instance;
	}

	private SocialHiveImpl() {
	}

	public void getMyProfile(final SocialHive.ProfileListener listener) {
		// Puts the kept cookie back before the server call, as every server call here does.
		HiveGraph.restoreCookie();
		HiveGraph.getInstance().userMe(new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				if (!result.isSuccess()) {
					listener.onProfile(result, null);
					return;
				}
				HiveGraph.ResponseUserMe me = new HiveGraph.ResponseUserMe(response.content);
				// A reply without a profile answers with the response's own result.
				if (me.profile == null) {
					listener.onProfile(me.resultApi, null);
					return;
				}
				// Cached before answering, so later lookups see the fresh profile.
				HiveUserCache.getInstance().addProfile(me.profile);
				List<SocialHive.ProfileHive> profiles = new ArrayList<SocialHive.ProfileHive>();
				profiles.add(me.profile);
				listener.onProfile(new ResultAPI(), profiles);
			}
		});
	}

	/** Changes the player's name, then answers the profile as it is now. */
	public void setMyProfile(String displayName, final SocialHive.ProfileListener listener) {
		HiveGraph.restoreCookie();
		JSONObject modify = new JSONObject();
		try {
			// A JSON failure is only logged; the request still goes out with whatever modify
			// holds.
			modify.put("name", displayName);
		} catch (Exception e) {
			Logger.w(SocialHive.TAG, "setMyProfile: " + e);
		}
		HiveGraph.getInstance().userModify(modify, new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				HiveGraph.ResponseUserModify modified = new HiveGraph.ResponseUserModify(response.content);
				if (!result.isSuccess() || modified.errorCode != 0) {
					listener.onProfile(result.isSuccess() ? new ResultAPI(-8, modified.errorMessage) : result, null);
					return;
				}
				// Success chains into getMyProfile, so the listener gets the profile as the server
				// now has it and the cache is refreshed; the listener is answered only from that
				// call.
				getMyProfile(listener);
			}
		});
	}

	/** The friends of the type; the reply's "data" holds one profile a friend. */
	public void getFriends(SocialHive.FriendType friendType, final SocialHive.ProfileListener listener) {
		HiveGraph.restoreCookie();
		HiveGraph.getInstance().getFriends(friendType, new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				HiveGraph.ResponseGetFriends friends = new HiveGraph.ResponseGetFriends(response.content);
				if (!result.isSuccess() || friends.errorCode != 0) {
					listener.onProfile(result.isSuccess() ? new ResultAPI(-8, friends.errorMessage) : result, null);
					return;
				}
				List<SocialHive.ProfileHive> profiles = new ArrayList<SocialHive.ProfileHive>();
				// A reply without a data array gives an empty list, still answered as a success.
				JSONArray data = friends.responseJson.optJSONArray("data");
				for (int i = 0; data != null && i < data.length(); i++)
					profiles.add(toProfile(data.optJSONObject(i)));
				HiveUserCache.getInstance().addProfiles(profiles);
				listener.onProfile(new ResultAPI(), profiles);
			}
		});
	}

	/** A friend as the server names its fields, as ResponseUserMe reads the player's. */
	private static SocialHive.ProfileHive toProfile(JSONObject json) {
		SocialHive.ProfileHive profile = new SocialHive.ProfileHive();
		// Fields read with a null fallback stay null when absent, while uid, id, picture and
		// country become empty strings. is_test_account is numeric, and any non-zero value marks a
		// test account.
		profile.vid = json.optString("vid", null);
		profile.uid = json.optString("uid");
		profile.identifier = json.optString("id");
		profile.userName = json.optString("name", null);
		profile.email = json.optString("email", null);
		profile.facebookId = json.optString("fbid", null);
		profile.profileImageUrl = json.optString("picture");
		profile.country = json.optString("country");
		profile.birthday = json.optString("birthday", null);
		profile.gender = json.optString("gender", null);
		profile.comment = json.optString("comment", null);
		profile.testAccount = json.optInt("is_test_account") != 0;
		profile.cached = json.optBoolean("cached");
		return profile;
	}

	public void sendMessage(SocialHive.MessageContent messageContent, SocialHive.SendMessageListener listener) {
		messageWrite(messageContent, false, listener);
	}

	public void sendInvitationMessage(SocialHive.MessageContent inviteContents, SocialHive.SendMessageListener listener) {
		messageWrite(inviteContents, true, listener);
	}

	/**
	 * Shared by both public senders; isInvite tells HiveGraph whether to send an invitation or a
	 * plain message.
	 */
	private void messageWrite(SocialHive.MessageContent message, boolean isInvite, final SocialHive.SendMessageListener listener) {
		if (message == null) {
			listener.onSendMessage(new ResultAPI(-1, "no message"));
			return;
		}
		HiveGraph.restoreCookie();
		HiveGraph.getInstance().messageWrite(message, isInvite, new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				HiveGraph.ResponseMessageWrite write = new HiveGraph.ResponseMessageWrite(response.content);
				// Checks the transport result first, then the server's error code, where 0 means
				// the message was sent.
				listener.onSendMessage(!result.isSuccess() ? result : write.errorCode == 0 ? new ResultAPI() : new ResultAPI(-8, write.errorMessage));
			}
		});
	}

	/** The Hive page of the type for the player of the vid; closing it answers. */
	public void showHiveDialog(SocialHive.HiveDialogType hiveDialogType, String vid, final SocialHive.ShowHiveDialogListener listener) {
		HiveGraph.restoreCookie();
		// The base URL, then /web/ and the dialog type's constant name in lower case, then the vid
		// URL-encoded: a constant ABC with vid "a b" gives base/web/abc?vid=a%20b.
		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_API_CN) + "/web/"
				+ hiveDialogType.name().toLowerCase(Locale.US) + "?vid=" + Uri.encode(vid);
		new SocialDialog(Configuration.getContext(), url, new SocialDialog.SocialDialogListener() {
			@Override
			public void onScheme(SocialDialog dialog, Uri uri) {
				// Only a scheme URI whose host is close dismisses the dialog; any other is
				// ignored.
				if ("close".equals(uri.getHost()))
					dialog.dismiss();
			}

			@Override
			public void onClose() {
				// Answers success on every close, however the dialog was closed.
				listener.onShowHiveDialog(new ResultAPI());
			}
		}).show();
	}

	/** A result for a request that waits for it; other codes belong to other modules. */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Taking removes the request, so a repeated result for the same code is ignored.
		ActivityResult request = ActivityRequestManager.takeRequest(requestCode);
		if (request != null)
			request.onActivityResult(requestCode, resultCode, data);
	}

	/** A request that asked for permissions gets RESULT_OK when all were granted. */
	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		ActivityResult request = ActivityRequestManager.takeRequest(requestCode);
		if (request == null)
			return;
		// An empty grant array, as when the request was interrupted, counts as denied; every grant
		// must equal PERMISSION_GRANTED, so one denial answers RESULT_CANCELED.
		boolean granted = grantResults.length > 0;
		for (int grant : grantResults)
			granted &= grant == android.content.pm.PackageManager.PERMISSION_GRANTED;
		request.onActivityResult(requestCode, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
	}
}

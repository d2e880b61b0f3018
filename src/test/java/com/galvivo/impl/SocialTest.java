/*
 * Exercises the game's social API: the profile and friends calls of SocialHive against a local
 * StandInServer, the web dialog, the routing of activity results by request code, and
 * SocialFacebook against the FacebookSdk class whose static user, friends, requests and posts the
 * test sets and reads. Each test starts a server, starts the game, clears Auth and signs in as a
 * new guest. Asynchronous answers land in two-slot arrays, the list in slot 1 and the result in
 * slot 0, which the helpers wait on and unpack.
 */
package com.galvivo.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.facebook.FacebookSdk;
import com.galvivo.Auth;
import com.galvivo.ResultAPI;
import com.galvivo.SocialFacebook;
import com.galvivo.SocialHive;
import com.galvivo.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	private Activity activity;
	private StandInServer server;
	private Auth.Account guest;

	@Before
	public void setUp() throws Exception {
		server = new StandInServer().start();
		activity = TestSupport.startGame();
		// Auth is reset after the game starts so that signInAsGuest makes a new guest rather than
		// keeping a sign-in from an earlier test.
		Auth.reset();
		guest = TestSupport.signInAsGuest();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.settle();
		server.stop();
	}

	/**
	 * Waits until slot 0 holds a result, fails with that result's text if it is not a success,
	 * then hands back slot 1 cast to the caller's element type; slot 1 is filled first by every
	 * callback here, so it is set when slot 0 is seen.
	 */
	@SuppressWarnings("unchecked")
	private static <T> List<T> profiles(Object[] reply) throws Exception {
		TestSupport.await("the profiles", () -> reply[0] != null);
		assertTrue(reply[0].toString(), ((ResultAPI) reply[0]).isSuccess());
		return (List<T>) reply[1];
	}

	/**
	 * Keeps the order of the list, so the asserts also check the order in which the server returns
	 * friends.
	 */
	private static List<String> names(List<SocialHive.ProfileHive> profiles) {
		List<String> names = new ArrayList<String>();
		for (SocialHive.ProfileHive profile : profiles)
			names.add(profile.userName);
		return names;
	}

	/**
	 * Runs one getFriends call for the given type and waits for it through profiles.
	 */
	private List<SocialHive.ProfileHive> friends(SocialHive.FriendType type) throws Exception {
		Object[] reply = new Object[2];
		SocialHive.getFriends(type, (result, list) -> { reply[1] = list; reply[0] = result; });
		return profiles(reply);
	}

	@Test
	public void myProfileAndItsNewName() throws Exception {
		Object[] reply = new Object[2];
		SocialHive.getMyProfile((result, list) -> { reply[1] = list; reply[0] = result; });
		// The first profile of the signed-in player carries the guest's vid as its identifier.
		assertEquals(guest.vid, SocialTest.<SocialHive.ProfileHive>profiles(reply).get(0).identifier);

		Object[] renamed = new Object[2];
		SocialHive.setMyProfile("Kim", (result, list) -> { renamed[1] = list; renamed[0] = result; });
		// setMyProfile answers with the renamed profile, and a later getMyProfile must read the
		// same name back from the server.
		assertEquals(Arrays.asList("Kim"), names(profiles(renamed)));

		Object[] again = new Object[2];
		SocialHive.getMyProfile((result, list) -> { again[1] = list; again[0] = result; });
		assertEquals(Arrays.asList("Kim"), names(profiles(again)));
	}

	@Test
	public void friendsByTypeMessagesAndInvitations() throws Exception {
		// The last argument decides the split below: Ann and Bo, added with true, are IN_GAME; Cy,
		// added with false, is OUT_GAME; ALL_GAME holds all three in the order added.
		server.social.addFriend(guest.vid, "V1", "U1", "Ann", true);
		server.social.addFriend(guest.vid, "V2", "U2", "Bo", true);
		server.social.addFriend(guest.vid, "V3", "U3", "Cy", false);
		assertEquals(Arrays.asList("Ann", "Bo", "Cy"), names(friends(SocialHive.FriendType.ALL_GAME)));
		assertEquals(Arrays.asList("Ann", "Bo"), names(friends(SocialHive.FriendType.IN_GAME)));
		assertEquals("V3", friends(SocialHive.FriendType.OUT_GAME).get(0).vid);
		assertTrue(friends(SocialHive.FriendType.INVITED).isEmpty());

		ResultAPI[] sent = new ResultAPI[2];
		SocialHive.sendMessage(new SocialHive.MessageContent(guest.vid, "U1", "hello", "", "", false), result -> sent[0] = result);
		// An invitation to U3 is what moves Cy from no INVITED entry to the only one.
		SocialHive.sendInvitationMessage(new SocialHive.MessageContent(guest.vid, "U3", "join us", "", "", false), result -> sent[1] = result);
		TestSupport.await("the messages", () -> sent[0] != null && sent[1] != null);
		assertTrue(sent[0].isSuccess() && sent[1].isSuccess());
		assertEquals("hello", server.social.messages("U1").get(0).getString("text"));
		assertEquals(guest.vid, server.social.messages("U1").get(0).getString("from"));
		assertEquals(Arrays.asList("Cy"), names(friends(SocialHive.FriendType.INVITED)));

		ResultAPI[] noReceiver = new ResultAPI[1];
		// An empty receiver must come back as a failure rather than a message stored on the
		// server.
		SocialHive.sendMessage(new SocialHive.MessageContent(guest.vid, "", "lost", "", "", false), result -> noReceiver[0] = result);
		TestSupport.await("the refusal", () -> noReceiver[0] != null);
		assertTrue(noReceiver[0].isFailure());
	}

	@Test
	public void hiveDialogShowsThePageAndAnswersWhenClosed() throws Exception {
		ResultAPI[] closed = new ResultAPI[1];
		// The page URL is built from the server base, the INQUIRY path and the guest's vid.
		SocialHive.showHiveDialog(SocialHive.HiveDialogType.INQUIRY, guest.vid, result -> closed[0] = result);
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView page = TestSupport.find(dialog.getWindow().getDecorView(), WebView.class);
		assertEquals(server.baseUrl() + "/social/web/inquiry?vid=" + guest.vid, shadowOf(page).getLastLoadedUrl());
		TestSupport.openLink(page, "c2s://close");
		TestSupport.await("the close", () -> closed[0] != null);
		assertTrue(closed[0].isSuccess());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void activityResultsReachTheRequestThatWaitsForThem() throws Exception {
		List<Integer> results = new ArrayList<Integer>();
		int[] started = new int[1];
		// Request counts its calls; the await below proves sendRequest calls it once.
		SocialHiveImpl.ActivityRequestManager.sendRequest(new SocialHiveImpl.ActivityResult() {
			public boolean Request() { started[0]++; return true; }
			public int RequestCode() { return 19000; }
			public void onActivityResult(int requestCode, int resultCode, Intent data) { results.add(resultCode); }
		});
		TestSupport.await("the request", () -> started[0] == 1);
		SocialHiveImpl social = SocialHiveImpl.getInstance();
		// Code 19001 belongs to no request and is ignored; the first 19000 reaches
		// onActivityResult, and the second 19000 is not delivered, so only RESULT_CANCELED is
		// recorded.
		social.onActivityResult(activity, 19001, Activity.RESULT_OK, null);
		social.onActivityResult(activity, 19000, Activity.RESULT_CANCELED, null);
		social.onActivityResult(activity, 19000, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList(Activity.RESULT_CANCELED), results);
	}

	@Test
	public void facebookProfileFriendsRequestsAndPosts() throws Exception {
		// The test fills the static user and friends of FacebookSdk before each call reads them.
		FacebookSdk.user = new JSONObject().put("id", "fb1").put("name", "Me");
		FacebookSdk.friends = new JSONArray().put(new JSONObject().put("id", "fb2").put("name", "Pal")).put(new JSONObject().put("id", "fb3").put("name", "Mate"));
		Object[] me = new Object[2];
		SocialFacebook.getMyProfile((result, list) -> { me[1] = list; me[0] = result; });
		assertEquals("Me", SocialTest.<SocialFacebook.ProfileFacebook>profiles(me).get(0).userName);
		Object[] friends = new Object[2];
		SocialFacebook.getFriends((result, list) -> { friends[1] = list; friends[0] = result; });
		// Index 1 is Mate, fb3, so friends keep the order of the array.
		assertEquals("fb3", SocialTest.<SocialFacebook.ProfileFacebook>profiles(friends).get(1).facebookId);

		SocialFacebook.SocialFacebookMessage invite = new SocialFacebook.SocialFacebookMessage();
		invite.message = "Play with me";
		Object[] invited = new Object[2];
		SocialFacebook.showInvitationDialog(invite, (result, ids) -> { invited[1] = ids; invited[0] = result; });
		// With no recipients chosen, the invitation answers with the ids of both friends, fb2 then
		// fb3.
		assertEquals(Arrays.asList("fb2", "fb3"), invited[1]);
		ResultAPI[] sent = new ResultAPI[1];
		invite.recipients = Arrays.asList("fb2");
		// No await follows, so sendMessageFacebook must answer before it returns; its recipients
		// appear in the last request's to field.
		SocialFacebook.sendMessageFacebook(invite, result -> sent[0] = result);
		assertTrue(sent[0].isSuccess());
		assertEquals("[\"fb2\"]", FacebookSdk.requests.get(FacebookSdk.requests.size() - 1).getJSONArray("to").toString());

		SocialFacebook.SocialFacebookPostContents post = new SocialFacebook.SocialFacebookPostContents();
		post.contentURL = "http://localhost/game";
		ResultAPI[] posted = new ResultAPI[1];
		SocialFacebook.postFacebook(post, result -> posted[0] = result);
		TestSupport.await("the post", () -> posted[0] != null);
		assertTrue(posted[0].isSuccess());
		// The post is asynchronous, and contentURL must reach the last stored post as its link.
		assertEquals("http://localhost/game", FacebookSdk.posts.get(FacebookSdk.posts.size() - 1).getString("link"));
	}
}

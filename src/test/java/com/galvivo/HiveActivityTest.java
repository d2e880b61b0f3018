/*
 * Drives a game's activity through its lifecycle against a StandInServer that each test starts and
 * stops. The first test checks that creating the activity makes it the SDK's context, and that a
 * coupon link in the launching intent is held until a guest login before it reaches the engagement
 * listener. It also checks that a start-to-stop session reaches the server's session log and that
 * an activity result reaches the request waiting for its code. The second test reads the Play
 * Games profile, then the failure code once the server refuses that path.
 */
package com.galvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import com.galvivo.impl.SocialHiveImpl;
import com.google.android.gms.games.Games;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import example.game.GameActivity;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HiveActivityTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		// Both permissions are granted before the activity is built, so initialize does not stop
		// on the permission screen that AuthTest shows for a denied one.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
		server = new StandInServer().start();
	}

	@After
	public void tearDown() throws Exception {
		// Settling before the server stops lets replies still in flight reach the main looper
		// while the server can still answer them.
		TestSupport.settle();
		server.stop();
	}

	@Test
	public void theActivityCallbacksReachTheModulesAndDeepLinksRunAfterALogin() throws Exception {
		server.promotion.addCoupon("C7", "7 gems");
		// The coupon link comes in as the launching intent's data, as a tapped link would.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("interwork://hive/promotioncoupon?couponid=C7"));
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, link).create().start();
		// Identity, not equality, is compared: after create and start, the SDK's context and its
		// recent activity are this exact instance.
		assertTrue(Configuration.getContext() == game.get());
		assertTrue(HiveActivity.getRecentActivity() == game.get());

		List<String> engagements = new ArrayList<String>();
		Object[] init = new Object[1];
		// The second listener gets engagement events, and only the type's name is recorded, so the
		// waits below can look for "COUPON" or count entries.
		Auth.initialize((result, initResult) -> init[0] = result, (result, type, data) -> engagements.add(type.name()));
		TestSupport.await("initialize", () -> init[0] != null);
		game.resume();
		// Resume takes the link out of the intent, leaving its data null. The listener still gets
		// nothing, because no one is logged in yet.
		assertNull("the link is taken", game.get().getIntent().getData());
		assertTrue(engagements.isEmpty());

		Auth.login(Auth.LoginType.GUEST, (result, type, account, selected) -> { });
		// The held link runs only once the guest login completes.
		TestSupport.await("the coupon", () -> engagements.contains("COUPON"));

		// A later intent carries the link in an "action" extra rather than as data. The same
		// coupon again makes a second engagement, so the wait is for a size of 2.
		game.newIntent(new Intent().putExtra("action", "interwork://hive/promotioncoupon?couponid=C7"));
		TestSupport.await("the used coupon", () -> engagements.size() == 2);

		// A session from start to stop goes to the session log.
		game.pause().stop();
		TestSupport.await("the session log", () -> server.auth.sessions().size() == 1);

		// A result goes to the request that waits for it.
		int[] results = new int[1];
		SocialHiveImpl.ActivityRequestManager.sendRequest(new SocialHiveImpl.ActivityResult() {
			public boolean Request() { return true; }
			public int RequestCode() { return 827393; }
			public void onActivityResult(int requestCode, int resultCode, Intent data) { results[0] = resultCode; }
		});
		// Settling lets anything the registration posted to the main looper run before the result
		// is delivered.
		TestSupport.settle();
		// The result carries the request code given in RequestCode above, and its resultCode of 42
		// is expected in results[0].
		HiveActivity.onActivityResult(game.get(), 827393, 42, null);
		assertEquals(42, results[0]);
	}

	@Test
	public void playGamesProfileIsTheStandInPlayer() throws Exception {
		// setup takes the activity through create, start and resume before the profile is asked
		// for.
		Robolectric.buildActivity(GameActivity.class).setup();
		Games.standInPlayerName = "Ada";
		Games.standInPlayerId = "g42";
		Object[] reply = new Object[2];
		// reply[1] is set before reply[0] because the wait watches reply[0], so the profile is in
		// place when the wait ends.
		SocialGoogle.getMyProfile((result, profile) -> { reply[1] = profile; reply[0] = result; });
		TestSupport.await("the profile", () -> reply[0] != null);
		assertTrue(reply[0].toString(), ((ResultAPI) reply[0]).isSuccess());
		assertEquals("Ada", ((SocialGoogle.ProfileGooglePlay) reply[1]).playerName);
		assertEquals("g42", ((SocialGoogle.ProfileGooglePlay) reply[1]).playerId);

		// With usePgs off and the Google client disconnected, the next request fails with code -2
		// and returns no profile.
		server.social.usePgs = false;
		com.galvivo.impl.SocialGoogleImpl.getInstance().disconnect();
		Object[] refused = new Object[1];
		SocialGoogle.getMyProfile((result, profile) -> refused[0] = result);
		TestSupport.await("the refusal", () -> refused[0] != null);
		assertEquals(-2, ((ResultAPI) refused[0]).code);
	}
}

package com.galvivo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookSdk;
import com.galvivo.HiveActivity;
import com.galvivo.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

	/** The engine: it keeps each reply as "target json". */
	static class Engine implements ICallEngine {
		/**
		 * callEngine may add from another thread while await reads; a CopyOnWriteArrayList lets it
		 * read without a ConcurrentModificationException.
		 */
		final List<String> replies = new CopyOnWriteArrayList<String>();

		public void callEngine(String target, String json) {
			replies.add(target + " " + json);
		}

		JSONObject await(String target) throws Exception {
			// Matching "target " with its space keeps "push" from matching a reply to "pushes";
			// substring then drops target and space, so "iapInit {..}" parses as "{..}".
			TestSupport.await("a reply to " + target, () -> replies.stream().anyMatch(r -> r.startsWith(target + " ")));
			// The first match wins, so a target used twice in one test would give its older reply.
			for (String reply : replies) {
				if (reply.startsWith(target + " "))
					return new JSONObject(reply.substring(target.length() + 1));
			}
			return null;
		}
	}

	private StandInServer server;
	private final Engine engine = new Engine();

	@Before
	public void setUp() throws Exception {
		server = new StandInServer().start();
		// Resumed so results are handed on at once; OneStoreTest shows a paused game holding a
		// result until it returns.
		HiveActivity.onResume(TestSupport.startGame());
		TestSupport.signInAsGuest();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.settle();
		server.stop();
	}

	@Test
	public void everyPluginAnswersTheEngineWithItsJson() throws Exception {
		server.iap.addMarket(3, "");
		server.iap.addLebiItem("lebi.gem10", 100, "10 gems");
		server.iap.addProduct("main", 3, "gem10", "lebi.gem10");
		IAP iap = new IAP(engine);
		// The second argument is the target the reply carries back.
		iap.executeNative("initialize", "iapInit", new JSONObject("{\"method\":\"initialize\"}"));
		assertEquals("HIVE_LEBI", engine.await("iapInit").getJSONArray("iapTypeList").getString(0));
		iap.executeNative("getShopInfo", "iapShop", new JSONObject("{\"locationCode\":\"main\"}"));
		JSONObject shop = engine.await("iapShop");
		assertEquals(0, shop.getInt("resultCode"));
		assertEquals("gem10", shop.getJSONObject("iapShop").getJSONArray("productList").getJSONObject(0).getString("gamePid"));

		server.promotion.addPromotion("notice", "N1", 1, "fullscreen", 0, 0);
		Promotion promotion = new Promotion(engine);
		assertEquals("ENABLED", new JSONObject(promotion.executeNative("getOfferwallState", "wall", new JSONObject())).getString("offerwallState"));
		promotion.executeNative("showPromotion", "notice", new JSONObject("{\"promotionType\":\"notice\",\"isForced\":false}"));
		assertEquals("OPEN", engine.await("notice").getString("promotionEventType"));

		new Push(engine).executeNative("getRemotePush", "push", new JSONObject());
		assertTrue(engine.await("push").getJSONObject("remotePush").getBoolean("isAgreeNotice"));

		new SocialHive(engine).executeNative("getMyProfile", "hive", new JSONObject());
		assertEquals(1, engine.await("hive").getJSONArray("profileList").length());

		FacebookSdk.user = new JSONObject().put("id", "fb1").put("name", "Me");
		new SocialFacebook(engine).executeNative("getMyProfile", "facebook", new JSONObject());
		assertEquals("Me", engine.await("facebook").getJSONArray("profileList").getJSONObject(0).getString("userName"));

		new SocialGoogle(engine).executeNative("getMyProfile", "google", new JSONObject());
		assertEquals(0, engine.await("google").getInt("resultCode"));

		// Counted first: an unknown method sends no reply, so the count is the same after
		// settling.
		int replies = engine.replies.size();
		new SocialHive(engine).executeNative("noSuchMethod", "nothing", new JSONObject());
		TestSupport.settle();
		assertEquals(replies, engine.replies.size());
	}

	@Test
	public void aRequestThatCannotBeMetIsAnsweredWithItsFailure() throws Exception {
		new SocialHive(engine).executeNative("getFriends", "friends", new JSONObject("{\"friendType\":\"neighbours\"}"));
		assertEquals(-1, engine.await("friends").getInt("resultCode"));
		new SocialHive(engine).executeNative("showHiveDialog", "dialog", new JSONObject());
		assertEquals(-1, engine.await("dialog").getInt("resultCode"));
		new Promotion(engine).executeNative("showCustomContents", "custom", new JSONObject("{\"customType\":\"poster\"}"));
		assertEquals(-1, engine.await("custom").getInt("resultCode"));

		new Push(engine).executeNative("registerLocalPush", "local", new JSONObject());
		JSONObject local = engine.await("local");
		assertEquals(-1, local.getInt("resultCode"));
		assertFalse(local.has("localPush"));
		// With the server stopped getRemotePush answers -5; it is restarted because tearDown stops
		// it.
		server.stop();
		new Push(engine).executeNative("getRemotePush", "remote", new JSONObject());
		assertEquals(-5, engine.await("remote").getInt("resultCode"));
		server.start();
	}

	@Test
	public void theInvitationsQrCodeReachesTheEngineAsHexText() throws Exception {
		new Promotion(engine).executeNative("getAppInvitationData", "invitation", new JSONObject());
		JSONObject invitation = engine.await("invitation").getJSONObject("appInvitationData");
		// BigInteger parses the hex, so "4142" gives bytes 0x41 0x42, that is "AB"; this needs a
		// first byte below 0x80, or toByteArray adds a leading zero byte.
		byte[] qrcode = new BigInteger(invitation.getString("qrcode"), 16).toByteArray();
		assertEquals(invitation.getString("inviteCommonLink"), new String(qrcode, "UTF-8"));
	}
}

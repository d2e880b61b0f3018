/*
 * Checks the Promotion API and user-engagement deep links against a StandInServer. The tests cover
 * notice, news, banner, custom and offerwall views, links clicked inside their pages, badge and
 * view info, review and exit dialogs, coupon and interwork links held until a login, and the
 * promotion video screen. Most tests sign in as a guest, add promotions to the server, open a view
 * and wait for "open:0". They then read the PromotionViews inside the latest dialog's
 * promotion_main and hand links to their web views. setUp resets Auth after starting the game, so
 * each test begins signed out.
 */
package com.galvivo.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.daldavel.ddelivery.normal.freefull.google.global.android.common.R;
import com.galvivo.Auth;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.TestSupport;
import com.galvivo.impl.promotion.PromotionVideoActivity;
import com.galvivo.impl.promotion.PromotionView;
import com.galvivo.userengagement.UserEngagement;
import com.galvivo.userengagement.UserEngagementEvent;
import com.google.android.youtube.player.YouTubePlayerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

	private Activity activity;
	private StandInServer server;

	/** The events a promotion listener was handed, as "open:0", "close:0", "exit:0". */
	static class Events implements Promotion.PromotionViewListener {
		final List<String> events = new ArrayList<String>();

		public void onPromotionViewOpen(ResultAPI result) { events.add("open:" + result.code); }
		public void onPromotionViewClose(ResultAPI result) { events.add("close:" + result.code); }
		public void onPromotionNeedToExit(ResultAPI result) { events.add("exit:" + result.code); }
	}

	@Before
	public void setUp() throws Exception {
		server = new StandInServer().start();
		activity = TestSupport.startGame();
		Auth.reset();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.settle();
		server.stop();
	}

	private static List<PromotionView> shownViews() {
		// Only the latest dialog is read, and every child is cast, so a child that is not a
		// PromotionView throws ClassCastException.
		ViewGroup main = ShadowDialog.getLatestDialog().findViewById(R.id.promotion_main);
		List<PromotionView> views = new ArrayList<PromotionView>();
		for (int i = 0; i < main.getChildCount(); i++)
			views.add((PromotionView) main.getChildAt(i));
		return views;
	}

	private static void openLink(PromotionView view, String link) {
		TestSupport.openLink(TestSupport.find(view, WebView.class), link);
	}

	@Test
	public void noticesShowAViewEachAndNotTodayKeepsNewsAway() throws Exception {
		TestSupport.signInAsGuest();
		server.promotion.addPromotion("notice", "N1", 1, "fullscreen", 0, 0);
		server.promotion.addPromotion("notice", "N2", 2, "fullscreen", 0, 0);
		Events notices = new Events();
		Promotion.showPromotion(Promotion.PromotionViewType.NOTICE, false, notices);
		TestSupport.await("the notices", () -> notices.events.contains("open:0"));
		List<PromotionView> views = shownViews();
		// Two notices show as two views in one dialog.
		assertEquals(2, views.size());
		// Closing the first view tells the listener nothing; "close:0" comes only when the last
		// view closes.
		openLink(views.get(0), "hive://close");
		assertEquals(Arrays.asList("open:0"), notices.events);
		openLink(views.get(1), "hive://close");
		assertEquals(Arrays.asList("open:0", "close:0"), notices.events);

		server.promotion.addPromotion("news", "W1", 3, "fullscreen", 0, 0);
		Events news = new Events();
		Promotion.showPromotion(Promotion.PromotionViewType.NEWS, false, news);
		TestSupport.await("the news", () -> news.events.contains("open:0"));
		openLink(shownViews().get(0), "hive://offauto?news|3");
		Events again = new Events();
		Promotion.showPromotion(Promotion.PromotionViewType.NEWS, false, again);
		// The wait is for any event, because only a close is expected.
		TestSupport.await("the news again", () -> !again.events.isEmpty());
		assertEquals(Arrays.asList("close:0"), again.events);
	}

	@Test
	public void pageLinksOpenTheBrowserAFullScreenPageTheOfferwallAndInterworkLinks() throws Exception {
		TestSupport.signInAsGuest();
		server.promotion.addPromotion("notice", "N1", 1, "fullscreen", 0, 0);
		server.promotion.addPromotion("custom_view", "K1", 5, "fullscreen", 0, 0);
		Events notice = new Events();
		Promotion.showPromotion(Promotion.PromotionViewType.NOTICE, false, notice);
		TestSupport.await("the notice", () -> notice.events.contains("open:0"));
		PromotionView first = shownViews().get(0);

		// A gobrowser link starts an ACTION_VIEW intent for the address after the "|".
		openLink(first, "hive://gobrowser?0|http://localhost/news");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost/news", browser.getDataString());
		openLink(first, "mailto:news@localhost");
		// A mailto link leaves the view list exactly as it was.
		assertEquals(Arrays.asList(first), shownViews());

		// A fullscreen link replaces the view with a new one for that page, so there is still one
		// view but a different instance.
		openLink(first, "hive://fullscreen?" + server.baseUrl() + "/promotion/page");
		assertEquals(1, shownViews().size());
		assertTrue(shownViews().get(0) != first);

		openLink(shownViews().get(0), "hive://showOfferwall");
		// The offerwall link closes the notice listener with "close:0" and leaves a dialog
		// showing.
		TestSupport.await("the offerwall", () -> notice.events.contains("close:0") && ShadowDialog.getLatestDialog().isShowing());

		openLink(shownViews().get(0), "interwork://hive/promotionshow?type=K1");
		// idleFor advances the main looper's clock by 600 ms, so work posted with a delay runs
		// before the wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		TestSupport.await("the linked promotion", () -> ShadowDialog.getLatestDialog().isShowing() && !shownViews().isEmpty());
		List<JSONObject> requests = server.promotion.requests();
		// The last promotion request asked for content_key K1, the key named in the link's type.
		assertEquals("K1", requests.get(requests.size() - 1).getJSONObject("promotion").getString("content_key"));
		openLink(shownViews().get(0), "hive://close");
	}

	@Test
	public void aBannerPagesCloseLinkClosesTheBanner() throws Exception {
		TestSupport.signInAsGuest();
		server.promotion.addPromotion("banner", "B1", 4, "banner", 0, 0);
		Events banner = new Events();
		Promotion.showPromotion(Promotion.PromotionViewType.BANNER, false, banner);
		TestSupport.await("the banner", () -> banner.events.contains("open:0"));
		openLink(shownViews().get(0), "hive://close");
		// The banner's close link removes its view, leaving the container empty.
		assertTrue(shownViews().isEmpty());
		assertEquals(Arrays.asList("open:0", "close:0"), banner.events);
	}

	@Test
	public void customContentsOfferwallAndTheirInfo() throws Exception {
		TestSupport.signInAsGuest();
		assertEquals(Promotion.OfferwallState.ENABLED, Promotion.getOfferwallState());
		server.promotion.addPromotion("custom_view", "K1", 5, "fullscreen", 0, 0);
		Events custom = new Events();
		Promotion.showCustomContents(Promotion.PromotionCustomType.VIEW, "K1", custom);
		TestSupport.await("the custom view", () -> custom.events.contains("open:0"));
		openLink(shownViews().get(0), "hive://close");
		assertEquals(Arrays.asList("open:0", "close:0"), custom.events);

		Events offerwall = new Events();
		Promotion.showOfferwall(offerwall);
		TestSupport.await("the offerwall", () -> offerwall.events.contains("open:0"));
		openLink(shownViews().get(0), "hive://close");
		// The offerwall's close is waited for, since it is not yet there when the click returns.
		TestSupport.await("the offerwall's close", () -> offerwall.events.contains("close:0"));

		Object[] info = new Object[1];
		Promotion.getViewInfo(Promotion.PromotionCustomType.VIEW, "K1", new Promotion.PromotionInfoListener() {
			public void onBadgeInfoReceive(ResultAPI result, ArrayList<Promotion.PromotionBadge> list) { }
			public void onViewInfoReceive(ResultAPI result, ArrayList<Promotion.PromotionViewInfo> list) { info[0] = list; }
		});
		TestSupport.await("the view info", () -> info[0] != null);
		// View info for K1 holds one entry.
		assertEquals(1, ((List<?>) info[0]).size());

		Promotion.setAdditionalInfo("level=3");
		Object[] invitation = new Object[1];
		Promotion.getAppInvitationData((result, data) -> invitation[0] = data);
		TestSupport.await("the invitation", () -> invitation[0] != null);
		// The invitation link carries the signed-in account's vid.
		assertTrue(((Promotion.AppInvitationData) invitation[0]).inviteCommonLink.contains("vid=" + Auth.getAccount().vid));
		List<JSONObject> requests = server.promotion.requests();
		// The additional info is sent on later requests under game.addtionalinfo, spelled as the
		// server reads it.
		assertEquals("level=3", requests.get(requests.size() - 1).getJSONObject("game").getString("addtionalinfo"));
		// campaigns.each in the reply becomes eachCampaignList in toJson.
		Promotion.AppInvitationData withCampaign = new Promotion.AppInvitationData(
				"{\"invite_link\":{},\"campaigns\":{\"each\":[{\"title\":\"Invite 3\"}],\"stage\":[]}}");
		assertEquals("Invite 3", withCampaign.toJson().getJSONArray("eachCampaignList").getJSONObject(0).getString("title"));
	}

	@Test
	public void badgesShowUntilTheirBoardIsOpened() throws Exception {
		TestSupport.signInAsGuest();
		// The server's times are in seconds.
		long now = System.currentTimeMillis() / 1000;
		server.promotion.addPromotion("notice", "B1", 7, "fullscreen", now - 3600, 24);
		// Of B1 (started an hour ago, with 24) and B2 (started three hours ago, with 1), only B1
		// comes back as a badge.
		server.promotion.addPromotion("notice", "B2", 8, "fullscreen", now - 3 * 3600, 1);
		Object[] badges = new Object[1];
		Promotion.PromotionInfoListener listener = new Promotion.PromotionInfoListener() {
			public void onBadgeInfoReceive(ResultAPI result, ArrayList<Promotion.PromotionBadge> list) { badges[0] = list; }
			public void onViewInfoReceive(ResultAPI result, ArrayList<Promotion.PromotionViewInfo> list) { }
		};
		Promotion.getBadgeInfo(listener);
		TestSupport.await("the badges", () -> badges[0] != null);
		List<?> list = (List<?>) badges[0];
		assertEquals(1, list.size());
		assertEquals("B1", ((Promotion.PromotionBadge) list.get(0)).content_key);

		Events notices = new Events();
		Promotion.showPromotion(Promotion.PromotionViewType.NOTICE, false, notices);
		TestSupport.await("the notices", () -> notices.events.contains("open:0"));
		// Every notice view is closed, which clears the badge on the second request.
		for (PromotionView view : shownViews())
			openLink(view, "hive://close");
		badges[0] = null;
		Promotion.getBadgeInfo(listener);
		TestSupport.await("the badges again", () -> badges[0] != null);
		assertTrue(((List<?>) badges[0]).isEmpty());
	}

	@Test
	public void reviewAndExitDialogsLogTheirClicks() throws Exception {
		TestSupport.signInAsGuest();
		Events review = new Events();
		Promotion.showReview(review);
		TestSupport.await("the review", () -> review.events.contains("open:0"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Enjoying the game?", ((TextView) dialog.findViewById(R.id.hivedialog_title)).getText().toString());
		// The center button closes the review at once; the "review:next" click log and the
		// hive_review_click log arrive later.
		dialog.findViewById(R.id.hivedialog_3button_2_center).performClick();
		assertEquals(Arrays.asList("open:0", "close:0"), review.events);
		TestSupport.await("the click log", () -> server.promotion.clicks().contains("review:next"));
		TestSupport.await("the analytics log", () -> !server.analytics.logs("hive_review_click").isEmpty());

		Events exit = new Events();
		Promotion.showExit(exit);
		TestSupport.await("the exit dialog", () -> exit.events.contains("open:0"));
		// The exit dialog's left button gives close, then exit, and the server logs it as
		// "moregames:close".
		ShadowDialog.getLatestDialog().findViewById(R.id.hivedialog_3button_1_left).performClick();
		assertEquals(Arrays.asList("open:0", "close:0", "exit:0"), exit.events);
		TestSupport.await("the exit log", () -> server.promotion.clicks().contains("moregames:close"));

		// With the server down there is nothing to show: a transport failure.
		server.stop();
		Events offline = new Events();
		Promotion.showExit(offline);
		TestSupport.await("the offline exit dialog", () -> !offline.events.isEmpty());
		assertEquals(Arrays.asList("close:-5"), offline.events);
		// The server is restarted so that tearDown has one to stop.
		server.start();
	}

	@Test
	public void deepLinksWaitForALoginThenRun() throws Exception {
		List<String> engagements = new ArrayList<String>();
		Object[] init = new Object[1];
		// The second listener records each engagement's type, followed by its data as JSON text or
		// nothing.
		Auth.initialize((result, initResult) -> init[0] = result,
				(result, type, data) -> engagements.add(type + " " + (data == null ? "" : data.toString())));
		TestSupport.await("initialize", () -> init[0] != null);
		server.promotion.addCoupon("C1", "100 gems");

		// processURI accepts interwork links and the app's own package scheme and refuses http.
		// Accepted links are only held before a login, so the list is still empty after settling.
		assertTrue(UserEngagement.getInstance().processURI("interwork://hive/promotioncoupon?couponid=C1"));
		assertTrue(UserEngagement.getInstance().processURI(activity.getPackageName() + "://game/reward?item=7"));
		assertEquals(false, UserEngagement.getInstance().processURI("http://hive/promotioncoupon"));
		TestSupport.settle();
		assertTrue(engagements.isEmpty());

		Auth.login(Auth.LoginType.GUEST, (result, type, account, selected) -> { });
		TestSupport.await("the coupon", () -> engagements.size() == 2);
		// The app-scheme link runs first, with "/reward" as its api (the slash escaped in JSON)
		// and "item=7" as its param. The coupon follows with code 100 and the coupon's message.
		assertEquals("EVENT {\"api\":\"\\/reward\",\"param\":\"item=7\"}", engagements.get(0));
		assertTrue(engagements.get(1), engagements.get(1).startsWith("COUPON {\"code\":100,\"message\":\"100 gems\"}"));

		UserEngagement.getInstance().processURI("interwork://hive/promotioncoupon?couponid=C1");
		TestSupport.await("the used coupon", () -> engagements.size() == 3);
		// The same coupon a second time comes back with code 304.
		assertTrue(engagements.get(2).startsWith("COUPON {\"code\":304"));

		// A reply without a code, or none at all, is the coupon's network error.
		server.route("/coupon", request -> "{}");
		UserEngagement.getInstance().processURI("interwork://hive/promotioncoupon?couponid=C2");
		TestSupport.await("the unreadable reply", () -> engagements.size() == 4);
		assertTrue(engagements.get(3).startsWith("COUPON {\"code\":501"));
		server.stop();
		UserEngagement.getInstance().processURI("interwork://hive/promotioncoupon?couponid=C3");
		TestSupport.await("the failed request", () -> engagements.size() == 5);
		assertTrue(engagements.get(4).startsWith("COUPON {\"code\":501"));
		server.start();

		// A link with no scheme is invalid, and its event still reads as JSON.
		UserEngagementEvent noScheme = new UserEngagementEvent("promotioncoupon?couponid=C1");
		assertEquals(UserEngagementEvent.ValidationResult.INVALIDURI, noScheme.getValidationResult());
		assertTrue(noScheme.getHashMapQuery().isEmpty());
	}

	@Test
	public void anInterworkLoginHandsOnTheLoginsResult() throws Exception {
		List<ResultAPI> logins = new ArrayList<ResultAPI>();
		Object[] init = new Object[1];
		Auth.initialize((result, initResult) -> init[0] = result, (result, type, data) -> {
			// Only AUTH_LOGIN engagements are recorded.
			if (type == Auth.EngagementEventType.AUTH_LOGIN)
				logins.add(result);
		});
		TestSupport.await("initialize", () -> init[0] != null);
		Auth.login(Auth.LoginType.GUEST, (result, type, account, selected) -> { });
		TestSupport.await("the guest", () -> Auth.getAccount() != null);

		// The authlogin link opens the sign-in page. Closing it gives -6, which is handed to the
		// engagement listener rather than to a login listener.
		assertTrue(UserEngagement.getInstance().processURI("interwork://hive/authlogin"));
		TestSupport.await("the sign-in page", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.social_BackToGame).performClick();
		TestSupport.await("the interwork login", () -> !logins.isEmpty());
		assertEquals(-6, logins.get(0).code);
	}

	@Test
	public void videoScreenPlaysThroughTheStandInPlayerAndFinishes() throws Exception {
		// The screen reads videoId and developerId from the intent extras.
		Intent intent = new Intent(activity, PromotionVideoActivity.class).putExtra("videoId", "v1").putExtra("developerId", "dev");
		ActivityController<PromotionVideoActivity> controller = Robolectric.buildActivity(PromotionVideoActivity.class, intent).setup();
		PromotionVideoActivity video = controller.get();
		// The player view is looked up by its resource name, "player".
		assertTrue(video.findViewById(com.galvivo.base.Resource.getViewId(video, "player")) instanceof YouTubePlayerView);
		// Advancing the clock 100 ms past VIDEO_MS lets playback end. The screen then finishes
		// with RESULT_OK and a "result" extra of 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(YouTubePlayerView.VIDEO_MS + 100));
		assertTrue(video.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
		assertEquals(0, shadowOf(video).getResultIntent().getIntExtra("result", -1));

		// Without those extras, the result intent carries "invalid_parameter" as its errorMessage.
		PromotionVideoActivity invalid = Robolectric.buildActivity(PromotionVideoActivity.class, new Intent(activity, PromotionVideoActivity.class)).setup().get();
		assertEquals("invalid_parameter", shadowOf(invalid).getResultIntent().getStringExtra("errorMessage"));
	}
}

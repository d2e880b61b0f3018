/*
 * Checks the Auth API and AuthImpl against a StandInServer. It covers initialize and its did, the
 * terms and permission screens that hold initialize back, and guest, account, auto and select
 * logins. It also covers blocks, logout, maintenance notices, the adult-confirm and terms dialogs,
 * and the session log. Each test starts the server and the game activity, then calls Auth.reset so
 * that no sign-in or initialize state carries over through the shared singletons. Listeners fill a
 * Reply, helpers wait for its result, and screens are driven by clicking views in the latest
 * dialog or handing links to a web view's client.
 */
package com.galvivo.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.daldavel.ddelivery.normal.freefull.google.global.android.common.R;
import com.galvivo.Auth;
import com.galvivo.ResultAPI;
import com.galvivo.TestSupport;
import com.galvivo.base.Property;
import com.galvivo.impl.auth.CheckPermissionLayout;
import com.galvivo.impl.auth.UserAgreeDialog;
import com.mobileapptracker.MobileAppTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;

import standin.server.AuthServer;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

	private Activity activity;
	private StandInServer server;

	/** What a listener was last handed. */
	static class Reply {
		ResultAPI result;
		Object[] values;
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

	private static Reply await(String what, Reply reply) throws Exception {
		TestSupport.await(what, () -> reply.result != null);
		return reply;
	}

	private Reply initialize() throws Exception {
		Reply reply = new Reply();
		// values[0] holds the AuthInitResult.
		Auth.initialize((result, init) -> { reply.values = new Object[] { init }; reply.result = result; });
		return await("initialize", reply);
	}

	private static Reply login(Auth.LoginType type) throws Exception {
		Reply reply = new Reply();
		// values holds the login type, the account and the selected account, at 0, 1 and 2.
		Auth.login(type, (result, loginType, account, selected) -> { reply.values = new Object[] { loginType, account, selected }; reply.result = result; });
		// An ACCOUNT login returns at once with the reply still empty, because it finishes only
		// after the caller acts on the sign-in page, as loginAccount and
		// closingTheSignInPageCancels do.
		return type == Auth.LoginType.ACCOUNT ? reply : await("login " + type, reply);
	}

	private static WebView webViewOf(Dialog dialog) {
		return TestSupport.find(dialog.getWindow().getDecorView(), WebView.class);
	}

	/** The membership page signs in the member of the id, as the player would on it. */
	private Reply loginAccount(String memberId) throws Exception {
		Reply reply = login(Auth.LoginType.ACCOUNT);
		// The page opens some time after the login starts, so the wait is for a dialog that is
		// showing, not merely created.
		TestSupport.await("the sign-in page", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		WebView page = webViewOf(ShadowDialog.getLatestDialog());
		// The page must have loaded the server's /member/login.
		assertEquals(server.baseUrl() + "/member/login", shadowOf(page).getLastLoadedUrl());
		// signIn gives the link that signs the member in, and handing it to the page's client
		// stands for the player finishing on the page.
		TestSupport.openLink(page, server.auth.signIn(memberId));
		return await("the member's login", reply);
	}

	@Test
	public void initializeGivesTheServersDidAndKeepsIt() throws Exception {
		Reply first = initialize();
		assertTrue(first.result.isSuccess());
		Auth.AuthInitResult init = (Auth.AuthInitResult) first.values[0];
		// A fresh device gets a did, GUEST as its login type, and no authorization.
		assertNotNull(init.did);
		assertEquals(Auth.LoginType.GUEST, init.loginType);
		assertFalse(init.isAuthorized);
		assertTrue(AuthImpl.getInstance().getIsInitialize());
		// The did is stored under "auth.did".
		assertEquals(init.did, Property.getInstance().getValue("auth.did"));

		Reply second = initialize();
		assertEquals(init.did, ((Auth.AuthInitResult) second.values[0]).did);
		// The second initialize keeps the did, and the gateway saw only one request whose body
		// contains "download".
		assertEquals(1, server.received("/activeuser/gateway.php").stream().filter(r -> r.body.contains("\"download\"")).count());
	}

	@Test
	public void initializeAsksForTheTermsWhenTheServerDoes() throws Exception {
		// With agreement version 2 on the server, initialize starts the terms screen for a result
		// and puts that version in the intent.
		server.auth.agreementVersion = 2;
		Reply reply = new Reply();
		Auth.initialize((result, init) -> reply.result = result);
		TestSupport.await("the terms screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(2, intent.getIntExtra("agreement_version", -1));

		// Robolectric only records the started intent, so the screen is built by hand from it.
		UserAgreeDialog terms = Robolectric.buildActivity(UserAgreeDialog.class, intent).setup().get();
		WebView page = TestSupport.find(terms.getWindow().getDecorView(), WebView.class);
		// The link with agreement=2 finishes the screen, but initialize's reply stays empty until
		// the screen's result code is passed to AuthImpl with REQUEST_AGREEMENT.
		TestSupport.openLink(page, "c2s://activeuser?agreement=2");
		assertTrue(terms.isFinishing());
		assertNull(reply.result);
		AuthImpl.getInstance().onActivityResult(activity, AuthImpl.REQUEST_AGREEMENT, shadowOf(terms).getResultCode(), null);

		await("initialize", reply);
		assertTrue(reply.result.isSuccess());
		// After that, version "2" is stored and the server has the link recorded as the agreement.
		assertEquals("2", Property.getInstance().getValue("auth.agreement_version"));
		assertEquals("c2s://activeuser?agreement=2", server.auth.agreements().get(0).getString("agreement"));
	}

	@Test
	public void deniedPermissionsAreAskedForBeforeInitializeGoesOn() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		Reply reply = new Reply();
		Auth.initialize((result, init) -> reply.result = result);
		// No wait is needed, because the permission screen is started before initialize returns.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AuthImpl.CHECK_PERMISSION, intent.getAction());

		UserAgreeDialog screen = Robolectric.buildActivity(UserAgreeDialog.class, intent).setup().get();
		CheckPermissionLayout layout = TestSupport.find(screen.getWindow().getDecorView(), CheckPermissionLayout.class);
		// The layout's first button asks for the permission that was denied.
		TestSupport.find(layout, Button.class).performClick();
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		// A grant result of 0, Android's PERMISSION_GRANTED, lets initialize go on.
		screen.onRequestPermissionsResult(92295121, new String[] { Manifest.permission.READ_PHONE_STATE }, new int[] { 0 });

		await("initialize", reply);
		assertTrue(reply.result.isSuccess());
	}

	@Test
	public void guestLoginIsTheServersGuestAndABlockFails() throws Exception {
		initialize();
		assertNull(Auth.getAccount());
		Reply reply = login(Auth.LoginType.GUEST);
		Auth.Account account = (Auth.Account) reply.values[1];
		assertTrue(reply.result.isSuccess());
		// The account's vid matches the one the server holds for its access token, and a guest has
		// no uid.
		assertEquals(account.vid, server.auth.vidOfSession(account.accessToken));
		assertNull(account.uid);
		assertEquals(Auth.LoginType.GUEST, Auth.getLoginType());

		// The same device logs in as the same guest.
		assertEquals(account.vid, ((Auth.Account) login(Auth.LoginType.GUEST).values[1]).vid);

		// The block is keyed on the device's did, and its message comes back as the login's
		// errorMessage.
		server.auth.block(account.did, "Blocked", "This device is blocked.");
		Reply blocked = login(Auth.LoginType.GUEST);
		assertTrue(blocked.result.isFailure());
		assertEquals("This device is blocked.", blocked.result.errorMessage);
	}

	@Test
	public void aBlockWithoutItsDetailsFailsTheLogin() throws Exception {
		initialize();
		// The route answers errno 2000 with no block details. Both the guest login and the account
		// login made through the sign-in page then fail with -8.
		server.route("/logincenter/api/guestLogin", request -> "{\"errno\":2000,\"error\":\"blocked\"}");
		assertEquals(-8, login(Auth.LoginType.GUEST).result.code);
		server.route("/logincenter/api/login", request -> "{\"errno\":2000,\"error\":\"blocked\"}");
		assertEquals(-8, loginAccount("kim").result.code);
	}

	@Test
	public void aLoginHandsTheKeptPushTokenOnUnderTheDidAndTheVid() throws Exception {
		// The game's start registered the token before the device had a did or an account.
		TestSupport.await("the token at the start", () -> !server.received("/push/token_reg.php").isEmpty());
		initialize();
		Auth.Account guest = (Auth.Account) login(Auth.LoginType.GUEST).values[1];
		// After the guest login, the server holds the guest's vid under the device's did, with the
		// same token that is stored under "push.regid_gcm".
		TestSupport.await("the token under the guest", () -> guest.vid.equals(server.push.vid(guest.did)));
		assertEquals(Property.getInstance().getValue("push.regid_gcm"), server.push.token(guest.did));
	}

	@Test
	public void aLoginReachesTheTrackersAsTheLoginEvent() throws Exception {
		initialize();
		// This is the live list, so events added by the login show up without reading it again.
		List<Object> tune = MobileAppTracker.getInstance().events;
		assertFalse(tune.contains("login"));
		login(Auth.LoginType.GUEST);
		// The login event is in the list by the time the login reply arrives.
		assertTrue(tune.contains("login"));
	}

	@Test
	public void accountLoginThenAutoThenLogout() throws Exception {
		initialize();
		Auth.Account guest = (Auth.Account) login(Auth.LoginType.GUEST).values[1];
		Reply member = loginAccount("kim");
		Auth.Account account = (Auth.Account) member.values[1];
		assertTrue(member.result.isSuccess());
		// The member signs in on the guest's vid and gains a uid, and the server ties the new
		// token to that vid.
		assertEquals(guest.vid, account.vid);
		assertNotNull(account.uid);
		assertEquals(account.vid, server.auth.vidOfSession(account.accessToken));

		// The next run signs the same member in by itself.
		Auth.AuthInitResult init = (Auth.AuthInitResult) initialize().values[0];
		// With a member kept, the next initialize offers AUTO.
		assertEquals(Auth.LoginType.AUTO, init.loginType);
		Reply auto = login(Auth.LoginType.AUTO);
		assertTrue(auto.result.isSuccess());
		assertEquals(account.uid, ((Auth.Account) auto.values[1]).uid);
		assertEquals(account.vid, ((Auth.Account) auto.values[1]).vid);

		Reply logout = new Reply();
		Auth.logout(result -> logout.result = result);
		await("logout", logout);
		assertTrue(logout.result.isSuccess());
		assertNull(Auth.getAccount());
		// After logout the server no longer knows the session, and an AUTO login fails.
		assertNull(server.auth.vidOfSession(((Auth.Account) auto.values[1]).accessToken));
		assertTrue(login(Auth.LoginType.AUTO).result.isFailure());
	}

	@Test
	public void closingTheSignInPageCancels() throws Exception {
		initialize();
		Reply reply = login(Auth.LoginType.ACCOUNT);
		TestSupport.await("the sign-in page", () -> ShadowDialog.getLatestDialog() != null);
		// The back-to-game button on the sign-in dialog answers the login with -6.
		ShadowDialog.getLatestDialog().findViewById(R.id.social_BackToGame).performClick();
		assertEquals(-6, await("the cancel", reply).result.code);
	}

	@Test
	public void aMemberOnAnotherVidIsSelectedAndBound() throws Exception {
		initialize();
		Auth.Account guest = (Auth.Account) login(Auth.LoginType.GUEST).values[1];
		// Binding the member to "V999", a vid other than the guest's, makes the account login come
		// back as SELECT. It carries the guest's account at index 1 and the member's at index 2.
		server.auth.bindMember("lee", "V999");
		Reply select = loginAccount("lee");
		assertEquals(Auth.LoginType.SELECT, select.values[0]);
		assertEquals(guest.vid, ((Auth.Account) select.values[1]).vid);
		assertEquals("V999", ((Auth.Account) select.values[2]).vid);

		Reply bound = new Reply();
		// The two maps give the vids to choose between, and the page link with the guest's vid
		// picks it. The result is an ACCOUNT login on that vid, which is also stored as
		// "auth.account_vid".
		Auth.showLoginSelection(new HashMap<String, Object>() {{ put("vid", guest.vid); }}, new HashMap<String, Object>() {{ put("vid", "V999"); }},
				(result, loginType, account, selected) -> { bound.values = new Object[] { loginType, account }; bound.result = result; });
		TestSupport.await("the select page", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		WebView page = webViewOf(ShadowDialog.getLatestDialog());
		TestSupport.openLink(page, "c2s://logincenter?vid=" + guest.vid);
		await("the binding", bound);
		assertTrue(bound.result.isSuccess());
		assertEquals(Auth.LoginType.ACCOUNT, bound.values[0]);
		assertEquals(guest.vid, Auth.getAccount().vid);
		assertEquals(guest.vid, Property.getInstance().getValue("auth.account_vid"));
	}

	@Test
	public void maintenanceNoticeIsShownAndAnswered() throws Exception {
		Reply none = new Reply();
		Auth.checkMaintenance(true, (result, info) -> { none.values = new Object[] { info }; none.result = result; });
		await("no notice", none);
		assertTrue(none.result.isSuccess());
		// With no notice on the server, the check succeeds and hands over null.
		assertNull(none.values[0]);

		AuthServer.Notice notice = new AuthServer.Notice();
		notice.title = "Maintenance";
		notice.message = "Back at 10:00";
		notice.button = "Close";
		// Action 2 comes back as EXIT, and the remaining time of 600 comes back unchanged.
		notice.action = 2;
		notice.remainingTime = 600;
		server.auth.notice = notice;
		Reply reply = new Reply();
		Auth.checkMaintenance(true, (result, info) -> { reply.values = new Object[] { info }; reply.result = result; });
		TestSupport.await("the notice", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Maintenance", ((TextView) dialog.findViewById(R.id.hivedialog_title)).getText().toString());
		// Nothing is answered while the notice is showing.
		assertNull(reply.result);
		dialog.findViewById(R.id.hivedialog_3button_1_left).performClick();
		// values is read right after the click with no wait, so the button answers the listener
		// before performClick returns.
		Auth.AuthMaintenanceInfo info = (Auth.AuthMaintenanceInfo) reply.values[0];
		assertEquals(Auth.AuthMaintenanceActionType.EXIT, info.action);
		assertEquals(600, info.remainingTime);
		assertEquals("Back at 10:00", info.message);
	}

	@Test
	public void adultConfirmAndTermsAnswerWhenTheyClose() throws Exception {
		for (int button : new int[] { R.id.hivedialog_3button_3_right, R.id.hivedialog_3button_1_left }) {
			Reply reply = new Reply();
			Auth.showAdultConfirm(result -> reply.result = result);
			ShadowDialog.getLatestDialog().findViewById(button).performClick();
			// Each click answers at once: the right button gives code 0 and the left button gives
			// -6.
			assertEquals(button == R.id.hivedialog_3button_3_right ? 0 : -6, reply.result.code);
		}

		Reply terms = new Reply();
		Auth.showTerms(result -> terms.result = result);
		// The wait needs a dialog that already holds a web view, since the page is attached after
		// the dialog appears.
		TestSupport.await("the terms page", () -> ShadowDialog.getLatestDialog() != null && webViewOf(ShadowDialog.getLatestDialog()) != null);
		Dialog page = ShadowDialog.getLatestDialog();
		assertEquals(server.baseUrl() + "/activeuser/terms", shadowOf(webViewOf(page)).getLastLoadedUrl());
		assertNull(terms.result);
		// The terms page answers only when it is dismissed, and then with success.
		page.dismiss();
		assertTrue(await("the close", terms).result.isSuccess());
	}

	@Test
	public void sessionsAreKeptUntilTheServersCountThenSent() throws Exception {
		// With sessionMaxNum at 2, the first session is only stored. The second reaches the count,
		// so both go to the session log, the stored list is cleared, and each session also becomes
		// a hive_session_timespan log.
		server.auth.sessionMaxNum = 2;
		initialize();
		AuthImpl auth = AuthImpl.getInstance();
		auth.onStart(activity);
		auth.onStop(activity);
		// The stored sessions are a JSON array, holding one entry after the first start and stop.
		assertEquals(1, new org.json.JSONArray(Property.getInstance().getValue("auth.session_data")).length());
		auth.onStart(activity);
		auth.onStop(activity);
		TestSupport.await("the session log", () -> server.auth.sessions().size() == 2);
		TestSupport.await("the stored sessions cleared", () -> Property.getInstance().getValue("auth.session_data") == null);
		TestSupport.await("the timespan logs", () -> server.analytics.logs("hive_session_timespan").size() == 2);
	}

	@Test
	public void resetForgetsTheSignIn() throws Exception {
		initialize();
		login(Auth.LoginType.GUEST);
		// Reset clears the account, the login type, the stored guest vid and the initialize flag.
		Auth.reset();
		assertNull(Auth.getAccount());
		assertNull(Auth.getLoginType());
		assertNull(Property.getInstance().getValue("auth.guest_vid"));
		assertFalse(AuthImpl.getInstance().getIsInitialize());
	}
}

/*
 * Drives a whole game session in one Robolectric test. It starts StandInServer, fills it with a
 * market, two products and two promotions, and binds StandInBilling as the billing service before
 * building GameActivity. Auth.initialize and then Auth.login run in that order, each awaited
 * through a one-slot array. The plugins are then called by reflection through executeNative, and
 * each call waits until GameActivity.replies grows. Every wait idles the main looper, because the
 * SDK posts its listener calls there.
 */
package example.game;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.StandInBilling;
import com.galvivo.Auth;
import com.galvivo.base.Resource;
import com.galvivo.plugin.IAP;
import com.galvivo.plugin.Promotion;
import com.galvivo.plugin.Push;
import com.galvivo.plugin.SocialGoogle;
import com.galvivo.plugin.SocialHive;
import com.google.android.gms.games.Games;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import standin.server.StandInServer;

/**
 * Runs GameActivity under Robolectric against the stand-in server, as a device with the Play
 * Store and Play Games would: it initializes Auth, logs in as a guest, then sends the engine's
 * calls through the plugins and prints each reply. Run it with: mvn -B -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	/**
	 * Polls up to 1000 times, idling the main looper and sleeping 10 ms each round, so it gives up
	 * after roughly ten seconds. The idle is what runs listener calls posted to the main thread;
	 * without it the condition could never turn true. The last check catches a condition that
	 * turned true on the final round.
	 */
	private static void waitFor(String what, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1000 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		if (!done.call())
			throw new AssertionError("no answer: " + what);
	}

	/**
	 * Reflection lets one helper drive plugin classes that share no type here; the second argument
	 * is the call's label, such as "IAP.initialize". Replies are counted before the call, so it
	 * returns once at least one new reply arrives, whatever that reply says.
	 */
	private static void call(GameActivity game, Object plugin, String method, String json) throws Exception {
		int before = game.replies.size();
		System.out.println("[engine] -> " + plugin.getClass().getSimpleName() + "." + method + " " + json);
		plugin.getClass().getMethod("executeNative", String.class, String.class, JSONObject.class)
				.invoke(plugin, method, plugin.getClass().getSimpleName() + "." + method, new JSONObject(json));
		waitFor(method, () -> game.replies.size() > before);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Telephony reads in Android, such as getDeviceId, need READ_PHONE_STATE to answer rather
		// than fall into their catch.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
		StandInServer server = new StandInServer().start();
		server.iap.addMarket(2, "");
		server.iap.addProduct("main", 2, "gem10", "com.game.gem10");
		server.iap.addProduct("main", 2, "gem50", "com.game.gem50");
		server.promotion.addPromotion("notice", "welcome", 1, "fullscreen", 0, 0);
		server.promotion.addPromotion("custom_view", "E1", 2, "fullscreen", 0, 0);
		// The Play Store app answers the billing bind, and Play Games knows the player.
		StandInBilling billing = new StandInBilling(app);
		billing.addProduct("com.game.gem10", 1990000, "USD", "10 gems");
		billing.addProduct("com.game.gem50", 4990000, "USD", "50 gems");
		// Any bindService with this intent, package included, gets the billing object as its
		// binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "StandInBilling"), billing);
		Games.standInPlayerName = "Ada";
		Games.standInPlayerId = "g42";

		// setup() takes the activity through create, start and resume, so HiveActivity has seen
		// those callbacks before Auth is used.
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity game = controller.get();

		// Lambdas may only capture effectively final locals, so each result comes out through this
		// array's one slot.
		Object[] answer = new Object[1];
		Auth.initialize((result, init) -> {
			System.out.println("[game] Auth.initialize: " + result + " " + (init == null ? null : init.toJSON()));
			answer[0] = result;
		}, (result, type, data) -> System.out.println("[game] engagement " + type + " " + data));
		waitFor("Auth.initialize", () -> answer[0] != null);
		// Cleared so the next wait sees login's answer rather than initialize's.
		answer[0] = null;
		Auth.login(Auth.LoginType.GUEST, (result, type, account, selected) -> {
			System.out.println("[game] Auth.login(GUEST): " + result + " " + type + " " + (account == null ? null : account.toJSON()));
			answer[0] = result;
		});
		waitFor("Auth.login", () -> answer[0] != null);

		call(game, new IAP(game), "initialize", "{}");
		call(game, new IAP(game), "getShopInfo", "{\"locationCode\":\"main\"}");
		Promotion promotion = new Promotion(game);
		// getOfferwallState answers by its return value, so no reply is awaited here.
		System.out.println("[engine] -> Promotion.getOfferwallState = " + promotion.executeNative("getOfferwallState", "Promotion.getOfferwallState", new JSONObject()));
		call(game, promotion, "showPromotion", "{\"promotionType\":\"notice\",\"isForced\":false}");
		closeShownPromotion(game);
		// showPromotion's own reply has already come; this waits for a later one, sent after the
		// close tap, that mentions CLOSE.
		waitFor("the promotion's close", () -> game.replies.get(game.replies.size() - 1).contains("CLOSE"));
		call(game, new SocialHive(game), "getMyProfile", "{}");
		call(game, new Push(game), "getRemotePush", "{}");
		call(game, new SocialGoogle(game), "getMyProfile", "{}");

		System.out.println("[game] deep link interwork://hive/promotionshow?type=E1");
		// Delivered through onNewIntent, as when a link opens the app while it is already running.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("interwork://hive/promotionshow?type=E1")));
		waitFor("the promotion of the link", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		System.out.println("[game] the link's promotion shows " + shownViews(game).getChildCount() + " view(s)");
		closeShownPromotion(game);

		int before = game.replies.size();
		// Only the reply count is printed: the single idle runs anything posted, and the count
		// shows whether an unknown method answers at all.
		new SocialHive(game).executeNative("noSuchMethod", "SocialHive.noSuchMethod", new JSONObject());
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("[engine] -> SocialHive.noSuchMethod: " + (game.replies.size() - before) + " replies");
		server.stop();
	}

	private static ViewGroup shownViews(GameActivity game) {
		return (ViewGroup) ShadowDialog.getLatestDialog().findViewById(Resource.getViewId(game, "promotion_main"));
	}

	/** The player taps the page's close link. */
	private static void closeShownPromotion(GameActivity game) {
		ViewGroup views = shownViews(game);
		// Walks the first child three levels down; the casts follow the promotion layout's nesting
		// and fail if that nesting changes.
		WebView page = (WebView) ((ViewGroup) ((ViewGroup) views.getChildAt(0)).getChildAt(0)).getChildAt(0);
		// Calls the page's WebViewClient as if the page had navigated to the close link, without
		// loading anything.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "hive://close");
	}
}

package com.galvivo.impl.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.galvivo.HiveActivity;
import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.TestSupport;
import com.galvivo.base.Property;
import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MobileAppTracker;
import com.skplanet.dodo.IapPlugin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OneStoreTest {

	private Activity activity;
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = new StandInServer().start();
		activity = TestSupport.startGame();
		// With two markets, initialize lists two types and getShopInfo first asks for a market on
		// the selection page.
		server.iap.addMarket(3, "");
		server.iap.addMarket(4, "OA00001");
		server.iap.addLebiItem("lebi.gem10", 100, "10 gems");
		server.iap.addProduct("main", 3, "gem10", "lebi.gem10");
		server.iap.addProduct("main", 4, "gem10", "os.gem10");
		// The catalogue lists os.gem10 at 1100; the shop later reports gem10 with that market pid
		// and price.
		IapPlugin.catalogue.put(new JSONObject().put("id", "os.gem10").put("name", "10 gems").put("price", 1100));
		TestSupport.signInAsGuest();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.settle();
		server.stop();
	}

	/** The ONE store screen that IAPActivity is started for runs, as the game's activity would start it. */
	private IAPActivity runStarted() {
		// getNextStartedActivity takes the intent off Robolectric's list, so each screen is run
		// once; the waits use peekNextStartedActivity, which leaves it there.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// setup() carries the activity through create, start and resume, so the screen has done
		// its work before get() returns.
		return Robolectric.buildActivity(IAPActivity.class, intent).setup().get();
	}

	private ResultAPI purchase(String pid) throws Exception {
		ResultAPI[] reply = new ResultAPI[1];
		IAP.purchase(pid, result -> reply[0] = result);
		TestSupport.await("the payment screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
		runStarted();
		TestSupport.await("the purchase", () -> reply[0] != null);
		return reply[0];
	}

	@Test
	public void twoMarketsAreChosenOnTheSelectionPageThenOneStorePays() throws Exception {
		Object[] init = new Object[2];
		// types is stored before result because the wait watches init[0], so both are set once it
		// ends.
		IAP.initialize((result, types) -> { init[1] = types; init[0] = result; });
		TestSupport.await("the product info screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
		runStarted();
		TestSupport.await("initialize", () -> init[0] != null);
		assertTrue(init[0].toString(), ((ResultAPI) init[0]).isSuccess());
		assertEquals(2, ((List<?>) init[1]).size());

		// No market is chosen yet: the shop asks on the selection page, here the local one. A
		// choice that names no market fails the shop.
		Object[] failed = new Object[1];
		IAP.getShopInfo("main", (result, iapShop, balance) -> failed[0] = result);
		IAPActivity unknown = runStarted();
		TestSupport.openLink(TestSupport.find(unknown.getWindow().getDecorView(), WebView.class), "c2s://marketSelectResult?result=nowhere");
		TestSupport.await("the failed shop", () -> failed[0] != null);
		assertEquals(-8, ((ResultAPI) failed[0]).code);
		assertTrue(unknown.isFinishing());

		Object[] shop = new Object[2];
		IAP.getShopInfo("main", (result, iapShop, balance) -> { shop[1] = iapShop; shop[0] = result; });
		IAPActivity selection = runStarted();
		WebView page = TestSupport.find(selection.getWindow().getDecorView(), WebView.class);
		TestSupport.openLink(page, "c2s://marketSelectResult?result=onestore");
		TestSupport.await("the shop", () -> shop[0] != null);
		// "onestore" selects market 4, which is kept under iap.selected_market.
		assertEquals("4", Property.getInstance().getValue("iap.selected_market"));
		IAP.IAPProduct product = ((IAP.IAPShop) shop[1]).productList.get(0);
		// 1100.0 is a Double because price is a double; an Integer 1100 would not equal it in the
		// list.
		assertEquals(Arrays.asList("os.gem10", 1100.0), Arrays.asList(product.marketPid, product.price));

		// Until IapPlugin.setPaid(true) the payment screen does not pay, and the purchase answers
		// -6.
		assertEquals(-6, purchase("gem10").code);
		IapPlugin.setPaid(true);
		assertTrue(purchase("gem10").isSuccess());
		assertEquals(1, server.iap.receipts().size());
		List<Object> tune = MobileAppTracker.getInstance().events;
		assertEquals("KRW", ((MATEvent) tune.get(tune.size() - 1)).currencyCode);

		// A purchase whose report the server missed is kept, and a restore reports it with its
		// product's revenue.
		ResultAPI[] missed = new ResultAPI[1];
		IAP.purchase("gem10", result -> missed[0] = result);
		TestSupport.await("the payment screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
		// The server stops after the payment screen is started but before it runs, so the store
		// takes payment while the report fails.
		server.stop();
		runStarted();
		TestSupport.await("the missed report", () -> missed[0] != null);
		server.start();
		assertTrue(missed[0].isFailure());
		int events = tune.size();
		ResultAPI[] restored = new ResultAPI[1];
		IAP.restore(result -> restored[0] = result);
		TestSupport.await("the restore", () -> restored[0] != null);
		assertTrue(restored[0].toString(), restored[0].isSuccess());
		assertEquals(2, server.iap.receipts().size());
		assertEquals(events + 1, tune.size());

		// A result that waited for the game's return is handed on once, also when the game pauses
		// and returns again while its report is on the way.
		HiveActivity.onPause(activity);
		int[] purchases = new int[1];
		IAP.purchase("gem10", result -> purchases[0]++);
		TestSupport.await("the payment screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
		runStarted();
		TestSupport.settle();
		assertEquals(0, purchases[0]);
		HiveActivity.onResume(activity);
		// Idling after the return starts the held result's report before the game pauses and
		// returns a second time.
		shadowOf(Looper.getMainLooper()).idle();
		HiveActivity.onPause(activity);
		HiveActivity.onResume(activity);
		TestSupport.await("the purchase", () -> purchases[0] > 0);
		TestSupport.settle();
		assertEquals(1, purchases[0]);
		assertEquals(3, server.iap.receipts().size());
	}
}

package com.galvivo.impl.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StandInBilling;
import com.android.vending.billing.StandInBillingActivity;
import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.TestSupport;
import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MobileAppTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlayStoreTest {

	private Activity activity;
	private StandInServer server;
	private StandInBilling billing;

	@Before
	public void setUp() throws Exception {
		server = new StandInServer().start();
		activity = TestSupport.startGame();
		server.iap.addMarket(2, "");
		server.iap.addProduct("main", 2, "gem10", "com.game.gem10");
		server.iap.addProduct("main", 2, "gem50", "com.game.gem50");
		// The constructor makes this the StandInBilling that every buy screen answers from, so it
		// must exist before any purchase.
		billing = new StandInBilling(activity);
		// Prices are in micros: 1990000 / 1e6 gives the 1.99 checked below.
		billing.addProduct("com.game.gem10", 1990000, "USD", "10 gems");
		billing.addProduct("com.game.gem50", 4990000, "USD", "50 gems");
		// bindService with this action and package then gets billing as its binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "StandInBilling"), billing);
		TestSupport.signInAsGuest();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.settle();
		server.stop();
	}

	/** The buy screen that IAPActivity starts answers it, as the Play Store's would. */
	private ResultAPI purchase(String pid) throws Exception {
		ResultAPI[] reply = new ResultAPI[1];
		IAP.purchase(pid, result -> reply[0] = result);
		// The wait ends on a reply when the purchase fails before any screen is started, as gem99
		// does.
		TestSupport.await("the purchase activity", () -> reply[0] != null || shadowOf(activity).peekNextStartedActivity() != null);
		if (reply[0] != null)
			return reply[0];
		IAPActivity purchaseScreen = Robolectric.buildActivity(IAPActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		ShadowActivity.IntentSenderRequest buy = shadowOf(purchaseScreen).getLastIntentSenderRequest();
		Intent screenIntent = shadowOf(activity).getNextStartedActivity();
		StandInBillingActivity screen = Robolectric.buildActivity(StandInBillingActivity.class, screenIntent).setup().get();
		// Robolectric passes no results between built activities, so the buy screen's code and
		// intent go to onActivityResult by hand under the request's code.
		purchaseScreen.onActivityResult(buy.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		TestSupport.await("the purchase", () -> reply[0] != null);
		return reply[0];
	}

	@Test
	public void initializeShopPurchaseAndRestore() throws Exception {
		Object[] init = new Object[2];
		IAP.initialize((result, types) -> { init[1] = types; init[0] = result; });
		TestSupport.await("initialize", () -> init[0] != null);
		assertTrue(init[0].toString(), ((ResultAPI) init[0]).isSuccess());
		assertEquals(Arrays.asList(IAP.IAPType.GOOGLE_PLAYSTORE), init[1]);

		Object[] shop = new Object[2];
		IAP.getShopInfo("main", (result, iapShop, balance) -> { shop[1] = iapShop; shop[0] = result; });
		TestSupport.await("the shop", () -> shop[0] != null);
		List<IAP.IAPProduct> products = ((IAP.IAPShop) shop[1]).productList;
		assertEquals(2, products.size());
		assertEquals(1.99, products.get(0).price, 0.001);
		assertEquals("USD", products.get(0).currency);

		// billing is not paid yet, so the buy screen cancels, the purchase answers -6 and no
		// receipt reaches the server.
		assertEquals(-6, purchase("gem10").code);
		assertTrue(server.iap.receipts().isEmpty());

		billing.setPaid(true);
		assertTrue(purchase("gem10").isSuccess());
		assertEquals(1, server.iap.receipts().size());
		// The consume comes after the callback, so it is awaited; an owned gem10 would make
		// getBuyIntent answer ITEM_ALREADY_OWNED.
		TestSupport.await("the consume", () -> billing.ownedCount() == 0);
		List<Object> tune = MobileAppTracker.getInstance().events;
		assertEquals(1.99, ((MATEvent) tune.get(tune.size() - 1)).revenue, 0.001);

		ResultAPI[] restore = new ResultAPI[1];
		IAP.restore(result -> restore[0] = result);
		TestSupport.await("the restore", () -> restore[0] != null);
		// Nothing is owned after the consume, and restore answers code 10.
		assertEquals(10, restore[0].code);

		assertTrue(purchase("gem99").isFailure());
	}
}

/*
 * Buys a Lebi item through the IAP API against a local StandInServer under Robolectric. setUp
 * registers market 3, a Lebi item costing 100, a game product gem10 mapped to it and a badge on
 * shop main, then signs in, initializes IAP and loads the main shop before any purchase. The
 * purchase helper answers the charge dialog that a short balance brings up. Balances, receipts and
 * restores are then checked on the server and in the stored purchase properties.
 */
package com.galvivo.impl.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.daldavel.ddelivery.normal.freefull.google.global.android.common.R;
import com.galvivo.Auth;
import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.TestSupport;
import com.galvivo.base.Property;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;

/**
 * The market singletons keep the first test's activity, and the activities that they start are
 * seen only in that test: the test that looks at them runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class LebiStoreTest {

	private Activity activity;
	private StandInServer server;
	private Auth.Account guest;

	@Before
	public void setUp() throws Exception {
		server = new StandInServer().start();
		activity = TestSupport.startGame();
		// The product gem10 maps to the item lebi.gem10, so every purchase below spends 100 from
		// the guest's balance.
		server.iap.addMarket(3, "");
		server.iap.addLebiItem("lebi.gem10", 100, "10 gems");
		server.iap.addProduct("main", 3, "gem10", "lebi.gem10");
		server.iap.setBadge("main", true);
		guest = TestSupport.signInAsGuest();
		ResultAPI[] init = new ResultAPI[1];
		IAP.initialize((result, types) -> init[0] = result);
		TestSupport.await("initialize", () -> init[0] != null);
		assertTrue(init[0].toString(), init[0].isSuccess());
		// The shop is loaded here because each purchase uses the product info it holds.
		ResultAPI[] shop = new ResultAPI[1];
		IAP.getShopInfo("main", (result, iapShop, balance) -> shop[0] = result);
		TestSupport.await("the shop", () -> shop[0] != null);
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.settle();
		server.stop();
	}

	/**
	 * Waits for either an answer or a showing dialog; if the dialog came first, clicks the left of
	 * its three buttons and then waits for the answer.
	 */
	private static ResultAPI purchase(String pid) throws Exception {
		ResultAPI[] reply = new ResultAPI[1];
		IAP.purchase(pid, result -> reply[0] = result);
		TestSupport.await("the purchase or the charge dialog", () -> reply[0] != null || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		if (reply[0] == null) {
			ShadowDialog.getLatestDialog().findViewById(R.id.hivedialog_3button_1_left).performClick();
			TestSupport.await("the purchase", () -> reply[0] != null);
		}
		return reply[0];
	}

	@Test
	public void aShortBalanceAsksForAChargeEnoughPaysAndTheBadgeAndChargePageShow() throws Exception {
		server.iap.setLebiBalance(guest.vid, 50);
		// A balance of 50 is short of the price of 100, so the dialog shows; after its left button
		// the expected code is -6.
		assertEquals(-6, purchase("gem10").code);

		server.iap.setLebiBalance(guest.vid, 250);
		// With 250 the purchase pays: 250 − 100 = 150 is left, and one receipt is stored.
		assertTrue(purchase("gem10").isSuccess());
		assertEquals(150, server.iap.lebiBalance(guest.vid));
		assertEquals(1, server.iap.receipts().size());
		Object[] balance = new Object[2];
		IAP.getBalanceInfo((result, total) -> { balance[1] = total; balance[0] = result; });
		TestSupport.await("the balance", () -> balance[0] != null);
		assertEquals(150, balance[1]);

		ResultAPI[] nothing = new ResultAPI[1];
		IAP.restore(result -> nothing[0] = result);
		TestSupport.await("the restore", () -> nothing[0] != null);
		// With nothing pending the restore is expected to give code 10.
		assertEquals(10, nothing[0].code);

		Object[] badge = new Object[2];
		IAP.getBadgeInfo("main", (result, iapBadge) -> { badge[1] = iapBadge; badge[0] = result; });
		TestSupport.await("the badge", () -> badge[0] != null);
		assertTrue(((IAP.IAPBadge) badge[1]).badgeExist);

		IAP.showCharge((result, total) -> { });
		Intent charge = shadowOf(activity).getNextStartedActivity();
		// showCharge starts an activity that gets the charge URL and a body holding the guest's
		// vid.
		assertEquals(server.baseUrl() + "/lebi/charge", charge.getStringExtra("show_charge_url"));
		assertTrue(charge.getStringExtra("show_charge_body_data").contains("vid=" + guest.vid));
	}

	@Test
	public void restoreSendsAnOrderThatTheServerDidNotAcceptAgain() throws Exception {
		server.iap.setLebiBalance(guest.vid, 100);
		assertTrue(purchase("gem10").isSuccess());
		// As a crash between the Lebi order and the server's answer would leave it.
		Property property = Property.getInstance();
		long tradeno = server.iap.receipts().get(0).getJSONObject("receipt").getLong("tradeno");
		property.setValue("iap.purchase_transaction", "3");
		property.setValue("iap.purchase_transaction_game_pid", "gem10");
		property.setValue("iap.purchase_transaction_lebi_tradeno", Long.toString(tradeno));
		// With this stored transaction pending, a new purchase is expected to be refused with code
		// -10.
		assertEquals(-10, purchase("gem10").code);

		ResultAPI[] restore = new ResultAPI[1];
		IAP.restore(result -> restore[0] = result);
		TestSupport.await("the restore", () -> restore[0] != null);
		assertTrue(restore[0].toString(), restore[0].isSuccess());
		// The restore sends the stored tradeno once more; the receipt count staying at one shows
		// the server did not add the same order twice, and the stored transaction is cleared
		// afterwards.
		assertEquals(1, server.iap.receipts().size());
		assertEquals("purchase_transaction_none", property.getValue("iap.purchase_transaction"));
	}
}

/*
 * startSetup binds the service, and every later call uses the service field, which stays null
 * until the connection comes up. Queries and consumes go through async: a new thread makes the
 * blocking service call, and the answer is posted back to the caller's looper. The buy flow is
 * split in two. launchPurchaseFlow keeps the request code and listener, and the activity must pass
 * its activity result to handleActivityResult, which calls that listener once. dispose unbinds and
 * drops any waiting purchase listener.
 */
package com.galvivo.impl.iap.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.galvivo.base.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The client of the Play Store's in-app billing service (version 3): it binds the service, asks
 * for sku details and owned purchases, runs the buy flow through the activity it is given, and
 * consumes purchases. The asynchronous calls work on a thread of their own and answer on the
 * thread that called them.
 */
public class PlayStoreHelper {

	/**
	 * Codes 0 and 1 come from the billing service; the negative codes are made here for failures
	 * on this side.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_BILLING_UNAVAILABLE = -1009;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(PlayStoreResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(PlayStoreResult result, PlayStoreInventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(PlayStorePurchase purchase, PlayStoreResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<PlayStorePurchase> purchases, List<PlayStoreResult> results);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(PlayStoreResult result, PlayStorePurchase purchase);
	}

	private final Context context;
	private IInAppBillingService service = null;
	private ServiceConnection connection = null;
	/**
	 * Set only after a buy intent comes back OK. handleActivityResult matches on it together with
	 * purchaseListener.
	 */
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener = null;

	public PlayStoreHelper(Context context) {
		// The application context is kept, so the binding is not tied to an activity's life.
		this.context = context.getApplicationContext();
	}

	/** Binds the billing service and checks that it sells in-app products. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				// Stub.asInterface gives null for a null binder.
				if (service == null) {
					listener.onIabSetupFinished(new PlayStoreResult(IABHELPER_BILLING_UNAVAILABLE, "no billing service"));
					return;
				}
				try {
					int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					// The service's own code is passed on; 0 means in-app billing is supported.
					listener.onIabSetupFinished(new PlayStoreResult(response, response == BILLING_RESPONSE_RESULT_OK ? "setup successful" : "billing not supported"));
				} catch (Exception e) {
					listener.onIabSetupFinished(new PlayStoreResult(IABHELPER_REMOTE_EXCEPTION, e.toString()));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// bindService returns false when no service matched. The connection's callbacks then never
		// run, so the listener is called here.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
			listener.onIabSetupFinished(new PlayStoreResult(IABHELPER_BILLING_UNAVAILABLE, "billing service unavailable"));
	}

	public void dispose() {
		// Unbinds only while the service field is set, that is, after connecting and before a
		// disconnect.
		if (connection != null && service != null)
			context.unbindService(connection);
		connection = null;
		service = null;
		purchaseListener = null;
	}

	/** Work done on a thread of its own; the answer that it gives runs on the calling thread. */
	private interface Work {
		Runnable run();
	}

	private static void async(final Work work) {
		Looper looper = Looper.myLooper();
		// A thread without a looper, such as a worker, gets its answer on the main thread.
		final Handler caller = new Handler(looper == null ? Looper.getMainLooper() : looper);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// work.run executes on the new thread; only the Runnable it returns runs on the
				// caller's looper.
				caller.post(work.run());
			}
		}, "PlayStoreHelper").start();
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		// Asks for the details of the owned skus too, with no extra skus.
		queryInventoryAsync(true, null, listener);
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		async(new Work() {
			public Runnable run() {
				final PlayStoreInventory inventory = new PlayStoreInventory();
				PlayStoreResult result;
				try {
					// Any exception, including a null service before setup, becomes
					// IABHELPER_REMOTE_EXCEPTION, with the inventory as far as it was filled.
					result = queryInventory(inventory, querySkuDetails, moreSkus);
				} catch (Exception e) {
					result = new PlayStoreResult(IABHELPER_REMOTE_EXCEPTION, e.toString());
				}
				final PlayStoreResult answer = result;
				return new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(answer, inventory);
					}
				};
			}
		});
	}

	private PlayStoreResult queryInventory(PlayStoreInventory inventory, boolean querySkuDetails, List<String> moreSkus) throws Exception {
		// A null continuation token asks for the first page of owned purchases.
		Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
		if (owned.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK)
			return new PlayStoreResult(owned.getInt("RESPONSE_CODE"), "getPurchases failed");
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		ArrayList<String> skus = new ArrayList<String>();
		// The data and signature lists line up by index. Each sku is kept so its details are asked
		// for below.
		for (int i = 0; i < data.size(); i++) {
			PlayStorePurchase purchase = new PlayStorePurchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i));
			inventory.purchases.add(purchase);
			skus.add(purchase.getSku());
		}
		if (!querySkuDetails)
			return new PlayStoreResult(BILLING_RESPONSE_RESULT_OK, "inventory refresh successful");
		if (moreSkus != null) {
			// Extra skus are added once each: owned [a] with moreSkus [a, b] asks details for [a,
			// b].
			for (String sku : moreSkus) {
				if (!skus.contains(sku))
					skus.add(sku);
			}
		}
		Bundle asked = new Bundle();
		asked.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, asked);
		if (details.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK)
			return new PlayStoreResult(details.getInt("RESPONSE_CODE"), "getSkuDetails failed");
		// Details are keyed by sku, so a later entry for the same sku replaces an earlier one.
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			PlayStoreSkuDetails skuDetails = new PlayStoreSkuDetails(json);
			inventory.details.put(skuDetails.sku, skuDetails);
		}
		return new PlayStoreResult(BILLING_RESPONSE_RESULT_OK, "inventory refresh successful");
	}

	private PlayStoreResult consume(PlayStorePurchase purchase) {
		try {
			// Consumption goes by the purchase's token.
			int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
			return new PlayStoreResult(response, response == BILLING_RESPONSE_RESULT_OK ? "consumed " + purchase.getSku() : "consume failed");
		} catch (Exception e) {
			return new PlayStoreResult(IABHELPER_REMOTE_EXCEPTION, e.toString());
		}
	}

	public void consumeAsync(final PlayStorePurchase purchase, final OnConsumeFinishedListener listener) {
		async(new Work() {
			public Runnable run() {
				final PlayStoreResult result = consume(purchase);
				return new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				};
			}
		});
	}

	/** The results are in the order of the purchases. */
	public void consumeAsync(final List<PlayStorePurchase> purchases, final OnConsumeMultiFinishedListener listener) {
		async(new Work() {
			public Runnable run() {
				final List<PlayStoreResult> results = new ArrayList<PlayStoreResult>();
				// Purchases are consumed one after another on the one thread. A failure doesn't
				// stop the rest, since consume turns it into a result.
				for (PlayStorePurchase purchase : purchases)
					results.add(consume(purchase));
				return new Runnable() {
					public void run() {
						listener.onConsumeMultiFinished(purchases, results);
					}
				};
			}
		});
	}

	/** Starts the Play Store's buy screen for the sku; its result comes to handleActivityResult. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			// extraData goes to the service as the developer payload.
			Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buy.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new PlayStoreResult(response, "unable to buy " + sku), null);
				return;
			}
			// Kept only once a buy intent came back OK.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			PendingIntent screen = buy.getParcelable("BUY_INTENT");
			activity.startIntentSenderForResult(screen.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			Logger.w("[HiveIAP] launchPurchaseFlow: " + e);
			// Cleared, so a later result for a flow that never started is not taken.
			purchaseListener = null;
			listener.onIabPurchaseFinished(new PlayStoreResult(IABHELPER_REMOTE_EXCEPTION, e.toString()), null);
		}
	}

	/** True when the result belongs to the buy flow; its listener then gets the purchase. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with another request code, or with no flow waiting, are left to the caller.
		if (requestCode != purchaseRequestCode || purchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared first, so the listener is called at most once per flow.
		purchaseListener = null;
		// Missing data gives IABHELPER_BAD_RESPONSE, and data without RESPONSE_CODE counts as OK.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// RESULT_OK with code 0 builds the purchase. RESULT_OK with code 1 is reported as
		// cancelled. RESULT_OK with no data falls to the last branch as -1002, "purchase failed".
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			try {
				// Any exception from building the purchase is reported as IABHELPER_BAD_RESPONSE,
				// with no purchase.
				PlayStorePurchase purchase = new PlayStorePurchase(ITEM_TYPE_INAPP, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				listener.onIabPurchaseFinished(new PlayStoreResult(BILLING_RESPONSE_RESULT_OK, "purchase successful"), purchase);
			} catch (Exception e) {
				listener.onIabPurchaseFinished(new PlayStoreResult(IABHELPER_BAD_RESPONSE, e.toString()), null);
			}
		} else if (resultCode == Activity.RESULT_CANCELED || response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
			listener.onIabPurchaseFinished(new PlayStoreResult(IABHELPER_USER_CANCELLED, "user canceled"), null);
		} else {
			listener.onIabPurchaseFinished(new PlayStoreResult(response, "purchase failed"), null);
		}
		return true;
	}
}

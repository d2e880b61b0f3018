/*
 * Routes in-app purchase calls to one of several store back-ends, kept in a SparseArray keyed by
 * market id, and tracks the chosen one in the static selectedMarket. initialize asks the server
 * for the market list, creates and initializes one store object per entry, and picks the market
 * from the single entry, from a saved property, or leaves it at 0. With no market chosen,
 * getShopInfo first runs showMarketSelection, which starts an activity whose answer comes back
 * through internalOnShowPaymentListener and is saved as a property. The other public calls pass
 * checkParams and then hand off to markets.get(selectedMarket). Purchase and restore successes
 * also send revenue analytics events, and the lifecycle callbacks reach every stored market.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.galvivo.Configuration;
import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.iap.BaseMarketAPI;
import com.galvivo.impl.iap.IAPActivity;
import com.galvivo.impl.iap.IAPConstants;
import com.galvivo.impl.iap.IAPDialog;
import com.galvivo.impl.iap.IAPNetwork;
import com.galvivo.impl.iap.MarketProduct;
import com.galvivo.impl.iap.NotSupportMarket;
import com.galvivo.impl.iap.google.PlayStore;
import com.galvivo.impl.iap.lebi.LebiStore;
import com.galvivo.impl.iap.onestore.OneStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPImpl extends BaseMarketAPI {
	/**
	 * Lazily created singleton, set up with double-checked locking in getInstance; volatile so
	 * other threads see a fully built instance.
	 */
	private static volatile IAPImpl mHiveIAP;
	
	/**
	 * Static, so getSelectedMarket can read it without an instance. 0 means no market is chosen,
	 * and every public method tests for that value before it delegates.
	 */
	static int selectedMarket = 0;
	/**
	 * Keyed by IAPType value. The constructor gives every known type a NotSupportMarket entry, and
	 * initialize replaces the entries for markets the server lists.
	 */
	SparseArray<BaseMarketAPI> markets = new SparseArray<BaseMarketAPI>();

	/**
	 * Empty Handler subclass, built anonymously in showMarketSelection to hold back a selection
	 * result. Its no-argument constructor binds it to the looper of the thread that creates it.
	 */
	static class ShowPaymentHandler extends Handler { }

	/**
	 * Set only when a selection result arrives while paused. onResume sends it message 0, and it
	 * clears itself after posting the result.
	 */
	ShowPaymentHandler showPaymentHandler = null;
	/**
	 * Taken from the server's market response. When it is empty and a market is already chosen,
	 * showMarketSelection answers at once instead of starting the activity.
	 */
	String marketSelectUrl = null;
	/**
	 * Set by onPause and cleared by onResume. It decides whether a selection result is delivered
	 * now or held until the next resume.
	 */
	boolean isPause = false;
	/**
	 * Public and replaced on every showMarketSelection call, so only the most recent caller's
	 * listener can be reached through it.
	 */
	public IAP.IAPMarketInfoListener internalOnShowPaymentListener = null;

	private IAPImpl(Context context) {
		Logger.v("[HiveIAP] create HiveIAP");
		this.context = context;

		// Fills a placeholder for every IAPType before any server data arrives.
		for (IAP.IAPType type : IAP.IAPType.values()) {
			markets.put(type.getValue(), NotSupportMarket.getInstance());
		}
	}

	/**
	 * The context comes from Configuration only on the first call. Later calls return the same
	 * instance and do not look at the context.
	 */
	public static IAPImpl getInstance() {
		Logger.v("[HiveIAP] getInstance");
		if (mHiveIAP == null) {
			synchronized (IAPImpl.class) {
				if (mHiveIAP == null)
					mHiveIAP = new IAPImpl(Configuration.getContext());
			}
		}
		return mHiveIAP;
	}

	/**
	 * With a null listener it returns without any callback. Without auth initialization it posts
	 * -7. Otherwise it requests the market list and reports once every listed market has answered.
	 * Every failure clears isInitialized and posts -5, -7 or the server's own result on the main
	 * thread.
	 */
	@Override
	public void initialize(final IAP.IAPMarketInfoListener listener) {
		Logger.v("[HiveIAP] initialize");

		// Main-looper handler, so the listener runs on the UI thread even though the network
		// callback may arrive on another thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		if (listener == null) {
			Logger.e("[HiveIAP] OnMarketListener is null");
			return;
		}
		else if (!AuthImpl.getInstance().getIsInitialize()) {
			isInitialized = false;
			handler.post(new Runnable() {
				@Override
				public void run() {
					Logger.e("[HiveIAP] initialize : need auth initialize");
					listener.onIAPMarketInfo(new ResultAPI(-7, "[HiveIAP] initialize : need auth initialize"), null);
				}
			});
			return;
		}

		IAPNetwork.getInstance().market(new IAPNetwork.OnRequestNetworkTaskListener() {
			@Override
			public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd, final IAPNetwork.Response response) {
				Logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET: " + response);

				if (response == null) {
					isInitialized = false;
					handler.post(new Runnable() {
						@Override
						public void run() {
							Logger.w("[HiveIAP] onMarketListener: initialize response error");
							listener.onIAPMarketInfo(new ResultAPI(-5, "[HiveIAP] initialize response error"), null);
						}
					});
				}
				else if (response.isSuccess()) {
					if (response instanceof IAPNetwork.ResponseMarket) {
						final IAPNetwork.ResponseMarket responseMarket = (IAPNetwork.ResponseMarket) response;

						// A single listed market is chosen directly, and the saved property is not
						// read.
						if (responseMarket.mMarket_list.length == 1) {
							Logger.i("[HiveIAP] Market list length: 1");
							selectedMarket = responseMarket.mMarket_list[0].iapType.getValue();
						} 
						else {

							// Properties are loaded lazily before the first read.
							if (!Property.getInstance().isLoaded())
								Property.getInstance().loadProperties(context);
							String propertyMarket = Property.getInstance().getValue("iap.selected_market");
							// A missing or non-numeric property leaves 0, the "no market" value.
							int propertyMarketId = 0;
							if (!TextUtils.isEmpty(propertyMarket)) {
								try {
									propertyMarketId = Integer.parseInt(propertyMarket);
								} 
								catch (NumberFormatException e) { }
							}

							// Ends with the property id if any listed market has it, otherwise 0.
							// Example: listed values 2 and 4 with property "4": the first pass
							// sets 0 and the second matches and keeps 4. With property "3" both
							// passes set 0.
							for (int i = 0; i < responseMarket.mMarket_list.length; i++) {
								if (responseMarket.mMarket_list[i].iapType.getValue() == propertyMarketId) {
									selectedMarket = propertyMarketId;
									Logger.d("[HiveIAP] match with selected market property."); 
									break;
								} 
								else {
									selectedMarket = 0;
								}
							}
							if (selectedMarket == 0)
								Logger.d("[HiveIAP] mismatch between response market ids and selected market property.");
						}

						Logger.i("[HiveIAP] selectedMarket: " + selectedMarket);
						marketSelectUrl = responseMarket.mMarketSelectUrl;
						Logger.i("[HiveIAP] marketSelectUrl: " + marketSelectUrl);

						// Shared by every market's initialize. It counts answers and keeps the
						// first type of each success. It is synchronized so the counter and the
						// list change under one lock when answers arrive at the same time. A
						// successful answer must carry a non-empty list, because get(0) is read
						// from it.
						IAP.IAPMarketInfoListener innerMarketListener = new IAP.IAPMarketInfoListener() {
							ArrayList<IAP.IAPType> marketIds = new ArrayList<IAP.IAPType>();
							int initializedMarketCount = 0;

							@Override
							public synchronized void onIAPMarketInfo(ResultAPI result, List<IAP.IAPType> marketId) {
								Logger.i("[HiveIAP] onMarketListener: " + result + ", market: " + marketId);
								initializedMarketCount++;
								if (result.isSuccess())
									marketIds.add(marketId.get(0));

								// The final result goes out only when the count equals the number
								// of listed markets. A market that never answers therefore holds
								// back the result for good.
								if (initializedMarketCount == responseMarket.mMarket_list.length) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											List<IAP.IAPType> successMarketIds = new ArrayList<IAP.IAPType>(marketIds.size());

											// Example: three markets with two successes gives the
											// default branch, a success list of two, and
											// selectedMarket as chosen earlier. One success gives
											// case 1.
											switch (marketIds.size()) {
											case 0: {
												isInitialized = false;
												Logger.d("[HiveIAP] onMarketListener: initialize response: market initialize error");
												listener.onIAPMarketInfo(new ResultAPI(-5, "[HiveIAP] ResponseMarket market initialize error"), null);
											}
											break;
											case 1: {
												// The only working market overrides whatever the
												// list or the property chose.
												selectedMarket = marketIds.get(0).getValue();
												successMarketIds.add(0, marketIds.get(0));
												isInitialized = true;
												Logger.d("[HiveIAP] onMarketListener: initialize response: success, market: " + selectedMarket);
												listener.onIAPMarketInfo(new ResultAPI(0, "success"), successMarketIds);
											}
											break;
											default: {
												// Copies the successes in the order they arrived.
												// selectedMarket is not changed here and may still
												// be 0, which later makes getShopInfo open the
												// selection.
												int i = 0;
												for (IAP.IAPType id : marketIds)
													successMarketIds.add(i++, id);
												isInitialized = true;
												Logger.d("[HiveIAP] onMarketListener: initialize response: success");
												listener.onIAPMarketInfo(new ResultAPI(0, "success"), successMarketIds);
											}
											break;
											}
										}
									});
								}
							}
						};

						// Each entry replaces its placeholder in markets before its initialize
						// runs, so a fast answer already finds the store in place.
						for (IAPMarket market : responseMarket.mMarket_list) {
							Logger.i("[HiveIAP] Market: " + market);
							switch(market.iapType) {
							case GOOGLE_PLAYSTORE:
								PlayStore playStore = PlayStore.getInstance(context, market);
								markets.put(IAP.IAPType.GOOGLE_PLAYSTORE.getValue(), playStore);
								playStore.initialize(innerMarketListener);
								break;
							case HIVE_LEBI:
								LebiStore lebiStore = LebiStore.getInstance(context, market);
								markets.put(IAP.IAPType.HIVE_LEBI.getValue(), lebiStore);
								lebiStore.initialize(innerMarketListener);
								break;
							case ONESTORE:
								OneStore oneStore = OneStore.getInstance(context, market);
								markets.put(IAP.IAPType.ONESTORE.getValue(), oneStore);
								oneStore.initialize(innerMarketListener);
								break;
							// An unsupported type still answers the shared listener, with a -2
							// failure, so the count can reach the list length.
							default:
								markets.put(market.iapType.getValue(), NotSupportMarket.getInstance());
								List<IAP.IAPType> successMarketIds = new ArrayList<IAP.IAPType>();
								successMarketIds.add(market.iapType);
								innerMarketListener.onIAPMarketInfo(new ResultAPI(-2, "[HiveIAP] initialize not supported market"), successMarketIds);
								break;
							}
						}
					}
					else {
						isInitialized = false;
						handler.post(new Runnable() {
							@Override
							public void run() {
								Logger.w("[HiveIAP] onMarketListener: ResponseMarket instance error");
								listener.onIAPMarketInfo(new ResultAPI(-5, "[HiveIAP] ResponseMarket instance error"), null);
							}
						});
					}
				}
				else {
					// A server-side failure passes the server's own ResultAPI to the caller.
					isInitialized = false;
					handler.post(new Runnable() {
						@Override
						public void run() {
							Logger.w("[HiveIAP] onMarketListener: ResponseMarket instance error " + response.mResult);
							listener.onIAPMarketInfo(response.mResult, null);
						}
					});
				}
			}
		});
	}

	/**
	 * Checks the listener, initialization, login and a non-empty locationCode. If no market is
	 * chosen it runs showMarketSelection first and then fetches the shop from the market that was
	 * chosen.
	 */
	@Override
	public void getShopInfo(final String locationCode, final IAP.IAPShopInfoListener listener) {
		Logger.v("[HiveIAP] shopInfo locationCode: " + locationCode);

		final Handler handler = new Handler(Looper.getMainLooper());
		final ResultAPI checkParamResult = checkParams("shopInfo", listener);

		if (checkParamResult.isFailure()) {
			// checkParams also fails on a null listener, and then there is no one to notify.
			if (listener != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onIAPShopInfo(checkParamResult, null, 0);
					}
				});
			}
			return;
		}
		else if (TextUtils.isEmpty(locationCode)) {
			Logger.e("[HiveIAP] shopInfo locationCode is empty");
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onIAPShopInfo(new ResultAPI(-1, "[HiveIAP] shopInfo need locationCode"), null, 0);
				}
			});
			return;
		}

		if (selectedMarket == 0) {
			Logger.v("[HiveIAP] no selected market");
			showMarketSelection(new IAP.IAPMarketInfoListener() {
				@Override
				public void onIAPMarketInfo(final ResultAPI result, final List<IAP.IAPType> iapTypeList) {
					if (result.isSuccess()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Reads selectedMarket when this runs. The internal selection
								// listener sets it before passing on success, and the auto-select
								// path answers only when it is already non-zero.
								markets.get(selectedMarket).getShopInfo(locationCode, listener);
							}
						});
					}
					else {
						Logger.e("[HiveIAP] shopInfo showPayment failed");
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onIAPShopInfo(result, null, 0);
							}
						});
					}
				}
			});
		} 
		else {
			// Called directly, with no hop to the main thread.
			markets.get(selectedMarket).getShopInfo(locationCode, listener);
		}
	}

	/**
	 * Synchronized with restore on this instance. Order: parameter checks, then a lookup of pid in
	 * the held shop by gamePid, then a server purchase check with pid, price and currency, then a
	 * refusal if a pending transaction is recorded, and only then the market purchase.
	 */
	@Override
	public synchronized void purchase(final String pid, final IAP.IAPPurchaseListener listener) {
		Logger.v("[HiveIAP] purchase pid: " + pid);

		final ResultAPI checkParamResult = checkParams("purchase", listener);
		if (checkParamResult.isFailure()) {
			if (listener != null) {
				onPurchaseFinish(checkParamResult, null, listener);
			}
			return;
		} 
		else if (TextUtils.isEmpty(pid)) {
			Logger.e("[HiveIAP] purchase pid is empty");
			onPurchaseFinish(new ResultAPI(-1, "[HiveIAP] purchase need pid"), null, listener);
			return;
		} 
		else if (selectedMarket == 0) {
			Logger.w("[HiveIAP] purchase no selected market");
			onPurchaseFinish(new ResultAPI(-8, "[HiveIAP] purchase need initialize, shop or showPayment API"), null, listener);
			return;
		}

		// A null shop means this market holds no shop info, and the call ends with -8.
		IAP.IAPShop selectedMarketShop = markets.get(selectedMarket).getShop();

		if (selectedMarketShop != null) {
			IAP.IAPProduct gameProduct = null;

			for (IAP.IAPProduct product : selectedMarketShop.productList) {
				if (TextUtils.equals(pid, product.gamePid)) {
					gameProduct = product;
					break;
				}
			}

			if (gameProduct == null) {
				Logger.e("[HiveIAP] purchase check error: need shop info for pid: "	+ pid);
				onPurchaseFinish(new ResultAPI(-1, "[HiveIAP] purchase check error: need shop info for pid: " + pid), null, listener);
				return;
			}

			JSONObject jsonPurchaseCheckData = new JSONObject();
			try {
				jsonPurchaseCheckData.put("pid", pid);
				jsonPurchaseCheckData.put("price", gameProduct.price);
				jsonPurchaseCheckData.put("currency", gameProduct.currency);
			} 
			catch (JSONException e) {
				Logger.e("[HiveIAP] purchase pid error");
				onPurchaseFinish(new ResultAPI(-1, "[HiveIAP] purchase pid error: " + pid), null, listener);
				return;
			}

			// The outcome of the server check decides whether the market purchase runs at all.
			IAPNetwork.getInstance().purchaseCheck(jsonPurchaseCheckData, new IAPNetwork.OnRequestNetworkTaskListener() {
				@Override
				public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd, IAPNetwork.Response response) {
					Logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PURCHASE_CHECK: " + response);

					if (response == null) {
						onPurchaseFinish(new ResultAPI(-5, "[HiveIAP] purchase state response error"), null, listener);
					} 
					else if (response.isSuccess()) {
						if (response instanceof IAPNetwork.ResponsePurchaseCheck) {
							IAPNetwork.ResponsePurchaseCheck responsePurchaseCheck = (IAPNetwork.ResponsePurchaseCheck) response;							
							
							Logger.d("[HiveIAP] purchase REQUEST_PURCHASE_CHECK was successful. " + responsePurchaseCheck.mResult);
							
							if (!Property.getInstance().isLoaded())
								Property.getInstance().loadProperties(context);
							String savedMarketIdProperty = Property.getInstance().getValue("iap.purchase_transaction");
							// An empty value or "purchase_transaction_none" means nothing is
							// pending. Any other value ends the purchase with -10 so the caller
							// restores first.
							if (!TextUtils.isEmpty(savedMarketIdProperty) && !TextUtils.equals(savedMarketIdProperty, "purchase_transaction_none")) {

								Logger.i("[HiveIAP] purchase transaction market id: " + savedMarketIdProperty);

								onPurchaseFinish(
										new ResultAPI(-10,
												"[HiveIAP] purchase need restore, market id: " + savedMarketIdProperty), null, listener);
								return;
							}
							
							// Looks up selectedMarket again at callback time.
							markets.get(selectedMarket).purchase(pid, listener);
						} else {
							Logger.w("[HiveIAP] REQUEST_PURCHASE_CHECK ResponsePurchaseCheck instance error");
							onPurchaseFinish(
									new ResultAPI(-5,
											"[HiveIAP] ResponsePurchaseCheck instance error"), null, listener);
						}
					} 
					else {
						Logger.w("[HiveIAP] REQUEST_PURCHASE_CHECK error: " + response.mResult);
						onPurchaseFinish(response.mResult, null, listener);
					}
				}
			});
		}
		else {
			Logger.w("[HiveIAP] purchase check error: need shop info (no." + selectedMarket + " market)");
			onPurchaseFinish(new ResultAPI(-8, "[HiveIAP] purchase check error: need shop info (no." + selectedMarket + " market)"), null, listener);
		}
	}

	/**
	 * Prefers the market named in the saved transaction property over the selected one. Example:
	 * property "4" restores through markets.get(4). A non-numeric value parses to 0 and ends with
	 * -8.
	 */
	@Override
	public synchronized void restore(IAP.IAPRestoreListener listener) {
		Logger.v("[HiveIAP] restore");

		final ResultAPI checkResult = checkParams("restore", listener);
		if (checkResult.isFailure()) {
			if (listener != null) {
				onRestoreFinish(checkResult, null, listener);
			}
			return;
		}
		else if (selectedMarket == 0) {
			Logger.w("[HiveIAP] purchase no selected market");
			onRestoreFinish(new ResultAPI(-8, "[HiveIAP] restore need initialize, shop or showPayment API"), null, listener);
			return;
		}

		if (!Property.getInstance().isLoaded())
			Property.getInstance().loadProperties(context);
		String savedMarketIdProperty = Property.getInstance().getValue("iap.purchase_transaction");
		if (!TextUtils.isEmpty(savedMarketIdProperty) && !TextUtils.equals(savedMarketIdProperty, "purchase_transaction_none")) {

			Logger.i("[HiveIAP] restore transaction market id: " + savedMarketIdProperty);

			int savedMarketId = 0;
			try {
				savedMarketId = Integer.parseInt(savedMarketIdProperty);
			} 
			catch (NumberFormatException e) { }

			if (savedMarketId != 0) 
				markets.get(savedMarketId).restore(listener);
			else {
				Logger.w("[HiveIAP] restore not supported market id: " + savedMarketIdProperty);
				onRestoreFinish(new ResultAPI(-8, "[HiveIAP] restore not supported market id: " + savedMarketIdProperty), null, listener);
			}
		} 
		else {
			Logger.i("[HiveIAP] restore no saved transaction market id. selected market: " + selectedMarket);
			// With nothing pending, the restore goes to the selected market.
			markets.get(selectedMarket).restore(listener);
		}
	}

	/**
	 * Unlike getShopInfo, every result here reaches the listener directly on the caller's thread.
	 */
	@Override
	public void getBadgeInfo(String locationCode, IAP.IAPBadgeInfoListener listener)  {
		Logger.v("[HiveIAP] badge locationCode: " + locationCode);

		final ResultAPI checkResult = checkParams("badge", listener);
		if (checkResult.isFailure()) {
			if (listener != null)
				listener.onIAPBadge(checkResult, null);
			return;
		} 
		else if (TextUtils.isEmpty(locationCode)) {
			Logger.e("[HiveIAP] badge locationCode is empty");
			listener.onIAPBadge(new ResultAPI(-1, "[HiveIAP] badge need locationCode"), null);
			return;
		} 
		else if (selectedMarket == 0) {
			Logger.w("[HiveIAP] badge no selected market");
			listener.onIAPBadge(new ResultAPI(-8, "[HiveIAP] badge need initialize, shop or showPayment API"), null);
			return;
		}

		markets.get(selectedMarket).getBadgeInfo(locationCode, listener);
	}

	/**
	 * Needs a non-null listener and initialization. A chosen market with no selection URL is
	 * returned at once. Otherwise it sends the languages as a JSON body to IAPActivity, and the
	 * choice comes back through internalOnShowPaymentListener.
	 */
	@Override 
	public void showMarketSelection(final IAP.IAPMarketInfoListener listener) {
		Logger.v("[HiveIAP] showMarketSelection");

		if (listener == null) {
			Logger.e("[HiveIAP] showMarketSelection listener is null");
			return;
		}
		else if (!isInitialized()) {
			Logger.e("[HiveIAP] showMarketSelection need initialize");
			listener.onIAPMarketInfo(new ResultAPI(-7, "[HiveIAP] showPayment need initialize"), null);
			return;
		}

		if (selectedMarket != 0 && TextUtils.isEmpty(marketSelectUrl)) {
			Logger.i("[HiveIAP] showPayment auto selected: " + selectedMarket);
			List<IAP.IAPType> integerArray = new ArrayList<IAP.IAPType>();
			// marketIdToIAPType gives null for ids outside 1 to 4, and the list then holds a null
			// entry.
			integerArray.add(IAPMarket.marketIdToIAPType(selectedMarket));
			listener.onIAPMarketInfo(new ResultAPI(0, "success"), integerArray);
			return;
		}

		String gameLanguage = ConfigurationImpl.getInstance().getHiveLanguage();
		String phoneLanguage = Android.getLanguage();

		JSONObject paramsObj = new JSONObject();
		try {				
			// Missing languages are sent as empty strings, so both keys are always in the body.
			if (TextUtils.isEmpty(gameLanguage))
				gameLanguage = "";
			paramsObj.put("game_language", gameLanguage);

			if (TextUtils.isEmpty(phoneLanguage))
				phoneLanguage = "";
			paramsObj.put("language", phoneLanguage);
		} 
		catch (JSONException e) {
			Logger.w("[HiveIAP] showPayment create param failed, json exception. : " + e.toString());
		}

		final String body = paramsObj.toString();
		final Handler handler = new Handler(Looper.getMainLooper());

		// On success the first listed type becomes selectedMarket and is saved under
		// "iap.selected_market". A later initialize with several markets reads that key back. It
		// is written out explicitly only when autosave is off.
		internalOnShowPaymentListener = new IAP.IAPMarketInfoListener() {
			@Override
			public void onIAPMarketInfo(final ResultAPI result, final List<IAP.IAPType> marketIds) {
				Logger.i("[HiveIAP] showMarketSelection internal onMarketListener: " + result);
				
				if (result.isSuccess()) {
					selectedMarket = marketIds.get(0).getValue();
					if (!Property.getInstance().isLoaded())
						Property.getInstance().loadProperties(Configuration.getContext());
					Property.getInstance().setValue("iap.selected_market", String.valueOf(selectedMarket));
					if (!Property.getInstance().isAutosave()) 
						Property.getInstance().writeProperties(Configuration.getContext());
					Logger.i("[HiveIAP] showMarketSelection selectedMarket: " + selectedMarket);
				}

				// While paused, the result is captured in showPaymentHandler and not delivered.
				// The next initialized onResume sends message 0 to release it.
				if (isPause) {
					// deliver the result once the app resumes
					showPaymentHandler = new ShowPaymentHandler() {
						@Override
						public void handleMessage(Message msg) {
							if (msg.what == 0) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										listener.onIAPMarketInfo(result, marketIds);
									}
								});

								// Cleared so a later resume does not deliver the same result
								// twice.
								showPaymentHandler = null;
							}
							super.handleMessage(msg);
						}
					};
				} 
				else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onIAPMarketInfo(result, marketIds);
						}
					});
				}
			}
		};

		Intent paymentActivityIntent = new Intent(context, IAPActivity.class);
		// Android requires this flag when an activity is started from a context that is not an
		// Activity, which the stored Context may be.
		paymentActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		paymentActivityIntent.setAction(IAPConstants.Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION.getValue());		
		paymentActivityIntent.putExtra("market_select_url", marketSelectUrl);
		paymentActivityIntent.putExtra("market_select_body_data", body);

		context.startActivity(paymentActivityIntent);
	}

	/**
	 * Same checks as the other calls. Failures and the delegated result reach the listener on the
	 * caller's thread, with a balance of 0 on failure.
	 */
	@Override
	public void getBalanceInfo(IAP.IAPBalanceInfoListener listener) {
		Logger.v("[HiveIAP] getBalanceInfo");

		final ResultAPI checkResult  = checkParams("balance", listener);
		if (checkResult.isFailure()) {
			if (listener != null)
				listener.onIAPBalance(checkResult, 0);
			return;
		} 
		else if (selectedMarket == 0) {
			Logger.w("[HiveIAP] balance no selected market");
			listener.onIAPBalance(new ResultAPI(-8, "[HiveIAP] badge need initialize, shop or showPayment API"), 0);
			return;
		}

		markets.get(selectedMarket).getBalanceInfo(listener);
	}

	/**
	 * Same checks and delivery as getBalanceInfo, but it delegates to the market's showCharge.
	 */
	@Override
	public void showCharge(IAP.IAPBalanceInfoListener listener) {
		Logger.v("[HiveIAP] showCharge");

		final ResultAPI checkResult = checkParams("showCharge", listener);
		if (checkResult.isFailure()) {
			if (listener != null)
				listener.onIAPBalance(checkResult, 0);
			return;
		}
		else if (selectedMarket == 0) {
			Logger.w("[HiveIAP] showCharge no selected market");
			listener.onIAPBalance(new ResultAPI(-8, "[HiveIAP] showCharge need initialize, shop or showPayment API"), 0);
			return;
		}

		markets.get(selectedMarket).showCharge(listener);
	}

	/**
	 * Sends one revenue event per non-null product. The market pid is matched against the marketPid
	 * of the selected shop's products. A missing shop or an unmatched pid stops the whole batch,
	 * not just that product.
	 */
	private void sendIapAnalyticsLog(MarketProduct... marketProducts) {
		for (MarketProduct marketProduct : marketProducts) {
			if (marketProduct == null)
				continue;

			// The shop is read again for each product, though selectedMarket does not change
			// inside the loop.
			IAP.IAPShop selectedMarketShop = markets.get(selectedMarket).getShop();

			if (selectedMarketShop == null) {
				Logger.w("[HiveIAP] purchase check error: need shop info (no." + selectedMarket + " market)");
				return;
			}

			String marketPid = marketProduct.getMarketPid();
			String gamePid = null;
			
			for (IAP.IAPProduct gameProduct : selectedMarketShop.productList) {
				if (TextUtils.equals(marketPid, gameProduct.marketPid)) {
					gamePid = gameProduct.gamePid;
					break;
				}
			}
			
			if(gamePid == null) {
				Logger.e("[HiveIAP] Not found game pid for market pid:" + marketPid);
				return;
			}
			
			AnalyticsImpl.AnalyticsRevenue analyticsRevenue = new AnalyticsImpl.AnalyticsRevenue();

			// The price is scaled to millionths and truncated by the cast. Example: 2.5 becomes
			// 2500000.
			analyticsRevenue.amountMicros = (long) (marketProduct.getMarketPrice() * 1000000);
			analyticsRevenue.currency = marketProduct.getMarketCurrency();
			analyticsRevenue.description = marketProduct.getMarketDescription();
			// "%,f" uses the default locale's grouping and six decimals. Example: 1234.5 becomes
			// "1,234.500000" in an English locale.
			analyticsRevenue.price = String.format("%,f", marketProduct.getMarketPrice());
			// Currency and price joined by one space.
			analyticsRevenue.formattedString = String.format("%s %s", analyticsRevenue.currency, analyticsRevenue.price);
			analyticsRevenue.itemCount = 1;
			analyticsRevenue.pid = gamePid;
			analyticsRevenue.title = marketProduct.getMarketTitle();
			
			AnalyticsImpl.getInstance().sendRevenueEvent(analyticsRevenue);
		}

	}

	/**
	 * Overload without a network response, so no dialog is ever shown.
	 */
	public void onPurchaseFinish(final ResultAPI result, MarketProduct marketProduct, final IAP.IAPPurchaseListener listener) {
		onPurchaseFinish(result, marketProduct, null, listener);
	}

	/**
	 * Analytics is sent only for a success with a product. The listener is always reached on the
	 * main thread. When the response asks for a dialog, the listener runs only after the dialog is
	 * dismissed. A null listener is tolerated at each point.
	 */
	public void onPurchaseFinish(final ResultAPI result, MarketProduct marketProduct,
			final IAPNetwork.Response response, final IAP.IAPPurchaseListener listener) {
		if (result.isSuccess() && marketProduct != null) {
			sendIapAnalyticsLog(marketProduct);
		}

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (response != null) {
					if (response.isShowDialog) {
						IAPDialog iapDialog = new IAPDialog(context, response, new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								if (listener != null)
									listener.onIAPPurchase(result);
							}
						});
						iapDialog.show();
					}
					else {
						if (listener != null)
							listener.onIAPPurchase(result);
					}
				} 
				else {
					if (listener != null)
						listener.onIAPPurchase(result);
				}
			}
		});
	}

	/**
	 * Sends analytics for every product of a successful restore, then posts the result to the main
	 * thread.
	 */
	public void onRestoreFinish(ResultAPI result,
			MarketProduct[] marketProductList, IAP.IAPRestoreListener listener) {
		if (result.isSuccess() && marketProductList != null) {
			sendIapAnalyticsLog(marketProductList);
		}

		Handler handler = new Handler(Looper.getMainLooper());
		// Copied into finals so the anonymous Runnable can capture the parameters, which are not
		// final.
		final ResultAPI showResult = result;
		final IAP.IAPRestoreListener showListener = listener;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (showListener != null)
					showListener.onIAPRestore(showResult);
			}
		});
	}

	/**
	 * super runs first here, while onPause calls it last. Markets resume, and any held selection
	 * result is released, only when initialized. Otherwise the held result stays until a later
	 * resume.
	 */
	@Override
	public void onResume(final Activity activity) {
		super.onResume(activity);
		Logger.v("[HiveIAP] resume");
		isPause = false;

		if (isInitialized()) {
			for (int i = 0; i < markets.size(); i++) {
				BaseMarketAPI market = markets.valueAt(i);
				if (market != null)
					market.onResume(activity);
			}
			if (showPaymentHandler != null)
				showPaymentHandler.sendEmptyMessage(0);
		}
		else 
			Logger.w("[HiveIAP] resume, not initialized");
	}

	/**
	 * isPause is set before anything else, so a selection result arriving during the rest of this
	 * call is already held back.
	 */
	@Override
	public void onPause(final Activity activity) {
		Logger.v("[HiveIAP] pause");
		isPause = true;

		if (isInitialized()) {
			for (int i = 0; i < markets.size(); i++) {
				BaseMarketAPI market = markets.valueAt(i);
				if (market != null)
					market.onPause(activity);
			}
		}
		else 
			Logger.w("[HiveIAP] pause, not initialized");
		super.onPause(activity);	
	}

	/**
	 * Destroys every stored market whether or not initialized, then resets selectedMarket and
	 * isInitialized. The market entries stay in the array.
	 */
	@Override
	public void onDestroy(final Activity activity) {
		Logger.v("[HiveIAP] destroy");
		for (int i = 0; i < markets.size(); i++) {
			BaseMarketAPI market = markets.valueAt(i);
			if (market != null)
				market.onDestroy(activity);
		}
		selectedMarket = 0;
		isInitialized = false;

		super.onDestroy(activity);
	}

	public static int getSelectedMarket() {
		return selectedMarket;
	}

	/**
	 * Checks in order: null listener gives -1, not initialized gives -7, no account gives -9, and
	 * a missing or uninitialized selected market gives -7. With no market chosen the last check is
	 * skipped, and callers handle 0 themselves.
	 */
	private ResultAPI checkParams(String apiName, Object listener) {
		Logger.i("[HiveIAP] checkParams: " + apiName);
		if (listener == null) {
			Logger.e("[HiveIAP] " + apiName + " listener is null");
			return new ResultAPI(-1, "[HiveIAP] " + apiName + " listener is null");
		} 
		else if (!isInitialized()) {
			Logger.e("[HiveIAP] " + apiName + " need initialize");
			return new ResultAPI(-7,
					"[HiveIAP] " + apiName + " need initialize");
		} 
		else if (AuthImpl.getInstance().getAccount() == null) {
			Logger.e("[HiveIAP] " + apiName + " need login");
			return new ResultAPI(-9, "[HiveIAP] " + apiName + " need login");
		}	
		
		if (selectedMarket != 0) {
			BaseMarketAPI market = markets.get(selectedMarket);
			if (market == null || !market.isInitialized()) {
				Logger.e("[HiveIAP] " + apiName + " need market initialize");
				return new ResultAPI(-7, "[HiveIAP] " + apiName + " need initialize");
			}
		}
		
		return new ResultAPI(0, "[HiveIAP] success");
	}

	/**
	 * One market entry from the server list, with its raw JSON kept in originalJson.
	 */
	public static class IAPMarket {
		public IAP.IAPType iapType;
		public String marketAppId;
		public List<String> marketPidList;
		public String originalJson;

		public IAPMarket() {
		}

		public IAPMarket(IAP.IAPType iapType, String marketAppId, List<String> marketPidList, String originalJson) {
			this.iapType = iapType;
			this.marketAppId = marketAppId;
			this.marketPidList = marketPidList;
			this.originalJson = originalJson;
		}

		/**
		 * Needs non-empty JSON with market_id from 1 to 4 and a market_pid_list array.
		 * market_app_id is optional and becomes "" when absent. Example:
		 * {"market_id":2,"market_pid_list":["a"]} gives GOOGLE_PLAYSTORE.
		 */
		public IAPMarket(String jsonMarketInfo) throws JSONException {
			if (TextUtils.isEmpty(jsonMarketInfo)) {
				throw new JSONException("jsonMarketInfo is null");
			}
			this.originalJson = jsonMarketInfo;
			JSONObject jsonObject = new JSONObject(originalJson);
			int marketId = jsonObject.getInt("market_id");
			this.iapType = IAPMarket.marketIdToIAPType(marketId);
			if (this.iapType == null) {
				throw new JSONException("jsonMarketInfo - market_id is not IAPType");
			}
			this.marketAppId = jsonObject.optString("market_app_id");
			JSONArray pidArray = jsonObject.optJSONArray("market_pid_list");
			this.marketPidList = createMarketPidList(pidArray);
		}

		/**
		 * A missing array is rejected with JSONException rather than giving an empty list.
		 */
		List<String> createMarketPidList(JSONArray jsonArray) throws JSONException {
			if (jsonArray == null) {
				throw new JSONException("Invalid market pid list");
			}

			List<String> list = new ArrayList<String>(jsonArray.length());
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(new String(jsonArray.getString(i)));
			}
			return list;
		}

		/**
		 * Any JSONException is swallowed, so the object holds whatever was added before the
		 * failure.
		 */
		public JSONObject toJson() {
			JSONObject resJsonObject = new JSONObject();
			try {
				resJsonObject.put("marketId", iapType);
				resJsonObject.put("marketAppId", marketAppId);
				resJsonObject.put("marketPidList", marketPidList);
				resJsonObject.put("originalJson", originalJson);
			} catch (JSONException e) {
			}
			return resJsonObject;
		}

		/**
		 * Maps ids 1 to 4 to types and returns null for any other id. The JSON constructor turns
		 * that null into a JSONException.
		 */
		public static IAP.IAPType marketIdToIAPType(int marketId) {
			IAP.IAPType res = null;
			switch (marketId) {
				case 1 : res = IAP.IAPType.APPLE_APPSTORE; break;
				case 2 : res = IAP.IAPType.GOOGLE_PLAYSTORE; break;
				case 3 : res = IAP.IAPType.HIVE_LEBI; break;
				case 4 : res = IAP.IAPType.ONESTORE; break;
			}
			return res;
		}

		/**
		 * Adds a label and a trailing newline to the toJson text.
		 */
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("IAPMarket ");
			sb.append(this.toJson().toString());
			sb.append("\n");
			return sb.toString();
		}
	}

}

/*
 * Connects the SDK's in-app purchase layer to the Play Store billing service through
 * PlayStoreHelper, as one shared instance. initialize registers a purchases-updated receiver, runs
 * billing setup on the main thread and queries product details into playStoreProducts, which
 * getShopInfo, purchase and restore then read. purchase builds a JSON payload and launches
 * IAPActivity, and the listener exposed by getOnPurchaseFinishedListener routes the outcome to
 * finishPurchaseTransaction, which sends the receipt to the server, consumes the purchase and
 * reports through IAPImpl. restore verifies owned purchases with the server on a worker thread,
 * then consumes those that pass. isPurchasing keeps purchase and restore from overlapping, and
 * isPause defers callbacks until onResume.
 */
package com.galvivo.impl.iap.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.galvivo.Auth;
import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.AuthImpl;
import com.galvivo.impl.IAPImpl;
import com.galvivo.impl.iap.BaseMarketAPI;
import com.galvivo.impl.iap.IAPActivity;
import com.galvivo.impl.iap.IAPConstants;
import com.galvivo.impl.iap.IAPNetwork;
import com.galvivo.impl.iap.MarketProduct;
import com.galvivo.userengagement.UserEngagement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends BaseMarketAPI {
	/**
	 * JSON keys of the developer payload that purchase builds and hands to IAPActivity.
	 */
	protected final static String JSONTOKEN_PID = "pid",
								  JSONTOKEN_MARKET_CURRENCY = "market_currency",
								  JSONTOKEN_MARKET_PRICE = "market_price",
								  JSONTOKEN_GAME_CURRENCY = "game_currency",
								  JSONTOKEN_GAME_PRICE = "game_price",
								  JSONTOKEN_VID = "vid",
								  JSONTOKEN_UID = "uid";
    
    /**
     * Shared instance, created by the first call to the two-argument getInstance; later calls
     * return the same object and ignore their context and market arguments.
     */
    private static PlayStore mPlayStore = null;
    
    /**
     * Private so instances come only from getInstance; context and market are not declared here,
     * so they are base-class fields that later methods read.
     */
    private PlayStore(Context context, IAPImpl.IAPMarket market) {
    	Logger.v("[HiveIAP] create PlayStore");
    	this.context = context;
        this.market = market;
    }
    
    public static PlayStore getInstance(Context context, IAPImpl.IAPMarket market) {
    	Logger.v("[HiveIAP] PlayStore getInstance");
        if(mPlayStore == null)
        	mPlayStore = new PlayStore(context, market);
        return mPlayStore;
    }
    /**
     * Returns the shared instance, or null if the two-argument getInstance has not run yet.
     */
    protected static PlayStore getInstance() {
    	Logger.v("[HiveIAP] PlayStore getProtectedInstance");
		return mPlayStore;
	}
    
    
    /**
     * Created in initialize, then disposed and set to null in onDestroy; the setup callback checks
     * for null so a disposed helper is never queried.
     */
    PlayStoreHelper mHelper = null;
    PlayStoreBroadcastReceiver mBroadcastReceiver = null;
    public PlayStoreHelper getGooglePlayHelper() { return mHelper; }
    /**
     * Holds one entry per configured market pid, in the same order as market.marketPidList, and
     * stays null until the first successful inventory query; shop info, purchase and restore all
     * look products up here.
     */
    PlayStoreProduct[] playStoreProducts;
    
    
    @Override
    public void initialize(final IAP.IAPMarketInfoListener listener) {
        Logger.v("[HiveIAP] PlayStore initialize");
        
        mHelper = new PlayStoreHelper(context);
        
        final List<IAP.IAPType> iapTypeList = new ArrayList<IAP.IAPType>();
        iapTypeList.add(IAP.IAPType.GOOGLE_PLAYSTORE);
        
        // An absent market or an empty pid list fails with -5 before any receiver is registered or
        // any setup starts, leaving isInitialized false.
        if(market == null || market.marketPidList.size() <= 0) {
        	Logger.e("[HiveIAP] PlayStore pids is nothing.");
        	isInitialized = false;
        	listener.onIAPMarketInfo(new ResultAPI(-5, "[HiveIAP] PlayStore pids is nothing"), iapTypeList);
        	return;
        }
        for(String pid : market.marketPidList)
        	Logger.i("[HiveIAP] PlayStore pid : " + pid);
        
        // Runs when the inventory query ends and is the only place that sets isInitialized to
        // true, so a caller sees code 0 only after playStoreProducts has been rebuilt.
        final PlayStoreHelper.QueryInventoryFinishedListener mGotInventoryForItemListListener = new PlayStoreHelper.QueryInventoryFinishedListener() {
    		@Override 
    		public void onQueryInventoryFinished(PlayStoreResult result, PlayStoreInventory inventory) {
    			Logger.i("[HiveIAP] PlayStore Query inventory for Itemlist finished.");
    			
		        if (result.isFailure()) {
		        	Logger.w("[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + result);
		        	isInitialized = false;
		        	listener.onIAPMarketInfo(new ResultAPI(-8, 
		        			"[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + result), iapTypeList);
		        	return;
		        }
		        Logger.i("[HiveIAP] PlayStore Query inventory was successful.");
		        
		        if(market.marketPidList == null){
		        	Logger.w("[HiveIAP] PlayStore Inventory Error, itemListData is nothing");
		        	isInitialized = false;
		        	listener.onIAPMarketInfo(new ResultAPI(-8, 
		        			"[HiveIAP] PlayStore Inventory Error, itemListData is nothing"), iapTypeList);
		        	return;
		        }
		        try {
			        // The array is sized to the pid list so that index i matches
			        // marketPidList.get(i). A pid with no details gets a product built from the
			        // pid alone, so no slot is left null: pids [a, b] with details only for a give
			        // [product(details a), product(b)].
			        playStoreProducts = new PlayStoreProduct[market.marketPidList.size()];
		        	
		        	for(int i = 0 ; i < market.marketPidList.size(); i++){
		        		if (inventory.hasDetails(market.marketPidList.get(i))) {
		        			PlayStoreSkuDetails details = inventory.getSkuDetails(market.marketPidList.get(i));
		        			playStoreProducts[i] = new PlayStoreProduct(details);
		        		}
		        		else
		        			playStoreProducts[i] = new PlayStoreProduct(market.marketPidList.get(i));
	            		Logger.i("[HiveIAP] PlayStore playStoreProducts["+ i + "]: " + playStoreProducts[i].toString());
			        }
				    Logger.d("[HiveIAP] PlayStore Query inventory was successful. HIVEIAP_RESULT_OK");
		        	isInitialized = true;
		        	listener.onIAPMarketInfo(new ResultAPI(0, "[HiveIAP] PlayStore success"), iapTypeList);
		        	return;
				} catch (Exception e) {
		        	Logger.w("[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString());
		        	isInitialized = false;
		        	listener.onIAPMarketInfo(new ResultAPI(-8, 
		        			"[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString()), iapTypeList);
		        	return;
		        }
    		}
        };
        
        Logger.i("[HiveIAP] PlayStore starting setup");
        // Receiver registration and billing setup are posted to the main looper, so initialize
        // returns before either has happened and the result comes only through the listener.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
            	// On a purchases-updated broadcast the intent is saved; if the app is in the
            	// foreground the engagement listener gets IAP_UPDATED at once and the saved state
            	// is cleared, otherwise onResume delivers it later.
            	mBroadcastReceiver = new PlayStoreBroadcastReceiver(new PlayStoreBroadcastReceiver.GooglePlayBroadcastListener() {
                    @Override
                    public void receivedBroadcast(Context context, Intent intent) {
        	        	Logger.i("[HiveIAP] PlayStore receivedBroadcast: " + intent.toString());
                  	  	isPurchaseUpdated = true;
                  	  	savedPurchaseUpdatedIntent = intent;

                  	  	if(!isPause){
                    	  	Logger.i("[HiveIAP] PlayStore savedPurchaseUpdatedIntent : " + savedPurchaseUpdatedIntent.toString());
    						Auth.EngagementListener engagementListener = UserEngagement.getInstance().getEngagementListener();
    						if (engagementListener != null) {
    				            engagementListener.onEngagement(new ResultAPI(), Auth.EngagementEventType.IAP_UPDATED, null);
    				        }
    						isPurchaseUpdated = false;
    						savedPurchaseUpdatedIntent = null;
                  	  	}
                    }
                });
                // Listens only for the billing service's purchases-updated broadcast action.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                context.registerReceiver(mBroadcastReceiver, broadcastFilter);
                
            	try {
                    mHelper.startSetup(new PlayStoreHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(PlayStoreResult result) {
				        	Logger.i("[HiveIAP] PlayStore setup finished");
							
				            // A failed setup reports -8 and skips the inventory query.
				            if (!result.isSuccess()) {
					        	Logger.w("[HiveIAP] PlayStore Setting Error : Problem setting up in-app billing: " + result);
					        	isInitialized = false;
					        	listener.onIAPMarketInfo(new ResultAPI(-8, 
					        			"[HiveIAP] PlayStore Start Setup Error"), iapTypeList);
					        	return;
				            }
				            if (mHelper == null){ 
					        	Logger.i("[HiveIAP] PlayStore helper been disposed.");
					        	isInitialized = false;
					        	listener.onIAPMarketInfo(new ResultAPI(-8, 
					        			"[HiveIAP] PlayStore helper been disposed"), iapTypeList);
					        	return;
				            }
				            // The inventory is queried only while not yet initialized; a repeated
				            // initialize after success reports 0 with a skip message and keeps the
				            // existing playStoreProducts.
				            if(isInitialized == false) {
				            	ArrayList<String> skuList = new ArrayList<String>();
				            	if(market.marketPidList != null) {
				            		// Copies the configured pids so the query asks for details of
				            		// exactly those products.
				            		for(String pid : market.marketPidList) {
				            			skuList.add(pid);
				            		}
				            		mHelper.queryInventoryAsync(true, skuList, mGotInventoryForItemListListener);
				            	} 
				            	else {
					                mHelper.queryInventoryAsync(mGotInventoryForItemListListener);
				            	}

					            Logger.i("[HiveIAP] PlayStore Setup successful. Querying inventory.");
				            	return;
				            }
				            else {
					            Logger.i("[HiveIAP] PlayStore was isInitialized, skip.");
					        	listener.onIAPMarketInfo(new ResultAPI(0, "[HiveIAP] PlayStore success (skip)"), iapTypeList);
                                return;
				            }
                        }
                    });
                } catch (Exception e) {
		        	// A startSetup that throws is reported as -2, billing unavailable, not as -8.
		        	Logger.w("[HiveIAP] PlayStore Setting Error : " + e.toString());
		        	isInitialized = false;
		        	listener.onIAPMarketInfo(new ResultAPI(-2, 
		        			"PlayStore Start Setup Error: Billing service unavailable on device."), iapTypeList);
                }
            }
        });
    }
	@Override
	public void getShopInfo(String locationCode, IAP.IAPShopInfoListener listener) {
        Logger.v("[HiveIAP] PlayStore shopInfo");
        // Delegates to the base class with the products from the inventory query; before
        // initialize succeeds, this array is null.
        internalShopInfo("PlayStore", playStoreProducts, locationCode, listener);
	}
    /**
     * Shared busy flag for purchase and restore; each sets it before starting and clears it when
     * it reports a result, and onDestroy and onResume can also clear it.
     */
    boolean isPurchasing = false;
    /**
     * Set only when a purchase result arrives while paused; onResume sends it message 0 to finish
     * the transaction.
     */
    PurchaseHandler purchaseHandler = null;
    /**
     * Replaced on every purchase call that gets past validation, so it always belongs to the
     * latest purchase.
     */
    OnPlayStorePurchaseFinishedListener internalOnPlayStorePurchaseFinishedListener = null;
	@Override
	public synchronized void purchase(String pid, final IAP.IAPPurchaseListener listener) {
        Logger.v("[HiveIAP] PlayStore purchase");
        final Handler handler = new Handler(Looper.getMainLooper());
        // shop is a base-class field; without it a game pid cannot be mapped to a market pid, so
        // the purchase is refused with -8.
        if(shop == null){
        	Logger.w("[HiveIAP] PlayStore purchase error: need shop info");
        	IAPImpl.getInstance().onPurchaseFinish(new ResultAPI(-8, "[HiveIAP] PlayStore purchase error: need shop info"), null, listener);
        	return;
        }
        else if(isPurchasing) {
        	Logger.e("[HiveIAP] PlayStore purchase error: now Purchasing!");
        	IAPImpl.getInstance().onPurchaseFinish(new ResultAPI(-8, "[HiveIAP] PlayStore purchase error: now Purchasing!"), null, listener);
        	return;
        }
        
        IAP.IAPProduct product = null;
        PlayStoreProduct playStoreProduct = null;
        String marketPid = null;
        
        // Maps in two steps: the game pid finds the shop product, whose marketPid then finds the
        // PlayStoreProduct. For pid "gold" whose shop entry has marketPid "m_gold", the match is
        // the PlayStoreProduct whose getProductId is "m_gold".
        for(IAP.IAPProduct pro : shop.productList){
        	if(TextUtils.equals(pid, pro.gamePid)){
        		product = pro;
        		break;
        	}
        }
        
        if(product != null) {
            marketPid = product.marketPid;
	        Logger.i("[HiveIAP] PlayStore purchase marketPid: " + marketPid);
            for(PlayStoreProduct pro : playStoreProducts){
            	if(TextUtils.equals(marketPid, pro.getProductId())){
            		playStoreProduct = pro;
            		break;
            	}
            }
        }
        // Any broken link in that mapping reports -1 and returns with isPurchasing still false, so
        // a later purchase can proceed.
        if(TextUtils.isEmpty(marketPid) || product == null || playStoreProduct == null) {
    		Logger.w("[HiveIAP] PlayStore purchase error: need shop info for market pid: " + marketPid);
    		IAPImpl.getInstance().onPurchaseFinish(new ResultAPI(-1, "[HiveIAP] PlayStore purchase error: need shop info for market pid"), null, listener);
        	return;
        }

        Logger.i("[HiveIAP] PlayStore Purchasing");
       	// Set before the activity starts so that a second purchase or a restore is refused until
       	// this one reports.
       	isPurchasing = true;
        
        
        
		// Completion path for this purchase: the result is finished on the main thread, either at
		// once or, if the app is paused, once onResume sends message 0 to the parked handler.
		internalOnPlayStorePurchaseFinishedListener = new OnPlayStorePurchaseFinishedListener() {
			@Override
			public void onPurchaseFinishedListener(final ResultAPI result, final String pid, final String marketPid, final PlayStorePurchase purchase) {
				// while paused, the transaction is finished on resume
				if(isPause){
					// A Handler built with no arguments binds to the calling thread's looper, so
					// this one runs on the thread that delivers the purchase result.
					purchaseHandler = new PurchaseHandler() {
						@Override
						public void handleMessage(Message msg) {
							// Only message 0 finishes the transaction; that is the message
							// onResume sends.
							if(msg.what == 0){
								handler.post(new Runnable() {									
									@Override
									public void run() {
										finishPurchaseTransaction(result, pid, marketPid, purchase, listener);
									}
								});
							}
							super.handleMessage(msg);
						}
					};
				}
				else{
					handler.post(new Runnable() {									
						@Override
						public void run() {
							finishPurchaseTransaction(result, pid, marketPid, purchase, listener);
						}
					});
				}
			}
        };
        
        
        // Payload errors are only logged; the purchase still starts with whatever keys were added
        // before the exception.
        JSONObject payload = new JSONObject();
        try {
        	// Properties are loaded on demand because social.uid is read from them.
        	if(!Property.getInstance().isLoaded()) 
        		Property.getInstance().loadProperties(context);
        	
    		Auth.Account account = AuthImpl.getInstance().getAccount();
    		String uid = Property.getInstance().getValue("social.uid");
    		
    		payload.put(JSONTOKEN_PID, pid);
    		// vid becomes JSON null when there is no account or its vid is empty; uid likewise
    		// becomes JSON null when empty.
    		payload.put(JSONTOKEN_VID, account != null ? (TextUtils.isEmpty(account.vid) ? JSONObject.NULL : account.vid) : JSONObject.NULL);
    		payload.put(JSONTOKEN_UID, TextUtils.isEmpty(uid) ? JSONObject.NULL : uid);
    		payload.put(JSONTOKEN_MARKET_CURRENCY, playStoreProduct.getPriceCurrencyCode());
    		payload.put(JSONTOKEN_MARKET_PRICE,  playStoreProduct.getPriceAmountMicros());
    		payload.put(JSONTOKEN_GAME_CURRENCY, product.currency);
    		payload.put(JSONTOKEN_GAME_PRICE,  product.price);	
        } catch (Exception e) {
        	Logger.w("[HiveIAP] PlayStore developer payload exception: "+e.toString());
        }
        Logger.i("[HiveIAP] PlayStore developer payload "+payload.toString());
        // NEW_TASK is needed because the context may not be an Activity, and starting an activity
        // from such a context requires the flag.
        Intent playStoreActivityIntent = new Intent(context, IAPActivity.class);
        playStoreActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        playStoreActivityIntent.setAction(IAPConstants.Action.ACTIVITY_ACTION_NAME.PLAYSTORE_ACTION.getValue());
        // IAPActivity receives the game pid, the market pid and the payload under these extra
        // keys.
        playStoreActivityIntent.putExtra("hiveiap_pid", pid);
        playStoreActivityIntent.putExtra("hiveiap_marketPid", marketPid);
        playStoreActivityIntent.putExtra("hiveiap_developer_payload", payload.toString()); //your developer payload
        context.startActivity(playStoreActivityIntent);

        // Returns before the purchase ends; the result reaches the listener later through
        // finishPurchaseTransaction.
        return;
	}
	@Override
	public void restore(final IAP.IAPRestoreListener listener) {
        Logger.v("[HiveIAP] PlayStore restore");
        if(isPurchasing) {
        	Logger.e("[HiveIAP] PlayStore restore error: now Purchasing!");
        	IAPImpl.getInstance().onRestoreFinish(new ResultAPI(-8, "[HiveIAP] PlayStore restore error: now Purchasing!"), null, listener);
        	return;
        }
       	isPurchasing = true;
        
        // Called once multi-consumption ends; purchases and results are read by the same index.
        final PlayStoreHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new PlayStoreHelper.OnConsumeMultiFinishedListener() {
            @Override
            public void onConsumeMultiFinished(List<PlayStorePurchase> purchases,
                    List<PlayStoreResult> results) {
                Logger.d("[HiveIAP] PlayStore Multi Consumption finished. Purchases: " + purchases + ", results: " + results);
    	        Logger.i("[HiveIAP] PlayStore Restore End consumption flow.");

    	        if(!Property.getInstance().isLoaded()) 
            		Property.getInstance().loadProperties(context);
            	
            	// Clears the saved pending-transaction markers; when autosave is off, the
            	// properties are written explicitly so the cleared state persists.
            	Property.getInstance().setValue("iap.purchase_transaction", "purchase_transaction_none");
            	Property.getInstance().setValue("iap.purchase_transaction_game_pid", "");
            	
            	if(!Property.getInstance().isAutosave())
            		Property.getInstance().writeProperties(context);
            	
                
                List<MarketProduct> productList = new ArrayList<MarketProduct>();

    	        // Walks the results in order and stops at the first failure, so for results [ok,
    	        // fail, ok] only the first purchase is considered. A purchase whose sku matches no
    	        // product is skipped and not reported.
    	        for(int i = 0 ; i < purchases.size(); i++){
    	        	if(results.get(i).isFailure()) break;
    	        	for(PlayStoreProduct pro : playStoreProducts){
    	        		if(TextUtils.equals(purchases.get(i).getSku(), pro.getMarketPid())){
    	        			pro.setReceipt(purchases.get(i).getOriginalJson());
	    	        		productList.add(pro);
	    	        		break;
    	        		}
    	        	}
                }
                isPurchasing = false;
             	Logger.i("[HiveIAP] PlayStore restore success: " + purchases.size());
                // The success message counts the restored products, while the log above counts
                // every consumed purchase.
                IAPImpl.getInstance().onRestoreFinish(new ResultAPI(0, 
                		"[HiveIAP] PlayStore restore success: " + productList.size()), 
                		productList.toArray(new MarketProduct[productList.size()]), listener);
                return;
            }
        };
        final PlayStoreHelper.QueryInventoryFinishedListener mGotInventoryForRestoreListener = new PlayStoreHelper.QueryInventoryFinishedListener() {
    		@Override 
    		public void onQueryInventoryFinished(PlayStoreResult result, PlayStoreInventory inventory) {
    			Logger.d("[HiveIAP] PlayStore Query inventory for Restore finished.");
    			
		        if (result.isFailure()) {
		        	Logger.w("[HiveIAP] PlayStore Restore Inventory Error : Failed to query inventory: " + result);
		        	isPurchasing = false;
		        	IAPImpl.getInstance().onRestoreFinish(new ResultAPI(-8, 
		        			"[HiveIAP] PlayStore inventory error. code-" + result.getResponse() + ", " + result.toString()), null, listener);
		            return;
		        }
		        Logger.i("[HiveIAP] PlayStore Restore Query inventory was successful.");
		    	
		        try {
			        final List<PlayStorePurchase> purchasedItemList = inventory.getAllPurchases(); 
			        
			        // Owning nothing is reported as code 10 rather than as an error code, and
			        // isPurchasing is cleared.
			        if(purchasedItemList == null || purchasedItemList.isEmpty()) {
		             	Logger.i("[HiveIAP] PlayStore restore not owned.");
		            	isPurchasing = false;
		            	IAPImpl.getInstance().onRestoreFinish(new ResultAPI(10, "[HiveIAP] PlayStore restore not owned"), null, listener);
		            	return;
		            }
		            Logger.i("[HiveIAP] PlayStore Restore owned.");
		            // purchases are verified with the server off the main thread before being consumed
		            new Thread(new Runnable() {
		                @Override
		                public void run() {
		                	// Collects only purchases the server confirmed; a null response, a
		                	// failed response or an exception skips just that purchase and the
		                	// loop moves on.
		                	final List<PlayStorePurchase> consumItemList = new ArrayList<PlayStorePurchase>();
		                	for(PlayStorePurchase purchasedItem : purchasedItemList) {
		                        JSONObject jsonPurchaseData = new JSONObject();
		                        try {
			                		JSONObject jsonPlayStoreReceipt = new JSONObject();
			                    	jsonPlayStoreReceipt.put("purchase_data", purchasedItem.getOriginalJson());
			                    	jsonPlayStoreReceipt.put("signature", purchasedItem.getSignature());
			                    	jsonPurchaseData.put("receipt", jsonPlayStoreReceipt);
			                    	jsonPurchaseData.put("pid", purchasedItem.getPid());
			    	            // purchaseSync blocks until the server answers, which is why this
			    	            // loop runs on its own thread.
			    	            IAPNetwork.ResponsePurchase response = IAPNetwork.getInstance().purchaseSync(jsonPurchaseData);
			    	        	Logger.i("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask REQUEST_PURCHASE: " + response);

			    	            if(response == null){
			    		        	Logger.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response null");
		    	            	continue;
			    	            }
			                	else if(response.isSuccess()){
			    	            	Logger.i("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response success");
			    	            	consumItemList.add(purchasedItem);
			                    	continue;
			    	            }
			    	        	Logger.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response: " + response.mResult);
		                        } catch (Exception e) { Logger.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask Exception: " + e.toString());}

		                	}
		                	// If no purchase was verified, nothing is consumed and the restore
		                	// fails with -8.
		                	if(consumItemList.isEmpty() || consumItemList.size() <= 0) {
	    		        		Logger.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response failed");
				            	isPurchasing = false;
				            	IAPImpl.getInstance().onRestoreFinish(new ResultAPI(-8, "[HiveIAP] PlayStore restore synchronizedRequestNetworkTask response failed"), null, listener);
				            	return;
			        		}
				           	// Consumption goes back to the main looper, which is where every other
				           	// helper call in this class is made.
				           	new Handler(Looper.getMainLooper()).post(new Runnable() {
				           	    @Override
				           	    public void run() {
				    	        	Logger.i("[HiveIAP] PlayStore Restore Starting Multi consumption.");
				           	        try {
										mHelper.consumeAsync(consumItemList, mConsumeMultiFinishedListener);
									} catch (Exception e) {
			    		        		Logger.w("[HiveIAP] PlayStore Restore consumeAsync Exception : " + e.toString());
				    		        	isPurchasing = false;
										IAPImpl.getInstance().onRestoreFinish(new ResultAPI(-8, 
												"[HiveIAP] PlayStore Restore consumeAsync Exception : " + e.toString()), null, listener);
								        return;
									}
				           	    }
				           	});
		                	
		                }
		            }).start();
				} catch (Exception e) {
		        	Logger.w("[HiveIAP] PlayStore Restore Inventory Exception : Failed to query inventory: " + e.toString());
	            	isPurchasing = false;
		            IAPImpl.getInstance().onRestoreFinish(new ResultAPI(-8, "[HiveIAP] PlayStore restore inventory exception. " + e.toString()), null, listener);
		            return;
				}
        	}
        };

       	
        // The inventory query is posted to the main looper; if mHelper is null because initialize
        // never ran, the resulting exception is caught and reported as -8.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
            	try {
					mHelper.queryInventoryAsync(mGotInventoryForRestoreListener);
				} catch (Exception e) {
		        	Logger.w("[HiveIAP] PlayStore Restore queryInventoryAsync Exception : Failed to query inventory: " + e.toString());
	            	isPurchasing = false;
		            IAPImpl.getInstance().onRestoreFinish(new ResultAPI(-8, 
		            		"[HiveIAP] PlayStore restore queryInventoryAsync exception. " + e.toString()), null, listener);
		            return;
				}
            }
       	});

		return;
	}
	@Override
	public void getBalanceInfo(IAP.IAPBalanceInfoListener listener) {
        Logger.v("[HiveIAP] PlayStore balance");
        Logger.w("[HiveIAP] PlayStore balance not supported api");
    	// Balance is not supported for this market: code -2 with a balance of 0.
    	listener.onIAPBalance(new ResultAPI(-2, "[HiveIAP] PlayStore balance not supported api"), 0);
	}
	@Override
	public void getBadgeInfo(String locationCode, IAP.IAPBadgeInfoListener listener) {
        Logger.v("[HiveIAP] PlayStore badge");
        // Badge info needs nothing market-specific, so it goes straight to the base-class helper.
        internalBadge("PlayStore", locationCode, listener);
	}
	@Override
	public void showMarketSelection(IAP.IAPMarketInfoListener listener) {
        Logger.v("[HiveIAP] PlayStore showPayment");
        Logger.w("[HiveIAP] PlayStore showPayment not supported api");
    	// Not supported for this market; the type list is passed as null.
    	listener.onIAPMarketInfo(new ResultAPI(-2, "[HiveIAP] PlayStore showPayment not supported api"), null);
	}
	@Override
	public void showCharge(IAP.IAPBalanceInfoListener listener) {
        Logger.v("[HiveIAP] PlayStore showCharge");
        Logger.w("[HiveIAP] PlayStore showCharge not supported api");
    	// Not supported for this market: code -2 with a balance of 0.
    	listener.onIAPBalance(new ResultAPI(-2, "[HiveIAP] PlayStore showCharge not supported api"), 0);
	}
	
	/**
	 * True between onPause and onResume; the broadcast receiver and the purchase listener read it
	 * to defer their work.
	 */
	boolean isPause = false;
	/**
	 * Set when a purchases-updated broadcast arrives; it stays true only while the app is paused
	 * and is cleared once the engagement listener has been notified.
	 */
	boolean isPurchaseUpdated = false;
	/**
	 * Empty subclass whose only behavior comes from the anonymous override created in purchase.
	 */
	static class PurchaseHandler extends Handler {
		
	}
	@Override
	public void onResume(Activity activity) {
		super.onResume(activity);
        Logger.v("[HiveIAP] PlayStore resume");
        // Cleared first so callbacks that arrive after this point run at once instead of being
        // parked.
        isPause = false;
  	  	// Delivers the purchases-updated notice that was held while the app was paused.
  	  	if(isPurchaseUpdated){
    	  	Logger.i("[HiveIAP] PlayStore savedPurchaseUpdatedIntent : " + savedPurchaseUpdatedIntent.toString());
			Auth.EngagementListener engagementListener = UserEngagement.getInstance().getEngagementListener();
			if (engagementListener != null) {
	            engagementListener.onEngagement(new ResultAPI(), Auth.EngagementEventType.IAP_UPDATED, null);
	        }
			isPurchaseUpdated = false;
			savedPurchaseUpdatedIntent = null;
  	  	}
        
		// A purchase still in flight is finished through the parked handler; with none parked,
		// isPurchasing is cleared so new purchase and restore calls are accepted.
		if(isPurchasing){
			Logger.i("[HiveIAP] PlayStore isPurchasing, finish market transaction");
			if(purchaseHandler != null)
				purchaseHandler.sendEmptyMessage(0);
			else{
				Logger.e("[HiveIAP] PlayStore purchaseHandler error");
				isPurchasing = false;
			}
		}
	}
	@Override
	public void onPause(Activity activity) {
        Logger.v("[HiveIAP] PlayStore pause");
        // Set before the base class runs, so any callback from here on is deferred.
        isPause = true;
		super.onPause(activity);
	}
	@Override
	public void onDestroy(Activity activity) {
        Logger.v("[HiveIAP] PlayStore destroy");
		// Resets both flags so a later initialize queries the inventory again and purchases are
		// accepted.
		isInitialized = false;
		isPurchasing = false;
		if(mBroadcastReceiver != null) {
	        // Unregistration is posted to the main looper, where registration happened. The
	        // finally block sets the field to null even when unregistering throws, because a
	        // return inside catch still runs finally.
	        new Handler(Looper.getMainLooper()).post(new Runnable() {			
				@Override
				public void run() {
			        try {
						context.unregisterReceiver(mBroadcastReceiver);
					} catch (Exception e) {
			        	Logger.w("[HiveIAP] PlayStore destroy unregisterReceiver error: " + e.toString());
						return;
					} finally{
						mBroadcastReceiver = null;
					}
				}
	        });
		}
        // Disposing and nulling the helper makes a pending setup callback report a disposed helper
        // instead of querying.
        if(mHelper != null) 
        	mHelper.dispose();
        mHelper = null;

		super.onDestroy(activity);
	}

    /**
     * Carries the billing outcome for one purchase: the result, the game pid, the market pid and
     * the purchase record.
     */
    public interface OnPlayStorePurchaseFinishedListener {
        public void onPurchaseFinishedListener(
        		ResultAPI result,
        		String pid,
        		String marketPid,
        		PlayStorePurchase purchase
        		);
    }
    
    /**
     * Returns the listener of the latest purchase call, or null before any purchase has started.
     */
    public OnPlayStorePurchaseFinishedListener getOnPurchaseFinishedListener() { return internalOnPlayStorePurchaseFinishedListener; }
    /**
     * Sends the outcome to the server and reports it. A failure is logged to the server and
     * reported at once. A success sends the receipt; once the server accepts it, the purchase is
     * consumed and the consume result is reported. Server errors are reported from the network
     * callback.
     */
    private void finishPurchaseTransaction(ResultAPI result, final String pid,
			String marketPid, final PlayStorePurchase purchase, final IAP.IAPPurchaseListener purchaseListener) {
    	Logger.d("[HiveIAP] PlayStore finish purchase transaction: " + result);
        ResultAPI finishPurchaseTransactionResult = null;
		// The original failure result is what the caller receives; the server request here only
		// logs the failure.
		if(result.isFailure()) {
			finishPurchaseTransactionResult = result;
            try {
            	JSONObject jsonPurchaseData = new JSONObject();
    	    	jsonPurchaseData.put("receipt", JSONObject.NULL);
    	    	jsonPurchaseData.put("pid", pid);
    	    	jsonPurchaseData.put("market_pid", marketPid);
    	    	// Status 0 marks a failed purchase; the success branch below sends 1.
    	    	jsonPurchaseData.put("market_purchase_status", 0);
    	    	jsonPurchaseData.put("market_fail_msg", result.errorMessage);
    	    	// The callback only logs, so the server's answer to the failure log never changes
    	    	// what the listener receives.
    	    	IAPNetwork.getInstance().purchase(jsonPurchaseData,  new IAPNetwork.OnRequestNetworkTaskListener() {
					@Override
					public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd, IAPNetwork.Response response) {
						Logger.i("[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): " + response);
					}
            	});
            } catch (JSONException e) {
                Logger.w("[HiveIAP] PlayStore REQUEST_PURCHASE(Fail log) error: " + e.toString());
            }
        }
		else {
            try {
            	JSONObject jsonPurchaseData = new JSONObject();
            	
            	JSONObject jsonPlayStoreReceipt = new JSONObject();
            	jsonPlayStoreReceipt.put("purchase_data", purchase.getOriginalJson());
            	jsonPlayStoreReceipt.put("signature", purchase.getSignature());
            	jsonPurchaseData.put("receipt", jsonPlayStoreReceipt);

            	// The pid is taken from the purchase record, not from the pid argument.
            	jsonPurchaseData.put("pid", purchase.getPid());
            	jsonPurchaseData.put("market_pid", purchase.getSku());
            	jsonPurchaseData.put("market_purchase_status", 1);
            	IAPNetwork.getInstance().purchase(jsonPurchaseData,  new IAPNetwork.OnRequestNetworkTaskListener() {
					@Override
					public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd, 
							final IAPNetwork.Response response) {

				    	Logger.i("[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE: " + response);
				    	ResultAPI requestPurchaseResult = null;

		            	// requester Error
			            if(response == null) {
				        	// No response maps to -10.
				        	Logger.w("[HiveIAP] PlayStore purchase onRequestNetworkTaskListener response null");
				        	requestPurchaseResult = new ResultAPI(-10, "[HiveIAP] PlayStore purchase response error");
			            }
		            	// requester OK
			            else if(response.isSuccess()){
			            	// A success that is not a ResponsePurchase is treated as an error
			            	// (-10), because only that type leads on to consumption.
			            	if(response instanceof IAPNetwork.ResponsePurchase) {

			            		IAPNetwork.ResponsePurchase responsePurchase = (IAPNetwork.ResponsePurchase)response;
				            	Logger.d("[HiveIAP] PlayStore purchase REQUEST_PURCHASE was successful. " + responsePurchase.mResult);
			            		
			            		if(!Property.getInstance().isLoaded()) 
		                    		Property.getInstance().loadProperties(context);
		                    	
		                    	// The pending-transaction markers are cleared as soon as the
		                    	// server accepts the receipt, before consumption, so they stay
		                    	// cleared even if consuming then fails.
		                    	Property.getInstance().setValue("iap.purchase_transaction", "purchase_transaction_none");
		                    	Property.getInstance().setValue("iap.purchase_transaction_game_pid", "");
		                    	
		                    	if(!Property.getInstance().isAutosave())
		                    		Property.getInstance().writeProperties(context);
		                    	
			            		new Handler(Looper.getMainLooper()).post(new Runnable() {
			            		    @Override
			            		    public void run() {
			            		        try {
			            		            mHelper.consumeAsync(purchase, new PlayStoreHelper.OnConsumeFinishedListener() {
						    					@Override
				            		    		public void onConsumeFinished(PlayStorePurchase purchase, PlayStoreResult result) {
			            		            		ResultAPI consumeResult;
			            		            		// Stays null when consumption fails or when no
			            		            		// product matches the purchase's sku, so the
			            		            		// listener gets no product in those cases.
			            		            		MarketProduct productResult = null;
			            		                    if (result.isSuccess()) {
				        		            	    	Logger.i("[HiveIAP] PlayStore purchase successful");
				        		            	    	consumeResult = new ResultAPI(0, "[HiveIAP] PlayStore purchase successful");
				    				    	        for(PlayStoreProduct pro : playStoreProducts){
				    				    	        	if(TextUtils.equals(purchase.getSku(), pro.getMarketPid())){
				    				    	        		pro.setReceipt(purchase.getOriginalJson());
				    				    	        		productResult = pro;
				    				    	        		break;
				    				    	        	}
				    				    	        }
			            		                    }
			            		                    else{
					        		            	Logger.w("[HiveIAP] PlayStore finish purchase transaction consume error");
					        		            	consumeResult = new ResultAPI(-10, "[HiveIAP] PlayStore finish purchase transaction consume error");
			            		                    }
			                                       	// Cleared right before reporting, so a purchase
			                                       	// started from inside the listener is not refused.
			                                       	isPurchasing = false;
			                                       	IAPImpl.getInstance().onPurchaseFinish(consumeResult, productResult, response, purchaseListener);
			                                       	return;
											    }
			            		            });
			            		        } catch (Exception e) {
		    		            			Logger.w("[HiveIAP] PlayStore finish purchase transaction consume exception : " + e.toString());
		    		            			isPurchasing = false;
				        		            ResultAPI consumeResult = new ResultAPI(-10, 
				        		            		"[HiveIAP] PlayStore finish purchase transaction consume exception : " + e.toString());
	    		            				IAPImpl.getInstance().onPurchaseFinish(consumeResult, null, response, purchaseListener);
	    		            				return;
			            		        }
			            		    }
			            		});
			            	}
			            	else {
				            	Logger.w("[HiveIAP] PlayStore REQUEST_PURCHASE ResponsePurchase instance error");
				            	requestPurchaseResult = new ResultAPI(-10, 
				            			"[HiveIAP] PlayStore ResponsePurchase instance error");
			            	}
			            } 
		            	// requester Error
			            else {
				    		Logger.w("[HiveIAP] PlayStore REQUEST_PURCHASE error: " + response.mResult);
		            		// A failed server response passes its own result to the caller
		            		// unchanged.
		            		requestPurchaseResult = response.mResult;
			            }
			            // Null only on the consume path, which reports from its own callback;
			            // every other branch reports here.
			            if(requestPurchaseResult != null){
	                       	isPurchasing = false;
	                       	ResultAPI handlerResult = requestPurchaseResult;
	                       	IAPImpl.getInstance().onPurchaseFinish(handlerResult, null, response, purchaseListener);
	                       	return;
			            }
					}
	    		});
            } catch (JSONException e) {
                Logger.e("[HiveIAP] PlayStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: " + e.toString());
                finishPurchaseTransactionResult = new ResultAPI(-10, "[HiveIAP] PlayStore purchase Error : " + e.toString());
            }
		}
   	
        // Non-null only for a failed input result or a JSON error while building the success
        // request; these report synchronously, and the network paths report from their callbacks.
        if(finishPurchaseTransactionResult != null){
           	isPurchasing = false;
           	ResultAPI handlerResult = finishPurchaseTransactionResult;
           	IAPImpl.getInstance().onPurchaseFinish(handlerResult, null, purchaseListener);
           	return;
        }
	}
	
	/**
	 * Holds the last purchases-updated intent while paused; the receiver sets it, and it is
	 * cleared once the engagement listener has been notified.
	 */
	Intent savedPurchaseUpdatedIntent = null;
}

/*
 * Provides the shared base for in-app purchase back ends, one per market. Subclasses implement
 * initialize, shop info, purchase, restore, balance, badge, market selection and charge, while
 * this class holds the context, the market, the last fetched shop and an initialized flag. The two
 * protected helpers build a JSON request carrying the location code and send it through the
 * IAPNetwork singleton. They then turn the asynchronous response into a ResultAPI for the caller's
 * listener. Most listener calls are posted to the main looper, so results arrive on the UI thread.
 * The shop path also caches the returned shop and looks up the balance before it answers.
 */
package com.galvivo.impl.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.impl.IAPImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class BaseMarketAPI {
    protected Context context;
    protected IAP.IAPShop shop;
    protected IAPImpl.IAPMarket market;
    /**
     * Starts false, and onDestroy is the only place in this class that writes it, setting it back
     * to false.
     */
    protected boolean isInitialized = false;

    /**
     * The lifecycle hooks do nothing by default, so a subclass overrides only the ones it needs.
     */
    public void onResume(Activity activity) { }
    public void onPause(Activity activity) { }
    public void onDestroy(Activity activity) { isInitialized = false; }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Returns the shop cached by the last successful internalShopInfo, or null before one has
     * completed.
     */
    public IAP.IAPShop getShop() {
        return shop;
    }

    abstract public void initialize(final IAP.IAPMarketInfoListener listener);
    abstract public void getShopInfo(final String locationCode, final IAP.IAPShopInfoListener listener);
    abstract public void purchase(final String pid, final IAP.IAPPurchaseListener listener);
    abstract public void restore(final IAP.IAPRestoreListener listener);
    abstract public void getBalanceInfo(final IAP.IAPBalanceInfoListener listener);
    abstract public void getBadgeInfo(final String locationCode, final IAP.IAPBadgeInfoListener listener);
    abstract public void showMarketSelection(final IAP.IAPMarketInfoListener listener);
    abstract public void showCharge(final IAP.IAPBalanceInfoListener listener);


    /**
     * The listener receives (result, shop, balance), and every error path passes a null shop and a
     * balance of 0. subLogTag only changes log and error message text.
     */
    protected void internalShopInfo(final String subLogTag, final MarketProduct[] baseStoreProducts, final String locationCode, final IAP.IAPShopInfoListener listener) {
        Logger.v("[HiveIAP] internal " + subLogTag + " shopInfo");
        // The handler is bound to the main looper, so each post runs on the UI thread whichever
        // thread the network callback uses.
        final Handler handler = new Handler(Looper.getMainLooper());

        JSONObject jsonShopInfoData = new JSONObject();
        JSONArray jsonMarketProductList = new JSONArray();
        try {
            // Products are serialized in array order, and an empty array still sends a request
            // with an empty market_product_list.
            for (MarketProduct storeProduct : baseStoreProducts) {
                jsonMarketProductList.put(storeProduct.toJSONObject());
            }

            jsonShopInfoData.put("location_code", locationCode);
            jsonShopInfoData.put("market_product_list", jsonMarketProductList);
        } catch (JSONException e) {
            Logger.w("[HiveIAP] " + subLogTag + " shopInfo Error : " + e.toString());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIAPShopInfo(new ResultAPI(-1, "[HiveIAP] " + subLogTag + " shopInfo Error : " + e.toString()), null, 0);
                }
            });
            return;
        }

        IAPNetwork.getInstance().shop(jsonShopInfoData, new IAPNetwork.OnRequestNetworkTaskListener() {
            @Override
            public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd, IAPNetwork.Response response) {
                Logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_SHOP: " + response);
                // A missing response is reported with code -5.
                if (response == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onIAPShopInfo(new ResultAPI(-5, "[HiveIAP] " + subLogTag + " shopInfo response error"), null, 0);
                        }
                    });
                    return;
                }

                if (response.isSuccess()) {
                    // A successful response of the wrong subclass also gets code -5, the same code
                    // as a missing response.
                    if (response instanceof IAPNetwork.ResponseShop) {
                        final IAPNetwork.ResponseShop responseShop = (IAPNetwork.ResponseShop) response;
                        Logger.d("[HiveIAP] " + subLogTag + " ShopInfo REQUEST_SHOP was successful. " + responseShop.mResult);

                        // The shop is cached before the balance lookup, so getShop already returns
                        // it while the listener is still pending.
                        BaseMarketAPI.this.shop = responseShop.mShop;

                        // The shop result is delivered together with the current balance
                        IAPImpl.getInstance().getBalanceInfo(new IAP.IAPBalanceInfoListener() {
                            @Override
                            public void onIAPBalance(ResultAPI ret, final int balance) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onIAPShopInfo(responseShop.mResult, responseShop.mShop, balance);
                                    }
                                });
                            }
                        });
                    } else {
                        Logger.w("[HiveIAP] " + subLogTag + " REQUEST_SHOP ResponseShop instance error");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onIAPShopInfo(new ResultAPI(-5, "[HiveIAP] " + subLogTag + " ResponseShop instance error"), null, 0);
                            }
                        });
                    }
                } else {
                    // A server-side failure forwards the response's own ResultAPI unchanged.
                    Logger.w("[HiveIAP] " + subLogTag + " REQUEST_SHOP error: " + response.mResult);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onIAPShopInfo(response.mResult, null, 0);
                        }
                    });
                }
            }
        });
    }

    /**
     * Follows the same request and response pattern as internalShopInfo but caches nothing and
     * fetches no balance. The listener receives (result, badge), with a null badge on every error
     * path.
     */
    protected void internalBadge(final String subLogTag, final String locationCode, final IAP.IAPBadgeInfoListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());

        JSONObject jsonBadgeData = new JSONObject();
        try {
            jsonBadgeData.put("location_code", locationCode);
        } catch (JSONException e) {
            Logger.w("[HiveIAP] " + subLogTag + " badge Error : " + e.toString());
            listener.onIAPBadge(new ResultAPI(-1, "[HiveIAP] " + subLogTag + " badge Error : " + e.toString()), null);
            return;
        }

        IAPNetwork.getInstance().shopBadge(jsonBadgeData, new IAPNetwork.OnRequestNetworkTaskListener() {
            @Override
            public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd, IAPNetwork.Response response) {
                Logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_SHOP_BADGE: " + response);
                if (response == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onIAPBadge(new ResultAPI(-5, "[HiveIAP] " + subLogTag + " badge response error"), null);
                        }
                    });
                    return;
                }

                if (response.isSuccess()) {
                    if (response instanceof IAPNetwork.ResponseShopBadge) {
                        final IAPNetwork.ResponseShopBadge responseShopBadge = (IAPNetwork.ResponseShopBadge) response;
                        Logger.d("[HiveIAP] " + subLogTag + "badge REQUEST_SHOP_BADGE was successful. " + responseShopBadge.mResult);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The badge object from the response is passed through as is.
                                listener.onIAPBadge(responseShopBadge.mResult, responseShopBadge.mBadge);
                            }
                        });
                    } else {
                        Logger.w("[HiveIAP] " + subLogTag + " REQUEST_SHOP_BADGE ResponseShopBadge instance error");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onIAPBadge(new ResultAPI(-5, "[HiveIAP] " + subLogTag + " ResponseShopBadge instance error"), null);
                            }
                        });
                    }
                } else {
                    Logger.w("[HiveIAP] " + subLogTag + " REQUEST_SHOP_BADGE error: " + response.mResult);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onIAPBadge(response.mResult, null);
                        }
                    });
                }
            }
        });
    }
}

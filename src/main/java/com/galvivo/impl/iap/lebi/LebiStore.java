/*
 * Connects the Lebi store to the shared market API. initialize loads the store's products through
 * LebiStoreHelper, getShopInfo and getBadgeInfo hand off to base-class helpers, and purchase and
 * restore both end in finishPurchaseTransaction, which reports the outcome to the IAP server and
 * then to IAPImpl. The instance is a process-wide singleton, so mHelper, lebiStoreProducts and the
 * isPurchasing flag are shared by every caller. isPurchasing keeps a second purchase or a restore
 * out until a finish path clears it. initialize must run first because it creates mHelper, and
 * helper callbacks are re-posted to the main looper before listeners run.
 */
package com.galvivo.impl.iap.lebi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPImpl;
import com.galvivo.impl.iap.BaseMarketAPI;
import com.galvivo.impl.iap.IAPActivity;
import com.galvivo.impl.iap.IAPConstants;
import com.galvivo.impl.iap.IAPKeys;
import com.galvivo.impl.iap.IAPNetwork;
import com.galvivo.impl.iap.MarketProduct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LebiStore extends BaseMarketAPI {
    /**
     * Created on the first getInstance call and never reset in this class.
     */
    private static LebiStore mLebiStore = null;

    /**
     * Created anew on each initialize call; balance, purchase, restore and charge all call into
     * it, so they need initialize to have run first.
     */
    LebiStoreHelper mHelper = null; //!< 레비스토어 헬퍼

    /**
     * Set only when initialize succeeds. It is read to build the shop and to find the purchased
     * item once the server confirms a purchase.
     */
    LebiStoreProduct[] lebiStoreProducts; //!< 레비스토어 아이템 목록

    boolean isPause = false; //!< application pause 여부
    /**
     * Keeps purchase and restore from overlapping. It is cleared when finishPurchaseTransaction
     * reports a result, when the market pid is unknown, when the charge popup is canceled, and in
     * onDestroy.
     */
    boolean isPurchasing = false; //!< 결제 중 여부

    private LebiStore(Context context, IAPImpl.IAPMarket market) {
        Logger.v("[HiveIAP] create LebiStore");
        this.context = context;
        this.market = market;
    }

    /**
     * 레비스토어 인스턴스를 가져 옵니다.<br/>
     * singleton 패턴 으로 제작 됩니다.
     *
     * @param context 앱 Context
     * @param market  마켓 정보
     * @return 마켓 정보을 갖은 레비스토어 인스턴스
     */
    public static LebiStore getInstance(Context context, IAPImpl.IAPMarket market) {
        Logger.v("[HiveIAP] LebiStore getInstance");
        // Once the instance exists, the context and market passed by later calls are ignored.
        if (mLebiStore == null)
            mLebiStore = new LebiStore(context, market);
        return mLebiStore;
    }

    @Override
    public void initialize(final IAP.IAPMarketInfoListener listener) {
        Logger.v("[HiveIAP] LebiStore initialize");
        // Captured here so the helper's initialize result reaches the listener on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        // The helper is created before the market check, so it exists even when initialization
        // fails below.
        mHelper = new LebiStoreHelper(context);

        // Lebi is the only market type reported, on success and failure alike.
        final List<IAP.IAPType> iapTypeList = new ArrayList<IAP.IAPType>();
        iapTypeList.add(IAP.IAPType.HIVE_LEBI);

        // Without market data the helper is never initialized, and the failure is reported at once
        // with -5 on the caller's thread.
        if (market == null) {
            Logger.e("[HiveIAP] LebiStore market data is nothing.");
            isInitialized = false;
            listener.onIAPMarketInfo(new ResultAPI(-5,
                            "[HiveIAP] LebiStore market data is nothing."), iapTypeList);
            return;
        }

        for (String pid : market.marketPidList) {
            Logger.i("[HiveIAP] LebiStore pid : " + pid);
        }
        mHelper.initialize(new LebiStoreHelper.OnLebiStoreInitializeListener() {
            @Override
            public void onLebiStoreInitializeListener(final ResultAPI result, final LebiStoreItemList itemList) {
                Logger.i("[HiveIAP] LebiStore onLebiStoreInitializeListener: " + result + ", itemList: " + itemList);
                // On failure, lebiStoreProducts keeps whatever an earlier successful initialize
                // stored.
                if (result.isFailure()) {
                    Logger.w("[HiveIAP] LebiStore initialize failed");
                    isInitialized = false;
                } else {
                    Logger.i("[HiveIAP] LebiStore initialize success");
                    lebiStoreProducts = itemList.getLebiStoreProductList();
                    isInitialized = true;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onIAPMarketInfo(result, iapTypeList);
                    }
                });
            }
        });
    }

    @Override
    public void getShopInfo(String locationCode, IAP.IAPShopInfoListener listener) {
        Logger.v("[HiveIAP] LebiStore shopInfo");

        // Shop building is shared in the base class; this store only supplies its product array,
        // which stays null until an initialize succeeds.
        internalShopInfo("LebiStore", lebiStoreProducts, locationCode, listener);
    }

    @Override
    public synchronized void purchase(final String pid, final IAP.IAPPurchaseListener listener) {
        Logger.v("[HiveIAP] LebiStore purchase");
        final Handler handler = new Handler(Looper.getMainLooper());

        // Without shop info the game pid cannot be mapped to a market pid or a price, so the call
        // fails with -8.
        if (shop == null) {
            Logger.w("[HiveIAP] LebiStore purchase error: need shop info");
            IAPImpl.getInstance().onPurchaseFinish(new ResultAPI(
                            -8, "[HiveIAP] LebiStore purchase error: need shop info"),
                    null, listener);
            return;
        }

        if (isPurchasing) {
            Logger.e("[HiveIAP] LebiStore purchase error: now Purchasing!");
            IAPImpl.getInstance().onPurchaseFinish(new ResultAPI(
                            -8, "[HiveIAP] LebiStore purchase error: now Purchasing!"),
                    null, listener);
            return;
        }

        // Set before the balance request, so a purchase or restore started while it is pending is
        // rejected.
        isPurchasing = true;
        // The balance decides between buying directly and offering a recharge first. A failed
        // balance request arrives as 0, so any item with a price above 0 goes the recharge route.
        getBalanceInfo(new IAP.IAPBalanceInfoListener() {
            @Override
            public void onIAPBalance(ResultAPI resultAPI, int balance) {

                double productPrice = 0;
                String marketPid = null;

                // The loop does not stop at a match, so when several products share the game pid
                // the last one wins. A pid not in the shop leaves marketPid null and the price 0.
                for (IAP.IAPProduct product : shop.productList) {
                    if (TextUtils.equals(pid, product.gamePid)) {
                        marketPid = product.marketPid;
                        productPrice = product.price;
                    }
                }

                Logger.i("[HiveIAP] LebiStore purchase marketPid: " + marketPid);

                // An unknown pid ends the purchase with -1 and releases the purchasing flag, since
                // no helper call was made.
                if (TextUtils.isEmpty(marketPid)) {
                    Logger.w("[HiveIAP] LebiStore purchase error: need shop info for market pid: " + marketPid);
                    IAPImpl.getInstance().onPurchaseFinish(new ResultAPI(
                                    -1, "[HiveIAP] LebiStore purchase error: need shop info for market pid"),
                            null, listener);
                    isPurchasing = false;
                    return;
                }

                // Copied into a final local so the nested charge callbacks can use it.
                final String finalMarketPid = marketPid;

                Logger.i("[HiveIAP] LebiStore purchase - productPrice : " + productPrice + ", balance : " + balance);

                // The test is strictly greater. For example, price 500 against balance 300 opens
                // the charge popup, while 300 against 300 buys directly.
                if (productPrice > balance) {
                    LebiStoreChargeDialog lebiChargePopup = new LebiStoreChargeDialog(context, balance, new LebiStoreChargeDialog.LebiChargeListener() {
                        @Override
                        public void onCharge() {
                            // Once the charge screen returns and the balance is fetched again, the
                            // purchase is sent to the helper. The helper's result decides the
                            // outcome.
                            showCharge(new IAP.IAPBalanceInfoListener() {
                                @Override
                                public void onIAPBalance(ResultAPI resultAPI, int balance) {
                                    // The pid and marketPid the helper passes back shadow the
                                    // outer values, and those are the ones given to
                                    // finishPurchaseTransaction.
                                    mHelper.purchase(pid, finalMarketPid, new LebiStoreHelper.OnLebiStorePurchaseListener() {
                                        @Override
                                        public void onLebiStorePurchaseListener(final ResultAPI result, final String pid, final String marketPid, final LebiStorePurchaseInfo purchaseInfo) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    finishPurchaseTransaction(result, pid, marketPid, purchaseInfo, listener, null);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                            // Canceling the popup ends the purchase with -6 and releases the flag,
                            // because nothing was sent to the store.
                            Logger.w("[HiveIAP] LebiStore purchase error: lebi charge popup user canceled.");
                            IAPImpl.getInstance().onPurchaseFinish(
                                    new ResultAPI(-6,
                                            "[HiveIAP] LebiStore purchase error: lebi charge popup user canceled."),
                                    null,
                                    listener);

                            isPurchasing = false;
                        }
                    });
                    // The popup is posted to the main looper, and LebiStoreChargeDialog.show posts
                    // once more on its own.
                    Handler runDialogHandler = new Handler(Looper.getMainLooper());
                    runDialogHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            lebiChargePopup.show();
                        }
                    });
                } else {
                    mHelper.purchase(pid, marketPid, new LebiStoreHelper.OnLebiStorePurchaseListener() {
                        @Override
                        public void onLebiStorePurchaseListener(final ResultAPI result, final String pid, final String marketPid, final LebiStorePurchaseInfo purchaseInfo) {
                            // Posted so that finishPurchaseTransaction and the purchase listener
                            // run on the main thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    finishPurchaseTransaction(result, pid, marketPid, purchaseInfo, listener, null);
                                }
                            });
                        }
                    });
                }

            }
        });
    }

    @Override
    public void restore(final IAP.IAPRestoreListener listener) {
        Logger.v("[HiveIAP] LebiStore restore");
        final Handler handler = new Handler(Looper.getMainLooper());

        // Refused while a purchase is running, because both end in finishPurchaseTransaction,
        // which clears the saved transaction record.
        if (isPurchasing) {
            Logger.e("[HiveIAP] LebiStore restore error: now Purchasing!");
            IAPImpl.getInstance().onRestoreFinish(new ResultAPI(
                            -8, "[HiveIAP] LebiStore restore error: now Purchasing!"),
                    null, listener);
            return;
        }

        // Properties are loaded on demand because the saved transaction keys read below are kept
        // there.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }

        // The saved transaction names the market of an unfinished purchase. No record, or the none
        // marker, means nothing to restore (code 10); another market's marker is refused with -8,
        // because only Lebi trades are verified here.
        String transaction = Property.getInstance().getValue("iap.purchase_transaction");
        if (TextUtils.isEmpty(transaction) || TextUtils.equals(transaction, "purchase_transaction_none")) {
            Logger.i("[HiveIAP] LebiStore restore transaction is nothing");
            IAPImpl.getInstance().onRestoreFinish(new ResultAPI(
                            10, "[HiveIAP] restore HIVEIAP_RESTORE_NOT_OWNED"),
                    null, listener);
            return;
        } else if (!TextUtils.equals(transaction, IAPKeys.PURCHASE_TRANSACTION_VALUE_HIVE_LEBI)) {
            Logger.w("[HiveIAP] LebiStore restore transaction other market: " + transaction);
            IAPImpl.getInstance().onRestoreFinish(
                    new ResultAPI(-8,
                            "[HiveIAP] restore transaction other market: " + transaction),
                    null, listener);
            return;
        } else {
            Logger.i("[HiveIAP] LebiStore request verify order");
        }
        // Set only after the record passes its checks, so the early refusals above leave the flag
        // as it was.
        isPurchasing = true;
        final String pid = Property.getInstance().getValue("iap.purchase_transaction_game_pid");
        long tradeno = 0;
        try {
            // A missing or non-numeric trade number cannot be verified. All three keys are then
            // reset to the empty state and the restore fails with -8.
            tradeno = Long.parseLong(Property.getInstance().getValue("iap.purchase_transaction_lebi_tradeno"));
        } catch (NumberFormatException e) {
            Logger.w("[HiveIAP] LebiStore PURCHASE_TRANSACTION_LEBI_TRADENO error");
            Property.getInstance().setValue("iap.purchase_transaction", "purchase_transaction_none");
            Property.getInstance().setValue("iap.purchase_transaction_game_pid", "");
            Property.getInstance().setValue("iap.purchase_transaction_lebi_tradeno", "");
            // With autosave off, the reset is written out explicitly so that it persists.
            if (!Property.getInstance().isAutosave()) {
                Property.getInstance().writeProperties(context);
            }
            IAPImpl.getInstance().onRestoreFinish(
                    new ResultAPI(-8,
                            "[HiveIAP] LebiStore PURCHASE_TRANSACTION_LEBI_TRADENO error"),
                    null, listener);
            return;
        }
        // The helper verifies the saved trade with the store. The result takes the same finish
        // path as a purchase, with no market pid and the restore listener in place of the purchase
        // listener.
        mHelper.verifyOrder(tradeno, new LebiStoreHelper.OnLebiStoreVerifyOrderListener() {
            @Override
            public void onLebiStoreVerifyOrderListener(final ResultAPI result, final LebiStorePurchaseInfo purchaseInfo) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishPurchaseTransaction(result, pid, null, purchaseInfo, null, listener);
                    }
                });
            }
        });
    }

    @Override
    public void getBalanceInfo(final IAP.IAPBalanceInfoListener listener) {
        Logger.v("[HiveIAP] LebiStore balance");
        final Handler handler = new Handler(Looper.getMainLooper());

        mHelper.balance(new LebiStoreHelper.OnLebiStoreBalanceListener() {
            @Override
            public void onLebiStoreBalanceListener(final ResultAPI result, final LebiStoreBalance lebiBalance) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // lebiBalance is read only on success; on failure the listener gets 0
                        // together with the failing result.
                        listener.onIAPBalance(result, result.isSuccess() ? lebiBalance.getTotal() : 0);
                    }
                });
            }
        });
    }

    @Override
    public void getBadgeInfo(String locationCode, IAP.IAPBadgeInfoListener listener) {
        Logger.v("[HiveIAP] LebiStore badge");

        internalBadge("LebiStore", locationCode, listener);
    }

    @Override
    public void showMarketSelection(IAP.IAPMarketInfoListener listener) {
        Logger.v("[HiveIAP] LebiStore showPayment");
        Logger.w("[HiveIAP] LebiStore showPayment not supported api");
        // Always reports -2 with a null type list, synchronously and on the caller's thread.
        listener.onIAPMarketInfo(
                new ResultAPI(-2, "[HiveIAP] LebiStore showPayment not supported api"), null);
    }

    /**
     * Non-null only between showCharge and the next onResume. Its presence is what tells onResume
     * that a balance refresh is pending.
     */
    ShowChargeHandler showChargeHandler = null;


    /**
     * 충전 화면을 보여줍니다.<br/>
     *
     * @param listener 충전 후 처리
     */
    @Override
    public void showCharge(final IAP.IAPBalanceInfoListener listener) {
        Logger.v("[HiveIAP] LebiStore showCharge");

        // Loaded on demand because the uid, session token and device id are read from properties.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }

        // The charge page gets both the platform login (uid and session token) and the account's
        // vid and access token. Each missing value is sent as an empty string; appid is put in as
        // returned.
        Auth.Account account = AuthImpl.getInstance().getAccount();
        String uid = Property.getInstance().getValue("social.uid");
        String uidSessionkey = Property.getInstance().getValue("social.session_token");
        String vid = account != null ? account.vid : "";
        String vidSessionkey = account != null ? account.accessToken : "";
        String appId = ConfigurationImpl.getInstance().getAppId();
        String did = Property.getInstance().getValue("auth.did");

        // HashMap keeps no fixed order, so the parameters may appear in the body in any order.
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", TextUtils.isEmpty(uid) ? "" : uid);
        params.put("sessionKey_hive", TextUtils.isEmpty(uidSessionkey) ? "" : uidSessionkey);
        params.put("vid", TextUtils.isEmpty(vid) ? "" : vid);
        params.put("sessionKey_lc", TextUtils.isEmpty(vidSessionkey) ? "" : vidSessionkey);
        params.put("appid", appId);
        params.put("did", TextUtils.isEmpty(did) ? "" : did);

        // Joins the pairs as key=value separated by '&', with no trailing separator and no
        // URL-encoding. For example, two entries give uid=1&did=2.
        StringBuilder postData = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            postData.append(param.getKey()).append('=').append(param.getValue());
            if (iterator.hasNext()) {
                postData.append('&');
            }
        }

        final String body = postData.toString();

        // The no-argument Handler binds to the calling thread's looper, so showCharge must be
        // called on a thread that has one, such as the main thread.
        showChargeHandler = new ShowChargeHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Message 0 comes from onResume. It fetches the balance again for the listener and
                // clears the handler, so the refresh happens only once per charge screen.
                switch (msg.what) {
                    case 0:
                        getBalanceInfo(listener);
                        showChargeHandler = null;
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };

        // The charge page opens in IAPActivity, chosen by the Lebi action. NEW_TASK is needed to
        // start an activity from a context that may not be an Activity.
        Intent lebiStoreActivityIntent = new Intent(context, IAPActivity.class);
        lebiStoreActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        lebiStoreActivityIntent.setAction(IAPConstants.Action.ACTIVITY_ACTION_NAME.LEBISTORE_ACTION.getValue());
        // The activity gets the charge URL and the prepared form body as extras.
        lebiStoreActivityIntent.putExtra("show_charge_url", mHelper.getChargeUrl());
        lebiStoreActivityIntent.putExtra("show_charge_body_data", body);
        context.startActivity(lebiStoreActivityIntent);
    }

    /**
     * Empty subclass used only as the type of showChargeHandler.
     */
    static class ShowChargeHandler extends Handler {
    }

    @Override
    public void onResume(Activity activity) {
        Logger.v("[HiveIAP] LebiStore resume");
        super.onResume(activity);
        isPause = true;
        // When the app comes back from the charge activity, a pending handler is sent message 0 so
        // the balance is refreshed.
        if (showChargeHandler != null) {
            showChargeHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onPause(Activity activity) {
        Logger.v("[HiveIAP] LebiStore pause");
        isPause = true;
        super.onPause(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        Logger.v("[HiveIAP] LebiStore destroy");
        // Both flags are reset, so a later session has to initialize again and is not blocked by a
        // purchase that never reported back.
        isInitialized = false;
        isPurchasing = false;
        super.onDestroy(activity);
    }

    /**
     * Reports a purchase or restore outcome. A failure is logged to the IAP server with status 0
     * and reported at once. A success is sent with its receipt and status 1 and reported only
     * after the server answers. Callers pass one of the two listeners; a non-null purchaseListener
     * selects purchase reporting.
     */
    private void finishPurchaseTransaction(final ResultAPI result, final String pid, final String marketPid, final LebiStorePurchaseInfo purchaseInfo, final IAP.IAPPurchaseListener purchaseListener, final IAP.IAPRestoreListener restoreListener) {
        Logger.d("[HiveIAP] LebiStore finish purchase transaction: " + result);
        ResultAPI returnResult = null;

        // The failure log is sent without waiting for its reply, and the caller gets the original
        // failure through returnResult below.
        if (result.isFailure()) {
            returnResult = result;
            try {
                JSONObject jsonPurchaseData = new JSONObject();
                // A failed trade has no receipt, so the field is sent as JSON null.
                jsonPurchaseData.put("receipt", JSONObject.NULL);
                jsonPurchaseData.put("pid", pid);
                jsonPurchaseData.put("market_pid", marketPid);
                jsonPurchaseData.put("market_purchase_status", 0);
                jsonPurchaseData.put("market_fail_msg", result.errorMessage);

                IAPNetwork.getInstance().purchase(jsonPurchaseData, new IAPNetwork.OnRequestNetworkTaskListener() {
                    @Override
                    public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd, IAPNetwork.Response response) {
                        Logger.i("[HiveIAP] LebiStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): " + response);
                    }
                });
            } catch (JSONException e) {
                Logger.w("[HiveIAP] LebiStore REQUEST_PURCHASE(Fail log) error: " + e.toString());
            }
        } else {
            JSONObject jsonPurchaseData = new JSONObject();
            try {
                // The receipt fields come from the helper's purchase info. An empty bill item id
                // is sent as JSON null, both here and as market_pid.
                final JSONObject jsonLebiStoreReceipt = new JSONObject();
                jsonLebiStoreReceipt.put("uid", purchaseInfo.getUid());
                jsonLebiStoreReceipt.put("vid", purchaseInfo.getVid());
                jsonLebiStoreReceipt.put("tradeno", purchaseInfo.getTradeNo());
                jsonLebiStoreReceipt.put("billitemid", TextUtils.isEmpty(purchaseInfo.getBillItemId()) ? JSONObject.NULL : purchaseInfo.getBillItemId());

                jsonPurchaseData.put("receipt", jsonLebiStoreReceipt);
                jsonPurchaseData.put("pid", pid);
                // market_pid is taken from the bill item id rather than the marketPid argument,
                // which is null on restore.
                jsonPurchaseData.put("market_pid", TextUtils.isEmpty(purchaseInfo.getBillItemId()) ? JSONObject.NULL : purchaseInfo.getBillItemId());
                jsonPurchaseData.put("market_purchase_status", 1);

                IAPNetwork.getInstance().purchase(jsonPurchaseData, new IAPNetwork.OnRequestNetworkTaskListener() {
                    @Override
                    public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd, IAPNetwork.Response response) {
                        Logger.i("[HiveIAP] LebiStore onRequestNetworkTaskListener REQUEST_PURCHASE: " + response);
                        ResultAPI result = null;
                        MarketProduct marketProduct = null;

                        // A null response and a response of the wrong type both become -10, while
                        // a server failure passes on the server's own result.
                        if (response == null) {
                            Logger.w("[HiveIAP] LebiStore purchase onRequestNetworkTaskListener response null");
                            result = new ResultAPI(-10, "[HiveIAP] LebiStore purchase response error");
                        } else {
                            if (response.isSuccess()) {
                                if (response instanceof IAPNetwork.ResponsePurchase) {
                                    IAPNetwork.ResponsePurchase responsePurchase = (IAPNetwork.ResponsePurchase) response;
                                    Logger.d("[HiveIAP] LebiStore purchase REQUEST_PURCHASE was successful. " + responsePurchase.mResult);

                                    // Only a purchase the server has confirmed clears the saved
                                    // transaction record, so an unconfirmed one can still be
                                    // picked up by restore.
                                    if (!Property.getInstance().isLoaded()) {
                                        Property.getInstance().loadProperties(context);
                                    }
                                    Property.getInstance().setValue("iap.purchase_transaction", "purchase_transaction_none");
                                    Property.getInstance().setValue("iap.purchase_transaction_game_pid", "");
                                    Property.getInstance().setValue("iap.purchase_transaction_lebi_tradeno", "");
                                    if (!Property.getInstance().isAutosave()) {
                                        Property.getInstance().writeProperties(context);
                                    }
                                    result = new ResultAPI(0, "[HiveIAP] LebiStore purchase successful");
                                } else {
                                    Logger.w("[HiveIAP] LebiStore REQUEST_PURCHASE ResponsePurchase instance error");
                                    result = new ResultAPI(-10, "[HiveIAP] LebiStore ResponsePurchase instance error");
                                }
                            } else {
                                Logger.w("[HiveIAP] LebiStore REQUEST_PURCHASE error: " + response.mResult);
                                result = response.mResult;
                            }
                        }


                        // On success the product is matched by the marketPid argument and given
                        // the receipt. With no match, marketProduct stays null and restore reports
                        // a null array.
                        if (result.isSuccess()) {
                            LebiStoreProduct[] products = lebiStoreProducts;
                            for (LebiStoreProduct product : products) {
                                if (TextUtils.equals(marketPid, product.getMarketPid())) {
                                    marketProduct = product;
                                    marketProduct.setReceipt(jsonLebiStoreReceipt.toString());
                                    break;
                                }
                            }
                        }

                        // Cleared before notifying, so the listener can start another purchase at
                        // once.
                        isPurchasing = false;
                        if (purchaseListener != null)
                            IAPImpl.getInstance().onPurchaseFinish(result, marketProduct, response, purchaseListener);
                        else
                            IAPImpl.getInstance().onRestoreFinish(result, marketProduct == null ? null : new MarketProduct[]{marketProduct}, restoreListener);
                    }
                });

            } catch (JSONException e) {
                // The JSON error means no request was sent, so -10 is reported right away through
                // returnResult.
                Logger.e("[HiveIAP] LebiStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: " + e.toString());
                returnResult = new ResultAPI(
                        -10, "[HiveIAP] LebiStore purchase Error : " + e.toString());
            }
        }

        // Reached on the failure path and after a JSON error. When a success request is sent,
        // reporting is left to its network callback.
        if (returnResult != null) {
            isPurchasing = false;
            if (purchaseListener != null)
                IAPImpl.getInstance().onPurchaseFinish(returnResult, null, purchaseListener);
            else
                IAPImpl.getInstance().onRestoreFinish(returnResult, null, restoreListener);
        }
    }
}

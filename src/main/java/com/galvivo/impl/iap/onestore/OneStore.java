/*
 * Connects the IAP layer to the OneStore market through a lazily created singleton. Product lookup
 * and purchase both start IAPActivity with an action intent, and the result comes back later
 * through a listener field set just before each launch and exposed by a getter. A successful
 * product lookup fills oneStoreProducts, which getShopInfo and purchase completion read; purchase
 * also needs the inherited shop to map a game pid to a market pid. A finished purchase, or a saved
 * transaction replayed by restore, goes through finishPurchaseTransaction, which sends a receipt
 * through IAPNetwork and reports on the main thread. isPurchasing blocks overlapping purchase and
 * restore calls, and isPause with onResume holds back a result that arrives while the app is
 * paused.
 */
package com.galvivo.impl.iap.onestore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPImpl;
import com.galvivo.impl.iap.BaseMarketAPI;
import com.galvivo.impl.iap.IAPActivity;
import com.galvivo.impl.iap.IAPConstants;
import com.galvivo.impl.iap.IAPKeys;
import com.galvivo.impl.iap.IAPNetwork;
import com.galvivo.impl.iap.MarketProduct;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.pdu.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * context, market, shop and isInitialized are not declared here and come through BaseMarketAPI;
 * this class reads and sets them directly.
 */
public class OneStore extends BaseMarketAPI {

    // singleton
    private static OneStore mOneStore = null;

    /**
     * Receives a purchase outcome: the result, the game pid, the market pid and the raw response
     * text, which finishPurchaseTransaction parses with ConverterFactory.
     */
    public interface OnOneStorePurchaseFinishedListener {
        void onOneStorePurchaseFinishedListener(ResultAPI result,
                                                String pid,
                                                String marketPid,
                                                String data);
    }

    /**
     * Receives the outcome of a product lookup together with the parsed OneStore Response, whose
     * product list fills oneStoreProducts.
     */
    public interface OnOneStoreProductInfoFinishedListener {
        void onOneStoreProductInfoFinishedListener(ResultAPI result,
                                                    Response response);
    }

    /**
     * Replaced on each initialize call that has market data, so only the newest lookup listener
     * can be reached through getOnProductInfoFinishedListener.
     */
    OnOneStoreProductInfoFinishedListener internalOnOneStoreProductInfoFinishedListener
            = null;
    /**
     * Replaced each time purchase passes its checks; the getter returns whichever purchase
     * listener was installed last.
     */
    OnOneStorePurchaseFinishedListener internalOnOneStorePurchaseFinishedListener
            = null;

    /**
     * Stays null until a lookup succeeds with a non-null product list; each such lookup replaces
     * the whole array.
     */
    OneStoreProduct[] oneStoreProducts;

    /**
     * Set true by onPause and false by onResume; the purchase listener reads it to choose between
     * delivering a result at once and parking it.
     */
    boolean isPause = false;
    /**
     * Sent to IAPActivity as the "hiveiap_onestore_isdevelop" extra in both lookup and purchase
     * intents.
     */
    boolean isSdkDevelop = false;
    /**
     * Set before a purchase launch or a restore replay, and cleared when a result is reported, by
     * onResume when nothing is parked, and by onDestroy.
     */
    boolean isPurchasing = false;

    /**
     * Has no body of its own; purchase creates an anonymous subclass whose handleMessage releases
     * a parked result when it receives message 0.
     */
    static class PurchaseHandler extends Handler {
    }

    /**
     * Non-null only while a result that arrived during a pause waits for onResume, and set back to
     * null once that message is handled.
     */
    PurchaseHandler purchaseHandler
            = null;

    private OneStore(Context context,
                     IAPImpl.IAPMarket market) {

        Logger.v("[HiveIAP] create OneStore");

        this.context = context;
        this.market = market;
    }

    /**
     * The context and market of the first call are kept; later calls return the same instance and
     * ignore their arguments.
     */
    public static OneStore getInstance(Context context,
                                       IAPImpl.IAPMarket market) {

        Logger.v("[HiveIAP] OneStore getInstance");

        if (mOneStore == null) {
            mOneStore = new OneStore(context, market);
        }
        return mOneStore;
    }

    @Override
    public void initialize(final IAP.IAPMarketInfoListener listener) {

        Logger.v("[HiveIAP] OneStore initialize");
        // TEST and SANDBOX fall through to the same branch, so both set develop mode; every other
        // zone clears it.
        switch (ConfigurationImpl.getInstance().getZone()) {
            case TEST:
            case SANDBOX:
                isSdkDevelop = true;
                break;
            default:
                isSdkDevelop = false;
                break;
        }

        // Bound to the main looper, so the caller's listener runs on the main thread whatever
        // thread delivers the lookup result.
        final Handler handler = new Handler(Looper.getMainLooper());
        final List<IAP.IAPType> iapTypeList = new ArrayList<IAP.IAPType>();
        iapTypeList.add(IAP.IAPType.ONESTORE);

        String failMsg;
        int failCode;

        // Without market data the failure (code -5) is reported at once on the calling thread,
        // while the lookup path posts its result.
        if (market == null) {
            failMsg = "[HiveIAP] OneStore market data is nothing.";
            failCode = -5;
            Logger.e(failMsg);

            isInitialized = false;

            listener.onIAPMarketInfo(new ResultAPI(failCode, failMsg), iapTypeList);
        } else {

            for (String pid : market.marketPidList) {
                Logger.i("[HiveIAP] OneStore pid : " + pid );
            }

            // Installed before startActivity so the listener is already in place when the
            // activity's result comes back.
            internalOnOneStoreProductInfoFinishedListener = new OnOneStoreProductInfoFinishedListener() {
                @Override
                public void onOneStoreProductInfoFinishedListener(final ResultAPI result,
                                                                   Response response) {
                    // A failed lookup leaves isInitialized and any earlier product array as they
                    // were and only forwards the result.
                    if (result.isSuccess()) {
                        isInitialized = true;


                        List<Response.Product> products = response.result.product;
                        if (products != null) {
                            // The array is sized to the response list: three products fill indices
                            // 0, 1 and 2 in response order.
                            oneStoreProducts = new OneStoreProduct[response.result.product.size()];
                            int i = 0;
                            for (Response.Product product : products) {
                                oneStoreProducts[i++] = new OneStoreProduct(product);
                            }
                        }
                    }

                    handler.post(new Runnable () {
                        @Override
                        public void run() {
                            listener.onIAPMarketInfo(result, iapTypeList);
                        }
                    });
                }
            };

            Logger.i("[HiveIAP] OneStore requestProductInfo");
            // FLAG_ACTIVITY_NEW_TASK is needed because Android requires it when startActivity is
            // called from a context that is not an Activity.
            final Intent oneStoreActivityIntent = new Intent(context, IAPActivity.class);
            oneStoreActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            oneStoreActivityIntent.setAction(IAPConstants.Action.ACTIVITY_ACTION_NAME.ONESTORE_PRODUCTINFO_ACTION.getValue());
            oneStoreActivityIntent.putExtra("hiveiap_onestore_marketappid", market.marketAppId);
            oneStoreActivityIntent.putExtra("hiveiap_onestore_isdevelop", isSdkDevelop);
            context.startActivity(oneStoreActivityIntent);
        }
    }

    @Override
    public void getShopInfo(String locationCode, final IAP.IAPShopInfoListener listener) {

        Logger.v("[HiveIAP] OneStore shopInfo");

        // Passes oneStoreProducts as it stands, which is null if no lookup has succeeded.
        internalShopInfo("OneStore", oneStoreProducts, locationCode, listener);
    }

    @Override
    public void purchase(final String pid, final IAP.IAPPurchaseListener listener) {

        Logger.v("[HiveIAP] OneStore purchase");

        final Handler handler = new Handler(Looper.getMainLooper());

        // The game pid can only be mapped after shop info has been loaded, so without shop the
        // call fails with code -8.
        if (shop == null) {
            final String failMsg = "[HiveIAP] OneStore purchase error: need shop info";
            Logger.w(failMsg);
            IAPImpl.getInstance().onPurchaseFinish(new ResultAPI(-8,
                    failMsg), null, listener);
        } else if (isPurchasing) {
            final String failMsg = "[HiveIAP] OneStore purchase error: now Purchasing!";
            Logger.e(failMsg);
            IAPImpl.getInstance().onPurchaseFinish(new ResultAPI(-8,
                    failMsg), null, listener);
        } else {
            String marketPid = null;

            // The loop does not stop at a match, so if two products share a game pid the last one
            // in shopping order supplies the market pid.
            for (IAP.IAPProduct product : shop.productList) {
                if (TextUtils.equals(pid, product.gamePid)) {
                    marketPid = product.marketPid;
                }
            }

            Logger.i("[HiveIAP] OneStore purchase marketPid: " + marketPid);

            // No matching product, or one with an empty market pid, fails with code -1 before
            // isPurchasing is set, so nothing needs resetting.
            if (TextUtils.isEmpty(marketPid)) {
                final String failMsg = "[HiveIAP] OneStore purchase error: need shop info for market pid";
                Logger.w(failMsg + ": " + marketPid);
                IAPImpl.getInstance().onPurchaseFinish(new ResultAPI(-1,
                        failMsg), null, listener);
            } else {

                Logger.i("[HiveIAP] OneStore purchase");

                isPurchasing = true;

                // Captures the caller's listener; it delivers the result later, either right away
                // or after onResume.
                internalOnOneStorePurchaseFinishedListener = new OnOneStorePurchaseFinishedListener() {
                    @Override
                    public void onOneStorePurchaseFinishedListener(final ResultAPI result,
                                                                   final String pid,
                                                                   final String marketPid,
                                                                   final String data) {
                        // While paused, the result and listener are captured in a new handler and
                        // wait for onResume to send message 0.
                        if (isPause) {
                            // deliver the result once the app has resumed
                            purchaseHandler = new PurchaseHandler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    // Only message 0 delivers the result; any other message goes
                                    // straight to the base handler.
                                    if (msg.what == 0) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                finishPurchaseTransaction(result, pid, marketPid, data, listener, null);
                                            }
                                        });

                                        // Cleared so a parked result is delivered only once.
                                        purchaseHandler = null;
                                    }
                                    super.handleMessage(msg);
                                }
                            };
                        } else {
                            // When not paused, the result is posted to the main looper and reaches
                            // finishPurchaseTransaction with no restore listener.
                            handler.post(new Runnable () {
                                @Override
                                public void run() {
                                    finishPurchaseTransaction(result, pid, marketPid, data, listener, null);
                                }
                            });
                        }
                    }
                };

                final Intent oneStoreActivityIntent = new Intent(context, IAPActivity.class);
                oneStoreActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                oneStoreActivityIntent.setAction(IAPConstants.Action.ACTIVITY_ACTION_NAME.ONESTORE_PURCHASE_ACTION.getValue());
                oneStoreActivityIntent.putExtra("hiveiap_onestore_marketappid", market.marketAppId);
                // Both pids go with the intent so the purchase result can carry them back through
                // the purchase listener.
                oneStoreActivityIntent.putExtra("hiveiap_onestore_pid", pid);
                oneStoreActivityIntent.putExtra("hiveiap_onestore_market_pid", marketPid);
                oneStoreActivityIntent.putExtra("hiveiap_onestore_isdevelop", isSdkDevelop);
                context.startActivity(oneStoreActivityIntent);
            }
        }
    }

    @Override
    public void restore(final IAP.IAPRestoreListener listener) {

        Logger.v("[HiveIAP] OneStore restore");

        String failMsg;
        int failCode;

        // A restore during an open purchase fails with code -8 so the stored transaction is not
        // handled twice.
        if (isPurchasing) {
            failMsg = "[HiveIAP] OneStore restore error: now Purchasing!";
            failCode = -8;
            Logger.e(failMsg);
            IAPImpl.getInstance().onRestoreFinish(new ResultAPI(failCode, failMsg), null, listener);
        } else {

            // transaction_data
            if (!Property.getInstance().isLoaded()) {
                Property.getInstance().loadProperties(context);
            }

            final String transaction = Property.getInstance().getValue("iap.purchase_transaction");
            // An empty marker or "purchase_transaction_none" means nothing is waiting, reported as
            // code 10 with no products.
            if (TextUtils.isEmpty(transaction) || TextUtils.equals(transaction, "purchase_transaction_none")) {
                Logger.i("[HiveIAP] OneStore restore transaction is nothing");
                int code = 10;
                IAPImpl.getInstance().onRestoreFinish(new ResultAPI(code, "[HiveIAP] restore HIVEIAP_RESTORE_NOT_OWNED"), null, listener);
            } else if (!TextUtils.equals(transaction, IAPKeys.PURCHASE_TRANSACTION_VALUE_ONESTORE)) {
                failCode = -8;
                failMsg = "[HiveIAP] OneStore restore transaction other market: " + transaction;
                Logger.w(failMsg);
                IAPImpl.getInstance().onRestoreFinish(new ResultAPI(failCode, "[HiveIAP] restore transaction other market: " + transaction), null, listener);
            } else {

                Logger.i("[HiveIAP] OneStore try restore transaction");

                final String pid = Property.getInstance().getValue("iap.purchase_transaction_game_pid");
                final String transactionData = Property.getInstance().getValue("iap.purchase_transaction_onestore_response");

                // A marker with no saved response cannot be replayed, so the marker is reset and
                // the response cleared before the -8 failure is reported.
                if (TextUtils.isEmpty(transactionData)) {
                    failCode = -8;
                    failMsg = "[HiveIAP] OneStore transaction data error";
                    Logger.w(failMsg);

                    // preference 지워주기
                    Property.getInstance().setValue("iap.purchase_transaction", "purchase_transaction_none");
                    Property.getInstance().setValue("iap.purchase_transaction_onestore_response", "");
                    // Written out by hand only when the property store does not save on its own.
                    if (!Property.getInstance().isAutosave()) {
                        Property.getInstance().writeProperties(context);
                    }

                    IAPImpl.getInstance().onRestoreFinish(new ResultAPI(failCode, failMsg), null, listener);
                } else {

                    // Replays the saved response as a successful purchase; the null purchase
                    // listener sends the outcome to the restore listener, and marketPid is null
                    // here.
                    isPurchasing = true;

                    finishPurchaseTransaction(new ResultAPI(0, "[HiveIAP] OneStore purchase success"), pid, null, transactionData, null, listener);
                }
            }
        }
    }

    @Override
    public void getBalanceInfo(final IAP.IAPBalanceInfoListener listener) {

        Logger.v("[HiveIAP] OneStore balance");

        Logger.w("[HiveIAP] OneStore balance not supported api");
        // OneStore has no balance query, so the listener always gets code -2 and a balance of 0.
        listener.onIAPBalance(new ResultAPI(-2, "[HiveIAP] OneStore balance not supported api"), 0);
    }

    @Override
    public void getBadgeInfo(String locationCode, final IAP.IAPBadgeInfoListener listener) {
        Logger.v("[HiveIAP] OneStore badge");

        internalBadge("OneStore", locationCode, listener);
    }

    @Override
    public void showMarketSelection(final IAP.IAPMarketInfoListener listener) {

        Logger.v("[HiveIAP] OneStore showPayment");

        Logger.w("[HiveIAP] OneStore showPayment not supported api");
        // Unsupported here: reports code -2 with a null market list instead of an empty one.
        listener.onIAPMarketInfo(new ResultAPI(-2, "[HiveIAP] OneStore showPayment not supported api"), null);
    }

    @Override
    public void showCharge(final IAP.IAPBalanceInfoListener listener) {

        Logger.v("[HiveIAP] OneStore showCharge");

        Logger.w("[HiveIAP] OneStore showCharge not supported api");
        // Unsupported here: reports code -2 with a balance of 0.
        listener.onIAPBalance(new ResultAPI(-2, "[HiveIAP] OneStore showCharge not supported api"), 0);
    }

    @Override
    public void onResume(Activity activity) {

        super.onResume(activity);

        Logger.v("[HiveIAP] OneStore resume");

        // Cleared first so a purchase result arriving from now on is delivered at once rather than
        // parked.
        isPause = false;
        if (isPurchasing) {
            Logger.i("[HiveIAP] OneStore isPurchasing, finish market transaction");
            // Message 0 makes the parked handler post the waiting result to the main thread and
            // clear purchaseHandler.
            if (purchaseHandler != null) {
                purchaseHandler.sendEmptyMessage(0);
            } else {
                Logger.e("[HiveIAP] OneStore purchaseHandler error");

                // With nothing parked, the purchase flag is dropped so later purchase and restore
                // calls are not rejected.
                isPurchasing = false;
            }

        }
    }

    @Override
    public void onPause(Activity activity) {

        Logger.v("[HiveIAP] OneStore pause");

        // Set before the base pause runs, so a result arriving from this point on is parked.
        isPause = true;

        super.onPause(activity);
    }

    @Override
    public void onDestroy(Activity activity) {

        Logger.v("[HiveIAP] OneStore destroy");

        // Only the flags are reset; the instance, product array and listener fields remain.
        isInitialized = false;
        isPurchasing = false;

        super.onDestroy(activity);
    }

    /**
     * Returns the lookup listener set by the last initialize, or null if initialize never got
     * market data.
     */
    public OnOneStoreProductInfoFinishedListener getOnProductInfoFinishedListener() {
        return internalOnOneStoreProductInfoFinishedListener;
    }

    /**
     * Returns the listener set by the last purchase that passed its checks, or null if none has.
     */
    public OnOneStorePurchaseFinishedListener getOnPurchaseFinishedListener() {
        return internalOnOneStorePurchaseFinishedListener;
    }

    /**
     * Runs in purchase mode when purchaseListener is set and in restore mode when it is null;
     * every caller here passes exactly one of the two.
     */
    private void finishPurchaseTransaction(final ResultAPI result,
                                           final String pid,
                                           final String marketPid,
                                           final String data,
                                           final IAP.IAPPurchaseListener purchaseListener,
                                           final IAP.IAPRestoreListener restoreListener) {

        Logger.d("[HiveIAP] OneStore finish purchase transaction: " + result);

        final Handler handler = new Handler(Looper.getMainLooper());

        // Stays null while the network callback is expected to report; any value set below is
        // reported by the block at the end of this method.
        ResultAPI finishPurchaseTransactionResult = null;

        // A failed market result is sent to the server as a log with status 0, and the failure
        // itself is reported by the final block without waiting for the server.
        if (result.isFailure()) {
            finishPurchaseTransactionResult = result;

            // report the failed purchase to the server as a log entry
            try {
                JSONObject jsonPurchaseData = new JSONObject();
                // The key is set to JSONObject.NULL so it is still written, as an explicit null.
                jsonPurchaseData.put("receipt", JSONObject.NULL);

                jsonPurchaseData.put("pid", pid);
                jsonPurchaseData.put("market_pid", marketPid);
                jsonPurchaseData.put("market_purchase_status", 0);
                jsonPurchaseData.put("market_fail_msg", result.errorMessage);
                IAPNetwork.getInstance().purchase(jsonPurchaseData, new IAPNetwork.OnRequestNetworkTaskListener() {
                    @Override
                    public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd,
                                                             IAPNetwork.Response response) {
                        Logger.i("[HiveIAP] OneStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): " + response);
                    }
                });
            } catch (JSONException e) {
                Logger.w("[HiveIAP] OneStore REQUEST_PURCHASE(Fail log) error: " + e.toString());
            }
        } else {

            // The raw text from the market, or the saved text on restore, is parsed into a
            // Response; a null parse fails with code -5.
            final Response response = ConverterFactory.getConverter().fromJson(data);

            if (response == null) {
                Logger.w("[HiveIAP] OneStore invalid response data");
                int failCode = -5;
                String failMsg = "[HiveIAP] OneStore onResponse() invalid response data";
                finishPurchaseTransactionResult = new ResultAPI(failCode, failMsg);
            } else {
                JSONObject jsonPurchaseData = new JSONObject();

                try {
                    // Rebuilds the receipt from the parsed response: the top-level api_version,
                    // identifier and method, plus a nested result object.
                    JSONObject jsonOneStoreReceipt = new JSONObject();
                    jsonOneStoreReceipt.put("api_version", response.api_version);
                    jsonOneStoreReceipt.put("identifier", response.identifier);
                    jsonOneStoreReceipt.put("method", response.method);

                    final JSONObject jsonOneStoreResult = new JSONObject();
                    jsonOneStoreResult.put("code", response.result.code);
                    jsonOneStoreResult.put("message", response.result.message);
                    jsonOneStoreResult.put("txid", response.result.txid);
                    jsonOneStoreResult.put("receipt", response.result.receipt);
                    jsonOneStoreResult.put("count", response.result.count);

                    // Only the first product of the response is used, converted through
                    // OneStoreProduct to its JSON form.
                    jsonOneStoreResult.put("product", new OneStoreProduct(response.result.product.get(0)).toJSONObject());
                    jsonOneStoreReceipt.put("result", jsonOneStoreResult);

                    jsonPurchaseData.put("receipt", jsonOneStoreReceipt);
                    jsonPurchaseData.put("pid", pid);
                    // The market pid is taken from the response, not from the marketPid argument,
                    // because the restore path passes marketPid as null. The product reported
                    // below is matched by it too.
                    final String purchasedMarketPid = response.result.product.get(0).id;
                    jsonPurchaseData.put("market_pid", purchasedMarketPid);
                    // Status 1 marks a successful market purchase, while the failure log above
                    // sends status 0.
                    jsonPurchaseData.put("market_purchase_status", 1);
                    // From here the outcome is reported by this callback, so
                    // finishPurchaseTransactionResult stays null on this path.
                    IAPNetwork.getInstance().purchase(jsonPurchaseData, new IAPNetwork.OnRequestNetworkTaskListener() {
                        @Override
                        public void onRequestNetworkTaskListener(IAPNetwork.Gateway.REQUEST_NETWORK_API requestCmd,
                                                                 IAPNetwork.Response response) {

                            Logger.i("[HiveIAP] OneStore onRequestNetworkTaskListener REQUEST_PURCHASE: " + response);

                            ResultAPI restoreOrPurchaseResult = null;

                            // A missing server response fails with code -10, and the stored
                            // transaction is kept for a later restore.
                            if (response == null) {
                                int failCode = -10;
                                String failMsg = "[HiveIAP] OneStore purchase response error";
                                Logger.w("[HiveIAP] OneStore purchase onRequestNetworkTaskListener response null");
                                restoreOrPurchaseResult = new ResultAPI(failCode, failMsg);
                            } else if (response.isSuccess()){
                                // A successful response of any other class fails with code -10 and
                                // also keeps the stored transaction.
                                if (response instanceof IAPNetwork.ResponsePurchase) {
                                    final IAPNetwork.ResponsePurchase responsePurchase = (IAPNetwork.ResponsePurchase) response;

                                    Logger.d("[HiveIAP] OneStore purchase REQUEST_PURCHASE was successful. " + responsePurchase.mResult);

                                    // transaction_data 정리
                                    if (!Property.getInstance().isLoaded()) {
                                        Property.getInstance().loadProperties(context);
                                    }
                                    // The marker, game pid and saved response are cleared only
                                    // after the server accepts the receipt, so restore cannot
                                    // replay it again.
                                    Property.getInstance().setValue("iap.purchase_transaction", "purchase_transaction_none");
                                    Property.getInstance().setValue("iap.purchase_transaction_game_pid", "");
                                    Property.getInstance().setValue("iap.purchase_transaction_onestore_response", "");
                                    if (!Property.getInstance().isAutosave()) {
                                        Property.getInstance().writeProperties(context);
                                    }

                                    int successCode = 0;
                                    String successMsg = "[HiveIAP] OneStore purchase REQUEST_PURCHASE was successful.";

                                    restoreOrPurchaseResult = new ResultAPI(successCode, successMsg);
                                } else {
                                    Logger.w("[HiveIAP] OneStore REQUEST_PURCHASE ResponsePurchase instance error");
                                    int failCode = -10;
                                    String failMsg = "[HiveIAP] OneStore ResponsePurchase instance error";
                                    restoreOrPurchaseResult = new ResultAPI(failCode, failMsg);
                                }
                            } else {
                                // A server failure is passed on unchanged and the stored
                                // transaction is kept.
                                Logger.w("[HiveIAP] OneStore REQUEST_PURCHASE error: " + response.mResult);
                                restoreOrPurchaseResult = response.mResult;
                            }

                            // transaction 내부에서 처리하지 않고 밖으로 보냄.
                            final ResultAPI api = restoreOrPurchaseResult;

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // On success the purchased market pid is matched against
                                    // oneStoreProducts, and the first match gets the receipt text;
                                    // with no match the product stays null.
                                    MarketProduct product = null;
                                    if (api.isSuccess()) {
                                        for (OneStoreProduct oneStoreProduct : oneStoreProducts) {
                                            if (TextUtils.equals(purchasedMarketPid, oneStoreProduct.getMarketPid())) {
                                                product = oneStoreProduct;
                                                product.setReceipt(jsonOneStoreResult.toString());
                                                break;
                                            }
                                        }
                                    }

                                    // Cleared on the main thread just before reporting, so a new
                                    // purchase started from the listener is accepted.
                                    isPurchasing = false;

                                    if (purchaseListener != null) {
                                        IAPImpl.getInstance().onPurchaseFinish(api, product, response, purchaseListener);
                                    } else {
                                        // In restore mode a matched product is wrapped in a
                                        // one-element array; otherwise null is passed.
                                        IAPImpl.getInstance().onRestoreFinish(api, product != null ? new MarketProduct[]{product} : null, restoreListener);
                                    }
                                }
                            });
                        }
                    });
                } catch (JSONException e) {
                    // Failing to build the receipt before the network call reports code -10
                    // through the final block.
                    Logger.e("[HiveIAP] OneStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: " + e.toString());
                    int failCode = -10;
                    String failMsg = "[HiveIAP] OneStore purchase Error : " + e.toString();
                    finishPurchaseTransactionResult = new ResultAPI(failCode, failMsg);
                }
            }
        }

        // Handles every result settled above: the parse failure, the receipt error and a failed
        // market result.
        if (finishPurchaseTransactionResult != null) {
            isPurchasing = false;

            final ResultAPI handlerResult = finishPurchaseTransactionResult;
            handler.post(new Runnable () {
                @Override
                public void run() {
                    // Chooses the listener the same way as the network callback, so exactly one
                    // listener receives a result.
                    if (purchaseListener != null) {
                        IAPImpl.getInstance().onPurchaseFinish(handlerResult, null, purchaseListener);
                    } else {
                        IAPImpl.getInstance().onRestoreFinish(handlerResult, null, restoreListener);
                    }
                }
            });
        }
    }
}

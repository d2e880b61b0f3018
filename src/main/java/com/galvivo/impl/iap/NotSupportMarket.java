/*
 * Serves as the market back end when no supported market applies. It is a lazily created
 * singleton, and each operation logs a warning and then answers its listener at once on the
 * caller's thread. The answer always uses result code -2 with an empty payload, meaning null shop,
 * badge or market info and a zero balance.
 */
package com.galvivo.impl.iap;

import com.galvivo.IAP;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;

public class NotSupportMarket extends BaseMarketAPI {

    private static NotSupportMarket mInstance = null;

    /**
     * Creates the instance on the first call and returns the same one after that.
     */
    public static NotSupportMarket getInstance() {
        if (mInstance == null) {
            mInstance = new NotSupportMarket();
        }
        return mInstance;
    }

    /**
     * The private constructor makes getInstance the only way to obtain an instance.
     */
    private NotSupportMarket() { }

    @Override
    public void initialize(IAP.IAPMarketInfoListener listener) {
        Logger.w("[HiveIAP] NotSupportMarket initialize");
        listener.onIAPMarketInfo(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
    }

    @Override
    public void getShopInfo(String locationCode, IAP.IAPShopInfoListener listener){
        Logger.w("[HiveIAP] NotSupportMarket shopInfo");
        listener.onIAPShopInfo(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, 0);
    }


    @Override
    public void purchase(String pid, IAP.IAPPurchaseListener listener) {
        Logger.w("[HiveIAP] NotSupportMarket purchase");
        listener.onIAPPurchase(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"));
    }

    @Override
    public void restore(IAP.IAPRestoreListener listener) {
        Logger.w("[HiveIAP] NotSupportMarket restore");
        listener.onIAPRestore(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"));
    }

    @Override
    public void getBalanceInfo(IAP.IAPBalanceInfoListener listener){
        Logger.w("[HiveIAP] NotSupportMarket balance");
        listener.onIAPBalance(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0);
    }

    @Override
    public void getBadgeInfo(String locationCode, IAP.IAPBadgeInfoListener listener){
        Logger.w("[HiveIAP] NotSupportMarket badge");
        listener.onIAPBadge(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
    }

    /**
     * Market selection is answered through the market-info listener with the same -2 result and
     * null info.
     */
    @Override
    public void showMarketSelection(IAP.IAPMarketInfoListener listener) {
        Logger.w("[HiveIAP] NotSupportMarket showPayment");
        listener.onIAPMarketInfo(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null);
    }

    /**
     * Charging is answered through the balance listener with a balance of 0.
     */
    @Override
    public void showCharge(IAP.IAPBalanceInfoListener listener) {
        Logger.w("[HiveIAP] NotSupportMarket showCharge");
        listener.onIAPBalance(new ResultAPI(-2, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0);
    }
}

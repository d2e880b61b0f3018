package com.galvivo;

import android.text.TextUtils;

import com.galvivo.base.DataModel;
import com.galvivo.base.Logger;
import com.galvivo.impl.IAPImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry point for in-app purchases. Each call logs its arguments, hands off to the IAPImpl
 * singleton, then logs the return. The return log marks the end of the delegate call, not the
 * listener callback.
 */
public class IAP {
    public static final String TAG = IAP.class.getSimpleName();

    /**
     * IAP market types
     */
    public enum IAPType {
        /**
         * The numbers are explicit codes, not ordinals, so reordering the constants does not
         * change getValue().
         */
        APPLE_APPSTORE      ( 1 ),
        GOOGLE_PLAYSTORE    ( 2 ),
        HIVE_LEBI           ( 3 ),
        ONESTORE            ( 4 );

        private int value;
        IAPType(int value) {
            this.value  = value;
        }
        public int getValue(){
            return this.value;
        }
        /**
         * The code as text, e.g. GOOGLE_PLAYSTORE gives "2".
         */
        public String getStringValue() { return String.valueOf(value); }
    }

    /**
     * IAP badge information
     *
     */
    static public class IAPBadge extends DataModel {
        public String locationCode;
        public int shopId;
        public String shopType;
        public boolean badgeExist;
        public String badgeImageUrl;
        public String originalJson;

        public IAPBadge() { }
        public IAPBadge(String locationCode, int shopId, String shopType, boolean badgeExist, String badgeImageUrl, String originalJson) {
            this.locationCode = locationCode;
            this.shopId = shopId;
            this.shopType = shopType;
            this.badgeExist = badgeExist;
            this.badgeImageUrl = badgeImageUrl;
            this.originalJson = originalJson;
        }

        /**
         * A null or empty string throws JSONException even though the message only says null.
         * Malformed JSON throws from the JSONObject constructor. Missing keys fall back to "" for
         * strings and 0 for ints.
         */
        public IAPBadge(String jsonBadgeInfo) throws JSONException {
            if(TextUtils.isEmpty(jsonBadgeInfo) == true) {
                throw new JSONException("jsonBadgeInfo is null");
            }

            // The raw input text is kept as given, not the parsed form.
            this.originalJson = jsonBadgeInfo;
            JSONObject jsonObjectBadgeInfo = new JSONObject(originalJson);

            locationCode = jsonObjectBadgeInfo.optString("location_code");
            shopId = jsonObjectBadgeInfo.optInt("shop_id");
            shopType = jsonObjectBadgeInfo.optString("type");
            // Any nonzero "badge" value counts as present, e.g. 2 gives true. A missing key reads
            // as 0 and gives false.
            badgeExist = (jsonObjectBadgeInfo.optInt("badge") != 0);
            badgeImageUrl = jsonObjectBadgeInfo.optString("badge_img_url");
        }
    }

    /**
     * IAP product information
     *
     */
    static public class IAPProduct extends DataModel {
        public String gamePid;
        public String marketPid;
        public String currency;
        public double price;
        public String displayPrice;
        public String title;
        public String description;
        public String productImageUrl;
        public String badgeImageUrl;
        public String titleLandscapeImageUrl;
        public String titlePortraitImageUrl;
        public String descLandscapeImageUrl;
        public String descPortraitImageUrl;
        public String originalJson;

        public IAPProduct() { }
        public IAPProduct(String gamePid, String marketPid, String currency, double price,
                          String displayPrice, String title, String description,
                          String productImageUrl, String badgeImageUrl, String titleLandscapeImageUrl,
                          String titlePortraitImageUrl, String descLandscapeImageUrl, String descPortraitImageUrl,
                          String originalJson) {

            this.gamePid = gamePid;
            this.marketPid = marketPid;
            this.currency = currency;
            this.price = price;
            this.displayPrice = displayPrice;
            this.title = title;
            this.description = description;
            this.productImageUrl = productImageUrl;
            this.badgeImageUrl = badgeImageUrl;
            this.titleLandscapeImageUrl = titleLandscapeImageUrl;
            this.titlePortraitImageUrl = titlePortraitImageUrl;
            this.descLandscapeImageUrl = descLandscapeImageUrl;
            this.descPortraitImageUrl = descPortraitImageUrl;
            this.originalJson = originalJson;
        }


        /**
         * Same null, empty and malformed rules as the badge constructor. The key "pid" fills
         * gamePid and "market_pid" fills marketPid.
         */
        public IAPProduct(String jsonProductInfo) throws JSONException {
            if(TextUtils.isEmpty(jsonProductInfo) == true) {
                throw new JSONException("jsonProductInfo is null");
            }

            this.originalJson = jsonProductInfo;
            JSONObject jsonObjectProductInfo = new JSONObject(this.originalJson);

            gamePid = jsonObjectProductInfo.optString("pid");
            marketPid = jsonObjectProductInfo.optString("market_pid");
            currency = jsonObjectProductInfo.optString("currency");
            // optDouble returns NaN when "price" is missing or not numeric, so any comparison with
            // price is then false.
            price = jsonObjectProductInfo.optDouble("price");

            displayPrice = jsonObjectProductInfo.optString("display_price");
            title = jsonObjectProductInfo.optString("title");
            description = jsonObjectProductInfo.optString("description");
            productImageUrl = jsonObjectProductInfo.optString("product_img_url");
            badgeImageUrl = jsonObjectProductInfo.optString("badge_img_url");
            titleLandscapeImageUrl =  jsonObjectProductInfo.optString("title_landscape_img_url");
            titlePortraitImageUrl =   jsonObjectProductInfo.optString("title_portrait_img_url");
            descLandscapeImageUrl =   jsonObjectProductInfo.optString("desc_landscape_img_url");
            descPortraitImageUrl  =   jsonObjectProductInfo.optString("desc_portrait_img_url");
        }
    }

    /**
     * IAP shop information
     */
    static public class IAPShop extends DataModel {
        public String locationCode;
        public int shopId;
        public String shopType;
        public boolean badgeExist;
        public String badgeImageUrl;
        public String originalJson;
        public List<IAPProduct> productList;

        public IAPShop() { }
        public IAPShop(String locationCode, int shopId, String shopType, boolean badgeExist, String badgeImageUrl, String originalJson, List<IAPProduct> productList) {
            this.locationCode = locationCode;
            this.shopId = shopId;
            this.shopType = shopType;
            this.badgeExist = badgeExist;
            this.badgeImageUrl = badgeImageUrl;
            this.originalJson = originalJson;
            this.productList = productList;
        }

        /**
         * Unlike the badge, a shop needs "product_list". If it is missing or is not an array, the
         * constructor throws.
         */
        public IAPShop(String jsonShopInfo) throws JSONException {

            if(TextUtils.isEmpty(jsonShopInfo) == true) {
                throw new JSONException("jsonShopInfo is null");
            }
            this.originalJson = jsonShopInfo;
            JSONObject jsonObjectShopInfo = new JSONObject(this.originalJson);

            locationCode = jsonObjectShopInfo.optString("location_code");
            shopId = jsonObjectShopInfo.optInt("shop_id");
            shopType = jsonObjectShopInfo.optString("type");
            badgeExist = (jsonObjectShopInfo.optInt("badge") != 0);
            badgeImageUrl = jsonObjectShopInfo.optString("badge_img_url");

            // optJSONArray gives null for a missing or non-array value, and createProductList
            // turns that null into a JSONException.
            JSONArray jsonArrayProductList = jsonObjectShopInfo.optJSONArray("product_list");
            productList = createProductList(jsonArrayProductList);
        }

        /**
         * An empty array gives an empty list. Products keep the array order. A single element that
         * is not a JSON object throws from getJSONObject and fails the whole shop.
         */
        List<IAPProduct> createProductList(JSONArray jsonArrayProductList) throws JSONException {
            if(jsonArrayProductList == null) {
                throw new JSONException("Invalid shop product list");
            }

            int listSize = jsonArrayProductList.length();
            List<IAPProduct> iapProductList = new ArrayList<>(listSize);
            for(int index = 0; index < listSize; index++) {
                JSONObject iapProductObject = jsonArrayProductList.getJSONObject(index);
                // Each element is re-serialized and parsed again, so a product's originalJson is
                // that element's own text rather than a slice of the shop JSON.
                iapProductList.add(new IAPProduct(iapProductObject.toString()));
            }

            return iapProductList;
        }
    }

    /**
     *
     * IAP market info listener
     *
     */
    public interface IAPMarketInfoListener {
        /**
         * @param result        Request result
         * @param marketList    Market list
         */
        void onIAPMarketInfo(ResultAPI result, List<IAPType> marketList);
    }


    /**
     *
     * IAP shop info listener
     *
     */
    public interface IAPShopInfoListener {
        /**
         * @param result        Request result
         * @param iapShop       IAP shop information
         * @param remainedTime  Remaining time
         */
        void onIAPShopInfo(ResultAPI result, IAPShop iapShop, int remainedTime);

    }

    /**
     *
     * IAP badge info listener
     *
     */
    public interface IAPBadgeInfoListener {
        /**
         * @param result        Request result
         * @param badge         Badge information
         */
        void onIAPBadge(ResultAPI result, IAPBadge badge);
    }

    /**
     *
     * IAP balance info listener
     *
     */
    public interface IAPBalanceInfoListener {

        /**
         * @param error         Request result
         * @param lebi          lebi amount
         */
        void onIAPBalance(ResultAPI error, int lebi);
    }

    /**
     *
     * IAP puchase listener
     *
     */
    public interface IAPPurchaseListener {
        /**
         * @param result        Request result
         */
        void onIAPPurchase(ResultAPI result);
    }

    /**
     *
     * IAP restore listener
     *
     */
    public interface IAPRestoreListener {
        /**
         * @param result        Request result
         */
        void onIAPRestore(ResultAPI result);
    }

    /**
     * IAP API for initialization
     *
     * @param listener to receive a callback when fail or success to initialize that is IAPMarketInfoListener instance.
     */
    public static void initialize(IAPMarketInfoListener listener) {
        // %s prints the listener's toString, or "null". The call is logged and delegated even for
        // a null listener.
        String message = String.format("listener = %s", listener);
        Logger.apiCalledLog(TAG, message);
        IAPImpl.getInstance().initialize(listener);
        Logger.apiReturnLog(TAG, "");
    }

    /**
     * IAP API for shop's data
     *
     * @param locationCode  location to use for this instance
     * @param listener      to receive a callback when fail or success that is IAPShopInfoListener instance.
     */
    public static void getShopInfo(String locationCode, IAPShopInfoListener listener) {
        String message = String.format("locationCode = %s, listener = %s", locationCode, listener);
        Logger.apiCalledLog(TAG, message);
        IAPImpl.getInstance().getShopInfo(locationCode, listener);
        Logger.apiReturnLog(TAG, "");
    }

    /**
     * This API is for specified product purchase
     *
     * @param gamePid       Game product id
     * @param listener      to receive a callback when fail or success that is IAPPurchaseListener instance
     */
    public static void purchase(String gamePid, IAPPurchaseListener listener) {
        // The log labels gamePid as "pid", matching the JSON key it is read from.
        String message = String.format("pid = %s, listener = %s", gamePid, listener);
        Logger.apiCalledLog(TAG, message);
        IAPImpl.getInstance().purchase(gamePid, listener);
        Logger.apiReturnLog(TAG, "");
    }

    /**
     * This API is for restoring purchased products
     *
     * @param listener to receive a callback when fail or success that is IAPRestoreListener instance
     */
    public static void restore(IAPRestoreListener listener) {
        String message = String.format("listener = %s", listener);
        Logger.apiCalledLog(TAG, message);
        IAPImpl.getInstance().restore(listener);
        Logger.apiReturnLog(TAG, "");
    }


    /**
     * IAP API for badge information
     *
     * @param locationCode      location to use for this instance
     * @param listener  to receive a callback when fail or success that is IAPBadgeInfoListener instance
     */
    public static void getBadgeInfo(String locationCode, IAPBadgeInfoListener listener) {
        String message = String.format("locationCode = %s, listener = %s", locationCode, listener);
        Logger.apiCalledLog(TAG, message);
        IAPImpl.getInstance().getBadgeInfo(locationCode, listener);
        Logger.apiReturnLog(TAG, "");
    }


    /**
     * IAP API for showing market selection
     *
     * @param listener to receive market list that is IAPMarketInfoListener instance
     */
    public static void showMarketSelection(IAPMarketInfoListener listener) {
        String message = String.format("listener = %s", listener);
        Logger.apiCalledLog(TAG, message);
        IAPImpl.getInstance().showMarketSelection(listener);
        Logger.apiReturnLog(TAG, "");
    }

    /**
     * IAP API for getting Lebi balance information
     *
     * @param listener to receive a callback when fail or success that is IAPBalanceInfoListener instance
     */
    public static void getBalanceInfo(IAPBalanceInfoListener listener) {
        String message = String.format("listener = %s", listener);
        Logger.apiCalledLog(TAG, message);
        IAPImpl.getInstance().getBalanceInfo(listener);
        Logger.apiReturnLog(TAG, "");
    }

    /**
     * IAP API for Lebi charge
     *
     * @param listener to receive a callback when fail or success that is IAPBalanceInfoListener instance
     */
    public static void showCharge(IAPBalanceInfoListener listener) {
        String message = String.format("listener = %s", listener);
        Logger.apiCalledLog(TAG, message);
        IAPImpl.getInstance().showCharge(listener);
        Logger.apiReturnLog(TAG, "");
    }


}

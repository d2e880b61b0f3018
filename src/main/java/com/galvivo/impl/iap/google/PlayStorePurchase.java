/*
 * Wraps one Play Store purchase record. The constructor parses the purchase JSON once and copies
 * its standard fields. It then parses the developer payload string as a second JSON object to get
 * pid, vid, uid and price data. The getters only return values fixed at construction. The payload
 * fields always end up set, falling back to empty strings and zeros when the payload is empty or
 * not valid JSON, so callers need not check them for null.
 */
package com.galvivo.impl.iap.google;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStorePurchase {
    /**
     * Fields are package-private, so other classes in this package can read or overwrite them
     * without going through the getters.
     */
    String mItemType;
    String mOrderId;
    String mPackageName;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    JSONObject mOriginalJsonObject;
    String mSignature;

    String mPid;
    String mVid;
    String mUid;
    String mMarketCurrency;
    long mMarketPrice;
    String mGameCurrency;
    double mGamePrice;

    /**
     * Throws JSONException when the purchase JSON is null, empty or malformed; missing keys do not
     * throw, since each optString, optLong and optInt call yields "" or 0 instead.
     */
    public PlayStorePurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        if (TextUtils.isEmpty(jsonPurchaseInfo)) {
            throw new JSONException("jsonPurchaseInfo is null");
        }
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mOriginalJsonObject = new JSONObject(mOriginalJson);
        mOrderId = mOriginalJsonObject.optString("orderId");
        mPackageName = mOriginalJsonObject.optString("packageName");
        mSku = mOriginalJsonObject.optString("productId");
        mPurchaseTime = mOriginalJsonObject.optLong("purchaseTime");
        mPurchaseState = mOriginalJsonObject.optInt("purchaseState");
        mDeveloperPayload = mOriginalJsonObject.optString("developerPayload");
        // Prefers a "token" key and falls back to "purchaseToken"; if neither exists the token is
        // "".
        mToken = mOriginalJsonObject.optString("token", mOriginalJsonObject.optString("purchaseToken"));
        mSignature = signature;

        // Any failure parsing the payload is caught below, so a bad payload never stops the
        // purchase itself from being built.
        try {
            if (!TextUtils.isEmpty(mDeveloperPayload)) {
                JSONObject jsonPayload = new JSONObject(mDeveloperPayload);

                // Example: payload {"pid":"a","market_price":990} gives pid "a", market price 990,
                // vid "" and game price 0.0.
                mPid = jsonPayload.optString("pid");
                mVid = jsonPayload.optString("vid");
                mUid = jsonPayload.optString("uid");

                mMarketCurrency = jsonPayload.optString("market_currency");
                mMarketPrice = jsonPayload.optLong("market_price", 0);

                mGameCurrency = jsonPayload.optString("game_currency");
                mGamePrice = jsonPayload.optDouble("game_price", 0f);
            } else {
                // Same defaults as the catch branch, so an absent payload and an unreadable one
                // look alike to callers.
                mPid = "";
                mVid = "";
                mUid = "";

                mMarketCurrency = "";
                mMarketPrice = 0;

                mGameCurrency = "";
                mGamePrice = 0f;
            }
        } catch (Exception e) {
            e.printStackTrace();

            mPid = "";
            mVid = "";
            mUid = "";

            mMarketCurrency = "";
            mMarketPrice = 0;

            mGameCurrency = "";
            mGamePrice = 0f;
        }
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public JSONObject getOriginalJsonObject() {
        return mOriginalJsonObject;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getPid() {
        return mPid;
    }

    public String getVid() {
        return mVid;
    }

    public String getUid() {
        return mUid;
    }

    public String getMarketCurrency() {
        return mMarketCurrency;
    }

    public long getMarketPrice() {
        return mMarketPrice;
    }

    public String getGameCurrency() {
        return mGameCurrency;
    }

    public double getGamePrice() {
        return mGamePrice;
    }

    @Override
    public String toString() {
        // Appends the full raw purchase JSON, token and payload included, after the item type.
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}

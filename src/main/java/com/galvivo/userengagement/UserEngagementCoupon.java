/*
 * Sends one coupon code to the coupon server through UserEngagementNetwork and turns the reply
 * into a CouponConsumeResult for a CouponListener. The constructor stores the code and the
 * listener; consume issues the request and reports from the HTTP callback, with either the decoded
 * server code and message or NetworkError on failure.
 */
package com.galvivo.userengagement;

import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEngagementCoupon {
    
    private String couponCode;
    private UserEngagement.CouponListener listener;    
    
    /**
     * Server result codes, grouped by their names: 100 is success, 2xx are parameter and limit
     * checks, 3xx the coupon's state, 4xx payment and 5xx database or network errors.
     */
    public static enum CouponConsumeResult {
        Success(100),
        InvalidParameter(200),
        AccountLimit(202),
        GroupLimit(203),
        MissingAppID(204),
        CouponLength(300),
        NoMatching(301),
        Unregistered(302),
        Using(303),
        Used(304),
        QuantitiesExcess(305),
        Expiration(306),
        AUSystemError(307),
        ExistingUserOnly(308),
        NewbieOnly(309),
        TargetNotFound(310),
        AllPaymentFailed(400),
        SomePaymentFailed(401),
        DBError(500),
        NetworkError(501)
        ;

        /**
         * Maps each integer code to its constant; a code that is not listed, such as 201, gives
         * null from getCouponConsumeResult.
         */
        private static Map<Object, Object> map = new HashMap();

        static {
            CouponConsumeResult[] instances = CouponConsumeResult.values();
    		for (CouponConsumeResult st : instances) {
    			map.put(st.intVal, st);
    		}
        }

        private int intVal;

        private CouponConsumeResult(int intVal) {
            this.intVal = intVal;
        }

        public int getValue() {
           return this.intVal;
        }
        
        public static CouponConsumeResult getCouponConsumeResult(int key) {
            return (CouponConsumeResult)map.get(key);
        }
    }

    /**
     * Platform tags for the request; UserEngagementNetwork always sends K.
     */
    public static enum PlatformType {
        NONE(""),
        K("k"),
        H("h");

        private String strVal = null;

        PlatformType(String strVal) {
            this.strVal = strVal;
        }

        public String getValue() {
            return this.strVal;
        }
    }    
    
    public UserEngagementCoupon(String couponCode, UserEngagement.CouponListener listener)
    {
        this.couponCode = couponCode;
        this.listener = listener;
    }

    public void consume()
    {
        // Copied to a final local so the anonymous callback can use it.
        final UserEngagement.CouponListener listener = this.listener;
        
        UserEngagementNetwork network = UserEngagementNetwork.getInstance();
        network.consumeCoupon(this.couponCode, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse response) {
                if(resultAPI.isSuccess() == false) {
                    Logger.w(UserEngagement.TAG, "[Coupon::consume] request failed : " + resultAPI.toString());
                    // Transport failures are reported as NetworkError, carrying the request's own
                    // error message.
                    listener.onCouponConsume(resultAPI, CouponConsumeResult.NetworkError, resultAPI.errorMessage);
                    return;
                }
                
                String responseContent = response.content;
                JSONObject responseJson = null;
                try {
                    responseJson = new JSONObject(responseContent);
                    // The server sends code as a string, e.g. "304" is parsed to 304 and mapped to
                    // Used.
                    int responseCode = Integer.valueOf(responseJson.getString("code")).intValue();
                    String responseMsg = responseJson.getString("msg");
                    listener.onCouponConsume(new ResultAPI(), CouponConsumeResult.getCouponConsumeResult(responseCode), responseMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed or incomplete JSON is also reported as NetworkError, with a
                    // ResultAPI built from -5 and the exception text.
                    listener.onCouponConsume(new ResultAPI(-5, e.toString()), CouponConsumeResult.NetworkError, e.toString());
                }
            }
        });
    }    
}

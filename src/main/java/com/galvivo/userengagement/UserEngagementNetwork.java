/*
 * Builds the JSON body for a coupon consumption request and posts it to the coupon URL held by
 * UrlManager. UserEngagementCoupon calls consumeCoupon on the singleton created when the class
 * loads, and the reply goes to the given HttpRequestListener. Building the body may set the app id
 * and load properties as side effects.
 */
package com.galvivo.userengagement;

import android.content.Context;
import android.text.TextUtils;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.ConfigurationImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEngagementNetwork {
    private static UserEngagementNetwork instance;
    
    public static UserEngagementNetwork getInstance() {
        return instance;
    }
    
    static {
        instance = new UserEngagementNetwork();
    }
    
    private UserEngagementNetwork() {
        
    }

    public void consumeCoupon(String couponCode, HttpClient.HttpRequestListener listener)
    {
        Context context = Configuration.getContext();
        JSONObject param = new JSONObject();
        try {
            param.put("lang", ConfigurationImpl.getInstance().getHiveLanguage());
            param.put("coupon", couponCode);
            param.put("platform", UserEngagementCoupon.PlatformType.K.getValue());
            Auth.Account account = Auth.getAccount();
            // The account's vid is sent under k and its uid under h; without an account fixed
            // literal values are sent instead.
            param.put("k", (account != null) ? account.vid : "12345");
            param.put("h", (account != null) ? account.uid : "67890");
            // An empty app id is replaced by the package name and stored in Configuration, so
            // later callers see it too.
            if(TextUtils.isEmpty(Configuration.getAppId()) == true) {
                Configuration.setAppId(Android.getPackageName(Configuration.getContext()));
            }
            param.put("appid", Configuration.getAppId());

            // Properties are loaded on first use so the device id below can be read.
            if(Property.getInstance().isLoaded() == false) {
                Property.getInstance().loadProperties(context);
            }

            String did = Property.getInstance().getValue("auth.did");
            // An empty or missing auth.did property is replaced by a fixed literal.
            if(TextUtils.isEmpty(did) == true) {
                did = "12345678";
            }
            param.put("did", did);

            String serverId = ConfigurationImpl.getInstance().getServerId();
            JSONObject jsonObj = new JSONObject();
            // A null server id falls back to ko; the server id is sent as a JSON string nested
            // under etc.
            if(serverId == null) {
                serverId = "ko";
            }
            jsonObj.put("server", serverId);

            param.put("etc", jsonObj.toString());
            // The current time in milliseconds makes every request body differ, e.g. two
            // consumptions of the same coupon send different dummy values.
            param.put("dummy", String.valueOf(System.currentTimeMillis()));
        } catch (JSONException e) {
            // After a JSON error the request is still sent with whatever fields were added before
            // it.
            e.printStackTrace();
        }
        
        String requestJson = param.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.USER_ENGAGEMENT_COUPON));
        httpClient.requestHttp(requestJson, listener);
    }
}

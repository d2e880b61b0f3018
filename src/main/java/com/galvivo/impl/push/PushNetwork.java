/*
 * Builds the JSON request bodies for the push server's endpoints and parses their replies. The
 * shared PushNetwork instance has one method per endpoint. Each method puts the app id, and for
 * most endpoints the "auth.did" property and the account's vid, into a JSONObject. It then posts
 * the body to a path under the PUSH base URL from UrlManager and hands the reply to the caller's
 * listener. Each nested Response class takes that reply text and copies its fields into public
 * members, keeping defaults for anything it could not read.
 */
package com.galvivo.impl.push;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.Push;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.ConfigurationImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNetwork {
    /**
     * The instance is created eagerly when the class loads and the constructor is private, so
     * getInstance always returns this one object.
     */
    private static PushNetwork pushNetwork = new PushNetwork();

    public static PushNetwork getInstance() {
        return pushNetwork;
    }

    private PushNetwork() {
    }

    /**
     * sender
     */
    public void sender(HttpClient.HttpRequestListener listener) {
        //data
        JSONObject param = new JSONObject();
        // Only the app id goes into this body. A JSONException from put is printed and swallowed,
        // so the request is still sent with whatever the object holds.
        try {
            param.put("appid", ConfigurationImpl.getInstance().getAppId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String requestJson = param.toString();
        // Each endpoint URL is the PUSH base URL from UrlManager plus a fixed path. The reply goes
        // to the listener; this method returns nothing.
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PUSH) + "/sender.php");
        httpClient.requestHttp(requestJson, listener);
    }

    /**
     * Parses the reply to sender.php. Fields start at errno -1 and null strings, so a caller can
     * tell that parsing stopped early.
     */
    public static class ResponseSender {
        public int errno = -1;
        public String error = null;
        public String sender = null;
        public String originalJson = null;

        public ResponseSender(String responseContent) {
            originalJson = responseContent;
            try {
                // An empty or null reply is turned into a JSONException, so it takes the same
                // catch path as malformed JSON and every field keeps its default.
                if (TextUtils.isEmpty(originalJson)) {
                    throw new JSONException("responseContent is null");
                }
                JSONObject jsonObj = new JSONObject(originalJson);
                // getInt and getString throw when a key is missing, so the reads stop at the first
                // missing key. If "error" is absent, for example, sender also stays null even when
                // the reply has it.
                errno = jsonObj.getInt("errno");
                error = jsonObj.getString("error");
                sender = jsonObj.getString("sender");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Rebuilds a JSON view from the parsed fields rather than returning originalJson. org.json
         * drops a key whose value is null, so an unparsed error or sender is simply absent from
         * the result.
         */
        public JSONObject toJson() {
            JSONObject resJson = new JSONObject();
            try {
                resJson.put("errno", errno);
                resJson.put("error", error);
                resJson.put("sender", sender);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return resJson;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("ResponseSender ").append(toJson().toString()).append("\n");
            return sb.toString();
        }
    }

    /**
     * agree v1 get appid
     */
    public void agree_v1_get(HttpClient.HttpRequestListener listener) {
        //data
        JSONObject param = new JSONObject();
        // Asks the server for the stored agreement state. The request carries the app id, the
        // "auth.did" property value and the vid when one is set.
        try {
            param.put("appid", ConfigurationImpl.getInstance().getAppId());
            param.put("did", Property.getInstance().getValue("auth.did"));
            // VID 값（当存在且有效时需要加入，否则不能加入）
            Auth.Account account = Auth.getAccount();
            String vid = null;
            if (account != null && !TextUtils.isEmpty(account.vid)) {
                vid = account.vid;
            }
            // put with a null value removes the key in org.json. A missing account or an empty vid
            // therefore leaves "vid" out of the body instead of sending null or "".
            param.put("vid", vid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String requestJson = param.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PUSH) + "/agree/v1/get.php");
        httpClient.requestHttp(requestJson, listener);
    }

    /**
     * Parses the agreement reply. Until parsing reaches each field, agreement stays -1, ad_push
     * true and night_push false.
     */
    public static class ResponseAgreeV1Get {
        public int errno = -1;
        public String error = null;
        public int agreement = -1;
        public boolean ad_push = true;
        public boolean night_push = false;
        public String originalJson = null;

        public ResponseAgreeV1Get(String responseContent) {
            originalJson = responseContent;
            try {
                if (TextUtils.isEmpty(originalJson)) {
                    throw new JSONException("responseContent is null");
                }
                JSONObject jsonObj = new JSONObject(originalJson);
                errno = jsonObj.getInt("errno");
                error = jsonObj.getString("error");
                agreement = jsonObj.getInt("agreement");
                // Only the integer 1 maps to true. Values 0, 2 or -1 all give false, and a missing
                // key throws before night_push is read, so night_push keeps false.
                ad_push = jsonObj.getInt("ad_push") == 1 ? true : false;
                night_push = jsonObj.getInt("night_push") == 1 ? true : false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public JSONObject toJson() {
            JSONObject resJson = new JSONObject();
            try {
                resJson.put("errno", errno);
                resJson.put("error", error);
                resJson.put("agreement", agreement);
                // The two flags are written back as JSON booleans, not as the 0/1 integers the
                // server sent.
                resJson.put("ad_push", ad_push);
                resJson.put("night_push", night_push);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return resJson;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("ResponseAgreeV1Get ").append(toJson().toString()).append("\n");
            return sb.toString();
        }
    }

    /**
     * agree v1 set appid
     */
    public void agree_v1_set(Push.RemotePush remotePush, HttpClient.HttpRequestListener listener) {
        //data
        JSONObject param = new JSONObject();
        // Sends the two consent flags from remotePush, which must not be null, as 1 for true and 0
        // for false. The vid follows the same rule as in agree_v1_get: it is omitted when absent
        // or empty.
        try {
            param.put("appid", ConfigurationImpl.getInstance().getAppId());
            param.put("did", Property.getInstance().getValue("auth.did"));
            // VID 값（当存在且有效时需要加入，否则不能加入）
            Auth.Account account = Auth.getAccount();
            String vid = null;
            if (account != null && !TextUtils.isEmpty(account.vid)) {
                vid = account.vid;
            }
            param.put("vid", vid);

            //同意接收广告推送，1：同意，0：不同意
            param.put("ad_push", remotePush.isAgreeNotice ? 1 : 0);
            //夜间同意接收推送，1：同意，0：不同意
            param.put("night_push", remotePush.isAgreeNight ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String requestJson = param.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PUSH) + "/agree/v1/set.php");
        httpClient.requestHttp(requestJson, listener);
    }

    /**
     * Parses the set reply. Only errno and error are read, with the same empty-reply handling and
     * defaults as the other response classes.
     */
    public static class ResponseAgreeV1Set {
        public int errno = -1;
        public String error = null;
        public String originalJson = null;

        public ResponseAgreeV1Set(String responseContent) {
            originalJson = responseContent;
            try {
                if (TextUtils.isEmpty(originalJson)) {
                    throw new JSONException("responseContent is null");
                }
                JSONObject jsonObj = new JSONObject(originalJson);
                errno = jsonObj.getInt("errno");
                error = jsonObj.getString("error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public JSONObject toJson() {
            JSONObject resJson = new JSONObject();
            try {
                resJson.put("errno", errno);
                resJson.put("error", error);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return resJson;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("ResponseAgreeV1Get ").append(toJson().toString()).append("\n");
            return sb.toString();
        }
    }

    //hive server中定义的vid状态值
    public static enum VIDSTATUS {
        /**
         * The strings sent as "vidstatus" in token_reg, each enum constant carrying its wire
         * value.
         */
        REGISTER("register"),
        LOGIN("login"),
        LOGOUT("logout"),
        UNREGISTER("unregister");
        String value;

        VIDSTATUS(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * token reg
     */
    public void token_reg(HttpClient.HttpRequestListener listener) {
        // Needs the app Context both to load properties on first use and to read the app version
        // below.
        Context context = Configuration.getContext();
        //data
        JSONObject param = new JSONObject();
        try {
            // Properties are loaded on first use so the did and the push.* tokens below come from
            // stored values. Any token that is still null is left out of the request.
            if (!Property.getInstance().isLoaded())
                Property.getInstance().loadProperties(context);
            param.put("appid", ConfigurationImpl.getInstance().getAppId());
            param.put("os", "A");//os : (A : Android)
            param.put("did", Property.getInstance().getValue("auth.did"));
            Auth.Account account = Auth.getAccount();
            // The vid is sent as stored, so an empty string goes out as "". Only a missing account
            // or a null vid drops the key.
            param.put("vid", account != null ? account.vid : null);
            // The status is derived from the account. No account or a null vid gives "register",
            // an empty vid gives "logout", and any non-empty vid such as "v123" gives "login".
            String vidStatus = null;
            // vid 状态 register,login,logout,unregister
            if (account != null) {
                if (account.vid != null) {
                    if (!account.vid.isEmpty()) {
                        vidStatus = VIDSTATUS.LOGIN.getValue();
                    } else {
                        vidStatus = VIDSTATUS.LOGOUT.getValue();
                    }
                } else {
                    vidStatus = VIDSTATUS.REGISTER.getValue();
                }
            } else {
                vidStatus = VIDSTATUS.REGISTER.getValue();
            }
            param.put("vidstatus", vidStatus);

            // The registration ids and the sender id are read from stored properties under these
            // push.* names, then sent under the gcm_, amazon_ and jpush_ keys.
            String regId = Property.getInstance().getValue("push.regid_gcm");
            String senderId = Property.getInstance().getValue("push.senderid");

            String regId_amazon = Property.getInstance().getValue("push.regid_amazon");
            String regId_jpush = Property.getInstance().getValue("push.regid_jpush");

            param.put("gcm_token", regId);
            param.put("gcm_sender", senderId);
            param.put("amazon_token", regId_amazon);
            param.put("jpush_token", regId_jpush);
            // Device model, country, language, app version and SDK version come from helper calls
            // and are added to the body for the server.
            param.put("device", Android.getDeviceModel());
            param.put("country", Android.getCountry());
            param.put("language", Android.getLanguage());
            param.put("appver", Android.getAppVersion(context));
            param.put("libver", Configuration.getHiveSDKVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String requestJson = param.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PUSH) + "/token_reg.php");
        httpClient.requestHttp(requestJson, listener);
    }

    /**
     * Parses the token_reg reply. Unlike the classes above, it passes responseContent straight to
     * the JSONObject constructor without a separate emptiness check.
     */
    public static class ResponseTokenReg {
        public int errno = -1;
        public String error = null;
        public String originalJson = null;

        public ResponseTokenReg(String responseContent) {
            originalJson = responseContent;
            try {
                JSONObject jsonObj = new JSONObject(responseContent);
                errno = jsonObj.getInt("errno");
                error = jsonObj.getString("error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public JSONObject toJson() {
            JSONObject resJson = new JSONObject();
            try {
                resJson.put("errno", errno);
                resJson.put("error", error);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return resJson;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("ResponseTokenReg ").append(toJson().toString()).append("\n");
            return sb.toString();
        }
    }

    /**
     * token unreg
     */
    public void token_unreg(HttpClient.HttpRequestListener listener) {
        //data
        JSONObject param = new JSONObject();
        // Sends only the app id, the fixed os value "A" and the "auth.did" property value. No vid
        // or token fields are included.
        try {
            param.put("appid", ConfigurationImpl.getInstance().getAppId());
            param.put("os", "A");//os : (A : Android)
            param.put("did", Property.getInstance().getValue("auth.did"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String requestJson = param.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PUSH) + "/token_unreg.php");
        httpClient.requestHttp(requestJson, listener);
    }

    /**
     * confirm
     */
    public void confirm(Bundle data, HttpClient.HttpRequestListener listener) {
        //data
        JSONObject param = new JSONObject();
        // data must not be null. The catch handles only JSONException, so a null Bundle throws out
        // of this method before any request is made.
        try {
            param.put("appid", ConfigurationImpl.getInstance().getAppId());
            param.put("platform", "gcm");
            // Bundle.getString returns null for an absent key, and org.json then drops that key. A
            // push payload without "sendtype" or "bulk_id" is still confirmed, just without those
            // fields.
            param.put("sendtype", data.getString("sendtype"));
            param.put("bulk_id", data.getString("bulk_id"));

            param.put("did", Property.getInstance().getValue("auth.did"));
            // VID 값（当存在且有效时需要加入，否则不能加入）
            Auth.Account account = Auth.getAccount();
            String vid = null;
            if (account != null && !TextUtils.isEmpty(account.vid)) {
                vid = account.vid;
            }
            param.put("vid", vid);
            param.put("country", Android.getCountry());
            param.put("language", Android.getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String requestJson = param.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PUSH) + "/confirm.php");
        httpClient.requestHttp(requestJson, listener);
    }

    /**
     * Parses the confirm reply the same way ResponseTokenReg does: errno, then error, keeping -1
     * and null on failure.
     */
    public static class ResponseConfirm {
        public int errno = -1;
        public String error = null;
        public String originalJson = null;

        public ResponseConfirm(String responseContent) {
            originalJson = responseContent;
            try {
                JSONObject jsonObj = new JSONObject(responseContent);
                errno = jsonObj.getInt("errno");
                error = jsonObj.getString("error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * An error that is still null is left out of the returned object, so the result can hold
         * only "errno".
         */
        public JSONObject toJson() {
            JSONObject resJson = new JSONObject();
            try {
                resJson.put("errno", errno);
                resJson.put("error", error);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return resJson;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("ResponseTokenReg ").append(toJson().toString()).append("\n");
            return sb.toString();
        }
    }
}

/*
 * Wraps the social server's HTTP endpoints and parses their JSON replies. Each request method
 * takes a base URL from UrlManager, appends an endpoint path and sends the body through
 * HttpClient, which reports back to the caller's listener. Apart from deviceUsePGS, every call
 * attaches the WebView cookie that restoreCookie stores for the cookie domain, so restoreCookie
 * has to run before those requests for them to carry the device cookies. The nested Response
 * classes turn a reply body into an error code, a ResultAPI and, for some endpoints, typed data.
 */
package com.galvivo.impl.social;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;

import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.base.Android;
import com.galvivo.base.Crypto;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.base.WebCookieManager;
import com.galvivo.impl.ConfigurationImpl;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HiveGraph {

    /**
     * Created eagerly when the class loads and never replaced, so getInstance always returns this
     * same object.
     */
    private static HiveGraph hiveGraph = new HiveGraph();


    public static HiveGraph getInstance() {
        return hiveGraph;
    }

    private HiveGraph() {
    }


    /**
     * Sends app, country and language details to the device endpoint. Unlike the other requests it
     * sets no cookie and no content headers, and it passes an MD5 hash type to HttpClient.
     */
    public void deviceUsePGS(HttpClient.HttpRequestListener listener) {


        Context context = Configuration.getContext();

        // Integer.parseInt runs outside the try below, so a non-numeric property value throws here
        // and no request is sent; a missing value falls back to "0".
        int retryPGS = Integer.parseInt(Property.getInstance().getValue("social.pgs.retry_count", "0"));

        JSONObject param = new JSONObject();

        // If a put fails, the stack trace is printed and the request still goes out with the
        // fields added before the failure.
        try {
            param.put("appid", Configuration.getAppId());
            param.put("mcc", Android.getMobileCountryCode(context));
            param.put("dcc", Android.getNetworkCountryIso(context));
            param.put("language", ConfigurationImpl.getInstance().getHiveLanguage());
            param.put("country", Android.getCountry());
            param.put("retrypgs", retryPGS);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        String requestJson = param.toString();
        String ipUrl = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_API_CN);

        String url = ipUrl + "/device/use_pgs";

        HttpClient httpClient = new HttpClient(url);
        httpClient.requestHttp(requestJson, Crypto.CryptoHashType.MD5, listener);

    }



    /**
     * Fetches the signed-in user's profile; the reply is meant to be read with ResponseUserMe.
     */
    public void userMe(HttpClient.HttpRequestListener httpRequestListener) {
        String ipUrl = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_API_CN);

        String url = ipUrl + "/user/me";
        HttpClient client = new HttpClient(url);
        setHttpClientCookie(client);
        client.setContentTypeHeader(HttpClient.HttpContentType.TEXT_PLAIN.getValue());
        client.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());

        // No body is needed, so an empty string is sent; the cookie header set above is what tells
        // the server which user is asking.
        client.requestHttp("", httpRequestListener);

    }

    public void userModify(JSONObject json, HttpClient.HttpRequestListener httpRequestListener) {
        String ipUrl = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_API_CN);

        String url = ipUrl + "/user/modify_info";
        HttpClient client = new HttpClient(url);
        setHttpClientCookie(client);
        client.setContentTypeHeader(HttpClient.HttpContentType.TEXT_PLAIN.getValue());
        client.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());

        // json must not be null, because toString is called on it directly.
        client.requestHttp(json.toString(), httpRequestListener);
    }

    /**
     * Picks one of four endpoint paths from the friend type. Any other type only logs a warning
     * and returns, so the listener is never called for it.
     */
    public void getFriends(SocialHive.FriendType friendType, HttpClient.HttpRequestListener httpRequestListener) {

        String ipUrl = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_FRIEND_API);
        String url = ipUrl;

        switch (friendType) {
            case ALL_GAME:
                url = url + "/friends";
                break;
            case IN_GAME:
                url = url + "/friends/game";
                break;
            case OUT_GAME:
                url = url + "/friends/other";
                break;
            case INVITED:
                url = url + "/message/get_invitations";
                break;

            default:
                Logger.w("Unknown request : " + friendType);
                return;
        }

        HttpClient client = new HttpClient(url);
        setHttpClientCookie(client);
        client.setContentTypeHeader(HttpClient.HttpContentType.TEXT_PLAIN.getValue());
        client.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());
        client.requestHttp("", httpRequestListener);


    }


    /**
     * The only request method here that returns the HttpClient response to the caller as well as
     * reporting to the listener.
     */
    public HttpClient.HttpClientResponse messageWrite(SocialHive.MessageContent message, boolean isInvite, HttpClient.HttpRequestListener httpRequestListener) {

        String ipUrl = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_FRIEND_API);
        String url = ipUrl + "/message/write";

        // A failed put is only printed, so the message is still sent without the fields that
        // follow the failure.
        JSONObject param = new JSONObject();
        try {
            param.put("uid", message.uid);
            param.put("text", message.message);
            param.put("picture", message.imageUrl);
            param.put("thumbnail", message.thumbnailUrl);
            param.put("push", message.usePush);
            param.put("invite", isInvite);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpClient client = new HttpClient(url);
        setHttpClientCookie(client);
        client.setContentTypeHeader(HttpClient.HttpContentType.TEXT_PLAIN.getValue());
        client.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());
        // Passes the JSONObject itself rather than its string form, so it uses a different
        // requestHttp overload from the other methods.
        return client.requestHttp(param, httpRequestListener);
    }


    /**
     * Asks for the address-book sync count with an empty body, using the same cookie and header
     * setup as the other friend requests.
     */
    public void getAddressBookSyncCount(HttpClient.HttpRequestListener httpRequestListener) {
        String ipUrl = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_FRIEND_API);
        String url = ipUrl + "/addressbook/addressbooksynccount";
        HttpClient client = new HttpClient(url);
        setHttpClientCookie(client);
        client.setContentTypeHeader(HttpClient.HttpContentType.TEXT_PLAIN.getValue());
        client.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());

        client.requestHttp("", httpRequestListener);

    }


    /**
     * Sends the caller's JSON as the sync body; json must be non-null.
     */
    public void setAddressBookSync(JSONObject json, HttpClient.HttpRequestListener httpRequestListener) {
        String ipUrl = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_FRIEND_API);
        String url = ipUrl + "/addressbook/addressbooksync";
        HttpClient client = new HttpClient(url);
        setHttpClientCookie(client);
        client.setContentTypeHeader(HttpClient.HttpContentType.TEXT_PLAIN.getValue());
        client.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());
        client.requestHttp(json.toString(), httpRequestListener);
    }





    /**
     * Asks for the message badge count; ResponseMessageNotiCount reads the reply.
     */
    public void messageNotiCount(HttpClient.HttpRequestListener httpRequestListener) {


        String ipUrl = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_FRIEND_API);
        String url = ipUrl + "/message/noticount";

        HttpClient client = new HttpClient(url);

        setHttpClientCookie(client);

        client.setContentTypeHeader(HttpClient.HttpContentType.TEXT_PLAIN.getValue());
        client.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());

        client.requestHttp("", httpRequestListener);

    }




    /**
     * The cookie domain used both to store cookies in restoreCookie and to read them back in
     * setHttpClientCookie. On SDK 10 and below the leading dot is left off; from SDK 11 up the dot
     * is present.
     */
    public static final String PEPPERMINT_QPYOU_COOKIE_URL =
      Build.VERSION.SDK_INT <= 10 ?
              "qpyou.cn" :
              ".qpyou.cn";

     /**
      * Builds the full cookie set from the app id, device model, OS release, stored device id and
      * four device identifiers, then writes it through WebCookieManager. Being static and
      * synchronized, calls are serialised on the class.
      */
     public static synchronized void restoreCookie() {

        // One timestamp is used as the encryption key for all four identifiers, so they share the
        // same key hash prefix.
        String time = String.valueOf(System.currentTimeMillis());

        HashMap<String, String> mapCookie = new HashMap<String, String>();
        mapCookie.put("native_version", "Hub v.2.5.5");
        mapCookie.put("appid", Configuration.getAppId());
        mapCookie.put("device", Android.getDeviceModel());
        mapCookie.put("platform", "android");
        mapCookie.put("osversion", Build.VERSION.RELEASE);   //systeminfo
        mapCookie.put("did", Property.getInstance().getValue("auth.did"));

        String mac = Android.getMacAddress(Configuration.getContext());
        String imei = Android.getDeviceID(Configuration.getContext());
        String androidId = Android.getAndroidId(Configuration.getContext());
        String adsId = Android.getAdvertisingId();

        try {
            // A missing identifier is encoded as the literal text "null", so all four values can
            // be produced.
            String hub_ck1 = encodeHashAES(time, mac == null ? "null" : mac);
            String hub_ck2 = encodeHashAES(time, imei == null ? "null" : imei);
            String hub_ck3 = encodeHashAES(time, androidId == null ? "null" : androidId);
            String hub_ck4 = encodeHashAES(time, adsId == null ? "null" : adsId);

            // These puts only run once all four encodings have succeeded. If any encoding throws,
            // none of the hub_ck entries are set, but the plain fields above are still written.
            mapCookie.put("hub_ck1", hub_ck1);
            mapCookie.put("hub_ck2", hub_ck2);
            mapCookie.put("hub_ck3", hub_ck3);
            mapCookie.put("hub_ck4", hub_ck4);

        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.i("mac=" + mac + ", imei=" + imei + ", androidId=" + androidId + ", adsId=" + adsId);

        WebCookieManager.setCookie(PEPPERMINT_QPYOU_COOKIE_URL, mapCookie);


    }

    /**
     * Reads the stored cookie string for the cookie domain from the WebView CookieManager.
     * CookieManager.getCookie returns null when nothing is stored, for example before
     * restoreCookie has run.
     */
    private synchronized void setHttpClientCookie(HttpClient client) {
        String cookie = CookieManager.getInstance().getCookie(PEPPERMINT_QPYOU_COOKIE_URL);

        client.addHeader("Cookie", cookie);
    }



    /**
     * enKey is hashed as UTF-8 text and is also passed as the AES key source. An exception from
     * hashing or encryption propagates to the caller; restoreCookie catches it.
     */
    public static String encodeHashAES(String enKey, String data) throws Exception {

        // MD5 of the key and MD5 of the data, followed by the AES-encrypted data
        String key = Crypto.createHash(Crypto.CryptoHashType.MD5, enKey.getBytes("UTF-8"));
        String dataid = Crypto.createHash(Crypto.CryptoHashType.MD5, data.getBytes("UTF-8"));

        byte[] adid = Crypto.encryptAES(Crypto.CryptoHashType.MD5, enKey, data.getBytes("UTF-8"), Base64.NO_WRAP);

        // The encrypted bytes become a String through the platform default charset and are
        // appended straight after the two hashes, with no separator.
        return key + dataid + new String(adid);
    }





    /**
     * Parses a reply body in the constructor. Subclasses call super first and then read errorCode
     * and responseJson to fill their own fields.
     */
    public static class Response {

        public int errorCode;
        public String errorMessage;
        public ResultAPI resultApi;
        public String originalJson;

        public JSONObject responseJson;

        public Response(String responseContent) {

            // The defaults mark failure: they stay like this when the body is empty. resultApi
            // starts as a default ResultAPI, whose meaning lies outside this code.
            errorCode = -1;
            errorMessage = null;

            originalJson = null;
            responseJson = null;

            resultApi = new ResultAPI();


            try {

                originalJson = responseContent;

                // An empty or null body skips parsing and goes to the outer catch, which leaves
                // resultApi at its default.
                if (TextUtils.isEmpty(originalJson))
                    throw new JSONException("responseContent is null");

                try {

                    responseJson = new JSONObject(originalJson);

                    // getInt throws when "error_code" is missing or not numeric. The inner catch
                    // then leaves errorCode at -1 while responseJson stays parsed.
                    errorCode = responseJson.getInt("error_code");
                    if (errorCode == 0) {
                        resultApi = new ResultAPI(0, "");
                    }
                    else {
                        // optString returns an empty string when "error_msg" is absent, so
                        // errorMessage is never null on this path.
                        errorMessage = responseJson.optString("error_msg");
                        resultApi = new ResultAPI(-1, errorMessage);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    resultApi = new ResultAPI(-1, "JSON parse error");
                }
            }
            catch (JSONException e) {

                // Only the empty-body case reaches here. It sets errorMessage but does not replace
                // resultApi.
                e.printStackTrace();
                errorCode = -1;
                errorMessage = "[JSONException] " + e.toString();
            }
        }

    }


    public static class ResponseDeviceUsePGS extends Response {

        public ResponseDeviceUsePGS(String responseContent) {
            super(responseContent);

        }
    }

    /**
     * Fills a profile only when the reply has error code 0. Otherwise it replaces resultApi with
     * -99 and a message chosen by error code.
     */
    public static class ResponseUserMe extends Response {

        public SocialHive.ProfileHive profile = null;

        public ResponseUserMe(String responseContent) {
            super(responseContent);

            if (errorCode == 0 && responseJson != null) {

                profile = new SocialHive.ProfileHive();

                // The vid comes from the stored account property, not from the reply.
                profile.vid = Property.getInstance().getValue("auth.account_vid");
                profile.uid = responseJson.optString("uid");
                profile.identifier = responseJson.optString("id");

                // Fields read with a null default stay null when absent, while uid, id, picture
                // and country become empty strings instead.
                profile.userName = responseJson.optString("name", null);
                profile.email = responseJson.optString("email", null);
                profile.facebookId = responseJson.optString("fbid", null);
                profile.profileImageUrl = responseJson.optString("picture");
                profile.country = responseJson.optString("country");
                profile.birthday = responseJson.optString("birthday", null);
                profile.gender = responseJson.optString("gender", null);
                profile.comment = responseJson.optString("comment", null);
                // Any non-zero is_test_account counts as true; a missing key reads as 0, so false.
                profile.testAccount = responseJson.optInt("is_test_account") != 0;
                profile.cached = responseJson.optBoolean("cached");
            }

            else if (errorCode == 1101) {
                resultApi = new ResultAPI(-99, "hive-getMyProfile-DB ERROR Failed");
            }
            else if (errorCode == 1300) {
                resultApi = new ResultAPI(-99, "hive-getMyProfile-Authorization Failed");
            }
            else {
                resultApi = new ResultAPI(-99, "hive-getMyProfile-DB ERROR or Authorization Failed");
            }

        }
    }

    public static class ResponseUserModify extends Response {

        public ResponseUserModify(String responseContent) {
            super(responseContent);
        }

    }

    public static class ResponseGetFriends extends Response {

        public ResponseGetFriends(String responseContent) {
            super(responseContent);
        }

    }

    public static class ResponseMessageWrite extends Response {

        public ResponseMessageWrite(String responseContent) {
            super(responseContent);
        }
    }

    public static class ResponseGetAddressBookSyncCount extends Response {

        public ResponseGetAddressBookSyncCount(String responseContent) {
            super(responseContent);
        }
    }

    public static class ResponseSetAddressBookSync extends Response {

        public ResponseSetAddressBookSync(String responseContent) {
            super(responseContent);
        }
    }


    /**
     * The badge is set only on success; on failure it stays null.
     */
    public static class ResponseMessageNotiCount extends Response {

        public SocialHive.SocialBadge badge = null;

        public ResponseMessageNotiCount(String responseContent) {
            super(responseContent);

             // Error code 0 can only come from a parsed body, so responseJson is non-null here.
             if (errorCode == 0) {

                JSONObject data = responseJson.optJSONObject("data");
                 badge = new SocialHive.SocialBadge();

                 if (data != null)
                    badge.messageCount = data.optInt("messages_count");
                 else
                    badge.messageCount = 0;
            }
        }
    }

}

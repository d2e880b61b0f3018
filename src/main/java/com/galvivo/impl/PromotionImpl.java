/*
 * Runs the SDK's promotion features by sending a request through the PromotionNetwork singleton
 * and, in its HTTP callback, either opening a dialog or passing data to the caller's listener.
 * Most paths share the same callback chain: a transport failure is reported with code -5, a parsed
 * result_code other than 200 with code -8, and a success opens a PromotionDialog, review dialog or
 * exit dialog whose own listener then relays open and close events. The offerwall state and the
 * companion-sent marker are kept in Property, which is loaded on demand before any read or write
 * and written back after each change. While a PromotionDialog opened by showPromotion or
 * showCustomContents is up, its listener is exposed through the public field of the singleton and
 * cleared again when that dialog closes.
 */
package com.galvivo.impl;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.promotion.PromotionBadgeManager;
import com.galvivo.impl.promotion.PromotionDialog;
import com.galvivo.impl.promotion.PromotionExitDialog;
import com.galvivo.impl.promotion.PromotionNetwork;
import com.galvivo.impl.promotion.PromotionReviewDialog;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionImpl {
    /**
     * Holds the listener of the PromotionDialog currently opened by showPromotion or
     * showCustomContents, set just before show and reset to null in needDialogClosed;
     * showOfferwall never sets it, so it stays null for offerwall dialogs.
     */
    public PromotionDialog.PromotionDialogListener mPromotionDialogListener = null;

    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance,
     * and every dialog callback below reaches the shared listener field through it.
     */
    private static final PromotionImpl promotionImpl = new PromotionImpl();

    private PromotionImpl() {

    }

    /**
     * On each call, if no app id is configured yet, the app's package name from the configured
     * Context is stored as the app id before the instance is returned, so later requests always
     * have a non-empty id.
     */
    public static PromotionImpl getInstance() {
        if(TextUtils.isEmpty(Configuration.getAppId())) {
            Configuration.setAppId(Android.getPackageName(Configuration.getContext()));
        }
        return promotionImpl;
    }


    /**
     * Fetches the offerwall entry once and caches its state in Property so getOfferwallState can
     * answer without a network call; failures are only logged and the stored state is left
     * unchanged.
     */
    public void initialize(){
        Logger.getCallMethodName(2);


        PromotionNetwork.getInstance().apiInit(null, Promotion.PromotionWebviewType.OFFERWALL, false, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                if (!resultApi.isSuccess()) {
                    Logger.w(Promotion.TAG, "[apiInit] request failed : " + resultApi.toString());
                    return;
                }

                PromotionNetwork.ResponseInit responseInit = new PromotionNetwork.ResponseInit(httpClientResponse.content);

                if (responseInit.result_code != HttpURLConnection.HTTP_OK) {
                    Logger.w(Promotion.TAG, "[apiInit] response failed : " + responseInit.toString());
                    return;
                }

                Logger.i(Promotion.TAG, "[apiInit] success : " + responseInit.toString());
                // Only the first webview entry is inspected, and its state is saved only when its
                // type string equals the OFFERWALL value, so a response whose first entry is of
                // another type leaves the cached state untouched.
                if(responseInit.webview_infos.get(0).type_webview.equals(Promotion.PromotionWebviewType.OFFERWALL.getValue())){
                    if(!Property.getInstance().isLoaded()){
                        Property.getInstance().loadProperties(Configuration.getContext());
                    }
                    // The state int is stored as text, for example 1 becomes "1", which
                    // getOfferwallState maps back to ENABLED.
                    Property.getInstance().setValue("promotion.offerwall_state", Integer.toString(responseInit.webview_infos.get(0).state));
                    Property.getInstance().writeProperties(Configuration.getContext());
                }

            }
        });
    }

    /**
     * Sends the COMPANION init request at most once per stored Property set: after one success a
     * marker is persisted and every later call returns before any network request.
     */
    public void sendCompanion(){
        Logger.getCallMethodName(2);

        if(!Property.getInstance().isLoaded()){
            Property.getInstance().loadProperties(Configuration.getContext());
        }
        String sendState = Property.getInstance().getValue("promotion.is_companion_sended");
        // The marker value written on success is the key string itself, so only an exact match
        // counts as already sent; a missing value (null) or any other value lets the request go
        // out again.
        if (sendState != null && sendState.equals("promotion.is_companion_sended")) {
            Logger.i(Promotion.TAG, "sendCompanion log exist : skip sending..");
            return;
        }

        PromotionNetwork.getInstance().apiInit(null, Promotion.PromotionWebviewType.COMPANION, false, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                if (!resultApi.isSuccess()) {
                    Logger.w(Promotion.TAG, "[apiInit] request failed : " + resultApi.toString());
                    return;
                }

                PromotionNetwork.ResponseInit responseInit = new PromotionNetwork.ResponseInit(httpClientResponse.content);

                if (responseInit.result_code != HttpURLConnection.HTTP_OK) {
                    Logger.w(Promotion.TAG, "[apiInit] response failed : " + responseInit.toString());
                    return;
                }

                Logger.i(Promotion.TAG, "[apiInit] response success : " + responseInit.toString());

                // Property is checked again inside the callback because it runs after the request
                // completes, and nothing before this point in the callback has loaded it.
                if (!Property.getInstance().isLoaded()) {
                    Property.getInstance().loadProperties(Configuration.getContext());
                }
                // Written only after a 200 result_code, so a failed attempt leaves no marker and
                // the next call retries.
                Property.getInstance().setValue("promotion.is_companion_sended", "promotion.is_companion_sended");
                Property.getInstance().writeProperties(Configuration.getContext());
            }
        });
    }

    /**
     * Fetches content for the given view type and opens a PromotionDialog with it, reporting open
     * and close through the listener. isForced is unboxed into a boolean here, so it must not be
     * null.
     */
    public void showPromotion(final Promotion.PromotionViewType viewType, final Boolean isForced,final Promotion.PromotionViewListener listener) {

        // The name of the calling API method is captured once and tagged on every callback log
        // line this request produces.
        final String apiName = Logger.getCallMethodName(2);

        Promotion.PromotionWebviewType webviewType = null;
        boolean showAlways = isForced;

        switch (viewType) {
            case NOTICE:
                webviewType = Promotion.PromotionWebviewType.NOTICE;
                // NOTICE and NEWS record a content request for their badge target; getBadgeInfo
                // later compares getTimeContentsRequested for these targets with each badge's
                // startdate.
                PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.NOTICE);
                break;
            case NEWS:
                webviewType = Promotion.PromotionWebviewType.NEWS;
                PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.NEWS);
                break;
            case BANNER:
                webviewType = Promotion.PromotionWebviewType.BANNER;
                // BANNER overrides the dialog flag only: for showPromotion(BANNER, true, l) the
                // request still carries isForced true, while the dialog receives false.
                showAlways = false;
                break;
        }

        // A final copy is needed because the anonymous listener below can only capture effectively
        // final locals and showAlways may be reassigned in the switch.
        final boolean finalShowAlways = showAlways;
        PromotionNetwork.getInstance().apiInit(null, webviewType, isForced, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                if (!resultApi.isSuccess()) {
                    Logger.w(Promotion.TAG, "[Mercury::init] request failed : " + resultApi.toString());
                    Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI( -5, httpClientResponse.toString()).toString());
                    // Transport failure closes the view with code -5 without any open event, so
                    // the caller receives onPromotionViewClose alone.
                    listener.onPromotionViewClose(new ResultAPI( -5, httpClientResponse.toString()));
                    return;
                }

                PromotionNetwork.ResponseInit responseInit = new PromotionNetwork.ResponseInit(httpClientResponse.content);

                // A successful HTTP exchange can still carry a non-200 result_code in its body;
                // that case closes with code -8 and the response text.
                if (responseInit.result_code != HttpURLConnection.HTTP_OK) {
                    Logger.w(Promotion.TAG, "[Mercury::init] response failed : " + httpClientResponse.toString());
                    Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI( -8, httpClientResponse.toString()).toString());
                    listener.onPromotionViewClose(new ResultAPI( -8, httpClientResponse.toString()));
                    return;
                }

                Logger.i(Promotion.TAG, "[Mercury::init] success : " + responseInit.toString());

                final PromotionDialog promotionDialog = new PromotionDialog(Configuration.getContext());
                // The close callback dismisses the dialog first, then reports success or -8
                // depending on the result the dialog passes in, and finally clears the shared
                // listener field so it no longer points at a closed dialog.
                PromotionDialog.PromotionDialogListener promotionDialogListener = new PromotionDialog.PromotionDialogListener() {
                    @Override
                    public void needDialogClosed(ResultAPI result) {
                        promotionDialog.dismissMercury();
                        if(result.isSuccess()){
                            Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI().toString());
                            listener.onPromotionViewClose(new ResultAPI());
                        }else{
                            Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI(-8, httpClientResponse.toString()).toString());
                            listener.onPromotionViewClose(new ResultAPI(-8, httpClientResponse.toString()));
                        }
                        PromotionImpl promotion = PromotionImpl.getInstance();
                        promotion.mPromotionDialogListener = null;
                    }

                    @Override
                    public void onDialogShow() {
                        Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI().toString());
                        listener.onPromotionViewOpen(new ResultAPI());
                    }
                };
                // The field is set before show so the listener is already reachable through the
                // singleton while the dialog is being shown.
                PromotionImpl promotion = PromotionImpl.getInstance();
                promotion.mPromotionDialogListener = promotionDialogListener;
                promotionDialog.show(responseInit, finalShowAlways, promotionDialogListener);
            }
        });
    }

    /**
     * Opens custom content identified by content_key. An empty or null key returns at once without
     * calling the listener, so the caller gets neither an open nor a close event in that case.
     */
    public void showCustomContents(Promotion.PromotionCustomType customType, String content_key, final Promotion.PromotionViewListener listener){

        final String apiName = Logger.getCallMethodName(2);

        if(TextUtils.isEmpty(content_key)){
            Logger.w(Promotion.TAG, "[Mercury::init] request failed : content_key is empty");
            return;
        }

        Promotion.PromotionWebviewType webviewType = null;
        Promotion.PromotionBadgeTarget badgeTarget = null;

        // Maps the custom type to a webview type; only VIEW and BOARD also get a badge target,
        // SPOT and DIRECT leave badgeTarget null.
        switch(customType){
            case VIEW:
            {
                webviewType = Promotion.PromotionWebviewType.CUSTOM_VIEW;
                badgeTarget = Promotion.PromotionBadgeTarget.CUSTOMVIEW;
                break;
            }
            case BOARD:
            {
                webviewType = Promotion.PromotionWebviewType.CUSTOM_BOARD;
                badgeTarget = Promotion.PromotionBadgeTarget.CUSTOMBOARD;
                break;
            }
            case SPOT:
            {
                webviewType = Promotion.PromotionWebviewType.SPOT;
                break;
            }
            case DIRECT:
            {
                webviewType = Promotion.PromotionWebviewType.DIRECT;
                break;
            }
        }

        // Badge request time is recorded only for VIEW and BOARD, which matches the case where
        // badgeTarget was set; SPOT and DIRECT are skipped so the manager never receives null.
        switch (customType){
            case VIEW:
            case BOARD:
                PromotionBadgeManager.memorizeContentsRequest(badgeTarget);
                break;
        }

        // DIRECT makes no network call: a response with result_code 200 and one fullscreen
        // "direct" entry is built locally, its url formed from the NEW_PROMOTION base URL plus
        // "/news/direct" and carrying the caller's content_key.
        if(customType == Promotion.PromotionCustomType.DIRECT ){
            PromotionNetwork.ResponseInit responseInit = new PromotionNetwork.ResponseInit("{" +
                    "result_code:200, " +
                    "result_message:\"Success\", " +
                    "count:1," +
                    "webview:[{" +
                    "url:\"" + UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/" + "news/direct" + "\", " +
                    "type_webview:\"" + "direct" + "\", " +
                    "content_key:\"" + content_key + "\", " +
                    "style:\"" + "fullscreen" + "\"}]}");
            final PromotionDialog promotionDialog = new PromotionDialog(Configuration.getContext());
            PromotionDialog.PromotionDialogListener promotionDialogListener = new PromotionDialog.PromotionDialogListener() {
                @Override
                public void needDialogClosed(ResultAPI result) {
                    promotionDialog.dismissMercury();
                    Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI().toString());
                    listener.onPromotionViewClose(new ResultAPI());
                    PromotionImpl promotion = PromotionImpl.getInstance();
                    promotion.mPromotionDialogListener = null;
                }

                @Override
                public void onDialogShow() {
                    Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI().toString());
                    listener.onPromotionViewOpen(new ResultAPI());
                }
            };
            PromotionImpl promotion = PromotionImpl.getInstance();
            promotion.mPromotionDialogListener = promotionDialogListener;
            // The dialog is shown with the always-show flag false, as in the network path below.
            promotionDialog.show(responseInit, false, promotionDialogListener);
            // Returning here keeps the DIRECT case from falling through to the apiInit request
            // below.
            return;
        }

        // Here content_key is sent with the request, unlike showPromotion which passes null.
        PromotionNetwork.getInstance().apiInit(content_key, webviewType, false, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                if (!resultApi.isSuccess()) {
                    Logger.w(Promotion.TAG, "[Mercury::init] request failed : " + resultApi.toString());
                    Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI( -5, httpClientResponse.toString()).toString());
                    listener.onPromotionViewClose(new ResultAPI( -5, httpClientResponse.toString()));
                    return;
                }

                PromotionNetwork.ResponseInit responseInit = new PromotionNetwork.ResponseInit(httpClientResponse.content);

                if (responseInit.result_code != HttpURLConnection.HTTP_OK) {
                    Logger.w(Promotion.TAG, "[Mercury::init] response failed : " + httpClientResponse.toString());
                    Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI( -8, httpClientResponse.toString()).toString());
                    listener.onPromotionViewClose(new ResultAPI( -8, httpClientResponse.toString()));
                    return;
                }

                Logger.i(Promotion.TAG, "[Mercury::init] success : " + responseInit.toString());

                final PromotionDialog promotionDialog = new PromotionDialog(Configuration.getContext());
                PromotionDialog.PromotionDialogListener promotionDialogListener = new PromotionDialog.PromotionDialogListener() {
                    @Override
                    public void needDialogClosed(ResultAPI result) {
                        promotionDialog.dismissMercury();
                        if(result.isSuccess()){
                            Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI().toString());
                            listener.onPromotionViewClose(new ResultAPI());
                        }else{
                            Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI(-8, httpClientResponse.toString()).toString());
                            listener.onPromotionViewClose(new ResultAPI(-8, httpClientResponse.toString()));
                        }
                        PromotionImpl promotion = PromotionImpl.getInstance();
                        promotion.mPromotionDialogListener = null;
                    }

                    @Override
                    public void onDialogShow() {
                        Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI().toString());
                        listener.onPromotionViewOpen(new ResultAPI());
                    }
                };
                PromotionImpl promotion = PromotionImpl.getInstance();
                promotion.mPromotionDialogListener = promotionDialogListener;
                promotionDialog.show(responseInit, false, promotionDialogListener);
            }
        });
    }

    /**
     * Requests the offerwall entry, saves its state to Property and opens the offerwall dialog;
     * this is also a second place besides initialize where the cached offerwall state is
     * refreshed.
     */
    public void showOfferwall(final Promotion.PromotionViewListener listener){

        final String apiName = Logger.getCallMethodName(2);
        PromotionNetwork.getInstance().apiInit(null, Promotion.PromotionWebviewType.OFFERWALL, false, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                if(!resultApi.isSuccess()){
                    Logger.w(Promotion.TAG, "[Offerwall::apiInit] request failed : " + resultApi.toString());
                    Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI( -5, httpClientResponse.toString()).toString());
                    listener.onPromotionViewClose(new ResultAPI( -5, httpClientResponse.toString()));
                    return;
                }
                PromotionNetwork.ResponseInit responseInit = new PromotionNetwork.ResponseInit(httpClientResponse.content);
                if(responseInit.result_code != HttpURLConnection.HTTP_OK){
                    Logger.w(Promotion.TAG, "[Mercury::init] response failed : " + httpClientResponse.toString());
                    Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI( -8, httpClientResponse.toString()).toString());
                    listener.onPromotionViewClose(new ResultAPI( -8, httpClientResponse.toString()));
                    return;
                }
                Logger.i(Promotion.TAG, "[Mercury::init] success : " + responseInit.toString());

                if(!Property.getInstance().isLoaded()){
                    Property.getInstance().loadProperties(Configuration.getContext());
                }
                // The first entry's state is cached before the dialog opens, so getOfferwallState
                // reflects it even if the user closes the dialog at once.
                Property.getInstance().setValue("promotion.offerwall_state", Integer.toString(responseInit.webview_infos.get(0).state));
                Property.getInstance().writeProperties(Configuration.getContext());

                final PromotionDialog promotionDialog = new PromotionDialog(Configuration.getContext());
                PromotionDialog.PromotionDialogListener promotionDialogListener = new PromotionDialog.PromotionDialogListener() {
                    @Override
                    public void needDialogClosed(ResultAPI result) {
                        // The offerwall dialog is closed with dismissOfferwall rather than
                        // dismissMercury, and the shared listener field is neither set nor cleared
                        // on this path.
                        promotionDialog.dismissOfferwall();
                        if(result.isSuccess()){
                            Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI().toString());
                            listener.onPromotionViewClose(new ResultAPI());
                        }else{
                            Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI(-8, httpClientResponse.toString()).toString());
                            listener.onPromotionViewClose(new ResultAPI(-8, httpClientResponse.toString()));
                        }
                    }

                    @Override
                    public void onDialogShow() {
                        Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI().toString());
                        listener.onPromotionViewOpen(new ResultAPI());
                    }
                };
                promotionDialog.show(responseInit, false, promotionDialogListener);
            }
        });
    }

    /**
     * Asks the server whether a review prompt should be shown and, only when the response passes
     * three checks, opens PromotionReviewDialog.
     */
    public void showReview(final Promotion.PromotionViewListener listener) {

        final String apiName = Logger.getCallMethodName(2);
        PromotionNetwork.getInstance().apiReview(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                if (!resultApi.isSuccess()) {
                    Logger.w(Promotion.TAG, "[apiReview] request failed : " + resultApi.toString());
                    Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI( -5, httpClientResponse.toString()).toString());
                    listener.onPromotionViewClose(new ResultAPI( -5, httpClientResponse.toString()));
                    return;
                }

                final PromotionNetwork.ResponseReview responseReview = new PromotionNetwork.ResponseReview(httpClientResponse.content);

                Logger.i(Promotion.TAG, "[apiReview] request success : " + responseReview.toString());

                if (responseReview.result_code != HttpURLConnection.HTTP_OK) {
                    Logger.w(Promotion.TAG, "[apiReview] response error : " + responseReview.toString());
                    Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI( -8, httpClientResponse.toString()).toString());
                    listener.onPromotionViewClose(new ResultAPI( -8, httpClientResponse.toString()));
                    return;
                }

                // A server state other than 1 means no prompt: the view closes with code 0 and a
                // null message, and the dialog is never created.
                if (responseReview.state != 1) {
                    Logger.w(Promotion.TAG, "[apiReview] response state is not 1(true) : " + responseReview.toString());
                    Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI( 0, httpClientResponse.toString()).toString());
                    listener.onPromotionViewClose(new ResultAPI( 0, null));
                    return;
                }

                // Each of the url, title and message must be non-empty; for example an empty
                // label_msg closes the view with -8 and a null message instead of showing a
                // dialog.
                if ("".equals(responseReview.url) || "".equals(responseReview.label_title) || "".equals(responseReview.label_msg)) {
                    Logger.w(Promotion.TAG, "[apiReview] response data error : " + responseReview.toString());
                    Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI( -8, httpClientResponse.toString()).toString());
                    listener.onPromotionViewClose(new ResultAPI( -8, null));
                    return;
                }

                // Every user choice is first logged to the server with its own keyword, "ok",
                // "next" or "no", then closes the view with a success result whatever the logging
                // outcome.
                PromotionReviewDialog promotionReviewDialog = new PromotionReviewDialog(Configuration.getContext(), responseReview, new PromotionReviewDialog.PromotionReviewDialogListener() {
                    @Override
                    public void onReview() {
                        logReview("ok");
                        listener.onPromotionViewClose(new ResultAPI());
                    }

                    @Override
                    public void onNext() {
                        logReview("next");
                        listener.onPromotionViewClose(new ResultAPI());
                    }

                    @Override
                    public void onCancel() {
                        logReview("no");
                        listener.onPromotionViewClose(new ResultAPI());
                    }

                    @Override
                    public void onDialogShow() {
                        listener.onPromotionViewOpen(new ResultAPI());
                    }
                });
                promotionReviewDialog.show();
            }
        });
    }

    /**
     * Sends the user's review choice to the server without waiting; the outcome is only written to
     * the log and never reaches the view listener.
     */
    private void logReview(String userSelected) {
        PromotionNetwork.getInstance().apiReviewClick(userSelected, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                if (!resultApi.isSuccess()) {
                    Logger.w(Promotion.TAG, "[Mercury::loggingReview] request failed : " + resultApi.toString());
                    return;
                }

                PromotionNetwork.ResponseReviewClick responseLoggingReview = new PromotionNetwork.ResponseReviewClick(httpClientResponse.content);

                Logger.i(Promotion.TAG, "[Mercury::ResponseLoggingReview] " + responseLoggingReview.toString());
            }
        });
    }

    /**
     * Shows the exit dialog with "more games" data; the dialog is shown whether or not result_code
     * is 200, and only a transport failure prevents it.
     */
    public void showExit(final Promotion.PromotionViewListener listener) {
        final String apiName = Logger.getCallMethodName(2);
        PromotionNetwork.getInstance().apiMoregames(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                if (!resultApi.isSuccess()) {
                    Logger.w(Promotion.TAG, "[Mercury::apiMoregames] request failed : " + resultApi.toString());
                    Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI( -5, httpClientResponse.toString()).toString());
                    listener.onPromotionViewClose(new ResultAPI( -5, httpClientResponse.toString()));
                    return;
                }

                final PromotionNetwork.ResponseMoregames responseApiMoregames = new PromotionNetwork.ResponseMoregames(httpClientResponse.content);

                Logger.i(Promotion.TAG, "[Mercury::ResponseApiMoregames] " + responseApiMoregames.toString());

                if (responseApiMoregames.result_code != HttpURLConnection.HTTP_OK) {
                    // 서버에 더보기 관련된 api 에러가 났을 때도 사용자가 원하는 반응으로 다이얼로그는 표시
                }

                PromotionExitDialog promotionExitDialog = new PromotionExitDialog(Configuration.getContext(), responseApiMoregames, new PromotionExitDialog.PromotionExitDialogListener() {

                    @Override
                    public void onMoreGames() {
                        // Choosing more games logs "more" and closes the view, but does not ask
                        // the app to exit.
                        logExit("more");
                        listener.onPromotionViewClose(new ResultAPI());
                    }

                    @Override
                    public void onExit() {
                        // On exit the close event is sent before onPromotionNeedToExit, so a
                        // listener that ends the app in the exit callback has already received the
                        // close.
                        logExit("close");
                        Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI().toString());
                        listener.onPromotionViewClose(new ResultAPI());
                        listener.onPromotionNeedToExit(new ResultAPI());
                    }

                    @Override
                    public void onCancel() {
                        logExit("cancel");
                        listener.onPromotionViewClose(new ResultAPI());
                    }

                    @Override
                    public void onDialogShow() {
                        listener.onPromotionViewOpen(new ResultAPI());
                    }
                });
                promotionExitDialog.show();
            }
        });
    }

    /**
     * Sends the exit dialog choice to the server; like logReview, failures are only logged.
     */
    private void logExit(String userSelected) {
        PromotionNetwork.getInstance().apiMoregamesClick(userSelected, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                if (!resultApi.isSuccess()) {
                    Logger.w(Promotion.TAG, "[Mercury::loggingMoregames] request failed : " + resultApi.toString());
                    return;
                }

                PromotionNetwork.ResponseMoregamesClick responseLoggingMoregames = new PromotionNetwork.ResponseMoregamesClick(httpClientResponse.content);

                Logger.i(Promotion.TAG, "[Mercury::ResponseLoggingMoregames] " + responseLoggingMoregames.toString());
            }
        });
    }

    /**
     * Returns, instead of showing, the URL and request body for each content entry so the caller
     * can display it itself. customType must not be null, since switching on a null enum throws.
     */
    public void getViewInfo(Promotion.PromotionCustomType customType, String content_key, final Promotion.PromotionInfoListener listener) {

        final String apiName = Logger.getCallMethodName(2);
        Promotion.PromotionWebviewType webviewType = null;
        switch(customType){
            case VIEW:
            {
                webviewType = Promotion.PromotionWebviewType.CUSTOM_VIEW;
                break;
            }
            case BOARD:
            {
                webviewType = Promotion.PromotionWebviewType.CUSTOM_BOARD;
                break;
            }
            case SPOT:
            {
                webviewType = Promotion.PromotionWebviewType.SPOT;
                break;
            }
            case DIRECT:
            {
                webviewType = Promotion.PromotionWebviewType.DIRECT;
                break;
            }
        }

        Promotion.PromotionWebviewType finalWebviewType = webviewType;
        PromotionNetwork.getInstance().apiInit(content_key, finalWebviewType, false, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                // Stays null on both failure paths, so the listener receives a null list there
                // rather than an empty one.
                ArrayList<Promotion.PromotionViewInfo> retVal = null;

                if (!resultApi.isSuccess()) {
                    Logger.w(Promotion.TAG, "[Mercury::init] request failed : " + resultApi.toString());
                    Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI( -5, httpClientResponse.toString()).toString());
                    // The failure paths call the listener directly on the callback's thread, while
                    // the success path below posts to the main thread.
                    listener.onViewInfoReceive(new ResultAPI( -5, httpClientResponse.toString()),retVal);
                    return;
                }

                PromotionNetwork.ResponseInit responseInit = new PromotionNetwork.ResponseInit(httpClientResponse.content);

                if (responseInit.result_code != HttpURLConnection.HTTP_OK) {
                    Logger.w(Promotion.TAG, "[Mercury::init] response failed : " + httpClientResponse.toString());
                    Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI( -8, httpClientResponse.toString()).toString());
                    listener.onViewInfoReceive(new ResultAPI( -8, httpClientResponse.toString()),retVal);
                    return;
                }

                Logger.i(Promotion.TAG, "[Mercury::init] success : " + responseInit.toString());

                ArrayList<Promotion.PromotionViewInfo> promotionViewInfos = new ArrayList<Promotion.PromotionViewInfo>();
                // An exception part way through stops the loop, but entries already added are kept
                // and still delivered with the original success result.
                try{
                    for(int i = 0; i < responseInit.webview_infos.size(); ++i){
                        PromotionNetwork.ResponseInit.WebviewInfo webviewInfo = responseInit.webview_infos.get(i);
                        JSONObject paramPromotion = new JSONObject();;
                        try {
                            paramPromotion.put("content_key", webviewInfo.content_key);
                            paramPromotion.put("pid", webviewInfo.pid);
                            paramPromotion.put("type_webview",webviewInfo.type_webview);
                            // Each entry's parameters carry forced set to "on" together with the
                            // entry's own content_key, pid and type_webview, so the request body
                            // is specific to that entry.
                            paramPromotion.put("forced", "on");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The per-entry parameters are wrapped by generateRequestObject, and its
                        // string form becomes the body stored beside the entry's url.
                        JSONObject param = PromotionNetwork.getInstance().generateRequestObject(paramPromotion);
                        Promotion.PromotionViewInfo info = new Promotion.PromotionViewInfo(webviewInfo.url, param.toString());

                        promotionViewInfos.add(info);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                Logger.apiCallbackLog(Promotion.TAG, apiName, resultApi.toString());
                retVal = promotionViewInfos;
                final ArrayList<Promotion.PromotionViewInfo> finalRetVal = retVal;
                // The list is delivered on the main thread through a Handler on the main Looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onViewInfoReceive(resultApi, finalRetVal);
                    }
                });
            }
        });
    }

    /**
     * Collects the badges that are active now and newer than the last time the matching content
     * was requested, and delivers them on the main thread.
     */
    public void getBadgeInfo(final Promotion.PromotionInfoListener listener)
    {
        final String apiName = Logger.getCallMethodName(2);

        PromotionNetwork.getInstance().getBadge(null, Promotion.PromotionWebviewType.ALL, false, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                // Created up front so the success path always delivers a list, empty when no badge
                // qualifies; the failure paths pass null instead.
                ArrayList<Promotion.PromotionBadge> retVal = new ArrayList<>();

                if (!resultApi.isSuccess()) {
                    Logger.w(Promotion.TAG, "[Mercury::initAll] request failed : " + resultApi.toString());
                    Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI( -5, httpClientResponse.toString()).toString());
                    listener.onBadgeInfoReceive(new ResultAPI( -5, httpClientResponse.toString()),null);
                    return;
                }

                PromotionNetwork.ResponseInit responseInit = new PromotionNetwork.ResponseInit(httpClientResponse.content);

                if (responseInit.result_code != HttpURLConnection.HTTP_OK) {
                    Logger.w(Promotion.TAG, "[Mercury::initAll] response failed : " + httpClientResponse.toString());
                    Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI( -8, httpClientResponse.toString()).toString());
                    listener.onBadgeInfoReceive(new ResultAPI( -8, httpClientResponse.toString()),null);
                    return;
                }

                Logger.i(Promotion.TAG, "[Mercury::initAll] success : " + responseInit.toString());

                try {
                    for(int i=0; i<responseInit.webview_infos.size(); ++i){
                        PromotionNetwork.ResponseInit.WebviewInfo webviewInfo = responseInit.webview_infos.get(i);
                        PromotionNetwork.ResponseInit.WebviewInfo.Badge badge = webviewInfo.badge;
                        if (badge != null)
                        {
                            Promotion.PromotionBadgeTarget target = null;
                            // Only news, notice, custom_board and custom_view entries map to a
                            // badge target; any other type_webview leaves target null and the
                            // entry is skipped.
                            switch(webviewInfo.type_webview)
                            {
                                case "news":
                                    target = Promotion.PromotionBadgeTarget.NEWS;
                                    break;
                                case "notice":
                                    target = Promotion.PromotionBadgeTarget.NOTICE;
                                    break;
                                case "custom_board":
                                    target = Promotion.PromotionBadgeTarget.CUSTOMBOARD;
                                    break;
                                case "custom_view":
                                    target = Promotion.PromotionBadgeTarget.CUSTOMVIEW;
                                    break;
                            }
                            if (target == null)
                                continue;

                            // Time is compared in whole seconds: now is epoch milliseconds divided
                            // by 1000 and expire is in hours, so expire 2 gives 7200 seconds.
                            long now = System.currentTimeMillis()/1000;
                            long startdate = badge.startdate;
                            long expireSecond = badge.expire*3600;
                            Logger.i(Promotion.TAG, "[Mercury::initBadge] onHttpRequest() : ");
                            Logger.i(Promotion.TAG, " :: now....is = " + now);
                            Logger.i(Promotion.TAG, " :: startdate = " + startdate);
                            Logger.i(Promotion.TAG, " :: expire at = " + (startdate+expireSecond));
                            Logger.i(Promotion.TAG, " :: showed at = " + PromotionBadgeManager.getTimeContentsRequested(target));
                            // A badge is live while startdate <= now < startdate + expire*3600;
                            // with startdate 1000 and expire 2 the window is 1000 up to 8199, so
                            // now 5000 qualifies.
                            if (startdate <= now && now < (startdate + expireSecond))
                            {
                                // The badge is added only if the content was last requested before
                                // the badge started; with startdate 1000, a recorded time of 900
                                // keeps it and 1200 drops it.
                                if (PromotionBadgeManager.getTimeContentsRequested(target) < startdate)
                                {
                                    retVal.add(new Promotion.PromotionBadge(target,webviewInfo.content_key,badge.type_badge));
                                }
                            }

                        }

                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                Logger.apiCallbackLog(Promotion.TAG, apiName, resultApi.toString());

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBadgeInfoReceive(resultApi, retVal);
                    }
                });
            }
        });
    }

    /**
     * Reads the cached offerwall state without any network call; "1" maps to ENABLED, "0" to
     * DISABLED, and anything else, including a value never stored, to UNKNOWN.
     */
    public Promotion.OfferwallState getOfferwallState(){
        if(!Property.getInstance().isLoaded()){
            Property.getInstance().loadProperties(Configuration.getContext());
        }
        String state = Property.getInstance().getValue("promotion.offerwall_state");
        // A missing value is replaced with an empty string because switching on a null String
        // throws.
        if(state == null)
            state = "";

        Promotion.OfferwallState retVal = Promotion.OfferwallState.UNKNOWN;
        switch (state){
            case "1":
                retVal = Promotion.OfferwallState.ENABLED;
                break;
            case "0":
                retVal = Promotion.OfferwallState.DISABLED;
                break;
        }
        return retVal;
    }

    /**
     * Fetches invitation data and returns it with a result; a null listener is rejected up front
     * because every path below calls it.
     */
    public void getAppInvitationData(Promotion.AppInvitationDataListener listener) {
        final String apiName = Logger.getCallMethodName(2);
        if (listener == null) {
            Logger.w(Promotion.TAG, "getAppInvitationData listener is null");
            return;
        }

        PromotionNetwork.getInstance().appInvitationData(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                // A null response counts as a failure too, so the code below can read
                // httpClientResponse.content safely; this failure path posts the null result to
                // the main thread.
                if (!resultApi.isSuccess() || httpClientResponse == null) {
                    Logger.w(Promotion.TAG, "[getAppInvitationData] acquisition network fail : " + resultApi);
                    Logger.apiCallbackLog(Promotion.TAG, apiName, resultApi.toString());

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAppInvitationData(resultApi, null);
                        }
                    });
                    return;
                }

                Logger.i(Promotion.TAG, "[getAppInvitationData] acquisition network : " + resultApi + ", HttpClientResponse : " + httpClientResponse);

                try {
                    // A null body is turned into a JSONException so it reaches the same catch
                    // block as malformed JSON and is reported as -8.
                    if (httpClientResponse.content == null) {
                        throw new JSONException("response acquisition data is null");
                    }

                    JSONObject response = new JSONObject(httpClientResponse.content);
                    // getInt and getString throw when a key is missing, which also ends in the
                    // catch with code -8.
                    int result_code = response.getInt("result_code");
                    String result_message = response.getString("result_message");

                    ResultAPI result = null;
                    Promotion.AppInvitationData data = null;

                    // Only a result_code of 200 yields data, parsed from the whole body, with
                    // result code 0; any other code, for example 404, gives -8 with the server's
                    // message and null data.
                    if (result_code == 200) {
                        result = new ResultAPI(0, result_message);
                        data = new Promotion.AppInvitationData(httpClientResponse.content);
                    }
                    else {
                        result = new ResultAPI(-8, result_message);
                    }

                    Logger.d(Promotion.TAG, "[getAppInvitationData] result : " + result + ", AppInvitationData : " + data);
                    Logger.apiCallbackLog(Promotion.TAG, apiName, result.toString());

                    // On this path the listener is called directly on the callback's thread, not
                    // posted to the main thread.
                    listener.onAppInvitationData(result, data);
                }
                catch (Exception e) {
                    String err_msg = "[getAppInvitationData] error : " + e.toString();
                    Logger.w(Promotion.TAG, err_msg);
                    Logger.apiCallbackLog(Promotion.TAG, apiName, new ResultAPI(-8, err_msg).toString());
                    listener.onAppInvitationData(new ResultAPI(-8, err_msg), null);
                }
            }
        });
    }

    /**
     * Passes the value straight to the static setter on PromotionNetwork; this instance keeps no
     * copy of it.
     */
    public void setAdditionalInfo(String additionalInfo) {
        PromotionNetwork.setAdditionalInfo(additionalInfo);
    }
}

/*
 * Takes incoming engagement URIs, queues the valid ones and, once a login type and account exist,
 * dispatches each to an SDK action or to the app's engagement listener. processURI parses and
 * queues an event, then handleEvents drains the queue in arrival order; canHandleEvents runs the
 * drain again later, for example after login. Events whose host is hive are routed by path through
 * InterworkApi to the auth, social, promotion or coupon handlers, while game events pass their raw
 * path and query to the listener. A shared handlingCount brackets asynchronous dialogs and logins,
 * so the listener sees one START before the first and one END after the last finishes. All state
 * lives in one singleton created when the class loads.
 */
package com.galvivo.userengagement;

import com.galvivo.Auth;
import com.galvivo.Auth.Account;
import com.galvivo.Auth.AuthLoginListener;
import com.galvivo.Auth.EngagementEventType;
import com.galvivo.Auth.LoginType;
import com.galvivo.Promotion;
import com.galvivo.Promotion.PromotionCustomType;
import com.galvivo.Promotion.PromotionViewListener;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive.HiveDialogType;
import com.galvivo.SocialHive.MessageContent;
import com.galvivo.SocialHive.SendMessageListener;
import com.galvivo.SocialHive.ShowHiveDialogListener;
import com.galvivo.base.Logger;
import com.galvivo.impl.AuthImpl;
import com.galvivo.impl.PromotionImpl;
import com.galvivo.impl.SocialHiveImpl;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * [User Engagement Interworking SDK]
 * UserEngagement는 유저와 특정 대상(친구, 관계된 다른 사람 등)과 연동할 수 있는 기능을 제공합니다.
 * (대부분의 연동은 UserEngagementEvent로 처리됩니다.)
 */
public class UserEngagement
{
    /**
     * Log tag shared by this class and UserEngagementCoupon; it takes the simple name of
     * Promotion, not of this class.
     */
    public static final String TAG = Promotion.class.getSimpleName();
    private static UserEngagement instance;
    /**
     * Number of asynchronous actions started by the handlers whose completion callback has not yet
     * run; START is sent when it goes from 0 to 1 and END when it goes from 1 to 0.
     */
    private int handlingCount = 0;
    /**
     * Receives START, END, EVENT, AUTH_LOGIN and COUPON notifications; every send is skipped while
     * this is null, so events handled before it is set produce no notification.
     */
    private Auth.EngagementListener engagementListener;
    /**
     * FIFO queue of validated events waiting for a logged-in state; the head is removed only after
     * it has been dispatched.
     */
    private ArrayList<UserEngagementEvent> userEngagementEvents;

    /**
     * Returns the single instance built in the static initializer, so it is never null once the
     * class has loaded.
     */
    public static UserEngagement getInstance() { return instance; }

    /**
     * Callback for consumeCoupon, given the request result, the decoded server result code and the
     * server or error message.
     */
    public static interface CouponListener
    {
        public abstract void onCouponConsume(ResultAPI resultAPI, UserEngagementCoupon.CouponConsumeResult couponConsumeResult,final String resultMessage);
    }

    public Auth.EngagementListener getEngagementListener() {
        return engagementListener;
    }

    /**
     * Swapping the listener while actions are pending sends their later END to the new listener.
     */
    public void setEngagementListener(Auth.EngagementListener engagementListener) {
        this.engagementListener = engagementListener;
    }

    static {
        instance = new UserEngagement();
    }

    private UserEngagement() {
        this.engagementListener = null;
        this.userEngagementEvents = new ArrayList<UserEngagementEvent>();
    }

    /**
     * 대기열(Queue)에 쌓여있는 Engagement Event를 처리합니다. 로그인 상태가 아니면 처리하지 않습니다.
     */
    public void canHandleEvents() {
        // Only drains the queue; if no login type or account exists yet, handleEvents returns at
        // once and the events stay queued for a later call.
        this.handleEvents();
    }

    /**
     * URI를 UserEngagementEvent로 변환하여 유효하면 대기열에 추가하고 처리합니다.
     */
    public boolean processURI(String uriString) {
        Logger.apiCalledLog(TAG, uriString);
        boolean retVal = false;
        try {
            UserEngagementEvent uee = new UserEngagementEvent(uriString);
            Logger.w(TAG, uee.toJson().toString());
            // Only events whose scheme and host passed validation are queued; the return value
            // reports queuing, not handling, so it is true even when the drain is deferred for
            // lack of a login.
            if (uee.getValidationResult() == UserEngagementEvent.ValidationResult.OK) {
                this.userEngagementEvents.add(uee);
                this.handleEvents();
                retVal = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        Logger.apiReturnLog(TAG, Boolean.toString(retVal));
        return retVal;
    }

    /**
     * [Hive SDK API]
     * 쿠폰을 소비합니다.
     * @param couponCode 쿠폰번호
     * @param couponListener 쿠폰 소비이벤트의 결과를 처리하는 리스너
     */
    public void consumeCoupon(final String couponCode,final CouponListener couponListener) {
        // Each call builds a new coupon request object; the listener is called from the HTTP
        // callback, so consumeCoupon returns before the result is known.
        UserEngagementCoupon userEngagementCoupon = new UserEngagementCoupon(couponCode,couponListener);
        userEngagementCoupon.consume();
    }

    private void handleEvents() {
        // The drain needs both the login type and the account; if either is missing everything
        // stays queued.
        Auth.LoginType loginType = AuthImpl.getInstance().getLoginType();
        Auth.Account account = AuthImpl.getInstance().getAccount();
        if(loginType == null || account == null) {
            return;
        }

        // Reads the head and removes it after the switch, so each event is dispatched once and in
        // order even when its handler does nothing.
        while (this.userEngagementEvents.isEmpty() == false) {
            Logger.w(TAG, "[UserEngagement::handleEvents]");
            UserEngagementEvent userEngagementEvent = this.userEngagementEvents.get(0);
            Logger.w(TAG, "[UserEngagement::handleEvents] Event : " + userEngagementEvent.toString());
            switch(userEngagementEvent.getHost()) {
                case "hive": {
                    String eventScheme = userEngagementEvent.getScheme();
                    switch(eventScheme) {
                        // Every scheme, including the package-name scheme, takes the same
                        // interwork route; the path picks the API and the query becomes a
                        // name-to-value map.
                        case "interwork": case "push": default:
                            String api = userEngagementEvent.getPath();
                            HashMap<String, String> param = userEngagementEvent.getHashMapQuery();
                            this.handleInterwork(api, param);
                            break;
                    }
                }
                break;
                case "game": {
                    String api = userEngagementEvent.getPath();
                    // Game events are not interpreted: the listener gets the path and the whole
                    // query string, e.g. path /getreward and query rewardid=100 become api and
                    // param.
                    String param = userEngagementEvent.getQuery();

                    if(this.engagementListener != null) {
                        JSONObject jsonObj = new JSONObject();
                        try {
                            jsonObj.put("api", api);
                            jsonObj.put("param", param);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The result is always a fresh ResultAPI and nothing here waits for the
                        // game, so the handling count is untouched.
                        this.engagementListener.onEngagement(new ResultAPI(), Auth.EngagementEventType.EVENT, jsonObj);
                    }
                }
                break;
                // Not reached for events accepted by processURI, since validation admits only the
                // hive and game hosts; the event is still removed below.
                default:
                    Logger.w(TAG, "[UserEngagement::handleEvents] Unknown host..");
                    break;
            }
            this.userEngagementEvents.remove(0);
        }
    }

    private void handleInterwork(String api, HashMap<String, String> parameter) {
        // Exact, case-sensitive match on the full path, such as /socialcafe; unknown paths are
        // dropped without notice.
        InterworkApi interworkApi = InterworkApi.getInterworkApi(api);
        if (interworkApi == null) {
            return;
        }

        switch(interworkApi.getInterworkTarget()) {
            case AUTH: this.handleAuth(interworkApi, parameter); break;
            case SOCIAL: this.handleSocial(interworkApi, parameter); break;
            case PROMOTION: this.handlePromotion(interworkApi, parameter); break;
            case USERENGAGEMENT: this.handleUserEngagement(interworkApi, parameter); break;
            // No InterworkApi constant maps to GAME, so this branch does nothing.
            case GAME: default: break;
        }
    }

    private void handleAuth(InterworkApi api, HashMap<String, String> parameter) {
        switch(api) {
            case AUTHLOGIN:
                Logger.d(TAG, "[UserEngagement::handleAuth] AUTHLOGIN");
                LoginType loginType = AuthImpl.getInstance().getLoginType();
                Account account = AuthImpl.getInstance().getAccount();
                // A login whose account carries a uid already exists, so the request is refused;
                // only a missing login or a uid-less account starts an ACCOUNT login.
                if(loginType != null && account != null && account.uid != null) {
                    Logger.d(TAG, "[UserEngagement::handleAuth] AUTHLOGIN : Only guest user is acceptable.");
                    break;
                }

                // Counted before the call so START reaches the listener before login begins; the
                // callback decrements whether login succeeded or failed.
                this.increaseHandlingCount();
                Auth.login(LoginType.ACCOUNT, new AuthLoginListener() {
                    @Override
                    public void onAuthLogin(ResultAPI resultAPI, LoginType loginType, Account curAccount, Account usedAccount) {
                        if(UserEngagement.this.engagementListener != null) {
                            JSONObject jsonObj = new JSONObject();
                            // On failure the listener still gets AUTH_LOGIN, with the failing
                            // result and an empty JSON object.
                            if(resultAPI.isSuccess() == true) {
                                try {
                                    jsonObj.put("loginType", loginType.name());
                                    jsonObj.put("currentAccount", curAccount.toJSON());
                                    jsonObj.put("usedAccount", usedAccount.toJSON());
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            UserEngagement.this.engagementListener.onEngagement(resultAPI, EngagementEventType.AUTH_LOGIN, jsonObj);
                        }

                        UserEngagement.this.decreaseHandlingCount();
                    }
                });
                break;
            default:
                Logger.d(TAG, "[UserEngagement::handleAuth] default");
                break;
        }
    }

    private void handleSocial(final InterworkApi api, HashMap<String, String> parameter) {
        String vid = null;
        // Every social action needs the current account's vid; without an account the cases below
        // break out and no callback runs.
        Account account = AuthImpl.getInstance().getAccount();
        if(account != null) {
            vid = account.vid;
        }

        switch(api) {
            case SOCIALCAFE:
                Logger.d(TAG, "[UserEngagement::handleSocial] SOCIALCAFE");
                if(vid == null) {
                    break;
                }
                // The dialog counts as pending until its callback runs, which brackets it with
                // START and END.
                this.increaseHandlingCount();
                SocialHiveImpl.getInstance().showHiveDialog(HiveDialogType.HOME, vid, new ShowHiveDialogListener() {
                    @Override
                    public void onShowHiveDialog(ResultAPI resultAPI) {
                        UserEngagement.this.decreaseHandlingCount();
                    }
                });
                break;
            case SOCIALINQUIRY:
                Logger.d(TAG, "[UserEngagement::handleSocial] SOCIALINQUERY");
                if(vid == null) {
                    break;
                }
                this.increaseHandlingCount();
                SocialHiveImpl.getInstance().showHiveDialog(HiveDialogType.INQUIRY, vid, new ShowHiveDialogListener() {
                    @Override
                    public void onShowHiveDialog(ResultAPI resultAPI) {
                        UserEngagement.this.decreaseHandlingCount();
                    }
                });
                break;
            case SOCIALINVITATION:
                Logger.d(TAG, "[UserEngagement::handleSocial] SOCIALINVIATATION");
                // Invitations need a uid query parameter; the message text is always empty and any
                // text parameter is ignored.
                String targetUid = parameter.get("uid");
                String message = "";				// 빈 문자열
                if(vid == null || targetUid == null) {
                    break;
                }

                MessageContent messageContent = new MessageContent(vid, targetUid, message, "", "", false);
                // Message sends are not counted and their results are discarded, so they never
                // trigger START or END.
                SocialHiveImpl.getInstance().sendInvitationMessage(messageContent, new SendMessageListener() {
                    @Override
                    public void onSendMessage(ResultAPI resultAPI) {
                        // 아무것도 하지 않는다.
                    }
                });

                break;
            case SOCIALMESSAGE:
                Logger.d(TAG, "[UserEngagement::handleSocial] SOCIALMESSAGE");
                targetUid = parameter.get("uid");
                // The text parameter may be absent; only vid and uid are checked before sending.
                message = parameter.get("text");
                if(vid == null || targetUid == null) {
                    break;
                }

                messageContent = new MessageContent(vid, targetUid, message, "", "", false);
                SocialHiveImpl.getInstance().sendMessage(messageContent, new SendMessageListener() {
                    @Override
                    public void onSendMessage(ResultAPI resultAPI) {
                        // 아무것도 하지 않는다.
                    }
                });
                break;
            default:
                Logger.d(Auth.TAG, "[Auth::handleSocial] default");
                break;
        }
    }

    private void handlePromotion(InterworkApi api, HashMap<String, String> parameter) {
        switch (api) {
            case OFFERWALLSHOW:
                Logger.d(TAG, "[UserEngagement::handlePromotion] OFFERWALLSHOW");
                // The offerwall stays counted until onPromotionViewClose; the open and exit
                // callbacks do not change the count.
                this.increaseHandlingCount();
                PromotionImpl.getInstance().showOfferwall(new PromotionViewListener() {
                    @Override
                    public void onPromotionViewOpen(ResultAPI resultAPI) { }

                    @Override
                    public void onPromotionViewClose(ResultAPI resultAPI) {
                        UserEngagement.this.decreaseHandlingCount();
                    }

                    @Override
                    public void onPromotionNeedToExit(ResultAPI resultAPI) { }
                });
                break;
            case PROMOTIONSHOW:
                Logger.d(TAG, "[UserEngagement::handlePromotion] PROMOTIONSHOW");
                // The type query parameter is the view id passed to showCustomContents; without it
                // nothing is shown.
                String viewId = parameter.get("type");
                if(viewId == null) {
                    break;
                }

                // A promotion dialog with a registered listener is asked to close before the
                // custom view is shown.
                if(PromotionImpl.getInstance().mPromotionDialogListener != null){
                    PromotionImpl.getInstance().mPromotionDialogListener.needDialogClosed(new ResultAPI());
                }
                this.increaseHandlingCount();
                PromotionImpl.getInstance().showCustomContents(PromotionCustomType.VIEW, viewId, new PromotionViewListener() {
                    @Override
                    public void onPromotionViewOpen(ResultAPI resultAPI) {}

                    @Override
                    public void onPromotionViewClose(ResultAPI resultAPI) {
                        UserEngagement.this.decreaseHandlingCount();
                    }

                    @Override
                    public void onPromotionNeedToExit(ResultAPI resultAPI) { }
                });
                break;
            default:
                Logger.d(TAG, "[UserEngagement::handlePromotion] default");
                break;
        }
    }

    private void handleUserEngagement(InterworkApi api, HashMap<String, String> parameter) {
        switch (api) {
            case PROMOTIONCOUPON:
                Logger.d(TAG, "[UserEngagement::handleUserEngagement] PROMOTIONCOUPON");
                // Reads the couponid query parameter; coupon consumption is not counted, so no
                // START or END surrounds it.
                final String couponCode = parameter.get("couponid");
                if(couponCode == null) {
                    break;
                }

                this.consumeCoupon(couponCode, new UserEngagement.CouponListener() {
                    @Override
                    public void onCouponConsume(ResultAPI resultAPI, UserEngagementCoupon.CouponConsumeResult result, String message) {
                        // The listener always gets a successful ResultAPI and the outcome is
                        // carried in code, e.g. server code 301 arrives as NoMatching and is sent
                        // on as code 301, while a transport failure is sent as 501.
                        if(UserEngagement.this.engagementListener != null) {
                            JSONObject jsonObj = new JSONObject();
                            try {
                                jsonObj.put("code", result.getValue());
                                jsonObj.put("message", message);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            UserEngagement.this.engagementListener.onEngagement(new ResultAPI(), EngagementEventType.COUPON, jsonObj);
                        }
                    }
                });
                break;
            default:
                Logger.d(TAG, "[UserEngagement::handleUserEngagement] default");
                break;
        }

    }

    /**
     * Example: opening the cafe dialog and then an offerwall sends START once and raises the count
     * to 2; END follows only when the second of them closes.
     */
    private void increaseHandlingCount() {
        if(this.handlingCount == 0 && this.engagementListener != null) {
            this.engagementListener.onEngagement(new ResultAPI(), EngagementEventType.START, null);
        }
        this.handlingCount++;
    }

    /**
     * Relies on each decrement pairing with an earlier increment; the count is not clamped at
     * zero.
     */
    private void decreaseHandlingCount() {
        this.handlingCount--;
        if(this.handlingCount == 0 && this.engagementListener != null) {
            this.engagementListener.onEngagement(new ResultAPI(), EngagementEventType.END, null);
        }
    }

    /**
     * 연동 대상
     */
    public static enum InterworkTarget {
        /**
         * Path strings exposed through getValue; routing in this file goes by InterworkApi, not by
         * these values.
         */
        AUTH("/auth"),
        SOCIAL("/social"),
        PROMOTION("/promotion"),
        USERENGAGEMENT("/userengagement"), GAME("/game"),
        ;

        private String value;

        private InterworkTarget(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * 연동 API
     */
    public static enum InterworkApi {
        /**
         * Each constant pairs the exact URI path with the handler group that runs it.
         */
        AUTHLOGIN("/authlogin", InterworkTarget.AUTH),
        SOCIALCAFE("/socialcafe", InterworkTarget.SOCIAL),
        SOCIALINQUIRY("/socialinquiry", InterworkTarget.SOCIAL),
        SOCIALMESSAGE("/socialmessage", InterworkTarget.SOCIAL),
        SOCIALINVITATION("/socialinvitation", InterworkTarget.SOCIAL),
        PROMOTIONSHOW("/promotionshow", InterworkTarget.PROMOTION),
        OFFERWALLSHOW("/offerwallshow", InterworkTarget.PROMOTION),
        PROMOTIONCOUPON("/promotioncoupon", InterworkTarget.USERENGAGEMENT),
        ;

        /**
         * One raw map keyed by both path strings and targets; each later constant overwrites its
         * target's key, so a target ends up mapped to the last-declared API for it.
         */
        private static HashMap<Object, InterworkApi> map = new HashMap();

        static {
            for(InterworkApi interworkApi : InterworkApi.values()) {
                map.put(interworkApi.value, interworkApi);
                map.put(interworkApi.interworkTarget, interworkApi);
            }
        }

        private String value;
        private InterworkTarget interworkTarget;

        private InterworkApi(String value, InterworkTarget target) {
            this.value = value;
            this.interworkTarget = target;
        }

        public String getValue() {
            return this.value;
        }

        public InterworkTarget getInterworkTarget() {
            return this.interworkTarget;
        }

        /**
         * Returns null for any path not listed, which handleInterwork treats as an event to
         * ignore.
         */
        public static InterworkApi getInterworkApi(String key) {
            return map.get(key);
        }

        /**
         * Returns one API per target, the last declared: SOCIAL gives SOCIALINVITATION, PROMOTION
         * gives OFFERWALLSHOW and GAME gives null.
         */
        public static InterworkApi getInterworkApi(InterworkTarget key) {
            return map.get(key);
        }
    }
}

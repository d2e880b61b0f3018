package com.galvivo;

import android.text.TextUtils;

import com.galvivo.base.DataModel;
import com.galvivo.base.Logger;
import com.galvivo.impl.PromotionImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry point for promotions. Every call logs, delegates to the PromotionImpl singleton,
 * then logs the return.
 */
public class Promotion {
    public static final String TAG = Promotion.class.getSimpleName();

    /**
     *  A type of view of promotion.
     * There are 3 types like this
     */
    public enum PromotionViewType {
        //web view type
        BANNER          ("banner"),
        NEWS            ("news"),
        NOTICE          ("notice");

        private String value;

        PromotionViewType(String value) {
            this.value  = value;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * The map declaration must stay above the static block that fills it. A static block may
         * not assign through a field declared later.
         */
        private static Map<String, PromotionViewType> map = new HashMap<String, PromotionViewType>();

        static {
            for (PromotionViewType type : PromotionViewType.values()) {
                map.put(type.value, type);
            }
        }

        /**
         * Lookup is an exact, case-sensitive match on the string value. Unknown text such as
         * "Banner" returns null.
         */
        public static PromotionViewType get(String value) {
            return map.get(value);
        }
    }

    /**
     *  A view type for the promotion that is not a Promotion.showPromotion API.
     * There are 4 types like this
     */
    public enum PromotionCustomType {
        //custom view
        VIEW          ("view"),
        BOARD         ("board"),
        SPOT          ("spot"),
        DIRECT        ("direct");

        private String value;

        PromotionCustomType(String value) {
            this.value  = value;
        }

        public String getValue() {
            return this.value;
        }

        private static Map<String, PromotionCustomType> map = new HashMap<String, PromotionCustomType>();

        static {
            for (PromotionCustomType type : PromotionCustomType.values()) {
                map.put(type.value, type);
            }
        }

        /**
         * Exact match on the string value, e.g. "spot" gives SPOT. Anything else returns null.
         */
        public static PromotionCustomType get(String value) {
            return map.get(value);
        }
    }

    /**
     * A type of the web view
     * There are 11 types like this
     */
    public enum PromotionWebviewType {
        //web view type
        ALL             ("all"),
        NEWS            ("news"),
        NOTICE          ("notice"),
        BANNER          ("banner"),
        SPOT            ("spot"),
        CUSTOM_BOARD    ("custom_board"),
        CUSTOM_VIEW     ("custom_view"),
        OFFERWALL       ("offerwall"),
        UA              ("ua"),
        DIRECT          ("direct"),
        COMPANION       ("companion");

        private String value;

        PromotionWebviewType(String value) {
            this.value  = value;
        }

        public String getValue() {
            return this.value;
        }

        private static Map<String, PromotionWebviewType> map = new HashMap<String, PromotionWebviewType>();

        static {
            for (PromotionWebviewType type : PromotionWebviewType.values()) {
                map.put(type.value, type);
            }
        }

        /**
         * Exact match. Values shared with other enums map to this enum's own constant, e.g. "news"
         * gives PromotionWebviewType.NEWS.
         */
        public static PromotionWebviewType get(String value) {
            return map.get(value);
        }
    }

    /**
     * A state of offerwall
     */
    public enum OfferwallState {
        ENABLED         ("enabled"),
        DISABLED        ("disabled"),
        UNKNOWN        ("unknown");

        private String value;

        OfferwallState(String value) {
            this.value  = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * A target type of badge
     * There are 4 types like this
     */
    public enum PromotionBadgeTarget {
        //badges
        NEWS            ("news", "promotion.time_requested_new"),
        NOTICE          ("notice", "promotion.time_requested_notice"),
        CUSTOMVIEW      ("customview", "promotion.time_requested_customview"),
        CUSTOMBOARD     ("customboard", "promotion.time_requested_customboard");

        private String value;
        private String mPmKey;

        PromotionBadgeTarget(String value, String pmKey) {
            this.value  = value;
            this.mPmKey = pmKey;
        }

        public String getValue() {
            return this.value;
        }

        public String getPromotionKey() { return mPmKey; }
    }

    /**
     * Promotion badge information
     *
     */
    public static class PromotionBadge extends DataModel {
        public PromotionBadgeTarget target;
        public String content_key;
        public String badgeType;

        public PromotionBadge() { }
        public PromotionBadge(PromotionBadgeTarget target, String content_key, String badgetype) {
            this.target = target;
            this.content_key = content_key;
            this.badgeType = badgetype;
        }
    }


    /**
     * offerwall reward result
     *
     */
    public static class OfferwallReward extends DataModel {
        public int errorNo;
        public String errorMessage;
        public int result;
        public String eventID;
        public String assetCode;
        public int assetAmount;

        public OfferwallReward() { }
        public OfferwallReward(int errorNo, String errorMessage, int result, String eventID, String assetCode, int assetAmount) {
            this.errorNo = errorNo;
            this.errorMessage = errorMessage;
            this.result = result;
            this.eventID = eventID;
            this.assetCode = assetCode;
            this.assetAmount = assetAmount;
        }
    }

    /**
     * Has no no-argument constructor, so both url and postString must be supplied.
     */
    public static class PromotionViewInfo extends DataModel {
        public String url;
        public String postString;

        public PromotionViewInfo(String url, String postString) {
            this.url = url;
            this.postString = postString;
        }
    }

    public interface PromotionViewListener {
        /**
         * Called when Promotion's view is opening
         *
         * @param result                      The value indicates result of api call
         */
        void onPromotionViewOpen(ResultAPI result);

        /**
         * Called when Promotion's view is closed
         *
         * @param result        The value indicates result of api call
         */
        void onPromotionViewClose(ResultAPI result);

        /**
         * Called when Promotion's view requests game exit
         *
         * @param result        The value indicates result of api call
         */
        void onPromotionNeedToExit(ResultAPI result);
    }

    /**
     * App invitation data information
     *
     */
    static public class AppInvitationData {
        public String inviteCommonLink;
        public String inviteHivemsgLink;
        public String inviteFacebookLink;
        public byte[] qrcode;
        public AppInvitationCampaign[] eachCampaignList;
        public AppInvitationCampaign[] stageCampaignList;

        public AppInvitationData() { }

        public AppInvitationData(String inviteCommonlink, String inviteHivemsgLink, String inviteFacebookLink, byte[] qrcode, AppInvitationCampaign[] eachCampaignList, AppInvitationCampaign[] stageCampaignList) {
            this.qrcode = qrcode;
            this.inviteCommonLink = inviteCommonlink;
            this.inviteHivemsgLink = inviteHivemsgLink;
            this.inviteFacebookLink = inviteFacebookLink;
            this.eachCampaignList = eachCampaignList;
            this.stageCampaignList = stageCampaignList;
        }

        /**
         * The JSON must hold "invite_link" and "campaigns" objects, and "campaigns" must hold
         * "each" and "stage" arrays. A null or empty string throws JSONException.
         */
        public AppInvitationData(String jsonUAdataInfo) throws JSONException {
            if(TextUtils.isEmpty(jsonUAdataInfo) == true) {
                throw new JSONException("jsonCampaignInfo is null");
            }

            JSONObject uainviteobj = new JSONObject(jsonUAdataInfo);
            JSONObject invitelink = uainviteobj.optJSONObject("invite_link");
            // The QR code arrives as hex text. Empty or missing text leaves qrcode null.
            qrcode = hexToByteArray(invitelink.optString("qrcode"));
            inviteCommonLink = invitelink.optString("common");
            inviteHivemsgLink = invitelink.optString("hivemsg");
            inviteFacebookLink = invitelink.optString("facebook");

            JSONObject campaigns = uainviteobj.optJSONObject("campaigns");
            eachCampaignList = createCampaignList(campaigns.optJSONArray("each"));
            stageCampaignList = createCampaignList(campaigns.optJSONArray("stage"));
        }

        /**
         * A null list throws. An empty array gives a zero-length array. Entries keep the JSON
         * order, and any element that is not an object throws from getJSONObject.
         */
        AppInvitationCampaign[] createCampaignList(JSONArray campaignList) throws JSONException {
            if(campaignList == null) {
                throw new JSONException("Invalid campaign list");
            }

            int listSize = campaignList.length();
            AppInvitationCampaign[] appInvitationCampaignList = new AppInvitationCampaign[listSize];
            for(int index = 0; index < listSize; index++) {
                JSONObject campaign = campaignList.getJSONObject(index);
                AppInvitationCampaign appInvitationCampaign = new AppInvitationCampaign(campaign.toString());
                appInvitationCampaignList[index] = appInvitationCampaign;
            }

            return appInvitationCampaignList;
        }

        /**
         * Two hex digits make one byte. Odd-length text is left-padded with "0", e.g. "abc"
         * becomes "0abc", giving {0x0a, 0xbc}. Null or empty input returns null.
         */
        byte[] hexToByteArray(String hex) {
            byte[] ba;
            if ((hex == null) || (hex.length() == 0)) {
                ba = null;
            } else {
                try {
                    if (hex.length() % 2 != 0) {
                        hex = "0" + hex;
                    }

                    int count = hex.length();
                    ba = new byte[count / 2];

                    for (int i = 0, j = 0; j < count; j++) {
                        // This j++ consumes the high digit, and the loop's own j++ steps past the
                        // low digit.
                        ba[i] = (byte) (Character.digit(hex.charAt(j++), 16) << 4);
                        // The byte sum wraps as intended. For "ff", (byte)0xf0 is -16, plus 15
                        // gives -1, which is 0xff.
                        ba[i] += (byte) Character.digit(hex.charAt(j), 16);
                        i++;
                    }
                } catch (Exception e) {
                    ba = null;
                }
            }

            return ba;
        }

        /**
         * Writes lowercase hex with two digits per byte. Null or empty input returns null. Because
         * of the padding in hexToByteArray, odd-length text comes back one digit longer, e.g.
         * "abc" returns as "0abc".
         */
        String byteArrayToHex(byte[] ba) {
            String result;

            if (ba == null || ba.length == 0) {
                result = null;
            } else {
                try {
                    StringBuffer sb = new StringBuffer();

                    for (int i = 0; i < ba.length; i++) {
                        // & 0xff turns the signed byte into 0..255. Values below 0x10 get a
                        // leading zero, so 0x05 prints as "05" rather than "5".
                        if ((ba[i] & 0xff) < 0x10)
                            sb.append("0");

                        sb.append(Long.toString(ba[i] & 0xff, 16));
                    }

                    result = sb.toString();
                } catch (Exception e) {
                    result = null;
                }
            }

            return result;
        }

        /**
         * The output keys are camelCase field names, not the "invite_link"/"campaigns" layout the
         * string constructor reads, so this JSON cannot be parsed back by it. When byteArrayToHex
         * returns null, the "qrcode" key is omitted. Both campaign arrays must be non-null.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("inviteCommonLink", inviteCommonLink);
                json.put("inviteHivemsgLink", inviteHivemsgLink);
                json.put("inviteFacebookLink", inviteFacebookLink);
                json.put("qrcode", byteArrayToHex(qrcode));

                JSONArray eachCampaignListJsonArray = new JSONArray();
                for(AppInvitationCampaign campaign : eachCampaignList) {
                    eachCampaignListJsonArray.put(campaign.toJson());
                }
                json.put("eachCampaignList", eachCampaignListJsonArray);

                JSONArray stageCampaignListJsonArray = new JSONArray();
                for(AppInvitationCampaign campaign : stageCampaignList) {
                    stageCampaignListJsonArray.put(campaign.toJson());
                }
                json.put("stageCampaignList", stageCampaignListJsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        public String toString() {
            StringBuffer strBuffer = new StringBuffer();
            strBuffer.append("AppInvitationData ").append(toJson().toString()).append("\n");
            return strBuffer.toString();
        }
    }


    /**
     * App invitation campaign information
     *
     */
    static public class AppInvitationCampaign {
        public String title;
        public String description;
        public String imageUrl;
        public JSONObject item;
        public int count;
        public int limit;

        public AppInvitationCampaign() { }

        public AppInvitationCampaign(String title, String description, String imageUrl, JSONObject item, int count, int limit) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
            this.item = item;
            this.count = count;
            this.limit = limit;
        }

        /**
         * Missing keys give "" or 0. "item" is null unless it is a JSON object. The key "img"
         * fills imageUrl.
         */
        public AppInvitationCampaign(String jsonCampaignInfo) throws JSONException {
            if(TextUtils.isEmpty(jsonCampaignInfo) == true) {
                throw new JSONException("jsonCampaignInfo is null");
            }

            JSONObject uainviteobj = new JSONObject(jsonCampaignInfo);
            title = uainviteobj.optString("title");
            description = uainviteobj.optString("description");
            imageUrl = uainviteobj.optString("img");
            item = uainviteobj.optJSONObject("item");
            count = uainviteobj.optInt("count");
            limit = uainviteobj.optInt("limit");
        }

        /**
         * A null item leaves the "item" key out of the output.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("title", title);
                json.put("description", description);
                json.put("imageUrl", imageUrl);
                json.put("item", item);
                json.put("count", count);
                json.put("limit", limit);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        public String toString() {
            StringBuffer strBuffer = new StringBuffer();
            strBuffer.append("Campaign ").append(toJson().toString()).append("\n");
            return strBuffer.toString();
        }
    }

    /**
     *
     * Promotion info listener
     *
     */
    public interface PromotionInfoListener {
        /**
         * Called when badge info is received
         *
         * @param result        The value indicates result of api call
         * @param arrayList        Array list of promotion badge info
         */
        void onBadgeInfoReceive(ResultAPI result, ArrayList<PromotionBadge> arrayList);


        /**
         * Called when view info is received
         *
         * @param result        The value indicates result of api call
         * @param arrayList        Array list of promotion view info
         */
        void onViewInfoReceive(ResultAPI result, ArrayList<PromotionViewInfo> arrayList);
    }

    /**
     *
     * App invitation data info listener
     *
     */
    public interface AppInvitationDataListener {
        /**
         * Called when app invitation data is received
         *
         * @param result        The value indicates result of api call
         * @param appInvitationData        App invitation data
         */
        void onAppInvitationData(ResultAPI result, AppInvitationData appInvitationData);
    }

    /**
     * Sets additional info for promotion.
     *
     * @param link      The additional info value.
     */
    public static void setAdditionalInfo(String link) {
        // The link value is not written to the log. Only an empty message is logged.
        String message = String.format("");
        Logger.apiCalledLog(TAG, message);
        PromotionImpl.getInstance().setAdditionalInfo(link);
        Logger.apiReturnLog(TAG, "");
    }

    /**
     * Request data to show the promotion view.
     *
     * @param viewtype              The value which is type of promotion. one of the three values is available.(banner, news, notice)
     * @param isForced              The value which means the promotion is opened by force
     * @param promotionViewListener The value which receive view events
     */
    public static void showPromotion(PromotionViewType viewtype, Boolean isForced, PromotionViewListener promotionViewListener) {
        // Only the listener is logged. viewtype and the boxed isForced, which may be null, are
        // passed through unchanged.
        String message = String.format("listener = %s", promotionViewListener);
        Logger.apiCalledLog(TAG, message);
        PromotionImpl.getInstance().showPromotion(viewtype, isForced, promotionViewListener);
        Logger.apiReturnLog(TAG, "");
    }

    /**
     * Shows the custom promotion contents of the given type and key.
     *
     * @param customType                   The value which is type of Custom Promotion.
     * @param key                          The value which is a key value of server side data.
     * @param promotionViewListener        The value which is to receive view call backs.
     */
    public static void showCustomContents(PromotionCustomType customType, String key, PromotionViewListener promotionViewListener) {
        String message = String.format("listener = %s", promotionViewListener);
        Logger.apiCalledLog(TAG, message);
        PromotionImpl.getInstance().showCustomContents(customType,key,promotionViewListener);
        Logger.apiReturnLog(TAG, "");
    }

    /**
     * Returns whether offerwall is enabled or not
     *
     *
     * @return              The value indicates offerwall state.
     */
    public static OfferwallState getOfferwallState() {
        // retVal.getValue() is called on the result, so the delegate must return a non-null state.
        Logger.apiCalledLog(TAG, null);
        OfferwallState retVal = PromotionImpl.getInstance().getOfferwallState();
        Logger.apiReturnLog(TAG, retVal.getValue());
        return retVal;
    }

    /**
     * Request data to show the offerwall.
     *
     * @param promotionViewListener     The value which is to receive view open/close call backs.
     */
    public static void showOfferwall(PromotionViewListener promotionViewListener) {
        String message = String.format("listener = %s", promotionViewListener);
        Logger.apiCalledLog(TAG, message);
        PromotionImpl.getInstance().showOfferwall(promotionViewListener);
        Logger.apiReturnLog(TAG, "");
    }

    /**
     * Request data to show the review view that ask users ratings.
     *
     * @param promotionViewListener         The value which is to receive view open/close call backs.
     */
    public static void showReview(PromotionViewListener promotionViewListener) {
        String message = String.format("listener = %s", promotionViewListener);
        Logger.apiCalledLog(TAG, message);
        PromotionImpl.getInstance().showReview(promotionViewListener);
        Logger.apiReturnLog(TAG, "");
    }

    /**
     * Request data to show the exit view when users want to exit from app.
     *
     * @param promotionViewListener     The value which is to receive view open/close call backs.
     */
    public static void showExit(PromotionViewListener promotionViewListener) {
        String message = String.format("listener = %s", promotionViewListener);
        Logger.apiCalledLog(TAG, message);
        PromotionImpl.getInstance().showExit(promotionViewListener);
        Logger.apiReturnLog(TAG, "");
    }

    /**
     * Request data of the customized promotion view which is designed in game client.
     *
     * @param customType        The value which is type of Custom Promotion.
     * @param key               The value which is a key value of server side data.
     * @param listener          The value which is to receive the view info.
     */
    public static void getViewInfo(PromotionCustomType customType, String key, PromotionInfoListener listener) {
        String message = String.format("listener = %s", listener);
        Logger.apiCalledLog(TAG, message);
        PromotionImpl.getInstance().getViewInfo(customType,key,listener);
        Logger.apiReturnLog(TAG, "");
    }

    /**
     * Request data to get badge information.
     *
     * @param listener          The value which is to receive the badge info.
     */
    public static void getBadgeInfo(PromotionInfoListener listener){
        String message = String.format("listener = %s", listener);
        Logger.apiCalledLog(TAG, message);
        PromotionImpl.getInstance().getBadgeInfo(listener);
        Logger.apiReturnLog(TAG, "");
    }


    /**
     * Request app invitation data
     * @param listener  The value which is to receive the app invitation data.
     */
    public static void getAppInvitationData(AppInvitationDataListener listener){
        String message = String.format("listener = %s", listener);
        Logger.apiCalledLog(TAG, message);
        PromotionImpl.getInstance().getAppInvitationData(listener);
        Logger.apiReturnLog(TAG, "");
    }
}

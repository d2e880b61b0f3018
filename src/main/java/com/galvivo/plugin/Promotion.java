/*
 * Bridges an engine's string-named calls to the promotion SDK and returns answers as JSON.
 * executeNative chooses the route: getOfferwallState is answered at once as the return value, and
 * every other name is run on the current HiveActivity's UI thread. Those methods read their inputs
 * from jsonParam, start the SDK call with a listener, and send each answer to callEngine under the
 * caller's targetObject. View listeners all go through promotionViewCallback, which tags each
 * message with an event name, so one request can produce several messages. Enum inputs are parsed
 * by HivePlugin.enumValue before any SDK call is made.
 */
package com.galvivo.plugin;

import android.util.Log;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Forwards engine requests to com.galvivo.Promotion. All methods except getOfferwallState return ""
 * and report later through callEngine. View methods may report several times, once per open, close
 * or exit event.
 */
public class Promotion {

	/**
	 * Sink for all asynchronous answers; it is set once by the constructor.
	 */
	private ICallEngine callEngine;

	public Promotion(ICallEngine callEngine) {
		this.callEngine = callEngine;
	}

	/**
	 * Shared by every view listener. It adds "promotionEventType" ("OPEN", "CLOSE" or "EXIT") so
	 * the engine can tell messages for the same targetObject apart. Every caller in this class
	 * passes a null reward, so "offerwallReward" is never added here. Any exception while adding
	 * keys is dropped and the message is still sent.
	 */
	private void promotionViewCallback(final String targetObject, final JSONObject jsonParam, ResultAPI result,
			String event, com.galvivo.Promotion.OfferwallReward reward) {
		JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
		try {
			resJsonParam.put("promotionEventType", event);
			if (reward != null) {
				resJsonParam.put("offerwallReward", reward.toJSON());
			}
		} catch (Exception e) {
		}

		callEngine.callEngine(targetObject, resJsonParam.toString());
	}

	public String showPromotion(final String targetObject, final JSONObject jsonParam) {

		// Locale.US keeps the upper-casing independent of the device locale, so an "i" always
		// becomes "I" and can match the enum constant. A missing ("") or unknown name is answered
		// with a failure before the SDK is called.
		String promotionTypeString = jsonParam.optString("promotionType").toUpperCase(Locale.US);
		com.galvivo.Promotion.PromotionViewType promotionType = HivePlugin.enumValue(
				com.galvivo.Promotion.PromotionViewType.class, promotionTypeString, callEngine, targetObject, jsonParam);
		// Returning here skips the SDK call entirely; the failure message comes from enumValue.
		if (promotionType == null)
			return "";
		// optBoolean gives false when "isForced" is absent, and the value is boxed before being
		// passed on.
		Boolean isForced = jsonParam.optBoolean("isForced");

		// Each of the three events sends its own message, so one call can answer several times,
		// for example an OPEN and later a CLOSE.
		com.galvivo.Promotion.showPromotion(promotionType, isForced, new com.galvivo.Promotion.PromotionViewListener() {
			@Override
			public void onPromotionViewOpen(ResultAPI result) {
				promotionViewCallback(targetObject, jsonParam, result, "OPEN", null);
			}

			@Override
			public void onPromotionViewClose(ResultAPI result) {
				promotionViewCallback(targetObject, jsonParam, result, "CLOSE", null);
			}

			@Override
			public void onPromotionNeedToExit(ResultAPI result) {
				promotionViewCallback(targetObject, jsonParam, result, "EXIT", null);
			}
		});

		return "";
	}

	public String showCustomContents(final String targetObject, final JSONObject jsonParam) {

		// Same rules as showPromotion: upper-cased with Locale.US, and a missing or unknown name
		// is answered with a failure.
		String promotionCustomTypeString = jsonParam.optString("customType").toUpperCase(Locale.US);
		com.galvivo.Promotion.PromotionCustomType customType = HivePlugin.enumValue(
				com.galvivo.Promotion.PromotionCustomType.class, promotionCustomTypeString, callEngine, targetObject, jsonParam);
		if (customType == null)
			return "";
		// A missing "contentsKey" is passed to the SDK as "".
		String contentsKey = jsonParam.optString("contentsKey");

		com.galvivo.Promotion.showCustomContents(customType, contentsKey, new com.galvivo.Promotion.PromotionViewListener() {
			@Override
			public void onPromotionViewOpen(ResultAPI result) {
				promotionViewCallback(targetObject, jsonParam, result, "OPEN", null);
			}

			@Override
			public void onPromotionViewClose(ResultAPI result) {
				promotionViewCallback(targetObject, jsonParam, result, "CLOSE", null);
			}

			@Override
			public void onPromotionNeedToExit(ResultAPI result) {
				promotionViewCallback(targetObject, jsonParam, result, "EXIT", null);
			}
		});

		return "";
	}

	/**
	 * Answers synchronously and is not dispatched to the UI thread. createResponse gets a null
	 * result, and targetObject is not used.
	 */
	public String getOfferwallState(final String targetObject, final JSONObject jsonParam) {

		JSONObject resJsonParam = HivePlugin.createResponse(null, jsonParam);
		try {
			// The state is sent as its enum constant name. If anything here throws, the returned
			// text lacks "offerwallState" and no error is reported.
			resJsonParam.put("offerwallState", com.galvivo.Promotion.getOfferwallState().name());
		} catch (Exception e) {
		}

		return resJsonParam.toString();
	}

	public String showOfferwall(final String targetObject, final JSONObject jsonParam) {

		// Takes no input from jsonParam; jsonParam is only echoed into each event message.
		com.galvivo.Promotion.showOfferwall(new com.galvivo.Promotion.PromotionViewListener() {
			@Override
			public void onPromotionViewOpen(ResultAPI result) {
				promotionViewCallback(targetObject, jsonParam, result, "OPEN", null);
			}

			@Override
			public void onPromotionViewClose(ResultAPI result) {
				promotionViewCallback(targetObject, jsonParam, result, "CLOSE", null);
			}

			@Override
			public void onPromotionNeedToExit(ResultAPI result) {
				promotionViewCallback(targetObject, jsonParam, result, "EXIT", null);
			}
		});

		return "";
	}

	public String showReview(final String targetObject, final JSONObject jsonParam) {

		// Same three-event reporting as showOfferwall; only the SDK screen differs.
		com.galvivo.Promotion.showReview(new com.galvivo.Promotion.PromotionViewListener() {
			@Override
			public void onPromotionViewOpen(ResultAPI result) {
				promotionViewCallback(targetObject, jsonParam, result, "OPEN", null);
			}

			@Override
			public void onPromotionViewClose(ResultAPI result) {
				promotionViewCallback(targetObject, jsonParam, result, "CLOSE", null);
			}

			@Override
			public void onPromotionNeedToExit(ResultAPI result) {
				promotionViewCallback(targetObject, jsonParam, result, "EXIT", null);
			}
		});

		return "";
	}

	public String showExit(final String targetObject, final JSONObject jsonParam) {

		// The EXIT event is sent with the same "promotionEventType" tagging as the other views, so
		// the engine decides what to do on it.
		com.galvivo.Promotion.showExit(new com.galvivo.Promotion.PromotionViewListener() {
			@Override
			public void onPromotionViewOpen(ResultAPI result) {
				promotionViewCallback(targetObject, jsonParam, result, "OPEN", null);
			}

			@Override
			public void onPromotionViewClose(ResultAPI result) {
				promotionViewCallback(targetObject, jsonParam, result, "CLOSE", null);
			}

			@Override
			public void onPromotionNeedToExit(ResultAPI result) {
				promotionViewCallback(targetObject, jsonParam, result, "EXIT", null);
			}
		});

		return "";
	}

	public String getViewInfo(final String targetObject, final JSONObject jsonParam) {

		// Parsed the same way as in showCustomContents: upper-cased with Locale.US, and a null
		// from enumValue ends the request before the SDK call.
		String promotionCustomTypeString = jsonParam.optString("customType").toUpperCase(Locale.US);
		com.galvivo.Promotion.PromotionCustomType customType = HivePlugin.enumValue(
				com.galvivo.Promotion.PromotionCustomType.class, promotionCustomTypeString, callEngine, targetObject, jsonParam);
		if (customType == null)
			return "";
		String contentsKey = jsonParam.optString("contentsKey");

		// The listener has two callbacks, and each sends its own message under a different key,
		// "viewInfoList" or "badgeInfoList".
		com.galvivo.Promotion.getViewInfo(customType, contentsKey, new com.galvivo.Promotion.PromotionInfoListener() {
			@Override
			public void onViewInfoReceive(ResultAPI result, ArrayList<com.galvivo.Promotion.PromotionViewInfo> viewInfoList) {
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

				try {
					JSONArray viewInfoArray = new JSONArray();
					// A null list throws inside the try, so the message is sent without
					// "viewInfoList"; an empty list sends an empty array.
					for (com.galvivo.Promotion.PromotionViewInfo viewInfo : viewInfoList) {
						viewInfoArray.put(viewInfo.toJSON());
					}
					resJsonParam.put("viewInfoList", viewInfoArray);
				} catch (Exception e) {
				}

				callEngine.callEngine(targetObject, resJsonParam.toString());
			}

			@Override
			public void onBadgeInfoReceive(ResultAPI result, ArrayList<com.galvivo.Promotion.PromotionBadge> badgeInfoList) {
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

				try {
					JSONArray badgeInfoArray = new JSONArray();
					// Same rule as above: a null list leaves out "badgeInfoList", and an empty one
					// sends [].
					for (com.galvivo.Promotion.PromotionBadge badgeInfo : badgeInfoList) {
						badgeInfoArray.put(badgeInfo.toJSON());
					}
					resJsonParam.put("badgeInfoList", badgeInfoArray);
				} catch (Exception e) {
				}

				callEngine.callEngine(targetObject, resJsonParam.toString());
			}
		});

		return "";
	}

	public String getBadgeInfo(final String targetObject, final JSONObject jsonParam) {

		// Uses the same two-callback listener as getViewInfo but needs no input, so jsonParam is
		// only echoed back.
		com.galvivo.Promotion.getBadgeInfo(new com.galvivo.Promotion.PromotionInfoListener() {
			@Override
			public void onViewInfoReceive(ResultAPI result, ArrayList<com.galvivo.Promotion.PromotionViewInfo> viewInfoList) {
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

				try {
					JSONArray viewInfoArray = new JSONArray();
					for (com.galvivo.Promotion.PromotionViewInfo viewInfo : viewInfoList) {
						viewInfoArray.put(viewInfo.toJSON());
					}
					resJsonParam.put("viewInfoList", viewInfoArray);
				} catch (Exception e) {
				}

				callEngine.callEngine(targetObject, resJsonParam.toString());
			}

			@Override
			public void onBadgeInfoReceive(ResultAPI result, ArrayList<com.galvivo.Promotion.PromotionBadge> badgeInfoList) {
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);

				try {
					JSONArray badgeInfoArray = new JSONArray();
					for (com.galvivo.Promotion.PromotionBadge badgeInfo : badgeInfoList) {
						badgeInfoArray.put(badgeInfo.toJSON());
					}
					resJsonParam.put("badgeInfoList", badgeInfoArray);
				} catch (Exception e) {
				}

				callEngine.callEngine(targetObject, resJsonParam.toString());
			}
		});

		return "";
	}

	public String getAppInvitationData(final String targetObject, final JSONObject jsonParam) {
		com.galvivo.Promotion.getAppInvitationData(new com.galvivo.Promotion.AppInvitationDataListener() {
			@Override
			public void onAppInvitationData(ResultAPI result, com.galvivo.Promotion.AppInvitationData appInvitationData) {
				JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
				try {
					// Copies the three link fields directly. If appInvitationData is null, the
					// exception is dropped and the message is sent without "appInvitationData".
					JSONObject jsonAappInvitationData = new JSONObject();
					jsonAappInvitationData.put("inviteCommonLink", appInvitationData.inviteCommonLink);
					jsonAappInvitationData.put("inviteHivemsgLink", appInvitationData.inviteHivemsgLink);
					jsonAappInvitationData.put("inviteFacebookLink", appInvitationData.inviteFacebookLink);
					// The QR code is read from the object's toJson output, not from a field; when
					// absent, opt gives null, and org.json's put with null leaves the key out.
					jsonAappInvitationData.put("qrcode", appInvitationData.toJson().opt("qrcode"));

					JSONArray jarrayEachCampaignList = new JSONArray();
					// Each campaign list becomes an array of the campaigns' own toJson objects,
					// keeping the SDK's order.
					for (com.galvivo.Promotion.AppInvitationCampaign eachCampaign : appInvitationData.eachCampaignList) {
						jarrayEachCampaignList.put(eachCampaign.toJson());
					}
					jsonAappInvitationData.put("eachCampaignList", jarrayEachCampaignList);

					JSONArray jarrayStageCampaignList = new JSONArray();
					for (com.galvivo.Promotion.AppInvitationCampaign stageCampaign : appInvitationData.stageCampaignList) {
						jarrayStageCampaignList.put(stageCampaign.toJson());
					}
					jsonAappInvitationData.put("stageCampaignList", jarrayStageCampaignList);

					resJsonParam.put("appInvitationData", jsonAappInvitationData);
				} catch (Exception e) {
				}

				callEngine.callEngine(targetObject, resJsonParam.toString());
			}
		});

		return "";
	}

	public String setAdditionalInfo(final String targetObject, final JSONObject jsonParam) {

		// Reads the key named "setAdditionalInfo", not "additionalInfo". No answer is ever sent to
		// targetObject for this call.
		String additionalInfo = jsonParam.optString("setAdditionalInfo");
		com.galvivo.Promotion.setAdditionalInfo(additionalInfo);

		return "";
	}

	/**
	 * Only the getOfferwallState route returns a non-empty string; every other name, known or not,
	 * returns "".
	 */
	public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
		String resJsonParamString = "";
		// getOfferwallState answers synchronously; every other call runs on the UI thread and reports via callEngine
		if ("getOfferwallState".equals(method)) {
			resJsonParamString = getOfferwallState(targetObject, jsonParam);
		} else {
			// This check sits only on the asynchronous route, so getOfferwallState works even
			// without an activity. With no activity, nothing is dispatched and no message is ever
			// sent.
			if (HiveActivity.getRecentActivity() == null) {
				Log.e("Plugin", "HiveActivity.getRecentActivity() == null");
				com.galvivo.base.Logger.log("Plugin", "HiveActivity.getRecentActivity() == null");
				return "";
			}

			HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ("showPromotion".equals(method)) {
						Promotion.this.showPromotion(targetObject, jsonParam);
					} else if ("showCustomContents".equals(method)) {
						Promotion.this.showCustomContents(targetObject, jsonParam);
					} else if ("showOfferwall".equals(method)) {
						Promotion.this.showOfferwall(targetObject, jsonParam);
					} else if ("showReview".equals(method)) {
						Promotion.this.showReview(targetObject, jsonParam);
					} else if ("showExit".equals(method)) {
						Promotion.this.showExit(targetObject, jsonParam);
					} else if ("getViewInfo".equals(method)) {
						Promotion.this.getViewInfo(targetObject, jsonParam);
					} else if ("getBadgeInfo".equals(method)) {
						Promotion.this.getBadgeInfo(targetObject, jsonParam);
					} else if ("getAppInvitationData".equals(method)) {
						Promotion.this.getAppInvitationData(targetObject, jsonParam);
					} else if ("setAdditionalInfo".equals(method)) {
						Promotion.this.setAdditionalInfo(targetObject, jsonParam);
					}
				}
			});

		}

		return resJsonParamString;

	}

}

/*
 * Builds and sends JSON requests to the promotion server and parses its JSON replies into classes
 * with public fields. Each api method puts its own fields into a "promotion" object, wraps it with
 * user and game data through generateRequestObject, and posts the string with a new HttpClient to
 * a path under the NEW_PROMOTION base URL, passing the reply to the caller's listener. Each
 * Response class takes the raw body string. Parse errors are printed and swallowed, so fields keep
 * their defaults or whatever was read before the failure. The shared state is one eagerly created
 * singleton and a static additionalInfo string.
 */
package com.galvivo.impl.promotion;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.Promotion;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AnalyticsImpl;
import com.galvivo.impl.ConfigurationImpl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * for Promotion feature.
 */
public class PromotionNetwork {	
	
	/**
	 * Reply to /api/init. Strict getters are used, so a missing result_code, result_message, count
	 * or webview key stops parsing at that key; earlier fields keep their values and webview_infos
	 * stays empty.
	 */
	public static class ResponseInit {
		public int result_code; 
		public String result_message;
		public int count;
		
		
		@Override
		public String toString() {
			StringBuilder retVal = new StringBuilder();
			retVal.append("result_code=").append(result_code)
			      .append(", result_message=").append(result_message)
			      .append(", count_webview=").append(count)
			      .append(", webview=[");
			// A null list prints as "webview=[]".
			for (int i = 0; i < (webview_infos == null ? 0 : webview_infos.size()); i++) {
				if (i > 0) {
					retVal.append(", ");
				}
				
				retVal.append("{");
				retVal.append(webview_infos.get(i).toString());
				retVal.append("}");
			}
			retVal.append("]");
			
			return retVal.toString();
		}
		
		public String rawdata = null;
		/**
		 * Created up front, so callers such as PromotionDialog.show can read its size even after a
		 * parse failure.
		 */
		public ArrayList<ResponseInit.WebviewInfo> webview_infos = new ArrayList<ResponseInit.WebviewInfo>();

		/**
		 * 
		 * @param responseContent
		 */
		public ResponseInit(String responseContent) {
			this.rawdata = responseContent;
			
			
			try {
				final JSONObject jsonObj = new JSONObject(this.rawdata);
				
				this.result_code  = jsonObj.getInt("result_code");
				this.result_message = jsonObj.getString("result_message");
				this.count = jsonObj.getInt("count");
				    
				final JSONArray jsonArrayWebview = jsonObj.getJSONArray("webview");
				if (jsonArrayWebview != null) {
					for (int i = 0; i < jsonArrayWebview.length(); i += 1) {
						final ResponseInit.WebviewInfo webviewInfo = new ResponseInit.WebviewInfo(jsonArrayWebview.getJSONObject(i));
		
						// Inserting at index 0 reverses the server order: entries A, B, C become
						// C, B, A.
						this.webview_infos.add(0, webviewInfo);
					}
				}
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		

		
		/**
		 * One webview entry. Lenient opt getters turn missing strings into "" and missing numbers
		 * into 0, so a malformed entry still builds; PromotionDialog.show later rejects an empty
		 * url or style.
		 */
		public static class WebviewInfo {
			public String rawdata = null;
			public String url = null;
			public String type_webview = null;
			public String content_key = null;
			public int pid = 0;
			public int state = 0;
			public Badge badge = null;
			public String style = null;
			
			
			@Override
			public String toString() {
				StringBuilder retVal = new StringBuilder();
				retVal.append("url_landing=").append(this.url)
				      .append(", type_webview=").append(this.type_webview)
				      .append(", content_key=").append(this.content_key)
				      .append(", pid=").append(this.pid)
				      .append(", state_activation=").append(this.state)
				      .append(", badge={").append((this.badge != null) ? this.badge.toString() : null).append("}")
				      .append(", style=").append(this.style);
				      
				
				return retVal.toString();
			}


			/**
			 * 
			 * @param jsonObj
			 */
			public WebviewInfo(JSONObject jsonObj) {
				rawdata = jsonObj.toString();
				
				this.url = jsonObj.optString("url");
				this.type_webview = jsonObj.optString("type_webview");
				this.content_key = jsonObj.optString("content_key");
				this.pid = jsonObj.optInt("pid");
				this.state = jsonObj.optInt("state");	
				
				// badge stays null when the key is absent or not an object; toString then prints
				// "badge={null}".
				final JSONObject jsonObjBadge = jsonObj.optJSONObject("badge");
				if (jsonObjBadge != null) {
					this.badge = new ResponseInit.WebviewInfo.Badge(jsonObjBadge);
				} else {
					this.badge = null;
				}
				
				this.style = jsonObj.optString("style");
			}
			
			/**
			 * Strict getters: a missing field stops parsing there, leaving the later ints at 0 and
			 * type_badge possibly null.
			 */
			public static class Badge {
				public String rawdata = null;
				public String type_badge;
				public int startdate;
				public int expire;
				
				
				@Override
				public String toString() {
					return "type_badge=" + this.type_badge
							+ ", startdate=" + this.startdate
							+ ", expire=" + this.expire;
				}

				/**
				 * 
				 * @param jsonObj
				 */
				public Badge(JSONObject jsonObj) {
					this.rawdata = jsonObj.toString();
					
					try {
						this.type_badge = jsonObj.getString("type_badge");
						this.startdate = jsonObj.getInt("startdate");
						this.expire = jsonObj.getInt("expire");	
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					
				}
			}
		}		
	}
	
	
	/**
	 * Reply to /api/review. The -1 and null defaults survive an empty body or a parse error. url
	 * and labels are read only when state is 1; missing label keys fall back to "ok", "no" and
	 * "next", and a missing label object leaves all labels null.
	 */
	public static class ResponseReview {
		public int result_code = -1;
		public String result_message = null;
		public int state = -1;
		public String url = null;
		public String language = null;
		public String label_title = null;
		public String label_msg = null;
		public final String key_ok = "ok";
		public String label_ok = null;
		public final String key_no = "no";
		public String label_no = null;
		public final String key_next = "next";
		public String label_next = null;

		private String originalJson = null;

		
		@Override
		public String toString() {
			StringBuilder retVal = new StringBuilder();
			retVal.append("result_code=").append(this.result_code)
			      .append(", result_message=").append(this.result_message)
			      .append(", state=").append(this.state);
			// Labels are printed only for state 1, matching what the constructor parses.
			if (this.state == 1) {
				retVal.append("url=").append(this.url).append("label:{").append("label_title=").append(this.label_title)
				      .append("label_msg=").append(this.label_msg)
				      .append("label_ok=").append(this.label_ok)
				      .append("label_no=").append(this.label_no)
				      .append("label_next").append(this.label_next)
				      .append("}");
			}
			
			
			return retVal.toString();
		}
		
		/**
		 * 
		 * @param responseContent
		 * @brief 실패 시에도 최대한 파싱은 해보지만, 에러처리는 하지 않습니다. 
		 */
		public ResponseReview(String responseContent) {
			this.originalJson = responseContent;
			
			try {
				// An empty or null body is sent to the catch like bad JSON, so the defaults stay.
				if (TextUtils.isEmpty(this.originalJson) == true) {
					throw new JSONException("responseContent is null");
				}
				
				final JSONObject jsonObj = new JSONObject(this.originalJson);

				// optInt gives 0 for a missing key, so a parsed body without result_code reports
				// 0, not -1.
				this.result_code = jsonObj.optInt("result_code");
				this.result_message = jsonObj.optString("result_message");
				this.state = jsonObj.optInt("state");
				if (this.state == 1) {
					this.url = jsonObj.optString("url");

					final JSONObject jsonObjLabel = jsonObj.optJSONObject("label");
					if (jsonObjLabel != null) {
						this.label_title = jsonObjLabel.optString("title");
						this.label_msg = jsonObjLabel.optString("msg");
						
						this.label_ok = jsonObjLabel.optString("ok", "ok");
						this.label_no = jsonObjLabel.optString("no", "no");
						this.label_next = jsonObjLabel.optString("next", "next");
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reply to /api/review/click. With strict getters, a missing result_message leaves result_code
	 * already set and result_message null; a missing result_code leaves both at their defaults.
	 */
	public static class ResponseReviewClick {
		public int result_code = -1;
		public String result_message = null;

		private String originalJson = null;

		public ResponseReviewClick(String responseContent) {
			this.originalJson = responseContent;
			try {
				if (TextUtils.isEmpty(this.originalJson) == true) {
					throw new JSONException("responseContent is null");
				}
				
				final JSONObject jsonObj = new JSONObject(this.originalJson);

				this.result_code = jsonObj.getInt("result_code");
				this.result_message = jsonObj.getString("result_message");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reply to /api/moregames. Unlike ResponseReview, url is read without any state check. Labels
	 * are looked up with the key_more, key_close and key_cancel constants as JSON keys, and each
	 * defaults to its own key name; the message defaults to "Exit?". With no label object, all
	 * labels stay null.
	 */
	public static class ResponseMoregames {
		public int result_code = -1;
		public String result_message = null;
		public String url = null;
		public String language = null;
		public String label_msg = null;
		public final String key_more = "more";
		public String label_more = null;
		public final String key_close = "close"; 
		public String label_close = null;
		public final String key_cancel = "cancel"; 
		public String label_cancel = null;

		private String originalJson = null;

		
		@Override
		public String toString() {
			StringBuilder retVal = new StringBuilder();
			retVal.append("result_code=").append(this.result_code)
			      .append(", result_message=").append(this.result_message)
			      .append("url=").append(this.url).append("label:{")
			      .append("label_msg=").append(this.label_msg)
			      .append("label_more=").append(this.label_more)
			      .append("label_close=").append(this.label_close)
			      .append("label_cancel=").append(this.label_cancel)
			      .append("}");
			
			return retVal.toString();
		}
		public ResponseMoregames(String responseContent) {
			this.originalJson = responseContent;
			try {
				if (TextUtils.isEmpty(this.originalJson) == true) {
					throw new JSONException("responseContent is null");
				}
				
				final JSONObject jsonObj = new JSONObject(this.originalJson);

				this.result_code = jsonObj.optInt("result_code");
				this.result_message = jsonObj.optString("result_message");
				this.url = jsonObj.optString("url");				
				final JSONObject jsonObjLabel = jsonObj.optJSONObject("label");
				if (jsonObjLabel != null) {
					this.label_msg = jsonObjLabel.optString("msg", "Exit?");
					
					this.label_more = jsonObjLabel.optString(this.key_more, "more");
					this.label_close = jsonObjLabel.optString(this.key_close, "close");
					this.label_cancel = jsonObjLabel.optString(this.key_cancel, "cancel");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reply to /api/moregames/click, parsed with the same strict rules as ResponseReviewClick.
	 */
	public static class ResponseMoregamesClick {
		public int result_code = -1;
		public String result_message = null;

		private String originalJson = null;

		public ResponseMoregamesClick(String responseContent) {
			this.originalJson = responseContent;
			try {
				if (TextUtils.isEmpty(this.originalJson) == true) {
					throw new JSONException("responseContent is null");
				}
				
				final JSONObject jsonObj = new JSONObject(this.originalJson);

				this.result_code = jsonObj.getInt("result_code");
				this.result_message = jsonObj.getString("result_message");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * member variables
	 */
	private static String additionalInfo = null;


	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance.
	 */
	private static PromotionNetwork promotionNetwork = new PromotionNetwork();

	public static PromotionNetwork getInstance() {
		return promotionNetwork;
	}

	/**
	 * 생성자
	 */
	private PromotionNetwork() {
	}

	/**
	 * returns request object with user, game and promotion items.
	 * @param jsonObjPromotion
	 * @return
	 */
	public JSONObject generateRequestObject(JSONObject jsonObjPromotion) {
		// Builds {"user", "game", "promotion"}. JSONObject.put with a null value removes the key,
		// so without an account uid and vid are left out. A null jsonObjPromotion, as apiReview,
		// apiMoregames and appInvitationData pass, leaves out "promotion". If a JSONException
		// occurs, param is returned as filled so far.
		Context context = Configuration.getContext();

		JSONObject param = new JSONObject();
		try {
			final JSONObject paramUser = new JSONObject();			
			{
				Auth.Account account = Auth.getAccount();
				final String uid = (account != null) ? account.uid : null;	
				// A signed-in account with an empty vid sends "-703" instead; with no account, no
				// vid is sent.
				final String vid = (account != null) ? (TextUtils.isEmpty(account.vid) == false ? account.vid : "-703") : null;
				final String gameServerId = ConfigurationImpl.getInstance().getServerId();
				final String serverid = (gameServerId != null) ? gameServerId : "";			

				paramUser.put("uid", uid);
				paramUser.put("vid", vid);
				paramUser.put("serverId", serverid);
				
				// Loads the properties on demand so "auth.did" can be read even if nothing has
				// loaded them yet.
				if (Property.getInstance().isLoaded() == false) {
					Property.getInstance().loadProperties(context);		
				}

				String did = Property.getInstance().getValue("auth.did");
				paramUser.put("did", did);
				paramUser.put("mac", Android.getMacAddress(context));
				paramUser.put("mcc", Android.getMobileCountryCode(context));
				paramUser.put("language", ConfigurationImpl.getInstance().getHiveLanguage());	
				paramUser.put("country", Android.getCountry());

				Point p = Android.getNativeResolution(context);
				// The native resolution is sent as strings, not numbers.
				paramUser.put("width", String.valueOf(p.x));
				paramUser.put("height", String.valueOf(p.y));
				paramUser.put("device", Android.getDeviceModel());
				paramUser.put("os_version", Android.getOSVersion());
			}      

			final JSONObject paramGame = new JSONObject();			
			{
				paramGame.put("appid", Configuration.getAppId());
				paramGame.put("app_version", Android.getAppVersion(context));
				paramGame.put("app_versioncode", Android.getAppVersionCode(context));
				paramGame.put("lib_version", Configuration.getHiveSDKVersion());
				// getAdditionalInfo never returns null, so this key is always present, as "" when
				// nothing was set.
				paramGame.put("addtionalinfo", PromotionNetwork.getAdditionalInfo());
			}

			param.put("user", paramUser);
			param.put("game", paramGame);
			param.put("promotion", jsonObjPromotion);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return param;
	}

	/**
	 * Mercury Initialize.
	 * @param content_key
	 * @param type_webview
	 * @param forced
	 * @param listener
	 */
	public void apiInit(String content_key, Promotion.PromotionWebviewType type_webview, Boolean forced, HttpClient.HttpRequestListener listener) {
		// pid is always 0 here, and the Boolean forced is sent as the string "on" or "off".
		JSONObject jsonObjPromotion = new JSONObject();
		try {
			jsonObjPromotion.put("content_key", content_key);
			jsonObjPromotion.put("pid", 0);
			jsonObjPromotion.put("type_webview", type_webview.getValue());
			jsonObjPromotion.put("forced",  (forced ? "on" : "off"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JSONObject param = generateRequestObject(jsonObjPromotion);		
		String requestJson = param.toString();

		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/api/init");
		httpClient.requestHttp(requestJson, listener);
	}
	
	/**
	 * Sends the same payload to the same /api/init path as apiInit.
	 */
	public void getBadge(String content_key, Promotion.PromotionWebviewType type_webview, Boolean forced, HttpClient.HttpRequestListener listener) {
		JSONObject jsonObjPromotion = new JSONObject();
		try {
			jsonObjPromotion.put("content_key", content_key);
			jsonObjPromotion.put("pid", 0);
			jsonObjPromotion.put("type_webview", type_webview.getValue());
			jsonObjPromotion.put("forced",  (forced ? "on" : "off"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JSONObject param = generateRequestObject(jsonObjPromotion);
		String requestJson = param.toString();

		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/api/init");
		httpClient.requestHttp(requestJson, listener);
	}

	/**
	 * 
	 * @param listener
	 */
	public void apiReview(HttpClient.HttpRequestListener listener) {
		// The review request carries only user and game data, with no promotion object.
		JSONObject param = generateRequestObject(null);
		String requestJson = param.toString();

		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/api/review");
		httpClient.requestHttp(requestJson, listener);
	}

	public void apiReviewClick(String userSelected, HttpClient.HttpRequestListener listener) {
		JSONObject jsonObjPromotion = new JSONObject();
		try {
			jsonObjPromotion.put("type_button", userSelected);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject param = generateRequestObject(jsonObjPromotion);		
		String requestJson = param.toString();

		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/api/review/click");
		httpClient.requestHttp(requestJson, listener);
		// The choice goes to analytics right after the request is issued, without waiting for the
		// reply. apiMoregamesClick makes no such call.
		AnalyticsImpl.getInstance().sendReviewClick(userSelected);
	}

	public void apiMoregames(HttpClient.HttpRequestListener listener) {
		JSONObject param = generateRequestObject(null);
		String requestJson = param.toString();

		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/api/moregames");
		httpClient.requestHttp(requestJson, listener);
	}

	public void apiMoregamesClick(String userSelected, HttpClient.HttpRequestListener listener) {
		JSONObject jsonObjPromotion = new JSONObject();
		try {
			jsonObjPromotion.put("type_button", userSelected);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject param = generateRequestObject(jsonObjPromotion);		
		String requestJson = param.toString();

		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/api/moregames/click");
		httpClient.requestHttp(requestJson, listener);
	}

	public void appInvitationData(HttpClient.HttpRequestListener listener) {
		JSONObject param = generateRequestObject(null);
		String requestJson = param.toString();

		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/ua/user");
		httpClient.requestHttp(requestJson, listener);
	}

	/**
	 * for Util member methodes
	 */
	@SuppressWarnings("unused")
	private static Object checkNull(String text) {
		// Maps an empty string or the literal text "null" to JSONObject.NULL, so a later put keeps
		// the key with a JSON null instead of removing it; other text passes through unchanged.
		Object obj = text;
		if (TextUtils.isEmpty(text)) {
			obj = JSONObject.NULL;
		} else if (TextUtils.equals("null", text)) {
			obj = JSONObject.NULL;
		}

		return obj;
	}

	
	/**
	 * 
	 * @param additionalInfo
	 */
	public static void setAdditionalInfo(String additionalInfo) {
		// Static, so the value applies to every later request from any caller until it is
		// replaced.
		PromotionNetwork.additionalInfo = additionalInfo;
	}

	public static String getAdditionalInfo() {
		// An unset or empty value becomes "", never null.
		return (TextUtils.isEmpty(PromotionNetwork.additionalInfo)) ? "" : PromotionNetwork.additionalInfo;
	}
}

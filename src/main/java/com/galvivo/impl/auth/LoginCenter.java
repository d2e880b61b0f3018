/*
 * Builds and sends the login-center HTTP requests for a device and its guest or account session,
 * and parses their JSON replies. Each request method follows the same path. It loads the shared
 * Property store if it isn't loaded yet and reads the stored device id, vids and session keys from
 * it. It puts those values with the app id into a JSONObject. It then posts the JSON text through
 * a new HttpClient with SHA1 hashing, to the LOGINCENTER base URL plus a fixed /api path. Callers
 * learn the outcome through the listener. The nested Response classes turn a reply body into
 * public fields, with errno -1 marking an empty or unparsable body.
 */
package com.galvivo.impl.auth;

import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.base.Android;
import com.galvivo.base.Crypto;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.ConfigurationImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginCenter {
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and all callers
	 * share this one instance, which keeps no request state of its own.
	 */
	private static LoginCenter loginCenter = new LoginCenter();
	static public LoginCenter getInstance() {
		return loginCenter;
	}

	/**
	 * Private so that loginCenter stays the only instance.
	 */
	private LoginCenter() {

	}

	public void preLogin(HttpClient.HttpRequestListener listener) {
		// Loading on first use lets a request run before anything else has filled the Property
		// store; every request method repeats this check.
		if (!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(Configuration.getContext());
		}
		String did = Property.getInstance().getValue("auth.did");

		JSONObject param = new JSONObject();

		try {
			param.put("appid", ConfigurationImpl.getInstance().getAppId());

			// TextUtils.isEmpty is true for both null and "", so with no stored device id the did
			// key is left out entirely.
			if(!TextUtils.isEmpty(did))
				param.put("did", did);

		} catch (Exception e) {
			// A failure while filling param is only logged; the request still goes out with
			// whatever keys were put before the failure.
			e.printStackTrace();
		}

		String requestJson = param.toString();

		// Each endpoint is the LOGINCENTER base URL with a fixed /api path appended; only that
		// path differs between the request methods.
		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.LOGINCENTER) + "/api/preLogin";

		HttpClient httpClient = new HttpClient(url);

		// The value requestHttp returns is dropped here, so the caller learns the outcome only
		// through listener.
		httpClient.requestHttp(requestJson, Crypto.CryptoHashType.SHA1, listener);
	}
	
	/**
	 * Requests a guest session, sending the stored guest vid and guest session key only when both
	 * exist, plus device country and language.
	 */
	public void guestLogin(HttpClient.HttpRequestListener listener) {
		if (!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(Configuration.getContext());
		}
		String did = Property.getInstance().getValue("auth.did");
		
		String guestVid = Property.getInstance().getValue("auth.guest_vid");
		String guestSessionkey = Property.getInstance().getValue("auth.guest_session_key");

		JSONObject param = new JSONObject();

		try {
			param.put("appid", ConfigurationImpl.getInstance().getAppId());
			// Unlike preLogin, did is put without a test; with Android's org.json, putting a null
			// value removes the key, so a missing device id simply drops it.
			param.put("did", did);
			// Both parts are needed: a guest vid without its session key, or a key without its
			// vid, sends neither.
			if (!TextUtils.isEmpty(guestVid) && !TextUtils.isEmpty(guestSessionkey)) {
				param.put("vid", guestVid);
				param.put("sessionkey", guestSessionkey);
			}
			param.put("country", Android.getCountry());
			param.put("language", ConfigurationImpl.getInstance().getHiveLanguage());
		} catch (Exception e) {
			e.printStackTrace();
		}

		String requestJson = param.toString();

		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.LOGINCENTER) + "/api/guestLogin";

		HttpClient httpClient = new HttpClient(url);

		httpClient.requestHttp(requestJson, Crypto.CryptoHashType.SHA1, listener);
	}


	/**
	 * Sends the social uid and session token with platform "hub", together with the current vid
	 * and session key when both are known.
	 */
	public void login(HttpClient.HttpRequestListener listener) {
		if (!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(Configuration.getContext());
		}
		String did = Property.getInstance().getValue("auth.did");
		String guestVid = Property.getInstance().getValue("auth.guest_vid");
		String guestSessionkey = Property.getInstance().getValue("auth.guest_session_key");
		String accountVid = Property.getInstance().getValue("auth.account_vid");
		String accountSessionkey = Property.getInstance().getValue("auth.account_session_key");
		
		// The account vid wins over the guest vid, and an empty guest vid gives null. E.g. account
		// "" and guest "g1" gives "g1"; account "a1" gives "a1" whatever the guest value is.
		String vid = null;
		if (TextUtils.isEmpty(accountVid))
			vid = (TextUtils.isEmpty(guestVid)) ? null : guestVid;
		else
			vid = accountVid;
		
		// The session key is chosen by the same rule but separately from the vid, so a stored
		// account vid with an empty account session key is paired with the guest session key.
		String sessionkey = null;
		if (TextUtils.isEmpty(accountSessionkey))
			sessionkey = (TextUtils.isEmpty(guestSessionkey)) ? null : guestSessionkey;
		else
			sessionkey = accountSessionkey;
		

		JSONObject param = new JSONObject();

		try {
			param.put("appid", ConfigurationImpl.getInstance().getAppId());
			param.put("did", did);
			param.put("platform", "hub");
			// uid and token come from the social.* entries, not the auth.* ones; a null value
			// leaves that key out of the request.
			param.put("uid", Property.getInstance().getValue("social.uid"));
			param.put("token", Property.getInstance().getValue("social.session_token"));
			// As in guestLogin, vid and sessionkey go out only as a pair.
			if (!TextUtils.isEmpty(vid) && !TextUtils.isEmpty(sessionkey)) {
				param.put("vid", vid);
				param.put("sessionkey", sessionkey);
			}
			param.put("country", Android.getCountry());
			param.put("language", ConfigurationImpl.getInstance().getHiveLanguage());
		} catch (Exception e) {
			e.printStackTrace();
		}

		String requestJson = param.toString();

		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.LOGINCENTER) + "/api/login";

		HttpClient httpClient = new HttpClient(url);

		httpClient.requestHttp(requestJson, Crypto.CryptoHashType.SHA1, listener);
	}

	/**
	 * Sends the device id and the account-over-guest vid and session key to the logout endpoint.
	 */
	public void logout(HttpClient.HttpRequestListener listener) {
		if (!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(Configuration.getContext());
		}
		String did = Property.getInstance().getValue("auth.did");
		String guestVid = Property.getInstance().getValue("auth.guest_vid");
		String guestSessionkey = Property.getInstance().getValue("auth.guest_session_key");
		String accountVid = Property.getInstance().getValue("auth.account_vid");
		String accountSessionkey = Property.getInstance().getValue("auth.account_session_key");

		String vid = null;
		if (TextUtils.isEmpty(accountVid))
			vid = (TextUtils.isEmpty(guestVid)) ? null : guestVid;
		else
			vid = accountVid;

		String sessionkey = null;
		if (TextUtils.isEmpty(accountSessionkey))
			sessionkey = (TextUtils.isEmpty(guestSessionkey)) ? null : guestSessionkey;
		else
			sessionkey = accountSessionkey;


		JSONObject param = new JSONObject();

		try {
			param.put("appid", ConfigurationImpl.getInstance().getAppId());
			param.put("did", did);
			// Put directly, without the both-present test used by login, so one can be sent
			// without the other; a null from the selection above drops that key.
			param.put("vid", vid);
			param.put("sessionkey", sessionkey);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String requestJson = param.toString();

		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.LOGINCENTER) + "/api/logout";

		HttpClient httpClient = new HttpClient(url);

		httpClient.requestHttp(requestJson, Crypto.CryptoHashType.SHA1, listener);
	}

	/**
	 * Sends the guest vid and guest session key, never the account ones, with the social uid and
	 * token and the caller's update_vid.
	 */
	public void update(String update_vid, HttpClient.HttpRequestListener listener) {
		if (!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(Configuration.getContext());
		}
		String did = Property.getInstance().getValue("auth.did");
		String guestVid = Property.getInstance().getValue("auth.guest_vid");
		String guestSessionkey = Property.getInstance().getValue("auth.guest_session_key");


		JSONObject param = new JSONObject();

		try {
			param.put("appid", ConfigurationImpl.getInstance().getAppId());
			param.put("did", did);
			param.put("vid", guestVid);
			param.put("sessionkey", guestSessionkey);
			param.put("platform", "hub");
			param.put("uid", Property.getInstance().getValue("social.uid"));
			param.put("token", Property.getInstance().getValue("social.session_token"));
			// update_vid is passed through unchecked; a null argument leaves the key out of the
			// request.
			param.put("update_vid", update_vid);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String requestJson = param.toString();

		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.LOGINCENTER) + "/api/update";

		HttpClient httpClient = new HttpClient(url);

		httpClient.requestHttp(requestJson, Crypto.CryptoHashType.SHA1, listener);
	}
	
	
	/**
	 * Sends the given uid list with the same account-over-guest vid and session key choice used by
	 * login.
	 */
	public void getVid(List<String> uidList, HttpClient.HttpRequestListener listener) {
		if (!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(Configuration.getContext());
		}
		String did = Property.getInstance().getValue("auth.did");
		String guestVid = Property.getInstance().getValue("auth.guest_vid");
		String guestSessionkey = Property.getInstance().getValue("auth.guest_session_key");
		String accountVid = Property.getInstance().getValue("auth.account_vid");
		String accountSessionkey = Property.getInstance().getValue("auth.account_session_key");
		
		String vid = null;
		if (TextUtils.isEmpty(accountVid))
			vid = (TextUtils.isEmpty(guestVid)) ? null : guestVid;
		else
			vid = accountVid;
		
		String sessionkey = null;
		if (TextUtils.isEmpty(accountSessionkey))
			sessionkey = (TextUtils.isEmpty(guestSessionkey)) ? null : guestSessionkey;
		else
			sessionkey = accountSessionkey;

		JSONObject param = new JSONObject();

		try {
			param.put("appid", Configuration.getAppId());
			param.put("did", did);
			param.put("platform", "hub");
			param.put("vid", vid);
			param.put("sessionkey", sessionkey);
			// The list becomes a JSON array of its elements, so an empty list is sent as uid_list
			// [].
			JSONArray uidArray = new JSONArray(uidList);
			param.put("uid_list", uidArray);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String requestJson = param.toString();

		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.LOGINCENTER) + "/api/getVid";

		HttpClient httpClient = new HttpClient(url);

		httpClient.requestHttp(requestJson, Crypto.CryptoHashType.SHA1, listener);
	}


	/**
	 * Same request shape as getVid with vid_list in place of uid_list; unlike the other methods it
	 * also returns the HttpClientResponse from requestHttp, besides passing listener on.
	 */
	public HttpClient.HttpClientResponse getUid(List<String> vidList, HttpClient.HttpRequestListener listener) {
		if (!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(Configuration.getContext());
		}
		String did = Property.getInstance().getValue("auth.did");
		String guestVid = Property.getInstance().getValue("auth.guest_vid");
		String guestSessionkey = Property.getInstance().getValue("auth.guest_session_key");
		String accountVid = Property.getInstance().getValue("auth.account_vid");
		String accountSessionkey = Property.getInstance().getValue("auth.account_session_key");

		String vid = null;
		if (TextUtils.isEmpty(accountVid))
			vid = (TextUtils.isEmpty(guestVid)) ? null : guestVid;
		else
			vid = accountVid;

		String sessionkey = null;
		if (TextUtils.isEmpty(accountSessionkey))
			sessionkey = (TextUtils.isEmpty(guestSessionkey)) ? null : guestSessionkey;
		else
			sessionkey = accountSessionkey;

		JSONObject param = new JSONObject();

		try {
			param.put("appid", ConfigurationImpl.getInstance().getAppId());
			param.put("did", did);
			param.put("platform", "hub");
			param.put("vid", vid);
			param.put("sessionkey", sessionkey);
			JSONArray vidArray = new JSONArray(vidList);
			param.put("vid_list", vidArray);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String requestJson = param.toString();

		String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.LOGINCENTER) + "/api/getUid";

		HttpClient httpClient = new HttpClient(url);

		return httpClient.requestHttp(requestJson, Crypto.CryptoHashType.SHA1, listener);
	}
	
	

	/**
	 * Parses a reply holding errno, error and a uid_list array; any parse failure leaves errno -1
	 * with the exception text in error.
	 */
	static public class ResponseGetUid {
		/**
		 * Stays -1 unless a numeric errno is read; -1 also marks an empty or malformed body.
		 */
		public int errno = -1;
		public String error = null;

		/**
		 * null only when parsing stopped before the list was made; once errno has been read it is
		 * at least an empty list.
		 */
		public List<String> uidList = null;

		/**
		 * Keeps the raw body even when it fails to parse.
		 */
		public String originalJson = null;

		public ResponseGetUid(String responseContent) {
			originalJson = responseContent;
			try {
				// An empty or null body is routed into the same catch as malformed JSON, so all
				// failures share one path.
				if (TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}

				JSONObject jObj = new JSONObject(responseContent);
				// getInt throws when errno is missing or not numeric, which also ends in the
				// catch; optString returns "" for a missing error instead of throwing.
				errno = jObj.getInt("errno");
				error = jObj.optString("error");
				
				uidList = new ArrayList<String>();
				JSONArray jArray = jObj.optJSONArray("uid_list");
				if(jArray != null) {
					for(int i = 0; i < jArray.length(); i++) {
						// Each element is turned to text, so the number 42 becomes "42" and a JSON
						// null becomes "null".
						uidList.add(jArray.get(i).toString());
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				errno = -1;
				error = "[JSONException] " + e.toString();
			}
		}

		public String toString() {
			// Each element follows the label after a space, e.g. errno=0 with error "" and two
			// uids gives errno=0, error=uidlist= u1 u2.
			StringBuilder builder = new StringBuilder().append("errno=").append(
					errno).append(", error=").append(error).append("uidlist=");

			if (uidList != null) {
				for (String vid : uidList) {
					builder.append(" " + vid);
				}
			}
			return builder.toString();
		}
	}
	

	
	/**
	 * Same parsing and failure handling as ResponseGetUid, reading vid_list instead of uid_list.
	 */
	static public class ResponseGetVid {
		public int errno = -1;
		public String error = null;

		public List<String> vidList = null;

		public String originalJson = null;

		public ResponseGetVid(String responseContent) {
			originalJson = responseContent;
			try {
				if (TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}

				JSONObject jObj = new JSONObject(responseContent);
				errno = jObj.getInt("errno");
				error = jObj.optString("error");
				
				vidList = new ArrayList<String>();
				JSONArray jArray = jObj.optJSONArray("vid_list");
				if(jArray != null) {
					for(int i = 0; i < jArray.length(); i++) {
						vidList.add(jArray.get(i).toString());
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				errno = -1;
				error = "[JSONException] " + e.toString();
			}
		}

		public String toString() {
			StringBuilder builder = new StringBuilder().append("errno=").append(
					errno).append(", error=").append(error).append("vidList=");

			if (vidList != null) {
				for (String vid : vidList) {
					builder.append(" " + vid);
				}
			}
			return builder.toString();
		}
	}
	
	/**
	 * Reads the vid and session key an update reply returns; after a good parse, missing ones are
	 * "" rather than null.
	 */
	static public class ResponseUpdate {
		public int errno = -1;
		public String error = null;

		public String accountVid = null;
		public String accountSessionkey = null;
		
		public String originalJson = null;

		public ResponseUpdate(String responseContent) {
			originalJson = responseContent;
			try {
				if (TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}

				JSONObject jObj = new JSONObject(responseContent);
				errno = jObj.getInt("errno");
				error = jObj.optString("error");
				
				accountVid = jObj.optString("vid");
				accountSessionkey = jObj.optString("sessionkey");

			} catch (JSONException e) {
				e.printStackTrace();
				errno = -1;
				error = "[JSONException] " + e.toString();
			}
		}

		public String toString() {
			return "errno=" + errno + ", error=" + error + 
				", vid=" + accountVid + ", sessionkey=" + accountSessionkey;
		}
	}

	/**
	 * Reads only errno and error; any other fields in the reply are ignored.
	 */
	static public class ResponseLogout {
		public int errno = -1;
		public String error = null;

		public String originalJson = null;
		
		public ResponseLogout(String responseContent) {
			originalJson = responseContent;
			try {
				if (TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}

				JSONObject jObj = new JSONObject(responseContent);
				errno = jObj.getInt("errno");
				error = jObj.optString("error");

			} catch (JSONException e) {
				e.printStackTrace();
				errno = -1;
				error = "[JSONException] " + e.toString();
			}
		}

		public String toString() {
			return "errno=" + errno + ", error=" + error;
		}
	}
	
	/**
	 * Login reply: vid, session key and url, plus block details that are filled only when errno is
	 * 2000.
	 */
	static public class ResponseLogin {
		public int errno = -1;
		public String error = null;

		public String accountVid = null;
		public String accountSessionkey = null;
		public String url = null;
		
		public String block_title = null;
		public String block_message = null;
		public String block_button = null;
		/**
		 * -1 means no block action was read; it stays -1 for every errno other than 2000.
		 */
		public int block_action = -1;
		
		
		public String originalJson = null;
		
		public ResponseLogin(String responseContent) {
			originalJson = responseContent;
			try {
				if (TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}

				JSONObject jObj = new JSONObject(responseContent);
				errno = jObj.getInt("errno");
				error = jObj.optString("error");
				accountVid = jObj.optString("vid");
				accountSessionkey = jObj.optString("sessionkey");
				url = jObj.optString("url");
				
				// 2000: the login request is blocked
				if (errno == 2000) {
					// Block details are read only for errno 2000. getJSONObject throws when the
					// block object is missing, and the catch below then resets errno to -1.
					JSONObject jObj_block = jObj.getJSONObject("block");
					block_title = jObj_block.optString("title");
					block_message = jObj_block.optString("message");
					block_button = jObj_block.optString("button");
					block_action = jObj_block.getInt("action");
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				errno = -1;
				error = "[JSONException] " + e.toString();
			}
		}

		public String toString() {
			return "errno=" + errno + ", error=" + error + ", vid=" + accountVid + ", sessionkey=" + accountSessionkey  + ", url=" + url +
					", block_title=" + block_title + ", block_message=" + block_message + ", block_button=" + block_button + ", block_action=" + block_action;
		}
	}
	
	/**
	 * Guest-login counterpart of ResponseLogin, without the url field.
	 */
	static public class ResponseGuestLogin {
		public int errno = -1;
		public String error = null;

		public String guestVid = null;
		public String guestSessionkey = null;

		public String block_title = null;
		public String block_message = null;
		public String block_button = null;
		public int block_action = -1;
		
		public String originalJson = null;
		
		public ResponseGuestLogin(String responseContent) {
			originalJson = responseContent;
			try {
				if (TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}

				JSONObject jObj = new JSONObject(responseContent);
				errno = jObj.getInt("errno");
				error = jObj.optString("error");
				guestVid = jObj.optString("vid");
				guestSessionkey = jObj.optString("sessionkey");
				
				// 2000: the login request is blocked
				if (errno == 2000) {
					// Same block parsing as ResponseLogin. A missing block object, or a missing or
					// non-numeric "action", turns the whole response into errno -1.
					JSONObject jObj_block = jObj.getJSONObject("block");
					block_title = jObj_block.optString("title");
					block_message = jObj_block.optString("message");
					block_button = jObj_block.optString("button");
					block_action = jObj_block.getInt("action");
				}

			} catch (JSONException e) {
				e.printStackTrace();
				errno = -1;
				error = "[JSONException] " + e.toString();
			}
		}

		public String toString() {
			return "errno=" + errno + ", error=" + error + ", vid=" + guestVid + ", sessionkey=" + guestSessionkey +
					", block_title=" + block_title + ", block_message=" + block_message + ", block_button=" + block_button + ", block_action=" + block_action;
		}
	}
	
	/**
	 * Reads the vid, platform and uid fields; missing ones become "" after a good parse.
	 */
	static public class ResponsePreLogin {
		public int errno = -1;
		public String error = null;

		public String vid = null;
		public String platform = null;
		public String uid = null;
		
		public String originalJson = null;
		
		public ResponsePreLogin(String responseContent) {
			originalJson = responseContent;
			try {
				if (TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}

				JSONObject jObj = new JSONObject(responseContent);
				errno = jObj.getInt("errno");
				error = jObj.optString("error");

				vid = jObj.optString("vid");
				platform = jObj.optString("platform");
				uid = jObj.optString("uid");

			} catch (JSONException e) {
				e.printStackTrace();
				errno = -1;
				error = "[JSONException] " + e.toString();
			}
		}

		public String toString() {
			return "errno=" + errno + ", error=" + error + ", vid=" + vid + ", platform=" + platform + ", uid=" + uid;
		}
	}
}

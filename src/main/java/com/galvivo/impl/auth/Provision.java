/*
 * Builds JSON requests for a remote gateway and parses the JSON replies. Each request method reads
 * what it needs from the Property store under "auth.*" keys, loading the store first when it is
 * not yet loaded. It adds app values from Configuration and ConfigurationImpl and device values
 * from Android, and names the operation in an "api" key. It then posts the body to the ACTIVEUSER
 * URL plus "/gateway.php" through HttpClient with the MD5 hash type and the caller's listener. The
 * nested Response classes turn a reply string into public fields, and any empty or malformed input
 * leaves errno at -1.
 */
package com.galvivo.impl.auth;

import android.content.Context;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.base.Android;
import com.galvivo.base.Crypto;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AnalyticsImpl;
import com.galvivo.impl.ConfigurationImpl;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Provision {
	/**
	 * Created eagerly when the class loads, and the constructor is private, so getInstance always
	 * returns this one object. It holds no other state, so calls share only the singletons they
	 * read, such as Property and UrlManager.
	 */
	private static Provision provision = new Provision();
	private Provision(){}
	public static Provision getInstance() {
		return provision;
	}
	
	/**
	 * Parses a referrer reply. The "error" field becomes "" rather than null when the key is
	 * absent, because optString returns an empty string for a missing key.
	 */
	public static class ResponseReferrer {

		public int errno = -1;
		public String error = null;
		public String originalJson = null;

		public ResponseReferrer(String responseContent) {

			originalJson = responseContent;

			try {
										
				// Empty or null input is turned into a JSONException so it takes the same path as
				// malformed JSON. For example, "" yields errno -1 and error "[JSONException]
				// org.json.JSONException: responseContent is null".
				if (TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}
				
				JSONObject jObj = new JSONObject(responseContent);
				// getInt throws when "errno" is missing or not numeric. That jumps to the catch
				// before error is read, so a reply without errno counts as a failed parse.
				errno = jObj.getInt("errno");
				error = jObj.optString("error");
				
			} catch (JSONException e) {
				e.printStackTrace();
				// Setting errno to -1 here means every failure, whether empty input, bad JSON or a
				// missing errno, reports the same code.
				errno = -1;
				error = "[JSONException] "+e.toString();
			}
			
		}

		public String toString() {
			return "errno="+errno+
					", error="+error;
		}
	}
	
	/**
	 * Parses a session_log reply. It handles errno and error like ResponseReferrer and also reads
	 * an optional "config" object. The session limits stay at 1 and 0 when "config" is absent, and
	 * also when a key inside it is absent, because optInt gets the same fallbacks.
	 */
	public static class ResponseSessionLog {

		public int errno = -1;
		public String error = null;
		public int session_max_num = 1;
		public int session_max_time = 0;
		public String originalJson = null;

		public ResponseSessionLog(String responseContent) {

			originalJson = responseContent;

			try {
										
				if (TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}
				
				JSONObject jObj = new JSONObject(originalJson);
				errno = jObj.getInt("errno");
				error = jObj.optString("error");
				
				// optJSONObject returns null both for a missing key and for a value that is not an
				// object. So "config":"x" also leaves both limits at their defaults.
				JSONObject config = jObj.optJSONObject("config");
				if (config != null) {
					session_max_num = config.optInt("session_max_num", 1);
					session_max_time = config.optInt("session_max_time", 0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				errno = -1;
				error = "[JSONException] "+e.toString();
			}
			
		}

		public String toString() {
			return "errno="+errno+
					", error="+error+
					", session_max_num="+session_max_num+
					", session_max_time="+session_max_time;
		}
	}
	
	/**
	 * Parses an update_did reply. did stays null only when parsing fails before it is read. A
	 * valid reply with no "did" key sets it to "", so a caller needing a usable value must check
	 * for emptiness, not just null.
	 */
	public static class ResponseUpdateDid {

		public int errno = -1;
		public String error = null;
		public String did = null;
		public String originalJson = null;

		public ResponseUpdateDid(String responseContent) {

			originalJson = responseContent;

			try {
										
				if (TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}
				
				JSONObject jObj = new JSONObject(originalJson);
				errno = jObj.getInt("errno");
				error = jObj.optString("error");
				did = jObj.optString("did");				
				
			} catch (JSONException e) {
				e.printStackTrace();
				errno = -1;
				error = "[JSONException] "+e.toString();
			}
			
		}

		public String toString() {
			return "errno="+errno+
					", error="+error+
					", did="+did;
		}
	}	
	
	/**
	 * Parses a download reply. It combines the did handling of ResponseUpdateDid with the session
	 * limits of ResponseSessionLog, using the same defaults and the same fallbacks.
	 */
	public static class ResponseDownload {

		public int errno = -1;
		public String error = null;
		public String did = null;
		public int session_max_num = 1;
		public int session_max_time = 0;
		public String originalJson = null;

		public ResponseDownload(String responseContent) {

			originalJson = responseContent;

			try {
										
				if (TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}
				
				JSONObject jObj = new JSONObject(originalJson);
				errno = jObj.getInt("errno");
				error = jObj.optString("error");
				did = jObj.optString("did");
				
				JSONObject config = jObj.optJSONObject("config");
				if (config != null) {
					session_max_num = config.optInt("session_max_num", 1);
					session_max_time = config.optInt("session_max_time", 0);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				errno = -1;
				error = "[JSONException] "+e.toString();
			}
			
		}

		public String toString() {
			return "errno="+errno+
					", error="+error+
					", did="+did+
					", session_max_num="+session_max_num+
					", session_max_time="+session_max_time;
		}
	}
	
	/**
	 * Parses an agreement reply. Only errno and error are read, with the same empty-input and
	 * failure handling as ResponseReferrer.
	 */
	public static class ResponseAgreement {

		public int errno = -1;
		public String error = null;
		public String originalJson = null;

		public ResponseAgreement(String responseContent) {

			originalJson = responseContent;

			try {
										
				if (TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}
				
				JSONObject jObj = new JSONObject(originalJson);
				errno = jObj.getInt("errno");
				error = jObj.optString("error");
				
			} catch (JSONException e) {
				e.printStackTrace();
				errno = -1;
				error = "[JSONException] "+e.toString();
			}
			
		}

		public String toString() {
			return "errno="+errno+
					", error="+error;
		}
	}		
	
	/**
	 * Parses a get_notice reply. notice_show comes from whether a "notice" object is present: 0
	 * when it is absent and 1 when it is present. It stays -1 only when parsing failed before that
	 * point.
	 */
	public static class ResponseGetNotice {

		public int errno = -1;
		public String error = null;
		public int notice_show = -1;
		public String notice_title = "";
		public String notice_message = "";
		public String notice_button = "";
		public int notice_action = -1;
		public String notice_url = "";
		public int remaining_time = -1;
		
		public String originalJson = null;

		public ResponseGetNotice(String responseContent) {

			originalJson = responseContent;

			try {
										
				if (TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}
				
				JSONObject jObj = new JSONObject(originalJson);
				JSONObject jobj_notice = new JSONObject();
				errno = jObj.getInt("errno");
				error = jObj.optString("error");
				
				JSONObject noticeObj = jObj.optJSONObject("notice");
				
				if (noticeObj == null) {
					notice_show = 0;
				} else {
					notice_show = 1;
					notice_title = noticeObj.optString("title");
					notice_message = noticeObj.optString("message");
					notice_button = noticeObj.optString("button");
					// Inside a present notice, a missing "action" or "remaining_time" reads as 0
					// from optInt, not as the field default of -1. For example,
					// {"errno":0,"notice":{"title":"T"}} gives notice_show 1, notice_title "T",
					// notice_action 0, remaining_time 0 and notice_url "".
					notice_action = noticeObj.optInt("action");
					notice_url = noticeObj.optString("url");
					remaining_time = noticeObj.optInt("remaining_time");
					
				}				

				
			} catch (JSONException e) {
				e.printStackTrace();
				errno = -1;
				error = "[JSONException] "+e.toString();
			}
			
		}

		public String toString() {
			return "errno="+errno+
					", error="+error+
					", notice_show="+notice_show+
					", notice_title="+notice_title+
					", notice_message="+notice_message+
					", notice_button="+notice_button+
					", notice_action="+notice_action+
					", notice_url="+notice_url+
					", remaining_time="+remaining_time;					
		}
	}
	
	/**
	 * Parses a get_agreement reply. "agreement" and "agreement_ex" are read independently.
	 * agreement_show takes the server's "show" value, while agreement_ex_show only records whether
	 * "agreement_ex" is present, as notice_show does.
	 */
	public static class ResponseGetAgreement {

		public int errno = -1;
		public String error = null;
		public int agreement_show = -1;
		public int agreement_version = -1;
		public String agreement_url = "";
		public String agreement_review_url = "";
		public int agreement_ex_show = -1;
		public String agreement_ex_url = "";
		
		public String originalJson = null;

		public ResponseGetAgreement(String responseContent) {

			originalJson = responseContent;

			try {
										
				if (TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}
				
				JSONObject jObj = new JSONObject(originalJson);
				JSONObject jobj_agreement = new JSONObject();
				JSONObject jobj_agreement_ex = new JSONObject();
				errno = jObj.getInt("errno");
				error = jObj.optString("error");
				
				JSONObject agreementObj = jObj.optJSONObject("agreement");
				JSONObject agreement_exObj = jObj.optJSONObject("agreement_ex");
								
				if (agreementObj != null) {
					// Without an "agreement" object these four fields keep -1 and "". With the
					// object present but lacking "show" or "version", those fields become 0.
					agreement_show = agreementObj.optInt("show");
					agreement_version = agreementObj.optInt("version");
					agreement_url = agreementObj.optString("url");
					agreement_review_url = agreementObj.optString("review_url");
				}
				
				if (agreement_exObj == null) {
					agreement_ex_show = 0;
				} else {
					agreement_ex_show = 1;
					agreement_ex_url = agreement_exObj.optString("url");
				}				

				
			} catch (JSONException e) {
				e.printStackTrace();
				errno = -1;
				error = "[JSONException] "+e.toString();
			}
			
		}

		public String toString() {
			return "errno="+errno+
					", error="+error+
					", agreement_show="+agreement_show+
					", agreement_version="+agreement_version+
					", agreement_url="+agreement_url+
					", agreement_review_url="+agreement_review_url+
					", agreement_ex_show="+agreement_ex_show+
					", agreement_ex_url="+agreement_ex_url;
					
		}
	}		
	
	/**
	 * Parses a get_config reply. It reads agreement, agreement_ex and notice in one pass,
	 * following the same rules as ResponseGetAgreement and ResponseGetNotice. It does not read
	 * remaining_time.
	 */
	public static class ResponseGetConfig {

		public int errno = -1;
		public String error = null;
		public int agreement_show = -1;
		public int agreement_version = -1;
		public String agreement_url = "";
		public String agreement_review_url = "";
		public int agreement_ex_show = -1;
		public String agreement_ex_url = "";
		public int notice_show = -1;
		public String notice_title = "";
		public String notice_message = "";
		public String notice_button = "";
		public int notice_action = -1;
		public String notice_url = "";
		
		public String originalJson = null;

		public ResponseGetConfig(String responseContent) {

			originalJson = responseContent;

			try {
										
				if (TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}
				
				JSONObject jObj = new JSONObject(originalJson);
				JSONObject jobj_agreement = new JSONObject();
				JSONObject jobj_agreement_ex = new JSONObject();
				JSONObject jobj_notice = new JSONObject();
				errno = jObj.getInt("errno");
				error = jObj.optString("error");
				
				JSONObject agreementObj = jObj.optJSONObject("agreement");
				JSONObject agreement_exObj = jObj.optJSONObject("agreement_ex");
				JSONObject noticeObj = jObj.optJSONObject("notice");
								
				if (agreementObj != null) {
					agreement_show = agreementObj.optInt("show");
					agreement_version = agreementObj.optInt("version");
					agreement_url = agreementObj.optString("url");
					agreement_review_url = agreementObj.optString("review_url");
				}
				
				if (agreement_exObj == null) {
					agreement_ex_show = 0;
				} else {
					agreement_ex_show = 1;
					agreement_ex_url = agreement_exObj.optString("url");
				}
				
				if (noticeObj == null) {
					notice_show = 0;
				} else {
					notice_show = 1;
					notice_title = noticeObj.optString("title");
					notice_message = noticeObj.optString("message");
					notice_button = noticeObj.optString("button");
					notice_action = noticeObj.optInt("action");
					notice_url = noticeObj.optString("url");
				}				

				
			} catch (JSONException e) {
				e.printStackTrace();
				errno = -1;
				error = "[JSONException] "+e.toString();
			}
			
		}

		public String toString() {
			return "errno="+errno+
					", error="+error+
					", agreement_show="+agreement_show+
					", agreement_version="+agreement_version+
					", agreement_url="+agreement_url+
					", agreement_review_url="+agreement_review_url+
					", agreement_ex_show="+agreement_ex_show+
					", agreement_ex_url="+agreement_ex_url+
					", notice_show="+notice_show+
					", notice_title="+notice_title+
					", notice_message="+notice_message+
					", notice_button="+notice_button+
					", notice_action="+notice_action+
					", notice_url="+notice_url;
		}
	}
	

	/**
	 * Sends a get_config request carrying the stored agreement state, the device's local time and
	 * server_id. Everything up to requestHttp runs on the caller's thread.
	 */
	public void getConfig(HttpClient.HttpRequestListener httpRequestListener) {		

		Context context = Configuration.getContext();	

		// Loading on demand lets this be the first call that touches the store. Every method below
		// that reads Property repeats the check.
		if (!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(context);
		}

		String did = Property.getInstance().getValue("auth.did");
		String strAgreementVersion = Property.getInstance().getValue("auth.agreement_version");
		int intAgreementVersion = 0;
		if (!TextUtils.isEmpty(strAgreementVersion)) {
			try {
				// A stored value that is not an integer, such as "v2", throws
				// NumberFormatException, which is swallowed and leaves 0. So 0 is sent both when
				// nothing is stored and when the stored value is unreadable.
				intAgreementVersion = Integer.valueOf(strAgreementVersion);
			} catch(Exception ignored) {}					
		}
		
		String strAgreementSms = Property.getInstance().getValue("auth.agreement_ex_state");
		// JSONObject.NULL, unlike a Java null, keeps the key in the output. Without a valid stored
		// integer the body holds "agreement_sms":null, and a stored "1" is sent as the number 1.
		Object agreementSms = JSONObject.NULL;
		if (!TextUtils.isEmpty(strAgreementSms)) {
			try {
				agreementSms = Integer.valueOf(strAgreementSms);
			} catch(Exception ignored) {}						
		}
		
		// local wall-clock time: UTC plus the device time zone offset
		long utcCurrentTime = System.currentTimeMillis();
		TimeZone timeZone = TimeZone.getDefault();
		// getOffset returns milliseconds for this instant, daylight saving included, and is
		// positive east of UTC.
		int utcOffset = timeZone.getOffset(System.currentTimeMillis());
		long currentTime = utcCurrentTime + utcOffset;
		
		JSONObject param = new JSONObject();
		try{			
			param.put("api", "get_config");
			param.put("appid", Configuration.getAppId());
			param.put("appversion", Android.getAppVersion(context));
			param.put("platform", "A");			
			// The did key is left out, not sent empty, until a did has been stored.
			if(!TextUtils.isEmpty(did)) param.put("did", did);
			param.put("mcc", Android.getMobileCountryCode(context));
			param.put("mdn", Android.getMobileDeviceNumber(context));				
			param.put("country", Android.getCountry());
			param.put("language", ConfigurationImpl.getInstance().getHiveLanguage());
			
			param.put("agreement_version", intAgreementVersion); 
			param.put("agreement_sms", agreementSms);
			
			// Both divisions truncate toward zero. For example, an offset of -18,000,000 ms sends
			// timezone_offset -18000 and a timestamp 18,000 seconds below UTC seconds.
			param.put("timestamp", currentTime/1000); 					// 10자리
			param.put("timezone_offset", utcOffset/1000);
			
			param.put("server_id", Configuration.getServerId());

		} catch(Exception e){
			e.printStackTrace();
		}

		String requestJson = param.toString();

		// All request methods post to this same path, and the "api" key selects the operation. The
		// MD5 hash type is handed to HttpClient together with the body.
		HttpClient client = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php");

		client.requestHttp(requestJson, Crypto.CryptoHashType.MD5, httpRequestListener);

	}
	
	/**
	 * Sends get_agreement with the same device and agreement fields as getConfig, but without
	 * timestamp, timezone_offset or server_id.
	 */
	public void getAgreement(HttpClient.HttpRequestListener httpRequestListener) {		

		Context context = Configuration.getContext();	

		if (!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(context);
		}

		String did = Property.getInstance().getValue("auth.did");
		String strAgreementVersion = Property.getInstance().getValue("auth.agreement_version");
		int intAgreementVersion = 0;
		if (!TextUtils.isEmpty(strAgreementVersion)) {
			try {
				intAgreementVersion = Integer.valueOf(strAgreementVersion);
			} catch(Exception ignored) {}					
		}
		
		String strAgreementSms = Property.getInstance().getValue("auth.agreement_ex_state");
		Object agreementSms = JSONObject.NULL;
		if (!TextUtils.isEmpty(strAgreementSms)) {
			try {
				agreementSms = Integer.valueOf(strAgreementSms);
			} catch(Exception ignored) {}						
		}
		
		JSONObject param = new JSONObject();
		try{			
			param.put("api", "get_agreement");
			param.put("appid", Configuration.getAppId());
			param.put("appversion", Android.getAppVersion(context));
			param.put("platform", "A");
			if(!TextUtils.isEmpty(did)) param.put("did", did);
			param.put("mcc", Android.getMobileCountryCode(context));
			param.put("mdn", Android.getMobileDeviceNumber(context));				
			param.put("country", Android.getCountry());
			param.put("language", ConfigurationImpl.getInstance().getHiveLanguage());

			param.put("agreement_version", intAgreementVersion);
			param.put("agreement_sms", agreementSms);

		} catch(Exception e){
			e.printStackTrace();
		}

		String requestJson = param.toString();

		HttpClient client = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php");

		client.requestHttp(requestJson, Crypto.CryptoHashType.MD5, httpRequestListener);

	}	
	
	/**
	 * Sends get_notice with the device fields and local time from getConfig, but with no agreement
	 * values.
	 */
	public void getNotice(HttpClient.HttpRequestListener httpRequestListener) {		

		Context context = Configuration.getContext();	

		if (!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(context);
		}

		String did = Property.getInstance().getValue("auth.did");
		
		// local wall-clock time: UTC plus the device time zone offset
		long utcCurrentTime = System.currentTimeMillis();
		TimeZone timeZone = TimeZone.getDefault();
		int utcOffset = timeZone.getOffset(System.currentTimeMillis());
		long currentTime = utcCurrentTime + utcOffset;
		
		JSONObject param = new JSONObject();
		try{			
			param.put("api", "get_notice");
			param.put("appid", Configuration.getAppId());
			param.put("appversion", Android.getAppVersion(context));
			param.put("platform", "A");
			if(!TextUtils.isEmpty(did)) param.put("did", did);
			param.put("mcc", Android.getMobileCountryCode(context));
			param.put("mdn", Android.getMobileDeviceNumber(context));				
			param.put("country", Android.getCountry());
			param.put("language", ConfigurationImpl.getInstance().getHiveLanguage());

			param.put("timestamp", currentTime/1000); 					// 10자리
			param.put("timezone_offset", utcOffset/1000);
			
			param.put("server_id", Configuration.getServerId());	
			
		} catch(Exception e){
			e.printStackTrace();
		}

		String requestJson = param.toString();

		HttpClient client = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php");

		client.requestHttp(requestJson, Crypto.CryptoHashType.MD5, httpRequestListener);

	}		

	/**
	 * Does all of its work, including the Property load, on a new thread, so download returns as
	 * soon as the thread starts. requestHttp and the listener it receives are invoked from that
	 * thread.
	 */
	public void download(HttpClient.HttpRequestListener httpRequestListener) {
		Thread downloadThread = new Thread(new Runnable() {

			@Override
			public void run() {

				Context context = Configuration.getContext();
				if(!Property.getInstance().isLoaded())
					Property.getInstance().loadProperties(context);

				String did = Property.getInstance().getValue("auth.did");
				
				
				
				if(!Property.getInstance().isLoaded())
					Property.getInstance().loadProperties(context);
				// If getValue gives null, put with a null value removes the key, so no "referrer"
				// is sent.
				String referrer = Property.getInstance().getValue("auth.referrer");
				
				// Sent as a nested JSON object holding a fixed version string, not as a string.
				JSONObject versions = new JSONObject();	
				try {
					versions.put("hivev4", "4.1.4");	
				} catch(Exception ig) {
					ig.printStackTrace();
				}				


				JSONObject param = new JSONObject();
				try{					
					param.put("api", "download");
					param.put("appid", Configuration.getAppId());
					param.put("appversion", Android.getAppVersion(context));
					param.put("platform", "A");
					if(!TextUtils.isEmpty(did)) param.put("did", did);
					param.put("mac", Android.getMacAddress(context));
					param.put("mdn", Android.getMobileDeviceNumber(context));
					param.put("imei", Android.getDeviceID(context));
					param.put("android_id", Android.getAndroidId(context));
					param.put("osversion", Android.getOSVersion());
					param.put("device", Android.getDeviceModel());
					param.put("country", Android.getCountry());
					param.put("language", ConfigurationImpl.getInstance().getHiveLanguage());
					// Boolean checks are sent as the strings "1" and "0", not as JSON booleans.
					param.put("hacking", Android.isRooting() ? "1":"0");
					param.put("bluestack", Android.isBluestack(context) ? "1":"0");
					param.put("referrer", referrer);
					param.put("versions", versions);
				
					param.put("advertising_id", Android.getSyncAdvertisingID(context));
					param.put("is_limit_ad_tracking", Android.getSyncIsLimitAdTracking(context));
					

				} catch(Exception e){
					e.printStackTrace();
				}

				String requestJson = param.toString();

				HttpClient client = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php");

				client.requestHttp(requestJson, Crypto.CryptoHashType.MD5, httpRequestListener);
				
			}

		});

		downloadThread.start();
	}	
	
	/**
	 * Sends only the "api" key. It reads no Property, context or device values and runs on the
	 * caller's thread.
	 */
	public void getDid(HttpClient.HttpRequestListener httpRequestListener) {
		JSONObject param = new JSONObject();
		try{					
			param.put("api", "get_did");

		} catch(Exception e){
			e.printStackTrace();
		}

		String requestJson = param.toString();

		HttpClient client = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php");

		client.requestHttp(requestJson, Crypto.CryptoHashType.MD5, httpRequestListener);		
	}
	
	
	/**
	 * Runs on its own thread like download, with a smaller device set: no appversion, mcc,
	 * country, language, bluestack, referrer or versions.
	 */
	public void updateDid(HttpClient.HttpRequestListener httpRequestListener) {

		Thread updateDidThread = new Thread(new Runnable() {

			@Override
			public void run() {

				Context context = Configuration.getContext();
				if(!Property.getInstance().isLoaded())
					Property.getInstance().loadProperties(context);

				String did = Property.getInstance().getValue("auth.did");
				
				 
				 
				JSONObject param = new JSONObject();
				try{					
					param.put("api", "update_did");
					param.put("appid", Configuration.getAppId());
					if(!TextUtils.isEmpty(did)) param.put("did", did);
					param.put("platform", "A");
					param.put("mac", Android.getMacAddress(context));
					param.put("mdn", Android.getMobileDeviceNumber(context));
					param.put("imei", Android.getDeviceID(context));
					param.put("android_id", Android.getAndroidId(context));
					param.put("osversion", Android.getOSVersion());
					param.put("device", Android.getDeviceModel());
					param.put("hacking", Android.isRooting() ? "1":"0");
					
					param.put("advertising_id", Android.getSyncAdvertisingID(context));
					param.put("is_limit_ad_tracking", Android.getSyncIsLimitAdTracking(context));
					

				} catch(Exception e){
					e.printStackTrace();
				}

				String requestJson = param.toString();

				HttpClient client = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php");

				client.requestHttp(requestJson, Crypto.CryptoHashType.MD5, httpRequestListener);
				
			}

		});

		updateDidThread.start();

	}
	
	/**
	 * Reads the stored session array, sends it to the gateway and then reports each entry to
	 * AnalyticsImpl.
	 */
	public void sessionLog(final HttpClient.HttpRequestListener httpRequestListener) {
		Context context = Configuration.getContext();
		if(!Property.getInstance().isLoaded())
			Property.getInstance().loadProperties(context);
	
		String did = Property.getInstance().getValue("auth.did");
		if(!Property.getInstance().isLoaded())
			Property.getInstance().loadProperties(context);
	
		String strSessions = Property.getInstance().getValue("auth.session_data");
		JSONArray sessions = null;
		// Empty data and data that fails to parse both end as null. That leaves "sessions" out of
		// the request and skips the loop below, but the request is still sent with api, appid and
		// did.
		if (TextUtils.isEmpty(strSessions)) {
			sessions = null;
		} else {
			try {
				sessions = new JSONArray(Property.getInstance().getValue("auth.session_data"));
			} catch (Exception e) {
				e.printStackTrace();
				sessions = null;
			}
		}
		
		
		JSONObject param = new JSONObject();
		try {
			param.put("api", "session_log");
			param.put("appid", Configuration.getAppId());
			if(!TextUtils.isEmpty(did)) param.put("did", did);
			if(sessions != null) {
				
				param.put("sessions", sessions);
				
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	
		String requestJson = param.toString();
	
		HttpClient client = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php");
		
		// The loop below does not depend on the server's reply. It is driven only by the stored
		// array.
		client.requestHttp(requestJson, Crypto.CryptoHashType.MD5, httpRequestListener);
		
		if (sessions != null) {
			try {
				// Each entry must be an object with numeric "start" and "length". The first entry
				// that fails throws and ends the loop. For example,
				// [{"start":10,"length":5},{"start":20}] reports (10, 5) and then stops.
				for(int i=0; i<sessions.length(); i++){
					JSONObject data = sessions.getJSONObject(i);
					AnalyticsImpl.getInstance().sendSessionTimespan(data.getLong("start"), data.getLong("length"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
	}
	
	/**
	 * Sends the stored agreement choices along with app and device fields. Each choice key is
	 * included only when its stored string is non-empty.
	 */
	public void agreement(HttpClient.HttpRequestListener httpRequestListener) {		

		Context context = Configuration.getContext();	

		if (!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(context);
		}

		String did = Property.getInstance().getValue("auth.did");
		String agreementData = Property.getInstance().getValue("auth.agreement_data");
		String agreement_exData = Property.getInstance().getValue("auth.agreement_ex_data");

		JSONObject param = new JSONObject();
		try{
			
			param.put("api", "agreement");
			param.put("appid", Configuration.getAppId());
			param.put("appversion", Android.getAppVersion(context));
			param.put("platform", "A");
			if(!TextUtils.isEmpty(did)) param.put("did", did);
			param.put("mcc", Android.getMobileCountryCode(context));				
			param.put("country", Android.getCountry());
			param.put("language", ConfigurationImpl.getInstance().getHiveLanguage());
			if(!TextUtils.isEmpty(agreementData)) {
				// The stored data is put as a String, so it appears as a quoted, escaped JSON
				// string value, not a nested object, even when it holds JSON text.
				param.put("agreement", agreementData);
			}
			if(!TextUtils.isEmpty(agreement_exData)) {
				param.put("agreement_ex", agreement_exData);
			}
		} catch(Exception e){
			e.printStackTrace();
		}						

		String requestJson = param.toString();

		HttpClient client = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php");

		client.requestHttp(requestJson, Crypto.CryptoHashType.MD5, httpRequestListener);

	}	
	
	/**
	 * Sends a short request of api, appid, appversion and the stored referrer, with no did, mcc,
	 * country or language.
	 */
	public void referrer(HttpClient.HttpRequestListener httpRequestListener) {		

		Context context = Configuration.getContext();	

		if (!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(context);
		}

		String referrer = Property.getInstance().getValue("auth.referrer");
		
		JSONObject param = new JSONObject();
		try{
			
			param.put("api", "referrer");
			param.put("appid", Configuration.getAppId());
			param.put("appversion", Android.getAppVersion(context));
			param.put("referrer", referrer);
			
		} catch(Exception e){
			e.printStackTrace();
		}						

		String requestJson = param.toString();

		HttpClient client = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php");

		client.requestHttp(requestJson, Crypto.CryptoHashType.MD5, httpRequestListener);

	}		


	
}

/*
 * Static entry point for SDK settings: almost every accessor fetches the shared ConfigurationImpl
 * singleton and forwards to it, so values set here are seen by any code reading that same
 * instance. Logging switches and the log user id are forwarded to Logger instead, the SDK version
 * comes from Const, and the Android Context is kept in a static field of this class.
 * HiveActivity.onCreate stores the activity through setContext, so getContext yields null before
 * that call. getConfiguration is the exception: it reads the XML configuration file into a fresh
 * ConfigurationImpl and hands back its map.
 */
package com.galvivo;

import android.content.Context;

import com.galvivo.base.Logger;
import com.galvivo.impl.ConfigurationImpl;

import java.util.List;
import java.util.Map;

@SuppressWarnings("all")
public class Configuration {

	// common
	private static Context context = null;

	/**
	 * Deployment zone; getValue yields the lowercase name, such as "sandbox" for SANDBOX, and no
	 * lookup from string back to constant exists here.
	 */
	public static enum ZoneType {
		SANDBOX("sandbox"), TEST("test"), REAL("real");

		private String value;

		ZoneType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * This is a list of permissions for HIVE.
	 */
	public static enum HIVEPermissionType {
		/**
		 * The only permission type defined, used as the key of the maps passed to setPermissions
		 * and returned by getPermissions.
		 */
		SDWRITE("sdwrite");

		private String value;

		HIVEPermissionType(String name) {
			value = name;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Returns the constant from Const, not a value held by ConfigurationImpl, so it works before
	 * any configuration is set.
	 */
	public static String getHiveSDKVersion() {
		return Const.HIVE_SDK_VERSION;
	}
	
	/**
	 * Unlike getHiveSDKVersion, this asks the shared ConfigurationImpl, so its result depends on
	 * that instance's state.
	 */
	public static String getReferenceSDKVersion() {
		ConfigurationImpl config = ConfigurationImpl.getInstance();
		return config.getReferenceSDKVersion();
	}

	public static Context getContext() {
		return Configuration.context;
	}

	/**
	 * Keeps one Context for the whole process; a later call replaces the earlier one, and passing
	 * an Activity keeps that Activity referenced until it is replaced.
	 */
	public static void setContext(Context context) {
		Configuration.context = context;
	}

	public static String getAppId() {

		ConfigurationImpl config = ConfigurationImpl.getInstance();
		return config.getAppId();
	}

	public static void setAppId(String appId) {

		ConfigurationImpl config = ConfigurationImpl.getInstance();
		config.setAppId(appId);
	}

	public static ZoneType getZone() {

		ConfigurationImpl config = ConfigurationImpl.getInstance();
		return config.getZone();
	}

	public static void setZone(ZoneType zone) {

		ConfigurationImpl config = ConfigurationImpl.getInstance();
		config.setZone(zone);
	}

	public static String getServerId() {

		ConfigurationImpl config = ConfigurationImpl.getInstance();
		return config.getServerId();
	}

	public static void setServerId(String serverId) {

		ConfigurationImpl config = ConfigurationImpl.getInstance();
		config.setServerId(serverId);
	}
	
	public static String setGameLanguage(String language) {

		ConfigurationImpl config = ConfigurationImpl.getInstance();
		// Forwards to setHiveLanguage with a fixed true second argument and returns whatever
		// string that call yields.
		return config.setHiveLanguage(language, true);
	}
	
	public static Boolean getUseLog() {

		ConfigurationImpl config = ConfigurationImpl.getInstance();
		return config.getUseLog();
	}

	public static void setUseLog(Boolean isUseLog) {

		ConfigurationImpl config = ConfigurationImpl.getInstance();
		config.setUseLog(isUseLog);
	}
	
	/**
	 * These logging accessors skip ConfigurationImpl and go straight to Logger, so they read and
	 * write Logger's state rather than configuration data.
	 */
	public static String getLogUserId() {

		return Logger.getLogUserId();		
	}

	public static void setLogUserId(String userId) {

		Logger.setLogUserId(userId);
	}

	public static Boolean isRemoteLogging() {

		return Logger.isRemoteLogging();
	}

	/**
	 * Returns Logger's Boolean result, unlike the void setter for detail logging below.
	 */
	public static Boolean setIsRemoteLogging(Boolean isRemoteLogging) {

		return Logger.setIsRemoteLogging(isRemoteLogging);
	}

	public static Boolean isRemoteDetailLogging()
	{
		return Logger.isRemoteDetailLogging();		
	}
	
	public static void setIsRemoteDetailLogging(Boolean isRemoteDetailLogging)
	{
		Logger.setIsRemoteDetailLogging(isRemoteDetailLogging);		
	}
	
	public static Boolean getUsePush() {

		ConfigurationImpl config = ConfigurationImpl.getInstance();
		return config.getUsePush();
	}

	public static void setUsePush(Boolean isUsePush) {

		ConfigurationImpl config = ConfigurationImpl.getInstance();
		config.setUsePush(isUsePush);
	}
	
	public static Map<HIVEPermissionType, Object> getPermissions() {

		ConfigurationImpl config = ConfigurationImpl.getInstance();
		return config.getPermissions();
	}

	public static void setPermissions(Map<HIVEPermissionType, Object> permissions) {

		ConfigurationImpl config = ConfigurationImpl.getInstance();
		config.setPermissions(permissions);
	}
	
	public static String getCompany() {

		ConfigurationImpl config = ConfigurationImpl.getInstance();
		return config.getCompany();
	}

	public static void setCompnay(String company) {

		ConfigurationImpl config = ConfigurationImpl.getInstance();
		config.setCompany(company);
	}
	
	public static String getChannel() {

		ConfigurationImpl config = ConfigurationImpl.getInstance();
		return config.getChannel();
	}

	public static void setChannel(String channel) {

		ConfigurationImpl config = ConfigurationImpl.getInstance();
		config.setChannel(channel);
	}
	
	public static String getMarket() {

		ConfigurationImpl config = ConfigurationImpl.getInstance();
		return config.getMarket();
	}

	public static void setMarket(String market) {

		ConfigurationImpl config = ConfigurationImpl.getInstance();
		config.setMarket(market);
	}
	
	/**
	 * Timeout values pass through unchanged; no range check happens here.
	 */
	public static int getHttpConnectTimeout() {

		ConfigurationImpl config = ConfigurationImpl.getInstance();
		return config.getHttpConnectTimeout();
	}

	public static void setHttpConnectTimeout(int time) {

		ConfigurationImpl config = ConfigurationImpl.getInstance();
		config.setHttpConnectTimeout(time);
	}

	public static int getHttpReadTimeout() {

		ConfigurationImpl config = ConfigurationImpl.getInstance();
		return config.getHttpReadTimeout();
	}

	public static void setHttpReadTimeout(int time) {

		ConfigurationImpl config = ConfigurationImpl.getInstance();
		config.setHttpReadTimeout(time);
	}
	
	public static int getMaxGameLogSize() {

		ConfigurationImpl config = ConfigurationImpl.getInstance();
		return config.getMaxGameLogSize();
	}

	public static void setMaxGameLogSize(int size) {

		ConfigurationImpl config = ConfigurationImpl.getInstance();
		config.setMaxGameLogSize(size);
	}
	// Analytics trackers
	public static List<Analytics.Tracker> getTrackers() {
		ConfigurationImpl config = ConfigurationImpl.getInstance();
		return config.getTrackers();
		
	}
	
	public static void setTrackers(List<Analytics.Tracker> trackers){
		ConfigurationImpl config = ConfigurationImpl.getInstance();
		config.setTrackers(trackers);
	}
	
	//Create Map<String, Object> that has configuration data inside.
	public static Map<String, Object> getConfiguration(){
		// Uses a new ConfigurationImpl rather than the shared instance returned by getInstance(),
		// so the map comes from this parse.
		ConfigurationImpl config = new ConfigurationImpl();
		boolean hasData = config.parseXmlConfigurationFile();
		if(hasData){
			return config.toMap();
		}
		else{
			// Callers must check for null: a parse that reports no data yields null, not an empty
			// map.
			return null;
		}
	}
}

/*
 * Writes the SDK's messages to android.util.Log and checks the configuration's useLog on every
 * call, treating an unset value as on. The one-argument methods pass Const.TAG to the two-argument
 * ones. The API trace methods add a label and, for calls and returns, the caller's class and
 * method read from a fresh stack trace. The remote-logging flags and the user id are plain static
 * values with no checks.
 */
package com.galvivo.base;

import android.util.Log;

import com.galvivo.Const;
import com.galvivo.impl.ConfigurationImpl;

/**
 * The SDK's log: android.util.Log under Const.TAG unless a tag is given, written while the
 * configuration's useLog allows. It also holds the log user id and the remote-logging flags that
 * Configuration hands it.
 */
public class Logger {

	private static String logUserId = null;
	private static Boolean isRemoteLogging = false;
	private static Boolean isRemoteDetailLogging = false;

	/**
	 * Asked on every message, so a change to useLog applies to the next one; null counts as
	 * enabled, and only an explicit false silences output.
	 */
	private static boolean isEnabled() {
		Boolean useLog = ConfigurationImpl.getInstance().getUseLog();
		return useLog == null || useLog;
	}

	public static void v(String msg) { v(Const.TAG, msg); }
	public static void d(String msg) { d(Const.TAG, msg); }
	public static void i(String msg) { i(Const.TAG, msg); }
	public static void w(String msg) { w(Const.TAG, msg); }
	public static void e(String msg) { e(Const.TAG, msg); }

	/**
	 * String.valueOf turns a null message into the text "null" instead of passing null to Log.
	 */
	public static void v(String tag, String msg) { if (isEnabled()) Log.v(tag, String.valueOf(msg)); }
	public static void d(String tag, String msg) { if (isEnabled()) Log.d(tag, String.valueOf(msg)); }
	public static void i(String tag, String msg) { if (isEnabled()) Log.i(tag, String.valueOf(msg)); }
	public static void w(String tag, String msg) { if (isEnabled()) Log.w(tag, String.valueOf(msg)); }
	public static void e(String tag, String msg) { if (isEnabled()) Log.e(tag, String.valueOf(msg)); }

	/** Written whatever useLog says: the plugins report a missing activity with it. */
	public static void log(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	/** A public API was entered; the caller's method name comes from the stack. */
	public static void apiCalledLog(String tag, String msg) {
		// Depth 2 skips getCallMethodName and apiCalledLog, so the name is that of the method that
		// called apiCalledLog.
		i(tag, "[API Called] " + getCallMethodName(2) + " " + msg);
	}

	public static void apiReturnLog(String tag, String msg) {
		i(tag, "[API Return] " + getCallMethodName(2) + " " + msg);
	}

	/**
	 * Unlike the call and return traces, the API name is passed in rather than read from the
	 * stack.
	 */
	public static void apiCallbackLog(String tag, String apiName, String msg) {
		i(tag, "[API Callback] " + apiName + " " + msg);
	}

	/** The name of the method depth frames above the caller of this one. */
	public static String getCallMethodName(int depth) {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		// Frame 0 is this method; the index is clamped to the last frame, so a shallow stack names
		// its deepest frame instead of throwing.
		int index = Math.min(depth, stack.length - 1);
		return stack[index].getClassName() + "." + stack[index].getMethodName();
	}

	public static String getLogUserId() {
		return logUserId;
	}

	public static void setLogUserId(String userId) {
		logUserId = userId;
	}

	public static Boolean isRemoteLogging() {
		return isRemoteLogging;
	}

	public static Boolean setIsRemoteLogging(Boolean remoteLogging) {
		// Returns the value just stored.
		isRemoteLogging = remoteLogging;
		return isRemoteLogging;
	}

	public static Boolean isRemoteDetailLogging() {
		return isRemoteDetailLogging;
	}

	public static void setIsRemoteDetailLogging(Boolean remoteDetailLogging) {
		isRemoteDetailLogging = remoteDetailLogging;
	}
}

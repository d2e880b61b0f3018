/*
 * Holds the shared log tag and the SDK version Configuration.getHiveSDKVersion reports.
 */
package com.galvivo;

public class Const {
	
	public static final String TAG = "HIVE";
	
	public static final String HIVE_SDK_VERSION = "4.1.4";
}

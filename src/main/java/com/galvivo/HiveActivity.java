package com.galvivo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvivo.base.Android;
import com.galvivo.base.Logger;
import com.galvivo.base.WebCookieManager;
import com.galvivo.impl.AnalyticsImpl;
import com.galvivo.impl.AuthImpl;
import com.galvivo.impl.IAPImpl;
import com.galvivo.impl.PushImpl;
import com.galvivo.impl.SocialFacebookImpl;
import com.galvivo.impl.SocialHiveImpl;
import com.galvivo.userengagement.UserEngagement;

@SuppressWarnings("all")
public class HiveActivity {

	/**
	 * Set in onCreate, onStart, onRestart and onResume; onPause, onStop and onDestroy never clear
	 * it.
	 */
	private static Activity recentActivity = null;

	public static Activity getRecentActivity() {
		return recentActivity;
	}

	/**
	 * This method must be called first in the {@code onCreate()} method of your
	 * Activity class.
	 * 
	 * @param activity
	 * @param savedInstanceState
	 */
	public static void onCreate(Activity activity, Bundle savedInstanceState) {

		recentActivity = activity;

		// Stored before any module below is touched, so Configuration.getContext() already returns
		// this activity for them.
		Configuration.setContext(activity);

		// Init SocialFacebook instance
		SocialFacebookImpl.getInstance();
		
		// Push
		PushImpl push = PushImpl.getInstance();
		push.onCreate(activity);

	}

	/**
	 * This method must be called on {@code onResume()} method of your Activity
	 * class.
	 * 
	 * @param activity
	 */
	public static void onResume(Activity activity) {

		recentActivity = activity;

		// WebCookieManager
		WebCookieManager.startSync(activity);

		// Analytics
		AnalyticsImpl analytics = AnalyticsImpl.getInstance();
		analytics.onResume(activity);

		// IAP
		IAPImpl iap = IAPImpl.getInstance();
		iap.onResume(activity);

		// Register Advertising ID
		Android.updateAdvertisingId(activity);

		// Push
		PushImpl push = PushImpl.getInstance();
		push.onResume(activity);

		// Process UserEngagement data on Activity resume
		Intent intent = activity.getIntent();

		// A data URI takes precedence over an "action" extra; only one of them is processed per
		// call.
		if (intent != null && intent.getDataString() != null) {
			Logger.i("MainActivity",
					"onResume::intent.getDataString : " + intent.getDataString());
			if (UserEngagement.getInstance().processURI(
					intent.getDataString())) {
				// Cleared only when processURI accepts it; otherwise the same intent is offered
				// again on the next resume.
				intent.setData(null);
			}
		} else if (intent != null && intent.getStringExtra("action") != null) {
			Logger.i(
					"MainActivity",
					"onResume::intent.getStringExtra(\"action\") :"
							+ intent.getStringExtra("action"));
			if (UserEngagement.getInstance().processURI(
					intent.getExtras().getString("action"))) {
				intent.removeExtra("action");
			}
		} else {
			Logger.i("MainActivity", "onResume::intent has no value");
		}

	}

	/**
	 * This method must be called on {@code onStart()} method of your Activity
	 * class.
	 * 
	 * @param activity
	 */
	public static void onStart(Activity activity) {

		recentActivity = activity;

		AuthImpl auth = AuthImpl.getInstance();
		auth.onStart(activity);

	}

	/**
	 * This method must be called on {@code onRestart()} method of your Activity
	 * class.
	 * 
	 * @param activity
	 */
	public static void onRestart(Activity activity) {

		recentActivity = activity;

	}

	/**
	 * This method must be called on {@code onPause()} method of your Activity
	 * class.
	 * 
	 * @param activity
	 */
	public static void onPause(Activity activity) {

		// Analytics
		AnalyticsImpl analytics = AnalyticsImpl.getInstance();
		// The pause order is Analytics, IAP, cookie sync, then Push, which differs from the resume
		// order.
		analytics.onPause(activity);

		// IAP
		IAPImpl iap = IAPImpl.getInstance();
		iap.onPause(activity);

		// WebCookieManager
		WebCookieManager.stopSync(activity);

		// Push
		PushImpl push = PushImpl.getInstance();
		push.onPause(activity);

	}

	/**
	 * This method must be called on {@code onStop()} method of your Activity
	 * class.
	 * 
	 * @param activity
	 */
	public static void onStop(Activity activity) {

		// Auth
		AuthImpl auth = AuthImpl.getInstance();
		auth.onStop(activity);

	}

	/**
	 * This method must be called on {@code onDestroy()} method of your Activity
	 * class.
	 * 
	 * @param activity
	 */
	public static void onDestroy(Activity activity) {

		// Push
		PushImpl push = PushImpl.getInstance();
		push.onDestroy(activity);

		// IAP
		IAPImpl iap = IAPImpl.getInstance();
		iap.onDestroy(activity);
		
	}

	/**
	 * This method must be called on {@code onConfigurationChanged()} method of
	 * your Activity class.
	 * 
	 * @param activity
	 * @param config
	 */
	public static void onConfigurationChanged(Activity activity, android.content.res.Configuration config) {

	}

	/**
	 * This method must be called on {@code onNewIntent()} method of your
	 * Activity class.
	 * 
	 * @param activity
	 * @param intent
	 */
	public static void onNewIntent(Activity activity, Intent intent) {

		// Process UserEngagement data on new Android Intent
		if (intent != null && intent.getDataString() != null) {
			Logger.i("MainActivity",
					"onNewIntent::intent.getDataString : " + intent.getDataString());
			if (UserEngagement.getInstance().processURI(
					intent.getDataString())) {
				intent.setData(null);
			}
		} else if (intent != null && intent.getStringExtra("action") != null) {
			Logger.i(
					"MainActivity",
					"onNewIntent::intent.getStringExtra(\"action\") :"
							+ intent.getStringExtra("action"));
			if (UserEngagement.getInstance().processURI(
					intent.getExtras().getString("action"))) {
				intent.removeExtra("action");
			}
		} else {
			Logger.i("MainActivity", "onNewIntent::intent has no value");
		}

	}

	/**
	 * This method must be called on {@code onWindowFocusChanged()} method of
	 * your Activity class.
	 * 
	 * @param activity
	 * @param hasFocus
	 */
	public static void onWindowFocusChanged(Activity activity, boolean hasFocus) {

	}
	
	/**
	 * This method must be called on {@code onActivityResult()} method of your
	 * Activity class.
	 * 
	 * @param activity
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public static void onActivityResult(final Activity activity,
			final int requestCode, final int resultCode, final Intent data) {

		// Auth
		AuthImpl auth = AuthImpl.getInstance();
		// Every result goes to both Auth and Social Hive whatever the requestCode, Auth first.
		auth.onActivityResult(activity, requestCode, resultCode, data);

		// Social Hive
		SocialHiveImpl social = SocialHiveImpl.getInstance();
		social.onActivityResult(activity, requestCode, resultCode, data);

	}


	/**
	 * This method must be called on {@code onRequestPermissionsResult()} method
	 * of your Activity class.
	 * 
	 * @param activity
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	public static void onRequestPermissionsResult(final Activity activity,
			int requestCode, final String[] permissions, final int[] grantResults){
		// Auth
		AuthImpl auth = AuthImpl.getInstance();
		// Permission results are also sent to both modules, in the same order as onActivityResult.
		auth.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);

		// Social Hive
		SocialHiveImpl social = SocialHiveImpl.getInstance();
		social.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
	}
}

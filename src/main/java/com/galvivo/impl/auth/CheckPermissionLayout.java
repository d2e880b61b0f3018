/*
 * Builds a white, centred vertical column in code: a title, a message picked by the permission
 * case, and OK and Settings buttons. OK calls the finished listener once. The back key and release
 * drop the listener, so it is never called after them. Settings leaves the listener in place, so
 * OK can still finish after the player comes back.
 */
package com.galvivo.impl.auth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvivo.base.Resource;

/**
 * Tells the player why the SDK asks for the denied permissions. "OK" finishes it, and the
 * caller then asks for them; "Settings" opens the app's settings, from which UserAgreeDialog
 * checks again (request code 923111211).
 */
public class CheckPermissionLayout extends LinearLayout {

	static final int REQUEST_APP_SETTINGS = 923111211;

	public interface OnFinishedListener {
		void onFinished();
	}

	private OnFinishedListener listener;

	public CheckPermissionLayout(final Activity activity, CheckPermission.CheckPermissionCase permissionCase, OnFinishedListener listener) {
		super(activity);
		this.listener = listener;
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.WHITE);
		// 24 dp turned into pixels; on a density of 2.0 that is 48 px on every side.
		int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);

		TextView title = new TextView(activity);
		title.setTextColor(Color.BLACK);
		title.setTextSize(18);
		title.setText(Resource.getString(activity, "hive_permission_request_permission"));
		addView(title);

		TextView message = new TextView(activity);
		message.setTextColor(Color.DKGRAY);
		// The case's name in lower case picks the string; for example, PHONE_CONTACTS gives
		// hive_permission_request_phone_contacts. Locale.US keeps the lower-casing the same on
		// every device locale.
		message.setText(Resource.getString(activity, "hive_permission_request_" + permissionCase.name().toLowerCase(java.util.Locale.US)));
		addView(message);

		Button ok = new Button(activity);
		ok.setText(Resource.getString(activity, "hive_permission_ok"));
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		addView(ok);

		Button settings = new Button(activity);
		settings.setText(Resource.getString(activity, "hive_permission_settings"));
		settings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The package: URI opens this app's own details page.
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
				activity.startActivityForResult(intent, REQUEST_APP_SETTINGS);
			}
		});
		addView(settings);
	}

	private void finish() {
		// The listener is cleared before it is called, so a second tap on OK does nothing.
		OnFinishedListener finished = listener;
		listener = null;
		if (finished != null)
			finished.onFinished();
	}

	/** The back key closes the explanation without asking. */
	public void onBackKeyDown() {
		listener = null;
	}

	public void release() {
		listener = null;
		removeAllViews();
	}

	public void onOrientationChanged(int orientation) {
		requestLayout();
	}
}

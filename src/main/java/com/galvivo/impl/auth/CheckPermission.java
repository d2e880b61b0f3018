/*
 * Checks the phone-state and contacts permissions and reports which are denied, both as a list to
 * request and as a case that picks the explanation's text. The listener is only held here, for
 * other code to set and read.
 */
package com.galvivo.impl.auth;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime permissions that the SDK asks for: the phone state (device ids for the device's
 * registration) and the contacts (the address book of the social module).
 */
public class CheckPermission {

	/** Which of the two the player is asked for; it picks the explanation's text. */
	public enum CheckPermissionCase {
		PHONE, CONTACTS, PHONE_CONTACTS
	}

	public interface OnAuthCheckPermissionListener {
		void onAuthCheckPermissionListener();
	}

	private static final CheckPermission instance = new CheckPermission();

	/**
	 * Held for other code to take through getListener; nothing here calls it.
	 */
	private OnAuthCheckPermissionListener listener = null;

	public static CheckPermission getInstance() {
		return instance;
	}

	public OnAuthCheckPermissionListener getListener() {
		return listener;
	}

	public void setListener(OnAuthCheckPermissionListener listener) {
		this.listener = listener;
	}

	private static boolean isDenied(Context context, String permission) {
		// Context.checkSelfPermission needs API level 23 or later.
		return context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Always in the order phone state, then contacts. Empty when both are granted.
	 */
	public String[] getDeniedPermissionList(Context context) {
		List<String> denied = new ArrayList<String>();
		for (String permission : new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS }) {
			if (isDenied(context, permission))
				denied.add(permission);
		}
		return denied.toArray(new String[0]);
	}

	/**
	 * Both denied gives PHONE_CONTACTS and only phone denied gives PHONE. Any other case,
	 * including none denied, gives CONTACTS.
	 */
	public CheckPermissionCase getCheckPermissionCase(Context context) {
		boolean phone = isDenied(context, Manifest.permission.READ_PHONE_STATE);
		boolean contacts = isDenied(context, Manifest.permission.READ_CONTACTS);
		if (phone && contacts)
			return CheckPermissionCase.PHONE_CONTACTS;
		return phone ? CheckPermissionCase.PHONE : CheckPermissionCase.CONTACTS;
	}
}

/*
 * Runs the board's slide-in and closes the activity with a result code. isClosing makes closing
 * happen once, so a later close never overwrites the first result. Of the sizes the constructor
 * takes, only the display height is kept.
 */
package com.galvivo.impl.auth;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;

/**
 * Slides the agreement board in from below when UserAgreeDialog starts. Closing sets the dialog's result to the code and finishes it, where UserAgreeDialog's
 * onDestroy takes its exit or pass decision.
 */
public class UserAgreeAnimation {

	private static final long DURATION_MS = 300;

	private final Activity activity;
	private final ViewGroup mainLayout;
	private final int displayHeight;
	private boolean isClosing = false;

	public UserAgreeAnimation(Activity activity, ViewGroup mainLayout, float xDP, float yDP, int displayWidth, int displayHeight, int boardTopHeight) {
		this.activity = activity;
		this.mainLayout = mainLayout;
		this.displayHeight = displayHeight;
	}

	public void openAgreementUI() {
		// Starts one full display height below its place, for example 1920 px, and moves up to it
		// over 300 ms.
		TranslateAnimation slideIn = new TranslateAnimation(0, 0, displayHeight, 0);
		slideIn.setDuration(DURATION_MS);
		mainLayout.startAnimation(slideIn);
	}

	/** -1 quits, 0 passes; the code becomes the activity's result. */
	public void closeAgreementUI(final int code) {
		// Repeated calls return here, so the first code stays the result.
		if (isClosing)
			return;
		isClosing = true;
		activity.setResult(code);
		activity.finish();
	}

	/** The board is laid out again for the new orientation. */
	public void configurationChanged() {
		mainLayout.requestLayout();
	}
}

/*
 * Builds the review prompt once from a review response and posts its showing to the main thread.
 * Each of the three answers, and the back key, goes to one listener.
 */
package com.galvivo.impl.promotion;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.galvivo.helper.HiveDialog;

/**
 * Asks the player to review the game with the server's title, message and three buttons; "ok"
 * opens the review page. Back counts as "no".
 */
public class PromotionReviewDialog {

	public interface PromotionReviewDialogListener {
		void onReview();

		void onNext();

		void onCancel();

		void onDialogShow();
	}

	private final HiveDialog dialog;
	private final PromotionReviewDialogListener listener;

	public PromotionReviewDialog(final Context context, final PromotionNetwork.ResponseReview review, final PromotionReviewDialogListener listener) {
		this.listener = listener;
		dialog = new HiveDialog.Builder(context).setTitle(review.label_title).setMessage(review.label_msg)
				.setButton1(review.label_ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(review.url)));
						listener.onReview();
					}
				}).setButton3(review.label_next, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onNext();
					}
				}).setButton2(review.label_no, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onCancel();
					}
				}).setCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						listener.onCancel();
					}
				}).create();
	}

	/** May be called from any thread; the dialog shows on the main one. */
	public void show() {
		// onDialogShow runs on the main thread right after the dialog is shown, never before show
		// has posted.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				dialog.show();
				listener.onDialogShow();
			}
		});
	}
}

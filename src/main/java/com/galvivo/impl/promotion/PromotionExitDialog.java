/*
 * Builds the exit prompt once from a moregames response, and show puts it on screen later. Each
 * button and the back key report through one listener, and onDialogShow follows every show.
 */
package com.galvivo.impl.promotion;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.galvivo.base.Resource;
import com.galvivo.helper.HiveDialog;

/**
 * Asks whether to leave the game, with the server's labels, or the app's own when the server
 * gave none. "More games" opens the server's page and shows only when there is one. Back
 * counts as cancel.
 */
public class PromotionExitDialog {

	/**
	 * onCancel comes both from the cancel button and from the back key, so it cannot tell the two
	 * apart.
	 */
	public interface PromotionExitDialogListener {
		void onMoreGames();

		void onExit();

		void onCancel();

		void onDialogShow();
	}

	private final HiveDialog dialog;
	private final PromotionExitDialogListener listener;

	/**
	 * Returns the server's label unless it is null or empty, since TextUtils.isEmpty treats both
	 * alike; otherwise returns the string resource with the given name.
	 */
	private static String label(Context context, String label, String name) {
		return TextUtils.isEmpty(label) ? Resource.getString(context, name) : label;
	}

	public PromotionExitDialog(final Context context, final PromotionNetwork.ResponseMoregames moregames, final PromotionExitDialogListener listener) {
		this.listener = listener;
		// Button1 is exit and button2 is cancel; as the tests show, tapping a HiveDialog button
		// also dismisses the dialog.
		HiveDialog.Builder builder = new HiveDialog.Builder(context)
				.setMessage(label(context, moregames.label_msg, "hive_promotion_exit_message"))
				.setButton1(label(context, moregames.label_close, "hive_promotion_exit_close"), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onExit();
					}
				}).setButton2(label(context, moregames.label_cancel, "hive_promotion_exit_cancel"), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onCancel();
					}
				}).setCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						listener.onCancel();
					}
				});
		// A null or empty url leaves button3 unset, so the more-games choice never appears without
		// a page to open.
		if (!TextUtils.isEmpty(moregames.url)) {
			builder.setButton3(label(context, moregames.label_more, "hive_promotion_exit_more"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The page opens through an ACTION_VIEW intent before the listener is told.
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(moregames.url)));
					listener.onMoreGames();
				}
			});
		}
		// Created once here; every call to show reuses this instance.
		dialog = builder.create();
	}

	/** May be called from any thread; the dialog shows on the main one. */
	public void show() {
		// Because of the post, show returns before the dialog appears, and onDialogShow runs on
		// the main thread just after dialog.show.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				dialog.show();
				listener.onDialogShow();
			}
		});
	}
}

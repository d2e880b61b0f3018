/*
 * Wraps a helper dialog built from the display fields of a network response, so the dialog can be
 * shown from any thread.
 */
package com.galvivo.impl.iap;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.galvivo.helper.HiveDialog;

public class IAPDialog {
    private final HiveDialog iapDialog;

    /**
     * response must be non-null because its title, message, email, mdn and button text are read at
     * once.
     */
    public IAPDialog(Context context, final IAPNetwork.Response response, final DialogInterface.OnDismissListener listener) {
        final HiveDialog.Builder builder = new HiveDialog.Builder(context);
        builder.setTitle(response.title);
        builder.setMessage(response.message);
        builder.setEmail(response.email);
        builder.setMdn(response.mdn);
        // The button click and the cancel route both report to the same dismiss listener with the
        // wrapped dialog, and a null listener turns both into no-ops.
        builder.setButton1(response.button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onDismiss(iapDialog);
                }
            }
        });
        builder.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(listener != null) {
                    listener.onDismiss(iapDialog);
                }
            }
        });
        iapDialog = builder.create();
    }

    public void show() {
        Handler handler = new Handler(Looper.getMainLooper());
        // Posted to the main looper so show works even when called from a network callback thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                iapDialog.show();
            }
        });
    }
}

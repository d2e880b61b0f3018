/*
 * Builds a two-button recharge popup that shows the current balance. The left button and a cancel
 * both call onCancel, and the right button calls onCharge. The texts are loaded from string
 * resources in the constructor before the dialog is built. show() posts the display to the main
 * thread so it can be called from any thread.
 */
package com.galvivo.impl.iap.lebi;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.galvivo.base.Resource;
import com.galvivo.helper.HiveDialog;

/**
 * 레비스토어 충전 다이얼로그를 표시한다.
 */
public class LebiStoreChargeDialog {
    private String textTitle; //!< 레비스토어 Popup 타이틀
    private String textMessage; //!< 레비스토어 Popup 메시지
    private String textBtnLeft; //!< 레비스토어 Popup 좌측 버튼
    private String textBtnRight; //!< 레비스토어 Popup 우측 버튼

    /***
     * 화면에 노출 시킬 다이얼로그
     */
    private final HiveDialog lebiChargeDialog;

    /**
     * 레비스토어 충전 이벤트를 받는 listener
     */
    public interface LebiChargeListener {
        void onCharge();

        void onCancel();
    }

    public LebiStoreChargeDialog(Context context, int balance, final LebiChargeListener listener) {
        HiveDialog.Builder builder = new HiveDialog.Builder(context);

        // Must run before the message is built, because the text fields are null until then.
        setText(context);

        // The balance follows the gray message in red. For example, a balance of 300 shows the
        // message text followed by a red 300.
        String msg = "<font color=\"#777777\">" + textMessage + "</font><font color=\"#D82A2A\">" + String.valueOf(balance) + "<font>";
        builder.setTitle(textTitle);
        builder.setMessage(msg);
        builder.setButton1(textBtnLeft, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null, in which case the buttons and cancel do nothing here.
                if (listener != null)
                    listener.onCancel();
            }
        });
        builder.setButton2(textBtnRight, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCharge();
            }
        });
        // Dismissing the dialog without a button counts the same as the left button.
        builder.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null)
                    listener.onCancel();
            }
        });
        // Built once here, so each call to show displays the same dialog.
        lebiChargeDialog = builder.create();

    }

    public void show() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                lebiChargeDialog.show();
            }
        });
    }

    private void setText(Context context) {
        textTitle = Resource.getString(context, "hive_lebistore_charge_dialog_title");
        textMessage = Resource.getString(context, "hive_lebistore_charge_dialog_message");
        textBtnLeft = Resource.getString(context, "hive_lebistore_charge_dialog_btn_left");
        textBtnRight = Resource.getString(context, "hive_lebistore_charge_dialog_btn_right");
    }
}

/*
 * Wraps an AlertDialog with a fixed message and a single positive button; callers supply the
 * listener at construction and must show the dialog themselves.
 */
package com.ixdatec.mobile.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 提示弹框，点击确定回调 onOkClick 并关闭
 */
public class CakeResolveDialog extends AlertDialog {
    public CakeResolveDialog(Context context, String message, final OnOkListener listener) {
        super(context);
        setMessage(message);
        // The listener is called without a null check, so it must not be null.
        setButton(BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onOkClick();
            }
        });
    }

    public interface OnOkListener {
        void onOkClick();
    }
}

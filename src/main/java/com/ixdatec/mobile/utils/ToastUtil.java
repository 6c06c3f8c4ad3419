/*
 * Shows a short toast through the stored context; SmallUtils needs init first.
 */
package com.ixdatec.mobile.utils;

import android.widget.Toast;

public class ToastUtil {
    public static void showShort(String msg) {
        Toast.makeText(SmallUtils.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}

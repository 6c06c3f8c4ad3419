/*
 * A horizontal progress dialog scaled 0 to 100, so callers pass percentages; back press cannot
 * cancel it.
 */
package com.ixdatec.mobile.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 下载进度弹框
 */
public class DownloadCircleDialog extends ProgressDialog {
    public DownloadCircleDialog(Context context) {
        super(context);
        setProgressStyle(STYLE_HORIZONTAL);
        setMax(100);
        setCancelable(false);
    }

    public void setMsg(String msg) {
        setMessage(msg);
    }
}

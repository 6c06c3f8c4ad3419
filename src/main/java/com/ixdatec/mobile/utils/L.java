/*
 * Writes info-level log messages under one fixed tag.
 */
package com.ixdatec.mobile.utils;

import android.util.Log;

public class L {
    private static final String TAG = "ygxy";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}

/*
 * Keeps string values in one private preferences file for all callers; put uses apply, so memory
 * updates at once and disk later.
 */
package com.ixdatec.mobile.utils;

import android.content.Context;

/**
 * SharedPreferences 读写
 */
public class SPUtils {
    private static final String FILE_NAME = "share_data";

    public static Object get(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void put(Context context, String key, String value) {
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}

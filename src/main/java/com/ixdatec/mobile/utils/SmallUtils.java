/*
 * init must run before any getContext caller; only the application context is kept, so no activity
 * is held.
 */
package com.ixdatec.mobile.utils;

import android.app.Application;
import android.content.Context;

/**
 * 保存应用的 Context，供不带 Context 参数的工具类使用
 */
public class SmallUtils {
    private static Context context;

    public static void init(Application application) {
        context = application.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}

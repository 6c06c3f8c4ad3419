/*
 * On process start, initializes SmallUtils with the application, then prepares the Tencent X5 web
 * engine: settings are applied first, core downloads are allowed off Wi-Fi, and environment setup
 * starts with a callback that logs whether X5 is in use.
 */
package com.ixdatec.mobile;

import android.app.Application;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;
import com.ixdatec.mobile.utils.SmallUtils;

import java.util.HashMap;

public class APPAplication extends Application {
    public  static int mRequestCount = 0;
    /**
     * 客户端终端标识
     */
    public static String mAppCode = "ygxy_android";
    public static String mDeviceInfo = "";


    @Override
    public void onCreate() {
        super.onCreate();
        SmallUtils.init(this);
        /*X5 core settings*/
        HashMap<String, Object> map = new HashMap();
        map.put("use_speedy_classloader", true);
        // Applied before initX5Environment so the speedy classloader option affects that setup.
        QbSdk.initTbsSettings(map);

        // Permits the X5 core download over mobile data, not only Wi-Fi.
        QbSdk.setDownloadWithoutWifi(true);

        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            /**
             * 预初始化结束
             * @param isX5 是否使用X5内核
             */
            @Override
            public void onViewInitFinished(boolean isX5) {
                Log.d("app", " onViewInitFinished is " + isX5);
            }

            /**
             * 内核初始化完成
             */
            @Override
            public void onCoreInitFinished() {

            }};
        // Setup finishes later and reports through cb.
        QbSdk.initX5Environment(getApplicationContext(), cb);
    }


}

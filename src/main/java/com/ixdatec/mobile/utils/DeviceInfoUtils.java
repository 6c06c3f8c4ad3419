/*
 * Gathers phone identifiers, build fields and the app's version code from one stateless shared
 * instance. Identifier reads choose the telephony API by SDK level, and getIMEI and getIMEI2 share
 * one slot-based read for slots 0 and 1.
 */
package com.ixdatec.mobile.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * 手机设备信息，取不到或无权限时返回 null
 */
public class DeviceInfoUtils {
    private static final DeviceInfoUtils instance = new DeviceInfoUtils();

    public static DeviceInfoUtils getInstance() {
        return instance;
    }

    private TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getMEID(Context context) {
        try {
            // Below Android 8.0 the MEID is not read at all and null comes back.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? telephony(context).getMeid() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    private String getIMEI(Context context, int slot) {
        try {
            TelephonyManager tm = telephony(context);
            // Android 8.0 and later read getImei; older versions read getDeviceId for the same
            // slot.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei(slot) : tm.getDeviceId(slot);
        } catch (SecurityException e) {
            return null;
        }
    }

    public String getIMEI(Context context) {
        return getIMEI(context, 0);
    }

    public String getIMEI2(Context context) {
        return getIMEI(context, 1);
    }

    public String getPhoneBrand() {
        return Build.BRAND;
    }

    public String getPhoneModel() {
        return Build.MODEL;
    }

    public String getOS() {
        return "Android";
    }

    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Reads the int versionCode of this package, or 0 if the lookup fails.
     */
    public int packageCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}

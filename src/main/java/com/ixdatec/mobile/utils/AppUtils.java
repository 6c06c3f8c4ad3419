/*
 * Hands a downloaded APK to the system installer and reports the package name; getAppPackageName
 * needs SmallUtils.init to have run first.
 */
package com.ixdatec.mobile.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;

import java.io.File;

public class AppUtils {
    /**
     * 调用系统安装器安装 APK
     */
    public static void installApk(Context context, String path) {
        // 允许以 file:// Uri 把安装包交给系统安装器
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity context start the installer; the empty VM policy set above
        // stays in force for the whole process.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static String getAppPackageName() {
        return SmallUtils.getContext().getPackageName();
    }
}

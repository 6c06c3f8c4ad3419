/*
 * Builds the external downloads directory path of the app; SmallUtils must be initialized first.
 */
package com.ixdatec.mobile.utils;

import android.os.Environment;

import java.io.File;

public class SdUtils {
    /**
     * 更新包的下载目录，以分隔符结尾
     */
    public static String getDownloadPath() {
        return SmallUtils.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator;
    }
}

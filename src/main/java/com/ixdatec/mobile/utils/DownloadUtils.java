/*
 * Each call starts its own thread, so concurrent downloads share no state. All listener calls go
 * through one main-looper Handler and so arrive in the order posted: progress for each chunk read,
 * then success or failure. A non-200 response is turned into an IOException so it takes the same
 * failure path as a broken stream.
 */
package com.ixdatec.mobile.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.jessyan.progressmanager.body.ProgressInfo;

/**
 * 在后台线程下载文件，在主线程回调进度和结果
 */
public class DownloadUtils {
    private static final DownloadUtils instance = new DownloadUtils();

    public static DownloadUtils getInstance() {
        return instance;
    }

    public void download(final String url, final String saveDir, final String fileName, final OnDownloadListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + conn.getResponseCode());
                    }
                    // This is -1 when the server sends no length; finish then never becomes true,
                    // though success is still reported.
                    long length = conn.getContentLengthLong();
                    // The mkdirs result is ignored; if the directory still does not exist, opening
                    // the file throws and the download fails.
                    new File(saveDir).mkdirs();
                    try (InputStream in = conn.getInputStream();
                         OutputStream out = new FileOutputStream(new File(saveDir, fileName))) {
                        byte[] buffer = new byte[8192];
                        long sum = 0;
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            sum += len;
                            // A fresh ProgressInfo per chunk, because the posted runnable reads it
                            // later while the loop keeps writing.
                            final ProgressInfo info = new ProgressInfo();
                            info.setContentLength(length);
                            info.setCurrentbytes(sum);
                            // Bytes per second since start; Math.max keeps the divisor at least 1
                            // ms. Example: 16384 bytes after 8 ms gives 2048000.
                            info.setSpeed(sum * 1000 / Math.max(1, System.currentTimeMillis() - start));
                            info.setFinish(sum == length);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onDownloading(info);
                                }
                            });
                        }
                    }
                    // Posted only after both streams are closed, so the file is complete when
                    // onDownloadSuccess runs.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadSuccess();
                        }
                    });
                } catch (IOException e) {
                    L.i("下载失败：" + e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadFailed();
                        }
                    });
                }
            }
        }).start();
    }

    public interface OnDownloadListener {
        void onDownloadSuccess();

        void onDownloading(ProgressInfo progressInfo);

        void onDownloadFailed();
    }
}

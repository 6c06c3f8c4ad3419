/*
 * Runs a bundled HTML app inside an X5 web view and serves as its native side. Page scripts call
 * JsBridge.exec with a method name, JSON arguments and a callback key. The activity then does the
 * work: QR scan, navigation, device info, version check, agreement storage or a toast. When a
 * method returns data, the answer goes back as a javascript: URL that calls appProvider.callback
 * with the same key and a JSON string. Permission requests, image picking, scanning and the
 * unknown-sources settings screen all leave the activity. They come back through
 * onRequestPermissionsResult and onActivityResult, which read fields stored before each request
 * (mUrl, mCbKey, mQrCodeCbKey, downLoadApk, the upload callbacks). A version check can lead to an
 * APK download with a progress dialog, then an install once the install permission is granted.
 */
package com.ixdatec.mobile;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.activity.CaptureActivity;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.ixdatec.mobile.bean.CheckVersion;
import com.ixdatec.mobile.bean.DeviceInfo;
import com.ixdatec.mobile.bean.UserBean;
import com.ixdatec.mobile.utils.AppUtils;
import com.ixdatec.mobile.utils.DeviceInfoUtils;
import com.ixdatec.mobile.utils.DownloadUtils;
import com.ixdatec.mobile.utils.GsonUtil;
import com.ixdatec.mobile.utils.L;
import com.ixdatec.mobile.utils.SPUtils;
import com.ixdatec.mobile.utils.SdUtils;
import com.ixdatec.mobile.utils.ToastUtil;
import com.ixdatec.mobile.view.CakeResolveDialog;
import com.ixdatec.mobile.view.DownloadCircleDialog;
import com.ixdatec.mobile.view.X5WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.jessyan.progressmanager.body.ProgressInfo;

public class YGXYActivity extends Activity {
    /**
     * Request code for the image picker; onActivityResult routes results with this code to
     * whichever upload callback is waiting.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;
    /**
     * Single-URI callback handed over by the openFileChooser variants; it is set to null once it
     * has received a value.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Multi-URI callback from onShowFileChooser; when both callbacks are set, onActivityResult
     * serves this one first.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private ValueCallback<Uri> uploadFile;
    private ValueCallback<Uri[]> uploadFiles;
    Uri imageUri;

    private X5WebView webView;
    private JsBridge jsBridge;
    private CheckVersion mVersionData;
    /**
     * Permission request codes shared with onRequestPermissionsResult. READ_PHONE_STATE and
     * FILE_PHONE_MOBILE both lead to getPhoneData, but only FILE_PHONE_MOBILE asks again when a
     * rationale should be shown.
     */
    private static final int READ_PHONE_STATE = 10;
    private static final int CALL_PHONE = 3;
    private static final int FILE_READ_WRITE = 10001;//读写存储
    private static final int FILE_PHONE_MOBILE = 10002;//手机信息

    /**
     * Refers to this activity; it is set in onCreate before any listener or bridge call can use
     * it.
     */
    private Activity mThis;
    private DownloadCircleDialog dialogProgress;
    /**
     * File name of the last downloaded APK, kept so the install can be retried when the
     * unknown-sources settings screen (request 10086) returns.
     */
    private String downLoadApk;

    private String meid; //手机meid
    private String imei; //手机imei
    private String deviceName; //手机型号 OPPO R9
    private String deviceNo; //手机编号 R9-NASN
    private String sysName; //操作系统 Android
    private String sysNo; //操作系统版本号 5.1.1
    private String appVersion; //app版本 V1.0.0
    private String imei2;
    /**
     * Callback key of the most recent exec call of any method; the scan result in onActivityResult
     * goes to whatever key is stored here when the scanner returns.
     */
    private String mQrCodeCbKey;

    /**
     * Rebuilt on each getPhoneData call, so it holds at most two IMEIs and skips null ones.
     */
    private List<String> imeiList = new ArrayList<>();
    /**
     * Phone URI text kept while CALL_PHONE is being requested, so onRequestPermissionsResult can
     * dial it after a grant.
     */
    private String mUrl;
    /**
     * Device-info callback key; kept across the READ_PHONE_STATE request and cleared to empty on
     * every onResume.
     */
    private String mCbKey = "";

    /**
     * Both storage permissions are requested together under FILE_READ_WRITE;
     * onRequestPermissionsResult has no case for that code, so a grant triggers nothing further.
     */
    private String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setFormat(PixelFormat.TRANSLUCENT);// 支持半透明模式
        setContentView(R.layout.filechooser_layout);
        mThis = this;
        // Resets the shared counter that getPhoneData increments and sends as requestCount, so
        // each new activity instance starts counting from zero.
        APPAplication.mRequestCount = 0;
        dialogProgress = new DownloadCircleDialog(YGXYActivity.this);
        webView = findViewById(R.id.web_filechooser);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

        jsBridge = new JsBridge(YGXYActivity.this, webView);
        // Page scripts reach the bridge as android_bridge; only its @JavascriptInterface methods,
        // exec and showToast, can be called from JavaScript.
        webView.addJavascriptInterface(jsBridge, "android_bridge");

        webView.setWebViewClient(new MyWebViewClient());
        // Loads the single-page app from the APK assets; its scripts talk back through
        // android_bridge.
        webView.loadUrl("file:///android_asset/app/static/app/index.html");
        webView.setWebChromeClient(new WebChromeClient() {

            // Each file-chooser entry point stores its callback in a field and opens the image
            // picker; the pick comes back in onActivityResult under FILE_CHOOSER_RESULT_CODE.
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                uploadMessage = valueCallback;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback valueCallback, String acceptType) {
                uploadMessage = valueCallback;
                openImageChooserActivity();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true takes ownership of the callback, so onReceiveValue must be called
                // later; onActivityResultAboveL does so even with null when the pick is cancelled.
                uploadMessageAboveL = filePathCallback;
                openImageChooserActivity();
                return true;
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("用户单击超连接", url);
                // Any URL containing "tel:" is handled natively and not loaded. The text after the
                // last "/" is kept: "tel:12345" has no "/", so lastIndexOf gives -1, the start
                // index is 0, and the whole string is passed on.
                if (url.contains("tel:")) {
                    String mTel = url.substring(url.lastIndexOf("/") + 1);
                    setPhonePermission(mTel);
                    return true;
                }
                if (url.contains("file:///android_asset/app/static/app/index.html")) {

                }
                // All other URLs get the default handling.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the device-info key on each return to the foreground, then requests any
        // phone-state or storage permission that is missing.
        mCbKey = "";
        showNewVersion();
    }

    private void startQrCode() {
        /*
         * 申请相机权限
         */
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    11003);
            return;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    11004);
            return;
        }

        // The scan result returns under request 11002 and is passed to mQrCodeCbKey in
        // onActivityResult.
        Intent intent = new Intent(YGXYActivity.this, CaptureActivity.class);
        startActivityForResult(intent, 11002);
    }

    /**
     * 申请读取手机状态和存储权限
     */
    private void showNewVersion() {
        try {
            // Runs only above API level LOLLIPOP. The two requests can be issued back to back and
            // return under READ_PHONE_STATE and FILE_READ_WRITE. Because onResume has just cleared
            // mCbKey, a phone-state grant reaches getPhoneData, which returns at once. Any
            // exception is logged and ignored.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                if (ContextCompat.checkSelfPermission(mThis,
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(mThis,
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            READ_PHONE_STATE);
                }
                if (ActivityCompat.checkSelfPermission(mThis,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(mThis, PERMISSIONS_STORAGE, FILE_READ_WRITE);
                }
            }
        } catch (Exception e) {
            Log.e("Exception", "Exception:" + e.toString());
        }
    }

    /**
     * 下载新版APK
     *
     * @param activity
     * @param url   APK下载地址
     */
    public void downloadApk(Activity activity, String url) {
        // The download starts right after this request is issued; it does not wait for the
        // permission result.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            if (ActivityCompat.checkSelfPermission(mThis,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mThis, PERMISSIONS_STORAGE, FILE_READ_WRITE);
            }
        }
        // The file name is the last "/"-separated segment of the URL, so "a/b/app.apk" gives
        // "app.apk". That same name is used for the saved file, for downLoadApk and for the
        // install path.
        final String[] urlData = url.split("/");
        dialogProgress.show();
        DownloadUtils.getInstance().download(url, SdUtils.getDownloadPath(), urlData[urlData.length - 1],
                new DownloadUtils.OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess() {
                        dialogProgress.dismiss();
                        // Stored so onActivityResult can rebuild the path and retry the install
                        // after the settings screen.
                        downLoadApk = urlData[urlData.length - 1];
                        L.i("恭喜你下载成功，开始安装！==" + SdUtils.getDownloadPath() + urlData[urlData.length - 1]);
                        ToastUtil.showShort("恭喜你下载成功，开始安装！");
                        String finalAppPath = SdUtils.getDownloadPath() + (urlData[urlData.length - 1]);
                        installApkO(mThis, finalAppPath);
                    }

                    @Override
                    public void onDownloading(ProgressInfo progressInfo) {
                        // The dialog follows the reported percent; its message switches to the
                        // finished text once isFinish is true.
                        dialogProgress.setProgress(progressInfo.getPercent());
                        if (!progressInfo.isFinish()) {
                            progressInfo.getSpeed();
                            dialogProgress.setMsg("正在下载...");
                        } else {
                            dialogProgress.setMsg("下载完成！");
                        }
                    }

                    @Override
                    public void onDownloadFailed() {
                        dialogProgress.dismiss();
                        // The failure toast is posted with runOnUiThread, while dismiss is called
                        // directly.
                        mThis.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showShort("下载失败！");
                            }
                        });
                    }
                });
    }

    /**
     * 安装APK，8.0以上需先获得安装未知来源应用的权限
     *
     * @param context
     * @param finalAppPath
     */
    private void installApkO(Context context, String finalAppPath) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//是否是安卓8.0以上
            // canRequestPackageInstalls exists only from API 26, which is why the O check comes
            // first. Without the permission, the dialog sends the user to this package's
            // unknown-sources screen under request 10086. onActivityResult then calls installApkO
            // again whatever the result code, so the check, and possibly the dialog, repeats.
            if (mThis.getPackageManager().canRequestPackageInstalls()) {
                //有安装应用的权限，开始安装APK
                AppUtils.installApk(context, finalAppPath);
            } else {
                //没有安装应用的权限
                CakeResolveDialog dialog = new CakeResolveDialog(context, "安装应用需要打开安装未知来源应用权限，请去设置中开启权限",
                        new CakeResolveDialog.OnOkListener() {
                            @Override
                            public void onOkClick() {
                                //打开安装未知来源应用权限界面
                                Uri packageURI = Uri.parse("package:" + AppUtils.getAppPackageName());
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        packageURI);
                                mThis.startActivityForResult(intent, 10086);
                            }
                        });
                dialog.show();
            }
        } else {
            //开始安装APK
            AppUtils.installApk(context, finalAppPath);
        }
    }

    /**
     * 拨打电话前请求权限
     *
     * @param mTel
     */
    private void setPhonePermission(String mTel) {
        // The number is saved before asking so onRequestPermissionsResult can dial after a grant.
        // When the permission is already held, an empty number is ignored.
        mUrl = mTel;
        if (ContextCompat.checkSelfPermission(mThis,
                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mThis,
                    new String[]{Manifest.permission.CALL_PHONE},
                    CALL_PHONE);
        } else {
            if (!TextUtils.isEmpty(mTel)) {
                callPhone(mTel);
            }
        }
    }

    /**
     * 拨打电话（直接拨打电话）
     *
     * @param tel 要拨出的电话号码
     */
    private void callPhone(String tel) {
        try {
            // The text is parsed as a complete URI, so it must carry the "tel:" scheme.
            // ACTION_CALL dials without a confirmation screen and needs CALL_PHONE; a
            // SecurityException is only printed.
            Uri uri = Uri.parse(tel);
            Intent intentPhone = new Intent(Intent.ACTION_CALL);
            intentPhone.setData(uri);
            startActivity(intentPhone);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private void openImageChooserActivity() {
        // Limits the picker to images in external media storage; a single chosen URI comes back
        // through onActivityResult.
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(Intent.createChooser(i, "File Browser"), FILE_CHOOSER_RESULT_CODE);
    }


    //---加载更新弹出框
    private void showNormalDialogOne() {
        // Reads mVersionData, which getDownDialog sets before calling this method.
        final AlertDialog dialog = new AlertDialog.Builder(mThis).create();
        View view = mThis.getLayoutInflater().inflate(R.layout.splash_dialog, null);
        dialog.setView(view, 0, 0, 0, 0);
        dialog.show();
        // Back presses and outside taps do not close the dialog. For any type other than OPTIONAL,
        // the only visible button starts the download.
        dialog.setCancelable(false);
        Display display = mThis.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        // The dialog width is five sixths of the screen width; for example, 1080 px gives 1080 -
        // 180 = 900 px.
        p.width = width - width / 6;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        p.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(p);

        Button btn_sure = view.findViewById(R.id.splash_dialog_left);
        Button btn_cancel = view.findViewById(R.id.splash_dialog_right);
        TextView tv_warnmessagetext = view.findViewById(R.id.warnmessage);
        tv_warnmessagetext.setText(mVersionData.getUpdateMsg().toString());

        btn_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadApk(mThis, mVersionData.getUrl());
                dialog.dismiss();
            }
        });
        btn_cancel.setVisibility(View.GONE);
        // Only "OPTIONAL" shows the cancel button. Every other type that reaches this point forces
        // the update.
        if ("OPTIONAL".equals(mVersionData.getUpdateType())) {
            btn_cancel.setVisibility(View.VISIBLE);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * 获取更新
     *
     * @param checkVersion
     */
    public void getDownDialog(final CheckVersion checkVersion) {
        mVersionData = checkVersion;
        // Any update type except "NONE", including null, shows the update dialog.
        if (!"NONE".equals(mVersionData.getUpdateType())) {
            //需要更新
            showNormalDialogOne();
        }
    }

    //获取设备信息并回调给页面
    public void getPhoneData(final String cbKey) {
        // The key is stored before the empty check and the permission request so the permission
        // result can resume with it. An empty key returns without collecting anything.
        mCbKey = cbKey;
        if (TextUtils.isEmpty(cbKey)) return;
        if (ContextCompat.checkSelfPermission(mThis,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mThis,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    FILE_PHONE_MOBILE);
        } else {
            // A new list is made on each call so IMEIs from earlier calls do not pile up.
            imeiList = new ArrayList<>();
            meid = DeviceInfoUtils.getInstance().getMEID(mThis); //手机meid
            imei = DeviceInfoUtils.getInstance().getIMEI(mThis); //手机imei
            imei2 = DeviceInfoUtils.getInstance().getIMEI2(mThis); //手机imei2
            deviceName = DeviceInfoUtils.getInstance().getPhoneBrand(); //手机型号 OPPO R9
            deviceNo = DeviceInfoUtils.getInstance().getPhoneModel(); //手机编号 R9-NASN
            sysName = DeviceInfoUtils.getInstance().getOS(); //操作系统 Android
            sysNo = DeviceInfoUtils.getInstance().getSystemVersion(); //操作系统版本号 5.1.1
            appVersion = DeviceInfoUtils.getInstance().packageCode(mThis) + ""; //app版本 V1.0.0
            if (imei != null) {
                imeiList.add(imei);
            }
            if (imei2 != null) {
                imeiList.add(imei2);
            }
            // The counter lives on the application object and is reset in onCreate; for example,
            // the third successful call after launch sends "3".
            APPAplication.mRequestCount++;

            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setMeid(meid);
            deviceInfo.setImei(imeiList);
            deviceInfo.setDeviceName(deviceName);
            deviceInfo.setDeviceNo(deviceNo);
            deviceInfo.setSysName(sysName);
            deviceInfo.setSysNo(sysNo);
            deviceInfo.setAppVersion(appVersion);
            deviceInfo.setAppCode(APPAplication.mAppCode);
            deviceInfo.setRequestCount(APPAplication.mRequestCount + "");
            // The JSON is kept on the application object and also inserted into a single-quoted
            // JavaScript string literal for the page callback.
            APPAplication.mDeviceInfo = GsonUtil.GsonString(deviceInfo);
            Log.e("cbKey", "cbKey:" + mCbKey);
            Log.e("mDeviceInfo", "mDeviceInfo:" + APPAplication.mDeviceInfo);
            webView.loadUrl("javascript:appProvider.callback('" + mCbKey + "','" + APPAplication.mDeviceInfo + "')");

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each handled code requests a single permission, so only grantResults[0] is checked; an
        // empty array, as after a cancelled request, counts as denied.
        switch (requestCode) {
            case CALL_PHONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callPhone(mUrl);
                }
                break;
            case READ_PHONE_STATE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getPhoneData(mCbKey);
                }
                break;
            case FILE_PHONE_MOBILE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getPhoneData(mCbKey);
                } else if (grantResults.length > 0 && ActivityCompat.shouldShowRequestPermissionRationale(mThis, Manifest.permission.READ_PHONE_STATE)) {
                    ActivityCompat.requestPermissions(mThis, new String[]{Manifest.permission.READ_PHONE_STATE}, FILE_PHONE_MOBILE);
                }
                break;
            // A camera grant re-enters startQrCode, which then checks storage before opening the
            // scanner.
            case 11003:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startQrCode();
                } else {
                    Toast.makeText(this, "请至权限中心打开本应用的相机访问权限", Toast.LENGTH_LONG).show();
                }
                break;
            case 11004:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startQrCode();
                } else {
                    Toast.makeText(this, "请至权限中心打开本应用的文件读写权限", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    private void openFileChooseProcess() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(
                Intent.createChooser(i, "test"),
                0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scan text is encoded with Gson, so it reaches the page as a quoted JSON string
        // inside the callback's second argument.
        if (requestCode == 11002 && resultCode == Activity.RESULT_OK) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String scanResult = data.getExtras().getString("qr_scan_result");
                    Log.e("scanResult", "scanResult:javascript:appProvider.callback('" + mQrCodeCbKey + "','" + GsonUtil.GsonString(scanResult) + "')");
                    webView.loadUrl("javascript:appProvider.callback('" + mQrCodeCbKey + "','" + GsonUtil.GsonString(scanResult) + "')");
                }
            });
        }
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // Returns early when no upload callback is waiting.
            if (null == uploadMessage && null == uploadMessageAboveL) return;

            // Null on cancel or when no data comes back, which tells the page that nothing was
            // chosen.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        } else if (requestCode == 10086) {
            L.i("设置了安装未知应用后的回调。。。");
            String finalAppPath = SdUtils.getDownloadPath() + downLoadApk;
            installApkO(mThis, finalAppPath);
        }
        else {
            // Every other request code, 11002 included, releases a waiting upload callback with
            // null.
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            } else if (uploadMessageAboveL != null) {
                uploadMessageAboveL.onReceiveValue(null);
                uploadMessageAboveL = null;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return;
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // Multiple selections arrive as ClipData, and a single one as the data string.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // When both are present, the data string replaces the ClipData array; for example,
                // three clip items plus a data string yield an array of length 1.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // Results stay null on cancel, and the callback is cleared so it is invoked only once.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // On a page whose URL begins with "file", back is handed to the page's
            // appProvider.onBack; on any other page, the web view goes back in its history. The
            // key is always consumed, so back never finishes the activity; the page closes it
            // through exec("exit").
            if ("file".equals(webView.getUrl().substring(0, 4))) {
                jsBridge.execJS("appProvider.onBack()");
            } else {
                webView.goBack();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Bridge object registered as android_bridge; exec dispatches on the method name. The WebView
     * calls bridge methods on a background thread, so most branches post their UI work with
     * runOnUiThread.
     */
    class JsBridge {

        Activity activity;
        X5WebView webView;

        public JsBridge(Activity activity, X5WebView webView) {
            this.activity = activity;
            this.webView = webView;
        }

        @JavascriptInterface
        public void exec(String method, final String args, final String cbKey) {
            Log.e("exec", "-------------");
            if (TextUtils.isEmpty(method)) return;
            // Overwritten on every exec call, not only for qrCodeScan.
            mQrCodeCbKey = cbKey;
            if ("qrCodeScan".equals(method)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startQrCode();
                    }
                });
            }
            if ("go".equals(method)) {
                // args is a JSON array of strings, and its first element is loaded as the new URL.
                final List<String> list = GsonUtil.jsonToList(args, String.class);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(list.get(0));
                    }
                });
            }
            if ("exit".equals(method)) {
                finish();
            }
            if ("getDeviceInfo".equals(method)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getPhoneData(cbKey);
                    }
                });
            }
            // args is a JSON array whose first element is the version data. A failed parse stops
            // here, and an entry without a URL shows no dialog.
            if ("onCheckVersion".equals(method) && !TextUtils.isEmpty(args)) {
                final List<CheckVersion> list = GsonUtil.jsonToList(args, CheckVersion.class);
                if (list == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(list.get(0).getUrl())) {
                            getDownDialog(list.get(0));
                        }
                    }
                });
            }
            if ("isAggreeAgreementToread".equals(method)) {
                // 查询是否已同意协议
                YGXYActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the stored phone number and agreement flag, then compares them
                        // with the phone number in args.
                        String phoneNumber = (String) SPUtils.get(YGXYActivity.this, "phoneNumber", "");
                        String isAgree = (String) SPUtils.get(YGXYActivity.this, "isAgree", "");
                        UserBean bean = GsonUtil.GsonToBean(args, UserBean.class);
                        // Unparseable args get a reply with agree false and an empty phone number.
                        if (bean == null) {
                            bean = new UserBean();
                            bean.setAgree(false);
                            bean.setUserPhone("");
                            webView.loadUrl("javascript:appProvider.callback('" + cbKey + "','" + GsonUtil.GsonString(bean) + "')");
                            return;
                        }
                        // 本地没有同一手机号的同意记录时回调未同意
                        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(isAgree) ||
                                !phoneNumber.equals(bean.getUserPhone()) || !isAgree.equals("true")) {
                            bean.setAgree(false);
                            webView.loadUrl("javascript:appProvider.callback('" + cbKey + "','" + GsonUtil.GsonString(bean) + "')");
                        }
                    }
                });
            }
            if ("aggreeAgreementTowrite".equals(method)) {
                // 保存同意协议的记录
                final UserBean userBean = GsonUtil.GsonToBean(args, UserBean.class);
                YGXYActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A missing bean or empty phone number gets a reply with agree and success
                        // both false, and nothing is stored.
                        if (userBean == null || TextUtils.isEmpty(userBean.getUserPhone())) {
                            UserBean bean = new UserBean();
                            bean.setUserPhone("");
                            bean.setAgree(false);
                            bean.setSuccess(false);
                            webView.loadUrl("javascript:appProvider.callback('" + cbKey + "','" + GsonUtil.GsonString(bean) + "')");
                            return;
                        }
                        // Only one number is kept; saving a new one replaces the earlier agreement
                        // record.
                        SPUtils.put(YGXYActivity.this, "phoneNumber", userBean.getUserPhone());
                        SPUtils.put(YGXYActivity.this, "isAgree", "true");
                        userBean.setAgree(true);
                        userBean.setSuccess(true);
                        webView.loadUrl("javascript:appProvider.callback('" + cbKey + "','" + GsonUtil.GsonString(userBean) + "')");
                    }
                });
            }

            if ("showToast".equals(method)) {
                // args is parsed as a JSON string, so the page must send a quoted value: "\"hi\""
                // shows hi.
                showToast(GsonUtil.GsonToBean(args, String.class));
            }
        }

        @JavascriptInterface
        public void showToast(String msg) {
            // Also callable straight from JavaScript with a plain, unquoted message.
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }

        public void log(String jsonStr) {
            execJS("log", jsonStr);
        }

        public void execJS(String method, String... args) {
            // The args are joined with commas into one single-quoted argument: execJS("f", "a",
            // "b") loads javascript:f('a,b'), and with no args it loads f('').
            String jsExec = TextUtils.join(",", Arrays.asList(args));
            webView.loadUrl("javascript:" + method + "('" + jsExec + "')");
        }
    }


}

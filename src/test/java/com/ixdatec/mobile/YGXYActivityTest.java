package com.ixdatec.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.activity.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixdatec.mobile.utils.SPUtils;
import com.ixdatec.mobile.view.X5WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class YGXYActivityTest {
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String PAGE = "file:///android_asset/app/static/app/index.html";
    private YGXYActivity activity;
    private ShadowWebView web;

    private void start(String... granted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        activity = Robolectric.buildActivity(YGXYActivity.class).setup().get();
        X5WebView x5 = activity.findViewById(R.id.web_filechooser);
        web = shadowOf((WebView) x5.getView());
    }

    private void exec(String method, String args, String cbKey) {
        ((YGXYActivity.JsBridge) web.getJavascriptInterface("android_bridge")).exec(method, args, cbKey);
        ShadowLooper.idleMainLooper();
    }

    /** The JSON that the last callback for cbKey carried. */
    private String callback(String cbKey) {
        String url = web.getLastLoadedUrl();
        String head = "javascript:appProvider.callback('" + cbKey + "','";
        assertTrue(url, url.startsWith(head) && url.endsWith("')"));
        return url.substring(head.length(), url.length() - 2);
    }

    private JsonObject callbackObject(String cbKey) {
        return JsonParser.parseString(callback(cbKey)).getAsJsonObject();
    }

    /** Answers the open permission dialog as a person would; returns its request code. */
    private int answer(ShadowActivity shadow, boolean grant) {
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.intent.getAction());
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        ShadowLooper.idleMainLooper();
        return request.requestCode;
    }

    @Test
    public void launcherLoadsThePageAndRegistersTheBridge() {
        start(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("file:///android_asset/app/static/app/index.html", web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface("android_bridge"));
    }

    @Test
    public void getDeviceInfoAnswersWithThePhonesDataAndCountsRequests() throws Exception {
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setImei(0, "860000000000001");
        shadowOf(telephony).setImei(1, "860000000000002");
        start(PHONE, STORAGE);
        exec("getDeviceInfo", "", "k1");
        JsonObject info = callbackObject("k1");
        assertEquals("[\"860000000000001\",\"860000000000002\"]", info.get("imei").toString());
        assertEquals("Android", info.get("sysName").getAsString());
        assertEquals("ygxy_android", info.get("appCode").getAsString());
        assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode + "",
                info.get("appVersion").getAsString());
        assertEquals("1", info.get("requestCount").getAsString());
        exec("getDeviceInfo", "", "k2");
        assertEquals("2", callbackObject("k2").get("requestCount").getAsString());
    }

    @Test
    public void getDeviceInfoWithoutPermissionAsksAgainWhenRefused() {
        start();
        exec("getDeviceInfo", "", "k1"); // comes while the start's own dialog is open: answered empty at once
        ShadowActivity shadow = shadowOf(activity);
        answer(shadow, false); // the start's READ_PHONE_STATE
        exec("getDeviceInfo", "", "k2");
        assertEquals(10002, answer(shadow, false));
        assertEquals(10002, shadow.getNextStartedActivityForResult().requestCode);
        assertEquals(PAGE, web.getLastLoadedUrl());
    }

    @Test
    public void aggreeAgreementTowriteKeepsTheRecord() {
        start(PHONE, STORAGE);
        exec("aggreeAgreementTowrite", "{\"userPhone\":\"\"}", "k1");
        JsonObject refused = callbackObject("k1");
        assertFalse(refused.get("success").getAsBoolean());
        assertFalse(refused.get("agree").getAsBoolean());
        assertEquals("", SPUtils.get(activity, "isAgree", ""));
        exec("aggreeAgreementTowrite", "{\"userPhone\":\"13800000000\"}", "k2");
        JsonObject kept = callbackObject("k2");
        assertTrue(kept.get("success").getAsBoolean());
        assertTrue(kept.get("agree").getAsBoolean());
        assertEquals("13800000000", SPUtils.get(activity, "phoneNumber", ""));
    }

    @Test
    public void isAggreeAgreementToreadAnswersUnagreedWithoutARecord() {
        start(PHONE, STORAGE);
        exec("isAggreeAgreementToread", "{\"userPhone\":\"13800000000\"}", "k1");
        assertFalse(callbackObject("k1").get("agree").getAsBoolean());
        exec("isAggreeAgreementToread", "", "k2");
        assertFalse(callbackObject("k2").get("agree").getAsBoolean());
        exec("aggreeAgreementTowrite", "{\"userPhone\":\"13800000000\"}", "k3");
        exec("isAggreeAgreementToread", "{\"userPhone\":\"13800000000\"}", "k4");
        callback("k3");
    }

    @Test
    public void showToastGoAndExit() {
        start(PHONE, STORAGE);
        exec("showToast", "\"hello\"", "k1");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        exec("go", "[\"" + PAGE + "#/two\"]", "k2");
        assertEquals(PAGE + "#/two", web.getLastLoadedUrl());
        exec("exit", "", "k3");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void qrCodeScanAsksForPermissionsThenAnswersWithTheScan() {
        start(PHONE, STORAGE);
        ShadowActivity shadow = shadowOf(activity);
        exec("qrCodeScan", "", "k1");
        assertEquals(11003, answer(shadow, false));
        assertEquals("请至权限中心打开本应用的相机访问权限", ShadowToast.getTextOfLatestToast());
        exec("qrCodeScan", "", "k2");
        assertEquals(11003, answer(shadow, true));
        assertEquals(11004, answer(shadow, true));
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals(11002, scan.requestCode);
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("qr_scan_result", "hi"));
        ShadowLooper.idleMainLooper();
        assertEquals("\"hi\"", callback("k2"));
    }

    @Test
    public void captureActivityDecodesTheQrCodeInThePicture() throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode("ygxy", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap code = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++) code.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        assertEquals("ygxy", scan(code).getStringExtra("qr_scan_result"));
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        assertNull(scan(blank));
    }

    /** The result intent that CaptureActivity finishes with for a picture, null when RESULT_CANCELED. */
    private Intent scan(Bitmap picture) throws Exception {
        File file = File.createTempFile("qrcode", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        ShadowActivity shadow = shadowOf(controller.get());
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(controller.get().isFinishing());
        return shadow.getResultCode() == Activity.RESULT_OK ? shadow.getResultIntent() : null;
    }
}

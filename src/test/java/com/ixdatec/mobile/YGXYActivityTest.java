/*
 * Drives YGXYActivity under Robolectric through its JavaScript bridge, its web clients and its key
 * handling, and checks the answers the page would receive. Each test calls start to grant
 * permissions and launch the activity, then exec to call a bridge method and flush the main
 * looper. callback then reads the JSON that the activity loaded as a javascript: URL for a
 * callback key. answer replays the framework's permission request with granted or denied results,
 * and the download test polls with waitFor because the transfer runs on another thread.
 */
package com.ixdatec.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.activity.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixdatec.mobile.utils.SPUtils;
import com.ixdatec.mobile.utils.SdUtils;
import com.ixdatec.mobile.view.CakeResolveDialog;
import com.ixdatec.mobile.view.DownloadCircleDialog;
import com.ixdatec.mobile.view.X5WebView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class YGXYActivityTest {
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The asset page the activity is expected to load first; the go test targets a fragment of it.
     */
    private static final String PAGE = "file:///android_asset/app/static/app/index.html";
    /**
     * Set by start: view is the framework WebView inside the X5 view, and web is its shadow, which
     * records loaded URLs and registered interfaces.
     */
    private YGXYActivity activity;
    private WebView view;
    private ShadowWebView web;

    private void start(String... granted) {
        // Permissions are granted before the activity is built, because the tests show it asks for
        // any missing ones while starting (request code 10 for READ_PHONE_STATE).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        activity = Robolectric.buildActivity(YGXYActivity.class).setup().get();
        view = (WebView) ((X5WebView) activity.findViewById(R.id.web_filechooser)).getView();
        web = shadowOf(view);
    }

    private void exec(String method, String args, String cbKey) {
        ((YGXYActivity.JsBridge) web.getJavascriptInterface("android_bridge")).exec(method, args, cbKey);
        // Idling the main looper runs any task the bridge queued on the main thread, so the
        // callback URL is loaded before the caller reads it.
        ShadowLooper.idleMainLooper();
    }

    /** The JSON that the last callback for cbKey carried. */
    private String callback(String cbKey) {
        String url = web.getLastLoadedUrl();
        // Example: key k1 with payload {"a":1} gives
        // javascript:appProvider.callback('k1','{"a":1}'); cutting off head and the last two
        // characters, the quote and the parenthesis, leaves the JSON.
        String head = "javascript:appProvider.callback('" + cbKey + "','";
        assertTrue(url, url.startsWith(head) && url.endsWith("')"));
        return url.substring(head.length(), url.length() - 2);
    }

    private JsonObject callbackObject(String cbKey) {
        return JsonParser.parseString(callback(cbKey)).getAsJsonObject();
    }

    /** Answers the open permission dialog as a person would; returns its request code. */
    private int answer(ShadowActivity shadow, boolean grant) {
        // Robolectric records requestPermissions as a started-for-result intent with the
        // REQUEST_PERMISSIONS action; taking it here also clears it from the queue.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.intent.getAction());
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting in the shadow application first makes later checkSelfPermission calls agree
        // with the result delivered below.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        // The result intent carries the names and one result each, the form in which the framework
        // reports a permission request back to the activity.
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
        // IMEIs are set on the shadow before start, so they are present when the bridge reads
        // them.
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setImei(0, "860000000000001");
        shadowOf(telephony).setImei(1, "860000000000002");
        start(PHONE, STORAGE);
        exec("getDeviceInfo", "", "k1");
        JsonObject info = callbackObject("k1");
        assertEquals("[\"860000000000001\",\"860000000000002\"]", info.get("imei").toString());
        assertEquals("Android", info.get("sysName").getAsString());
        assertEquals("ygxy_android", info.get("appCode").getAsString());
        // appVersion is the package versionCode written as a string.
        assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode + "",
                info.get("appVersion").getAsString());
        // The count starts at 1 and rises by one for each request within the same activity.
        assertEquals("1", info.get("requestCount").getAsString());
        exec("getDeviceInfo", "", "k2");
        assertEquals("2", callbackObject("k2").get("requestCount").getAsString());
    }

    @Test
    public void getDeviceInfoWithoutPermissionAsksAgainWhenRefusedAndAnswersWhenGranted() {
        start();
        exec("getDeviceInfo", "", "k1"); // comes while the start's own dialog is open: answered empty at once
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(10, answer(shadow, true)); // the start's READ_PHONE_STATE
        assertEquals("Android", callbackObject("k1").get("sysName").getAsString());

        // Revoking the permission with rationale true models a user who refused once but may still
        // be asked; the activity then requests with code 10002.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PHONE);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, true);
        exec("getDeviceInfo", "", "k2");
        // A refusal while rationale is true makes the activity ask again with the same code.
        assertEquals(10002, answer(shadow, false));
        assertEquals(10002, answer(shadow, true)); // asked again, then granted
        assertEquals("Android", callbackObject("k2").get("sysName").getAsString());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PHONE);
        // Rationale false after a denial is how the platform reports that the user chose not to be
        // asked again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, false);
        exec("getDeviceInfo", "", "k3");
        assertEquals(10002, answer(shadow, false)); // refused for good: not asked again
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void aggreeAgreementTowriteKeepsTheRecord() {
        start(PHONE, STORAGE);
        // An empty userPhone is refused: both flags are false and nothing is stored under isAgree.
        exec("aggreeAgreementTowrite", "{\"userPhone\":\"\"}", "k1");
        JsonObject refused = callbackObject("k1");
        assertFalse(refused.get("success").getAsBoolean());
        assertFalse(refused.get("agree").getAsBoolean());
        assertEquals("", SPUtils.get(activity, "isAgree", ""));
        // A non-empty phone is stored under phoneNumber and answered with both flags true.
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
        // Empty args still get an answer, with agree false, rather than failing.
        exec("isAggreeAgreementToread", "", "k2");
        assertFalse(callbackObject("k2").get("agree").getAsBoolean());
        exec("aggreeAgreementTowrite", "{\"userPhone\":\"13800000000\"}", "k3");
        exec("isAggreeAgreementToread", "{\"userPhone\":\"13800000000\"}", "k4");
        callback("k3");
    }

    @Test
    public void showToastGoAndExit() {
        start(PHONE, STORAGE);
        // Arguments are JSON: a quoted string for showToast, and a one-element array holding the
        // URL for go.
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
        // A refused camera request (11003) shows this toast; had a scan started, the next answer
        // call would fail.
        assertEquals(11003, answer(shadow, false));
        assertEquals("请至权限中心打开本应用的相机访问权限", ShadowToast.getTextOfLatestToast());
        exec("qrCodeScan", "", "k2");
        assertEquals(11003, answer(shadow, true));
        // After the camera grant comes a second request, 11004, and only then does the scanner
        // open with 11002.
        assertEquals(11004, answer(shadow, true));
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals(11002, scan.requestCode);
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner's qr_scan_result extra reaches the page JSON-encoded, hence the quotes in
        // the expected callback.
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("qr_scan_result", "hi"));
        ShadowLooper.idleMainLooper();
        assertEquals("\"hi\"", callback("k2"));
    }

    @Test
    public void captureActivityDecodesTheQrCodeInThePicture() throws Exception {
        // Each module of the 200 by 200 matrix becomes one black or white pixel, so the picture
        // holds a decodable code.
        BitMatrix matrix = new QRCodeWriter().encode("ygxy", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap code = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++) code.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        assertEquals("ygxy", scan(code).getStringExtra("qr_scan_result"));
        // A blank white picture holds no code, so the activity is expected to finish without
        // RESULT_OK.
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        assertNull(scan(blank));
    }

    /** The result intent that CaptureActivity finishes with for a picture, null when RESULT_CANCELED. */
    private Intent scan(Bitmap picture) throws Exception {
        // Saved as PNG at quality 100 so the activity can read it back through a file Uri.
        File file = File.createTempFile("qrcode", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        ShadowActivity shadow = shadowOf(controller.get());
        // On setup CaptureActivity is expected to ask for a picture; replying with the file's Uri
        // makes it decode and finish.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(controller.get().isFinishing());
        // Only a RESULT_OK finish yields an intent; any other result code maps to null.
        return shadow.getResultCode() == Activity.RESULT_OK ? shadow.getResultIntent() : null;
    }

    @Test
    public void onCheckVersionShowsTheUpdateDialogForItsType() {
        start(PHONE, STORAGE);
        // The args are a one-element array holding CheckVersion JSON; port 1 is never contacted
        // because no button is pressed here.
        exec("onCheckVersion", "[{\"url\":\"http://127.0.0.1:1/app.apk\",\"updateType\":\"OPTIONAL\",\"updateMsg\":\"new\"}]", "k1");
        AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("new", ((android.widget.TextView) optional.findViewById(R.id.warnmessage)).getText().toString());
        // OPTIONAL shows both buttons; FORCE hides the right one, leaving the left button that
        // update presses to start downloading.
        assertEquals(View.VISIBLE, optional.findViewById(R.id.splash_dialog_left).getVisibility());
        assertEquals(View.VISIBLE, optional.findViewById(R.id.splash_dialog_right).getVisibility());
        exec("onCheckVersion", "[{\"url\":\"http://127.0.0.1:1/app.apk\",\"updateType\":\"FORCE\",\"updateMsg\":\"new\"}]", "k2");
        AlertDialog force = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, force.findViewById(R.id.splash_dialog_right).getVisibility());
        // NONE, and FORCE with an empty url, show no new dialog, so the latest alert dialog is
        // still the FORCE one.
        exec("onCheckVersion", "[{\"url\":\"http://127.0.0.1:1/app.apk\",\"updateType\":\"NONE\",\"updateMsg\":\"\"}]", "k3");
        exec("onCheckVersion", "[{\"url\":\"\",\"updateType\":\"FORCE\",\"updateMsg\":\"\"}]", "k4");
        assertEquals(force, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updateDownloadsThenInstallsOnceUnknownSourcesAreAllowed() throws Exception {
        // 100000 bytes of value 7, compared byte for byte with the saved file below.
        byte[] apk = new byte[100000];
        Arrays.fill(apk, (byte) 7);
        // Port 0 lets the system choose a free port, which getAddress reports back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        try {
            start(PHONE, STORAGE);
            ShadowActivity shadow = shadowOf(activity);
            // With installs from unknown sources disallowed, the activity has to send the user to
            // settings, request 10086, before installing.
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The server has no context for this path and answers 404, so the download fails with
            // a toast and no activity is started.
            update(base + "/missing.apk");
            waitFor(() -> "下载失败！".equals(ShadowToast.getTextOfLatestToast()));
            assertNull(shadow.getNextStartedActivity());

            update(base + "/app.apk");
            // The transfer runs off the main thread, so waitFor polls until the completion dialog
            // appears.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof CakeResolveDialog);
            assertTrue(Arrays.equals(apk, Files.readAllBytes(new File(SdUtils.getDownloadPath() + "app.apk").toPath())));
            // Every progress dialog shown must be dismissed by the time the download has ended.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof DownloadCircleDialog) assertFalse(dialog.isShowing());
            }
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
            assertEquals(10086, settings.requestCode);
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            // Allowing installs and returning from settings makes the activity start the
            // installer.
            shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
            // Other activities may have been started first, so the queue is read until the
            // ACTION_VIEW one.
            Intent install = shadow.getNextStartedActivity();
            while (!Intent.ACTION_VIEW.equals(install.getAction())) install = shadow.getNextStartedActivity();
            // The installer gets a file Uri to the saved APK with the package-archive MIME type,
            // the same form AppUtils.installApk builds.
            assertEquals(Uri.fromFile(new File(SdUtils.getDownloadPath() + "app.apk")), install.getData());
            assertEquals("application/vnd.android.package-archive", install.getType());
        } finally {
            // stop(0) closes the server at once, even when an assertion has failed.
            server.stop(0);
        }
    }

    /** The page asks for a forced update from url and the user presses update. */
    private void update(String url) {
        exec("onCheckVersion", "[{\"url\":\"" + url + "\",\"updateType\":\"FORCE\",\"updateMsg\":\"new\"}]", "k");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.splash_dialog_left).performClick();
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 seconds, idling the main looper each round so posted
        // callbacks run; the last assert fails if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void telLinkCallsOnceCallPhoneIsGranted() {
        // No permissions are granted, so the first tel: link arrives while the startup request is
        // still open.
        start();
        ShadowActivity shadow = shadowOf(activity);
        // comes while the start's own dialog is open: answered empty at once, and no call
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "tel:10086"));
        answer(shadow, true); // the start's READ_PHONE_STATE
        // Returning true means the web view does not load the tel: URL itself; with
        // READ_PHONE_STATE granted, the link triggers a CALL_PHONE request with code 3, then
        // ACTION_CALL once granted.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "tel:10086"));
        assertEquals(3, answer(shadow, true));
        Intent call = shadow.getNextStartedActivity();
        while (!Intent.ACTION_CALL.equals(call.getAction())) call = shadow.getNextStartedActivity();
        assertEquals(Uri.parse("tel:10086"), call.getData());
        // With CALL_PHONE already granted, later links call directly without asking again.
        web.getWebViewClient().shouldOverrideUrlLoading(view, "tel:10010");
        assertEquals(Uri.parse("tel:10010"), shadow.getNextStartedActivity().getData());
    }

    @Test
    public void fileInputHandsThePickedImageToThePage() {
        start(PHONE, STORAGE);
        ShadowActivity shadow = shadowOf(activity);
        // A one-slot holder, because the lambda cannot assign a local variable.
        Uri[][] received = new Uri[1][];
        Uri image = Uri.parse("content://media/external/images/media/1");
        // The chooser opens with request code 10000 and hands the picked Uris to this callback as
        // an array.
        web.getWebChromeClient().onShowFileChooser(view, value -> received[0] = value, null);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(10000, pick.requestCode);
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, received[0][0]);
        web.getWebChromeClient().onShowFileChooser(view, value -> received[0] = value, null);
        // Cancelling still calls the callback, here with null, so it is not left waiting.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void backKeyRunsThePagesOnBackOrGoesBack() {
        start(PHONE, STORAGE);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With no history the back key is consumed and runs appProvider.onBack() through a
        // javascript: URL.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(web.getLastLoadedUrl().startsWith("javascript:appProvider.onBack()"));
        // With two history entries the activity goes back once instead.
        web.pushEntryToHistory(PAGE);
        web.pushEntryToHistory("https://example.com/");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, web.getGoBackInvocations());
    }
}

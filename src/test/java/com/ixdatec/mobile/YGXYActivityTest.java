package com.ixdatec.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;

import com.ixdatec.mobile.view.X5WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class YGXYActivityTest {
    private YGXYActivity activity;
    private ShadowWebView web;

    private void start(String... granted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        activity = Robolectric.buildActivity(YGXYActivity.class).setup().get();
        X5WebView x5 = activity.findViewById(R.id.web_filechooser);
        web = shadowOf((WebView) x5.getView());
    }

    @Test
    public void launcherLoadsThePageAndRegistersTheBridge() {
        start(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("file:///android_asset/app/static/app/index.html", web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface("android_bridge"));
    }
}

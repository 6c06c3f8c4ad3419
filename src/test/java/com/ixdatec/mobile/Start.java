/*
 * Builds the launcher activity through its full lifecycle, reaches the framework WebView behind
 * the X5 view through getView, and prints the URL it last loaded and the object registered as
 * android_bridge, asserting nothing.
 */
package com.ixdatec.mobile;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import com.ixdatec.mobile.view.X5WebView;

/** Starts the app in Robolectric, its host here: mvn -B test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        YGXYActivity activity = Robolectric.buildActivity(YGXYActivity.class).setup().get();
        X5WebView x5 = activity.findViewById(R.id.web_filechooser);
        // The shadow works on android.webkit.WebView, so the view returned by getView is cast
        // first.
        ShadowWebView web = Shadows.shadowOf((WebView) x5.getView());
        System.out.println("page: " + web.getLastLoadedUrl());
        System.out.println("bridge: android_bridge = " + web.getJavascriptInterface("android_bridge"));
    }
}

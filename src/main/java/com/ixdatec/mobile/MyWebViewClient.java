/*
 * Subclasses the com.tencent.smtt WebViewClient without overriding anything, so its default
 * behavior applies unchanged.
 */
package com.ixdatec.mobile;

import com.tencent.smtt.sdk.WebViewClient;

public class MyWebViewClient extends WebViewClient {
}

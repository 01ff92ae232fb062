/*
 * Hosts the backend pages: a full-screen WebView with JavaScript enabled loads BASE plus "/" and
 * receives a NativeBridge as the XBLNative object.
 */
package com.jallaria.xiaobailing;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** 启动页：整屏 WebView 载入后台页面，原生能力以 XBLNative 交给页面。 */
public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps page navigation inside this WebView.
        web.setWebViewClient(new WebViewClient());
        web.addJavascriptInterface(new NativeBridge(this, web), "XBLNative");
        setContentView(web);
        web.loadUrl(PackFetcher.BASE + "/");
    }
}

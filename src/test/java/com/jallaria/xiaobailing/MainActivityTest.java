/*
 * Checks start-up: building MainActivity must put a WebView in the content view, register a
 * NativeBridge as XBLNative and load the backend root. ping returning "pong" shows the registered
 * object really responds.
 */
package com.jallaria.xiaobailing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startLoadsBackendPageWithBridge() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setContentView places the WebView as child 0 of the android.R.id.content frame.
        WebView web = (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        NativeBridge bridge = (NativeBridge) shadowOf(web).getJavascriptInterface("XBLNative");
        String loaded = shadowOf(web).getLastLoadedUrl(), pong = bridge.ping();
        System.out.println("小白灵AI 已启动：WebView 载入 " + loaded + "，XBLNative.ping() = " + pong);
        assertEquals(PackFetcher.BASE + "/", loaded);
        assertEquals("pong", pong);
    }
}

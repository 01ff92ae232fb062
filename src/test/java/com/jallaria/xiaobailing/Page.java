/*
 * A WebView subclass that plays the page in tests. Instead of running script, it records each
 * event NativeBridge sends through evaluateJavascript as "type|note", and await polls that list.
 * Loading the class starts the stub backend over WWW on port 18443. serve writes files into WWW so
 * they are published under the matching path.
 */
package com.jallaria.xiaobailing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

/** 测试里的页面：收下 NativeBridge 推给 window.XBLEvt 的事件（"type|note"）；桩后台随之起在 BASE 上。 */
class Page extends WebView {
    static final File WWW = new File("target/www");
    static { try { XblServer.start(WWW, 18443); } catch (Exception alreadyUp) { /* 别的沙箱已经起了 */ } }

    /**
     * The list is synchronized because events may be added from other threads while await scans it
     * under the same lock.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    final Activity activity;
    final NativeBridge bridge;

    /** 像程序自己那样起 MainActivity，再把桥接到这个页面上。 */
    Page() { this(Robolectric.buildActivity(MainActivity.class).setup().get()); }
    /**
     * The bridge is attached to this view, not to the activity's own WebView, so its events land
     * in events.
     */
    private Page(Activity a) { super(a); activity = a; bridge = new NativeBridge(a, this); }

    @Override public void evaluateJavascript(String js, ValueCallback<String> cb) {
        // The pattern pulls type and note out of the generated call text. The note group is
        // greedy, and escaped \' is turned back into '. The callback is never called.
        Matcher m = Pattern.compile("type:'(.*?)',note:'(.*)',done:").matcher(js);
        if (m.find()) events.add(m.group(1) + "|" + m.group(2).replace("\\'", "'"));
    }

    /** 等第一条以 prefix 开头的事件，最多 60 秒。 */
    String await(String prefix) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Idling the main looper runs tasks posted to the main thread, so events queued there
            // are recorded before each scan.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (events) { for (String e : events) if (e.startsWith(prefix)) return e; }
        }
        throw new AssertionError("没等到 " + prefix + "，收到 " + events);
    }

    /** 桩后台在 path 上提供 data。 */
    static File serve(String path, byte[] data) throws Exception {
        File f = new File(WWW, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }
}

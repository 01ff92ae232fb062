/*
 * Robolectric tests that drive the page bridge's update-download and payment calls, then wait
 * through Page.await for each status string they expect. A downloaded package must come back as a
 * VIEW intent for the package installer, and reading its content URI must give exactly the served
 * bytes. An untrusted address and a short file must each end in an error status. payAlipay is
 * checked only by its status, and payWechat also by the intent it starts.
 */
package com.jallaria.xiaobailing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdatePayTest {
    /**
     * Polls up to 3000 times, 20 ms apart (about a minute). Each pass drains the main looper so
     * posted work runs, and the first activity start recorded for the page's activity is returned;
     * if none appears, the test fails.
     */
    private static Intent started(Page p) throws Exception {
        for (int i = 0; i < 3000; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent it = shadowOf(p.activity).getNextStartedActivity();
            if (it != null) return it;
        }
        throw new AssertionError("没有拉起任何页面");
    }

    @Test public void downloadUpdateHandsApkToInstaller() throws Exception {
        Page p = new Page();
        // 600 KiB from a fixed seed, so each run serves the same bytes, and the installer's copy
        // is compared with them byte for byte at the end.
        byte[] apk = new byte[600 * 1024];
        new Random(7).nextBytes(apk);
        Page.serve("dl/xbl.apk", apk);
        p.bridge.downloadUpdate(PackFetcher.BASE + "/dl/xbl.apk");
        p.await("update|dl");
        p.await("update|ready");
        Intent i = started(p);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("content://com.jallaria.xiaobailing.update/xiaobailing_update.apk", i.getData().toString());
        assertEquals("application/vnd.android.package-archive", i.getType());
        // Without this flag the installer could not open the content URI it is handed.
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = p.activity.getContentResolver().openInputStream(i.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test public void downloadUpdateRejectsUntrustedOrShortPackages() throws Exception {
        Page p = new Page();
        // This address must be refused as untrusted. The 1000-byte file served below must instead
        // fail as incomplete.
        p.bridge.downloadUpdate("http://127.0.0.1:18443/dl/xbl.apk");
        p.await("update|error|更新地址不可信");
        Page.serve("dl/short.apk", new byte[1000]);
        p.bridge.downloadUpdate(PackFetcher.BASE + "/dl/short.apk");
        p.await("update|error|包不完整");
    }

    @Test public void paymentsReportTheirOutcome() throws Exception {
        Page p = new Page();
        p.bridge.payAlipay("app_id=1&biz_content=x&sign=y");
        // Expects result status 4000 from PayTask, followed by an empty last field.
        p.await("alipay|4000|");
        p.bridge.payWechat("weixin://wxpay/bizpayurl?pr=abc");
        p.await("wechat|ok|");
        // The intent must target com.tencent.mm, carry the link unchanged as its data and open in
        // a new task.
        Intent i = started(p);
        assertEquals("com.tencent.mm", i.getPackage());
        assertEquals("weixin://wxpay/bizpayurl?pr=abc", i.getDataString());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A link of only whitespace counts as empty and must fail.
        p.bridge.payWechat(" ");
        p.await("wechat|fail|付款链接是空的");
    }
}

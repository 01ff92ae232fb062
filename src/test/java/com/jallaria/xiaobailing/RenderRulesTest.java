/*
 * Unit tests of RenderEngine's rules without a full export: SRT parsing, the rule that a version 2
 * pack needs a base video, which overlay shows at a given time, filter matrices by key, and the
 * 16-bit gain processor.
 */
package com.jallaria.xiaobailing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import androidx.media3.effect.RgbMatrix;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenderRulesTest {
    @Test public void srtParse() {
        // The input mixes a BOM, CRLF line ends, both comma and dot before the milliseconds, a
        // block with no timestamps, a cue that ends before it starts, and extra blank lines. Only
        // cues 1 and 3 survive.
        List<double[]> cues = RenderEngine.Srt.parse("\ufeff1\r\n00:00:01,500 --> 00:00:03.250\r\n第一行\r\n第二行\r\n\r\n"
            + "没有时间戳的说明\n\n2\n00:00:05,000 --> 00:00:04,000\n倒着的\n\n\n3\n01:00:00.000 --> 01:00:02,000\n末句\n");
        assertEquals(2, cues.size());
        // Times are in seconds: "00:00:03.250" gives 3.25, and "01:00:00.000" gives 3600.
        assertArrayEquals(new double[]{1.5, 3.25, 0}, cues.get(0), 1e-9);
        assertArrayEquals(new double[]{3600, 3602, 0}, cues.get(1), 1e-9);
        // Lines of one cue are joined with a space. textOf is static, so it reads what the latest
        // parse stored.
        assertEquals("第一行 第二行", RenderEngine.Srt.textOf(0));
        assertEquals("末句", RenderEngine.Srt.textOf(1));
    }

    @Test public void hybridPlanThenVersion2NeedsBaseVideo() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        File dir = c.getCacheDir(), mf = new File(dir, "hybrid.json");
        // The srt is written under the name localFor gives its URL, as if already downloaded. The
        // audio and raw video files are never created.
        Files.write(PackFetcher.localFor(dir, "/m/sub.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\n句\n".getBytes("UTF-8"));
        Files.write(mf.toPath(), ("{\"type\":\"hybrid\",\"version\":2,\"video\":{},\"audio\":{\"url\":\"/m/a.wav\"},"
            + "\"raw_video\":{\"url\":\"/m/raw.mp4\",\"duration\":4},\"srt\":{\"url\":\"/m/sub.srt\"}}").getBytes("UTF-8"));
        final List<String> logs = new ArrayList<>();
        try {
            new RenderEngine(c, new RenderEngine.Progress() {
                public void on(String stage, String msg, double pct) { if ("log".equals(stage)) logs.add(msg); }
            }).render(mf, dir, new File(dir, "out.mp4"));
            // A version 2 hybrid pack without base_video must fail with exactly this message.
            fail("version 2 没有 base_video 不该出片");
        } catch (Exception e) { assertEquals("服务器基础视频未生成，请重新提交出片", e.getMessage()); }
        // Planning has already logged one tile from the raw video before the failure: source -1,
        // starting at 0, lasting its full 4 seconds.
        assertTrue(logs.toString(), logs.contains("视频片段：素材#-1 起点 0.00s，时长 4.00s，时间轴 0.00s"));
    }

    @Test public void overlayAtPicksCoverCueOrBanner() throws Exception {
        List<double[]> cues = RenderEngine.Srt.parse("1\n00:00:02,000 --> 00:00:03,000\n字幕\n");
        RenderEngine.OverlayFactory f = new RenderEngine.OverlayFactory(new JSONObject("{\"main\":\"主标题\"}"),
            new JSONObject("{\"title\":\"封面\"}"), null, null, null, null, cues, 1.0, null, null, 70, null);
        // Overlays are cached by key: -1 for the cover, the cue index for a subtitle and -2 for
        // the banner. At 0.5 s the cover shows and at 2.5 s, inside the 2–3 s cue, the subtitle
        // shows; before and after the cue the banner shows. assertSame proves each call returns
        // the cached object.
        assertSame(f.overlayAt(0.5), f.cache.get(-1));
        assertSame(f.overlayAt(2.5), f.cache.get(0));
        assertSame(f.overlayAt(1.5), f.cache.get(-2));
        assertSame(f.overlayAt(3.5), f.cache.get(-2));
        // The subtitle overlay and the banner overlay must be different objects.
        assertNotSame(f.cache.get(0), f.cache.get(-2));
    }

    @Test public void filtersByKey() {
        float[] bw = ((RgbMatrix) RenderEngine.Filters.forKey("bw")).getMatrix(0, false);
        // Black-and-white sets each output channel to 0.3 R + 0.59 G + 0.11 B. The array lists one
        // input channel per group of four, so each group repeats a single weight.
        assertArrayEquals(new float[]{0.3f, 0.3f, 0.3f, 0, 0.59f, 0.59f, 0.59f, 0, 0.11f, 0.11f, 0.11f, 0, 0, 0, 0, 1}, bw, 0);
        assertEquals(0.02f, ((RgbMatrix) RenderEngine.Filters.forKey("cool")).getMatrix(0, false)[14], 0); // 偏移在第 4 列
        // An unknown key gives null, meaning no filter.
        assertNull(RenderEngine.Filters.forKey("sepia"));
    }

    /**
     * Feeds the samples in as little-endian bytes and reads the same number of samples back.
     */
    private static short[] gain(float g, short... in) {
        RenderEngine.GainProcessor p = new RenderEngine.GainProcessor(g);
        ByteBuffer b = ByteBuffer.allocate(in.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.asShortBuffer().put(in);
        p.queueInput(b);
        short[] out = new short[in.length];
        p.getOutput().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
        return out;
    }

    @Test public void gainScalesAndClamps16BitSamples() {
        // Each sample is multiplied by the gain: 1000 × 0.5 = 500 and -2000 × 0.5 = -1000.
        assertArrayEquals(new short[]{500, -1000}, gain(0.5f, (short) 1000, (short) -2000));
        // Products past the 16-bit range clamp: 30000 × 3 becomes 32767 and -30000 × 3 becomes
        // -32768.
        assertArrayEquals(new short[]{32767, -32768, 150}, gain(3f, (short) 30000, (short) -30000, (short) 100));
        RenderEngine.GainProcessor p = new RenderEngine.GainProcessor(0.5f);
        p.queueInput(ByteBuffer.allocate(8));
        p.getOutput();
        p.queueInput(ByteBuffer.allocate(4)); // 块变小，输出只能是这 4 字节
        assertEquals(4, p.getOutput().remaining());
    }
}

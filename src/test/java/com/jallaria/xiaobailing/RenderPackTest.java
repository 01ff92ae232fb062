/*
 * End-to-end tests of renderPack against the stub backend. Each test publishes a pack JSON and its
 * media under WWW, calls the bridge, and waits for the progress, log, done and error events Page
 * records. Media durations are given to ShadowMediaMetadataRetriever under the local path localFor
 * assigns to each download. The cases are a base-video pack exported and uploaded, a pool pack
 * whose clips are stitched, bad or failing packs, and cancelling a running export.
 */
package com.jallaria.xiaobailing;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class RenderPackTest {
    private Page p;
    private File output;

    /** 16 位单声道 PCM WAV，samples 个样本。 */
    static byte[] wav(int rate, int samples) {
        // The header is a canonical 44-byte header: RIFF size 36 plus data bytes, a 16-byte fmt
        // chunk with PCM format 1, one channel, byte rate rate*2, block align 2 and 16 bits. For
        // example, wav(8000, 24000) is 3 seconds and 48044 bytes long.
        ByteBuffer h = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(ISO_8859_1)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(ISO_8859_1)).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(ISO_8859_1)).putInt(samples * 2);
        // The samples follow a wrapping ramp, so the data is not silent.
        for (int i = 0; i < samples; i++) h.putShort((short) (i * 97));
        return h.array();
    }

    private static String pack(String name, String json) throws Exception {
        // Single quotes become double quotes, so pack JSON can be written without escaping, which
        // means no value may contain an apostrophe.
        Page.serve("api/render/package/" + name + ".json", json.replace('\'', '"').getBytes(UTF_8));
        return "/api/render/package/" + name + ".json";
    }

    // 素材下载后的本地文件在 Robolectric 里的时长
    private void duration(String url, String ms) {
        File mat = new File(p.activity.getExternalFilesDir(null), "material");
        // Metadata is looked up by absolute path, so it must be the file that download will
        // create.
        ShadowMediaMetadataRetriever.addMetadata(PackFetcher.localFor(mat, url).getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, ms);
    }

    private static String basePack(String video) {
        // The pack names five files: voice, base video, subtitles and BGM through "url", plus
        // cover.image. That is why progress reaches "5/5".
        return "{'type':'mix','version':2,'pack_id':'P1','script':{'id':'S1'},'video':{'w':1080,'h':1920},"
            + "'audio':{'url':'/media/a/voice.wav','duration':3,'delay_ms':400},'base_video':{'url':'" + video + "','duration':3},"
            + "'srt':{'url':'/media/s/sub.srt'},'cover':{'enabled':true,'secs':1,'title':'今日封面','image':'/media/c/cover.png'},"
            + "'banner':{'main':'主标题','sub':'副标题'},'subtitle':{'style':{'size':64}},'bgm':{'url':'/media/bgm/calm.wav','volume':0.2},'filter':'warm'}";
    }

    @Before public void media() throws Exception {
        p = new Page();
        output = new File(p.activity.getExternalFilesDir(null), "output");
        // The voice is 24000 samples at 8000 Hz, which is 3 seconds and matches audio.duration.
        // The BGM is 1 second.
        Page.serve("media/a/voice.wav", wav(8000, 24000));
        Page.serve("media/bgm/calm.wav", wav(8000, 8000));
        Page.serve("media/c/cover.png", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        Page.serve("media/s/sub.srt", "1\n00:00:01,200 --> 00:00:02,000\n第一句\n\n2\n00:00:02,100 --> 00:00:02,900\n第二句\n".getBytes(UTF_8));
    }

    @Test public void basePackRendersAndUploadsArtifact() throws Exception {
        byte[] video = new byte[600 * 1024];
        new Random(3).nextBytes(video);
        Page.serve("media/v/base.mp4", video);
        duration("/media/v/base.mp4", "3000");
        duration("/media/bgm/calm.wav", "1000");
        File uploads = new File(Page.WWW, "uploads");
        // Clearing uploads leaves only this run's upload, which is read back below as
        // listFiles()[0].
        for (File f : uploads.listFiles() == null ? new File[0] : uploads.listFiles()) f.delete();
        p.bridge.renderPack(pack("base1", basePack("/media/v/base.mp4")));
        p.await("progress|下载素材 5/5");
        p.await("log|BGM缓存命中");
        String done = p.await("done|").substring(5);
        // The done note is the output file name, and the test expects that file to be
        // byte-identical to the served base video.
        assertArrayEquals(video, Files.readAllBytes(new File(output, done).toPath()));
        p.await("log|成片诊断回传：成功");
        // ISO-8859-1 maps each byte to exactly one char, so the raw multipart body, binary video
        // included, can be searched as a string.
        String up = new String(Files.readAllBytes(uploads.listFiles()[0].toPath()), ISO_8859_1);
        // Each form field is checked as its name, a blank line and then the start of its value:
        // script and pack ids from the manifest, the output name, the app version, the manifest
        // JSON, and the file part named after the output.
        for (String field : new String[]{"script_id\"\r\n\r\nS1", "pack_id\"\r\n\r\nP1", "device_file\"\r\n\r\n" + done,
                "app_version\"\r\n\r\n1.0.0", "manifest\"\r\n\r\n{\"type\"", "file\"; filename=\"" + done})
            assertTrue(field, up.contains("name=\"" + field));
        assertTrue(up.contains(new String(video, ISO_8859_1)));
    }

    @Test public void poolPackStitchesClipsBeforeExport() throws Exception {
        byte[] c1 = new byte[1500], c2 = new byte[900];
        Arrays.fill(c1, (byte) 1);
        Arrays.fill(c2, (byte) 2);
        // Both clips are called clip.mp4 but live under different paths. localFor keeps them
        // apart; if it didn't, c2 would overwrite c1 and the stitched bytes would differ.
        Page.serve("media/v1/clip.mp4", c1); // 同名不同路径，本地不能撞成一个文件
        Page.serve("media/v2/clip.mp4", c2);
        // The first window is 3 seconds with a pool of two clips; the second is 2 seconds and has
        // no clips of its own. Together they cover the 5-second voice.
        p.bridge.renderPack(pack("pool1", "{'type':'mix','pack_id':'P2','video':{},'audio':{'url':'/media/a/voice.wav','duration':5},"
            + "'windows':[{'dur':3,'clips':[{'url':'/media/v1/clip.mp4','dur':2},{'url':'/media/v2/clip.mp4','dur':4}]},{'dur':2}],"
            + "'srt':{'url':'/media/s/sub.srt'}}"));
        String done = p.await("done|").substring(5);
        List<String> tiles = new ArrayList<>();
        for (String e : p.events) if (e.startsWith("log|视频片段")) tiles.add(e.substring(4));
        // Clips alternate in pool order and each starts 0.18 s in, so the 2-second clip 0 gives
        // 1.82 s. Clip 1 fills the rest of the first window (1.82 + 1.18 = 3.00). The second
        // window repeats this: 1.82 s, then 0.18 s up to 5.00.
        assertEquals(Arrays.asList("视频片段：素材#0 起点 0.18s，时长 1.82s，时间轴 0.00s", "视频片段：素材#1 起点 0.18s，时长 1.18s，时间轴 1.82s",
            "视频片段：素材#0 起点 0.18s，时长 1.82s，时间轴 3.00s", "视频片段：素材#1 起点 0.18s，时长 0.18s，时间轴 4.82s"), tiles);
        ByteArrayOutputStream stitched = new ByteArrayOutputStream();
        for (byte[] b : new byte[][]{c1, c2, c1, c2}) stitched.write(b);
        // The output must equal c1, c2, c1, c2 joined, one copy for each tile in timeline order.
        assertArrayEquals(stitched.toByteArray(), Files.readAllBytes(new File(output, done).toPath()));
    }

    @Test public void badPacksGiveErrorEvents() throws Exception {
        // An absolute URL on another host must be rejected with an error event.
        p.bridge.renderPack("https://evil.example/api/render/package/p1.json");
        p.await("error|配方包地址不可信");
        // "<html>" fails to parse, which produces PackFetcher's invalid-JSON message.
        p.bridge.renderPack(pack("notjson", "<html>"));
        p.await("error|配方包不是有效的 JSON");
        // The base video is never served, so its download fails with HTTP 404 in the message.
        p.bridge.renderPack(pack("lost", basePack("/media/v/missing.mp4")));
        assertTrue(p.await("error|下载失败").contains("HTTP 404"));
    }

    @Test public void cancelStopsExportInProgress() throws Exception {
        Page.serve("media/v/endless.mp4", new byte[4096]);
        duration("/media/v/endless.mp4", "1000000000000"); // 导出自己永远走不完，只能被取消
        p.bridge.renderPack(pack("endless", basePack("/media/v/endless.mp4")));
        p.bridge.cancelRender(); // 排在出片任务后面，导出一开始就取消
        // Waiting for this stage confirms the export had started before the cancel took effect.
        p.await("progress|开始烧制");
        boolean running = true;
        // Polls for up to 60 seconds and stops once no live thread has the export thread's name.
        for (long end = System.currentTimeMillis() + 60000; running && System.currentTimeMillis() < end; Thread.sleep(20)) {
            running = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) running |= t.getName().equals("transformer-export");
        }
        assertFalse("取消后导出还在跑", running);
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper drains, a cancelled render must have sent neither done nor error and
        // must leave output empty.
        for (String e : p.events) assertTrue(e, !e.startsWith("done|") && !e.startsWith("error|"));
        assertEquals(0, output.list().length);
    }
}

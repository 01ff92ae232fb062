/*
 * Tests prepareRender, which the bridge answers asynchronously with a "prepare" event whose note
 * is JSON. Codecs are added through ShadowMediaCodecList, and the resource list and files come
 * from the stub backend. The first test runs a full pass with a stale cached BGM. The second
 * covers a missing H.264 encoder and then an unreachable resource list.
 */
package com.jallaria.xiaobailing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class PrepareTest {
    /**
     * Registers a shadow codec for one MIME type as an encoder or a decoder; only video codecs get
     * a color format list.
     */
    private static void codec(String name, String mime, boolean encoder) {
        MediaFormat f = new MediaFormat();
        f.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(f).setIsEncoder(encoder)
            .setColorFormats(mime.startsWith("video") ? new int[]{21} : null).build()).build());
    }

    private static JSONObject prepare(Page p) throws Exception {
        p.bridge.prepareRender();
        // The note after "prepare|" is the JSON result.
        return new JSONObject(p.await("prepare|").substring("prepare|".length()));
    }

    @Test public void prepareSyncsResourcesAndChecksDevice() throws Exception {
        codec("c2.xbl.avc.encoder", "video/avc", true);
        codec("c2.xbl.aac.encoder", "audio/mp4a-latm", true);
        Page.serve("media/fonts/kai.ttf", new byte[300]);
        Page.serve("media/bgm/calm.mp3", new byte[500]);
        Page.serve("api/render/resources", ("{\"resources\":[{\"url\":\"/media/fonts/kai.ttf\",\"size\":300},"
            + "{\"url\":\"/media/bgm/calm.mp3\",\"size\":500}]}").getBytes("UTF-8"));
        Page p = new Page();
        File mat = new File(p.activity.getExternalFilesDir(null), "material");
        mat.mkdirs();
        // The cached BGM is 10 bytes but the list says 500, so only a size-checking sync replaces
        // it, and the later length check of 500 proves that it did.
        Files.write(PackFetcher.localFor(mat, "/media/bgm/calm.mp3").toPath(), new byte[10]); // 大小不符的旧缓存
        p.bridge.prepareRender();
        // A second call while the first is still running must report prepare_busy.
        p.bridge.prepareRender();
        p.await("prepare_busy|");
        // 8 is the length of "prepare|".
        JSONObject r = new JSONObject(p.await("prepare|").substring(8));
        // Progress events name each file by the last segment of its URL path.
        p.await("prepare_progress|calm.mp3");
        assertTrue(r.toString(), r.getBoolean("ok"));
        // The result holds the sync outcome under resources and the DeviceCapability outcome under
        // device.
        assertEquals(2, r.getJSONObject("resources").getInt("total"));
        assertEquals("c2.xbl.avc.encoder", r.getJSONObject("device").getString("video_encoder"));
        assertEquals(500, PackFetcher.localFor(mat, "/media/bgm/calm.mp3").length());
        // The diagnostics JSON must also carry the app version and a device block with the AAC
        // encoder name.
        JSONObject diag = new JSONObject(p.bridge.renderDiagnostics());
        assertEquals("1.0.0", p.bridge.appVersion());
        assertEquals("1.0.0", diag.getString("app_version"));
        assertEquals("c2.xbl.aac.encoder", diag.getJSONObject("device").getString("audio_encoder"));
    }

    @Test public void prepareNamesWhatIsMissing() throws Exception {
        // This codec is only a decoder, and encoder() skips decoders, so the reason must name
        // H.264.
        codec("c2.xbl.avc.decoder", "video/avc", false);
        codec("c2.xbl.aac.encoder", "audio/mp4a-latm", true);
        Page.serve("api/render/resources", "{\"resources\":[]}".getBytes("UTF-8"));
        JSONObject r = prepare(new Page());
        assertFalse(r.getBoolean("ok"));
        assertTrue(r.getString("reason"), r.getString("reason").contains("H.264"));
        // With the list file deleted, the stub backend returns an error code, download throws, and
        // the reason carries ResourceSync's prefix.
        new File(Page.WWW, "api/render/resources").delete();
        r = prepare(new Page());
        assertFalse(r.getBoolean("ok"));
        assertTrue(r.getString("reason"), r.getString("reason").contains("资源清单取不到"));
    }
}

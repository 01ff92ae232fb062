/*
 * Robolectric tests for how the bridge handles finished videos in the output directory: listing
 * them, playing them through the loopback server, and copying one into MediaStore. Each test
 * starts the real MainActivity through Page and writes files straight into output.
 */
package com.jallaria.xiaobailing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class LocalVideoTest {
    /**
     * The content is plain text, since these tests check only listing, serving and copying.
     */
    private static File output(Page p, String name, String text) throws Exception {
        File f = new File(new File(p.activity.getExternalFilesDir(null), "output"), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test public void localVideosArePlayableFromLoopback() throws Exception {
        Page p = new Page();
        File v = output(p, "成片 1.mp4", "mp4 bytes");
        // The .txt file must be left out, so the list should hold exactly one entry.
        output(p, "notes.txt", "x");
        JSONArray list = new JSONArray(p.bridge.localVideos());
        assertEquals(1, list.length());
        JSONObject o = list.getJSONObject(0);
        assertEquals(v.getName(), o.getString("name"));
        assertEquals(v.length(), o.getLong("size"));
        assertEquals(v.lastModified(), o.getLong("modified"));
        // Each entry's url must equal localVideoUrl for its name.
        assertEquals(p.bridge.localVideoUrl(v.getName()), o.getString("url"));
        // This fetches over real HTTP, so the server must return video/mp4 and the exact bytes,
        // even though the name contains a space and non-ASCII characters.
        HttpURLConnection c = (HttpURLConnection) new URL(o.getString("url")).openConnection();
        assertEquals("video/mp4", c.getContentType());
        try (InputStream in = c.getInputStream()) { assertArrayEquals(Files.readAllBytes(v.toPath()), in.readAllBytes()); }
        // A name with no matching file must get a 404.
        c = (HttpURLConnection) new URL(p.bridge.localVideoUrl("gone.mp4")).openConnection();
        assertEquals(404, c.getResponseCode());
    }

    @Test public void saveToGalleryCopiesIntoMediaStore() throws Exception {
        Page p = new Page();
        output(p, "v.mp4", "video");
        ShadowContentResolver cr = shadowOf(p.activity.getContentResolver());
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // The shadow resolver sends whatever is written to row "1" of the video collection into
        // got, which is how the copied bytes are read back.
        cr.registerOutputStream(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1"), got);
        // On success, saveToGallery returns the relative path plus the file name.
        assertEquals("Movies/小白灵AI/v.mp4", p.bridge.saveToGallery("v.mp4"));
        ContentValues cv = cr.getInsertStatements().get(0).getContentValues();
        assertEquals("v.mp4", cv.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("video/mp4", cv.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Movies/小白灵AI", cv.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("video", got.toString("UTF-8"));
        // A missing file gives an "error:" string instead of an exception.
        assertEquals("error:缓存里没有 x.mp4", p.bridge.saveToGallery("x.mp4"));
        // "../notes.txt" resolves out of output into its parent directory. The file really exists
        // there, yet saveToGallery must refuse the name with the same missing-file error.
        output(p, "../notes.txt", "不是成片");
        assertEquals("error:缓存里没有 ../notes.txt", p.bridge.saveToGallery("../notes.txt"));
    }
}

/*
 * Downloads a recipe pack. fetch saves the manifest JSON under packs, gathers every "url" value at
 * any depth plus the cover image, and downloads each file that is not already cached into the
 * shared material directory, reporting progress through Watch. localFor always maps the same URL
 * path to the same local file, so later packs and ResourceSync reuse these files. download
 * resolves relative paths against BASE, sends the WebView's cookies and writes through a .part
 * file. probeDur and wavSampleRate read a media file's length and a WAV file's sample rate.
 */
package com.jallaria.xiaobailing;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 配方包下载：取配方 JSON，把它点名的素材下到所有配方共用的素材目录。 */
public class PackFetcher {
    // 后台地址（不带结尾斜杠）；系统属性 xbl.base 可替换。
    static final String BASE = System.getProperty("xbl.base", "https://app.xbl-demo.example");

    /** p 为 0~1000 的进度。 */
    public interface Watch { void on(String stage, double p); }

    private final Context ctx;
    private final Watch watch;

    public PackFetcher(Context c, Watch w) { this.ctx = c; this.watch = w; }

    /** 返回 {配方文件, 素材目录}。 */
    public File[] fetch(String packUrl) throws Exception {
        // The manifest is downloaded again on every call, even when a local copy exists; materials
        // are not.
        File mf = localFor(new File(ctx.getExternalFilesDir(null), "packs"), packUrl);
        download(packUrl, mf);
        JSONObject manifest;
        // Any parse failure, such as an HTML error page, is rethrown with the pack URL in the
        // message.
        try { manifest = new JSONObject(readFile(mf)); } catch (Exception e) { throw new Exception("配方包不是有效的 JSON：" + packUrl); }
        List<String> urls = new ArrayList<>();
        collectUrls(manifest, urls);
        JSONObject cover = manifest.optJSONObject("cover");
        // The cover image sits under "image", not "url", so collectUrls misses it and it is added
        // here. If it repeats an earlier URL, the second pass finds the file already there and
        // skips the download.
        if (cover != null && cover.optString("image", "").trim().length() > 0) urls.add(cover.optString("image").trim());
        File mat = materialDir(ctx);
        for (int i = 0; i < urls.size(); i++) {
            File f = localFor(mat, urls.get(i));
            // Files already present are not downloaded again or size-checked. An interrupted
            // download never reaches the final name, because download renames the file only after
            // a full copy.
            if (!f.isFile()) download(urls.get(i), f);
            // Progress counts files, not bytes: with 5 URLs the third reports 3*1000/5 = 600. With
            // no URLs the loop never runs and no progress is reported.
            watch.on("下载素材 " + (i + 1) + "/" + urls.size(), (i + 1) * 1000.0 / urls.size());
        }
        return new File[]{mf, mat};
    }

    // 配方里任意层级的 "url" 值
    private static void collectUrls(Object o, List<String> out) {
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            for (Iterator<String> it = j.keys(); it.hasNext(); ) {
                String k = it.next(); Object v = j.opt(k);
                // Non-blank string values under "url" are added once each, in the order first
                // seen. A "url" key holding an object or array is searched like any other key.
                if ("url".equals(k) && v instanceof String) { if (((String) v).trim().length() > 0 && !out.contains(v)) out.add((String) v); }
                else collectUrls(v, out);
            }
        } else if (o instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) o).length(); i++) collectUrls(((JSONArray) o).opt(i), out);
        }
    }

    static File materialDir(Context c) {
        File d = new File(c.getExternalFilesDir(null), "material");
        d.mkdirs();
        return d;
    }

    /** 下载到文件（路径按 BASE 解析，带 WebView 的 Cookie）；先写临时文件，完整了再改名。 */
    static void download(String url, File to) throws Exception {
        // A relative URL such as "/media/a/voice.wav" resolves against BASE + "/", and an absolute
        // URL replaces BASE entirely.
        URL u = new URL(new URL(BASE + "/"), url.trim());
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(60000);
        // Cookies are looked up for the resolved URL, so the request carries the session the
        // WebView holds for that host.
        String cookie = android.webkit.CookieManager.getInstance().getCookie(u.toString());
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        int code = c.getResponseCode();
        // A non-2xx code such as 404 aborts before any file is created, and the code goes into the
        // message.
        if (code / 100 != 2) { c.disconnect(); throw new Exception("下载失败（HTTP " + code + "）：" + url); }
        to.getParentFile().mkdirs();
        // A failed copy leaves only the .part file, and since fetch checks the target name, the
        // file is downloaded again next time.
        File tmp = new File(to.getPath() + ".part");
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
        } finally { c.disconnect(); }
        if (!tmp.renameTo(to)) throw new Exception("素材写盘失败：" + to.getName());
    }

    /** dir 里存放该 URL 的文件：按 URL 的路径（不含查询串）编码成文件名，不同路径不会撞名。 */
    static File localFor(File dir, String url) {
        // Only the URL path is used, escaped into a single file name. "/media/v1/clip.mp4" and
        // "/media/v2/clip.mp4" therefore get different files, while "?a=1" and "?a=2" on the same
        // path share one.
        return new File(dir, Uri.encode(String.valueOf(Uri.parse(url.trim()).getPath())));
    }

    static String readFile(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** 媒体时长（秒），读不到为 0。 */
    static double probeDur(File f) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(f.getAbsolutePath());
            // The duration key is in milliseconds, so "3000" becomes 3.0. A missing or non-numeric
            // value throws, and 0 is returned.
            return Long.parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000.0;
        } catch (Exception e) { return 0; } finally { try { r.release(); } catch (Exception ignored) {} }
    }

    /** WAV 头里的采样率；不是 WAV 时按 44100。 */
    static int wavSampleRate(File f) {
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            byte[] h = new byte[28];
            r.readFully(h);
            String tag = new String(h, 0, 12, StandardCharsets.US_ASCII);
            // A WAV file starts with "RIFF", then a 4-byte size, then "WAVE", so the first 12
            // bytes are checked at both ends.
            if (!tag.startsWith("RIFF") || !tag.endsWith("WAVE")) return 44100;
            // This reads bytes 24 to 27 as a little-endian int, which is where a fmt chunk placed
            // right after "WAVE" keeps the rate. A file shorter than 28 bytes fails readFully and
            // gets 44100.
            return (h[24] & 0xff) | (h[25] & 0xff) << 8 | (h[26] & 0xff) << 16 | (h[27] & 0xff) << 24;
        } catch (Exception e) { return 44100; }
    }
}

/*
 * Pre-caches the backend's resource list. run downloads the list from /api/render/resources into
 * the cache directory, then downloads each entry into the shared material directory unless it is
 * already there or, with verify, its size differs from the listed size. Watch gets one call for
 * each entry. The outcome is stored as ok, total, downloaded and error, for result() to read after
 * run returns.
 */
package com.jallaria.xiaobailing;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/** 生产资源同步：把后台清单里的字体和 BGM 下到配方共用的素材目录，出片时直接命中缓存。 */
public class ResourceSync {
    public interface Watch { void on(String stage, int done, int total); }

    private final Context ctx;
    private final Watch watch;
    private final JSONObject result = new JSONObject();

    public ResourceSync(Context c, Watch w) { this.ctx = c; this.watch = w; }

    /** verify 为 true 时，缓存文件大小和清单不符的也重下。 */
    public void run(boolean verify) {
        int total = 0, cached = 0, downloaded = 0;
        String error = "";
        try {
            File list = new File(ctx.getCacheDir(), "resources.json");
            // Failures here get a fixed prefix, and the prepare tests check for it in the reason.
            try { PackFetcher.download(PackFetcher.BASE + "/api/render/resources", list); }
            catch (Exception e) { throw new Exception("资源清单取不到：" + e.getMessage()); }
            JSONArray rs = new JSONObject(PackFetcher.readFile(list)).getJSONArray("resources");
            total = rs.length();
            File mat = PackFetcher.materialDir(ctx);
            for (int i = 0; i < total; i++) {
                JSONObject r = rs.getJSONObject(i);
                String url = r.getString("url");
                long size = r.optLong("size", -1);
                File f = PackFetcher.localFor(mat, url);
                try {
                    // A missing size defaults to -1, which turns off the size check. cached counts
                    // files present after this step, whether or not they were just downloaded.
                    if (!f.isFile() || (verify && size >= 0 && f.length() != size)) { PackFetcher.download(url, f); downloaded++; }
                    cached++;
                } catch (Exception e) { if (error.length() == 0) error = e.getMessage(); }
                watch.on(Uri.parse(url).getLastPathSegment(), i + 1, total);
            }
        } catch (Exception e) { error = String.valueOf(e.getMessage()); }
        try {
            // ok needs no error and every entry cached, so an empty list gives total 0 and ok
            // true.
            result.put("ok", error.length() == 0 && cached == total);
            result.put("total", total).put("downloaded", downloaded).put("error", error);
        } catch (Exception ignored) {}
    }

    public JSONObject result() { return result; }
}

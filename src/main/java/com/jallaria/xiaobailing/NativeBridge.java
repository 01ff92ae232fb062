/*
 * Exposes a JavaScript bridge for a WebView page, whose calls prepare and run local video
 * rendering, list, play and save the rendered clips, start payments and download an app update.
 * Long work stays off the calling thread. Renders and cancels run one after another on a single
 * HandlerThread that starts on first use. Preparation, uploads, payments and downloads each get a
 * short-lived thread. Every result returns to the page only as an event that evt posts to the main
 * looper. Rendered clips share one output directory under the app's external files dir, which the
 * constructor creates, the local video server serves, and renderPack, saveToGallery and
 * localVideos write or read.
 */
package com.jallaria.xiaobailing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class NativeBridge {
    private final Context ctx;
    private final WebView web;
    /**
     * Bound to the main looper: evaluateJavascript and startActivity must run on the UI thread,
     * while JavascriptInterface calls arrive on a WebView background thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    // 本地视频播放服务: 把 output 目录里的成片以 127.0.0.1 地址提供给页面播放。
    private LocalVideoServer media;

    /**
     * A failure while building or starting the playback server is swallowed, so the bridge still
     * works. If construction fails, media stays null and the URL helpers return an empty string. A
     * non-positive port from start() is only logged as not running.
     */
    public NativeBridge(Context c, WebView w) {
        this.ctx = c; this.web = w;
        try {
            File out = new File(c.getExternalFilesDir(null), "output");
            out.mkdirs();
            media = new LocalVideoServer(out);
            int mp = media.start();
            Log.i("XBL-MEDIA", mp > 0 ? "本地播放服务已起 127.0.0.1:" + mp : "本地播放服务没起来（不影响出片）");
        } catch (Throwable t) { /* 播放服务起不来也不影响合成 */ }
    }

    // 合成专用线程: 独立线程不卡 WebView。只建一个实例常驻, 合成任务在上面串行执行。
    private HandlerThread renderThread;
    /**
     * Created together with renderThread inside ensureRenderThread and null until then. Posting to
     * it queues work, so renders and cancels run one at a time in submission order.
     */
    private Handler renderHandler;
    /**
     * The most recent RenderEngine, written and read only on the render thread. It stays null
     * until the first render reaches its assignment.
     */
    private RenderEngine engine;
    // 准备流程是否在跑, 防止重复启动。
    private volatile boolean prepareRunning = false;
    // 最近一次设备能力校验结果 (JSON), 供诊断接口使用。
    private volatile String lastDeviceJson = "";
    /**
     * Synchronized so that two bridge calls arriving together create only one thread. Call it
     * before every use of renderHandler, which is null until this runs.
     */
    private synchronized void ensureRenderThread() {
        if (renderThread == null) {
            renderThread = new HandlerThread("xbl-render");
            renderThread.start();
            renderHandler = new Handler(renderThread.getLooper());
        }
    }

    // 把缓存的视频文件名映射成 127.0.0.1 URL, 给 <video> 用; 服务不可用时返回空串。
    @JavascriptInterface
    public String localVideoUrl(String name) {
        // Returns an empty string both when the server never started and when urlFor throws, so
        // the page has a single check for no playable URL.
        try { return media == null ? "" : media.urlFor(name); } catch (Throwable t) { return ""; }
    }

    // 把事件回推给 WebView 页面的全局入口 window.XBLEvt, 再由页面自己分发。
    // note 里按 JS 字符串规则转义 (\\ / ' / 换行), 否则 evaluateJavascript 会语法错或注入。
    private void evt(String type, String note, double done) {
        // Backslashes are escaped first so the backslashes added before quotes are not doubled
        // again; for example a\b'c becomes a\\b\'c. CR and LF turn into spaces. Every caller in
        // this class passes a fixed literal for type.
        final String n = note == null ? "" : note.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ").replace("\r", " ");
        // The JS try/catch and the Java catch keep a missing window.XBLEvt or a torn-down WebView
        // from raising an error.
        ui.post(new Runnable() { public void run() {
            try { web.evaluateJavascript(
                "try{window.XBLEvt&&window.XBLEvt({type:'"+type+"',note:'"+n+"',done:"+done+"})}catch(e){}", null);
            } catch (Exception ignored) {}
        }});
    }

    @JavascriptInterface
    public String ping() { return "pong"; }

    // 本地成片准备：资源同步 + 设备能力校验，同步过程发 prepare_progress 进度。
    // 完成后发 type="prepare" 事件：ok 才可出片，否则 reason 给出原因。
    // 若上一次流程还在跑就回 busy 而不是发一堆重复事件。
    @JavascriptInterface
    public void prepareRender() {
        // The check and the set share one synchronized block, so two quick calls cannot both see
        // false. The flag is cleared in the worker's finally, whether the run succeeds or fails.
        synchronized (this) {
            if (prepareRunning) { evt("prepare_busy", "", 0); return; }
            prepareRunning = true;
        }
        new Thread(new Runnable() { public void run() {
            try {
                boolean ok;
                org.json.JSONObject resources;
                org.json.JSONObject device;
                try {
                    ResourceSync sync = new ResourceSync(ctx, new ResourceSync.Watch() {
                        public void on(String stage, int done, int total) {
                            // Scales progress to the 0–1000 range that every event uses; for
                            // example 3 of 12 gives 250. A non-positive total reports 0 instead of
                            // dividing by zero.
                            double p = total <= 0 ? 0 : done * 1000.0 / total;
                            evt("prepare_progress", stage, p);
                        }
                    });
                    // The sync runs synchronously on this worker thread. The device check runs
                    // only after it returns, and its JSON is cached in lastDeviceJson for
                    // renderDiagnostics.
                    sync.run(true);
                    resources = sync.result();
                    device = DeviceCapability.check(ctx);
                    lastDeviceJson = device.toString();
                    boolean resourcesOk = resources.optBoolean("ok", false);
                    boolean deviceOk = device.optBoolean("ok", false);
                    // Both checks must pass. The reason prefers the resources error, falling back
                    // to a fixed message when it is empty. The device reason is reported only when
                    // resources are fine.
                    ok = resourcesOk && deviceOk;
                    org.json.JSONObject out = new org.json.JSONObject();
                    out.put("ok", ok);
                    out.put("resources", resources);
                    out.put("device", device);
                    String reason = "";
                    if (!resourcesOk) {
                        reason = resources.optString("error", "");
                        if (reason.length() == 0) reason = "生产资源没有同步完整";
                    } else if (!deviceOk) {
                        reason = device.optString("reason", "当前手机不支持本地混剪");
                    }
                    out.put("reason", reason);
                    evt("prepare", out.toString(), 1000);
                    // Returning from inside the try still runs the outer finally that clears
                    // prepareRunning.
                    return;
                } catch (Throwable t) {
                    org.json.JSONObject out = new org.json.JSONObject();
                    out.put("ok", false);
                    out.put("reason", "设备准备失败：" + t.getMessage());
                    evt("prepare", out.toString(), 1000);
                }
            } catch (Throwable ignored) {
            } finally {
                prepareRunning = false;
            }
        }}, "xbl-prepare").start();
    }

    // App 版本号 (versionName)，给 JS 和诊断回传用；读不到时回落 "1.0"。
    @JavascriptInterface
    public String appVersion() {
        try {
            android.content.pm.PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            String vn = pi.versionName;
            // A null or blank versionName is treated like an unreadable one and yields "1.0". Any
            // other value is returned trimmed.
            return (vn == null || vn.trim().isEmpty()) ? "1.0" : vn.trim();
        } catch (Exception e) { Log.w("XBL-VER", "versionName 读不到，回落硬编码", e); return "1.0"; }
    }

    // 本地诊断信息：App 版本 + 最近一次设备能力校验结果。
    @JavascriptInterface
    public String renderDiagnostics() {
        try {
            org.json.JSONObject j = new org.json.JSONObject();
            j.put("app_version", appVersion());
            // Before any prepare has finished, device is an empty object. Any JSON failure makes
            // the whole result "{}".
            j.put("device", lastDeviceJson.length() > 0 ? new org.json.JSONObject(lastDeviceJson) : new org.json.JSONObject());
            return j.toString();
        } catch (Exception e) { return "{}"; }
    }

    // 取消本地成片：在合成线程上通知当前引擎取消。
    @JavascriptInterface
    public void cancelRender() {
        // Reading engine on the render thread keeps it in step with renderPack's assignment. A
        // cancel sent before any render has started does nothing, because engine is still null.
        ensureRenderThread();
        renderHandler.post(new Runnable() { public void run() {
            if (engine != null) engine.cancel();
        }});
    }

    // 启动本地成片, 合成结果留在 App 缓存, 由用户点击按钮主动保存。
    @JavascriptInterface
    public void renderPack(final String packUrl) {
        // The check runs on the calling thread, so a rejected URL produces an error event at once
        // and queues no work.
        if (!isTrustedPackUrl(packUrl)) {
            evt("error", "配方包地址不可信", 0);
            return;
        }
        ensureRenderThread();
        // 合成全部跑在 renderHandler 一个线程, 不卡 UI。
        renderHandler.post(new Runnable() { public void run() {
            try {
                // 配方包 → 本地素材 → 写片。
                evt("progress", "取配方", 20);
                // The fetcher's p is scaled by 0.3 and offset by 20; for example p of 500 reports
                // 170.
                File[] fm = new PackFetcher(ctx, new PackFetcher.Watch() {
                    public void on(String stage, double p) { evt("progress", stage, 20 + p * 0.3); }
                }).fetch(packUrl);
                // fm[0] goes to the engine and the diagnostic upload as mf, and fm[1] goes to the
                // engine as mat.
                final File mf = fm[0], mat = fm[1];
                File outdir = new File(ctx.getExternalFilesDir(null), "output");
                outdir.mkdirs();
                // The millisecond timestamp keeps each render's name distinct. The .mp4 suffix is
                // what localVideos filters on.
                final File outFile = new File(outdir, "xbl_" + System.currentTimeMillis() + ".mp4");
                RenderEngine e = new RenderEngine(ctx, new RenderEngine.Progress() {
                    public void on(String kind, String note, double p) {
                        // "done" reports the file name at 1000, then starts the diagnostic upload.
                        // "error" falls back to a fixed message when note is null, and "log"
                        // passes through. Any other kind becomes progress at 330 when note starts
                        // with 开始, otherwise 320.
                        if ("done".equals(kind)) {
                            evt("done", outFile.getName(), 1000);
                            uploadArtifact(outFile, mf);
                        } else if ("error".equals(kind))
                            evt("error", note == null ? "烧制失败" : note, 0);
                        else if ("log".equals(kind)) evt("log", note, 0);
                        else evt("progress", note, note != null && note.startsWith("开始") ? 330 : 320);
                    }
                });
                // Stored before render so that later cancelRender posts find this engine.
                engine = e;
                e.render(mf, mat, outFile);
            } catch (Exception ex) {
                // String.valueOf turns a null exception message into the text "null" rather than
                // throwing.
                evt("error", String.valueOf(ex.getMessage()), 0);
            }
        }});
    }

    // 把缓存输出写入系统相册，作为页面上的「保存到相册」按钮入口。
    @JavascriptInterface
    public String saveToGallery(String filename) {
        try {
            File dir = new File(ctx.getExternalFilesDir(null), "output"), f = new File(dir, filename);
            // The canonical-path prefix check rejects names such as ../x that resolve outside
            // output. The trailing separator keeps a sibling directory such as output2 from
            // matching.
            if (!f.isFile() || !f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) return "error:缓存里没有 " + filename;
            android.content.ContentValues cv = new android.content.ContentValues();
            cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
            cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            // RELATIVE_PATH files the clip under the Movies folder, in a named subfolder.
            cv.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
                   android.os.Environment.DIRECTORY_MOVIES + "/小白灵AI");
            android.net.Uri u = ctx.getContentResolver().insert(
                android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
            if (u == null) return "error:相册写入被拒绝";
            // Try-with-resources closes both streams even if the copy throws. On success the
            // method returns the gallery-relative path; every failure returns text starting with
            // "error:".
            try (java.io.OutputStream os = ctx.getContentResolver().openOutputStream(u);
                 java.io.FileInputStream in = new java.io.FileInputStream(f)) {
                byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) > 0) os.write(b, 0, n);
            }
            return "Movies/小白灵AI/" + f.getName();
        } catch (Exception e) { return "error:" + e.getMessage(); }
    }

    // 成片诊断回传：成片不小于 512KB 时，在后台线程把视频和配方信息以 multipart 传到后台。
    private void uploadArtifact(final File mp4, final File mf) {
        new Thread(new Runnable() { public void run() {
            try {
                // Runs on the upload thread; clips under 512 KiB (524,288 bytes) are skipped
                // silently, with no event.
                if (mp4 == null || !mp4.isFile() || mp4.length() < 512 * 1024) return;
                String mt = PackFetcher.readFile(mf);
                org.json.JSONObject mj = new org.json.JSONObject(mt);
                org.json.JSONObject sj = mj.optJSONObject("script");
                String sid = sj == null ? "" : sj.optString("id", "");
                String pid = mj.optString("pack_id", "");
                String url = PackFetcher.BASE + "/api/render/native_artifact";
                // The millisecond timestamp in the boundary makes it unlikely to occur inside
                // field values or video bytes.
                String bd = "----XBLArtifact" + System.currentTimeMillis();
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15000); c.setReadTimeout(120000);
                c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + bd);
                // Attaches whatever cookies the WebView holds for the upload URL. The header is
                // left out when there are none.
                String cookie = android.webkit.CookieManager.getInstance().getCookie(url);
                if (cookie != null) c.setRequestProperty("Cookie", cookie);
                OutputStream out = new BufferedOutputStream(c.getOutputStream());
                writeField(out, bd, "script_id", sid);
                writeField(out, bd, "pack_id", pid);
                writeField(out, bd, "device_file", mp4.getName());
                writeField(out, bd, "app_version", appVersion());
                // Only the first 12,000 characters of the manifest text are sent.
                writeField(out, bd, "manifest", mt.length() > 12000 ? mt.substring(0, 12000) : mt);
                // The file part header is followed by the raw bytes and then the closing boundary,
                // which ends in --.
                out.write(("--" + bd + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + mp4.getName() + "\"\r\nContent-Type: video/mp4\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                java.io.FileInputStream in = new java.io.FileInputStream(mp4); byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
                in.close(); out.write(("\r\n--" + bd + "--\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush(); out.close();
                // Reading the response code completes the request. code/100 == 2 treats every 2xx
                // as success; for example 201/100 is 2.
                int code = c.getResponseCode(); c.disconnect();
                evt("log", "成片诊断回传：" + (code/100==2?"成功":"HTTP "+code), 0);
            } catch (Throwable t) { evt("log", "成片诊断回传失败：" + t.getMessage(), 0); }
        }}, "xbl-artifact-upload").start();
    }

    /**
     * Each part is a boundary line, a disposition header, a blank line, the value and a CRLF. A
     * null value is sent as empty.
     */
    private static void writeField(OutputStream out, String bd, String k, String v) throws Exception {
        out.write(("--" + bd + "\r\nContent-Disposition: form-data; name=\"" + k + "\"\r\n\r\n" + (v == null ? "" : v) + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    // 同源判断：scheme、host（不分大小写）和显式端口都一致才算同源；解析失败按不同源处理。
    private static boolean sameOrigin(String raw, String base) {
        try { URI a = URI.create(raw), b = URI.create(base);
            String ap = a.getPort() > 0 ? ":" + a.getPort() : "", bp = b.getPort() > 0 ? ":" + b.getPort() : "";
            // A null scheme or host throws here, and the catch turns that into false.
            return a.getScheme().equalsIgnoreCase(b.getScheme()) && a.getHost().equalsIgnoreCase(b.getHost()) && ap.equals(bp);
        } catch (Throwable t) { return false; }
    }

    private static boolean isTrustedPackUrl(String raw) {
        String value = (raw == null ? "" : raw).trim();
        if (value.startsWith("/")) {
            // A relative path passes only in the two listed shapes with a single id segment.
            // /media/renderpack/abc_1.json passes, while /media/renderpack/a/b fails.
            return value.matches("^/(?:api/render/package|media/renderpack)/[A-Za-z0-9_-]+(?:\\.json)?$");
        }
        // An absolute URL needs the same path shape plus the same origin as the backend base.
        return value.matches("^https?://[^/]+/(?:api/render/package|media/renderpack)/[A-Za-z0-9_-]+(?:\\.json)?$") &&
               sameOrigin(value, PackFetcher.BASE + "/");
    }

    // 更新地址只接受 HTTPS：固定的两个官方域名（不得带 userinfo），或与后台同源。
    private static boolean isTrustedUpdateUrl(String raw) {
        String value = (raw == null ? "" : raw).trim();
        try {
            URI uri = URI.create(value); String host = uri.getHost();
            // The scheme is checked first, so even the same-origin branch only accepts https.
            if (!"https".equalsIgnoreCase(uri.getScheme())) return false;
            // The two fixed hosts are accepted only without userinfo. Any other host must share
            // the backend base's origin.
            if ("app.xbl-demo.example".equalsIgnoreCase(host) || "www.xbl-demo.example".equalsIgnoreCase(host)) return uri.getUserInfo() == null;
            return sameOrigin(value, PackFetcher.BASE + "/");
        } catch (Throwable t) { return false; }
    }

    /** 支付宝 App 支付: orderStr 是已签名的订单串, 直接拉起支付宝。
     *  payV2 阻塞, 必须离开主线程, 结果回推 type="alipay", note="code|memo"。 */
    @JavascriptInterface
    public void payAlipay(final String orderStr) {
        new Thread(new Runnable() { public void run() {
            String code, memo;
            try {
                // payV2 blocks this worker thread until the payment flow returns. Its resultStatus
                // and memo become the event note.
                Map<String, String> r = new PayTask((Activity) ctx).payV2(orderStr, true);
                code = String.valueOf(r.get("resultStatus"));
                memo = String.valueOf(r.get("memo"));
            } catch (Throwable t) { code = "4000"; memo = String.valueOf(t.getMessage()); }
            // A missing map entry becomes the text "null" in the note.
            evt("alipay", code + "|" + memo, 0);
        }}).start();
    }

    /** 微信支付: 用微信打开付款链接 (优先指定微信包名, 失败再交给系统处理), 拉起即回推 ok|。
     *  用显式 FLAG_ACTIVITY_NEW_TASK, 不依赖 ctx 一定是 Activity。 */
    @JavascriptInterface
    public void payWechat(final String codeUrl) {
        ui.post(new Runnable() { public void run() {
            String r, m = "";
            try {
                String u = (codeUrl == null ? "" : codeUrl).trim();
                if (u.length() == 0) { r = "fail"; m = "付款链接是空的"; }
                else {
                    boolean ok = false;
                    // The first attempt pins the package com.tencent.mm. If that throws, the same
                    // URL is retried without a package. Only the second failure's message is
                    // reported, and ok means an activity was launched, not that payment finished.
                    try { Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(u)); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); i.setPackage("com.tencent.mm"); ctx.startActivity(i); ok = true; }
                    catch (Throwable t) { try { Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(u)); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(i); ok = true; } catch (Throwable t2) { m = String.valueOf(t2.getMessage()); } }
                    r = ok ? "ok" : "fail"; m = ok ? "" : m;
                }
            } catch (Throwable t) { r = "fail"; m = String.valueOf(t.getMessage()); }
            evt("wechat", r + "|" + m, 0);
        }});
    }

    /** 原生更新: 下载 apk 到缓存后拉起安装器。
     *  type=update, note=dl|ready|error|…, done 为 0~1000 的进度, ready 后即弹安装。 */
    @JavascriptInterface
    public void downloadUpdate(final String url) {
        new Thread(new Runnable() { public void run() {
            try {
                if (!isTrustedUpdateUrl(url)) throw new IllegalArgumentException("更新地址不可信");
                File dir = new File(ctx.getExternalFilesDir(null), "update");
                dir.mkdirs();
                // Clears every file in the update directory first, so only the new package
                // remains.
                for (File f : dir.listFiles() == null ? new File[0] : dir.listFiles()) f.delete();   // 清旧包
                File apk = new File(dir, "xiaobailing_update.apk");
                // Opens the same trimmed value that passed isTrustedUpdateUrl.
                HttpURLConnection c = (HttpURLConnection) new URL((url == null ? "" : url).trim()).openConnection();
                c.setConnectTimeout(15000); c.setReadTimeout(30000);
                c.setRequestProperty("User-Agent", "XBL-App/" + appVersion());
                int code = c.getResponseCode();
                if (code / 100 != 2) throw new Exception("下载地址返回 " + code);
                // getContentLength gives -1 when the length is unknown. In that case no dl events
                // are sent and only ready or error follows.
                long total = c.getContentLength();
                try (InputStream in = new BufferedInputStream(c.getInputStream()); OutputStream out = new FileOutputStream(apk)) {
                    byte[] b = new byte[65536]; long got = 0; int n, last = -1;
                    while ((n = in.read(b)) > 0) { out.write(b, 0, n); got += n;
                        // Per-mille progress is sent only when the integer changes; for example
                        // 3,000,000 of 12,000,000 bytes gives 250.
                        if (total > 0) { int p = (int) (got * 1000 / total); if (p != last) { last = p; evt("update", "dl", p); } } }
                } finally { c.disconnect(); }
                // A file under 512 KiB is treated as an incomplete download and reported as an
                // error instead of being installed.
                if (apk.length() < 512 * 1024) throw new Exception("包不完整（" + apk.length() + " 字节）");
                evt("update", "ready", 1000);
                installApk(apk);
            } catch (Throwable t) { evt("update", "error|" + t.getMessage(), 0); }
        }}).start();
    }

    private void installApk(final File apk) {
        ui.post(new Runnable() { public void run() {
            try {
                // The content URI uses the authority packageName + ".update" followed by the file
                // name. It resolves only through a provider registered under that authority.
                Uri uri = Uri.parse("content://" + ctx.getPackageName() + ".update/" + apk.getName());
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(uri, "application/vnd.android.package-archive");
                // The read grant lets the installer open the content URI. NEW_TASK lets ctx start
                // the activity even when it is not an Activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ctx.startActivity(i);
            } catch (Throwable t) { evt("update", "error|安装:" + t.getMessage(), 0); }
        }});
    }

    // 列举已成片的视频文件 (output 目录下的 .mp4), 返回名称、大小、修改时间和可播放地址。
    @JavascriptInterface
    public String localVideos() {
        try {
            File out = new File(ctx.getExternalFilesDir(null), "output");
            File[] fs = out.listFiles();
            org.json.JSONArray arr = new org.json.JSONArray();
            // Only regular files ending in .mp4 are listed. A missing directory makes listFiles
            // return null, and the result is then "[]".
            if (fs != null) for (File f : fs) if (f.isFile() && f.getName().endsWith(".mp4")) {
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("name", f.getName()); o.put("size", f.length()); o.put("modified", f.lastModified());
                // url is omitted when the server is unavailable or urlFor throws, but the entry is
                // still listed.
                try { String u = media==null ? "" : media.urlFor(f.getName()); if (u.length()>0) o.put("url", u); } catch (Throwable ignored) {}
                arr.put(o);
            }
            return arr.toString();
        } catch (Exception e) { return "[]"; }
    }
}

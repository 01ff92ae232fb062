/*
 * Reads a JSON render recipe, resolves its media inside the working directory, and starts a Media3
 * Transformer export to one MP4. render() first fixes the silent picture track: a prepared base
 * video, or a local stitch of pool or raw clip segments made by renderBaseClip. It then parses SRT
 * cues, fonts and the cover image into an OverlayFactory, which the per-frame BitmapOverlay asks
 * for a cover, banner or subtitle bitmap by timestamp. Narration, optionally preceded by generated
 * silence, and looped BGM go in as extra audio sequences of the same Composition. Srt keeps cue
 * texts in a static map that OverlayFactory reads, so parsing must come before any overlay is
 * drawn.
 */
package com.jallaria.xiaobailing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.effect.BitmapOverlay;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.effect.Presentation;
import androidx.media3.effect.RgbMatrix;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 出片引擎（Jetpack Media3 Transformer）：按配方准备底片，叠加封面/横幅/字幕覆盖层，
 * 混入配音与 BGM 后导出。
 */
public class RenderEngine {
    private static final String TAG = "XBL-RENDER";
    /**
     * Overlay bitmaps and the cover crop are always sized by these constants, even when the
     * recipe's video object asks for a different output width or height; they are also the
     * defaults for that object.
     */
    private static final int OUT_W = 1080, OUT_H = 1920;
    /**
     * Seconds skipped at the head of each pool clip; applied only when the clip is longer than
     * 0.43 s (this pad plus 0.25), otherwise the clip is used from 0.
     */
    private static final double CLIP_HEAD_PAD = 0.18;

    /**
     * Stages sent through this callback are "plan", "render", "done", "error" and "log"; the pct
     * values passed run from 100 to 250 while planning, 1000 on completion and 0 for log and error
     * messages.
     */
    public interface Progress { void on(String stage, String msg, double pct); }

    private final Context ctx;
    private final Progress cb;
    /**
     * Set only in render(), just before the final export starts, and read by cancel(); volatile so
     * a cancel from another thread sees the latest transformer.
     */
    private volatile Transformer running;

    public RenderEngine(Context ctx, Progress cb) { this.ctx = ctx; this.cb = cb; }

    /**
     * Before render() has reached its final export this does nothing, and the base-clip stitch in
     * renderBaseClip uses its own transformer that is not stored here. Exceptions from cancel are
     * swallowed.
     */
    public void cancel() { if (running != null) try { running.cancel(); } catch (Exception ignored) {} }

    /**
     * Returns as soon as the final export has started; success or failure arrives later through cb
     * as "done" or "error". Anything that throws before that point, such as missing video, audio
     * or srt objects in the recipe, stops the render with no export.
     */
    public void render(final File plan, final File dir, final File outMp4) throws Exception {
        JSONObject manifest = new JSONObject(PackFetcher.readFile(plan));
        final String type = manifest.optString("type", "mix");
        JSONObject video = manifest.getJSONObject("video");
        final int outW = video.optInt("w", OUT_W);
        final int outH = video.optInt("h", OUT_H);
        JSONObject audio = manifest.getJSONObject("audio");
        File audioPath = PackFetcher.localFor(dir, audio.getString("url"));
        // delay_ms is converted to microseconds, e.g. 350 ms becomes 350000 µs; the narration is
        // shifted by a silent lead-in of that length further down.
        long delayUs = (long) (audio.optDouble("delay_ms", 0) * 1000);
        JSONObject baseVideo = manifest.optJSONObject("base_video"); // 服务端预拼接的无声底轨
        JSONArray ws = manifest.optJSONArray("windows");
        if (ws == null) ws = new JSONArray(); // 有 base_video 时配方可以不给窗口
        JSONObject rawClip = manifest.optJSONObject("raw_video");
        cb.on("plan", "解析配方", 100);

        // ---------- 1. 切出段 ----------
        // 段元组为 {srcIdx, off, dur}：素材池模式 srcIdx=池内索引，hybrid 模式 srcIdx=-1
        List<double[]> segs = new ArrayList<>();
        // Total picture length in seconds; it bounds the SRT cut points and sets how long the BGM
        // loop runs.
        double videoDur;
        if (baseVideo != null) {
            File base = PackFetcher.localFor(dir, baseVideo.getString("url"));
            // The base file must exist and be larger than 1024 bytes, so a truncated or empty
            // download is rejected here rather than inside the encoder.
            if (!base.isFile() || base.length() <= 1024) throw new Exception("服务器基础视频缺失");
            videoDur = baseVideo.optDouble("duration", 0);
            // A missing or non-positive duration in the recipe falls back to probing the file
            // itself.
            if (videoDur <= 0) videoDur = PackFetcher.probeDur(base);
            if (videoDur <= 0.2) throw new Exception("服务器基础视频时长无效");
        } else if ("hybrid".equals(type) && rawClip != null) {
            // hybrid：整条原片作为一段
            File rawFile = PackFetcher.localFor(dir, rawClip.getString("url"));
            double rd = rawClip.optDouble("duration", 0);
            if (rd <= 0) rd = PackFetcher.probeDur(rawFile);
            videoDur = rd;
            // Index -1 marks the whole raw clip; renderBaseClip clamps it to 0, the single entry
            // of the hybrid clip list.
            segs.add(new double[]{-1, 0, rd});
        } else {
            // 素材池模式：按各窗口时长轮流取池内素材填满
            List<Object[]> pool = new ArrayList<>();
            for (int wi = 0; wi < ws.length(); wi++) {
                JSONArray cs = ws.getJSONObject(wi).optJSONArray("clips");
                if (cs == null) continue;
                for (int ci = 0; ci < cs.length(); ci++) {
                    JSONObject c = cs.getJSONObject(ci);
                    File cp = PackFetcher.localFor(dir, c.getString("url"));
                    double dur = c.optDouble("dur", 0);
                    if (dur <= 0) dur = PackFetcher.probeDur(cp);
                    // Missing files and clips of 0.2 s or less are dropped, so pool indices count
                    // only usable clips and need not match their order in the recipe.
                    if (cp.isFile() && dur > 0.2) pool.add(new Object[]{cp, dur});
                }
            }
            // Fewer than two usable clips stops the render.
            if (pool.size() < 2) throw new Exception("素材池不足（<2 段）");
            double cursor = 0; int poolIdx = 0;
            // Windows are filled in order while the cursor is still below the narration length,
            // taking pool clips round-robin. Example: a 3.0 s window and clips of 2.0 s and 5.0 s
            // give a segment of 1.82 s (2.0 minus the 0.18 pad), then a second of min(1.18, 4.82)
            // = 1.18 s, which fills the window.
            for (int wi = 0; wi < ws.length() && cursor < audio.optDouble("duration", 0); wi++) {
                // A window without its own dur counts as 3 seconds.
                double w = ws.getJSONObject(wi).optDouble("dur", 3.0);
                double used = 0;
                // The 0.05 s tolerance stops the loop from adding slivers for rounding leftovers.
                while (used < w - 0.05) {
                    Object[] clip = pool.get(poolIdx % pool.size()); poolIdx++;
                    double clipDur = (double) clip[1];
                    double off = clipDur > CLIP_HEAD_PAD + 0.25 ? CLIP_HEAD_PAD : 0;
                    double seg = Math.min(w - used, clipDur - off);
                    // indexOf finds this very array object, since arrays compare by identity, so
                    // the stored index equals poolIdx modulo the pool size before the increment.
                    segs.add(new double[]{pool.indexOf(clip), off, seg});
                    used += seg;
                }
                cursor += used;
            }
            // The picture is never shorter than the narration; windows alone may stop short of it.
            videoDur = Math.max(cursor, audio.optDouble("duration", 0));
            // Any shortfall is padded with repeated segments of pool clip 0, each capped at that
            // clip's length minus its head pad.
            while (cursor < videoDur - 0.05) {
                Object[] clip = pool.get(0);
                double clipDur = (double) clip[1];
                double off = clipDur > CLIP_HEAD_PAD + 0.25 ? CLIP_HEAD_PAD : 0;
                double seg = Math.min(videoDur - cursor, clipDur - off);
                segs.add(new double[]{0, off, seg});
                cursor += seg;
            }
        }

        // ---------- 2. 解析 SRT -> 字幕条目 ----------
        File srtFile = PackFetcher.localFor(dir, manifest.getJSONObject("srt").getString("url"));
        // parse clears and refills the static Srt.TEXTS map, so each call replaces the texts of
        // any earlier render in the process.
        List<double[]> srt = Srt.parse(PackFetcher.readFile(srtFile));
        // srt 下标即字幕条目下标，Srt.TEXTS 按同一下标存原文

        // ---------- 3. 封面 / 字幕样式 / 字体 / 横幅 ----------
        JSONObject cover = manifest.optJSONObject("cover");
        // The cover only counts when enabled; a disabled or missing cover gives 0 seconds, which
        // later turns every cover branch off.
        double coverSecs = (cover != null && cover.optBoolean("enabled")) ? cover.optDouble("secs", 0) : 0;
        JSONObject banner = manifest.optJSONObject("banner");
        // 覆盖层不在此处预算，由 OverlayFactory.overlayAt 按需惰性渲染

        // SRT 切点
        List<Double> cuts = new ArrayList<>();
        if (coverSecs > 0) cuts.add(coverSecs);
        // Cut points are cue starts and ends that lie strictly after the cover and more than 0.05
        // s before the picture ends; the cover end itself is the first cut when there is a cover.
        for (double[] s : srt) { if (s[0] > coverSecs && s[0] < videoDur - 0.05) cuts.add(s[0]); if (s[1] > coverSecs && s[1] < videoDur - 0.05) cuts.add(s[1]); }
        cuts.sort(Double::compare);
        cb.on("plan", "画封面/横幅/字幕层", 200);

        // ---- 字幕 / 封面 字体：来自配方 manifest ----
        // url 为空用系统默认；url 有值却取不到会写日志
        JSONObject coverFS = cover != null ? cover.optJSONObject("font") : null;
        JSONObject subFS = null;
        // A recipe without a subtitle object makes getJSONObject throw; subFS then stays null and
        // subtitles use the default typeface.
        try { subFS = manifest.getJSONObject("subtitle").optJSONObject("font"); } catch (Exception ignored) {}
        Typeface coverTf = loadFont(coverFS, dir, "封面/横幅");
        Typeface subTf = loadFont(subFS, dir, "字幕");
        // 横幅主/副标题可用各自字体，否则共用封面字体
        JSONObject bannerFS = banner != null ? banner.optJSONObject("font") : null;
        // Both banner lines start on the cover typeface; each is replaced only when its own font
        // url is non-empty and loads.
        Typeface banMainTf = coverTf, banSubTf = coverTf;
        try {
            if (bannerFS != null) {
                JSONObject bm = bannerFS.optJSONObject("main");
                if (bm != null && bm.optString("url", "").length() > 0) {
                    Typeface t = loadFont(bm, dir, "横幅·主标题");
                    if (t != null) banMainTf = t;
                }
                JSONObject bs = bannerFS.optJSONObject("sub");
                if (bs != null && bs.optString("url", "").length() > 0) {
                    Typeface t = loadFont(bs, dir, "横幅·副标题");
                    if (t != null) banSubTf = t;
                }
            }
        } catch (Exception e) { /* 横幅字体错了不影响别的 */ }

        // ---- 封面底图：优先用配方给的封面整帧图，否则抽视频首帧 ----
        JSONObject coverImgObj = (cover != null && cover.optBoolean("enabled") && coverSecs > 0)
                ? cover : null;
        String coverImgUrl = "";
        if (coverImgObj != null) {
            coverImgUrl = coverImgObj.optString("image", "");
        }
        Bitmap coverImg = null;
        File coverImgFile = null;
        if (coverImgUrl != null && coverImgUrl.trim().length() > 0) {
            try {
                coverImgFile = PackFetcher.localFor(dir, coverImgUrl.trim());
                if (coverImgFile != null && coverImgFile.isFile()) {
                    // decodeFile yields null for an unreadable image; coverImgFile then stays set,
                    // so the first-frame branch below runs but its PNG is not written to disk.
                    coverImg = BitmapFactory.decodeFile(coverImgFile.getAbsolutePath());
                } else {
                    coverImgFile = null;
                }
            } catch (Exception e) {
                Log.w(TAG, "封面整帧解码失败", e);
                coverImgFile = null; coverImg = null;
            }
        }
        Bitmap coverFrame = null;
        if (coverImg != null) {
            logEvt("封面：用云端模板整帧", null);
            cb.on("plan", "画封面（模板整帧）", 230);
        } else if (coverSecs > 0) {
            File coverSrc;
            try {
                // The first-frame source is the raw hybrid clip first, then the base video, then
                // the first existing clip listed in the windows.
                if ("hybrid".equals(type) && rawClip != null) coverSrc = PackFetcher.localFor(dir, rawClip.getString("url"));
                else if (baseVideo != null) coverSrc = PackFetcher.localFor(dir, baseVideo.getString("url"));
                else coverSrc = firstClipFile(dir, ws);
            } catch (Exception e) { Log.w(TAG, "封面首帧源定位失败", e); coverSrc = null; }
            // grabFirstFrame returns null for a null or missing file, which leaves the cover on
            // its solid-colour fallback.
            coverFrame = grabFirstFrame(coverSrc);
            logEvt("封面底图：" + (coverFrame != null ? "取到首帧(" + (coverSrc != null ? coverSrc.getName() : "?") + ")" : "没取到首帧 → 退纯色底"), null);
            cb.on("plan", coverFrame != null ? "画封面（视频首帧）" : "画封面（底色兜底）", 230);
        }
        // 没有封面整帧图时，把抽到的首帧写成 _cover_frame.png
        if (coverImgFile == null && coverFrame != null) {
            // Overwrites any earlier _cover_frame.png in the working directory; PNG is lossless,
            // so the quality argument has no effect.
            File local = new File(dir, "_cover_frame.png");
            try {
                FileOutputStream fo = new FileOutputStream(local);
                coverFrame.compress(Bitmap.CompressFormat.PNG, 100, fo);
                fo.close();
            } catch (Exception e) {
                Log.w(TAG, "封面帧写盘失败", e);
            }
        }

        int subSize = 70;
        JSONObject subObjRaw = null;
        // Any failure reading the subtitle style keeps the 70 px default size.
        try { subObjRaw = manifest.optJSONObject("subtitle"); JSONObject ssty = subObjRaw != null ? subObjRaw.optJSONObject("style") : null; if (ssty != null) subSize = ssty.optInt("size", 70); } catch (Exception ignored) {}
        // The cover object is passed only when coverSecs is positive, so OverlayFactory draws no
        // cover when the cover time is zero.
        final OverlayFactory overlays = new OverlayFactory(
            banner, coverSecs > 0 ? cover : null, coverTf, subTf, banMainTf, banSubTf,
            srt, coverSecs, coverFrame, coverImg, subSize, subObjRaw);

        // ---------- 4. 素材池与底片 ----------
        List<Object[]> clips = new ArrayList<>();
        // Built with the same filtering rules as the pool in step 1, so segment indices line up
        // with this list; in hybrid mode it holds only the raw clip.
        if ("hybrid".equals(type) && rawClip != null) {
            clips.add(new Object[]{PackFetcher.localFor(dir, rawClip.getString("url")), videoDur});
        } else {
            for (int wi = 0; wi < ws.length(); wi++) {
                JSONArray cs = ws.getJSONObject(wi).optJSONArray("clips");
                if (cs == null) continue;
                for (int ci = 0; ci < cs.length(); ci++) {
                    JSONObject c = cs.getJSONObject(ci);
                    File cp = PackFetcher.localFor(dir, c.getString("url"));
                    double dur = c.optDouble("dur", 0);
                    if (dur <= 0) dur = PackFetcher.probeDur(cp);
                    if (cp.isFile() && dur > 0.2) clips.add(new Object[]{cp, dur});
                }
            }
        }
        // planTiles drops segments of 0.02 s or less and appends each tile's timeline start, e.g.
        // segments of 1.82 s and 1.18 s become tiles starting at 0 and 1.82.
        List<double[]> tiles = planTiles(segs);
        for (double[] tl : tiles) {
            logEvt("视频片段：素材#" + (int) tl[0] + " 起点 "
                + String.format(Locale.US, "%.2f", tl[1]) + "s，时长 "
                + String.format(Locale.US, "%.2f", tl[2]) + "s，时间轴 "
                + String.format(Locale.US, "%.2f", tl[3]) + "s", null);
        }
        // 有服务端基础视频就直接用；否则 version>=2 的配方报错，旧配方本地拼接
        File baseLocal;
        if (baseVideo != null) {
            baseLocal = PackFetcher.localFor(dir, baseVideo.getString("url"));
            logEvt("使用服务器预拼接基础视频：" + String.format(Locale.US, "%.2f", videoDur) + "s", null);
        } else {
            // Recipes of version 2 or above must come with a base video; only older recipes are
            // stitched on the device.
            if (manifest.optInt("version", 1) >= 2) throw new Exception("服务器基础视频未生成，请重新提交出片");
            baseLocal = renderBaseClip(tiles, clips, dir, outW, outH);
        }

        List<Effect> vEffects = new ArrayList<>();
        // Scales the base picture to fit inside the requested output size while keeping its aspect
        // ratio.
        vEffects.add(Presentation.createForWidthAndHeight(outW, outH, Presentation.LAYOUT_SCALE_TO_FIT));
        // 按时间戳取覆盖层：封面期间为封面层，之后为横幅 + 当前字幕
        BitmapOverlay ov = new BitmapOverlay() {
            // Media3 passes the frame time in microseconds; dividing by 1e6 gives the seconds that
            // OverlayFactory's cue ranges use, and cached bitmaps are handed back for consecutive
            // frames of the same cue.
            @Override public Bitmap getBitmap(long tUs) {
                return overlays.overlayAt(tUs / 1e6);
            }
        };
        vEffects.add(new OverlayEffect(ImmutableList.of(ov)));
        // "original" and any unknown key give null, so no colour effect is added.
        Effect ft = Filters.forKey(manifest.optString("filter", "original"));
        if (ft != null) vEffects.add(ft);

        // The base track's own audio is removed; narration and BGM supply all sound.
        EditedMediaItem videoItem = new EditedMediaItem.Builder(
            new MediaItem.Builder().setUri(Uri.fromFile(baseLocal)).build())
            .setRemoveAudio(true)
            .setEffects(new Effects(ImmutableList.of(), ImmutableList.copyOf(vEffects))).build();
        EditedMediaItemSequence vSeq = new EditedMediaItemSequence(ImmutableList.of(videoItem));

        List<EditedMediaItem> aItems = new ArrayList<>();
        // Delays of 1 ms or less are ignored; longer ones put a silent clip of that length ahead
        // of the narration in the same sequence, which shifts the voice later.
        if (delayUs > 1000) {
            double dSec = delayUs / 1_000_000.0;
            File silence = makeSilence(dir, audioPath, dSec);
            aItems.add(audioItem(silence, 0, dSec, null, true));  // 用配音文件音量
        }
        // Duration 0 means no clipping, so the whole narration file plays at its own volume.
        aItems.add(audioItem(audioPath, 0, 0, null, true));        // 用配音文件音量
        EditedMediaItemSequence aSeq = new EditedMediaItemSequence(ImmutableList.copyOf(aItems));

        List<EditedMediaItemSequence> sequences = new ArrayList<>();
        sequences.add(vSeq);
        sequences.add(aSeq);

        // BGM：缓存命中才混入（配方可覆盖音量），按 BGM 时长循环铺满
        JSONObject bgmObj = manifest.optJSONObject("bgm");
        if (bgmObj != null && bgmObj.has("url")) {
            File bgmFile = PackFetcher.localFor(dir, bgmObj.getString("url"));
            if (bgmFile.isFile()) {
                // The default BGM volume is 0.18; values of 0.999 or more add no gain processor at
                // all.
                float bgmVol = (float) bgmObj.optDouble("volume", 0.18);
                List<EditedMediaItem> bgmItems = new ArrayList<>();
                double bDur = PackFetcher.probeDur(bgmFile);
                logEvt("BGM缓存命中：" + bgmFile.getName() + "（" + bgmFile.length() + " bytes / "
                    + String.format(Locale.US, "%.2f", bDur) + "s）", null);
                if (bDur > 0.5) {
                    double used = 0;
                    // BGM is repeated until the picture length is covered, with the last copy
                    // trimmed, e.g. 40 s of BGM over 95 s of picture gives pieces of 40, 40 and 15
                    // s.
                    while (used < videoDur - 0.05) {
                        double seg = Math.min(bDur, videoDur - used);
                        bgmItems.add(audioItem(bgmFile, 0, seg, bgmVol, false));
                        used += seg;
                    }
                    sequences.add(new EditedMediaItemSequence(ImmutableList.copyOf(bgmItems)));
                } else {
                    logEvt("BGM时长读取失败，未混入： " + bgmObj.optString("url", ""), null);
                }
            } else {
                logEvt("BGM缓存缺失，未混入： " + bgmObj.optString("url", ""), null);
            }
        }
        // One video sequence plus one or two audio sequences, which the transformer mixes
        // together.
        Composition composition = new Composition.Builder(ImmutableList.copyOf(sequences)).build();

        // ---------- 5. 导出 ----------
        Transformer t = new Transformer.Builder(ctx)
            .addListener(new Transformer.Listener() {
                @Override public void onCompleted(Composition c, ExportResult r) {
                    cb.on("done", outMp4.getAbsolutePath(), 1000);
                }
                @Override public void onError(Composition c, ExportResult r, ExportException e) {
                    Log.e(TAG, "export failed", e);
                    StringBuilder msg = new StringBuilder("合成失败");
                    // The error code name is read inside a try so a failure there still leaves a
                    // usable message.
                    try { msg.append("（").append(e.getErrorCodeName()).append("）"); } catch (Exception ignored) {}
                    if (e.getMessage() != null) msg.append(" ").append(e.getMessage());
                    // 逐层展开 cause 链
                    Throwable cur = e.getCause();
                    // Each cause is appended with its class name and message, giving text such as
                    // "合成失败（code） msg <- IOException: detail".
                    while (cur != null) {
                        msg.append(" <- ").append(cur.getClass().getSimpleName());
                        if (cur.getMessage() != null) msg.append(": ").append(cur.getMessage());
                        cur = cur.getCause();
                    }
                    cb.on("error", msg.toString(), 0);
                }
            }).build();
        // Stored before start so cancel() can reach this export as soon as it begins.
        running = t;
        cb.on("render", "开始烧制", 250);
        // start is asynchronous; render returns here and the listener reports the outcome later.
        t.start(composition, outMp4.getAbsolutePath());
    }

    /**
     * 按段表（{源索引, 源内起点, 时长, ...}）从素材池切片，拼成无声底片 mp4，最多等 180 秒。
     */
    private File renderBaseClip(List<double[]> segs, List<Object[]> pool, File dir, int ow, int oh) throws Exception {
        // A leftover file from an earlier run is deleted so the size check at the end only passes
        // for output written by this call.
        File base = new File(dir, "_base_clip.mp4");
        if (base.exists()) base.delete();
        List<EditedMediaItem> items = new ArrayList<>();
        for (double[] sg : segs) {
            // hybrid 段的源索引为 -1，对应池中唯一的原片
            Object[] src = pool.get(Math.max(0, (int) sg[0]));
            double off = sg[1], dur = sg[2];
            // The clip window is in microseconds, e.g. offset 0.18 s and duration 1.82 s become
            // 180000 to 2000000 µs.
            MediaItem mi = new MediaItem.Builder().setUri(Uri.fromFile((File) src[0]))
                .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionUs((long) (off * 1e6)).setEndPositionUs((long) ((off + dur) * 1e6)).build())
                .build();
            // Each piece is silenced and scaled into the output frame so all pieces share one size
            // in the stitched file.
            items.add(new EditedMediaItem.Builder(mi).setRemoveAudio(true)
                .setEffects(new Effects(ImmutableList.of(), ImmutableList.<Effect>of(
                    Presentation.createForWidthAndHeight(ow, oh, Presentation.LAYOUT_SCALE_TO_FIT)))).build());
        }
        Composition comp = new Composition.Builder(ImmutableList.of(new EditedMediaItemSequence(ImmutableList.copyOf(items)))).build();
        // Counted down once by either listener callback, letting this thread wait for the export
        // to finish.
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // A one-slot array lets the anonymous listener hand the export exception back to this
        // thread.
        final Exception[] failure = new Exception[1];
        // 本线程要等结果，回调得走主线程的 looper，否则 looper 被自己堵住、永远等不到
        final android.os.Handler mh = new android.os.Handler(android.os.Looper.getMainLooper());
        final Transformer t = new Transformer.Builder(ctx).setLooper(mh.getLooper())
            .addListener(new Transformer.Listener() {
                @Override public void onCompleted(Composition c, ExportResult r) { done.countDown(); }
                @Override public void onError(Composition c, ExportResult r, ExportException e) {
                    failure[0] = e; done.countDown();
                }
            }).build();
        cb.on("plan", "拼接素材镜头", 250);
        // start is posted to the main looper because the transformer was bound to it; the caller
        // must therefore run off the main thread, or await would block the looper it is waiting
        // on.
        mh.post(new Runnable() { public void run() { t.start(comp, base.getAbsolutePath()); } });
        // After 180 s without a callback the export is cancelled on the main looper and the render
        // fails with a timeout message.
        if (!done.await(180, TimeUnit.SECONDS)) { mh.post(new Runnable() { public void run() { try { t.cancel(); } catch (Throwable ig) { } } }); throw new Exception("素材拼接超时"); }
        if (failure[0] != null) throw new Exception("素材拼接失败：" + failure[0].getMessage());
        // A file of 1024 bytes or less is treated as a failed stitch even when no error was
        // reported.
        if (!base.isFile() || base.length() <= 1024) throw new Exception("素材拼接文件无效");
        return base;
    }

    // ---------- manifest 字体（命中即用；url 为空 = 用默认；url 有值却取不到 = 写日志） ----------
    private Typeface loadFont(JSONObject fs, File dir, String tag) {
        // Returning null throughout this method means the caller falls back to its default
        // typeface.
        if (fs == null) { logEvt("字体[" + tag + "]:manifest 没给，用系统默认", null); return null; }
        String url = fs.optString("url", "");
        String alias = fs.optString("name", "");
        if (url == null || url.length() == 0) {
            logEvt("字体[" + tag + "]:url 为空（" + alias + "），用系统默认", null);
            return null;
        }
        // The file name after the last slash (or the whole url when there is none) is the key for
        // the bundled-font lookup.
        String base = url.substring(url.lastIndexOf('/') + 1);
        try {
            // 1 打包内置：assets/fonts/ 下有同名文件就用
            Typeface asset = fromAssets(base);
            if (asset != null) { logEvt("字体[" + tag + "] ✓ 内置: " + base + " (" + alias + ")", null); return asset; }
            // 2 下载的配方文件
            File f = PackFetcher.localFor(dir, url);
            // A missing or empty file is logged and falls back to the default font instead of
            // failing the render.
            if (!f.isFile() || f.length() == 0) {
                logEvt("字体[" + tag + "] ✗ 文件缺失 → 回退系统默认字体: " + base + " (" + alias + ")", null);
                return null;
            }
            // A null result and any exception both end in a logged fallback to the default font.
            Typeface t = Typeface.createFromFile(f);
            if (t == null) {
                logEvt("字体[" + tag + "] ✗ 解码失败 → 回退系统默认字体: " + base + " (" + alias + ")", null);
            } else {
                logEvt("字体[" + tag + "] ✓ " + alias + " (" + base + ", " + (f.length() / 1024) + "KB)", null);
            }
            return t;
        } catch (Exception e) {
            logEvt("字体[" + tag + "] ✗ 加载异常 → 回退系统默认字体: " + base, e);
            return null;
        }
    }

    private void logEvt(String msg, Throwable e) {
        // Both logging paths are wrapped so a failing logger or callback can never break the
        // render.
        try { if (e == null) Log.i(TAG, msg); else Log.e(TAG, msg, e); } catch (Exception ignored) {}
        // 同时转给 cb 的 log 通道
        try { cb.on("log", msg, 0); } catch (Exception ignored) {}
    }

    /**
     * 内置字体：依次尝试 assets/fonts/ 下的候选文件名，拷到 cache 后 createFromFile；
     * 全部失败返回 null。
     */
    private Typeface fromAssets(String ascii) {
        if (ascii == null || ascii.length() == 0) return null;
        // Candidates are the exact name first, then the name with .ttf, .otf and .ttc appended, in
        // that order.
        String[] cands = new String[]{"fonts/" + ascii, "fonts/" + ascii + ".ttf", "fonts/" + ascii + ".otf", "fonts/" + ascii + ".ttc"};
        for (String asset : cands) {
            InputStream in = null;
            try {
                in = ctx.getAssets().open(asset);
                String ext = asset.endsWith(".otf") ? ".otf" : (asset.endsWith(".ttc") ? ".ttc" : ".ttf");
                // The cache name comes from the hash of the asset path, and a non-empty cached
                // copy is reused without copying again; the extension matches the candidate, with
                // .ttf for the bare name.
                File cf = new File(ctx.getCacheDir(), "assetfont_" + Integer.toHexString(asset.hashCode()) + ext);
                if (!cf.isFile() || cf.length() == 0) {
                    FileOutputStream fos = new FileOutputStream(cf);
                    byte[] b = new byte[65536]; int n;
                    while ((n = in.read(b)) > 0) fos.write(b, 0, n);
                    fos.close();
                }
                // Any failure, from a missing asset to an unusable font, moves on to the next
                // candidate; null is returned when all four fail.
                return Typeface.createFromFile(cf);
            } catch (Exception e) {
                /* 下一个候选 */
            } finally { if (in != null) try { in.close(); } catch (Exception ig) {} }
        }
        return null;
    }

    /**
     * Returns the first listed clip that exists and is non-empty, skipping windows whose JSON
     * cannot be read; null when none qualifies.
     */
    private static File firstClipFile(File dir, JSONArray ws) {
        if (ws == null) return null;
        for (int wi = 0; wi < ws.length(); wi++) {
            try {
                JSONArray cs = ws.getJSONObject(wi).optJSONArray("clips");
                if (cs == null) continue;
                for (int ci = 0; ci < cs.length(); ci++) {
                    File f = PackFetcher.localFor(dir, cs.getJSONObject(ci).getString("url"));
                    if (f.isFile() && f.length() > 0) return f;
                }
            } catch (Exception ignored) {}
        }
        return null;
    }

    /** 从视频首帧抽一张图当封面底图（OPTION_CLOSEST_SYNC；失败返回 null 走纯色兜底），
     *  取到后居中填充裁切到 1080x1920。 */
    private Bitmap grabFirstFrame(File videoFile) {
        if (videoFile == null || !videoFile.isFile()) return null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(videoFile.getAbsolutePath());
            // Asks for the sync frame closest to time 0, which is cheap to decode and usually the
            // opening frame.
            Bitmap b = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (b == null) b = mmr.getFrameAtTime(-1); // 兜底：任意一帧
            return b != null ? centerCrop(b) : null;
        } catch (Exception e) {
            logEvt("抽封面首帧失败（退纯色底）: " + videoFile.getName(), e);
            return null;
        } finally { try { mmr.release(); } catch (Exception ignored) {} }
    }

    /** 等比填充裁切到 1080x1920（居中）。 */
    private static Bitmap centerCrop(Bitmap src) {
        Bitmap out = Bitmap.createBitmap(OUT_W, OUT_H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        float sw = Math.max(1, src.getWidth()), sh = Math.max(1, src.getHeight());
        // Taking the larger scale makes the image cover the whole canvas; e.g. a 1920x1080 frame
        // scales by max(0.5625, 1.778) = 1.778 to 3413x1920, placed from x = -1167, so both sides
        // are cropped.
        float s = Math.max(OUT_W / sw, OUT_H / sh);
        float rw = sw * s, rh = sh * s;
        c.drawBitmap(src, null, new android.graphics.RectF((OUT_W - rw) / 2f, (OUT_H - rh) / 2f, (OUT_W + rw) / 2f, (OUT_H + rh) / 2f), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /**
     * 把各段在 SRT 切点处切开，每一片记下源内偏移与时间轴位置。
     * 返回列表每项 = {srcIdx, off, dur, at}
     */
    private static List<double[]> expandTiles(List<double[]> segs, List<Double> cuts) {
        List<double[]> out = new ArrayList<>();
        double cursor = 0.0;                // 时间轴游标
        for (double[] s : segs) {
            double remain = s[2], off = 0;
            while (remain > 0.02) {
                double end = cursor + remain, chunk = -1;
                // The first qualifying cut in list order is taken, so cuts must be sorted
                // ascending for it to be the nearest; cuts within 0.02 s of either end are ignored
                // to avoid slivers.
                for (double cp : cuts) if (cp > cursor + 0.02 && cp < end - 0.02) { chunk = cp - cursor; break; }
                if (chunk < 0) chunk = remain;
                out.add(new double[]{s[0], off, chunk, cursor});
                off += chunk; cursor += chunk; remain -= chunk;
            }
        }
        return out;
    }

    /** 丢掉过短的段并补上时间轴位置，返回 {srcIdx, off, dur, at}。 */
    private static List<double[]> planTiles(List<double[]> tiles) {
        List<double[]> out = new ArrayList<>();
        double cursor = 0.0;
        for (double[] t : tiles) {
            // Short arrays are tolerated: a missing duration counts as 0 and is skipped, and a
            // missing offset becomes 0.
            double d = t.length > 2 ? t[2] : 0;
            if (d <= 0.02) continue;
            out.add(new double[]{t[0], t.length > 1 ? t[1] : 0, d, cursor});
            cursor += d;
        }
        return out;
    }

    /**
     * Wraps a fixed bitmap as an overlay that shows the same image at every timestamp.
     */
    private static BitmapOverlay bitmapOverlay(final Bitmap bmp) {
        return new BitmapOverlay() { @Override public Bitmap getBitmap(long t) { return bmp; } };
    }

    /** 构造一个音频片段：dur > 0 时裁剪，vol < 0.999 时套增益处理器，forceAudio 时去掉视频轨。 */
    private EditedMediaItem audioItem(File f, double off, double dur, Float vol, boolean forceAudio) {
        MediaItem.Builder b = new MediaItem.Builder().setUri(android.net.Uri.fromFile(f));
        MediaItem mi;
        // Only a positive duration sets clipping; offset and duration are in seconds and converted
        // to microseconds.
        if (dur > 0) mi = b.setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
            .setStartPositionUs((long) (off * 1e6)).setEndPositionUs((long) ((off + dur) * 1e6)).build()).build();
        else mi = b.build();
        List<androidx.media3.common.audio.AudioProcessor> aps = new ArrayList<>();
        // A null volume, or any value of 0.999 or more, leaves the audio untouched.
        if (vol != null && vol < 0.999)
            aps.add(new GainProcessor(vol));
        EditedMediaItem.Builder eb = new EditedMediaItem.Builder(mi);
        // forceAudio drops any video track so a file used for sound alone does not add pictures to
        // the composition.
        if (forceAudio) eb.setRemoveVideo(true);
        eb.setEffects(new Effects(ImmutableList.copyOf(aps), ImmutableList.of()));
        return eb.build();
    }

    /** 音量增益处理器：16bit PCM 逐样本乘增益并截断（增益限制在 0..1.5）。 */
    static class GainProcessor extends androidx.media3.common.audio.BaseAudioProcessor {
        private final float gain;
        /**
         * Gain is clamped to 0..1.5, so a recipe volume of 3 plays at 1.5 and negative values
         * mute.
         */
        GainProcessor(float g) { gain = Math.max(0, Math.min(1.5f, g)); }

        /**
         * The format passes through unchanged, yet queueInput reads every two bytes as a
         * little-endian 16-bit sample, so the input is expected to be 16-bit PCM.
         */
        @Override protected androidx.media3.common.audio.AudioProcessor.AudioFormat onConfigure(
            androidx.media3.common.audio.AudioProcessor.AudioFormat inputAudioFormat) {
            // 格式透传
            return inputAudioFormat;
        }
        @Override public void queueInput(java.nio.ByteBuffer in) {
            int pos = in.position(), lim = in.limit();
            // The output buffer has the same byte count as the unread input.
            java.nio.ByteBuffer out = replaceOutputBuffer(lim - pos);
            // order() also changes the input buffer's byte order; the short views start at each
            // buffer's current position.
            java.nio.ShortBuffer si = in.order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            java.nio.ShortBuffer so = out.order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            while (si.hasRemaining()) {
                // Each sample is scaled and clamped to the 16-bit range, e.g. 30000 at gain 1.5
                // gives 45000, stored as 32767.
                int v = Math.round(si.get() * gain);
                so.put((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v)));
            }
            // The write position in bytes is twice the samples written; flip then makes the output
            // readable from 0 up to that point.
            out.position(so.position() * 2); out.flip();
            // Marks the whole input as consumed.
            in.position(lim);
        }
    }

    /** 生成与配音同采样率的 16bit 单声道静音 wav。 */
    private static File makeSilence(File dir, File refAudio, double seconds) throws Exception {
        // Uses the narration's sample rate so the silence and the voice share one format in the
        // audio sequence.
        int sr = PackFetcher.wavSampleRate(refAudio);
        File out = new File(dir, "_silence.wav");
        // One 16-bit mono sample per frame, e.g. 44100 Hz for 0.5 s gives 22050 samples and 44100
        // bytes of zeros.
        int n = (int) (sr * seconds); byte[] data = new byte[n * 2];
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF chunk size is the 36 header bytes after this field plus the data length.
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)); h.putInt(36 + data.length);
        h.put("WAVE".getBytes(StandardCharsets.US_ASCII)); h.put("fmt ".getBytes(StandardCharsets.US_ASCII));
        // fmt chunk: size 16, PCM format 1, one channel, the sample rate, and a byte rate of two
        // bytes per sample.
        h.putInt(16); h.putShort((short) 1); h.putShort((short) 1); h.putInt(sr); h.putInt(sr * 2);
        // Block align 2 and 16 bits per sample, then the data chunk header.
        h.putShort((short) 2); h.putShort((short) 16); h.put("data".getBytes(StandardCharsets.US_ASCII));
        h.putInt(data.length);
        ByteBuffer all = ByteBuffer.allocate(44 + data.length); all.put(h.array()); all.put(data);
        // Rewrites _silence.wav in the working directory on every call.
        FileOutputStream fo = new FileOutputStream(out); fo.write(all.array()); fo.close();
        return out;
    }

    // ---------- SRT ----------
    static class Srt {
        /** 按字幕条目下标存原文 */
        static final Map<Integer, String> TEXTS = new HashMap<>();
        /**
         * An index with no stored text gives an empty string, which drawCue skips.
         */
        static String textOf(int i) { return TEXTS.getOrDefault(i, ""); }
        static List<double[]> parse(String text) {
            List<double[]> out = new ArrayList<>();
            TEXTS.clear();
            if (text == null) return out;
            // A leading byte-order mark is removed so it cannot break the first block.
            if (text.startsWith("\ufeff")) text = text.substring(1);
            // Windows line endings are normalised first so blank lines split blocks in both
            // formats.
            for (String block : text.replace("\r\n", "\n").split("\n\n")) {
                String[] lines = block.split("\n");
                StringBuilder body = new StringBuilder(); String tsLine = null;
                for (String ln : lines) {
                    // The timing line is any line containing "-->"; lines before it, such as the
                    // cue number, are ignored, and text lines after it are joined with single
                    // spaces.
                    if (ln.contains("-->")) tsLine = ln;
                    else if (tsLine != null && ln.trim().length() > 0) {
                        if (body.length() > 0) body.append(' ');
                        body.append(ln.trim());
                    }
                }
                if (tsLine == null) continue;
                try {
                    String[] sp = tsLine.split("-->");
                    double s = parseTs(sp[0].trim()), e = parseTs(sp[1].trim());
                    // Cues whose end is not after their start are dropped; the text is stored
                    // under the position in out, so indices stay aligned even when blocks are
                    // skipped.
                    if (e > s) { out.add(new double[]{s, e, 0}); TEXTS.put(out.size() - 1, body.toString()); }
                } catch (Exception ignored) {}
            }
            return out;
        }
        static double parseTs(String t) {
            t = t.replace(',', '.'); String[] p = t.split(":");
            // Accepts only hours:minutes:seconds with a comma or dot before the fraction, e.g.
            // "00:01:02,500" gives 62.5; any other shape gives 0.
            if (p.length == 3) return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Double.parseDouble(p[2]);
            return 0;
        }
    }

    // ---------- Bitmap 工厂 ----------
    static class OverlayFactory {
        // key：-1 封面，0..n-1 字幕条，-2 无字幕（只画横幅）；只缓存最近 5 张
        final Map<Integer, Bitmap> cache = new LinkedHashMap<Integer, Bitmap>(8, 0.75f, true) {
            @Override protected boolean removeEldestEntry(java.util.Map.Entry<Integer, Bitmap> eldest) { return size() > 5; }
        };
        final JSONObject banner, cover;
        final Typeface coverTf, subTf, banMainTf, banSubTf;
        final List<double[]> cues;  // SRT 条目区间，key = Srt.textOf 的下标
        final double coverSecs;
        final Bitmap coverFrame; // 视频首帧底图；可 null（走纯色兜底）
        final Bitmap coverImageBmp; // 配方给的封面整帧图；非 null 时封面期间整帧覆盖
        final int covSize, covColor, covStrokeColor, covStroke, covShadow, covBgColor;
        final String covPos, covBg;
        final float covBgAlpha;
        final int banMainSize, banMainColor, banMainStrokeColor, banMainStroke, banMainShadow;
        final int banSubSize, banSubColor, banSubStrokeColor, banSubStroke, banSubShadow;
        final float banMainX, banMainY, banSubX, banSubY;
        final boolean banMainBgOn, banSubBgOn;
        final int banMainBgColor, banSubBgColor;
        final float banMainBgAlpha, banSubBgAlpha, banMainBgRadius, banSubBgRadius;
        final int subSize, subColor, subStrokeColor, subStroke, subShadow;
        final boolean subBold;
        final float subX, subY;
        OverlayFactory(JSONObject banner, JSONObject cover, Typeface coverTf, Typeface subTf,
                       Typeface banMainTf, Typeface banSubTf, List<double[]> cues, double coverSecs,
                       Bitmap coverFrame, Bitmap coverImage, int subSize, JSONObject subtitle) {
            this.banner = banner; this.cover = cover; this.coverTf = coverTf; this.subTf = subTf;
            // Banner typefaces fall back to the cover typeface, which itself may be null, meaning
            // default bold.
            this.banMainTf = banMainTf != null ? banMainTf : coverTf;
            this.banSubTf = banSubTf != null ? banSubTf : coverTf;
            this.cues = cues; this.coverSecs = coverSecs; this.coverFrame = coverFrame; this.coverImageBmp = coverImage;
            // 封面 style：读 size/color/stroke/position/bg 关键字段（其余字段先忽略）
            JSONObject csty = cover != null ? cover.optJSONObject("style") : null;
            // Every style field has a fixed default, so a missing style object still yields a
            // fully configured cover.
            this.covSize = csty != null ? csty.optInt("size", 120) : 120;
            this.covColor = hex(csty, "color", 0xFFFFFFFF);
            this.covStrokeColor = hex(csty, "stroke_color", 0xFF000000);
            this.covStroke = csty != null ? csty.optInt("stroke_width", 6) : 6;
            this.covShadow = csty != null ? csty.optInt("shadow", 0) : 0;
            this.covPos = csty != null ? csty.optString("position", "center") : "center";
            this.covBg = csty != null ? csty.optString("bg", "none") : "none"; // none / strip(字后纯背景条)
            this.covBgColor = hex(csty, "bg_color", 0xFF000000);
            this.covBgAlpha = (float) (csty != null ? csty.optDouble("bg_alpha", 0.42) : 0.42);
            // 横幅 style：主 / 副 标题的字号/位置/颜色/描边/阴影/背景独立配置
            JSONObject bsty = banner != null ? banner.optJSONObject("style") : null;
            JSONObject mst = bsty != null ? bsty.optJSONObject("main") : null;
            JSONObject sst = bsty != null ? bsty.optJSONObject("sub") : null;
            this.banMainSize = mst != null ? mst.optInt("size", 100) : 100;
            this.banMainColor = hex(mst, "color", 0xFFFFFFFF);
            this.banMainStrokeColor = hex(mst, "stroke_color", 0xFF000000);
            this.banMainStroke = mst != null ? mst.optInt("stroke_width", 5) : 5;
            this.banMainShadow = mst != null ? mst.optInt("shadow", 0) : 0;
            this.banSubSize = sst != null ? sst.optInt("size", 80) : 80;
            this.banSubColor = hex(sst, "color", 0xFFE9EBEB);
            this.banSubStrokeColor = hex(sst, "stroke_color", 0xFF000000);
            this.banSubStroke = sst != null ? sst.optInt("stroke_width", 3) : 3;
            this.banSubShadow = sst != null ? sst.optInt("shadow", 0) : 0;
            this.banMainX = (float) (mst != null ? mst.optDouble("x", 0.5) : 0.5);
            this.banMainY = (float) (mst != null ? mst.optDouble("y", 0.19) : 0.19);
            this.banSubX = (float) (sst != null ? sst.optDouble("x", 0.50) : 0.50);
            this.banSubY = (float) (sst != null ? sst.optDouble("y", 0.25) : 0.25);
            // 默认开背景，显式 false 才关
            this.banMainBgOn = mst == null || mst.optBoolean("bg_on", true);
            this.banMainBgColor = hex(mst, "bg_color", 0xFF000000);
            this.banMainBgAlpha = (float) (mst != null ? mst.optDouble("bg_alpha", 0.27) : 0.27);
            this.banMainBgRadius = (float) (mst != null ? mst.optDouble("bg_radius", 12) : 12);
            this.banSubBgOn = sst == null || sst.optBoolean("bg_on", true);
            this.banSubBgColor = hex(sst, "bg_color", 0xFF000000);
            this.banSubBgAlpha = (float) (sst != null ? sst.optDouble("bg_alpha", 0.27) : 0.27);
            this.banSubBgRadius = (float) (sst != null ? sst.optDouble("bg_radius", 12) : 12);
            // 字幕 style：普通句（SRT 逐句）的字号/颜色/描边/阴影/位置/加粗
            this.subSize = subSize > 0 ? subSize : 70;
            JSONObject ssty = subtitle != null ? subtitle.optJSONObject("style") : null;
            this.subColor = hex(ssty, "color", 0xFFFFFFFF);
            this.subStrokeColor = hex(ssty, "stroke_color", 0xFF000000);
            this.subStroke = ssty != null ? ssty.optInt("stroke_width", 0) : 0; // 默认0=没强制描边
            this.subShadow = ssty != null ? ssty.optInt("shadow", 4) : 4;       // 默认4=带阴影
            this.subBold = ssty != null && ssty.optBoolean("bold", false);
            this.subX = (float) (ssty != null ? ssty.optDouble("x", 0.5) : 0.5);
            this.subY = (float) (ssty != null ? ssty.optDouble("y", 0.90) : 0.90);
        }

        /** 用 Color.parseColor 解析颜色字符串，缺失或非法返回 def */
        private static int hex(JSONObject o, String k, int def) {
            // Color.parseColor throws for unknown strings; that and empty input both return the
            // default.
            if (o == null) return def;
            String s = o.optString(k, "");
            if (s == null || s.trim().length() == 0) return def;
            try { return Color.parseColor(s.trim()); } catch (Exception e) { return def; }
        }
        /**
         * Picks the overlay at the middle of a time range.
         */
        Bitmap overlayFor(double start, double end) { return overlayAt((start + end) / 2); }
        /** 按时间戳取覆盖层：封面期间为封面层，之后为横幅 + 当前字幕 */
        Bitmap overlayAt(double t) {
            // While a cover exists and t is before the cover time the cover layer is shown,
            // without banner or subtitles.
            if (cover != null && t < coverSecs) return coverBitmap();
            return overlayContentAt(t);
        }
        /** 封面之后的内容层；当前无字幕时只画横幅 */
        Bitmap overlayContentAt(double t) {
            // The first cue whose half-open range [start, end) holds t wins; -2 means no cue, so
            // only the banner is drawn.
            int si = -2;
            for (int i = 0; i < cues.size(); i++)
                if (t >= cues.get(i)[0] && t < cues.get(i)[1]) { si = i; break; }
            return overlayForKey(si);
        }
        Bitmap coverBitmap() { return overlayForKey(-1); }
        /**
         * Built bitmaps are cached by key, so a cue's subtitle is drawn once and reused across its
         * frames until evicted.
         */
        private Bitmap overlayForKey(int key) {
            Bitmap cached = cache.get(key);
            if (cached != null) return cached;
            Bitmap bmp = Bitmap.createBitmap(OUT_W, OUT_H, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            // Key -1 draws the cover alone; every other key draws the banner, and non-negative
            // keys add that cue's text on top.
            if (key == -1) drawCover(c); else { drawBanner(c); if (key >= 0) drawCue(c, Srt.textOf(key)); }
            cache.put(key, bmp);
            return bmp;
        }

        private void drawCover(Canvas c) {
            try {
                // 有封面整帧图时直接贴满画布
                if (coverImageBmp != null && !coverImageBmp.isRecycled()) {
                    // A full cover image is stretched to fill the whole canvas, and no title is
                    // drawn over it.
                    c.drawBitmap(coverImageBmp, null, new android.graphics.Rect(0, 0, OUT_W, OUT_H), null);
                    return;
                }
                String title = cover != null ? cover.optString("title", "") : "";
                if (coverFrame != null && !coverFrame.isRecycled()) {
                    // The first frame is already 1080x1920 from centerCrop, so it is drawn at the
                    // origin without scaling.
                    c.drawBitmap(coverFrame, 0, 0, null);  // 视频首帧作封面底图
                } else {
                    c.drawColor(Color.parseColor("#101318"));
                }
                if (title == null || title.trim().length() == 0) return;
                // OUT_W / 1080 is 1, so the size is the style size with a 24 px floor.
                float size = Math.max(24, covSize * OUT_W / 1080f);
                final float covW = OUT_W * 0.86f; // 封面文字安全宽度 86%
                Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
                tp.setTextAlign(Paint.Align.CENTER);
                tp.setTypeface(coverTf != null ? coverTf : Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                tp.setTextSize(size);
                String[] lines = wrap(title.trim(), tp, covW);
                // More than two wrapped lines are merged into two by joining the rest, without a
                // separator, into the second line, which is not wrapped again.
                if (lines.length > 2) lines = new String[]{lines[0], join(lines, 1)};
                // 依 position（top/center/bottom）计算基线 y，带边距
                float lineH = size * 1.25f;
                float y;
                float total = lines.length * lineH;
                // Baselines: top starts at 8% of the height plus one size, bottom at 62%, and
                // centre splits the block around the middle, e.g. size 120 with two lines gives a
                // 300 px block and a first baseline at 960 - 150 + 120 = 930.
                if ("top".equalsIgnoreCase(covPos)) y = OUT_H * 0.08f + size;
                else if ("bottom".equalsIgnoreCase(covPos)) y = OUT_H * 0.62f + size;
                else y = OUT_H / 2f - total / 2f + size; // center
                // bg=strip：字后半透明圆角背景条，最宽 94%
                if ("strip".equalsIgnoreCase(covBg)) {
                    float tw = 0;
                    for (String ln : lines) tw = Math.max(tw, tp.measureText(ln));
                    // The strip is the widest line plus 0.95 of the size, capped at 94% of the
                    // width, and tall enough for all lines plus 0.3 of the size.
                    float bw = Math.min(OUT_W * 0.94f, tw + size * 0.95f), bh = lines.length * lineH + size * 0.30f;
                    Paint bgp = new Paint(); bgp.setColor(alpha(covBgColor, covBgAlpha));
                    // The strip's top sits 1.12 sizes above the first baseline so it reaches above
                    // the tallest glyphs.
                    float bx = (OUT_W - bw) / 2f, by = y - size * 1.12f;
                    c.drawRoundRect(new RectF(bx, by, bx + bw, by + bh), size * 0.22f, size * 0.22f, bgp);
                }
                if (covShadow > 0) {
                    Paint sp = new Paint(tp); sp.setColor(Color.argb(170, 0, 0, 0));
                    sp.setShadowLayer(Math.max(2, size * 0.08f), 0, Math.max(2, size * 0.055f), Color.argb(170, 0, 0, 0));
                    float yy = y + size * 0.055f;
                    // The shadow copy is drawn slightly right of and below the main text and
                    // before it, so the text covers it.
                    for (String ln : lines) { c.drawText(ln, OUT_W / 2f + size * 0.055f, yy, sp); yy += lineH; }
                }
                Paint str = new Paint(tp), fill = new Paint(tp);
                fill.setStyle(Paint.Style.FILL); fill.setColor(covColor);
                // The stroke width is doubled because a stroke is centred on the glyph outline;
                // the fill drawn afterwards hides the inner half.
                if (covStroke > 0) { str.setStyle(Paint.Style.STROKE); str.setStrokeWidth(covStroke * 2f); str.setColor(covStrokeColor); }
                for (String ln : lines) {
                    if (covStroke > 0) c.drawText(ln, OUT_W / 2f, y, str);
                    c.drawText(ln, OUT_W / 2f, y, fill);
                    y += lineH;
                }
            } catch (Exception e) {
                Log.w(TAG, "画封面失败（跳过这一层）", e);
            }
        }

        /** 按阴影 → 描边 → 填充的顺序画一行文字 */
        private void drawStyled(Canvas c, Paint tp, String text, float x, float y, float size, int color, int strokeColor, int strokeWidth, int shadow) {
            // Works on copies of the paint, so the caller's paint is left unchanged between lines.
            Paint p = new Paint(tp); p.setTextSize(size);
            if (shadow > 0) {
                Paint s = new Paint(p); s.setColor(Color.argb(170, 0, 0, 0));
                s.setShadowLayer(Math.max(2, size * 0.08f), 0, Math.max(2, size * 0.05f), s.getColor());
                c.drawText(text, x + size * 0.05f, y + size * 0.05f, s);
            }
            if (strokeWidth > 0) {
                Paint s = new Paint(p); s.setStyle(Paint.Style.STROKE); s.setStrokeWidth(strokeWidth * 2f);
                s.setColor(strokeColor); c.drawText(text, x, y, s);
            }
            Paint f = new Paint(p); f.setStyle(Paint.Style.FILL); f.setColor(color);
            c.drawText(text, x, y, f);
        }

        private void drawTextBg(Canvas c, Paint tp, String text, float x, float y, float size, int bgColor, float bgAlpha, float bgRadius) {
            try {
                // Width is the text width plus about 60 px of padding, capped at 98% of the
                // canvas; the height is 1.6 times the size plus about 32 px.
                float w = Math.min(tp.measureText(text) + OUT_W * 0.056f, OUT_W * 0.98f);
                float h = size * 1.6f + OUT_W * 0.03f;
                float rRaw = bgRadius;
                // The radius is clamped to 0..240 before scaling; radii of 0.5 px or less draw a
                // plain rectangle.
                if (rRaw < 0) rRaw = 0; else if (rRaw > 240) rRaw = 240;
                float r = rRaw * (OUT_W / 1080f);
                Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
                bp.setColor(alpha(bgColor, bgAlpha));
                // The box is centred on (x, y), which drawBanner also uses as the text's visual
                // centre.
                float l = x - w / 2f, t = y - h / 2f;
                if (r > 0.5f) c.drawRoundRect(l, t, l + w, t + h, r, r, bp);
                else c.drawRect(l, t, l + w, t + h, bp);
            } catch (Exception ignored) {}
        }

        private void drawBanner(Canvas c) {
            try {
                if (banner == null) return;
                String main = banner.optString("main", "");
                String sub = banner.optString("sub", "");
                if (main.length() == 0 && sub.length() == 0) return;
                // Sizes scale with the canvas width, with floors of 24 px for the main line and 18
                // px for the sub line.
                float mainSz = Math.max(24, banMainSize * OUT_W / 1080f);
                float subSz = Math.max(18, banSubSize * OUT_W / 1080f);
                Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
                tp.setTextAlign(Paint.Align.CENTER);
                // Positions are fractions of the canvas, e.g. the default main y of 0.19 puts its
                // centre at 364.8 px.
                float mX = banMainX * OUT_W, mY = banMainY * OUT_H;
                float sX = banSubX * OUT_W, sY = banSubY * OUT_H;
                if (main.length() > 0) {
                    tp.setTypeface(banMainTf != null ? banMainTf : Typeface.DEFAULT_BOLD);
                    tp.setTextSize(mainSz);
                    Paint.FontMetrics fm = tp.getFontMetrics();
                    if (banMainBgOn) drawTextBg(c, tp, main, mX, mY, mainSz, banMainBgColor, banMainBgAlpha, banMainBgRadius);
                    // Ascent is negative and descent positive, so subtracting their mean moves the
                    // baseline until the glyphs' visual centre sits on mY, matching the background
                    // box.
                    drawStyled(c, tp, main, mX, mY - (fm.ascent + fm.descent) / 2f, mainSz, banMainColor, banMainStrokeColor, banMainStroke, banMainShadow);
                }
                if (sub.length() > 0) {
                    tp.setTypeface(banSubTf != null ? banSubTf : Typeface.DEFAULT_BOLD);
                    tp.setTextSize(subSz);
                    Paint.FontMetrics fm = tp.getFontMetrics();
                    if (banSubBgOn) drawTextBg(c, tp, sub, sX, sY, subSz, banSubBgColor, banSubBgAlpha, banSubBgRadius);
                    drawStyled(c, tp, sub, sX, sY - (fm.ascent + fm.descent) / 2f, subSz, banSubColor, banSubStrokeColor, banSubStroke, banSubShadow);
                }
            } catch (Exception e) { /* 横幅画不出来就跳过，不阻主流程 */ }
        }
        /**
         * Concatenates parts from the given index onward with nothing between them.
         */
        private static String join(String[] parts, int from) { StringBuilder s = new StringBuilder(); for (int i = from; i < parts.length; i++) s.append(parts[i]); return s.toString(); }
        /**
         * Replaces the alpha byte with the fraction times 255, clamped, e.g. 0.27 gives 68.
         */
        private static int alpha(int rgb, float al) { return (rgb & 0xFFFFFF) | (Math.max(0, Math.min(255, (int) (al * 255))) << 24); }

        private void drawCue(Canvas c, String text) {
            try {
                if (text == null || text.trim().length() == 0) return;
                // 字号取 subtitle.style.size，最小 20
                float sz = Math.max(20, subSize * OUT_W / 1080f);
                // Lines are wrapped to 980 px, leaving 50 px on each side of a centred line.
                final float safeW = 980f; // 字幕单行最大宽度
                Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
                tp.setTextAlign(Paint.Align.CENTER);
                tp.setTypeface(subTf != null ? subTf : Typeface.DEFAULT_BOLD);
                // Bold is derived from the chosen typeface so a custom font stays in use.
                if (subBold) tp.setTypeface(Typeface.create(tp.getTypeface(), Typeface.BOLD));
                tp.setTextSize(sz);
                String[] lines = wrap(text.trim(), tp, safeW);
                // 字幕无背景框，文字直铺画面；阴影保证可读
                Paint fg = new Paint(tp); fg.setStyle(Paint.Style.FILL); fg.setColor(subColor);
                if (subShadow > 0) fg.setShadowLayer(Math.max(4, sz * 0.09f), 0, Math.max(2, sz * 0.05f), Color.argb(160, 0, 0, 0));
                // x/y 为画布比例(0..1)，多行时按行距向上展开
                float x0 = subX * OUT_W;
                // Each extra line moves the first baseline up by 0.7 sizes, half the 1.4 line
                // step, so the block stays centred on subY; e.g. two lines at 70 px sit at 1679
                // and 1777 around 1728.
                float y = subY * OUT_H - (lines.length - 1) * sz * 0.70f;
                // 用 ascent/descent 让文字在 y 处竖直居中
                Paint.FontMetrics fm = tp.getFontMetrics();
                float visualCenter = (fm.ascent + fm.descent) / 2f;
                // The same ascent and descent shift as the banner puts the glyphs' visual centre
                // on y rather than their baseline.
                y -= visualCenter;
                for (String ln : lines) {
                    if (subStroke > 0) {
                        Paint st = new Paint(tp); st.setStyle(Paint.Style.STROKE);
                        st.setStrokeWidth(subStroke * 2f); st.setColor(subStrokeColor);
                        c.drawText(ln, x0, y, st);
                    }
                    c.drawText(ln, x0, y, fg);
                    y += sz * 1.4f;
                }
            } catch (Exception ignored) {}
        }
        /**
         * Greedy wrap by character: when adding a character makes the line wider than maxW, the
         * line without it is emitted and a new one starts with that character. A line always gets
         * at least one character, and an empty text gives an empty array.
         */
        private String[] wrap(String text, Paint p, float maxW) {
            List<String> out = new ArrayList<>(); StringBuilder cur = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                cur.append(text.charAt(i));
                if (p.measureText(cur.toString()) > maxW) { cur.deleteCharAt(cur.length() - 1); out.add(cur.toString()); cur = new StringBuilder(); cur.append(text.charAt(i)); }
            }
            if (cur.length() > 0) out.add(cur.toString());
            return out.toArray(new String[0]);
        }
    }

    // ---------- 滤镜 ----------
    static class Filters {
        /**
         * Only the keys listed here add a colour matrix; null and other keys return null.
         */
        static Effect forKey(String k) {
            if (k == null) return null;
            switch (k) {
                // Each output channel takes the same weighted sum of red, green and blue, which
                // turns the picture grey.
                case "bw": return matrix(new float[][]{{0.3f, 0.59f, 0.11f, 0, 0},{0.3f, 0.59f, 0.11f, 0, 0},{0.3f, 0.59f, 0.11f, 0, 0},{0, 0, 0, 1, 0}});
                case "cool": return matrix(new float[][]{{0.92f, 0, 0, 0, 0},{0, 1, 0, 0, 0},{0, 0, 1.1f, 0, 0.02f},{0, 0, 0, 1, 0}});
                case "film": return matrix(new float[][]{{1.05f, 0, 0, 0, 0.01f},{0, 0.98f, 0, 0, 0.01f},{0, 0, 0.92f, 0, 0.03f},{0, 0, 0, 1, 0}});
                case "soft": return matrix(new float[][]{{1.02f, 0, 0, 0, 0.03f},{0, 1.02f, 0, 0, 0.02f},{0, 0, 1.02f, 0, 0.03f},{0, 0, 0, 1, 0}});
                case "warm": return matrix(new float[][]{{1.1f, 0, 0, 0, 0.02f},{0, 1.02f, 0, 0, 0},{0, 0, 0.9f, 0, 0},{0, 0, 0, 1, 0}});
                case "vivid": return matrix(new float[][]{{1.25f, -0.1f, -0.05f, 0, 0},{-0.05f, 1.25f, -0.05f, 0, 0},{-0.05f, -0.1f, 1.25f, 0, 0},{0, 0, 0, 1, 0}});
                default: return null;
            }
        }
        /** 4x5 颜色矩阵转成 Media3 要的 4x4 列主序（输入 alpha 恒为 1，第 4、5 列合成偏移列） */
        private static Effect matrix(final float[][] m) {
            final float[] f = new float[16];
            // Writes column-major order, so f[col * 4 + row] holds row i and column j for the
            // three colour columns; the last column adds the alpha coefficient and the offset,
            // since input alpha is 1. Example: the cool blue row gives f[10] = 1.1 and f[14] =
            // 0.02.
            for (int i = 0; i < 4; i++) { for (int j = 0; j < 3; j++) f[j * 4 + i] = m[i][j]; f[12 + i] = m[i][3] + m[i][4]; }
            return new RgbMatrix() { @Override public float[] getMatrix(long t, boolean hdr) { return f; } };
        }
    }
}

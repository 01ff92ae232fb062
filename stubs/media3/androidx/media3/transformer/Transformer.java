// 替身：Jetpack Media3 在这里没有仓库提供，只留 RenderEngine 调用的成员（见 README）。
package androidx.media3.transformer;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.effect.BitmapOverlay;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.effect.RgbMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * 导出（这里不跑编码器）：在自己的线程上走完每条序列的每个条目，监听器回调投到建它时所在线程（或 setLooper 给的）的 looper 上，
 * start 也只能在那个线程调用。
 * 带 setRemoveAudio 的是视频条目：按 30 帧/秒调用覆盖层和调色矩阵；其余是声音条目：16 位 PCM WAV 送过各音频处理器。
 * 最后把视频条目的文件字节依次写到输出（直通，不合成也不混音）。
 */
public final class Transformer {
    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {}
        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {}
    }

    public static final class Builder {
        private final List<Listener> listeners = new ArrayList<>();
        private Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        /**
         * The context is ignored here, whereas Media3's builder keeps it for the export.
         */
        public Builder(Context context) {}
        public Builder addListener(Listener l) { listeners.add(l); return this; }
        public Builder setLooper(Looper l) { looper = l; return this; }
        public Transformer build() { return new Transformer(listeners, looper); }
    }

    private final List<Listener> listeners;
    private final Looper looper;
    private volatile boolean cancelled;
    private boolean finished;

    private Transformer(List<Listener> l, Looper lp) { listeners = l; looper = lp; }

    /**
     * Unlike Media3, nothing stops a second start while an export is still running, so each call
     * launches its own thread.
     */
    public void start(final Composition c, final String path) {
        if (Looper.myLooper() != looper) throw new IllegalStateException("Transformer 只能在它的 looper 线程上 start");
        Thread t = new Thread(new Runnable() { public void run() {
            ExportException err = null;
            try { export(c, path); }
            catch (ExportException e) { err = e; }
            catch (Exception e) { err = new ExportException(String.valueOf(e.getMessage()), "ERROR_CODE_UNSPECIFIED"); }
            if (!finish()) return; // 已取消：不再回调
            final ExportException e = err;
            new Handler(looper).post(new Runnable() { public void run() {
                for (Listener l : listeners)
                    if (e == null) l.onCompleted(c, new ExportResult()); else l.onError(c, new ExportResult(), e);
            }});
        }}, "transformer-export");
        t.setDaemon(true);
        t.start();
    }

    /** 停掉进行中的导出，之后不再回调。 */
    public synchronized void cancel() { if (!finished) cancelled = true; }

    private synchronized boolean finish() { finished = !cancelled; return finished; }

    private void export(Composition c, String path) throws Exception {
        List<File> video = new ArrayList<>();
        for (EditedMediaItemSequence s : c.sequences) for (EditedMediaItem item : s.editedMediaItems) {
            File f = new File(item.mediaItem.uri.getPath());
            if (!f.isFile()) throw new ExportException("file not found: " + f, "ERROR_CODE_IO_FILE_NOT_FOUND");
            if (item.removeAudio) { walk(item, f); video.add(f); } else pcm(item, f);
            if (cancelled) return;
        }
        FileOutputStream out = new FileOutputStream(path);
        for (File f : video) out.write(Files.readAllBytes(f.toPath()));
        out.close();
    }

    // 视频条目的时间段：裁剪段，不裁剪时取文件时长
    private void walk(EditedMediaItem item, File f) throws ExportException {
        MediaItem.ClippingConfiguration cc = item.mediaItem.clippingConfiguration;
        long span = cc != null ? cc.endPositionUs - cc.startPositionUs : durationUs(f);
        for (long t = 0; t < span && !cancelled; t += 1_000_000 / 30)
            for (Effect e : item.effects.videoEffects) {
                if (e instanceof OverlayEffect) for (BitmapOverlay o : ((OverlayEffect) e).overlays) o.getBitmap(t);
                if (e instanceof RgbMatrix && ((RgbMatrix) e).getMatrix(t, false).length != 16)
                    throw new ExportException("RGB 矩阵须是 4x4（16 个数）", "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED");
            }
    }

    private static long durationUs(File f) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(f.getAbsolutePath());
            return Long.parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
        } catch (Exception e) { return 0; } finally { try { r.release(); } catch (Exception ignored) {} }
    }

    private static void pcm(EditedMediaItem item, File f) throws Exception {
        byte[] b = Files.readAllBytes(f.toPath());
        if (b.length < 44) return;
        ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        String head = new String(b, 0, 12, StandardCharsets.US_ASCII);
        if (!head.startsWith("RIFF") || !head.endsWith("WAVE") || h.getShort(34) != 16) return;
        AudioProcessor.AudioFormat fmt = new AudioProcessor.AudioFormat(h.getInt(24), h.getShort(22), 2); // 2 = 16 位 PCM
        ByteBuffer data = ByteBuffer.wrap(b, 44, b.length - 44);
        for (AudioProcessor p : item.effects.audioProcessors) { p.configure(fmt); p.queueInput(data); data = p.getOutput(); }
    }
}

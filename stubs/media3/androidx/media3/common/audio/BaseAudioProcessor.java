// 替身：Jetpack Media3 在这里没有仓库提供，只留 RenderEngine 调用的成员（见 README）。
package androidx.media3.common.audio;

import java.nio.ByteBuffer;

public abstract class BaseAudioProcessor implements AudioProcessor {
    private ByteBuffer buffer = ByteBuffer.allocate(0), output = buffer;

    protected abstract AudioFormat onConfigure(AudioFormat inputAudioFormat);

    @Override public final AudioFormat configure(AudioFormat f) { return onConfigure(f); }

    /** 交出至少 size 字节的输出缓冲（够大就复用，清空后位置 0、limit 为容量）；写完要 flip，getOutput 原样返回它。 */
    protected final ByteBuffer replaceOutputBuffer(int size) {
        // Byte order stays big-endian here, whereas Media3 allocates a direct buffer in native
        // order.
        if (buffer.capacity() < size) buffer = ByteBuffer.allocate(size); else buffer.clear();
        output = buffer; return output;
    }

    @Override public ByteBuffer getOutput() { ByteBuffer b = output; output = ByteBuffer.allocate(0); return b; }
}

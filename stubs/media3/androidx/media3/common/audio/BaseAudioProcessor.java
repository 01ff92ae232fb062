// 替身：Jetpack Media3 在这里没有仓库提供，只留 RenderEngine 调用的成员（见 README）。
package androidx.media3.common.audio;

import java.nio.ByteBuffer;

public abstract class BaseAudioProcessor implements AudioProcessor {
    private ByteBuffer output = ByteBuffer.allocate(0);

    protected abstract AudioFormat onConfigure(AudioFormat inputAudioFormat);

    @Override public final AudioFormat configure(AudioFormat f) { return onConfigure(f); }

    /** 交出正好 size 字节的输出缓冲（位置 0），getOutput 原样返回它。 */
    protected final ByteBuffer replaceOutputBuffer(int size) { output = ByteBuffer.allocate(size); return output; }

    @Override public ByteBuffer getOutput() { ByteBuffer b = output; output = ByteBuffer.allocate(0); return b; }
}

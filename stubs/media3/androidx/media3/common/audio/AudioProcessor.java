// 替身：Jetpack Media3 在这里没有仓库提供，只留 RenderEngine 调用的成员（见 README）。
package androidx.media3.common.audio;

import java.nio.ByteBuffer;

/**
 * Media3's isActive, queueEndOfStream, flush and reset are absent.
 */
public interface AudioProcessor {
    AudioFormat configure(AudioFormat inputAudioFormat);
    void queueInput(ByteBuffer inputBuffer);
    ByteBuffer getOutput();

    final class AudioFormat {
        public final int sampleRate, channelCount, encoding;
        public AudioFormat(int sampleRate, int channelCount, int encoding) {
            this.sampleRate = sampleRate; this.channelCount = channelCount; this.encoding = encoding;
        }
    }
}

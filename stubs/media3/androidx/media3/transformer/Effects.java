// 替身：Jetpack Media3 在这里没有仓库提供，只留 RenderEngine 调用的成员（见 README）。
package androidx.media3.transformer;

import androidx.media3.common.Effect;
import androidx.media3.common.audio.AudioProcessor;

import java.util.List;

public final class Effects {
    final List<AudioProcessor> audioProcessors;
    final List<Effect> videoEffects;
    /**
     * Stores the lists as given, whereas Media3 copies them into immutable lists.
     */
    public Effects(List<AudioProcessor> audioProcessors, List<Effect> videoEffects) {
        this.audioProcessors = audioProcessors; this.videoEffects = videoEffects;
    }
}

// 替身：Jetpack Media3 在这里没有仓库提供，只留 RenderEngine 调用的成员（见 README）。
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

import java.util.Collections;

public final class EditedMediaItem {
    final MediaItem mediaItem;
    final boolean removeAudio, removeVideo;
    final Effects effects;
    /**
     * Both removeAudio and removeVideo may be true here, whereas Media3 refuses that combination.
     */
    private EditedMediaItem(Builder b) { mediaItem = b.item; removeAudio = b.noAudio; removeVideo = b.noVideo; effects = b.effects; }

    public static final class Builder {
        private final MediaItem item;
        private boolean noAudio, noVideo;
        private Effects effects = new Effects(Collections.emptyList(), Collections.emptyList());
        public Builder(MediaItem item) { this.item = item; }
        public Builder setRemoveAudio(boolean r) { noAudio = r; return this; }
        public Builder setRemoveVideo(boolean r) { noVideo = r; return this; }
        public Builder setEffects(Effects e) { effects = e; return this; }
        public EditedMediaItem build() { return new EditedMediaItem(this); }
    }
}

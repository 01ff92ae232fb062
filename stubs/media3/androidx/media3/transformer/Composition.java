// 替身：Jetpack Media3 在这里没有仓库提供，只留 RenderEngine 调用的成员（见 README）。
package androidx.media3.transformer;

import java.util.List;

public final class Composition {
    final List<EditedMediaItemSequence> sequences;
    private Composition(List<EditedMediaItemSequence> s) { sequences = s; }

    public static final class Builder {
        private final List<EditedMediaItemSequence> sequences;
        /**
         * An empty list is accepted here, whereas Media3's builder rejects it.
         */
        public Builder(List<EditedMediaItemSequence> sequences) { this.sequences = sequences; }
        public Composition build() { return new Composition(sequences); }
    }
}

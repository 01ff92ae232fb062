// 替身：Jetpack Media3 在这里没有仓库提供，只留 RenderEngine 调用的成员（见 README）。
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public final Uri uri;
    public final ClippingConfiguration clippingConfiguration; // null = 不裁剪

    private MediaItem(Uri u, ClippingConfiguration c) { uri = u; clippingConfiguration = c; }

    public static final class Builder {
        private Uri uri; private ClippingConfiguration clip;
        public Builder setUri(Uri u) { uri = u; return this; }
        public Builder setClippingConfiguration(ClippingConfiguration c) { clip = c; return this; }
        public MediaItem build() { return new MediaItem(uri, clip); }
    }

    public static final class ClippingConfiguration {
        public final long startPositionUs, endPositionUs;
        private ClippingConfiguration(long s, long e) { startPositionUs = s; endPositionUs = e; }

        public static final class Builder {
            /**
             * An unset end stays 0 here, while Media3 defaults it to the end of the source.
             */
            private long start, end;
            public Builder setStartPositionUs(long us) { start = us; return this; }
            public Builder setEndPositionUs(long us) { end = us; return this; }
            public ClippingConfiguration build() { return new ClippingConfiguration(start, end); }
        }
    }
}

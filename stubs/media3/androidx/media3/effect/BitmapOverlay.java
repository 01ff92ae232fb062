// 替身：Jetpack Media3 在这里没有仓库提供，只留 RenderEngine 调用的成员（见 README）。
package androidx.media3.effect;

import android.graphics.Bitmap;

public abstract class BitmapOverlay {
    public abstract Bitmap getBitmap(long presentationTimeUs);
}

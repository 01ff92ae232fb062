// 替身：Jetpack Media3 在这里没有仓库提供，只留 RenderEngine 调用的成员（见 README）。
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class Presentation implements Effect {
    public static final int LAYOUT_SCALE_TO_FIT = 0;
    private Presentation() {}
    /**
     * Ignores every argument, whereas Media3 keeps them to scale each frame.
     */
    public static Presentation createForWidthAndHeight(int width, int height, int layout) { return new Presentation(); }
}

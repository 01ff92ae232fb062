// 替身：Jetpack Media3 在这里没有仓库提供，只留 RenderEngine 调用的成员（见 README）。
package androidx.media3.effect;

import androidx.media3.common.Effect;

import java.util.List;

public final class OverlayEffect implements Effect {
    public final List<BitmapOverlay> overlays;
    /**
     * Takes any List of bitmap overlays, whereas Media3 takes an ImmutableList of texture
     * overlays.
     */
    public OverlayEffect(List<BitmapOverlay> overlays) { this.overlays = overlays; }
}

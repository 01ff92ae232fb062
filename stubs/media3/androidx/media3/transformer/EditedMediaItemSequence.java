// 替身：Jetpack Media3 在这里没有仓库提供，只留 RenderEngine 调用的成员（见 README）。
package androidx.media3.transformer;

import java.util.List;

public final class EditedMediaItemSequence {
    final List<EditedMediaItem> editedMediaItems;
    public EditedMediaItemSequence(List<EditedMediaItem> items) { editedMediaItems = items; }
}

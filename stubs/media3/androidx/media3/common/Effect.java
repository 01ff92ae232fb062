// 替身：Jetpack Media3 在这里没有仓库提供，只留 RenderEngine 调用的成员（见 README）。
package androidx.media3.common;

/** 视频效果的标记接口。 */
public interface Effect {}

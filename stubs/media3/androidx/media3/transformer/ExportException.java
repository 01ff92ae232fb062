// 替身：Jetpack Media3 在这里没有仓库提供，只留 RenderEngine 调用的成员（见 README）。
package androidx.media3.transformer;

public final class ExportException extends Exception {
    private final String codeName;
    ExportException(String message, String codeName) { super(message); this.codeName = codeName; }
    /**
     * Holds only a code name, whereas Media3 also exposes an int errorCode.
     */
    public String getErrorCodeName() { return codeName; }
}

/*
 * Immutable holder for one JavaScript prompt: a title, description, cancel flag, timestamp and
 * request code, plus the WebView's JsPromptResult used to answer the page.
 */
package app.dialog;

import android.webkit.JsPromptResult;

import kotlin.jvm.internal.Intrinsics;

public final class PromptData {
    public final boolean cancelable;
    public final String title;
    public final String description;
    public final long timestamp;
    public final int requestCode;
    public final JsPromptResult jsResult;

    /**
     * Title and description must be non-null or the Kotlin checks throw; jsResult is not checked
     * and may be null.
     */
    public PromptData(boolean cancelable, String title, String description, long timestamp, int requestCode, JsPromptResult jsResult) {
        Intrinsics.checkParameterIsNotNull(title, "title");
        Intrinsics.checkParameterIsNotNull(description, "description");
        this.cancelable = cancelable;
        this.title = title;
        this.description = description;
        this.timestamp = timestamp;
        this.requestCode = requestCode;
        this.jsResult = jsResult;
    }
}

/*
 * Runnable that calls the page's getAppVersionResultHandler with a fixed JSON version and platform
 * string, skipping the call when the activity's web fragment has no WebView.
 */
package app.webhost;

import android.webkit.WebView;

import com.ixdetix.incubator.skeleton.web.WebHostActivity;

// passes the app version to the page's result handler
public final class AppVersionNotifier implements Runnable {
    public final WebHostActivity activity;

    @Override
    public final void run() {
        WebView webView = this.activity.webFragment.webView;
        if (webView != null) {
            webView.evaluateJavascript("getAppVersionResultHandler('{\"version\":\"1.4.1\",\"platform\":\"android\"}')", null);
        }
    }

    public AppVersionNotifier(WebHostActivity activity) {
        this.activity = activity;
    }
}

/*
 * Runs one JavaScript snippet in the host fragment's WebView when posted, and does nothing if that
 * view has already been destroyed and its field nulled.
 */
package app.webhost;

import android.webkit.WebView;

public final class ScriptRunnable implements Runnable {
   public final WebHostFragment host;
   public final String script;

   @Override
   public final void run() {
      WebView webView = this.host.webView;
      if (webView != null) {
         webView.evaluateJavascript(this.script, null);
      }

   }

   public ScriptRunnable(WebHostFragment host, String script) {
      this.host = host;
      this.script = script;
   }
}

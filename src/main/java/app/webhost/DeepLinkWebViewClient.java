/*
 * Holds a deep-link URL until a page other than the portal login page finishes loading, then opens
 * it once. The URL must be HTTPS on the portal host. WebHostFragment.loadWebPage writes
 * pendingUrl, and onPageFinished reads it and clears it. Navigation itself is never intercepted.
 */
package app.webhost;

import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import java.net.URI;
import java.net.URISyntaxException;

public final class DeepLinkWebViewClient extends WebViewClient {
   /**
    * Null means nothing is waiting; an empty string is cleared without loading anything.
    */
   @Nullable
   public String pendingUrl;

   /**
    * The host argument is not kept.
    */
   public DeepLinkWebViewClient(WebHostFragment host) {}

   @Override
   public boolean shouldOverrideUrlLoading(@Nullable WebView view, @Nullable WebResourceRequest request) {
      // Returning false lets the WebView load every navigation itself.
      return false;
   }

   @Override
   public void onLoadResource(@Nullable WebView view, @Nullable String url) {
      super.onLoadResource(view, url);

      Log.d("[webviewclient][onLoadResource]", String.valueOf(url));

   }


   @Override
   public void onPageFinished(@Nullable WebView view, @Nullable String url) {
      super.onPageFinished(view, url);
      Log.d("[webviewclient][onPageFinished]", String.valueOf(url));
      // Finishing exactly the login URL does not consume the deep link, so it waits for the next
      // page to finish. A null url becomes "null" and never matches.
      if (!String.valueOf(url).equals("https://portal.demo-vendor.example:443/staff/connectOtherSys/login")) {
         if (pendingUrl != null) {
            Log.d("[webviewclient][onPageFinished]", "Page loaded");
            // Load the deep link URL that was waiting for the page to finish
            String pending = pendingUrl;
            // Clear the reference to avoid loading it again
            pendingUrl = null;
            // pendingUrl is already null at this point, so a rejected or empty target is dropped
            // rather than retried.
            if (!pending.equals("") && view != null && isPortalUrl(pending)) {
               view.loadUrl(pending);
            }
         }
      }
   }

   static boolean isPortalUrl(String url) {
      try {
         URI uri = new URI(url);
         int port = uri.getPort();
         return "https".equalsIgnoreCase(uri.getScheme())
                 && "portal.demo-vendor.example".equalsIgnoreCase(uri.getHost())
                 && (port == -1 || port == 443);
      } catch (URISyntaxException e) {
         return false;
      }
   }
}

/*
 * Delivers decoded QR-login data to the hosted page when posted to the UI thread. It builds a JSON
 * object from the model's user id, expiry and JWT and passes it to the page's getNativeDecodedInfo
 * function. It then reloads the portal when a JWT is present, so the new credentials go out as
 * request headers.
 */
package app.webhost;

import android.webkit.WebView;

import com.ixdetix.incubator.skeleton.qrcode.QRCodeModel;

import org.json.JSONException;
import org.json.JSONObject;

public final class DecodedInfoRunnable implements Runnable {
    public final QRCodeModel model;
    public final WebHostFragment fragment;

    public DecodedInfoRunnable(QRCodeModel model, WebHostFragment fragment) {
        this.model = model;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        try {
            // isQRLogin is added as the string "true", not a boolean, so the page receives
            // "isQRLogin":"true".
            String json = new JSONObject().put("userId", this.model.getUserId())
                    .put("expired", this.model.getExpired())
                    .put("jwt", this.model.getJwt())
                    .put("isQRLogin", "true").toString();
            // Escaping lets the JSON sit inside a single-quoted JavaScript literal; a quote in the
            // user id, for example, arrives as \'.
            String script = "getNativeDecodedInfo('" + WebHostFragment.escapeForJsString(json) + "')";
            WebView webView = this.fragment.webView;
            if (webView != null) {
                webView.evaluateJavascript(script, null);
            }

            CharSequence jwt = this.model.getJwt();
            // A null or empty JWT skips the reload; loadWebPage reads the static jwt, which
            // applyQrCodeModel sets from this same model before posting this runnable.
            if (jwt != null && jwt.length() != 0) {
                this.fragment.loadWebPage();
            }
        } catch (JSONException e) {
            // run() cannot declare JSONException, so it is rethrown unwrapped; the throw keyword
            // only ends this path, because sneakyThrow never returns normally.
            throw sneakyThrow(e);
        }

    }

    // 讓受檢例外原樣拋出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

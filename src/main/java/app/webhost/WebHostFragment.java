/*
 * Shows the portal in a WebView and passes the login state to it. The static userId, jwt,
 * expiredAt and isQrLogin fields go out as request headers from loadWebPage. applyQrCodeModel
 * updates them from a QR code, and onActivityCreated restores them from the saved bundle.
 * onCreateView finds the WebView, onViewCreated configures it, attaches the bridge and clients and
 * loads the page, and onDestroyView destroys it and nulls the field. A deep link is handed to
 * DeepLinkWebViewClient to open after the login page, and file-chooser results, biometric prompts
 * and orientation changes are also handled here.
 */
package app.webhost;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.biometric.AuthCallback;
import app.biometric.BiometricResultHandler;
import app.security.SecureKit;

import com.ixdetix.incubator.skeleton.qrcode.QRCodeModel;
import com.htcangelfund.hconnect.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public final class WebHostFragment extends Fragment {
    /**
     * Null before onCreateView and after onDestroyView; every method and runnable here checks it
     * before use.
     */
    public WebView webView;
    /**
     * Created once and kept across view recreation; onActivityResult completes the page's file
     * request through its fileChooserCallback.
     */
    public HostChromeClient chromeClient;
    /**
     * Also created once and kept, so a pendingUrl set by loadWebPage survives a recreated view.
     */
    public DeepLinkWebViewClient webViewClient;
    public long lastLoadTime = 0;

    // 記錄原始深層連結網址
    public String deepLinkUrl;

    /**
     * QRCODE 帶參數是為登入
     */
    public static boolean isQrLogin = false;
    /**
     * 使用者ID
     */
    public static String userId = "";
    /**
     * JWT
     */
    public static String jwt = "";
    /**
     * 過期時間
     */
    public static String expiredAt = "";

    public WebHostFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_web_host, container, false);
        webView = view.findViewById(R.id.web_view_host);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The chrome client is detached and a blank page loaded before destroy(). Nulling the
        // field makes late callers such as ScriptRunnable skip the view.
        if (webView != null) {
            webView.setWebChromeClient(null);
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onActivityCreated; isQrLogin is not saved, so it keeps its
        // current static value.
        outState.putString("userId", userId);
        outState.putString("expired", expiredAt);
        outState.putString("jwt", jwt);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Activity activity = getActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                // Hardware acceleration is turned on for the whole activity window, not only this
                // WebView.
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                );
            }
        }
        if (webView != null) {
            // An invisible WebView returns before setup and before loadWebPage, so nothing is
            // loaded; a null webView still reaches loadWebPage, which then returns at its own
            // check.
            if (webView.getVisibility() != View.VISIBLE) {
                return;
            }
            // Page scripts reach the bridge as window.native; an interface added here is visible
            // after the next page load, which loadWebPage starts below.
            webView.addJavascriptInterface(new JsBridge(this), "native");
            WebSettings settings = webView.getSettings();
            // LOAD_NO_CACHE sends every load to the network, so headers and content are never
            // served from cache.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setJavaScriptEnabled(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setSupportZoom(true);
            settings.setDisplayZoomControls(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowContentAccess(true);
            // File access is on, but the two lines after it stop file: pages from reading other
            // files or other origins.
            settings.setAllowFileAccess(true);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setLoadsImagesAutomatically(true);

            // Reusing the existing clients keeps a waiting deep link and file-chooser callback
            // when the view is recreated.
            HostChromeClient chromeClient = this.chromeClient;
            if (chromeClient == null) {
                chromeClient = new HostChromeClient(this);
                this.chromeClient = chromeClient;
            }
            webView.setWebChromeClient(chromeClient);

            DeepLinkWebViewClient webViewClient = this.webViewClient;
            if (webViewClient == null) {
                webViewClient = new DeepLinkWebViewClient(this);
                this.webViewClient = webViewClient;
            }
            webView.setWebViewClient(webViewClient);
        }

        Log.d("[deeplink]", "(WebHostFragment.onViewCreated)Loading origin Url");

        loadWebPage();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Each value is restored only if its key is present; missing keys leave the static
            // fields as they are.
            String userId = savedInstanceState.getString("userId");
            if (userId != null) {
                WebHostFragment.userId = userId;
            }
            String expiredAt = savedInstanceState.getString("expired");
            if (expiredAt != null) {
                WebHostFragment.expiredAt = expiredAt;
            }
            String jwt = savedInstanceState.getString("jwt");
            if (jwt != null) {
                WebHostFragment.jwt = jwt;
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape swaps the not-fullscreen flag for fullscreen, portrait swaps it back, and
        // other orientation values change nothing.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: {
                Activity activity = getActivity();
                Window window = activity != null ? activity.getWindow() : null;
                if (window != null) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                break;
            }
            case Configuration.ORIENTATION_PORTRAIT: {
                Activity activity = getActivity();
                Window window = activity != null ? activity.getWindow() : null;
                if (window != null) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 設定 QR code 資料
     */
    public final void applyQrCodeModel(@NonNull QRCodeModel qrCodeModel) throws Exception {
        // The user id and refreshed token change only for a non-blank user id. Expiry, jwt and
        // isQrLogin are always set, with null becoming "".
        if (qrCodeModel.getUserId() != null && !isBlank(qrCodeModel.getUserId())) {
            userId = qrCodeModel.getUserId();
            String refreshedToken = qrCodeModel.getRefreshedToken();
            if (refreshedToken != null) {
                // The token is handed to SecureKit under the key "refreshedToken"; a null token
                // leaves whatever is stored.
                SecureKit.Companion.encryptAndStore("refreshedToken", refreshedToken);
            }
        }
        String expired = qrCodeModel.getExpired();
        if (expired == null) {
            expired = "";
        }
        expiredAt = expired;
        jwt = qrCodeModel.getJwt() == null ? "" : qrCodeModel.getJwt();
        isQrLogin = true;
        Activity activity = getActivity();
        if (activity != null) {
            // The statics are set first, so the loadWebPage call inside DecodedInfoRunnable sends
            // the new jwt. If this is already the UI thread, runOnUiThread runs it at once.
            activity.runOnUiThread(new DecodedInfoRunnable(qrCodeModel, this));
        }

    }

    /**
     * 通知本地端重新驗證 token 失敗 (對 webview 發出)
     */
    public final void notifyReAuthFailed(@NonNull String message) {
        // quote() turns the message into a valid JSON string, and the whole JSON is then escaped
        // again. The message it's yields reAuthTokenResultHandler('{"success":false,
        // "message":"it\'s"}').
        String json = "{\"success\":false, \"message\":" + JSONObject.quote(message) + "}";
        String value = "reAuthTokenResultHandler('" + escapeForJsString(json) + "')";
        if (webView != null) {
            webView.evaluateJavascript(value, null);
        }
    }

    /**
     * 切換螢幕方向
     */
    public final void toggleOrientation() {
        // Any orientation other than portrait, including undefined, requests portrait, so repeated
        // calls alternate between the two.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only request 122 with RESULT_OK and a data URI delivers that single Uri. Every other
        // case, including cancel, answers the chooser with null. Clearing the callback in both
        // branches means it is answered at most once.
        if (requestCode == 122 && resultCode == Activity.RESULT_OK && (data != null ? data.getData() : null) != null) {
            Uri[] uris = new Uri[1];
            uris[0] = data.getData();
            if (chromeClient != null) {
                ValueCallback<Uri[]> callback = chromeClient.fileChooserCallback;
                if (callback != null) {
                    callback.onReceiveValue(uris);
                }
                chromeClient.fileChooserCallback = null;
            }
        } else if (chromeClient != null) {
            ValueCallback<Uri[]> callback = chromeClient.fileChooserCallback;
            if (callback != null) {
                callback.onReceiveValue(null);
            }
            chromeClient.fileChooserCallback = null;
        }
    }

    /**
     * 呼叫系統的生物辨識判斷 (呼叫原生生物辨識驗證)
     */
    public final void authenticate(@NonNull AuthCallback authCallback) {
        // Only strong biometrics are allowed, which is why the builder needs the negative button
        // text.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric Authenticate")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setNegativeButtonText("Cancel")
                .build();
        // Results arrive on the main thread; BiometricResultHandler receives both the caller's
        // callback and this fragment.
        Executor executor = ContextCompat.getMainExecutor(getContext());
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, new BiometricResultHandler(authCallback, this));
        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * 判斷是否可以使用生物辨識
     *
     * @return true for 可使用強式生物辨識或尚未登錄生物資料 ; false for 其餘情況
     */
    public final boolean canAuthenticateWithBiometric() {
        Context context = requireContext();
        int result = BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        // Other results, such as no hardware or hardware unavailable, return false. requireContext
        // throws if the fragment is not attached.
        return result == BiometricManager.BIOMETRIC_SUCCESS || result == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
    }

    /**
     * 傳遞相關資料給 webview & 依據 deeplink 網址變數判斷生否載入深層連結網址
     */
    public final void loadWebPage() {
        WebView webview = webView;
        // Returns without loading when the view is missing, so a deep link stays in deepLinkUrl
        // for a later call.
        if (webview == null) return;

        // 讀驗證資料
        Map<String, String> headers = new HashMap<>();

        headers.put("userId", userId);
        // MaskID falls back to a fixed value only when userId is blank; the userId header itself
        // is still sent, even when empty.
        headers.put("MaskID", isBlank(userId) ? "123456" : userId);
        headers.put("expired", expiredAt);
        headers.put("jwt", jwt);
        headers.put("token", "00112233");

        boolean isExistSystem = canAuthenticateWithBiometric();
        boolean isEnabledBiometric = SecureKit.Companion.getDefaultBoolean("isEnabledBiometric", false);
        // Example: usable or unenrolled strong biometrics with the flag off gives "false". Any
        // other biometric state gives "true" whatever the flag.
        headers.put("existBioinformation", String.valueOf(!isExistSystem || isEnabledBiometric));
        headers.put("isQRLogin", String.valueOf(isQrLogin));

        // 首次載入原始網址（起始頁）
        String firstUrl = "https://portal.demo-vendor.example:443/staff/connectOtherSys/login";

        Log.d("[deeplink]", "(WebHostFragment)Loading origin Url");

        // 若有 jwt 且有深層連結網址：先載入原始網址，待載入完成後再載入深層連結網址
        if (jwt.length() != 0) {
            String deeplinkUrlString = this.deepLinkUrl;
            if (deeplinkUrlString != null) {
                // The login URL loads first. Setting pendingUrl just after loadUrl still comes
                // before onPageFinished, because the callers shown run on the UI thread, where
                // that callback is delivered later.
                webview.loadUrl(firstUrl, headers);
                //記錄深層連接網址
                Log.d("[deeplink]", "(WebHostFragment)Loading deepLinkUrlString" + deeplinkUrlString);
                DeepLinkWebViewClient client = this.webViewClient;
                if (client != null) {
                    client.pendingUrl = deeplinkUrlString;
                }
                // Cleared even when no client exists, so the deep link is used at most once.
                this.deepLinkUrl = null;
                return;
            }
        }
        Log.d("[deeplink]", "(WebHostFragment)Loading origin Url");
        webview.loadUrl(firstUrl, headers);
    }

    /**
     * 判斷字串是否為空或只含空白字元
     */
    private static boolean isBlank(CharSequence text) {
        // Empty text is blank. Checking isSpaceChar as well makes a no-break space count as blank,
        // though isWhitespace rejects it. Null input throws, which is why applyQrCodeModel checks
        // for null first.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 跳脫字串，使其可安全放入 JavaScript 單引號字串中
     */
    static String escapeForJsString(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Backslash, single quote, CR, LF, U+2028 and U+2029 cannot appear raw in a
            // single-quoted JavaScript literal. Double quotes pass unchanged, so a'b\c becomes
            // a\'b\\c.
            switch (c) {
                case '\\':
                    builder.append("\\\\");
                    break;
                case '\'':
                    builder.append("\\'");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\u2028':
                    builder.append("\\u2028");
                    break;
                case '\u2029':
                    builder.append("\\u2029");
                    break;
                default:
                    builder.append(c);
                    break;
            }
        }
        return builder.toString();
    }
}

/*
 * Acts as the WebView's chrome client for a host fragment. It answers JavaScript prompt() calls as
 * a command channel, grants page permission requests only to portal origins, swaps the fragment's
 * view for full-screen custom views, and opens a picker for file inputs. Prompts are matched by
 * prefix or exact text. Each handled branch returns true, and unmatched ones fall through to the
 * default handling. onShowCustomView and onHideCustomView share the container and custom view
 * fields. fileChooserCallback keeps the page's callback after the picker starts.
 */
package app.webhost

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.JsPromptResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE
import androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
import androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS
import androidx.lifecycle.lifecycleScope
import app.dialog.PromptData
import app.security.SecureKit
import com.ixdetix.incubator.skeleton.web.WebHostActivity
import kotlinx.coroutines.launch

class HostChromeClient(
    val webFragment: WebHostFragment?
) : WebChromeClient() {

    /**
     * Holds the parent of the fragment's view while a custom view is shown, and null otherwise.
     */
    var customViewContainer: ViewGroup? = null
    var customView: View? = null
    @JvmField
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Reverses onShowCustomView by removing the custom view and putting the fragment's view back.
     * It then clears the container, so a repeated call leaves the layout alone. Orientation is
     * toggled even when no custom view was showing.
     */
    override fun onHideCustomView() {
        webFragment?.toggleOrientation()
        customViewContainer?.let {
            customView?.let { it1 -> it.removeView(it1) }
            customView = null
            webFragment?.view?.let { it2 -> it.addView(it2) }
        }
        customViewContainer = null
    }

    override fun onJsPrompt(
        view: WebView?,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult?
    ): Boolean {
        // Without a message there is no command to match, so the default handling decides.
        if (message == null) {
            return super.onJsPrompt(view, url, message, defaultValue, result)
        }
        when {
            (message.startsWith("loadFromDevice:")) -> {
                // Everything after the first colon is the key, so "loadFromDevice:token" reads key
                // "token".
                val key = message.substring(message.indexOf(':') + 1)
                // the app's stores answer the portal's own pages only; others get "null"
                result?.confirm(if (DeepLinkWebViewClient.isPortalUrl(url.toString())) SecureKit.getDefaultString(key, "null") else "null")
                return true
            }

            (message.startsWith("loadFromDeviceSecure:")) -> {
                val key = message.substring(message.indexOf(':') + 1)
                // The value stays "null" when the page is not a portal page or decryption throws,
                // so the page always gets an answer.
                var value = "null"
                try {
                    if (DeepLinkWebViewClient.isPortalUrl(url.toString())) value = SecureKit.decrypt(key)
                } catch (e: Exception) {
                }
                result?.confirm(value)
                return true
            }

            (message.startsWith("getQRCodeResult:")) -> {
                // The substring checks run in order, so a message containing both "userId" and
                // "jwt" gets the user id. A message naming none of them falls through to the
                // default handling below.
                if (message.contains("userId")) {
                    result?.confirm(WebHostFragment.userId)
                    return true
                } else if (message.contains("expired")) {
                    result?.confirm(WebHostFragment.expiredAt)
                    return true
                } else if (message.contains("jwt")) {
                    result?.confirm(WebHostFragment.jwt)
                    return true
                }
            }

            (message.startsWith("apple:login:token")) -> {
                // The prefix is removed case-insensitively, the separator after it is dropped, and
                // the rest is split on colons. For example, "apple:login:token:abc:def" becomes
                // ":abc:def", then "abc:def", then ["abc", "def"].
                val values = message.replace("apple:login:token", "", true).drop(1).split(":")
                // the values carry the login credentials, so only their count is logged
                Log.d(
                    "[prompt:apple:login:token]",
                    "values: ${values.size}"
                )
                // The login coroutine takes the first two values and runs in the fragment's
                // lifecycle scope, so it is cancelled when that lifecycle ends. The prompt is
                // confirmed at once without waiting for it.
                if (values.size >= 2) {
                    webFragment?.let {
                        it.lifecycleScope.launch(
                            block = HcAppLoginCoroutine(it, values[0], values[1])
                        )
                    }
                }
                result?.confirm()
                return true
            }

            (message == "removeAllDataFromDeviceResult:result") -> {
                try {
                    val context = SecureKit.getInstance().context
                    // Clears the default shared preferences and the secure store, then empties the
                    // jwt. Any exception along the way is reported to the page as "false".
                    PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply()
                    SecureKit.clearAll()
                    WebHostFragment.jwt = ""
                    result?.confirm("true")
                } catch (e: Exception) {
                    result?.confirm("false")
                }
                return true
            }

            (message == "getEnableBiometricResult:isEnabledBiometric") -> {
                // Gives true only when the device can authenticate and the stored flag has been
                // turned on.
                result?.confirm(
                    (webFragment!!.canAuthenticateWithBiometric() && SecureKit.getDefaultBoolean(
                        "isEnabledBiometric",
                        false
                    )).toString()
                )
                return true
            }

            (message == "disableBiometricResult:isDisabledBiometric") -> {
                SecureKit.putDefaultBoolean("isEnabledBiometric", false)
                result?.confirm("true")
                return true
            }

            (message == "getBiometricTypeResult:biometricType") -> {
                val biometricType =
                    if (webFragment!!.canAuthenticateWithBiometric()) "touchId" else "null"
                val biometricManager = BiometricManager.from(webFragment.requireContext())
                val canAuthenticate = biometricManager.canAuthenticate(BIOMETRIC_STRONG)
                // Maps the strong-biometric status to an error string. Any other status, including
                // success, gives an empty one, so a capable device answers
                // {"biometrictype":"touchId", "error":""}.
                val biometricError =
                    if (canAuthenticate == BIOMETRIC_ERROR_HW_UNAVAILABLE) "NotAvailalbe" else if (canAuthenticate == BIOMETRIC_ERROR_NONE_ENROLLED) "NotEnrolled" else ""
                val jsonString =
                    "{\"biometrictype\":\"$biometricType\", \"error\":\"$biometricError\"}"
                result?.confirm(jsonString)
                return true
            }

            (message == "enableBiometricResult:isEnabled") -> {
                val biometricManager = BiometricManager.from(webFragment!!.requireContext())
                val canAuthenticate = biometricManager.canAuthenticate(BIOMETRIC_STRONG)
                // The real outcome arrives asynchronously. The prompt is confirmed with "true" at
                // once. Later, the authenticate callback passes true or false to
                // enableBiometricResultHandler on the page, switching to the UI thread because
                // WebView must be used there.
                if (canAuthenticate == BIOMETRIC_SUCCESS) {
                    webFragment.authenticate {
                        if (it) {
                            SecureKit.putDefaultBoolean("isEnabledBiometric", true)
                        }
                        webFragment.activity?.runOnUiThread {
                            webFragment.webView?.evaluateJavascript(
                                "enableBiometricResultHandler(${it})",
                                null
                            )
                        }
                    }
                } else if (canAuthenticate == BIOMETRIC_ERROR_NONE_ENROLLED) {
                    // With nothing enrolled, the user is sent to enrollment. The fingerprint
                    // screen is the fallback when the biometric one cannot be started.
                    webFragment.activity?.runOnUiThread {
                        try {
                            webFragment.startActivity(Intent(Settings.ACTION_BIOMETRIC_ENROLL))
                        } catch (e: Exception) {
                            webFragment.startActivity(Intent(Settings.ACTION_FINGERPRINT_ENROLL))
                        }
                    }
                }
                result?.confirm("true")
                return true
            }

            message.startsWith("addCalendarEvent") -> {
                val fragmentActivity = webFragment?.activity
                if (fragmentActivity != null && fragmentActivity is WebHostActivity) {
                    // Fields are separated by "||". The second and third parts go into PromptData,
                    // and the fourth is parsed as a Long, as in "addCalendarEvent||A||B||42".
                    val messageParts = message.split("||")
                    val activity = fragmentActivity
                    // The JsPromptResult is not confirmed here. It travels inside the pending
                    // event stored on the activity, and the calendar read and write permissions
                    // are then requested with ManageCalendarEventAction.
                    activity.pendingCalendarEvent = PromptData(
                        true,
                        messageParts[1],
                        messageParts[2],
                        messageParts[3].toLong(),
                        0,
                        result
                    )
                    activity.ensurePermissions(
                        arrayOf(
                            Manifest.permission.READ_CALENDAR,
                            Manifest.permission.WRITE_CALENDAR
                        ),
                        ManageCalendarEventAction(activity)
                    )
                }
                return true
            }
        }
        // Reached by unmatched messages and by getQRCodeResult prompts that name no known field.
        return super.onJsPrompt(view, url, message, defaultValue, result)
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        // only the portal's own pages get the resources they ask for
        if (DeepLinkWebViewClient.isPortalUrl(request?.origin.toString())) {
            request?.grant(request.resources)
        } else {
            request?.deny()
        }
    }

    /**
     * Takes the fragment's view out of its parent and puts the full-screen view in its place. The
     * parent is remembered so onHideCustomView can restore the layout. Nothing is swapped when the
     * fragment has no view, though orientation is still toggled.
     */
    override fun onShowCustomView(view: View, callback: CustomViewCallback?) {
        webFragment?.toggleOrientation()
        val preFragmentView = webFragment?.view
        preFragmentView?.let {
            customViewContainer = it.parent as ViewGroup
            customViewContainer?.removeView(it)
            customViewContainer?.addView(view)
            customView = view
        }
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // The callback is kept so the chosen files can be handed back to the page after the
        // picker. Returning true tells WebView the app will invoke it.
        fileChooserCallback = filePathCallback
        webFragment?.let {
            val intent = Intent(Intent.ACTION_PICK).apply {
                type = "image/*;video/*"
            }
            // request code of the file picker
            it.startActivityForResult(intent, 122)
        }
        return true
    }

}

/*
 * The methods marked @JavascriptInterface are the ones the page can call. onHost drops the call
 * when the fragment is not attached to a WebHostActivity; otherwise it posts the work to that
 * activity's UI thread. Both scan calls record a pendingAction code before asking for the camera:
 * 0 to sign in and 1 to add.
 */
package app.webhost

import android.Manifest
import android.webkit.JavascriptInterface
import androidx.lifecycle.lifecycleScope
import com.ixdetix.incubator.skeleton.web.WebHostActivity
import kotlinx.coroutines.launch

/**
 * The object the page reaches as window.native. Each call arrives on a WebView thread and runs
 * its work on the UI thread.
 */
class JsBridge(private val fragment: WebHostFragment) {

    private fun onHost(work: WebHostActivity.() -> Unit) {
        // fragment.activity is null before attach and after detach; the safe cast also returns
        // when the activity is of another type.
        val activity = fragment.activity as? WebHostActivity ?: return
        activity.runOnUiThread { activity.work() }
    }

    // scans a QR code to sign in with
    @JavascriptInterface
    fun scanQRCode() = onHost {
        pendingAction = 0
        ensurePermissions(arrayOf(Manifest.permission.CAMERA), ScanQrCodeAction(this))
    }

    // scans a QR code whose text goes back to the page
    @JavascriptInterface
    fun addQRCode() = onHost {
        pendingAction = 1
        ensurePermissions(arrayOf(Manifest.permission.CAMERA), AddQrCodeAction(this))
    }

    @JavascriptInterface
    fun reAuthToken() = onHost {
        // lifecycleScope ties the refresh to the fragment, so it is cancelled when the fragment is
        // destroyed.
        fragment.lifecycleScope.launch { fragment.reAuthTokenSuccess() }
    }

    @JavascriptInterface
    fun getAppVersion() = onHost {
        AppVersionNotifier(this).run()
    }
}

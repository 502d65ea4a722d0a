/*
 * A no-argument callback that JsBridge.addQRCode hands to ensurePermissions together with the
 * camera permission; invoking it starts the activity's scanner.
 */
package app.webhost

import com.ixdetix.incubator.skeleton.web.WebHostActivity

/**
 * Has the same effect as ScanQrCodeAction: it launches the scanner, here for a code whose text
 * goes back to the page.
 */
class AddQrCodeAction(private val activity: WebHostActivity) : () -> Unit {
    override fun invoke() {
        activity.launchScanner()
    }
}

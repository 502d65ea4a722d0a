/*
 * A no-argument callback that JsBridge.scanQRCode hands to ensurePermissions with the camera
 * permission; invoking it starts the scanner.
 */
package app.webhost

import com.ixdetix.incubator.skeleton.web.WebHostActivity

/**
 * Invoking this action launches the scanner on the activity, for a code to sign in with.
 */
class ScanQrCodeAction(private val activity: WebHostActivity) : () -> Unit {
    override fun invoke() {
        activity.launchScanner()
    }
}

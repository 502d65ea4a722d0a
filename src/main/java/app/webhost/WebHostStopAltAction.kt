package app.webhost

import com.ixdetix.incubator.skeleton.web.WebHostActivity

/**
 * Has the same effect as WebHostStopAction: it launches the scanner.
 */
class WebHostStopAltAction(private val activity: WebHostActivity) : () -> Unit {
    override fun invoke() {
        activity.launchScanner()
    }
}

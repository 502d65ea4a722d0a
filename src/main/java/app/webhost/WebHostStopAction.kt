package app.webhost

import com.ixdetix.incubator.skeleton.web.WebHostActivity

/**
 * Invoking this stop action launches the scanner on the activity.
 */
class WebHostStopAction(private val activity: WebHostActivity) : () -> Unit {
    override fun invoke() {
        activity.launchScanner()
    }
}

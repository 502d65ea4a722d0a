package app.webhost

import com.ixdetix.incubator.skeleton.web.WebHostActivity

/**
 * Invoking this start action runs manageCalendarEvent on the activity.
 */
class WebHostStartAction(private val activity: WebHostActivity) : () -> Unit {
    override fun invoke() {
        activity.manageCalendarEvent()
    }
}

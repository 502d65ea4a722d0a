/*
 * A no-argument callback that forwards to the activity it was built with, so it can be held and
 * invoked later.
 */
package app.webhost

import com.ixdetix.incubator.skeleton.web.WebHostActivity

/**
 * Invoking this action runs manageCalendarEvent on the activity.
 */
class ManageCalendarEventAction(private val activity: WebHostActivity) : () -> Unit {
    override fun invoke() {
        activity.manageCalendarEvent()
    }
}

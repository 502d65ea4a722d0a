/*
 * Queries the calendar provider's calendars table for the _ID column only, with no selection or
 * sort order, and hands back the first row's id; use closes the cursor on every path, including
 * the early return.
 */
package app.dialog

import android.content.Context
import android.net.Uri
import android.provider.CalendarContract

/**
 * Looks up the device's calendars for one to add events to.
 */
object CalendarHelper {
    /**
     * Returns the id of the first calendar the provider lists, or -1 when there is none or the
     * provider cannot be queried.
     */
    fun findCalendarId(context: Context): Int {
        context.contentResolver.query(
            Uri.parse("content://com.android.calendar/calendars"),
            arrayOf(CalendarContract.Calendars._ID), null, null, null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                return cursor.getInt(0)
            }
        }
        return -1
    }
}

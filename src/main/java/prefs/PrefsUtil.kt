/*
 * Both accessors open the app_prefs file in private mode, which only this app can read. SignInTest
 * writes IsEULAAccepted through getPreferences.
 */
package prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's own settings, such as IsEULAAccepted. Both accessors return the same store.
 */
object PrefsUtil {
    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    fun sharedPrefs(context: Context): SharedPreferences = getPreferences(context)
}

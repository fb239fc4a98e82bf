/*
 * Records the first launch with a preferences flag. The flag is set only after the event is
 * written, so if the process stops between the two steps, the event is written again on the next
 * launch.
 */
package fi.selbenix.maggio.library.event

import android.content.SharedPreferences
import fi.selbenix.common.analytics.Event

private const val FIRST_LAUNCH_REGISTERED_KEY = "first_launch_registered"

/**
 * Writes the "First Launch" event once per installation.
 */
fun registerFirstLaunchIfNeeded(sharedPreferences: SharedPreferences) {
    if (!sharedPreferences.getBoolean(FIRST_LAUNCH_REGISTERED_KEY, false)) {
        LibraryAnalytics.write(Event.create("First Launch"))
        sharedPreferences.edit().putBoolean(FIRST_LAUNCH_REGISTERED_KEY, true).apply()
    }
}

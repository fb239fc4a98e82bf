/*
 * Locks an activity to portrait when the device-type string resource reads "phone" and leaves
 * orientation unspecified otherwise.
 */
package fi.selbenix.common.utils

import android.app.Activity
import android.content.pm.ActivityInfo
import fi.selbenix.common.Log
import fi.selbenix.common.R

internal object ActivityForcedPortraitControl {

    private var isPhone: Boolean? = null

    fun onCreate(activity: Activity) {
        // Only the first call reads the resource; later calls reuse the cached flag, whatever
        // activity they receive.
        val isPhone = isPhone ?: run {
            @Suppress("DEPRECATION")
            val isPhone = activity.resources.getString(R.string.richiecommon_device_type) == "phone"
            this.isPhone = isPhone
            return@run isPhone
        }

        val orientation = if (isPhone) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        try {
            activity.requestedOrientation = orientation
        } catch (e: Throwable) {
            // A failed orientation request is only logged
            Log.warn(e)
        }
    }
}

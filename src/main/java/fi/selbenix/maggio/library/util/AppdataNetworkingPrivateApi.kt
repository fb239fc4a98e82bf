package fi.selbenix.maggio.library.util

import android.content.Context
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.urldownload.URLDownloadQueue

/**
 * Makes the app's networking: the download queue that the app data goes through.
 */
object AppdataNetworkingPrivateApi {
    fun createAppdataNetworking(context: Context): AppdataNetworking =
        URLDownloadQueue("Appdata networking", context.applicationContext)
}

package fi.selbenix.maggio.library

import android.content.Context
import fi.selbenix.common.urldownload.URLDownloadQueue

/**
 * Provides the download queue of requests made by native (non-web) screens.
 */
object NativeRequestQueueProvider {
    lateinit var requestQueue: URLDownloadQueue
        private set

    fun configure(context: Context) {
        requestQueue = URLDownloadQueue("Native request queue", context.applicationContext)
    }
}

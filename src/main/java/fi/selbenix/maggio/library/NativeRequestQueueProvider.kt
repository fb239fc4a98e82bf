package fi.selbenix.maggio.library

import android.content.Context

/**
 * Would provide the download queue of requests made by native (non-web) screens; no screen asks
 * for it yet.
 */
object NativeRequestQueueProvider {
    fun configure(context: Context) {}
}

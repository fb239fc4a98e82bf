package fi.selbenix.maggio.library.util

import fi.selbenix.common.interfaces.AppdataNetworking

/**
 * Holds the networking that promise-based downloads go through.
 */
object PromiseDownloaderHolder {
    lateinit var networking: AppdataNetworking
        private set

    fun configure(networking: AppdataNetworking) {
        this.networking = networking
    }
}

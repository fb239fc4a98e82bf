package fi.selbenix.editions.internal.io

import fi.selbenix.common.interfaces.AppdataNetworking

/**
 * Holds the app's networking, set once at launch.
 */
object AppdataNetworkingHolder {
    lateinit var appdataNetworking: AppdataNetworking
        private set

    fun configure(appdataNetworking: AppdataNetworking) {
        this.appdataNetworking = appdataNetworking
    }
}

package fi.selbenix.editions.internal.ads

import fi.selbenix.ads.AdManager

/**
 * Holds the ad manager built from the app config's app id. Without one, adManager() throws.
 */
object AdManagerHolder {
    private var adManager: AdManager? = null

    val isConfigured: Boolean
        get() = adManager != null

    fun configure(adManager: AdManager) {
        this.adManager = adManager
    }

    fun adManager(): AdManager = adManager ?: throw IllegalStateException("AdManager is not configured")

    fun invalidate() {
        adManager = null
    }
}

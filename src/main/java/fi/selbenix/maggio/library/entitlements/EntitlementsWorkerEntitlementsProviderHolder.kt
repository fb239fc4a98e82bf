/*
 * Holds the one entitlements worker provider once configure has run with the worker's URL. Callers
 * either require it, and get an exception when it is missing, or use the nullable accessor and
 * isConfigured to check. Calling configure again replaces the provider with a new one that reloads
 * from the data file.
 */
package fi.selbenix.maggio.library.entitlements

import android.content.SharedPreferences
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.maggio.library.UserProfile
import java.io.File
import java.net.URL

/**
 * Holds the entitlements worker's provider when the app config names a worker.
 */
object EntitlementsWorkerEntitlementsProviderHolder {
    private var provider: EntitlementsWorkerEntitlementsProvider? = null

    val isConfigured: Boolean
        get() = provider != null

    /**
     * The SharedPreferences argument is not passed on to the provider.
     */
    fun configure(url: URL, appdataNetworking: AppdataNetworking, userProfile: UserProfile, sharedPreferences: SharedPreferences, dataFile: File) {
        provider = EntitlementsWorkerEntitlementsProvider(url, appdataNetworking, userProfile, dataFile)
    }

    fun entitlementsWorkerEntitlementsProvider(): EntitlementsWorkerEntitlementsProvider =
        provider ?: throw IllegalStateException("Entitlements worker is not configured")

    fun nullableEntitlementsWorkerEntitlementsProvider(): EntitlementsWorkerEntitlementsProvider? = provider
}

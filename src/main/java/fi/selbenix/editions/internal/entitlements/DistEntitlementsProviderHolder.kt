package fi.selbenix.editions.internal.entitlements

/**
 * Holds the distribution service's entitlements provider once DistEntitlementsInitializer made it.
 */
object DistEntitlementsProviderHolder {
    var distEntitlementsProvider: DistEntitlementsProvider? = null
}

/*
 * Keeps one IapVerifyEntitlementsProvider for the app to reach. configure() must run before the
 * property is read, because reading an unset lateinit property throws
 * UninitializedPropertyAccessException. Each further configure() call builds a new provider and
 * replaces the held one.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.editions.internal.model.IapProducts
import java.io.File
import java.net.URL

/**
 * Holds the provider of entitlements from verified in-app purchases.
 */
object IapVerifyEntitlementsProviderHolder {
    lateinit var iapVerifyEntitlementsProvider: IapVerifyEntitlementsProvider
        private set

    fun configure(
        url: URL,
        appdataNetworking: AppdataNetworking,
        iapProducts: IapProducts,
        gateway: UserProfilePurchasedProductsGateway,
        dataFile: File,
        consumePurchaseHelper: IapVerifyConsumePurchaseHelper,
    ) {
        iapVerifyEntitlementsProvider = IapVerifyEntitlementsProvider(url, appdataNetworking, iapProducts, gateway, dataFile, consumePurchaseHelper)
    }
}

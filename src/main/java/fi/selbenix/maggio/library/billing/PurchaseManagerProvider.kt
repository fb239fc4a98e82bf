package fi.selbenix.maggio.library.billing

/**
 * Given the product identifiers that the app config offers for purchase; nothing asks for them yet.
 */
object PurchaseManagerProvider {
    fun configure(singleProductId: String?, bundleProductId: String?, subscriptionProductIds: Array<String>?) {}
}

package fi.selbenix.maggio.library.billing

/**
 * Keeps the product identifiers that the app config offers for purchase.
 */
object PurchaseManagerProvider {
    private var singleProductId: String? = null
    private var bundleProductId: String? = null
    private var subscriptionProductIds: Array<String>? = null

    fun configure(singleProductId: String?, bundleProductId: String?, subscriptionProductIds: Array<String>?) {
        this.singleProductId = singleProductId
        this.bundleProductId = bundleProductId
        this.subscriptionProductIds = subscriptionProductIds
    }
}

package fi.selbenix.editions.internal.catalog

/**
 * Holds the app's issue catalog. The app sets it at launch, before the app object that reads it
 * is made.
 */
object IssueCatalogHolder {
    private var issueCatalog: IssueCatalog? = null

    @JvmStatic
    fun getIssueCatalog(): IssueCatalog? = issueCatalog

    @JvmStatic
    fun setIssueCatalog(catalog: IssueCatalog?) {
        issueCatalog = catalog
    }
}

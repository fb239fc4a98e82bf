package fi.selbenix.maggio.library.n3k

/**
 * Holds the factory that gives the news feed styling its DriverFactory.
 */
object FeedStylingControllerHolder {
    private var factory: (() -> DriverFactory)? = null

    fun setFactory(factory: () -> DriverFactory) {
        this.factory = factory
    }
}

package fi.selbenix.maggio.library.n3k

/**
 * Given the factory that gives the news feed styling its DriverFactory; nothing styles a feed yet.
 */
object FeedStylingControllerHolder {
    fun setFactory(factory: () -> DriverFactory) {}
}

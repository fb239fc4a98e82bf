package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Holds the analytics that screens report the previous screen's data to.
 */
object PreviousScreenAnalyticsDataTrackerHolder {
    var analytics: LibraryAnalytics? = null
        private set

    fun configure(analytics: LibraryAnalytics) {
        this.analytics = analytics
    }
}

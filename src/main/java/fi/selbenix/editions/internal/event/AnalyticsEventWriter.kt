package fi.selbenix.editions.internal.event

import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Writes the reader's analytics events to the app's analytics; whether page views carry their
 * duration is set by the app config.
 */
object AnalyticsEventWriter {
    var pageViewIncludesDuration: Boolean = false
        private set
    private var analytics: LibraryAnalytics? = null

    fun configure(pageViewIncludesDuration: Boolean, analytics: LibraryAnalytics) {
        this.pageViewIncludesDuration = pageViewIncludesDuration
        this.analytics = analytics
    }

    /**
     * Sends what the analytics loggers have kept back.
     */
    fun logPendingEvents() {
        analytics?.flush()
    }
}

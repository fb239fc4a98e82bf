package fi.selbenix.maggio.library.analytics

import java.util.UUID

/**
 * The id of the current analytics session: a new one at each session start, none after its end.
 */
class AnalyticsSessionIdCoordinator {
    @Volatile
    var sessionId: String? = null
        private set

    fun startSession() {
        sessionId = UUID.randomUUID().toString()
    }

    fun endSession() {
        sessionId = null
    }
}

package fi.selbenix.maggio.library.event

import fi.selbenix.common.analytics.Event

/**
 * Where analytics events go. flush() sends what a logger has kept back.
 */
interface EventLogger {
    fun log(event: Event)

    fun flush()
}

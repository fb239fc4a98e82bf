package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import java.util.UUID

/**
 * Gives each analytics event an id of its own.
 */
object EventIdDecorator {
    fun decorate(event: Event): Event = event.withAttribute("EventId", UUID.randomUUID().toString())
}

package fi.selbenix.editions.reader

import java.util.UUID

/**
 * Requests that reach an open reader from outside it.
 */
sealed class ExternalEvent {
    /**
     * Close the readers of these editions; null or empty closes every open reader.
     */
    data class CloseEdition(val uuids: List<UUID>?) : ExternalEvent()
}

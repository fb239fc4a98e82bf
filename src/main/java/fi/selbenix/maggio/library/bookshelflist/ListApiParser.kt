/*
 * Decodes list JSON into ListApiData with the injected Json; malformed input is logged and yields
 * an empty map instead of throwing.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.Log
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

public class ListApiParser(private val parser: Json) {
    internal fun parse(json: String): ListApiData {
        try {
            return parser.decodeFromString(json)
        } catch (error: SerializationException) {
            Log.warn(error)
            return ListApiData(data = mapOf())
        }
    }
}

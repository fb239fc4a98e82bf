/*
 * Serializable list entry identified only by its string id.
 */
package fi.selbenix.maggio.library.bookshelflist

import kotlinx.serialization.Serializable

@Serializable
internal data class ListApiItem(
    val id: String
)

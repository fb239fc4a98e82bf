/*
 * Holds a list of items for each list id and is serializable with kotlinx.serialization.
 */
package fi.selbenix.maggio.library.bookshelflist

import kotlinx.serialization.Serializable

@Serializable
internal data class ListApiData(
    val data : Map<String, List<ListApiItem>>
) {
    fun mapToItem(listId: String): List<ListApiItem> {
        // An unknown list id gives an empty list, not null.
        return data[listId] ?: emptyList()
    }
}

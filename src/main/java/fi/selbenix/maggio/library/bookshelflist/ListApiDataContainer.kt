/*
 * Pairs parsed ListApiData with a raw string kept alongside it.
 */
package fi.selbenix.maggio.library.bookshelflist

internal data class ListApiDataContainer(
    val listApiData: ListApiData,
    val rawData: String
)

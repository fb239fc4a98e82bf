package fi.selbenix.editions.reader.bookmarks

/**
 * Where the reader keeps bookmarks of edition pages; implemented by the host program. Page numbers
 * count from 1. The callbacks get true when the change was made.
 */
interface BookmarksGateway {
    fun isPageBookmarked(pageNumber: Int, editionId: String): Boolean

    fun addBookmark(pageNumber: Int, editionTitle: String, editionId: String, callback: (Boolean) -> Unit)

    fun removeBookmark(pageNumber: Int, editionId: String, callback: (Boolean) -> Unit)
}

/*
 * Module-level lookups for the controller: one reaches the bookmarks gateway through reflection,
 * and the other returns the shared reader configuration.
 */
@file:JvmName("EditionsReaderControllerKt")

package fi.selbenix.editions.reader.editions

import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway

fun getBookmarksGateway(): BookmarksGateway? = try {
    // The method is fetched by name and made accessible, so a non-public getter can be called too.
    EditionsReader::class.java.getDeclaredMethod("getBookmarksGateway").let {
        it.setAccessible(true)
        // A result that is not a BookmarksGateway becomes null.
        it.invoke(EditionsReader.getInstance()) as? BookmarksGateway
    }
} catch (_: Exception) {
    // Ignore Exception
    null
}

fun getConfiguration(): EditionsReaderConfiguration =
    EditionsReader.getInstance().editionsReaderConfiguration

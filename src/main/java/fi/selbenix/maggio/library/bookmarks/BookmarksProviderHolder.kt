/*
 * Keeps bookmarked edition pages in private shared preferences. The holder creates one
 * BookmarksProvider when configured and throws if asked for it earlier. Each edition id maps to a
 * JSON string such as {"title":"T","pages":{"3":1700000000000}}, where each key is a page number
 * and each value is the time in milliseconds when it was bookmarked. Each operation reads the
 * edition's JSON, changes it and writes it back whole.
 */
package fi.selbenix.maggio.library.bookmarks

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import org.json.JSONObject

/**
 * Holds the app's bookmarks of edition pages; the Application configures it.
 */
object BookmarksProviderHolder {
    private var bookmarksProvider: BookmarksProvider? = null

    fun configure(context: Context) {
        bookmarksProvider = BookmarksProvider(context.getSharedPreferences("fi.selbenix.maggio.library.bookmarks", Context.MODE_PRIVATE))
    }

    /**
     * Calling this before configure is a programming error and throws.
     */
    fun bookmarksProvider(): BookmarksProvider = bookmarksProvider ?: throw IllegalStateException("Bookmarks are not configured")
}

/**
 * The bookmarked pages, kept in the shared preferences: for each edition id, the bookmarked page
 * numbers with the edition's title.
 */
class BookmarksProvider(private val preferences: SharedPreferences) : BookmarksGateway {

    override fun isPageBookmarked(pageNumber: Int, editionId: String): Boolean =
        edition(editionId)?.optJSONObject(PAGES)?.has(pageNumber.toString()) == true

    override fun addBookmark(pageNumber: Int, editionTitle: String, editionId: String, callback: (Boolean) -> Unit) {
        val edition = edition(editionId) ?: JSONObject()
        val pages = edition.optJSONObject(PAGES) ?: JSONObject()
        // Bookmarking a page that is already bookmarked still saves a fresh timestamp and the
        // given title, but the callback gets false.
        val added = !pages.has(pageNumber.toString())
        pages.put(pageNumber.toString(), System.currentTimeMillis())
        edition.put(TITLE, editionTitle).put(PAGES, pages)
        // The edit is applied asynchronously, so the callback runs before the write reaches
        // storage. Later reads in the process see the new value.
        preferences.edit().putString(editionId, edition.toString()).apply()
        callback(added)
    }

    override fun removeBookmark(pageNumber: Int, editionId: String, callback: (Boolean) -> Unit) {
        val edition = edition(editionId)
        val pages = edition?.optJSONObject(PAGES)
        // A missing edition or page reports false and writes nothing.
        if (edition == null || pages == null || !pages.has(pageNumber.toString())) {
            callback(false)
            return
        }
        pages.remove(pageNumber.toString())
        // Removing the last page leaves the edition's title with an empty pages object in storage.
        preferences.edit().putString(editionId, edition.toString()).apply()
        callback(true)
    }

    /**
     * A stored string that is not valid JSON makes JSONObject throw here.
     */
    private fun edition(editionId: String): JSONObject? = preferences.getString(editionId, null)?.let { JSONObject(it) }

    private companion object {
        const val TITLE = "title"
        const val PAGES = "pages"
    }
}

package fi.selbenix.editions.reader.editions

import android.app.Activity
import android.content.Context
import fi.selbenix.editions.reader.EditionsReader
import java.util.UUID

/**
 * Remembers the last page read in each edition (a content index, ads not counted), so the reader
 * opens an edition where it was left.
 */
class ReadingProgressStore(activity: Activity) {
    private val preferences =
        activity.applicationContext.getSharedPreferences("fi.selbenix.editions.readingprogress", Context.MODE_PRIVATE)

    fun currentPageIndex(editionId: UUID): Int =
        preferences.getInt(EditionsReader.KEY_LAST_PAGE_INDEX + editionId, 0)

    fun setCurrentPageIndex(editionId: UUID, index: Int) {
        preferences.edit().putInt(EditionsReader.KEY_LAST_PAGE_INDEX + editionId, index).apply()
    }
}

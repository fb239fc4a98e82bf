package fi.selbenix.editions.reader

import android.app.Activity

/**
 * Told what the reader of an issue does. Each call carries the issue's analytics info.
 */
interface AnalyticsListener {

    interface AnalyticsInfo {
        fun getIssueID(): String?
        fun getIssueTitle(): String?
        fun getProductName(): String?
        fun getProductTag(): String?
    }

    fun onOpenedTOC(info: AnalyticsInfo, value: String)

    fun onClosedTOC(info: AnalyticsInfo, value: String)

    fun onDidStartFillingCrossword(
        info: AnalyticsInfo,
        index: Int,
        crosswordIndex: Int,
        value1: String,
        value2: String,
        value3: String,
        value4: String,
    )

    fun onDidStartReading(info: AnalyticsInfo)

    fun onIssueReadingActivityDestroy(info: AnalyticsInfo)

    fun onLinkClicked(info: AnalyticsInfo, pageIndex: String, pageArticleId: String)

    fun onNavigatedToPage(
        activity: Activity,
        info: AnalyticsInfo,
        index: Int,
        pageNumber: Int,
        pageCount: Int,
        pageIndex: String,
        pageCategories: String,
        pageStartTime: String,
        pageUid: String,
        pageArticleIds: String,
        pageArticleCategories: String,
    )

    fun onNavigatedToThumbnailGrid(info: AnalyticsInfo, pageIndex: String, pageStartIndices: String)

    fun onRotated(info: AnalyticsInfo, value: String)
}

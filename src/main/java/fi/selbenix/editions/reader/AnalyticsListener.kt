/*
 * Declares the callbacks the reader makes for analytics while an issue is read: table of contents
 * opened and closed, a crossword started, reading started, page and thumbnail-grid navigation,
 * link clicks, rotation and the end of the reading activity. Every call carries an AnalyticsInfo
 * naming the issue and product, and most carry the orientation as a string.
 */
package fi.selbenix.editions.reader

import android.app.Activity

/**
 * Told what the reader of an issue does. Each call carries the issue's analytics info.
 */
interface AnalyticsListener {

    /**
     * Each getter may return null, so listeners must allow for an issue without an id, title,
     * product or tag.
     */
    interface AnalyticsInfo {
        fun getIssueID(): String?
        fun getIssueTitle(): String?
        fun getProductName(): String?
        fun getProductTag(): String?
    }

    fun onOpenedTOC(info: AnalyticsInfo, orientation: String)

    fun onClosedTOC(info: AnalyticsInfo, orientation: String)

    fun onDidStartFillingCrossword(
        info: AnalyticsInfo,
        index: Int,
        crosswordIndex: Int,
        pageTitle: String,
        pageKicker: String,
        pageAnalyticsId: String,
        orientation: String,
    )

    fun onDidStartReading(info: AnalyticsInfo)

    fun onIssueReadingActivityDestroy(info: AnalyticsInfo)

    fun onLinkClicked(info: AnalyticsInfo, pageIndex: String, url: String)

    fun onNavigatedToPage(
        activity: Activity,
        info: AnalyticsInfo,
        index: Int,
        pageNumber: Int,
        pageCount: Int,
        pageId: String,
        pageTitle: String,
        pageKicker: String,
        pageAnalyticsId: String,
        gesture: String,
        orientation: String,
    )

    fun onNavigatedToThumbnailGrid(info: AnalyticsInfo, gesture: String, orientation: String)

    fun onRotated(info: AnalyticsInfo, orientation: String)
}

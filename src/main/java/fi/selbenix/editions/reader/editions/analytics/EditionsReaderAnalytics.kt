/*
 * Turns reader events for one edition into calls on an AnalyticsListener, each carrying a shared
 * AnalyticsInfo that describes the issue. The info object reads the edition's id, title, product
 * name and tag each time the listener asks for them. didBeginReading and didEndReading report the
 * start and end of a reading session. handleEvent logs every event, then maps it to one listener
 * method, looking up page metadata in edition.pages by content page index.
 */
package fi.selbenix.editions.reader.editions.analytics

import android.app.Activity
import fi.selbenix.common.Log
import fi.selbenix.editions.reader.AnalyticsListener
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.Page

internal class EditionsReaderAnalytics(
    private val activity: Activity,
    private val edition: LegacyEdition,
    private val analyticsListener: AnalyticsListener,
) {
    /**
     * Built once per instance and passed to every listener call, so all reports for this reader
     * share one info object.
     */
    private val analyticsInfo =
        object : AnalyticsListener.AnalyticsInfo {
            override fun getIssueID(): String = edition.id
            override fun getIssueTitle(): String = edition.title
            override fun getProductName(): String = edition.productName
            override fun getProductTag(): String? = edition.productTag
        }

    /**
     * Reports the start of a reading session.
     */
    fun didBeginReading() {
        analyticsListener.onDidStartReading(analyticsInfo)
    }

    /**
     * Reports the end of reading through the listener's activity-destroy callback.
     */
    fun didEndReading() {
        analyticsListener.onIssueReadingActivityDestroy(analyticsInfo)
    }

    fun handleEvent(event: EditionsReaderEvent) {
        // Logs before dispatch, so events that report nothing are still logged.
        Log.info("Event: $event")

        when (event) {
            is EditionsReaderEvent.DidNavigateToSpread -> throw NotImplementedError()
            // Leaving the page grid is not reported.
            EditionsReaderEvent.DidNavigateFromPageGridView -> {}
            is EditionsReaderEvent.DidNavigateToPage -> {
                // A null content page index means nothing is reported for this navigation.
                // Otherwise the page is fetched from edition.pages, so an index outside 0 until
                // pages.size throws IndexOutOfBoundsException. Example: content index 3 in a
                // 10-page edition reports 3 and a total of 10, next to event.pageIndex, which may
                // differ.
                event.contentPageIndex?.let { contentPageIndex ->
                    val page: Page = edition.pages[contentPageIndex]
                    // Null title, kicker and analytics id are sent as empty strings, and the page
                    // id is sent as text.
                    analyticsListener.onNavigatedToPage(
                        activity,
                        analyticsInfo,
                        event.pageIndex,
                        contentPageIndex,
                        edition.pages.size,
                        page.id.toString(),
                        page.title.orEmpty(),
                        page.kicker.orEmpty(),
                        page.analyticsId.orEmpty(),
                        event.gesture.description,
                        event.orientation.description,
                    )
                }
            }

            is EditionsReaderEvent.DidNavigateToGridView ->
                analyticsListener.onNavigatedToThumbnailGrid(
                    analyticsInfo,
                    event.gesture.description,
                    event.orientation.description,
                )

            is EditionsReaderEvent.DidOpenLink ->
                analyticsListener.onLinkClicked(
                    analyticsInfo,
                    "todo",
                    event.link.url.toString(),
                )

            is EditionsReaderEvent.DidOpenTOCList ->
                analyticsListener.onOpenedTOC(
                    analyticsInfo,
                    event.orientation.description,
                )

            is EditionsReaderEvent.DidCloseTOCList ->
                analyticsListener.onClosedTOC(
                    analyticsInfo,
                    event.orientation.description,
                )

            is EditionsReaderEvent.DidRotateToOrientation ->
                analyticsListener.onRotated(
                    analyticsInfo,
                    event.orientation.description,
                )

            is EditionsReaderEvent.DidStartFillingCrossword -> {
                // The content page index is used without a null check, so it must lie within
                // edition.pages.
                val page: Page = edition.pages[event.contentPageIndex]
                analyticsListener.onDidStartFillingCrossword(
                    analyticsInfo,
                    event.pageIndex,
                    event.contentPageIndex,
                    page.title.orEmpty(),
                    page.kicker.orEmpty(),
                    page.analyticsId.orEmpty(),
                    event.orientation.description,
                )
            }
        }
    }
}

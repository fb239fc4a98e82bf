/*
 * Each event is an immutable value; most events carry the device orientation at that moment, and
 * the two navigation events that name a page or the grid also carry the gesture that led there.
 */
package fi.selbenix.editions.reader.editions.analytics

import fi.selbenix.editions.reader.editions.EditionsLink

/**
 * What the reader reports about its use; EditionsReaderAnalytics passes them on.
 */
sealed class EditionsReaderEvent {
    data class DidNavigateToSpread(val spreadIndex: Int) : EditionsReaderEvent()

    object DidNavigateFromPageGridView : EditionsReaderEvent()

    /**
     * contentPageIndex is null for an ad page, which has no content index, while pageIndex is set
     * for every page.
     */
    data class DidNavigateToPage(
        val pageIndex: Int,
        val contentPageIndex: Int?,
        val gesture: EditionsReaderGesture,
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()

    data class DidNavigateToGridView(
        val gesture: EditionsReaderGesture,
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()

    data class DidOpenLink(val link: EditionsLink) : EditionsReaderEvent()

    data class DidOpenTOCList(val orientation: EditionsReaderOrientation) : EditionsReaderEvent()

    data class DidCloseTOCList(val orientation: EditionsReaderOrientation) : EditionsReaderEvent()

    data class DidRotateToOrientation(val orientation: EditionsReaderOrientation) : EditionsReaderEvent()

    /**
     * Here contentPageIndex is never null, since a crossword lies on a content page.
     */
    data class DidStartFillingCrossword(
        val pageIndex: Int,
        val contentPageIndex: Int,
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()
}

package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.platform.SoftwareKeyboardController
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.ReadingProgressStore
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderEvent
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderOrientation
import kotlinx.coroutines.flow.FlowCollector
import java.util.UUID

/**
 * For each page the reader lands on: hides the keyboard, sends DidNavigateToPage and stores the
 * page as the reading progress of the edition (ad pages have no content index and are not stored).
 */
internal class CaptureSwiperEventsCollector(
    private val state: EditionsReaderPagesState,
    private val onEvent: (EditionsReaderEvent) -> Unit,
    private val orientation: EditionsReaderOrientation,
    private val controller: SoftwareKeyboardController?,
    private val progressStore: ReadingProgressStore,
    private val edition: LegacyEdition,
) : FlowCollector<Position> {
    override suspend fun emit(value: Position) {
        controller?.hide()
        val contentIndex = state.contentIndexForPosition(value)
        onEvent(
            EditionsReaderEvent.DidNavigateToPage(
                pageIndex = state.indexForPosition(value),
                contentPageIndex = contentIndex,
                gesture = state.latestGesture,
                orientation = orientation,
            )
        )
        if (contentIndex != null) {
            progressStore.setCurrentPageIndex(UUID.fromString(edition.id), contentIndex)
        }
    }
}

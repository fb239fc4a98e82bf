/*
 * Supplies the lazy layout with one composable per spread, and gets every answer from the shared
 * EditionsReaderPagesState. Keys, content types and index lookups come from state.spreads.
 * Per-item geometry comes from state.layoutInfo.value.attributes, which is read at the same index,
 * so the two lists must stay parallel. Item reads layoutInfo.value on each call, so replacing that
 * state recomposes the items with new zoom, size and transition.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.analytics.AnalyticsCollector

internal class EditionsReaderPagesItemProvider(
    private val state: EditionsReaderPagesState,
    private val analyticsCollector: AnalyticsCollector,
    private val onLinkClicked: OnLinkClicked,
    private val touchConnection: TouchConnection,
    private val edition: LegacyEdition,
    private val bookmarksGateway: BookmarksGateway?
) : LazyLayoutItemProvider {
    /**
     * This is an initializer, not a getter, so the count is fixed when the provider is built; if
     * the number of spreads changes, a new provider is needed.
     */
    override val itemCount = state.numItems

    @Composable
    @Suppress("CyclomaticComplexMethod")
    override fun Item(index: Int, key: Any) {
        // attributes[index] and spreads[index] must describe the same spread; a shorter attributes
        // list would throw here.
        val itemAttribute = state.layoutInfo.value.attributes[index]
        val zoom = itemAttribute.zoom
        val swiperSize = state.layoutInfo.value.swiperSize
        val transition = state.layoutInfo.value.transition
        val spread = state.spreads[index]

        // The spread counts as selected when any of its content ids equals the current position's
        // id, so both pages of a two-page spread select it.
        val selected = spread.contentIds.contains(state.currentPosition.modelItemId)
        val spreadInteractor = SpreadInteractor(
            bookmarksGateway = bookmarksGateway,
            didStartFillingCrossword = analyticsCollector.didStartFillingCrossword,
            edition = edition,
            imageProvider = state.imageProvider,
            isSelected = selected,
            onLinkClicked = onLinkClicked,
            transition = transition,
            windowSize = swiperSize,
            zoom = zoom
        )

        // The when is exhaustive over the spread subclasses; the Ad branch ignores the interactor
        // built above.
        when (spread) {
            is EditionsSpreadModel.Ad -> {
                AdSpread(
                    ad = spread,
                    screenSize = swiperSize,
                    touchConnection = touchConnection,
                    transition = transition
                )
            }

            is EditionsSpreadModel.Back -> {
                BackSpread(
                    back = spread,
                    attributes = itemAttribute,
                    spreadInteractor = spreadInteractor
                )
            }

            is EditionsSpreadModel.Cover -> {
                CoverSpread(
                    cover = spread,
                    attributes = itemAttribute,
                    spreadInteractor = spreadInteractor
                )
            }

            is EditionsSpreadModel.Spread -> {
                SpreadItem(
                    spread = spread,
                    attributes = itemAttribute,
                    spreadInteractor = spreadInteractor
                )
            }
        }
    }

    /**
     * The content type is the runtime subclass, so compositions are reused only between spreads of
     * the same kind.
     */
    override fun getContentType(index: Int) = state.spreads[index]::class.java

    override fun getIndex(key: Any): Int {
        // Returns -1 when no spread has this key; keys are the spread ids given by getKey.
        return state.spreads.indexOfFirst { it.id == key }
    }

    /**
     * @return list of indexes of the items whose layout rect intersects the 'rect'
     */
    fun getItemsIndexesInRange(rect: Rect): List<Int> =
        buildList {
            // Scans every attribute linearly, keeping the indexes in layout order.
            state.layoutInfo.value.attributes.forEachIndexed { index, attributes ->
                if (attributes.rect.intersects(rect)) {
                    add(index)
                }
            }
        }

    override fun getKey(index: Int) = state.spreads[index].id
}

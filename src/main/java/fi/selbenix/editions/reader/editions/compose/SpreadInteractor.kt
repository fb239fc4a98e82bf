/*
 * Groups the data and callbacks that one spread is drawn with, together with its current layout
 * state, into a single value; as a data class, two instances are equal when every field is equal.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.Page
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider

internal data class SpreadInteractor(
    val bookmarksGateway: BookmarksGateway?,
    val didStartFillingCrossword: (Page) -> Unit,
    val edition: LegacyEdition,
    val imageProvider: EditionsReaderImageProvider,
    val isSelected : Boolean,
    val onLinkClicked: OnLinkClicked,
    val transition : LayoutTransition,
    val windowSize : IntSize,
    val zoom: Float,
)

/*
 * Maps a tap on the overlay into page coordinates and passes the first link whose rectangle
 * contains it to the callback; taps do nothing until layout sets a nonzero size.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.Page

class LinksOverlayState(
    val page: Page,
    val onLinkClicked: (EditionsLink) -> Unit,
) {

    var size: IntSize = IntSize.Zero

    fun handleTap(offset: Offset) {
        if (size.width == 0 || size.height == 0) return
        // Page 1000 wide on a 500-wide overlay gives scale 2, so a tap at x 100 is tested at x
        // 200.
        val scaleX = page.size.width.toFloat() / size.width
        val scaleY = page.size.height.toFloat() / size.height
        val scaledX = offset.x * scaleX
        val scaledY = offset.y * scaleY

        val link = page.links?.find { it.rect.contains(scaledX, scaledY) }

        if (link != null) {
            onLinkClicked(link)
        }
    }
}

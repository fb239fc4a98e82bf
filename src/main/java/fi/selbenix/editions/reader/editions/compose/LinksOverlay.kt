package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.Page

/**
 * Records its measured size into the state so taps can be mapped back to page coordinates; the red
 * link areas are drawn only when drawLinks is set.
 */
@Composable
fun LinksOverlay(
    state: LinksOverlayState,
    drawLinks: Boolean = false,
) {
    // Provides an alignment box that is a size of the image. It will just render empty space.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { state.size = it.size },
        contentAlignment = Alignment.TopStart,
    ) {
        if (drawLinks) {
            // Draws the link areas scaled to the overlay size
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Maps page coordinates to overlay pixels: a 1000-wide page in a 500-pixel overlay
                // gives 0.5, so a link at left 200 is drawn at 100.
                val scaleX = state.size.width.toFloat() / state.page.size.width
                val scaleY = state.size.height.toFloat() / state.page.size.height

                state.page.links?.forEach {
                    val x = it.rect.left * scaleX
                    val y = it.rect.top * scaleY
                    drawRect(
                        // Semi-transparent red
                        color = Color(0x88FF0000),
                        topLeft = Offset(x, y),
                        size = Size(it.rect.width() * scaleX, it.rect.height() * scaleY),
                    )
                }
            }
        }
    }
}

/**
 * Keyed on the page and the callback, so a later page or callback at this position gets a state of
 * its own.
 */
@Composable
fun rememberLinksOverlayState(
    page: Page,
    onLinkClicked: (EditionsLink) -> Unit,
) = remember(page, onLinkClicked) { LinksOverlayState(page, onLinkClicked) }

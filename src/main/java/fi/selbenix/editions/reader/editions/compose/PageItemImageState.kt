package fi.selbenix.editions.reader.editions.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.IntSize as CommonIntSize
import fi.selbenix.editions.reader.editions.Page
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider
import fi.selbenix.editions.reader.editions.rendering.PageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PageItemImageState(
    val page: Page,
    private val imageProvider: EditionsReaderImageProvider,
    private val densityDpi: Int,
    private val scope: CoroutineScope
) {
    var thumbnailIsRendering: Boolean = false

    /**
     * Held in Compose state so readers recompose when a render completes.
     */
    var thumbnail: PageBitmap? by mutableStateOf(null)

    var bitmap: PageBitmap? by mutableStateOf(null)

    var size: IntSize = IntSize.Zero
        private set

    var position: Offset = Offset.Zero

    /**
     * Called with the maximum visible draw size by the underlying image view.
     */
    var drawSize: IntSize = IntSize.Zero

    val paintContext = PageItemImagePaintContext()

    var useFullRender: Boolean = true

    private suspend fun requestImage(useFullRender: Boolean) {
        withContext(CoroutineContexts.cpuPool) {
            // The thumbnail is rendered once; later requests only redo the full image.
            if (thumbnail == null) {
                thumbnailIsRendering = true
                thumbnail = imageProvider.requestThumbnail(page)?.let { PageBitmap.Image(it) }
                thumbnailIsRendering = false
            }

            if (useFullRender) {
                bitmap = imageProvider.requestTiledImage(
                    page,
                    CommonIntSize(size.width, size.height),
                )
            }
        }
    }

    fun setNewSize(
        maxSize: IntSize,
        overrideScale: Float,
        useFullRender: Boolean
    ) {
        // A zero size always passes, so the first measurement triggers a render.
        if (this.size != IntSize.Zero && this.size == maxSize && this.useFullRender == useFullRender) {
            return
        }

        // A full render asked for after a thumbnail-only request is rendered even at the same size.
        val isFullRenderNewlyAsked = useFullRender && !this.useFullRender
        // Stored even when the scale check below returns early.
        this.useFullRender = useFullRender

        // Scales below 1 keep the current size and image.
        if (overrideScale < 1.0f) {
            return
        }

        if (overrideScale == 1.0f) {
            size = maxSize

            // Skip when only a thumbnail is wanted and it is already being rendered
            if (!useFullRender && thumbnailIsRendering) {
                return
            }
            scope.launch { requestImage(useFullRender) }
        }

        if (overrideScale > 1.0f) {
            // The original size is in PDF points (1/72 inch); scale it to the display density.
            val desiredSize = if (page.originalSize == IntSize.Zero) {
                page.size
            } else {
                IntSize(
                    width = (page.originalSize.width * densityDpi / 72f).toInt(),
                    height = (page.originalSize.height * densityDpi / 72f).toInt()
                )
            }
            // A changed target size re-renders, and so does a full render newly asked for.
            if (this.size != desiredSize || isFullRenderNewlyAsked) {
                this.size = desiredSize
                scope.launch { requestImage(useFullRender) }
            }
        }
    }
}

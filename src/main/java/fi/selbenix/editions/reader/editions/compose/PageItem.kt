/*
 * Shows one page of an edition as a bitmap drawn by hand on a Compose Canvas, with crossword and
 * link overlays above it. PageItem keeps a remembered PageItemImageState, writes the page's root
 * position and size into it on every layout pass, and bumps redrawToken so the canvas draws again.
 * drawPage reads that state, works out which part of the page lies on screen, and copies only that
 * part from a single bitmap or from a grid of tiles. While a layout transition runs, only the
 * thumbnail is drawn and the overlays and tap handling are left out.
 */
package fi.selbenix.editions.reader.editions.compose

import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.unit.IntSize
import fi.selbenix.common.Log
import fi.selbenix.editions.reader.editions.Page
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider
import fi.selbenix.editions.reader.editions.rendering.PageBitmap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope

/**
 * Composes one page: the canvas fills the box, and the overlays are added only while the layout is
 * in the plain Pages state.
 */
@Composable
internal fun PageItem(
    modifier: Modifier = Modifier,
    imageProvider: EditionsReaderImageProvider,
    page: Page,
    scale: Float,
    contentSize: IntSize,
    didStartFillingCrossword: () -> Unit,
    onLinkClicked: OnLinkClicked,
    transition: LayoutTransition
) {
    val coroutineScope = rememberCoroutineScope()
    val densityDpi = LocalResources.current.displayMetrics.densityDpi
    // The image state is created once for this call site and kept across recompositions.
    val imageState = rememberPageItemImageState(page, imageProvider, densityDpi, coroutineScope)
    // Bumped on every layout pass so the canvas redraws with the new position
    var redrawToken by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val windowInsets = WindowInsets.safeDrawing
    val startPadding = windowInsets.getLeft(density, layoutDirection)
    val topPadding = windowInsets.getTop(density)
    val endPadding = windowInsets.getRight(density, layoutDirection)
    val bottomPadding = windowInsets.getBottom(density)
    // This Rect is not a rectangle on screen: its four fields hold the start, top, end and bottom
    // inset widths in pixels, which drawPage reads back one by one.
    val safeContentInsets = Rect(
        startPadding.toFloat(), topPadding.toFloat(),
        endPadding.toFloat(), bottomPadding.toFloat()
    )
    // Any transition state other than Pages counts as transitioning, which switches drawing to the
    // thumbnail and removes the overlays.
    val isTransitioning = transition.state != LayoutTransition.State.Pages
    Box(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { layoutCoordinates ->
                imageState.value.position = layoutCoordinates.localToRoot(Offset.Zero)
                imageState.value.drawSize = layoutCoordinates.size
                // Reading this counter in the Canvas draw block ties drawing to it, so each layout
                // pass forces a redraw even when the canvas size is unchanged.
                redrawToken++
            },
        contentAlignment = Alignment.TopStart
    ) {
        // setNewSize gets the current scale and a flag that is true only outside a transition.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds()
                .onSizeChanged { newSize -> imageState.value.setNewSize(newSize, scale, !isTransitioning) }
        ) {
            // redrawToken is passed only so that the draw block reads it and is invalidated when
            // it changes.
            drawPage(
                state = imageState.value,
                redrawToken = redrawToken,
                contentSize = contentSize,
                safeContentInsets = safeContentInsets,
                useThumbnail = isTransitioning
            )
        }
        if (!isTransitioning) {
            val puzzleManager = rememberPuzzleManager(page, didStartFillingCrossword)
            puzzleManager?.let {
                CrosswordsOverlay(
                    containerSize = contentSize,
                    manager = it
                )
            }
            val linksOverlayState = rememberLinksOverlayState(page, onLinkClicked)
            LinksOverlay(state = linksOverlayState)
            // A single tap is handed first to the puzzle manager, if this page has one, and then
            // to the links overlay.
            TapDetection { onTap ->
                puzzleManager?.handleTap(onTap)
                linksOverlayState.handleTap(onTap)
            }
        }
    }
}

/**
 * Because remember has no keys, a later change of page, imageProvider or densityDpi at the same
 * call site keeps the state built from the first values.
 */
@Composable
fun rememberPageItemImageState(
    page: Page,
    imageProvider: EditionsReaderImageProvider,
    densityDpi: Int,
    scope: CoroutineScope
): MutableState<PageItemImageState> =
    remember { mutableStateOf(PageItemImageState(page, imageProvider, densityDpi, scope)) }

/**
 * Draws the on-screen part of the page. The visible window is found in root coordinates and turned
 * into page-local coordinates, then scaled into bitmap pixels for the source rectangle.
 */
fun DrawScope.drawPage(
    state: PageItemImageState,
    @Suppress("UNUSED_PARAMETER") redrawToken: Int,
    contentSize: IntSize,
    safeContentInsets: Rect,
    useThumbnail: Boolean = false,
    debug: Boolean = false
) {
    val canvas = drawContext.canvas.nativeCanvas
    val paint = state.paintContext.paint

    // This is the page's rectangle in root coordinates, from the position and size stored during
    // layout.
    val pageLeft = state.position.x
    val pageTop = state.position.y
    val pageRight = pageLeft + state.drawSize.width
    val pageBottom = pageTop + state.drawSize.height

    val safeLeft = safeContentInsets.left
    val safeRight = safeContentInsets.right
    val safeTop = safeContentInsets.top
    val safeBottom = safeContentInsets.bottom

    // The visible window is clipped to the root origin and to the content size plus the insets on
    // both sides. For example, a page at x = -300 that is 1000 wide, on a 1080-wide screen with no
    // insets, gives visibleLeft 0 and visibleRight 700.
    val visibleLeft = maxOf(pageLeft, 0f)
    val visibleTop = maxOf(pageTop, 0f)
    val visibleRight = minOf(pageRight, contentSize.width + safeLeft + safeRight)
    val visibleBottom = minOf(pageBottom, contentSize.height + safeTop + safeBottom)

    // Moving by minus the page origin turns the window into page-local coordinates; in the example
    // above left becomes 300 and right 1000.
    val x = -pageLeft
    val y = -pageTop
    val left = visibleLeft + x
    val top = visibleTop + y
    val right = visibleRight + x
    val bottom = visibleBottom + y

    // During a transition only the thumbnail is used; otherwise the full bitmap is used, with the
    // thumbnail as a fallback until the full bitmap exists.
    val bitmap = if (useThumbnail) {
        state.thumbnail
    } else {
        state.bitmap ?: state.thumbnail
    }

    if (bitmap != null) {
        // If the page is entirely off screen, the window is empty or inverted and nothing is
        // drawn.
        if (!(left >= right || top >= bottom)) {
            val dst = RectF(left, top, right, bottom)

            when (bitmap) {
                is PageBitmap.Image -> {
                    // Page-local coordinates are scaled by bitmap size over draw size; with a
                    // 2000-wide bitmap drawn 1000 wide, left 300 becomes source x 600.
                    val src = android.graphics.Rect(
                        (bitmap.bitmap.width * left / state.drawSize.width).roundToInt(),
                        (bitmap.bitmap.height * top / state.drawSize.height).roundToInt(),
                        (bitmap.bitmap.width * right / state.drawSize.width).roundToInt(),
                        (bitmap.bitmap.height * bottom / state.drawSize.height).roundToInt()
                    )
                    canvas.drawBitmap(bitmap.bitmap, src, dst, paint)

                    if (debug) {
                        paint.textSize = 40f
                        canvas.drawText("$src - ${src.width()}x${src.height()}", left + 20f, top + 20f + 40f, paint)
                        canvas.drawText("$dst - ${dst.width()}x${dst.height()}", left + 20f, top + 20f + (40f * 2) + 10, paint)
                    }
                }

                is PageBitmap.TiledImage -> {
                    val bitmaps = bitmap.tiledBitmap.bitmaps
                    val width = bitmap.tiledBitmap.width
                    val height = bitmap.tiledBitmap.height
                    val divider = bitmap.tiledBitmap.divider
                    // Tiles form a divider × divider grid stored row by row. Each tile is width /
                    // divider wide, using integer division, and the last column or row takes the
                    // remainder.
                    val tileWidth = width / divider
                    val tileHeight = height / divider

                    // The visible window is expressed in the pixel space of the full tiled image,
                    // so each tile can be tested against it.
                    val src = android.graphics.Rect(
                        (left * width / state.drawSize.width).roundToInt(),
                        (top * height / state.drawSize.height).roundToInt(),
                        (right * width / state.drawSize.width).roundToInt(),
                        (bottom * height / state.drawSize.height).roundToInt()
                    )

                    var drawnTiles = 0
                    for (index in 0 until bitmaps.size) {
                        val boundaryX = index % divider
                        val boundaryY = index / divider
                        val boundaryLeft = boundaryX * tileWidth
                        val boundaryTop = boundaryY * tileHeight
                        // For example, with width 1001 and divider 2, tile column 0 covers 0 to
                        // 500 and column 1 covers 500 to 1001, so no edge pixels are lost.
                        val boundaryRight = if (boundaryX == divider - 1) width else boundaryLeft + tileWidth
                        val boundaryBottom = if (boundaryY == divider - 1) height else boundaryTop + tileHeight
                        val tileRect = android.graphics.Rect(boundaryLeft, boundaryTop, boundaryRight, boundaryBottom)

                        val tileBitmap = bitmaps[index]
                        val clippedRect = android.graphics.Rect(
                            max(tileRect.left, src.left),
                            max(tileRect.top, src.top),
                            min(tileRect.right, src.right),
                            min(tileRect.bottom, src.bottom)
                        )
                        // Only tiles that overlap the visible source area are drawn. Their
                        // destination is mapped back to draw coordinates with integer arithmetic
                        // before the conversion to Float.
                        if (!clippedRect.isEmpty) {
                            drawnTiles++
                            val tileDst = RectF(
                                (clippedRect.left * state.drawSize.width / width).toFloat(),
                                (clippedRect.top * state.drawSize.height / height).toFloat(),
                                (clippedRect.right * state.drawSize.width / width).toFloat(),
                                (clippedRect.bottom * state.drawSize.height / height).toFloat()
                            )
                            // The source rectangle is moved to the tile's own origin, because each
                            // tile bitmap starts at (0, 0).
                            val tileSrc = android.graphics.Rect(
                                clippedRect.left - tileRect.left, clippedRect.top - tileRect.top,
                                clippedRect.right - tileRect.left, clippedRect.bottom - tileRect.top
                            )
                            canvas.drawBitmap(tileBitmap, tileSrc, tileDst, paint)

                            if (debug) {
                                paint.color = Color.RED
                                paint.strokeWidth = 2f
                                paint.style = Paint.Style.STROKE
                                canvas.drawRect(tileDst, paint)
                            }
                        }
                    }

                    if (debug) {
                        paint.textSize = 40f
                        paint.style = Paint.Style.FILL
                        canvas.drawText(
                            "Tiles: $drawnTiles of ${bitmaps.size}",
                            left + 20f,
                            top + 20f + 40f,
                            paint
                        )
                        Log.debug("Drawing tiles: $drawnTiles of ${bitmaps.size}")
                    }
                }
            }
        }
    } else {
        // With neither a bitmap nor a thumbnail, the visible window is filled dark gray as a
        // placeholder.
        paint.color = Color.DKGRAY
        canvas.drawRect(left, top, right, bottom, paint)
    }

    if (debug) {
        paint.strokeWidth = 4f
        paint.style = Paint.Style.STROKE
        paint.color = Color.CYAN
        canvas.drawRect(
            left + 20f + safeLeft,
            top + 20f + safeTop,
            right - 20f - safeRight,
            bottom - 20f - safeBottom,
            paint
        )
    }
}

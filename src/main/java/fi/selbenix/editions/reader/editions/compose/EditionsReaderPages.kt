/*
 * Draws the edition reader: a table-of-contents drawer wraps a scaffold whose toolbar and grid
 * button cross-fade with the layout transition, over a black, inset-padded area holding the
 * swiper. The swiper is a LazyLayout that composes only the items the item provider reports inside
 * the state's current boundaries, sizes each to its layout rect and places it shifted by the
 * state's layout offset. Gestures on the layout feed back into EditionsReaderPagesState, which
 * owns the mode, the transition progress, the layout offset and the item attributes read during
 * measuring. Spread, back and cover items place their pages inside the item and add a selection
 * and bookmark overlay while not in Pages mode.
 */
package fi.selbenix.editions.reader.editions.compose

import android.annotation.SuppressLint
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.layout.LazyLayout
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import fi.selbenix.editions.R
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.analytics.AnalyticsCollector
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderEvent
import kotlinx.coroutines.launch
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

/**
 * Composes the reader screen around one shared pages state, wiring drawer, toolbar, swiper and
 * grid button to it.
 */
@SuppressLint("UnusedMaterial3ScaffoldPaddingParameter")
@Composable
internal fun EditionsReaderPages(
    model: EditionsReaderModel,
    state: EditionsReaderPagesState,
    modifier: Modifier = Modifier,
    gridButtonClicked: () -> Unit,
    analyticsCollector: AnalyticsCollector,
    onLinkClicked: OnLinkClicked,
    edition: LegacyEdition,
    bookmarksGateway: BookmarksGateway?,
    onEvent: (EditionsReaderEvent) -> Unit,
    onCloseClicked: () -> Unit,
) {
    // Opening and closing the drawer are suspending calls, so they run in this remembered scope
    // rather than inside the click handler.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val drawerScope = rememberCoroutineScope()

    TableOfContentsDrawer(
        state = drawerState,
        model = model,
        onArticleClick = { uuid: UUID -> state.goToPositionFromTapOnGrid(Position(uuid)) },
        onEvent = onEvent,
    ) { isDrawerOpen ->
        Scaffold(
            topBar = {
                // Don't show unless we're in Grid.
                if (state.mode != LayoutTransition.State.Pages) {
                    // Toolbar alpha is 1 minus the transition progress, the inverse of the grid
                    // button below, so at progress 0.25 the toolbar shows at 0.75 and the button
                    // at 0.25.
                    ToolBar(
                        Modifier.alpha(alpha = 1f - state.layoutInfo.value.transition.progress),
                        model,
                        isDrawerOpen,
                        { drawerScope.launch { drawerState.apply { if (isOpen) close() else open() } } },
                        onCloseClicked,
                    )
                }
            },
        ) { innerPadding ->
            Box(
                modifier = Modifier
                    .background(color = Color.Black, shape = RectangleShape)
                    .safeDrawingPadding()
                    .fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // The caller's modifier goes to the swiper, not to this screen's root.
                Swiper(
                    state = state,
                    modifier = modifier,
                    analyticsCollector = analyticsCollector,
                    onLinkClicked = onLinkClicked,
                    edition = edition,
                    bookmarksGateway = bookmarksGateway,
                )
                // The button's alpha follows the transition progress directly, so it is invisible
                // at progress 0 and fully shown at 1.
                GridButton(
                    modifier = Modifier
                        .size(50.dp)
                        .alpha(alpha = state.layoutInfo.value.transition.progress)
                        .align(Alignment.TopEnd),
                    onClick = gridButtonClicked,
                )
            }
        }
    }
}

/**
 * Icon button on a translucent black 50dp square that opens the content shelf.
 */
@Composable
fun GridButton(modifier: Modifier = Modifier, onClick: () -> Unit) {
    IconButton(
        modifier = modifier
            .background(Color(0x66000000), RectangleShape)
            .size(50.dp),
        onClick = onClick,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_apps_24dp_white),
            contentDescription = stringResource(R.string.see_content_shelf),
        )
    }
}

/**
 * Shows the selection border and bookmark button for a selected item, and nothing in Pages mode or
 * when the item is not selected.
 */
@Composable
internal fun GridItemOverlay(
    modifier: Modifier = Modifier,
    spread: EditionsSpreadModel,
    spreadInteractor: SpreadInteractor,
) {
    if (spreadInteractor.transition.state == LayoutTransition.State.Pages) {
        return
    }
    // Border alpha is 1 minus progress, so it fades out as the layout moves toward pages.
    if (spreadInteractor.isSelected && spreadInteractor.transition.state != LayoutTransition.State.Pages) {
        SelectedBorder(
            modifier = modifier,
            spreadInteractor.transition.progress.let { 1f - it },
        )
        val bookmarksGateway = spreadInteractor.bookmarksGateway
        if (bookmarksGateway != null) {
            // The bookmark button fades three times faster than the border: at progress 0.2 its
            // alpha is 1 - 0.6 = 0.4, and it reaches zero at progress 1/3. It is shown only when a
            // bookmarks gateway exists.
            BookmarkButton(
                spread = spread,
                edition = spreadInteractor.edition,
                bookmarksGateway = bookmarksGateway,
                modifier = Modifier.alpha(1f - 3 * spreadInteractor.transition.progress),
            )
        }
    }
}

/**
 * Draws a 5dp blue outline around the full area at the given alpha.
 */
@Composable
fun SelectedBorder(
    modifier: Modifier = Modifier,
    alpha: Float,
) {
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .alpha(alpha),
    ) {
        val width = this.size.width
        val height = this.size.height
        // Stroke width is converted with the canvas density; at 2x a 10px stroke on a 100x200
        // canvas gives a rect at (5,5) sized 90x190, whose centred stroke spans exactly 0..100 by
        // 0..200.
        val strokeWidth = 5.dp.toPx()

        // Inset by half the stroke so the whole border stays inside the bounds
        drawRect(
            color = Color(0xFF00AAEB),
            topLeft = Offset(x = strokeWidth / 2, y = strokeWidth / 2),
            size = Size(
                width = width - strokeWidth,
                height = height - strokeWidth,
            ),
            alpha = 1.0f,
            style = Stroke(width = strokeWidth),
            colorFilter = null,
            blendMode = DrawScope.DefaultBlendMode,
        )
    }
}

/**
 * Draws a two-page spread with the left and right pages in their own rects and the overlay over
 * the rect enclosing both.
 */
@Composable
internal fun SpreadItem(spread: EditionsSpreadModel.Spread, attributes: ItemLayoutAttributes, spreadInteractor: SpreadInteractor) {
    Box {
        // The crossword callback is remembered per interactor and spread, so the page gets the
        // same lambda across recompositions until either key changes.
        PageItem(
            modifier = Modifier.absoluteBounds(attributes.leftItemRect, LocalDensity.current),
            imageProvider = spreadInteractor.imageProvider,
            page = spread.left,
            scale = spreadInteractor.zoom,
            contentSize = spreadInteractor.windowSize,
            didStartFillingCrossword = remember(spreadInteractor, spread) {
                { spreadInteractor.didStartFillingCrossword(spread.left) }
            },
            onLinkClicked = spreadInteractor.onLinkClicked,
            transition = spreadInteractor.transition,
        )
        PageItem(
            modifier = Modifier.absoluteBounds(attributes.rightItemRect, LocalDensity.current),
            imageProvider = spreadInteractor.imageProvider,
            page = spread.right,
            scale = spreadInteractor.zoom,
            contentSize = spreadInteractor.windowSize,
            didStartFillingCrossword = remember(spreadInteractor, spread) {
                { spreadInteractor.didStartFillingCrossword(spread.right) }
            },
            onLinkClicked = spreadInteractor.onLinkClicked,
            transition = spreadInteractor.transition,
        )
        GridItemOverlay(
            modifier = Modifier.absoluteBounds(
                attributes.leftItemRect.union(attributes.rightItemRect),
                LocalDensity.current,
            ),
            spread = spread,
            spreadInteractor = spreadInteractor,
        )
    }
}

/**
 * Draws the back of an edition as a single page in the left rect, with the overlay covering only
 * that rect.
 */
@Composable
internal fun BackSpread(back: EditionsSpreadModel.Back, attributes: ItemLayoutAttributes, spreadInteractor: SpreadInteractor) {
    Box {
        PageItem(
            modifier = Modifier.absoluteBounds(attributes.leftItemRect, LocalDensity.current),
            imageProvider = spreadInteractor.imageProvider,
            page = back.page,
            scale = spreadInteractor.zoom,
            contentSize = spreadInteractor.windowSize,
            didStartFillingCrossword = remember(spreadInteractor, back) {
                { spreadInteractor.didStartFillingCrossword(back.page) }
            },
            onLinkClicked = spreadInteractor.onLinkClicked,
            transition = spreadInteractor.transition,
        )
        GridItemOverlay(
            modifier = Modifier.absoluteBounds(attributes.leftItemRect, LocalDensity.current),
            spread = back,
            spreadInteractor = spreadInteractor,
        )
    }
}

/**
 * Draws the cover as a single page in the right rect, with the overlay covering only that rect.
 */
@Composable
internal fun CoverSpread(cover: EditionsSpreadModel.Cover, attributes: ItemLayoutAttributes, spreadInteractor: SpreadInteractor) {
    Box {
        PageItem(
            modifier = Modifier.absoluteBounds(attributes.rightItemRect, LocalDensity.current),
            imageProvider = spreadInteractor.imageProvider,
            page = cover.page,
            scale = spreadInteractor.zoom,
            contentSize = spreadInteractor.windowSize,
            didStartFillingCrossword = remember(spreadInteractor, cover) {
                { spreadInteractor.didStartFillingCrossword(cover.page) }
            },
            onLinkClicked = spreadInteractor.onLinkClicked,
            transition = spreadInteractor.transition,
        )
        GridItemOverlay(
            modifier = Modifier.absoluteBounds(attributes.rightItemRect, LocalDensity.current),
            spread = cover,
            spreadInteractor = spreadInteractor,
        )
    }
}

/**
 * Lazy layout of reader items driven by the pages state, with zoom, pan, fling and tap gestures
 * forwarded to that state.
 */
@Composable
internal fun Swiper(
    state: EditionsReaderPagesState,
    modifier: Modifier = Modifier,
    analyticsCollector: AnalyticsCollector,
    onLinkClicked: OnLinkClicked,
    edition: LegacyEdition,
    bookmarksGateway: BookmarksGateway?,
) {
    // One TouchConnection is kept across recompositions and handed to both the gesture detector
    // and the item provider.
    val touchConnection = remember { TouchConnection() }
    val itemProvider = EditionsReaderPagesItemProvider(
        state = state,
        analyticsCollector = analyticsCollector,
        onLinkClicked = onLinkClicked,
        touchConnection = touchConnection,
        edition = edition,
        bookmarksGateway = bookmarksGateway,
    )
    LazyLayout(
        itemProvider = { itemProvider },
        modifier = modifier.pointerInput(Unit) {
            // Keyed on Unit, this gesture handler is installed once; the config lambda reads
            // state.mode each time it is evaluated, so it reports true whenever the mode is not
            // Pages.
            detectZoomGesturesAndFling(
                touchConnection,
                DetectZoomGesturesAndFlingConfig({ state.mode != LayoutTransition.State.Pages }),
                onZoom = { centroid, pan, zoom, _ -> state.onZoom(centroid, zoom, pan) },
                onFling = state::onFling,
                onPan = state::onDrag,
                onTap = state::onTap,
                onDoubleTap = state::onDoubleTap,
                onTouched = state::onTouched,
                onInteractionFinished = state::moveToStablePosition,
            )
        },
        measurePolicy = { constraints ->
            val boundaries = state.getBoundaries(constraints)
            val itemsIndexesInRange = itemProvider.getItemsIndexesInRange(boundaries)
            val measuredItems = itemsIndexesInRange.associateWith { itemIndex ->
                val layoutAttributes = state.layoutInfo.value.attributes[itemIndex]
                // Each visible item is measured to exactly its layout rect, truncated to whole
                // pixels, so a 412.7px wide rect measures at 412.
                compose(itemIndex).map { measurable ->
                    measurable.measure(Constraints.fixed(layoutAttributes.rect.width.toInt(), layoutAttributes.rect.height.toInt()))
                }
            }
            layout(constraints.maxWidth, constraints.maxHeight, emptyMap()) {
                // The layout fills the incoming max constraints, and each item's placeables go at
                // its rect position minus the scroll offset.
                measuredItems.forEach { (itemIndex, placeables) ->
                    placeItem(state, state.layoutInfo.value.attributes[itemIndex], placeables)
                }
            }
        },
    )
}

/**
 * Converts a pixel rect to dp and applies the size before the offset, so the child keeps its size
 * and is moved by the rect's left and top within its parent; at density 2 a left of 100px becomes
 * a 50dp offset.
 */
private fun Modifier.absoluteBounds(rect: Rect, density: Density) =
    with(density) {
        size(rect.width.toDp(), rect.height.toDp()).offset(rect.left.toDp(), rect.top.toDp())
    }

/**
 * Places every placeable of an item at its layout-space position minus the state's layout offset;
 * with rect.left 1200 and offset.x 1000 the item lands at x 200. Both values are truncated
 * separately before subtracting, and zIndex from the attributes orders overlapping items.
 */
private fun Placeable.PlacementScope.placeItem(
    state: EditionsReaderPagesState,
    attributes: ItemLayoutAttributes,
    placeables: List<Placeable>,
) {
    val x = attributes.rect.left.toInt() - state.layoutOffset.x.toInt()
    val y = attributes.rect.top.toInt() - state.layoutOffset.y.toInt()
    placeables.forEach { placeable ->
        placeable.placeRelative(x, y, attributes.zIndex)
    }
}

/**
 * Smallest rect enclosing both: (0,0,100,200) and (100,0,200,200) give (0,0,200,200).
 */
private fun Rect.union(other: Rect) = Rect(
    left = min(this.left, other.left),
    top = min(this.top, other.top),
    right = max(this.right, other.right),
    bottom = max(this.bottom, other.bottom),
)

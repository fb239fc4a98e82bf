/*
 * Holds the reader's paging state, and rememberPagesState creates it fresh or restores it through
 * EditionsReaderPagesStateSaver. Gestures (drag, zoom, fling, taps) never mutate the layout in
 * place; each builds a new LayoutInfo and assigns it to the layoutInfo MutableState, which drives
 * recomposition. Animations and settling go to LazyLayoutBehavior, which receives this state back
 * as a parameter. currentPosition names a content id. Its changes reach listeners only through
 * publishCurrentPosition, whose shared flow is collected from init by CurrentPositionCollector.
 * Helper methods map a position to a spread index, a page index, a snap point or a centre point.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.Context
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.Velocity
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderGesture
import fi.selbenix.editions.reader.editions.compose.layouts.LayoutUtils
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Keyed only on flingDecay, so a new scope or context does not rebuild the behaviour.
 */
@Composable
internal fun lazyLayoutFlingBehavior(
    scope: CoroutineScope,
    context: Context
): LazyLayoutBehavior {
    val flingDecay = rememberSplineBasedDecay<Offset>()
    return remember(flingDecay) {
        LazyLayoutBehavior(flingDecay, scope, context)
    }
}

@Composable
internal fun rememberPagesState(
    model: EditionsReaderModel,
    windowSize: IntSize,
    index: Int = 0,
    behaviour: LazyLayoutBehavior = lazyLayoutFlingBehavior(rememberCoroutineScope(), LocalContext.current),
    imageProvider: EditionsReaderImageProvider = EditionsReaderImageProvider(LocalDensity.current.density)
): MutableState<EditionsReaderPagesState> {
    val scope = rememberCoroutineScope()
    // Converts the Material 3 expanded top app bar height to pixels for the current density.
    val toolbarHeight = with(LocalDensity.current) {
        TopAppBarDefaults.TopAppBarExpandedHeight.toPx()
    }
    val layoutInfo = LayoutInfo(
        swiperSize = windowSize,
        toolbarHeight = toolbarHeight,
        model = model
    )
    // An index outside the model falls back to the first content id; first() throws if the model
    // has no content ids.
    val position = if (index in model.contentIds.indices) {
        Position(model.contentIds[index])
    } else {
        Position(model.contentIds.first())
    }
    val saver = EditionsReaderPagesStateSaver(
        model = model,
        toolbarHeight = toolbarHeight,
        windowSize = windowSize,
        behavior = behaviour,
        scope = scope,
        imageProvider = imageProvider
    )
    // The init lambda is used only when there is no saved Bundle; otherwise saver.restore builds
    // the state, and these values are ignored.
    val init = remember(position, layoutInfo, behaviour, scope, imageProvider) {
        {
            mutableStateOf(
                EditionsReaderPagesState(
                    currentPosition = position,
                    layoutInfo = layoutInfo,
                    behavior = behaviour,
                    scope = scope,
                    imageProvider = imageProvider
                )
            )
        }
    }

    return rememberSaveable(stateSaver = saver, init = init)
}

/**
 * Adds the scroll offset. For example, a tap at (100, 200) with layoutOffset (1080, 0) maps to
 * (1180, 200).
 */
internal fun screenToLayoutCoordinates(offset: Offset, state: EditionsReaderPagesState): Offset {
    return Offset(
        x = offset.x + state.layoutOffset.x,
        y = offset.y + state.layoutOffset.y
    )
}

internal class EditionsReaderPagesState(
    currentPosition: Position,
    layoutInfo: LayoutInfo,
    behavior: LazyLayoutBehavior,
    scope: CoroutineScope,
    val imageProvider: EditionsReaderImageProvider
) {
    /**
     * LayoutInfo is treated as immutable. Every change assigns a new value here, so readers of
     * .value recompose.
     */
    val layoutInfo: MutableState<LayoutInfo> = mutableStateOf(layoutInfo)

    /**
     * A plain var, not observable; listeners learn of changes only when publishCurrentPosition is
     * called.
     */
    var currentPosition: Position = currentPosition

    var latestGesture: EditionsReaderGesture = EditionsReaderGesture.None

    private val behavior: LazyLayoutBehavior = behavior
    private val scope: CoroutineScope = scope

    val numItems: Int
        get() = layoutInfo.value.spreads.size

    /**
     * Replay 0 with one extra buffer slot and DROP_OLDEST means emit never suspends, late
     * subscribers get no old value, and only the newest pending position survives.
     */
    private val currentPositionMutableSharedFlow = MutableSharedFlow<Position>(0, 1, BufferOverflow.DROP_OLDEST)
    val currentPositionSharedFlow = currentPositionMutableSharedFlow.asSharedFlow()

    /**
     * Internal so code outside this class can emit spread indexes; the public side is read-only.
     */
    internal val currentSpreadIndexMutableSharedFlow = MutableSharedFlow<Int>(0, 1, BufferOverflow.DROP_OLDEST)
    val currentSpreadIndexSharedFlow = currentSpreadIndexMutableSharedFlow.asSharedFlow()

    val spreads: List<EditionsSpreadModel>
        get() = layoutInfo.value.spreads

    val mode: LayoutTransition.State
        get() = layoutInfo.value.transition.state

    val swiperSize: IntSize
        get() = layoutInfo.value.swiperSize

    /**
     * In portrait each page of a spread is its own snap point (2); in landscape the whole spread
     * snaps as one.
     */
    private val numSnappingPointsPerSpread: Int
        get() = if (LayoutUtils.isPortrait(swiperSize)) 2 else 1

    val layoutOffset: Offset
        get() = layoutInfo.value.offsetState.value

    init {
        // Runs after every property above is initialised, and before the position collector
        // starts.
        behavior.restoreCurrentItemPosition(this)
        // distinctUntilChanged stops a republished, equal Position from reaching the collector
        // again.
        launchWithOuterScope(scope) {
            currentPositionSharedFlow
                .distinctUntilChanged()
                .collect(CurrentPositionCollector(this@EditionsReaderPagesState))
        }
    }

    /**
     * Returns the viewport in layout coordinates, grown by margin on every side. For example,
     * offset (1000, 0), maxWidth 1080, maxHeight 1920 and margin 50 give left 950, right 2130, top
     * -50 and bottom 1970.
     */
    fun getBoundaries(constraints: Constraints, margin: Int = 50): Rect {
        return Rect(
            left = layoutOffset.x - margin.toFloat(),
            right = layoutOffset.x + constraints.maxWidth.toFloat() + margin.toFloat(),
            top = layoutOffset.y - margin.toFloat(),
            bottom = layoutOffset.y + constraints.maxHeight.toFloat() + margin.toFloat()
        )
    }

    // A downward pan on unzoomed pages starts the zoom-out transition towards the grid.
    private fun processGoToGridOnPanDown(pan: Offset, centroid: Offset): Boolean {
        // In Pages mode the grid gesture starts only when the offset sits exactly at the stable
        // offset for the current position; while pages are between snap points, the pan is handled
        // as a plain drag.
        return if (layoutInfo.value.stableLayoutInfo(currentPosition).offsetState.value != layoutInfo.value.offsetState.value &&
            mode == LayoutTransition.State.Pages
        ) {
            false
        } else {
            // A pan counts as downward only when y is positive and more than twice |x|. For
            // example, (10, 30) passes because 30 > 20; (20, 30) fails.
            val isPanningDown = pan.y > 0.0f && pan.y > Math.abs(pan.x * 2)
            val attributes = layoutInfo.value.attributes.firstOrNull { it.zoom > 1.0f }
            // Starting only when no item is zoomed makes onZoom with 0.99 take its grid-transition
            // branch, which puts the mode into the transition.
            if (mode == LayoutTransition.State.Pages && isPanningDown && attributes == null) {
                onZoom(centroid, 0.99f, Offset.Zero)
                true
            } else {
                // Once the transition runs, pan distance sets the zoom. With height 2000 the
                // divisor is 800, so pan.y 80 gives 0.9; an upward pan gives more than 1.
                val zoom = 1.0f - pan.y / (layoutInfo.value.swiperSize.height / 2.5f)
                // In Grid mode, or in Pages mode without a qualifying downward pan, this returns
                // false, so onDrag applies the pan normally.
                if (mode != LayoutTransition.State.Running) {
                    return false
                }
                onZoom(centroid, zoom, Offset.Zero)
                true
            }
        }
    }

    /**
     * Returns the centre of the page showing this position. A one-id spread uses the rect centre.
     * In a two-id spread, each page centre lies a quarter of the width in from its edge; for a
     * rect from 0 to 2000, that is 500 for the left page and 1500 for the right.
     */
    fun centerPointForPosition(position: Position): Offset {
        val attributes = layoutInfo.value.attributes.firstOrNull { position.modelItemId in it.ids }
        return if (attributes == null) {
            Log.error("No attributes found for position $position")
            layoutOffset
        } else if (attributes.ids.size == 1) {
            attributes.rect.center
        } else {
            val idIndex = attributes.ids.indexOf(position.modelItemId)
            if (idIndex == -1) {
                Log.error("Position $position not found in attributes")
                layoutOffset
            } else if (idIndex == 0) {
                val leftCenterX = attributes.rect.centerLeft.x
                val rect = attributes.rect
                val leftPageCenterX = leftCenterX + ((rect.right - rect.left) / 4)
                val leftCenterY = attributes.rect.centerLeft.y
                Offset(leftPageCenterX, leftCenterY)
            } else if (idIndex == 1) {
                val rightCenterX = attributes.rect.centerRight.x
                val rect = attributes.rect
                val rightPageCenterX = rightCenterX - ((rect.right - rect.left) / 4)
                val rightCenterY = attributes.rect.centerRight.y
                Offset(rightPageCenterX, rightCenterY)
            } else {
                Log.error("Position $position not found in attributes")
                layoutOffset
            }
        }
    }

    fun contentIndexForPosition(currentPosition: Position): Int? {
        // An unknown position passes -1 to the model's mapping.
        return layoutInfo.value.model.indexToContentIndex(pageIndexForPosition(currentPosition))
    }

    fun goToGrid() {
        behavior.animateToGrid(this)
    }

    /**
     * Order matters: the position is set and published before the animation back to pages starts,
     * so the animation targets the tapped page.
     */
    fun goToPositionFromTapOnGrid(position: Position) {
        currentPosition = position
        latestGesture = EditionsReaderGesture.Tap
        publishCurrentPosition()
        behavior.animateToPages(this)
    }

    /**
     * Returns the spread index in landscape and the page index in portrait, matching
     * numSnappingPointsPerSpread; an unknown position gives 0.
     */
    fun indexForPosition(currentPosition: Position): Int {
        val spreadIndex = layoutInfo.value.attributes.indexOfFirst { currentPosition.modelItemId in it.ids }
        val pageIndex = layoutInfo.value.ids.indexOf(currentPosition.modelItemId)
        if (spreadIndex == -1 || pageIndex == -1) {
            Log.error("Position $currentPosition not found in attributes")
            return 0
        }
        return if (numSnappingPointsPerSpread == 1) spreadIndex else pageIndex
    }

    /**
     * Taps do not move the layout, so they need no settling.
     */
    fun moveToStablePosition(interactionType: InteractionType) {
        when (interactionType) {
            is InteractionType.Pan -> {
                behavior.moveToStablePosition(this, interactionType.centroid)
            }
            is InteractionType.Zoom -> {
                behavior.moveToStablePosition(this, interactionType.centroid)
            }
            InteractionType.Fling -> {
                behavior.moveToStablePosition(this)
            }
            InteractionType.Tap, InteractionType.DoubleTap -> Unit
        }
    }

    /**
     * Moves forward one snap point, clamped at the end, so the last position returns a position
     * equal to the current one. Landscape goes to the first id of the next spread. Portrait goes
     * to the next page id, except that a zoomed spread jumps to the next spread's first id.
     */
    fun nextPosition(): Position {
        val layoutInfo = layoutInfo.value
        val spreadIndex = layoutInfo.attributes.indexOfFirst { currentPosition.modelItemId in it.ids }
        val pageIndex = layoutInfo.ids.indexOf(currentPosition.modelItemId)
        return if (spreadIndex == -1 || pageIndex == -1) {
            Log.error("Current position not found in attributes")
            currentPosition
        } else if (numSnappingPointsPerSpread == 1) {
            Position(layoutInfo.attributes[(spreadIndex + 1).coerceAtMost(layoutInfo.attributes.size - 1)].ids.first())
        } else if (layoutInfo.attributes[spreadIndex].zoom > 1.0f) {
            val nextFocusedItemIndex = (spreadIndex + 1).coerceAtMost(layoutInfo.attributes.size - 1)
            if (spreadIndex == nextFocusedItemIndex) {
                currentPosition
            } else {
                Position(layoutInfo.attributes[nextFocusedItemIndex].ids.first())
            }
        } else {
            Position(layoutInfo.ids[(pageIndex + 1).coerceAtMost(layoutInfo.ids.size - 1)])
        }
    }

    /**
     * Counts ad spreads before this one; if the spread is not in the list, indexOf gives -1, the
     * loop is empty and the result is 0.
     */
    fun numAdsBeforeSpread(spread: EditionsSpreadModel): Int {
        val spreadIndex = layoutInfo.value.spreads.indexOf(spread)
        var count = 0
        for (i in 0 until spreadIndex) {
            if (layoutInfo.value.spreads[i].isAd()) {
                count++
            }
        }
        return count
    }

    fun onDoubleTap(offset: Offset) {
        // Double tap toggles zoom only in Pages mode, with no animation running and the tap inside
        // a zoomable item.
        if (mode != LayoutTransition.State.Pages || behavior.isRunning() || !layoutInfo.value.offsetIsInAZoomableItem(offset)) {
            return
        }
        behavior.toggleZoomWithAnimation(offset, this)
    }

    /**
     * A pan is either taken by the grid gesture or applied as a layout offset change, never both.
     */
    fun onDrag(pan: Offset, centroid: Offset) {
        if (processGoToGridOnPanDown(pan, centroid)) {
            return
        }
        layoutInfo.value = layoutInfo.value.layoutInfoWithPan(pan)
    }

    fun onFling(velocity: Velocity) {
        behavior.onFling(velocity, this)
    }

    fun onTap(offset: Offset) {
        // Taps act only in Grid mode when no animation runs; they select the tapped page.
        if (behavior.isRunning() || mode != LayoutTransition.State.Grid) {
            return
        }
        goToPositionFromTapOnGrid(positionAt(screenToLayoutCoordinates(offset, this)))
    }

    /**
     * Any new touch cancels the running animation so it does not fight the gesture.
     */
    fun onTouched() {
        behavior.cancelCurrentJob()
    }

    /**
     * The job is cancelled before the Grid check, so even an ignored zoom stops an animation.
     */
    fun onZoom(centroid: Offset, zoom: Float, pan: Offset) {
        behavior.cancelCurrentJob()
        if (mode == LayoutTransition.State.Grid) {
            return
        }
        // The requested zoom is capped at the behaviour's bounce limit.
        val maxBounceZoom = minOf(zoom, behavior.maxZoomBeforeBounce(this))
        val zoomedItem = layoutInfo.value.attributes.firstOrNull { it.zoom > 1.0f } ?: layoutInfo.value.transition.zoomedItem
        // The grid transition is used when zooming out with nothing zoomed, while a transition is
        // unfinished, or when it has source info; otherwise the zoomed item, or the transition's
        // zoomed item, is zoomed in place.
        if ((zoomedItem == null && zoom < 1.0f) || layoutInfo.value.transition.progress < 1.0f || layoutInfo.value.transition.sourceInfo != null) {
            layoutInfo.value = layoutInfo.value.layoutInfoWithGridTransition(currentPosition, maxBounceZoom, centroid, pan)
        } else {
            layoutInfo.value = layoutInfo.value.layoutInfoWithZoom(centroid, maxBounceZoom, pan, zoomedItem)
        }
    }

    fun pageIndexForPosition(currentPosition: Position): Int {
        return layoutInfo.value.ids.indexOf(currentPosition.modelItemId)
    }

    /**
     * The tapped spread's left half maps to its first id and the right half to its last id; a
     * one-page spread gives the same id for both.
     */
    fun positionAt(offset: Offset): Position {
        val layoutInfo = layoutInfo.value
        val spreadIndex = layoutInfo.attributes.indexOfFirst { it.rect.contains(offset) }
        return if (spreadIndex == -1) {
            Log.error("No spread found at $offset")
            currentPosition
        } else {
            val attributes = layoutInfo.attributes[spreadIndex]
            if (offset.x < attributes.rect.center.x) {
                Position(attributes.ids.first())
            } else {
                Position(attributes.ids.last())
            }
        }
    }

    /**
     * Mirrors nextPosition backwards, clamped at 0. Leaving a zoomed spread lands on the previous
     * spread's last id, its nearer page.
     */
    fun previousPosition(): Position {
        val layoutInfo = layoutInfo.value
        val spreadIndex = layoutInfo.attributes.indexOfFirst { currentPosition.modelItemId in it.ids }
        val pageIndex = layoutInfo.ids.indexOf(currentPosition.modelItemId)
        return if (spreadIndex == -1 || pageIndex == -1) {
            Log.error("Current position not found in attributes")
            currentPosition
        } else if (numSnappingPointsPerSpread == 1) {
            Position(layoutInfo.attributes[(spreadIndex - 1).takeIf { it >= 0 } ?: 0].ids.first())
        } else if (layoutInfo.attributes[spreadIndex].zoom > 1.0f) {
            val previousFocusedItemIndex = (spreadIndex - 1).takeIf { it >= 0 } ?: 0
            if (spreadIndex == previousFocusedItemIndex) {
                currentPosition
            } else {
                Position(layoutInfo.attributes[previousFocusedItemIndex].ids.last())
            }
        } else {
            Position(layoutInfo.ids[(pageIndex - 1).coerceAtLeast(0)])
        }
    }

    /**
     * Emits from a coroutine; with the drop-oldest buffer, a burst of calls leaves only the newest
     * position pending.
     */
    fun publishCurrentPosition() {
        launchWithOuterScope(scope) {
            currentPositionMutableSharedFlow.emit(currentPosition)
        }
    }

    fun resetZoom() {
        layoutInfo.value = layoutInfo.value.resetZoom()
    }

    fun setOffset(offset: Offset) {
        layoutInfo.value = layoutInfo.value.layoutInfoWithOffset(offset)
    }

    /**
     * Returns the target x offset for this position. For a zoomed spread without horizontal
     * padding, the current offset is clamped so the viewport stays inside the rect. For example,
     * with rect 0 to 3000 and width 1080 the range is 0 to 1920, so 2500 becomes 1920. Otherwise
     * the result is the page's own snap point, or the only one.
     */
    fun snapPointForPosition(position: Position): Float {
        val offsetX = layoutOffset.x
        val attributes = layoutInfo.value.attributes.firstOrNull { position.modelItemId in it.ids }
        return if (attributes == null) {
            Log.error("No attributes found for position $position")
            offsetX
        } else if (attributes.zoom > 1.0f && attributes.padding.width == 0.0f) {
            if (offsetX < attributes.rect.left) {
                attributes.rect.left
            } else if (offsetX > (attributes.rect.right - layoutInfo.value.swiperSize.width)) {
                attributes.rect.right - layoutInfo.value.swiperSize.width
            } else {
                offsetX
            }
        } else if (attributes.snappingPoints.isEmpty()) {
            Log.error("No snapping points found for position $position")
            offsetX
        } else {
            val idIndex = attributes.ids.indexOf(position.modelItemId)
            if (idIndex == -1) {
                Log.error("Position $position not found in attributes")
                offsetX
            } else if (attributes.snappingPoints.size == 1) {
                attributes.snappingPoints[0]
            } else {
                attributes.snappingPoints[idIndex]
            }
        }
    }

    /**
     * An unknown position gives 0, so callers cannot tell a miss from the first spread.
     */
    fun spreadIndexForPosition(currentPosition: Position): Int {
        val spreadIndex = layoutInfo.value.attributes.indexOfFirst { currentPosition.modelItemId in it.ids }

        return if (spreadIndex == -1) {
            Log.error("Position $currentPosition not found in attributes")
            0
        } else {
            spreadIndex
        }
    }

    fun updateModel(viewModel: EditionsReaderModel) {
        layoutInfo.value = layoutInfo.value.layoutWithUpdateModel(viewModel, currentPosition)
    }

    /**
     * Resizes keep the current mode's layout; resizes during a running transition are ignored.
     */
    fun updateSize(size: IntSize) {
        when (mode) {
            LayoutTransition.State.Grid -> layoutInfo.value = layoutInfo.value.layoutInfoGrid(currentPosition, size)
            LayoutTransition.State.Pages -> layoutInfo.value = layoutInfo.value.layoutWithSize(size, currentPosition)
            LayoutTransition.State.Running -> Unit
        }
    }
}

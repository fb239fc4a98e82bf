/*
 * Drives the reader's page and grid layouts after touch input ends: it turns fling velocities into
 * decay animations, snaps pages to their positions, bounces zoom and scroll offsets back into
 * range, and animates between the pages and grid layouts. Each operation reads the shared
 * EditionsReaderPagesState, then writes new offsets or LayoutInfo values into it from coroutines
 * launched on the given scope. Pan, zoom and snap animations are stored in currentJob, and layout
 * transitions are stored in currentGridTransitionJob. onFling records the swipe direction, and a
 * later moveToStablePosition uses that direction to choose the next page, so onFling must run
 * first for a swipe to take effect.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.Context
import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateDecay
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.Velocity
import fi.selbenix.common.Helpers
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderGesture
import fi.selbenix.editions.reader.util.ZoomFactor
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds no layout data of its own; all geometry comes from the state passed to each method, so one
 * instance can serve a state whose layout changes between calls.
 */
internal class LazyLayoutBehavior(
    internal val flingSpec: DecayAnimationSpec<Offset>,
    private val scope: CoroutineScope,
    private val context: Context,
) {
    /**
     * Job for the latest fling, zoom, snap or bounce animation; cancelCurrentJob cancels only this
     * job, never the grid transition job.
     */
    internal var currentJob: Job? = null
    /**
     * Job for the pages/grid transition animation; it sets itself back to null once its animation
     * completes.
     */
    internal var currentGridTransitionJob: Job? = null

    /**
     * Swipe direction recorded by onFling and read by moveToStablePosition, which resets it to
     * None after snapping; in Grid mode onFling resets it directly.
     */
    private var fling = Fling.None

    enum class Fling { Left, Right, None }

    /**
     * In Pages mode, moves x back to the current position's snap point and keeps y unchanged; Grid
     * and Running modes are left untouched.
     */
    fun restoreCurrentItemPosition(state: EditionsReaderPagesState) =
        when (state.mode) {
            LayoutTransition.State.Grid, LayoutTransition.State.Running -> Unit // NOP
            LayoutTransition.State.Pages -> {
                val snapPoint = state.snapPointForPosition(state.currentPosition)
                val y = state.layoutOffset.y
                state.setOffset(Offset(snapPoint, y))
                // Zoom is reset only when the current spread is not itself zoomed, so a zoomed
                // page stays zoomed after the x restore.
                resetZoomIfNeeded(state)
            }
        }

    fun cancelCurrentJob() {
        currentJob?.cancel()
        currentJob = null
    }

    /**
     * pointerLocation is the gesture focus used for zoom bounces; without it, only a zoom below 1
     * is corrected, using the current position's centre.
     */
    fun moveToStablePosition(
        state: EditionsReaderPagesState,
        pointerLocation: Offset? = null,
    ) =
        when (state.mode) {
            // A transition left partway through is completed in whichever direction its progress
            // favours.
            LayoutTransition.State.Running -> finishGridTransition(state)
            LayoutTransition.State.Pages -> {
                // A zoomed page panned within its legal bounds counts as already stable, and then
                // nothing is done.
                if (!offsetIsWithingStableZoomedContent(state)) {
                    if (needsToBounceFromZoom(state)) {
                        bounceBackToStablePositionFromZoomIfNeeded(state, pointerLocation)
                    } else {
                        cancelCurrentJob()

                        // Position implied by the drag offset alone, before the recorded fling
                        // direction is considered.
                        val nextPosition = calculateNextPositionFromCurrentOffset(state)
                        val currentIndex = state.indexForPosition(state.currentPosition)
                        val nextIndex = state.indexForPosition(nextPosition)

                        // Fling.Right (velocity.x below -1000) advances and Fling.Left goes back,
                        // unless the drag offset already points the opposite way; in that case the
                        // page stays at the current position. For example, a Right fling whose
                        // offset implies a lower index keeps the current position.
                        when (fling) {
                            Fling.Right ->
                                state.currentPosition =
                                    when {
                                        nextIndex > currentIndex -> {
                                            state.nextPosition()
                                        }
                                        nextIndex < currentIndex -> {
                                            state.currentPosition
                                        }
                                        else -> {
                                            state.nextPosition()
                                        }
                                    }
                            Fling.Left ->
                                state.currentPosition =
                                    when {
                                        nextIndex < currentIndex -> {
                                            state.previousPosition()
                                        }
                                        nextIndex > currentIndex -> {
                                            state.currentPosition
                                        }
                                        else -> {
                                            state.previousPosition()
                                        }
                                    }
                            // Without a qualifying fling, the 20 % snap-distance rule in
                            // calculateNextPositionFromCurrentOffset decides the position.
                            Fling.None -> {
                                state.currentPosition = nextPosition
                            }
                        }

                        snapToCurrentIndexWithAnimation(state)
                        // The fling is consumed here, so a later settle without a new fling falls
                        // back to the offset rule.
                        fling = Fling.None
                    }
                } else Unit
            }
            LayoutTransition.State.Grid -> verticalBounceIfNeeded(state)
        }

    /**
     * In Pages mode, a fling either pans a zoomed page or only records a swipe direction for
     * moveToStablePosition; in Grid mode it runs a vertical decay scroll; while a transition is
     * running it is ignored.
     */
    fun onFling(velocity: Velocity, state: EditionsReaderPagesState) {
        when (state.mode) {
            LayoutTransition.State.Pages -> {
                cancelCurrentJob()

                if (offsetIsWithingStableZoomedContent(state)) {
                    // Velocities under 0.1 in both axes start no animation, leaving the current
                    // offset as it is.
                    if (abs(velocity.y) >= .1f || abs(velocity.x) >= .1f) {
                        val swiperWidth = state.layoutInfo.value.swiperSize.width
                        val firstZoomedPage =
                            state.layoutInfo.value.attributes.firstOrNull { it.zoom > 1f }
                                ?: return
                        val offset = state.layoutOffset
                        // Velocity is negated because offset grows opposite to the finger's
                        // movement.
                        val animationState =
                            AnimationState(
                                Offset.VectorConverter,
                                initialValue = offset,
                                initialVelocity = Offset(-velocity.x, -velocity.y)
                            )
                        currentJob =
                            scope.launch {
                                // The animated y is passed on as its change since the previous
                                // frame, with previousY starting at 0, while x is passed as an
                                // absolute value.
                                var previousY = 0f
                                animationState.animateDecay(flingSpec, false) {
                                    if (firstZoomedPage.rect.left < value.x &&
                                            (firstZoomedPage.rect.right - swiperWidth) > value.x
                                    ) {
                                        state.setOffset(
                                            Offset(
                                                value.x,
                                                value.y - previousY,
                                            )
                                        )
                                    } else {
                                        // Outside the zoomed page's horizontal range, x is pinned
                                        // to its nearest edge, left edge to right edge minus the
                                        // swiper width; y keeps decaying.
                                        val clampedX =
                                            Helpers.clamp(
                                                value.x.toInt(),
                                                firstZoomedPage.rect.left.toInt(),
                                                (firstZoomedPage.rect.right - swiperWidth).toInt()
                                            )
                                        state.setOffset(
                                            Offset(
                                                clampedX.toFloat(),
                                                value.y - previousY,
                                            )
                                        )
                                    }
                                    previousY = value.y
                                }
                            }
                    }
                } else {
                    // A swipe only counts when it is mostly horizontal and faster than 1000 in x:
                    // vx = 1500, vy = 200 gives Left; vx = -1500 gives Right; vx = 800 gives None.
                    val horizontal = abs(velocity.x) > abs(velocity.y)

                    when {
                        velocity.x > 1_000 && horizontal -> {
                            fling = Fling.Left
                            state.latestGesture = EditionsReaderGesture.LeftSwipe
                        }
                        velocity.x < -1_000 && horizontal -> {
                            fling = Fling.Right
                            state.latestGesture = EditionsReaderGesture.RightSwipe
                        }
                        else -> {
                            fling = Fling.None
                            state.latestGesture = EditionsReaderGesture.None
                        }
                    }
                }
            }
            LayoutTransition.State.Grid -> {
                cancelCurrentJob()
                fling = Fling.None

                if (abs(velocity.y) >= .1f) {
                    val offset = state.layoutOffset
                    val animationState =
                        AnimationState(
                            Offset.VectorConverter,
                            initialValue = offset,
                            initialVelocity = Offset(0f, -velocity.y)
                        )
                    // The decay scrolls freely past the ends, but is stopped once it overshoots
                    // the allowed range by maxGridBounceDistance or more.
                    currentJob =
                        scope.launch {
                            animationState.animateDecay(flingSpec, false) {
                                val currentOffset = value
                                // The top bound is the negative toolbar height, so the first row
                                // can scroll to sit below the toolbar.
                                val firstItemAllowedOffset = -state.layoutInfo.value.toolbarHeight
                                val lastItemAllowedOffset = state.layoutInfo.value.maxOffset.y
                                val target =
                                    currentOffset.y.coerceIn(
                                        firstItemAllowedOffset,
                                        lastItemAllowedOffset
                                    )
                                val bounceDistance = abs(currentOffset.y - target)
                                val gridBounceFactor = state.layoutInfo.value.maxGridBounceDistance

                                state.setOffset(currentOffset)

                                if (bounceDistance >= gridBounceFactor) {
                                    this.cancelAnimation()
                                    currentJob?.cancel()
                                    // Settles the grid offset right away, which starts the
                                    // vertical bounce back from the overshoot.
                                    moveToStablePosition(state)
                                }
                            }

                            // After the decay ends, the offset is settled, so any overshoot left
                            // over is bounced back.
                            moveToStablePosition(state)
                        }
                }
            }
            LayoutTransition.State.Running -> Unit
        }
    }

    /**
     * Any page zoomed above 1 makes this a zoom-out to 1 around the tap; otherwise it zooms in to
     * defaultZoom around the tap.
     */
    fun toggleZoomWithAnimation(offset: Offset, state: EditionsReaderPagesState) {
        val firstZoomedPageAttrs = state.layoutInfo.value.attributes.firstOrNull { it.zoom > 1f }
        if (firstZoomedPageAttrs != null) {
            resetZoomTo1WithAnimation(offset, state)
        } else {
            zoomInToDefaultZoomLevelWithAnimation(offset, state)
        }
    }

    private fun resetZoomTo1WithAnimation(offset: Offset, state: EditionsReaderPagesState) {
        val layoutCoordinates = screenToLayoutCoordinates(offset, state)
        // When resetZoom yields no layout for that point, the zoom-out is skipped entirely.
        val targetLayoutInfo = state.layoutInfo.value.resetZoom(layoutCoordinates) ?: return

        // The current position becomes the page under the tap, so the zoomed-out layout settles on
        // the page the user pointed at.
        state.currentPosition = state.positionAt(layoutCoordinates)

        animateZoom(state.layoutInfo.value, targetLayoutInfo, state)
    }

    private fun zoomInToDefaultZoomLevelWithAnimation(offset: Offset, state: EditionsReaderPagesState) {
        val targetZoom = defaultZoom(state)
        val newLayoutInfo = state.layoutInfo.value.layoutInfoWithZoomStable(
            focusPoint = offset,
            gestureZoom = targetZoom,
        )

        animateZoom(state.layoutInfo.value, newLayoutInfo, state)
    }

    /**
     * Runs a 300 ms tween from 0 to 1 and writes an interpolated LayoutInfo on every frame. It
     * then writes the exact target and publishes the position, so the final layout does not depend
     * on the last interpolation step.
     */
    private fun animateZoom(
        currentLayoutInfo: LayoutInfo,
        targetLayoutInfo: LayoutInfo,
        state: EditionsReaderPagesState,
    ) {
        val animationState = AnimationState(Float.VectorConverter, 0f)

        currentJob = scope.launch {
            animationState.animateTo(
                targetValue = 1f,
                animationSpec = tween(300),
                block = {
                    val newLayoutInfo =
                        interpolateLayoutInfo(
                            currentLayoutInfo,
                            targetLayoutInfo,
                            fraction = value,
                        )
                    state.layoutInfo.value = newLayoutInfo
                }
            )
            state.layoutInfo.value = targetLayoutInfo
            state.publishCurrentPosition()
        }
    }

    /**
     * Uses the first page whose zoom differs from 1. Below 1 it bounces back to 1. Above maxZoom
     * it bounces to maxZoom at the pointer. Otherwise it relays out at the same zoom, which
     * repositions a page that only bounced vertically. Without a pointer, only the below-1 case
     * runs.
     */
    private fun bounceBackToStablePositionFromZoomIfNeeded(
        state: EditionsReaderPagesState,
        pointerLocation: Offset?
    ) {
        val zoomedPage =
            state.layoutInfo.value.attributes.firstOrNull { it.zoom != 1f } ?: return

        if (zoomedPage.zoom < 1f) {
            bounceZoomTo1(pointerLocation, state)
        } else if (zoomedPage.zoom > maxZoom(state) && pointerLocation != null) {
            bounceZoomToZoom(pointerLocation, state, zoom = maxZoom(state))
        } else if (pointerLocation != null) {
            bounceZoomToZoom(pointerLocation, state, zoom = zoomedPage.zoom)
        }
    }

    private fun bounceZoomToZoom(
        pointerLocation: Offset,
        state: EditionsReaderPagesState,
        zoom: Float,
    ) {
        val newLayoutInfo = state.layoutInfo.value.layoutInfoWithZoomStable(pointerLocation, zoom)
        animateZoom(state.layoutInfo.value, newLayoutInfo, state)
    }

    private fun bounceZoomTo1(optLocation: Offset?, state: EditionsReaderPagesState) {
        val centerCoordinates = state.centerPointForPosition(state.currentPosition)
        // The pointer, converted to layout coordinates, is tried first and the current position's
        // centre second; if neither produces a layout, nothing is animated.
        val targetCoordinates = optLocation?.let { screenToLayoutCoordinates(it, state) } ?: centerCoordinates
        val targetLayoutInfo =
            state.layoutInfo.value.resetZoom(targetCoordinates)
                ?: state.layoutInfo.value.resetZoom(centerCoordinates)
                ?: return

        state.currentPosition = state.positionAt(targetCoordinates)

        animateZoom(state.layoutInfo.value, targetLayoutInfo, state)
    }

    /**
     * Only acts when y lies outside the range from the negative toolbar height to maxOffset.y; it
     * animates y back to the nearest bound and keeps x fixed.
     */
    fun verticalBounceIfNeeded(state: EditionsReaderPagesState) {
        val offset = state.layoutOffset
        val firstItemAllowedOffset = -state.layoutInfo.value.toolbarHeight
        val lastItemAllowedOffset = state.layoutInfo.value.maxOffset.y
        val target = offset.y.coerceIn(firstItemAllowedOffset, lastItemAllowedOffset)
        val maxFactor = state.layoutInfo.value.maxGridBounceDistance
        val factor = (abs(offset.y - target) / maxFactor).coerceIn(0f, 1f)

        // The further past the bounds, the longer the bounce back takes
        val minBounceBackTime = 250f
        // Duration grows with the square of the overshoot ratio, from 250 to 500 ms: a ratio of
        // 0.5 gives 0.25 × 250 + 250 = 312 ms, and a ratio of 1 or more gives 500 ms.
        val bounceBackTime = (factor * factor * minBounceBackTime + minBounceBackTime).toInt()

        if (offset.y < firstItemAllowedOffset || offset.y > lastItemAllowedOffset) {
            cancelCurrentJob()
            val animationState = AnimationState(Float.VectorConverter, offset.y)
            currentJob =
                scope.launch {
                    animationState.animateTo(
                        targetValue = target,
                        animationSpec = tween(bounceBackTime),
                        block = {
                            state.setOffset(Offset(offset.x, value))
                        }
                    )
                }
        }
    }

    /**
     * Looks up the attributes at the current spread index; a missing index counts as zoom 1, that
     * is, not zoomed.
     */
    private fun currentPositionIsZoomed(state: EditionsReaderPagesState) =
        (state.layoutInfo.value.attributes.getOrNull(state.spreadIndexForPosition(state.currentPosition))?.zoom
            ?: 1f) != 1f

    private fun resetZoomIfNeeded(state: EditionsReaderPagesState) =
        if (!currentPositionIsZoomed(state)) state.resetZoom()
        else Unit

    // ==============================================
    //  Grid transition
    // ==============================================

    private fun finishGridTransition(state: EditionsReaderPagesState) {
        // At a progress of 0.75 or less, the transition completes to the grid; above 0.75 it
        // completes to pages. Either way it only proceeds when the transition's source layout was
        // in Pages state.
        val progress = state.layoutInfo.value.transition.progress
        when {
            progress <= 0.75 -> {
                if (state.layoutInfo.value.transition.sourceInfo?.transition?.state ==
                        LayoutTransition.State.Pages
                ) {
                    animateTransitionToGrid(state)
                }
            }
            progress > 0.75 -> {
                if (state.layoutInfo.value.transition.sourceInfo?.transition?.state ==
                        LayoutTransition.State.Pages
                ) {
                    animateTransitionToPages(state)
                }
            }
        }
    }

    /**
     * Public entry points use a 500 ms base duration, in place of the longer defaults used when
     * finishing an interrupted transition.
     */
    fun animateToGrid(state: EditionsReaderPagesState) {
        animateTransitionToGrid(state, 500)
    }

    fun animateToPages(state: EditionsReaderPagesState) {
        animateTransitionToPages(state, 500)
    }

    /**
     * True while either a gesture animation or a layout transition is still active.
     */
    fun isRunning(): Boolean {
        return currentJob?.isActive == true || currentGridTransitionJob?.isActive == true
    }

    /**
     * Animate the transition to the grid layout.
     */
    private fun animateTransitionToGrid(state: EditionsReaderPagesState, duration: Int = 1000) {
        cancelCurrentJob()

        val currentTransitionProgress = state.layoutInfo.value.transition.progress
        val fromInfo = state.layoutInfo.value
        // The target grid layout is computed once from the current position, so positions changed
        // during the animation do not move the target.
        val toInfo = state.layoutInfo.value.layoutInfoGrid(state.currentPosition)
        val animation = AnimationState(Float.VectorConverter, initialValue = 0f)
        // Each step sets the layout info.
        // The animation duration is based on the current transition progress.
        val totalDuration =
            (250f + (duration - 250) * currentTransitionProgress.pow(4)).toInt()

        currentGridTransitionJob =
            scope.launch {
                animation.animateTo(
                    targetValue = 1f,
                    animationSpec = tween(totalDuration),
                    block = {
                        val newInfo =
                            interpolateLayoutInfo(
                                fromInfo,
                                toInfo,
                                fraction = this.value,
                                withTransition = true
                            )
                        state.layoutInfo.value = newInfo
                    }
                )
                // Set the final layout info once the animation has finished
                state.layoutInfo.value = toInfo
                currentGridTransitionJob = null
            }
    }

    private fun animateTransitionToPages(state: EditionsReaderPagesState, duration: Int = 2000) {
        cancelCurrentJob()

        val transitionProgress = state.layoutInfo.value.transition.progress

        // The starting layout reorders z-indices around the current position before interpolation
        // begins.
        val fromInfo = state.layoutInfo.value.run { copy(
            attributes = state.layoutInfo.value.sortZIndex(state.currentPosition, this.attributes)
        )}
        val toInfo = state.layoutInfo.value.stableLayoutInfo(state.currentPosition)
        val animation = AnimationState(Float.VectorConverter, initialValue = 0f)

        // Each step sets the layout info.
        // The animation duration is based on the current transition progress.
        val totalDuration = ((1 - transitionProgress) * duration).toInt()

        currentGridTransitionJob = scope.launch {
            animation.animateTo(
                targetValue = 1f,
                animationSpec = tween(totalDuration),
                block = {
                    val newInfo = interpolateLayoutInfo(fromInfo, toInfo, fraction = this.value, withTransition = true)
                    state.layoutInfo.value = newInfo
                }
            )

            // Set the final layout info once the animation has finished
            state.layoutInfo.value = toInfo
            currentGridTransitionJob = null
        }
    }

    // ==============================================
    //  Page transition. Bounce
    // ==============================================

    private fun snapToCurrentIndexWithAnimation(state: EditionsReaderPagesState) {
        // Snap point is read before the cancel, from the position moveToStablePosition has just
        // set.
        val snapPoint = state.snapPointForPosition(state.currentPosition)
        cancelCurrentJob()
        val offsetX = state.layoutOffset.x
        val animationState = AnimationState(Float.VectorConverter, initialValue = offsetX)
        currentJob =
            launchWithOuterScope(scope) {
                animationState.animateTo(
                    targetValue = snapPoint,
                    animationSpec = spring(Spring.DampingRatioNoBouncy, 1500f),
                    block = { state.setOffset(Offset(value, state.layoutOffset.y)) }
                )
                // Zoom reset and position publishing run only after the spring has reached the
                // snap point.
                resetZoomIfNeeded(state)
                state.publishCurrentPosition()
            }
    }

    /**
     * Compares the offset with the current snap point against 20 % of the swiper width. With a
     * width of 1000 and a snap point of 2000: offset 1850 keeps the current position, 1700 goes to
     * the previous one, and 2300 goes to the next one.
     */
    private fun calculateNextPositionFromCurrentOffset(state: EditionsReaderPagesState): Position {
        val offsetX = state.layoutOffset.x
        val snapPoint = state.snapPointForPosition(state.currentPosition)
        val snapDistance = state.layoutInfo.value.swiperSize.width * 0.2f
        val diff = snapPoint - offsetX

        return when {
            abs(diff) < snapDistance -> state.currentPosition
            diff > 0 -> state.previousPosition()
            else -> state.nextPosition()
        }
    }

    /**
     * True only when a page zoomed above 1 and at most maxZoom exists, x lies strictly inside its
     * pannable range, and the page sits vertically in a resting place.
     */
    private fun offsetIsWithingStableZoomedContent(state: EditionsReaderPagesState): Boolean {
        if (state.layoutInfo.value.attributes.isEmpty()) return false

        val swiperWidth = state.layoutInfo.value.swiperSize.width
        val offsetX = state.layoutOffset.x
        val firstBouncingPage = state.layoutInfo.value.attributes.firstOrNull {
            it.zoom > 1f && it.zoom <= maxZoom(state)
        } ?: return false

        val isWithinHorizontalBounds =
            firstBouncingPage.rect.left < offsetX &&
            (firstBouncingPage.rect.right - swiperWidth) > offsetX

        val pageHeight = firstBouncingPage.rect.height
        val swiperHeight = state.layoutInfo.value.swiperSize.height
        // A page shorter than the swiper must be exactly centred; a taller one must have its top
        // between swiperHeight − pageHeight and 0, so that no gap shows.
        val isWithinVerticalBouncing = if (pageHeight < swiperHeight) {
            firstBouncingPage.rect.top == ((swiperHeight - pageHeight) / 2)
        } else {
            (firstBouncingPage.rect.top <= 0f) && (firstBouncingPage.rect.top >= (swiperHeight - pageHeight))
        }

        return isWithinHorizontalBounds && isWithinVerticalBouncing
    }

    /** Max zoom before we consider it an invalid
     * state and bounce back to it */
    private fun maxZoom(state: EditionsReaderPagesState): Float {
        // Only pages at zoom 1 are measured here; if there are none, the limit is 4.
        val biggestPage = state.layoutInfo.value.attributes
            .filter { it.zoom == 1f }
            .maxByOrNull { maxOf(it.rect.width, it.rect.height) }

        return biggestPage?.let { page ->
            val size = maxOf(page.rect.width, page.rect.height)
            // The limit is 32_000 divided by the longer side and is never below 1: a side of 2000
            // gives 16, and a side of 64000 gives 0.5, which is raised to 1.
            val maxZoomFactor = 32_000f / size
            maxOf(maxZoomFactor, 1f)
        } ?: 4f

    }

    /**
     * Same formula as maxZoom, but measures every page whatever its current zoom.
     */
    fun maxZoomBeforeBounce(state: EditionsReaderPagesState): Float {
        val biggestPage = state.layoutInfo.value.attributes
            .maxByOrNull { maxOf(it.rect.width, it.rect.height) }

        return biggestPage?.let { page ->
            val size = maxOf(page.rect.width, page.rect.height)
            val maxZoomFactor = 32_000f / size
            maxOf(maxZoomFactor, 1f)
        } ?: 4f
    }

    /**
     * Default zoom when zooming in from zoom 1, based on the physical page size
     * and the configured zoom factor
     */
    private fun defaultZoom(state: EditionsReaderPagesState): Float {
        // When no page is at zoom 1, we fall back to 4.
        val firstUnzoomedPage =
            state.layoutInfo.value.attributes.firstOrNull { it.zoom == 1f } ?: return 4f

        // A spread holding more than one item is treated as two side-by-side pages, so only half
        // its width is used.
        val firstUnzoomedPageSize = if (firstUnzoomedPage.numItems == 1) {
            firstUnzoomedPage.rect.size
        } else {
            Size(firstUnzoomedPage.rect.size.width / 2, firstUnzoomedPage.rect.size.height)
        }

        val zoomFactor = ZoomFactor.zoomFactor(context)

        val dpi = context.resources.displayMetrics.densityDpi.toFloat()
        val pageSize = state.layoutInfo.value.pageSize
        // Treats the original page width as points, at 72 per inch, and the rendered width as
        // pixels divided by the screen dpi. Their ratio is the scale that gives physical size.
        val pageSizePointInches = state.layoutInfo.value.originalPageSize.width / 72f
        val actualSizeInches = pageSize.width / dpi
        val actualScalingFactor = pageSizePointInches / actualSizeInches
        // A zoom factor of zero or below is replaced by 1 before scaling.
        val actualZoomFactor = if (zoomFactor > 0f) zoomFactor else 1f // Invalid values fall back to 1.0
        val scaledPageSize = pageSize.scaleSize(actualScalingFactor * actualZoomFactor)

        // Worked example: 720 points is 10 inches, and 1600 px at 320 dpi is 5 inches, giving
        // scale 2; times a zoom factor of 1.5 this is 3, so the width becomes 4800. Divided by a
        // half-spread of 800 this gives 6, and the result is max(maxZoomFactor, 6).
        return max(state.layoutInfo.value.maxZoomFactor, scaledPageSize.width / firstUnzoomedPageSize.width)
    }

    private fun IntSize.scaleSize(multiplier: Float): IntSize =
        IntSize((width * multiplier).toInt(), (height * multiplier).toInt())

    /**
     * Any page below zoom 1 makes the layout need a zoom bounce.
     */
    private fun zoomIsBelowMinZoom(state: EditionsReaderPagesState) =
        state.layoutInfo.value.attributes.any { it.zoom < 1f }


    private fun zoomIsAboveMaxZoom(state: EditionsReaderPagesState) =
        state.layoutInfo.value.attributes.any { it.zoom > maxZoom(state) }

    /**
     * A bounce is needed when any page is outside zoom 1 to maxZoom. It is also needed when the
     * zoomed page rests badly vertically: a shorter page not at the floored centre, or a taller
     * page whose top is above 0 or below swiperHeight − pageHeight.
     */
    private fun needsToBounceFromZoom(state: EditionsReaderPagesState): Boolean {
        if (zoomIsBelowMinZoom(state)) return true
        if (zoomIsAboveMaxZoom(state)) return true

        // With no page zoomed within range and no zoom out of range, no bounce is needed.
        val zoomedPage =
            state.layoutInfo.value.attributes.firstOrNull { it.zoom > 1f && it.zoom <= maxZoom(state) }
                ?: return false

        val pageHeight = zoomedPage.rect.height
        val swiperHeight = state.layoutInfo.value.swiperSize.height
        var isVerticalBouncing = false

        if (pageHeight < swiperHeight) {
            if (zoomedPage.rect.top != floor((swiperHeight - pageHeight) / 2)) {
                isVerticalBouncing = true
            }
        } else if (zoomedPage.rect.top > 0f || zoomedPage.rect.top < (swiperHeight - pageHeight)) {
            isVerticalBouncing = true
        }

        return isVerticalBouncing || zoomIsBelowMinZoom(state) || zoomIsAboveMaxZoom(state)
    }
}

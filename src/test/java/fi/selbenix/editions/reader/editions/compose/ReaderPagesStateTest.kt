/*
 * Drives EditionsReaderPagesState with drags, flings, taps and double taps on a five-item model (a
 * cover and two spreads) sized 1000x1100. Animations launch on a scope that combines the main
 * dispatcher with a frame clock that delays 16 ms per frame. Idling the main looper for three
 * seconds therefore runs every animation to its end. After each gesture the test calls
 * moveToStablePosition or waits for the animation, then checks the position, the layout offset,
 * the zoom, the mode and the reported gesture.
 */
package fi.selbenix.editions.reader.editions.compose

import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.Velocity
import org.robolectric.RuntimeEnvironment
import fi.selbenix.editions.reader.editions.analytics.EditionsReaderGesture
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The pages state as the reader's gestures drive it, with animations run on the UI frame clock. */
@RunWith(RobolectricTestRunner::class)
class ReaderPagesStateTest {
    private val model = testModel(spreadCount = 2)
    // Frames every 16 ms of the main looper's clock
    private val frameClock = object : MonotonicFrameClock {
        override suspend fun <R> withFrameNanos(onFrame: (frameTimeNanos: Long) -> R): R {
            delay(16)
            return onFrame(SystemClock.uptimeMillis() * 1_000_000)
        }
    }
    /**
     * The shared Job lets tearDown cancel every animation that is still pending.
     */
    private val scope = CoroutineScope(Dispatchers.Main + frameClock + Job())
    private val state = EditionsReaderPagesState(
        Position(model.contentIds[0]),
        LayoutInfo(swiperSize = IntSize(1000, 1100), toolbarHeight = 100f, model = model),
        LazyLayoutBehavior(exponentialDecay(), scope, RuntimeEnvironment.getApplication()),
        scope,
        EditionsReaderImageProvider(1f),
    )
    private val centre = Offset(500f, 550f)

    @After
    fun tearDown() = scope.cancel()

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    private fun drag(dx: Float) {
        // onTouched precedes the drag, as at the start of a gesture.
        state.onTouched()
        state.onDrag(Offset(dx, 0f), centre)
    }

    @Test
    fun aShortDragSnapsBackAndALongerOneMovesOnePage() {
        // A 150 px drag falls short of the next page and snaps back to offset 0; a 300 px drag
        // moves to the first spread's left page at 1016, the same snapping point that the layout
        // test derives for this size.
        drag(-150f)
        state.moveToStablePosition(InteractionType.Pan(centre))
        settle()
        assertEquals(Position(model.contentIds[0]), state.currentPosition)
        assertEquals(0f, state.layoutOffset.x)

        drag(-300f)
        state.moveToStablePosition(InteractionType.Pan(centre))
        settle()
        assertEquals(Position(model.contentIds[1]), state.currentPosition)
        assertEquals(1016f, state.layoutOffset.x)
    }

    @Test
    fun aFlingMovesOnePageInItsDirectionEvenBelowTheSnapDistance() {
        // A fling of 2000 px/s after a drag of only 50 px still moves one page forward, and the
        // result is reported as RightSwipe.
        drag(-50f)
        state.onFling(Velocity(-2000f, 0f))
        state.moveToStablePosition(InteractionType.Fling)
        settle()
        assertEquals(Position(model.contentIds[1]), state.currentPosition)
        assertEquals(EditionsReaderGesture.RightSwipe, state.latestGesture)

        drag(20f)
        state.onFling(Velocity(2000f, 0f))
        state.moveToStablePosition(InteractionType.Fling)
        settle()
        assertEquals(Position(model.contentIds[0]), state.currentPosition)
        assertEquals(EditionsReaderGesture.LeftSwipe, state.latestGesture)
    }

    @Test
    fun doubleTapZoomsInAndOutAgain() {
        // The first double tap zooms the cover; the second restores zoom 1 and offset 0.
        state.onDoubleTap(centre)
        settle()
        assertTrue(state.layoutInfo.value.attributes[0].zoom > 1f)

        state.onDoubleTap(centre)
        settle()
        assertEquals(1f, state.layoutInfo.value.attributes[0].zoom)
        assertEquals(0f, state.layoutOffset.x)
    }

    @Test
    fun aTapInTheGridOpensThatPage() {
        state.goToGrid()
        settle()
        assertEquals(LayoutTransition.State.Grid, state.mode)

        // The left page of the second spread
        val rect = state.layoutInfo.value.attributes[2].rect
        state.onTap(Offset(rect.left + rect.width / 4, rect.center.y) - state.layoutOffset)
        settle()
        assertEquals(LayoutTransition.State.Pages, state.mode)
        assertEquals(Position(model.contentIds[3]), state.currentPosition)
        assertEquals(EditionsReaderGesture.Tap, state.latestGesture)
    }
}

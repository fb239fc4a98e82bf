package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Runnable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** When a page asks for its image again, as the canvas's sizes and the reader's transitions come. */
@RunWith(RobolectricTestRunner::class)
class PageItemImageStateTest {
    /** The image requests that the state starts; none of them runs. */
    private var requests = 0
    private val scope = CoroutineScope(object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) { requests++ }
    })

    @Test
    fun aZoomedPageSizedDuringATransitionIsRenderedInFullWhenTheTransitionEnds() {
        val state = PageItemImageState(testPage(1), EditionsReaderImageProvider(1f), 160, scope)

        // While the transition runs the canvas grows, but the zoomed page's target size stays
        state.setNewSize(IntSize(900, 1100), 2f, useFullRender = false)
        state.setNewSize(IntSize(1000, 1200), 2f, useFullRender = false)
        assertEquals(1, requests)

        state.setNewSize(IntSize(1000, 1200), 2f, useFullRender = true)
        assertEquals(2, requests)
    }
}

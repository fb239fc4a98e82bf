/*
 * Tests when a page asks for its image again. The first test drives PageItemImageState directly
 * through a scope whose dispatcher only counts what it receives, so each image request shows up as
 * one increment and never runs. The second test composes PageItem in a ComponentActivity with
 * native graphics, writing a red thumbnail and a green full-page bitmap for page 1. It reads the
 * pixel at the centre of the drawn window while the transition runs and again after the transition
 * ends.
 */
package fi.selbenix.editions.reader.editions.compose

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.IntSize
import fi.selbenix.ads.AdManager
import fi.selbenix.common.StorageOption
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.editions.closeReaders
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider
import java.io.File
import java.time.Duration
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Runnable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/** When a page asks for its image again, as the canvas's sizes and the reader's transitions come. */
@RunWith(RobolectricTestRunner::class)
class PageItemImageStateTest {
    /** The screens opened, closed with the reader instance after each test. */
    private val screens = mutableListOf<ActivityController<ComponentActivity>>()

    @After
    fun tearDown() = closeReaders(screens)

    /** The image requests that the state starts; none of them runs. */
    private var requests = 0
    /**
     * dispatch never runs the block, so a launched request stays suspended and only the count
     * changes.
     */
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

        // The same size with full render on is a new request, which brings the count to 2.
        state.setNewSize(IntSize(1000, 1200), 2f, useFullRender = true)
        assertEquals(2, requests)
    }

    /**
     * Drawn on the screen: the page's thumbnail is red and its full render green. The canvas's
     * size callback comes again at the same size when the transition ends, because its lambda
     * holds the transition.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPageIsDrawnInFullWhenTheTransitionEndsAtTheSameSize() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val dir = File(context.filesDir, "issue").apply { mkdirs() }
        // Both files are 8x10 PNGs of one colour, so the centre pixel shows which image is drawn:
        // red for the thumbnail, green for the full render.
        for ((name, color) in listOf("thumb1.png" to Color.RED, "page1.bs" to Color.GREEN)) {
            File(dir, name).outputStream().use {
                Bitmap.createBitmap(8, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
        File(dir, "page1.mdf").writeText("mdf")
        File(dir, "page1.ts").writeText("ts")
        val queue = URLDownloadQueue("test", context)
        EditionsReader.configureInstance(AdManager.create(context, "test", StorageOption.INTERNAL, queue),
            context.getSystemService(WindowManager::class.java)!!.defaultDisplay, context)
        // Held in mutable state so that replacing it recomposes PageItem with the new transition.
        val transition = mutableStateOf(LayoutTransition(state = LayoutTransition.State.Running))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { screens += it }.get()
        activity.setContent {
            PageItem(
                imageProvider = EditionsReaderImageProvider(1f), page = testPage(1, dir), scale = 1f,
                contentSize = IntSize(400, 500), didStartFillingCrossword = {}, onLinkClicked = {}, transition = transition.value,
            )
        }
        // Mixes real sleeps with looper time, so that work running in real time and work posted to
        // the main looper can both finish.
        fun settle() = repeat(20) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        // Draws the whole decor view into a bitmap and returns its centre pixel.
        fun centre(): Int {
            val view = activity.window.decorView
            val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(screen))
            return screen.getPixel(view.width / 2, view.height / 2)
        }
        settle()
        // While the transition is running, only the thumbnail is shown.
        assertEquals(Color.RED, centre())

        // A LayoutTransition built with its default state replaces the running one; after
        // settling, the full render is drawn.
        transition.value = LayoutTransition()
        settle()

        assertEquals(Color.GREEN, centre())
    }
}

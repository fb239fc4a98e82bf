package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.talentum.talouselama.R
import fi.selbenix.ads.AdView
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.reader.editions.EditionsReaderActivity
import fi.selbenix.editions.reader.editions.closeReaders
import fi.selbenix.editions.stub.IssueArchiveBuilder
import fi.selbenix.maggio.library.MaggioStandaloneApplication
import fi.selbenix.maggio.library.ScreensTestLaunch.waitFor
import fi.selbenix.stubs.FileServer
import java.io.File
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * Slot ads from the program's start: the launch's ad manager gets the stand-in server's slot bookings, and an issue
 * that names a booked slot shows them in the reader, placed before it opens or, in dynamic mode, as it is read.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MaggioStandaloneApplication::class)
class SlotAdsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    private var server: FileServer? = null

    @Before
    fun setUp() = AdManagerHolder.invalidate()

    @After
    fun tearDown() {
        closeReaders(controllers.reversed())
        server?.close()
        AdManagerHolder.invalidate()
    }

    /** Launches the program on a server whose issues name the slots and whose bookings give "front" two ads. */
    private fun launch(appConfig: String, vararg slots: String): LibraryActivity {
        val served = File(context.cacheDir, "served")
        val entries = slots.map { slot ->
            val guid = UUID.nameUUIDFromBytes(slot.toByteArray()).toString()
            IssueArchiveBuilder(guid, "Issue $slot").pages(7).adSlot(slot).writeTo(File(served, guid), "http://localhost:18780/$guid")
            File(served, "$guid/issue-list-entry.json").readText()
        }
        File(served, "issues.json").writeText(entries.joinToString(",", "[", "]"))
        File(served, "config").writeText("{\"maggio_enabled\": true, \"richie_app_id\": \"magazine\", $appConfig" +
            "\"editions_issue_list_url\": \"http://localhost:18780/issues.json\"}")
        File(served, "dist").mkdirs()
        File(served, "dist/entitlements").writeText("{\"entitlements\": []}")
        File(served, "ads/v2").mkdirs()
        File(served, "ads/v2/slots").writeText("{\"slots\": {\"front\": [\"slot-ad-1\", \"slot-ad-2\"]}}")
        shadowOf(context).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE)
        server = FileServer(served, 18780)
        val library = Robolectric.buildActivity(LibraryActivity::class.java).setup().also { controllers += it }.get()
        waitFor { library.findViewById<View>(R.id.m_library_container)!!.visibility == View.VISIBLE }
        waitFor { IssueCatalogHolder.getIssueCatalog()?.issues?.size == slots.size }
        IssueCatalogHolder.getIssueCatalog()!!.issues.forEach { IssueDownloader.downloadIssue(it) }
        waitFor { library.findViewById<RecyclerView>(R.id.m_grid)?.childCount == slots.size + 1 }
        return library
    }

    /** Opens the library's issue of that name in the reader. */
    private fun LibraryActivity.read(name: String): Activity {
        val grid = findViewById<RecyclerView>(R.id.m_grid)!!
        grid.children.first { it.findViewById<TextView>(R.id.m_name)?.text == name }.performClick()
        var started: Intent? = null
        waitFor { started = shadowOf(this).nextStartedActivity; started != null }
        val reader = Robolectric.buildActivity(EditionsReaderActivity::class.java, started).setup().also { controllers += it }.get()
        idleFor(1500)
        return reader
    }

    /** The slot ad that fills the screen after each of the swipes, or null for a page. */
    private fun Activity.adsShownSwiping(swipes: Int): List<String?> = (0 until swipes).map {
        val decor = window.decorView
        val downTime = SystemClock.uptimeMillis()
        for (step in 0..9) {
            val action = when (step) { 0 -> MotionEvent.ACTION_DOWN; 9 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            root(decor)!!.measureAndLayoutForTest()
            decor.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, decor.width * (0.8f - step * 0.05f), decor.height / 2f, 0))
            idleFor(8)
        }
        idleFor(1500)
        root(decor)!!.measureAndLayoutForTest()
        views(decor).filterIsInstance<AdView>().firstOrNull { ad ->
            IntArray(2).also { ad.getLocationInWindow(it) }[0] == 0 && ad.width == decor.width
        }?.let { (it.getChildAt(0) as TextView).text.toString() }
    }

    private fun root(view: View): RootForTest? = view as? RootForTest ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { root(it) }

    private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.children?.flatMap { views(it) }?.toList() ?: emptyList())

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Placed before the reader opens: one booked ad after each spread but the last; an unbooked slot gets none. */
    @Test
    fun preplacedSlotAdsStandBetweenTheSpreads() {
        val library = launch("", "front", "back")

        // Portrait shows a spread's pages one by one
        assertEquals(listOf("slot-ad-1", null, null, "slot-ad-2"), library.read("Issue front").adsShownSwiping(4))
        assertEquals(listOf(null, null), library.read("Issue back").adsShownSwiping(2))
    }

    /** In dynamic mode the reader places the slot's ad as it is read: around the first spread that it swipes to. */
    @Test
    fun dynamicSlotAdComesWhileSwiping() {
        val library = launch("\"epaper_ad_placement_mode\": \"dynamic\", ", "front")

        assertEquals(listOf(null, null, "slot-ad-1", null), library.read("Issue front").adsShownSwiping(4))
    }
}

/*
 * Drives EditionsReaderActivity end to end under Robolectric. setUp configures the EditionsReader
 * singleton with an ad manager, a bookmarks gateway that records additions and a link delegate
 * that records ad links. presentIssue builds a five-page archive, runs it through
 * Factory.processIssue and registers the result with the recording AnalyticsListener; openReader
 * then launches the activity on it. Touch helpers lay out the compose root, find targets among
 * merged semantics nodes and dispatch raw MotionEvents to the decor view. Every reader opened goes
 * into readers, so that tearDown can close the ones still open and drop the reader instance.
 */
package fi.selbenix.editions.reader.editions

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.AdView
import fi.selbenix.common.StorageOption
import fi.selbenix.common.shared.OpenLinkDelegate
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.EditionsHolder
import fi.selbenix.editions.reader.AnalyticsListener
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.ExternalEventReceiver
import fi.selbenix.editions.reader.TarKeyStore
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.loading.Factory
import fi.selbenix.editions.reader.model.Issue
import fi.selbenix.editions.reader.model.view.IssueViewModel
import fi.selbenix.editions.reader.rendering.IssueRenderingLifecycle
import fi.selbenix.editions.stub.IssueArchiveBuilder
import fi.selbenix.stubs.FileServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors

/**
 * The reader screen opened on an issue processed from an archive as the program does it: events
 * are what reaches the issue's AnalyticsListener.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderScreenTest {
    private val context = RuntimeEnvironment.getApplication()
    private val guid = "5f0c1d2e-3a4b-4c5d-8e9f-0a1b2c3d4e5f"
    /**
     * Each recorder callback appends a short line here, and the tests compare against these exact
     * strings in order, so their format is part of the assertions.
     */
    private val events = mutableListOf<String>()
    /**
     * Filled by the fake gateway as "title pageNumber".
     */
    private val bookmarks = mutableListOf<String>()
    /**
     * URLs handed to the host through onOpenAdLink.
     */
    private val links = mutableListOf<String>()

    private val recorder = object : AnalyticsListener {
        // The product tag comes from the intent extra that openReader sets, so it reads "weekly".
        override fun onOpenedTOC(info: AnalyticsListener.AnalyticsInfo, orientation: String) { events += "toc open ${info.getProductTag()}" }
        override fun onClosedTOC(info: AnalyticsListener.AnalyticsInfo, orientation: String) { events += "toc close ${info.getProductTag()}" }
        override fun onDidStartFillingCrossword(
            info: AnalyticsListener.AnalyticsInfo, index: Int, crosswordIndex: Int,
            pageTitle: String, pageKicker: String, pageAnalyticsId: String, orientation: String,
        ) { events += "crossword $crosswordIndex" }
        override fun onDidStartReading(info: AnalyticsListener.AnalyticsInfo) { events += "start" }
        override fun onIssueReadingActivityDestroy(info: AnalyticsListener.AnalyticsInfo) { events += "end" }
        override fun onLinkClicked(info: AnalyticsListener.AnalyticsInfo, pageIndex: String, url: String) {
            events += "link $url"
        }
        // Page numbers start at 0 while analytics ids start at page-1: the first page is reported
        // as "page 0 of 5 page-1 none".
        override fun onNavigatedToPage(
            activity: Activity, info: AnalyticsListener.AnalyticsInfo, index: Int, pageNumber: Int, pageCount: Int,
            pageId: String, pageTitle: String, pageKicker: String, pageAnalyticsId: String,
            gesture: String, orientation: String,
        ) { events += "page $pageNumber of $pageCount $pageAnalyticsId $gesture" }
        override fun onNavigatedToThumbnailGrid(info: AnalyticsListener.AnalyticsInfo, gesture: String, orientation: String) {
            events += "grid"
        }
        override fun onRotated(info: AnalyticsListener.AnalyticsInfo, orientation: String) { events += "rotated $orientation" }
    }

    @Before
    fun setUp() {
        shadowOf(context).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val queue = URLDownloadQueue("test", context)
        val adManager = AdManager.create(context, "test", StorageOption.INTERNAL, queue)
        EditionsReader.configureInstance(adManager, context.getSystemService(WindowManager::class.java)!!.defaultDisplay, context)
        // No page is ever reported as bookmarked; addBookmark records the call and reports success
        // at once, while removeBookmark reports false.
        EditionsReader.getInstance().bookmarksGateway = object : BookmarksGateway {
            override fun isPageBookmarked(pageNumber: Int, editionId: String) = false
            override fun addBookmark(pageNumber: Int, editionTitle: String, editionId: String, callback: (Boolean) -> Unit) {
                bookmarks += "$editionTitle $pageNumber"
                callback(true)
            }
            override fun removeBookmark(pageNumber: Int, editionId: String, callback: (Boolean) -> Unit) = callback(false)
        }
        // Ad links are answered as handled by the host and recorded in links; the first test
        // expects the cover link to arrive here.
        EditionsHolder.configure(object : OpenLinkDelegate {
            override fun onOpenAdLink(url: String): OpenLinkDelegate.Action {
                links += url
                return OpenLinkDelegate.Action.HandledByHost
            }
        })
    }

    /** The readers opened; those still open are closed before the reader instance goes. */
    private val readers = mutableListOf<ActivityController<EditionsReaderActivity>>()

    @After
    fun tearDown() = closeReaders(readers)

    /** A five-page issue whose cover is one link, processed as a downloaded issue is. */
    private fun presentIssue(more: IssueArchiveBuilder.() -> Unit): String {
        // Every input goes under filesDir/issue: the issue JSON, the tar archive and the ads
        // directory that processIssue is given.
        val dir = File(context.filesDir, "issue").apply { mkdirs() }
        val builder = IssueArchiveBuilder(guid, "Issue 1").pages(5).coverLink("https://example.com/story").apply(more)
        File(dir, "partial-issue.json").writeText(builder.issueJson())
        File(dir, "issue.tar").writeBytes(builder.archive())
        File(dir, "ads").mkdirs()
        val queue = URLDownloadQueue("test", context)
        // Processing runs on its own single-thread executor, so the result arrives asynchronously
        // through the listener.
        val factory = Factory(EditionsReader.getInstance().adManager, queue, Executors.newSingleThreadExecutor(), TarKeyStore(context))
        var issue: Issue? = null
        factory.processIssue(guid, File(dir, "partial-issue.json"), dir, File(dir, "ads"), File(dir, "issue.tar"),
            object : Factory.ProcessingListener {
                override fun onIssueProcessed(processed: Issue, issueJsonData: ByteArray) { issue = processed }
                override fun onIssueProcessingFailed(e: Exception) = throw e
                override fun onIssueProcessingProgress(progress: Float) {}
            })
        // Polls for up to ten seconds, idling the main looper each round in case the callback is
        // posted there; if the deadline passes, issue!! below throws.
        val deadline = System.currentTimeMillis() + 10_000
        while (issue == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The recorder is attached before the info is inserted, so it hears the reader's first
        // events, including "start".
        val info = EditionsReader.IssuePresentationInfo(IssueViewModel(issue!!), IssueRenderingLifecycle.create(guid))
        info.addAnalyticsListener(recorder)
        // The identifier returned here is what openReader puts into the intent.
        return EditionsReader.getInstance().insertNewPresentationInfo(info)
    }

    /** The reader on the issue, opened by a host that tags it with its own product. */
    private fun openReader(more: IssueArchiveBuilder.() -> Unit = {}): EditionsReaderActivity {
        val intent = Intent(context, EditionsReaderActivity::class.java)
            .putExtra(EditionsReader.EDITIONS_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY, presentIssue(more))
            .putExtra(EditionsReader.ANALYTICS_PRODUCT_TAG, "weekly")
        // setup() takes the activity through create, start and resume; the controller is recorded
        // right away so that tearDown closes it even if a later assertion fails.
        val activity = Robolectric.buildActivity(EditionsReaderActivity::class.java, intent).setup().also { readers += it }.get()
        // 1.5 s of looper time lets the first page show; the first test expects "start" and the
        // first page event by then.
        settle()
        return activity
    }

    /**
     * Advances the paused main looper's clock by the given amount, running everything that falls
     * due in that window.
     */
    private fun settle(millis: Long = 1500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Taps wait for a second tap by a delay that runs on real time. */
    private fun settleTap() = repeat(12) {
        // Twelve rounds of 40 ms real sleep and 100 ms looper time give roughly 0.5 s of wall time
        // and 1.2 s of looper time, so both clocks pass the wait for a second tap.
        Thread.sleep(40)
        settle(100)
    }

    /** The compose root, laid out as a frame would (Robolectric draws none). */
    private fun root(activity: Activity): RootForTest {
        // Depth-first search of the view tree for the first view that implements RootForTest.
        fun find(view: View): RootForTest? = view as? RootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // Measuring and laying out first keeps the semantics bounds current, because no frame is
        // drawn to update them.
        return find(activity.window.decorView)!!.also { it.measureAndLayoutForTest() }
    }

    private fun nodes(activity: Activity): List<SemanticsNode> =
        root(activity).semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)

    /**
     * Matches a node whose content description contains the text, or one whose text equals it
     * exactly; first throws if no node matches.
     */
    private fun node(activity: Activity, description: String) = nodes(activity).first {
        it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true ||
            it.config.getOrNull(SemanticsProperties.Text)?.any { text -> text.text == description } == true
    }

    private fun touch(activity: Activity, action: Int, position: Offset, downTime: Long) {
        // Lays out before every event so the touch lands on current positions.
        root(activity)
        // Every event of one gesture shares its downTime, while eventTime is the current uptime.
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, position.x, position.y, 0)
        activity.window.decorView.dispatchTouchEvent(event)
        event.recycle()
    }

    private fun tap(activity: Activity, position: Offset, count: Int = 1) {
        // With count 2, the second down/up pair follows 60 ms of looper time after the first,
        // which makes a double tap.
        repeat(count) {
            val downTime = SystemClock.uptimeMillis()
            touch(activity, MotionEvent.ACTION_DOWN, position, downTime)
            settle(30)
            touch(activity, MotionEvent.ACTION_UP, position, downTime)
            settle(30)
        }
        // Waiting out the tap delay lets a single tap be delivered before the test checks its
        // effect.
        settleTap()
    }

    /**
     * Taps the centre of the node's bounds in window coordinates.
     */
    private fun tap(activity: Activity, node: SemanticsNode) = tap(activity, node.boundsInWindow.center)

    private fun swipe(activity: Activity, from: Offset, to: Offset) {
        val downTime = SystemClock.uptimeMillis()
        touch(activity, MotionEvent.ACTION_DOWN, from, downTime)
        // Eight moves at even fractions of the path, 8 ms apart; for a swipe from 0.8 to 0.3 of
        // the width, step 4 lands at 0.55 of the width.
        for (step in 1..8) {
            settle(8)
            touch(activity, MotionEvent.ACTION_MOVE, from + (to - from) * (step / 8f), downTime)
        }
        touch(activity, MotionEvent.ACTION_UP, to, downTime)
        // The longer settle after release lets the pager's snap animation finish before events are
        // read.
        settle()
    }

    @Test
    fun readsAnIssuePageByPageThroughGridAndTableOfContentsAndCloses() {
        val activity = openReader()
        val size = activity.window.decorView.run { Offset(width.toFloat(), height.toFloat()) }
        assertEquals(listOf("start", "page 0 of 5 page-1 none"), events)

        // The cover is a link
        tap(activity, size / 2f)
        assertEquals(listOf("https://example.com/story"), links)
        assertEquals("link https://example.com/story", events.last())

        // A right-to-left swipe across half the width moves on one page, and the gesture is
        // reported as none.
        swipe(activity, Offset(size.x * 0.8f, size.y / 2), Offset(size.x * 0.3f, size.y / 2))
        assertEquals("page 1 of 5 page-2 none", events.last())
        assertEquals(1, links.size)

        // A double tap zooms the page in past the screen
        tap(activity, size / 2f, count = 2)
        // Zooming makes some semantics node more than twice the screen width.
        assertTrue(nodes(activity).maxOf { it.size.width } > size.x * 2)

        // Grid: the current spread has a bookmark button; the second spread's right page opens
        tap(activity, node(activity, "Show all pages"))
        assertEquals("grid", events.last())
        tap(activity, node(activity, "Bookmark"))
        // Bookmarks are kept by page number + 1
        assertEquals(listOf("Issue 1 3"), bookmarks)

        // Table of contents from the grid's tool bar: the menu button is its first button
        val toolBarButtons = nodes(activity).filter {
            it.config.contains(SemanticsActions.OnClick) && it.boundsInWindow.width > 0 && it.boundsInWindow.bottom < 64f
        }
        tap(activity, toolBarButtons.minBy { it.boundsInWindow.left })
        // The issue's listeners hear of it with the host's product tag, as of every other event
        assertEquals("toc open weekly", events.last())
        tap(activity, node(activity, "Cover story"))
        // Sorted because the page event and the close event are checked without fixing their
        // order.
        assertEquals(listOf("page 0 of 5 page-1 tap", "toc close weekly"), events.takeLast(2).sorted())

        // Back from pages closes the reader, and its listeners hear it once
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertTrue(activity.isFinishing)
        readers.single().pause().stop().destroy()
        assertEquals(1, events.count { it == "end" })
    }

    @Test
    fun closeEditionEventFinishesTheReader() {
        val activity = openReader()

        // The close broadcast lists this issue's guid; sendBroadcastSync delivers it before
        // returning, so the activity is already finishing at the assertion.
        val close = Intent(EditionsReader.ACTION_CLOSE_EDITION)
            .putStringArrayListExtra(EditionsReader.EXTRA_UUIDS_TO_CLOSE, arrayListOf(guid))
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcastSync(close)
        assertTrue(activity.isFinishing)
    }

    /** An ad that the ad service serves is a page of its own where the issue puts it: after the cover and two pages. */
    @Test
    fun showsTheIssuesAdPageWhereTheIssuePutsIt() {
        val served = File(context.filesDir, "served")
        // Writes the files for ad-1 into served; the FileServer on port 18780 serves them only
        // while openReader runs and is closed once it returns.
        IssueArchiveBuilder.serveAd(served, "ad-1", "http://localhost:18780", ByteArray(100))
        // ad("ad-1", 2) places the ad after the issue's first two pages following the cover.
        val activity = FileServer(served, 18780).use { openReader { ad("ad-1", 2) } }
        val size = activity.window.decorView.run { Offset(width.toFloat(), height.toFloat()) }

        // Three swipes from the cover pass two pages and land on the ad page.
        repeat(3) { swipe(activity, Offset(size.x * 0.8f, size.y / 2), Offset(size.x * 0.3f, size.y / 2)) }
        // Lays out before reading view positions.
        root(activity)
        val ad = views(activity.window.decorView).filterIsInstance<AdView>().single()
        // The ad view's left edge is at x 0 and its right edge at the screen width, so it spans
        // exactly one screen.
        assertEquals(listOf(0, size.x.toInt()), IntArray(2).also { ad.getLocationInWindow(it) }[0].let { listOf(it, it + ad.width) })
    }

    /**
     * Flattens the view tree in pre-order, with each view before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
}

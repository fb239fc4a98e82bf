/*
 * Builds an issue with a crossword on its cover, runs it through the reader's Factory as a
 * downloaded issue would be, opens it in EditionsReaderActivity and fills the crossword with taps
 * and an input connection. A dynamic proxy stands in for AnalyticsListener and records only the
 * crossword-start event. The reader singleton is configured before each test, and any readers
 * still open are closed after it. Time is advanced by idling the main looper on a virtual clock,
 * with short real sleeps for work on other threads. The tests check typing across and then down,
 * that letters survive reopening, that a single analytics event is sent, and that nothing is shown
 * when crosswords are disabled.
 */
package fi.selbenix.editions.reader.crosswords

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import fi.selbenix.ads.AdManager
import fi.selbenix.common.StorageOption
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.internal.service.MaggioPrivateApi
import fi.selbenix.editions.reader.AnalyticsListener
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.TarKeyStore
import fi.selbenix.editions.reader.editions.EditionsReaderActivity
import fi.selbenix.editions.reader.editions.closeReaders
import fi.selbenix.editions.reader.loading.Factory
import fi.selbenix.editions.reader.model.Issue
import fi.selbenix.editions.reader.model.view.IssueViewModel
import fi.selbenix.editions.reader.rendering.IssueRenderingLifecycle
import fi.selbenix.editions.stub.IssueArchiveBuilder
import org.json.JSONArray
import org.json.JSONObject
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
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.Executors

/**
 * A crossword on the cover of an issue processed as a downloaded one, filled in the reader: boxes
 * 0-1-2 make a word across, 1-3 a word down.
 */
@RunWith(RobolectricTestRunner::class)
class CrosswordReaderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val guid = "6a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d"
    private val events = mutableListOf<String>()
    /**
     * Each box is an x, y position in page units plus its neighbour links as a JSON fragment.
     * Every box is 50 by 50, so box 1 at (150,100) sits right of box 0 and directly above box 3 at
     * (150,150).
     */
    private val boxes = listOf(Triple(100, 100, "\"nextHorizontal\":1"),
        Triple(150, 100, "\"prevHorizontal\":0,\"nextHorizontal\":2,\"nextVertical\":3"),
        Triple(200, 100, "\"prevHorizontal\":1"), Triple(150, 150, "\"prevVertical\":1"))

    /** Of what reaches the issue's analytics, the crossword event: its page index and the page's analytics id. */
    private val recorder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AnalyticsListener::class.java)) { _, method, args ->
        if (method.name == "onDidStartFillingCrossword") events += "crossword ${args[2]} ${args[5]}"
        // Every call gets null as its result, and only onDidStartFillingCrossword is recorded.
        null
    } as AnalyticsListener

    @Before
    fun setUp() {
        shadowOf(context).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val adManager = AdManager.create(context, "test", StorageOption.INTERNAL, URLDownloadQueue("test", context))
        // processIssue and open both take the ad manager and the presentation store from this
        // singleton, so it must be configured first.
        EditionsReader.configureInstance(adManager, context.getSystemService(WindowManager::class.java)!!.defaultDisplay, context)
    }

    /** The readers opened; those still open are closed before the reader instance goes. */
    private val readers = mutableListOf<ActivityController<EditionsReaderActivity>>()

    @After
    fun tearDown() = closeReaders(readers)

    /**
     * idleFor advances the looper's clock, so delayed tasks run without waiting real time.
     */
    private fun settle(millis: Long = 1500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun processIssue(): Issue {
        val dir = File(context.filesDir, "issue").apply { mkdirs() }
        val builder = IssueArchiveBuilder(guid, "Issue 1").pages(5)
        val json = JSONObject(builder.issueJson())
        // The boxes become entries b0 to b3. For example, box 1 becomes
        // {"id":"b1","x":150,"y":100,"width":50,"height":50,"prevHorizontal":0,"nextHorizontal":2,"nextVertical":3}.
        val crossword = JSONObject().put("id", "c1").put("boxes", JSONArray(boxes.mapIndexed { i, (x, y, neighbours) ->
            JSONObject("{\"id\":\"b$i\",\"x\":$x,\"y\":$y,\"width\":50,\"height\":50,$neighbours}")
        }))
        // The crossword goes on the first orientation of the right page of the first spread.
        json.getJSONArray("spreads").getJSONObject(0).getJSONObject("rightPage").getJSONArray("pageOrientations")
            .getJSONObject(0).put("crosswords", JSONArray().put(crossword))
        File(dir, "partial-issue.json").writeText(json.toString())
        File(dir, "issue.tar").writeBytes(builder.archive())
        val factory = Factory(EditionsReader.getInstance().adManager, URLDownloadQueue("test", context),
            Executors.newSingleThreadExecutor(), TarKeyStore(context))
        var issue: Issue? = null
        factory.processIssue(guid, File(dir, "partial-issue.json"), dir, File(dir, "ads").apply { mkdirs() },
            File(dir, "issue.tar"), object : Factory.ProcessingListener {
                override fun onIssueProcessed(processed: Issue, issueJsonData: ByteArray) { issue = processed }
                override fun onIssueProcessingFailed(e: Exception) = throw e
                override fun onIssueProcessingProgress(progress: Float) {}
            })
        // Processing runs on the factory's executor. This loop allows up to 1000 rounds of 10 ms
        // looper time and 10 ms real sleep, about 10 s of real time, and issue!! then throws if
        // nothing arrived.
        repeat(1000) { if (issue == null) settle(10).also { Thread.sleep(10) } }
        return issue!!
    }

    /**
     * The presentation info is stored in the reader singleton, and only its identifier travels in
     * the intent.
     */
    private fun open(issue: Issue) = EditionsReader.IssuePresentationInfo(IssueViewModel(issue), IssueRenderingLifecycle.create(guid))
        .also { it.addAnalyticsListener(recorder) }
        .let { info ->
            val intent = Intent(context, EditionsReaderActivity::class.java)
                .putExtra(EditionsReader.EDITIONS_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY,
                    EditionsReader.getInstance().insertNewPresentationInfo(info))
            Robolectric.buildActivity(EditionsReaderActivity::class.java, intent).setup().also {
                readers += it
                // The pages take their size while the window is laid out; here the layout they then
                // ask for waits for the next one
                settle()
                // A layout is requested on every view, and the second settle lets it run at the
                // pages' final size.
                views(it.get().window.decorView).forEach(View::requestLayout)
                settle()
            }
        }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun puzzleViews(activity: Activity) = views(activity.window.decorView).filterIsInstance<PuzzleView>()

    /** Taps the middle of box i where the page is drawn, and gives back the box's hidden text field. */
    private fun tapBox(activity: Activity, i: Int): PuzzleBoxTextView {
        val puzzle = puzzleViews(activity).single()
        val container = puzzle.parent as View
        // scale maps page units to pixels. For example, if the container were twice PAGE_WIDTH
        // wide, the centre of box 0 at (125,125) would be tapped 250 px right and 250 px down from
        // the container's window position.
        val scale = container.width / IssueArchiveBuilder.PAGE_WIDTH.toFloat()
        val origin = IntArray(2).also { container.getLocationInWindow(it) }
        val x = origin[0] + (boxes[i].first + 25) * scale
        val y = origin[1] + (boxes[i].second + 25) * scale
        val downTime = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Both events share downTime, so they form one gesture at the same point.
            val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
            activity.window.decorView.dispatchTouchEvent(event)
            event.recycle()
            settle(50)
        }
        // A tap waits out the time for a second tap on real time
        repeat(12) { Thread.sleep(40); settle(100) }
        // Child 0 is returned whatever box was tapped, so all letters are typed through this one
        // field.
        return puzzle.getChildAt(0) as PuzzleBoxTextView
    }

    private fun PuzzleBoxTextView.type(letter: String) {
        // commitText with a cursor position of 1 enters the letter as a keyboard would.
        onCreateInputConnection(EditorInfo()).commitText(letter, 1)
        settle(100)
    }

    @Test
    fun fillsACrosswordLetterByLetterAcrossAndDownAndReopensItFilled() {
        MaggioPrivateApi.injectEnableCrosswords(EditionsReader.getInstance(), true)
        val issue = processIssue()
        val reader = open(issue)
        val field = tapBox(reader.get(), 0)
        listOf("a", "b", "c").forEach { field.type(it) }
        // Three letters give a single event: page index 0 and the page's analytics id, sent when
        // filling starts.
        assertEquals(listOf("crossword 0 page-1"), events)
        // The second tap on a box turns typing downwards: D replaces B and E goes below it
        tapBox(reader.get(), 1)
        tapBox(reader.get(), 1)
        // Two taps on box 1 turn typing downwards, so d replaces b in box 1 and e fills box 3
        // below it. The letters are typed in lowercase and read back in uppercase.
        listOf("d", "e").forEach { field.type(it) }
        // The first reader is destroyed before reopening, so the letters asserted next cannot come
        // from its views.
        reader.pause().stop().destroy()

        val reopened = open(issue)
        assertEquals(listOf("A", "D", "C", "E"), (0..3).map { tapBox(reopened.get(), it).text.toString() })
        // Reopening and tapping the filled boxes sends no second start event.
        assertEquals(listOf("crossword 0 page-1"), events)
    }

    @Test
    fun showsNoBoxesWhenCrosswordsAreDisabled() {
        MaggioPrivateApi.injectEnableCrosswords(EditionsReader.getInstance(), false)
        val activity = open(processIssue()).get()
        // With crosswords disabled, no PuzzleView exists at all.
        assertTrue(puzzleViews(activity).isEmpty())
    }
}

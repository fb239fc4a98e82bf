/*
 * Runs Factory.processIssue on archives and issue JSON built by IssueArchiveBuilder, and checks
 * the Issue or the Exception it ends with. All tests write their inputs into the same "issue"
 * folder through process. process starts the processing, then pumps the Robolectric main looper
 * until one of the listener's two end callbacks stores a result. Ad tests start a FileServer on
 * port 18780 over a "served" folder; it stands in for the ad service that the issue's ads are
 * fetched from. Progress reports can be observed on the way without ending the wait.
 */
package fi.selbenix.editions.reader.loading

import android.os.Looper
import fi.selbenix.ads.AdManager
import fi.selbenix.common.StorageOption
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.TarKeyStore
import fi.selbenix.editions.reader.editions.EditionsAd
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.presentationInfoToEditionsReaderModel
import fi.selbenix.editions.reader.model.Issue
import fi.selbenix.editions.reader.model.view.IssueViewModel
import fi.selbenix.editions.reader.rendering.IssueRenderingLifecycle
import fi.selbenix.editions.stub.IssueArchiveBuilder
import fi.selbenix.stubs.FileServer
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The fields below are built again for each test method, including the factory with its own
 * single-thread executor.
 */
@RunWith(RobolectricTestRunner::class)
class IssueProcessingTest {
    private val context = RuntimeEnvironment.getApplication()
    private val dir = File(context.filesDir, "issue").apply { mkdirs() }
    private val queue = URLDownloadQueue("test", context)
    private val adManager = AdManager.create(context, "test", StorageOption.INTERNAL, queue)
    /**
     * Processing runs on this executor off the main thread. Whatever it posts to the main looper
     * only runs when process idles the looper.
     */
    private val factory = Factory(adManager, queue, Executors.newSingleThreadExecutor(), TarKeyStore(context))

    /** Processes the issue in dir and runs the main looper until the processing ends one way or the other. */
    private fun process(
        builder: IssueArchiveBuilder, archive: ByteArray = builder.archive(), json: String = builder.issueJson(), onProgress: (Float) -> Unit = {},
    ): Any {
        // The issue JSON, archive and ads folder are rewritten on every call, so a test sees only
        // its own inputs under these names.
        File(dir, "partial-issue.json").writeText(json)
        File(dir, "issue.tar").writeBytes(archive)
        File(dir, "ads").mkdirs()
        // Stays null until onIssueProcessed or onIssueProcessingFailed runs. Progress reports
        // never set it.
        var result: Any? = null
        factory.processIssue("issue", File(dir, "partial-issue.json"), dir, File(dir, "ads"), File(dir, "issue.tar"),
            object : Factory.ProcessingListener {
                override fun onIssueProcessed(issue: Issue, issueJsonData: ByteArray) { result = issue }
                override fun onIssueProcessingFailed(e: Exception) { result = e }
                override fun onIssueProcessingProgress(progress: Float) = onProgress(progress)
            })
        // Ten seconds of wall-clock time. Each round idles the main looper and then sleeps 10 ms,
        // which gives the executor thread time to progress.
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // If neither end callback arrived before the deadline, the test fails with this error
        // instead of hanging.
        return result ?: throw AssertionError("processing did not end")
    }

    @Test
    fun processesIssueWithEveryThumbnail() {
        // Three pages with all thumbnails present must end in an Issue whose mandatory pages count
        // as processed.
        val issue = process(IssueArchiveBuilder("g", "t").pages(3)) as Issue
        assertTrue(issue.isMandatoryPagesProcessed)
        assertEquals(3, issue.pages.size)
    }

    @Test
    fun adThatTheAdServiceCannotLoadDoesNotHoldBackTheIssue() {
        val builder = IssueArchiveBuilder("g", "t").pages(3)
        // The ad is added to the JSON only, not to the archive: an "ads" list with one identifier,
        // and a spread whose right page carries that adID.
        val json = JSONObject(builder.issueJson())
        json.put("ads", JSONArray().put(JSONObject().put("identifier", "ad-1")))
        json.getJSONArray("spreads").put(JSONObject().put("indexInIssue", 2).put("rightPage",
            JSONObject().put("guid", "ad-page").put("indexInIssue", 3).put("adID", "ad-1")))
        // The ad service answers, but names no such ad.
        val served = File(context.filesDir, "served").apply { mkdirs() }
        // The served folder holds no ad-1, so fetching the ad fails while the issue still has to
        // complete.
        val issue = FileServer(served, 18780).use { process(builder, json = json.toString()) } as Issue
        // The ad page is the last page of the issue and stays marked as not loaded.
        assertFalse(issue.pages.last().isAdLoaded)
    }

    @Test
    fun adThatTheAdServiceServesStandsWhereTheIssuePutsIt() {
        val served = File(context.filesDir, "served")
        IssueArchiveBuilder.serveAd(served, "ad-1", "http://localhost:18780", ByteArray(3000) { it.toByte() })

        // Five pages with the ad placed at spread position 2 of the issue.
        val issue = FileServer(served, 18780).use { process(IssueArchiveBuilder("g", "t").pages(5).ad("ad-1", 2)) as Issue }

        // spreads[2] is where the ad was placed, and its first page reports the ad as loaded.
        assertTrue(issue.spreads[2].firstPage.isAdLoaded)
        val info = EditionsReader.IssuePresentationInfo(IssueViewModel(issue), IssueRenderingLifecycle.create("g"))
        // Converting to the reader model must keep the ad at the same spread position: four spread
        // models, with the Ad third.
        val spreads = presentationInfoToEditionsReaderModel(info, adManager).spreads
        assertEquals(listOf("Cover", "Spread", "Ad", "Spread"), spreads.map { it.javaClass.simpleName })
        // The Ad model carries the static ad under the identifier from the issue.
        assertEquals("ad-1", ((spreads[2] as EditionsSpreadModel.Ad).ad as EditionsAd.Static).adId)
    }

    @Test
    fun anAdOnTheFirstSpreadLetsTheIssueOpenOnlyOnceItHasLoaded() {
        val served = File(context.filesDir, "served")
        // An ad at position 0 sits on the first spread, which the issue needs before it can open.
        IssueArchiveBuilder.serveAd(served, "ad-1", "http://localhost:18780", ByteArray(100))
        // Whether the ad is on disk, at each report of full progress
        val adOnDisk = mutableListOf<Boolean>()

        val issue = FileServer(served, 18780).use {
            // Each report of full progress (1f) records whether any file exists yet under the ads
            // folder.
            process(IssueArchiveBuilder("g", "t").pages(3).ad("ad-1", 0), onProgress = {
                if (it == 1f) adOnDisk += File(dir, "ads").walk().any { file -> file.isFile }
            })
        } as Issue

        assertTrue(issue.isMandatoryPagesProcessed)
        // isNotEmpty requires at least one full-progress report. all requires that each such
        // report came only after the ad was on disk.
        assertTrue(adOnDisk.isNotEmpty() && adOnDisk.all { it })
    }

    @Test
    fun brokenArchiveFails() {
        val builder = IssueArchiveBuilder("g", "t")
        // 4096 arbitrary bytes that do not form a tar archive, passed with the builder's valid
        // JSON.
        val error = process(builder, ByteArray(4096) { (it * 7).toByte() }) as Exception
        // The message is also the assertion text, so a failure shows what the error actually said.
        assertTrue(error.message, error.message!!.contains("tar index could not be created"))
    }

    @Test
    fun missingThumbnailFails() {
        // The archive leaves out the thumbnail of page index 1, and processing fails naming that
        // path.
        val error = process(IssueArchiveBuilder("g", "t").pages(3).withoutThumbnailFile(1)) as Exception
        assertEquals("Thumbnail file doesn't exist: thumbs/1.png", error.message)
    }
}

/*
 * An end-to-end test of the issue downloader. A MockWebServer serves an issue list, an issue JSON
 * and an encrypted tar archive built by IssueArchiveBuilder, and its first archive answer breaks
 * off mid-body. The test checks that the download resumes, reports start and finish once, lands on
 * disk, fetches nothing when already complete, can be prepared for the reader, and can be deleted.
 * IssueDownloader is configured with listeners that append to one string, and runUntil idles the
 * main looper until a condition holds. tearDown invalidates the reader singleton so its
 * configuration does not reach the next test.
 */
package fi.selbenix.editions.internal.service

import android.Manifest
import android.os.Looper
import android.view.WindowManager
import fi.selbenix.ads.AdManager
import fi.selbenix.common.StorageOption
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.editions.presentationInfoToEditionsReaderModel
import fi.selbenix.editions.stub.IssueArchiveBuilder
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IssueDownloaderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val guid = "7b0d4a52-4c61-4f5e-9a57-2d8e1d0a6f10"
    /**
     * The dispatcher reads every answer from this directory. The archive builder fills it from the
     * server's address, so the server is started in serve() before writeTo runs.
     */
    private val served = File(context.cacheDir, "served")
    /**
     * Cleared after the first full archive answer, so only that one answer is cut.
     */
    private var cutArchive = true

    @After
    fun tearDown() {
        server.shutdown()
        EditionsReader.invalidateInstance()
    }

    private fun runUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The condition is checked once more after the loop, so a timeout fails with "timed out".
        assertTrue("timed out", done())
    }

    /** The issue list, the issue JSON and the archive; the first answer for the archive breaks off halfway. */
    private fun serve() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path == "/issues.json") {
                    // The list is built fresh for each request by wrapping the entry file written
                    // by the builder as the only element of "issues".
                    return MockResponse().setBody("{\"issues\":[" + File(served, "issue-list-entry.json").readText() + "]}")
                }
                // Any other path names a file in served by what follows /issue/.
                val bytes = File(served, request.path!!.removePrefix("/issue/")).readBytes()
                // A missing Range means offset 0. For example, an offset of 4096 into a
                // 10,000-byte file is answered 206 with bytes 4096-9999/10000 and 5904 bytes of
                // body.
                val from = request.getHeader("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                if (from > 0) {
                    return MockResponse().setResponseCode(206)
                        .setHeader("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
                        .setBody(Buffer().write(bytes, from, bytes.size - from))
                }
                val response = MockResponse().setBody(Buffer().write(bytes))
                // Only a whole-archive answer is cut, and only the first one; resumed range
                // answers are always complete.
                if (request.path!!.endsWith(".tar") && cutArchive) {
                    cutArchive = false
                    response.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
                }
                return response
            }
        }
        server.start()
    }

    @Test
    fun downloadsEncryptedIssueResumingCutArchiveAndHandsItToReader() {
        shadowOf(context).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        serve()
        IssueArchiveBuilder(guid, "Issue 1").pages(5).encrypt(KEY, IV).writeTo(served, server.url("/issue").toString())
        val catalog = IssueCatalog(context) { server.url("/issues.json").toString() }
        var events = ""
        IssueDownloader.configure(
            context, StorageOption.INTERNAL, catalog,
            object : IssueDownloader.ConfigProvider {
                override fun dataEncryptionIv(): String? = null
                override fun dataEncryptionKey(): String? = null
                override fun isPreview() = false
                // This factor is asserted later as the issue's maximumZoomFactor.
                override fun issueMaxZoomFactor() = 3f
                override fun isDebug() = false
            },
            object : IssueDownloader.EventListener {
                override fun onIssueDownloadStarted(entry: CatalogEntry) { events += "started " }
                override fun onIssueDownloadFinished(entry: CatalogEntry) { events += "finished" }
                override fun onIssueDownloadFailed(entry: CatalogEntry, error: Exception) { events += "failed: $error" }
            },
            object : IssueDownloader.ErrorHandler {
                override fun onIssueDownloadError(entry: CatalogEntry, error: Exception) { events += "error: $error" }
            },
            object : IssueDownloader.MaggioConfigurator {
                override fun ensureMaggio() {
                    // The reader singleton is configured only once, with an AdManager on its own
                    // queue, because later calls find it already configured.
                    if (!EditionsReader.isInstanceConfigured()) {
                        val display = context.getSystemService(WindowManager::class.java)!!.defaultDisplay
                        EditionsReader.configureInstance(AdManager.create(context, "test", StorageOption.INTERNAL, URLDownloadQueue("ads", context)), display, context)
                    }
                }
            },
        )
        var listed = false
        catalog.addListener(object : IssueCatalog.Listener {
            override fun onIssuesUpdated(catalog: IssueCatalog) { listed = true }
            // A failed list update rethrows, so the test fails at once instead of waiting for the
            // timeout.
            override fun onIssuesUpdateFailed(catalog: IssueCatalog, error: Exception) = throw error
        })
        catalog.updateIssues()
        runUntil { listed }
        val entry = catalog.issues.single()
        // The listed entry is not yet on disk.
        assertEquals(false, entry.isOnDisk)

        IssueDownloader.downloadIssue(entry)
        // The loop waits for any of the end events. The exact string "started finished" then rules
        // out failures, errors and repeated events.
        runUntil { events.contains("finished") || events.contains("fail") || events.contains("error") }
        assertEquals("started finished", events)
        assertTrue(entry.isOnDisk)
        assertEquals(listOf(entry), catalog.downloadedIssues)
        // Every recorded request is taken in order and only the archive requests are kept. The
        // second must carry a nonzero Range offset, so it is the resume.
        val archiveRequests = (0 until server.requestCount).map { server.takeRequest() }.filter { it.path!!.endsWith(".tar") }
        assertEquals(2, archiveRequests.size)
        assertTrue(archiveRequests[1].getHeader("Range")!!.matches(Regex("bytes=[1-9][0-9]*-")))

        // Downloaded again, both files are found complete on disk: nothing is fetched.
        File(IssueDownloader.issueDirectory(guid), "issue.json").delete()
        events = ""
        IssueDownloader.downloadIssue(entry)
        runUntil { events.contains("finished") || events.contains("fail") || events.contains("error") }
        assertEquals("started finished", events)
        // requestCount counts every request since the server started. The two archive requests
        // plus two from the first run already make up this total, so the second run must add none.
        assertEquals(archiveRequests.size + 2, server.requestCount)

        var presentationId: String? = null
        IssueDownloader.prepareIssueForPresentation(entry, object : IssueDownloader.PresentationListener {
            override fun onIssuePreparedForPresentation(entry: CatalogEntry, presentationIdentifier: String) {
                presentationId = presentationIdentifier
            }
            // A preparation failure rethrows, so the test fails at once.
            override fun onIssuePreparationFailed(entry: CatalogEntry, error: Exception) = throw error
        })
        runUntil { presentationId != null }
        val info = EditionsReader.getInstance().getPresentationInfo(presentationId!!)!!
        val issue = info.issue
        assertEquals(guid, issue.guid)
        // The reader's edition has the issue's pages in order.
        val edition = presentationInfoToEditionsReaderModel(info, EditionsReader.getInstance().adManager).edition
        // Page ids come from IssueArchiveBuilder.pageGuid for indexes 0 to 4, and page numbers run
        // 1 to 5 in the same order.
        assertEquals((0 until 5).map { IssueArchiveBuilder.pageGuid(guid, it) }, edition.pages.map { it.id.toString() })
        assertEquals((1..5).toList(), edition.pages.map { it.pageNumber })
        assertEquals(3f, issue.issue.maximumZoomFactor)
        val thumbnail = issue.issue.issueFileSource.fileStream("thumbs/4.png")!!.readBytes()
        // In a PNG file, bytes 1 to 3 are the ASCII letters PNG. Seeing them shows that the
        // thumbnail read through the issue's file source comes out as a real image.
        assertEquals("PNG", String(thumbnail, 1, 3))

        IssueDownloader.deleteIssue(entry.uuid)
        // Deletion removes the issue's directory and drops the entry from the downloaded list.
        assertFalse(IssueDownloader.issueDirectory(guid).exists())
        assertEquals(emptyList<CatalogEntry>(), catalog.downloadedIssues)
    }

    companion object {
        const val KEY = "000102030405060708090a0b0c0d0e0f"
        const val IV = "f0e0d0c0b0a090807060504030201000"
    }
}

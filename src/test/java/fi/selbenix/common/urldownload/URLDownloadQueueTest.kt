/*
 * Runs the download queue against a MockWebServer. The tests check resumed file downloads with
 * Range requests, a complete file answered by 416, that a slow transfer does not block another,
 * that HTTP errors still complete with their body kept, and that cookies are sent back and
 * persisted. The run helper sets a completion listener, queues the download and idles the main
 * looper until the listener fires, so every assertion sees a finished download. Before each test
 * the queue class's static shared client is cleared, so that cookie storage belongs to the current
 * test's application.
 */
package fi.selbenix.common.urldownload

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URL
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class URLDownloadQueueTest {
    private val server = MockWebServer()
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Initialisers and init blocks run in textual order, so this reset happens before the queue
     * field below is created.
     */
    init {
        // All queues share one client, whose cookies go to the storage of the app that made it. Each test has its
        // own app, so the client that an earlier test class made is dropped.
        URLDownloadQueue::class.java.getDeclaredField("sSharedClient").apply { isAccessible = true }.set(null, null)
    }

    private val queue = URLDownloadQueue("test queue", context)

    @After
    fun tearDown() = server.shutdown()

    /**
     * Holds what the completion listener reported: the success flag and any exception.
     */
    private class Result(val success: Boolean, val error: Exception?)

    /** Runs the download and the main looper until the download's listener hears its completion. */
    private fun run(download: URLDownload): Result {
        var result: Result? = null
        download.listener = object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
                result = Result(success, error)
            }
        }
        queue.queueDownload(download)
        val deadline = System.currentTimeMillis() + 30_000
        // The loop idles the main looper, where the listener can be called, and sleeps between
        // rounds. After 30 s without completion the helper throws.
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result ?: throw AssertionError("download did not complete")
    }

    /**
     * The body is 300,000 bytes whose values repeat every 251 bytes. A shifted, skipped or
     * repeated chunk in a resumed write changes the bytes and fails the array comparison.
     */
    private val body = ByteArray(300_000) { (it % 251).toByte() }

    /**
     * For example, partial(1000) answers 206 with Content-Range bytes 1000-299999/300000 and
     * carries the remaining 299,000 bytes.
     */
    private fun partial(from: Int) = MockResponse().setResponseCode(206)
        .setHeader("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
        .setBody(Buffer().write(body, from, body.size - from))

    @Test
    fun fileDownloadResumesWithRangeAfterConnectionLostMidBody() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // A request without Range gets the whole body, but the connection is dropped
                // partway through. Any later request gets the 206 tail from the offset it asks
                // for.
                val range = request.getHeader("Range") ?: return MockResponse().setBody(Buffer().write(body))
                    .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
                return partial(range.removePrefix("bytes=").removeSuffix("-").toInt())
            }
        }
        val file = File(context.filesDir, "issue.tar")
        val download = queue.downloadToFile(server.url("/issue.tar").toUrl(), file)

        val result = run(download)

        assertTrue(result.success)
        // Exactly two requests are expected: the cut first one and one resume. resumedFrom lies
        // strictly inside the body, which shows that the queue resumes from the bytes it already
        // wrote. httpStatusCode reflects the final 206, while receivedTotalLength covers the whole
        // file.
        assertEquals(2, server.requestCount)
        assertNull(server.takeRequest().getHeader("Range"))
        val resumedFrom = server.takeRequest().getHeader("Range")!!.removePrefix("bytes=").removeSuffix("-").toLong()
        assertTrue(resumedFrom in 1 until body.size)
        assertEquals(206, download.httpStatusCode)
        assertEquals(body.size.toLong(), download.receivedTotalLength)
        assertArrayEquals(body, file.readBytes())
    }

    @Test
    fun aSlowDownloadDoesNotHoldBackAnother() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/slow") MockResponse().setBody(Buffer().write(body)).throttleBody(30_000, 1, java.util.concurrent.TimeUnit.SECONDS)
                else MockResponse().setBody("fast")
        }
        val slow = queue.downloadToMemory(server.url("/slow").toUrl())
        var slowDone = false
        slow.listener = object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) { slowDone = true }
        }
        queue.queueDownload(slow)
        // takeRequest blocks until the slow request has reached the server, so the fast download
        // is queued while the slow one is in progress.
        server.takeRequest()

        assertTrue(run(queue.downloadToMemory(server.url("/fast").toUrl())).success)
        // The fast download finished while the slow one had not, so the slow transfer did not hold
        // it back.
        assertTrue(!slowDone)
        // Cancelled so that the throttled transfer does not outlive the test.
        slow.cancel()
    }

    @Test
    fun fileThatHoldsPartAsksOnlyForTheRest() {
        server.enqueue(partial(1000))
        // The file already holds the first 1000 bytes. The queue must ask only for bytes=1000- and
        // append the answer so that the file equals the body.
        val file = File(context.filesDir, "part.tar").apply { writeBytes(body.copyOf(1000)) }

        assertTrue(run(queue.downloadToFile(server.url("/part.tar").toUrl(), file)).success)

        assertEquals("bytes=1000-", server.takeRequest().getHeader("Range"))
        assertArrayEquals(body, file.readBytes())
    }

    @Test
    fun completeFileAnsweredWith416IsCheckedByItsLastByte() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val from = request.getHeader("Range")!!.removePrefix("bytes=").removeSuffix("-").toInt()
                // A range starting at or past the end gets 416; any other offset gets the 206 tail
                // from that offset.
                return if (from >= body.size) MockResponse().setResponseCode(416) else partial(from)
            }
        }
        val file = File(context.filesDir, "whole.tar").apply { writeBytes(body) }

        assertTrue(run(queue.downloadToFile(server.url("/whole.tar").toUrl(), file)).success)

        assertEquals("bytes=${body.size}-", server.takeRequest().getHeader("Range"))
        // The first request starts at the file size, 300,000, and is answered 416. The queue then
        // asks from 299,999, one byte before the end, and the single-byte 206 confirms that the
        // file is complete and leaves its content unchanged.
        assertEquals("bytes=${body.size - 1}-", server.takeRequest().getHeader("Range"))
        assertArrayEquals(body, file.readBytes())
    }

    @Test
    fun errorResponseIsACompletedDownloadWithItsBodyInMemory() {
        server.enqueue(MockResponse().setResponseCode(401).setBody("{\"error\":\"unauthorized\"}"))
        val download = queue.downloadToMemory(server.url("/login").toUrl())
        download.requestMethod = URLDownload.RequestMethod.POST
        download.contentType = "application/json"
        download.bytesToUpload = "{}".toByteArray()

        // Success here means that an answer arrived. The 401 status and its error body stay
        // available on the download.
        assertTrue(run(download).success)

        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("{}", request.body.readUtf8())
        assertEquals(401, download.httpStatusCode)
        assertEquals("{\"error\":\"unauthorized\"}", download.responseAsUTF8String)
    }

    @Test
    fun cookiesAreSentBackAndPersistentOnesKeptForTheNextStart() {
        server.enqueue(MockResponse().addHeader("Set-Cookie", "session=abc; Max-Age=3600; Path=/")
            .addHeader("Set-Cookie", "visit=1; Path=/"))
        server.enqueue(MockResponse())
        val url: URL = server.url("/login").toUrl()

        run(queue.downloadToMemory(url))
        run(queue.downloadToMemory(server.url("/issues").toUrl()))

        server.takeRequest()
        // Both cookies are sent back on the second request, including visit, which has no Max-Age.
        // They are sorted because their order is not asserted.
        assertEquals(listOf("session=abc", "visit=1"), server.takeRequest().headers.values("Cookie").sorted())
        // A new CookieInterceptor reads only the stored cookies, as after a restart. Only session,
        // which has a Max-Age, is kept, and visit is not.
        val afterRestart = CookieInterceptor(context).cookies.map { it.cookie.name }
        assertEquals(listOf("session"), afterRestart)

        // A cookie replaced from another address is kept only in its new form
        server.enqueue(MockResponse().addHeader("Set-Cookie", "session=new; Max-Age=3600; Path=/"))
        run(queue.downloadToMemory(server.url("/refresh").toUrl()))
        // The refreshed cookie replaces the stored one instead of being kept beside it.
        assertEquals(listOf("session=new"), CookieInterceptor(context).cookies.map { "${it.cookie.name}=${it.cookie.value}" })
    }
}

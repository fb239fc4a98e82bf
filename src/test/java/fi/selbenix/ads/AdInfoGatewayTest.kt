/*
 * Checks that the ad gateway builds its query from the app and ad identifiers, reads one ad's uuid
 * and package address from the service's JSON answer, and reports a missing ad or a server error
 * as a failure. A MockWebServer answers every request. The adInfo helper waits on the gateway's
 * callback while it idles the Robolectric main looper, so each lookup has finished before its
 * result is asserted.
 */
package fi.selbenix.ads

import android.os.Looper
import fi.selbenix.common.urldownload.URLDownloadQueue
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdInfoGatewayTest {
    private val server = MockWebServer()
    /**
     * The gateway's base is the server's /api path, so every request path it builds must start
     * with /api.
     */
    private val gateway = AdInfoGateway(server.url("/api").toString(), "app.id",
        URLDownloadQueue("ads", RuntimeEnvironment.getApplication()))

    @After
    fun tearDown() = server.shutdown()

    private fun adInfo(adIdentifier: String): ResultCompat<AdInfo> {
        var result: ResultCompat<AdInfo>? = null
        // The loop idles the main Looper so that a callback posted there can run, and it sleeps
        // briefly between rounds. After 20 s without an answer the helper throws instead of
        // returning null.
        gateway.adInfo(adIdentifier) { result = it }
        val deadline = System.currentTimeMillis() + 20_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result ?: throw AssertionError("no answer")
    }

    @Test
    fun adInfoIsReadFromTheServiceAnswerAndAMissingAdIsAFailure() {
        val uuid = UUID.randomUUID()
        // The answer carries an extra top-level key beside "ads", so a successful lookup also
        // shows that such keys are tolerated.
        val answer = """{"ads":{"front":{"uuid":"$uuid","baseURL":"https://cdn.example/ads/front"}},"extra":1}"""
        server.enqueue(MockResponse().setBody(answer))
        // Two answers are queued because each adInfo call makes its own request. The second answer
        // serves the "back" lookup, which the answer lacks, so that lookup must fail even though
        // the service replied.
        server.enqueue(MockResponse().setBody(answer))

        val found = adInfo("front") as ResultCompat.Success
        val missing = adInfo("back")

        assertEquals("/api/ads/v2/persistentAd?app_identifier=app.id&ad_identifier=front", server.takeRequest().path)
        assertEquals(uuid, found.value.uuid)
        // The package address is the ad's baseURL with /package.zip appended.
        assertEquals("https://cdn.example/ads/front/package.zip", found.value.packageUrl.toString())
        assertTrue(missing is ResultCompat.Failure)
    }

    @Test
    fun serverErrorIsAFailure() {
        server.enqueue(MockResponse().setResponseCode(500))

        assertTrue(adInfo("front") is ResultCompat.Failure)
    }
}

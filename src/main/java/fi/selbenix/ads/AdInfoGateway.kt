/*
 * Fetches one ad's info from the ads/v2/persistentAd endpoint, passing the app and ad identifiers
 * as query parameters. The body is downloaded into memory through UrlAsyncFactory, decoded as
 * UTF-8 JSON into AdInfoResponse, and the entry keyed by the requested identifier is returned.
 * Every error except cancellation comes back as a failed Result.
 */
package fi.selbenix.ads

import android.net.Uri
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json

class AdInfoGateway(baseUrl: String, private val appIdentifier: String, downloadQueue: IUrlDownloadQueue) {
    private val baseUrl: Uri = Uri.parse(baseUrl).buildUpon().apply {
        appendPath("ads")
        appendPath("v2")
        appendPath("persistentAd")
    }.build()
    private val downloadFactory: UrlAsyncFactory = UrlAsyncFactory(downloadQueue)
    private val json: Json = JsonSerialization.default

    suspend fun adInfo(adIdentifier: String): Result<AdInfo> {
        val url = baseUrl.buildUpon().run {
            appendQueryParameter("app_identifier", appIdentifier)
            appendQueryParameter("ad_identifier", adIdentifier)
            build()
        }.toString()
        return try {
            val adInfoResponse = String(downloadFactory.makeMemory(url).bytes, Charsets.UTF_8)
            // A response whose ads map lacks adIdentifier throws here, so the caller gets a
            // failure rather than a null.
            Result.success(json.decodeFromString<AdInfoResponse>(adInfoResponse).ads[adIdentifier]!!)
        } catch (e: CancellationException) {
            // A cancelled caller gets no result.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}

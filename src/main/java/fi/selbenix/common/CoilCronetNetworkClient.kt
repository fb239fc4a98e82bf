/*
 * Supplies Coil with an image HTTP client that opens connections through a Cronet engine.
 * executeRequest runs on the network coroutine context and prepares one connection: it sets the
 * cache policy from the current connectivity, adds fixed SDK headers, the request's headers and
 * the optional user agent, then connects. Failing statuses end in an IOException, while other
 * responses are wrapped as a NetworkResponse and handed to the caller's block. The companion
 * builds the engine with QUIC off and a disk cache, and can remove a legacy cache directory.
 */
package fi.selbenix.common

import android.content.Context
import coil3.network.NetworkClient
import coil3.network.NetworkHeaders
import coil3.network.NetworkRequest
import coil3.network.NetworkResponse
import coil3.network.SourceResponseBody
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.CronetFactory
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source
import org.chromium.net.CronetEngine

class CoilCronetNetworkClient(
    private val cronetEngine: CronetEngine,
    private val networkStateProvider: NetworkStateProvider,
    private val userAgent: String?,
) : NetworkClient {
    /**
     * block is invoked inside the same network context, and whatever it returns becomes the return
     * value of executeRequest.
     */
    override suspend fun <T> executeRequest(request: NetworkRequest, block: suspend (NetworkResponse) -> T): T = withContext(CoroutineContexts.network) {
        val connection = cronetEngine.openConnection(URL(request.url)) as HttpURLConnection
        // Only fall back to cached responses when offline
        connection.useCaches = !networkStateProvider.isInternetConnectionAvailable()
        connection.addRequestProperty("richie-sdk-platform", "android")
        connection.addRequestProperty("richie-sdk-version", "202511051")
        request.headers.asMap().forEach { (key, value) ->
            value.firstOrNull()?.let { headerValue ->
                connection.addRequestProperty(key, headerValue)
            }
        }
        // addRequestProperty adds a value rather than replacing one, so this does not remove a
        // User-Agent that the request headers already supplied.
        userAgent?.let { connection.addRequestProperty("User-Agent", it) }

        connection.connect()

        val statusCode: Int = connection.responseCode
        // A status of 400 or above, such as 404 or 503, disconnects and throws, so block never
        // runs; 2xx and 3xx statuses carry on.
        if (statusCode >= 400) {
            connection.disconnect()
            throw IOException("HTTP $statusCode: ${connection.responseMessage}")
        }

        // HttpURLConnection can report the status line under a null key, and those entries are
        // dropped; keys are lowercased, so Content-Type becomes content-type.
        val headers = NetworkHeaders(connection.headerFields.filterNot { (key, value) ->
            key == null || value == null
        }.mapKeys { it.key.lowercase() }.mapValues { it.value.toMutableList() })
        val body = SourceResponseBody(connection.inputStream.source().buffer())
        // The sent and received times are both 0 because they are not measured here.
        val response = NetworkResponse(statusCode, 0, 0, headers, body)

        block(response)
    }

    companion object {

        /**
         * Asserts that it is not on the main thread, then sizes the cache from the cache directory
         * through calculateDiskCacheSize.
         */
        fun create(
            context: Context,
            networkStateProvider: NetworkStateProvider,
            @Suppress("SameParameterValue") cacheDirName: String,
        ): CoilCronetNetworkClient {
            Assertions.assertNotMainThread()
            val cacheDir = cacheDir(context = context, cacheDirName = cacheDirName)
            return create(
                networkStateProvider = networkStateProvider,
                cronetEngine = CronetFactory.create(
                    context = context,
                    useQuic = false,
                    cacheConfig = CronetFactory.CacheConfig(
                        path = cacheDir,
                        sizeInBytes = calculateDiskCacheSize(directory = cacheDir),
                    ),
                ),
                userAgent = UserAgent.getUserAgent(context = context),
            )
        }

        fun create(
            networkStateProvider: NetworkStateProvider,
            cronetEngine: CronetEngine,
            userAgent: String?,
        ) = CoilCronetNetworkClient(
            cronetEngine = cronetEngine,
            networkStateProvider = networkStateProvider,
            userAgent = userAgent,
        )

        /**
         * The Boolean result of deleteDirectory is ignored, so a partial delete fails silently.
         */
        fun deleteLegacyPicassoCache(context: Context) {
            with(legacyCacheDir(context = context)) {
                if (exists()) {
                    Helpers.deleteDirectory(this)
                }
            }
        }
    }
}

/*
 * Warms Coil's image cache for a batch of URLs on the CPU executor pool. URLs already recorded in
 * seenURLs are skipped. The rest are enqueued on the main image loader once it is emitted, as
 * RGB_565 bitmaps keyed by CoilMemoryCacheKey. Each URL is then recorded in the shared set.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Bitmap
import coil3.request.bitmapConfig
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.extensions.CoilMemoryCacheKey
import fi.selbenix.common.extensions.buildAndEnqueue
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import java.net.URL

internal object CoilCacheWarmer {
    private val imageLoader =
        Provider.imageLoading.single.map { it.mainImageLoader }
    private val executer = ExecutorPool.cpuExecutor
    // Read and written from several pool threads at once.
    private val seenURLs: MutableSet<URL> = java.util.Collections.synchronizedSet(mutableSetOf())

    fun precacheImages(context: Context, urls: List<URL>) {
        executer.execute {
            val filterURLs = urls.filter {
                imageURL ->
                !seenURLs.contains(imageURL)
            }
            imageLoader.subscribeBy { imageLoader ->
                filterURLs.forEach { imageURL ->
                    imageLoader.buildAndEnqueue(context, false) {
                        data(imageURL.toString())
                        // RGB_565 stores a pixel in 2 bytes instead of 4, with no alpha channel,
                        // which halves the memory per cached image.
                        bitmapConfig(Bitmap.Config.RGB_565)
                        val key = CoilMemoryCacheKey.from(imageURL)
                        memoryCacheKey(key?.key)
                        // When no key can be derived from the URL, the key is null and the extras
                        // fall back to an empty map.
                        memoryCacheKeyExtras(key?.extras ?: emptyMap())
                    }
                    // A URL is recorded once its request is enqueued, not once it has loaded, so
                    // later calls skip it even if that load fails.
                    seenURLs.add(imageURL)
                }
            }
        }
    }
}

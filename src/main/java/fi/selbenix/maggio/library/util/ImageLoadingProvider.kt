/*
 * Builds two Coil image loaders, a main one and one for the photo gallery, inside a suspend
 * factory. Each loader gets its own network client with a separate network cache name, its own
 * disk cache directory and its own memory cache, so gallery images and main images never evict one
 * another. Only the main loader's memory cache is kept outside its builder and returned as
 * `cache`. That lets callers work with the main loader's in-memory entries, while the gallery
 * cache stays reachable only through its loader. `configure` must run in a coroutine because both
 * network clients are created under the `CoroutineContexts.fs` context.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import coil3.ComponentRegistry
import coil3.ImageLoader
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.memory.RealMemoryCache
import coil3.memory.RealStrongMemoryCache
import coil3.memory.RealWeakMemoryCache
import coil3.network.NetworkClient
import coil3.network.NetworkFetcher
import coil3.network.cachecontrol.CacheControlCacheStrategy
import fi.selbenix.common.CoilCronetNetworkClient
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.utils.megabytes
import kotlin.coroutines.EmptyCoroutineContext
import okio.Path.Companion.toOkioPath

private val DISK_CACHE_MAIN_DIRECTORY = "standalone_main_image_cache"
private val DISK_CACHE_PHOTOS_DIRECTORY = "standalone_photos_cache"

private val MEMORY_CACHE_MAIN_LIMIT = 10.megabytes()
private val MEMORY_CACHE_PHOTOS_LIMIT = 15.megabytes()

class ImageLoadingProvider private constructor(
    val mainImageLoader: ImageLoader,
    val photoGalleryImageLoader: ImageLoader,
    val cache: MemoryCache
) {
    companion object {
        suspend fun configure(context: Context): ImageLoadingProvider {
            val networkStateProvider = NetworkStateProvider(context)
            // The client is created in the `fs` context, so any setup it does runs there rather
            // than on the caller's context. "standalone_main_coil_cache" keeps its network cache
            // apart from the photos client.
            val networkClient: NetworkClient = withOuterScopeContext(CoroutineContexts.fs) {
                CoilCronetNetworkClient.create(context, networkStateProvider, "standalone_main_coil_cache")
            }

            // One weak cache instance is given to both the strong cache and the outer cache, so
            // entries dropped from the strong cache can still be found through the same weak
            // cache.
            val weakMemoryCache = RealWeakMemoryCache()
            val memoryCache = RealMemoryCache(
                strongMemoryCache = RealStrongMemoryCache(
                    maxSize = MEMORY_CACHE_MAIN_LIMIT,
                    weakMemoryCache = weakMemoryCache
                ),
                weakMemoryCache = weakMemoryCache
            )

            val mainImageLoader = ImageLoader.Builder(context)
                .memoryCache { memoryCache }
                .diskCache {
                    createDiskCache(context, DISK_CACHE_MAIN_DIRECTORY)
                }
                .components(buildComponentRegistry(networkClient))
                .build()

            // A second client is built instead of reusing the first, so gallery traffic uses its
            // own network cache name.
            val networkClientPhotos = withOuterScopeContext(CoroutineContexts.fs) {
                CoilCronetNetworkClient.create(context, networkStateProvider, "standalone_photos_coil_cache")
            }

            val photoGalleryImageLoader = ImageLoader.Builder(context)
                .memoryCache {
                    // This cache is built inside the builder lambda with a fresh weak cache, so
                    // nothing outside the gallery loader holds a reference to it.
                    val weakMemoryCache = RealWeakMemoryCache()
                    RealMemoryCache(
                        strongMemoryCache = RealStrongMemoryCache(
                            maxSize = MEMORY_CACHE_PHOTOS_LIMIT,
                            weakMemoryCache = weakMemoryCache
                        ),
                        weakMemoryCache = weakMemoryCache
                    )
                }
                .diskCache {
                    createDiskCache(context, DISK_CACHE_PHOTOS_DIRECTORY)
                }
                .components(buildComponentRegistry(networkClientPhotos))
                .build()

            return ImageLoadingProvider(
                mainImageLoader = mainImageLoader,
                photoGalleryImageLoader = photoGalleryImageLoader,
                cache = memoryCache,
            )
        }

        /**
         * Every loader gets a directory under the app's cache dir with the same 50-megabyte cap,
         * so the two disk caches are limited separately.
         */
        private fun createDiskCache(context: Context, directory: String): DiskCache {
            return DiskCache.Builder()
                .directory((context.cacheDir.resolve(directory)).toOkioPath())
                .maxSizeBytes(50.megabytes())
                .cleanupCoroutineContext(EmptyCoroutineContext)
                .build()
        }

        /**
         * The registry holds a single network fetcher whose cache strategy follows HTTP
         * Cache-Control headers. A new strategy object is made each time the lambda is invoked.
         */
        private fun buildComponentRegistry(networkClient: NetworkClient): ComponentRegistry {
            return ComponentRegistry.Builder()
                .add(
                    NetworkFetcher.Factory(
                        networkClient = { networkClient },
                        cacheStrategy = { CacheControlCacheStrategy() },
                    )
                )
                .build()
        }
    }
}

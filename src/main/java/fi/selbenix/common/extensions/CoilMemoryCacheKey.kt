package fi.selbenix.common.extensions

import coil3.memory.MemoryCache
import java.net.URL

/**
 * Helper to simplify the use of memory cache keys if using Coil directly. The key is built from
 * the URL alone, without any extras.
 */
object CoilMemoryCacheKey {
    fun from(url: URL): MemoryCache.Key {
        // Two URLs with equal toString() map to the same cache entry.
        return MemoryCache.Key(url.toString())
    }
}

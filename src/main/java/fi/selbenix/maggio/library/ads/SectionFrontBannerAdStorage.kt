/*
 * Stores banner ad views by UUID, with every read and write synchronized on the instance so
 * callers on different threads share one consistent map.
 */
package fi.selbenix.maggio.library.ads

import java.util.UUID

class SectionFrontBannerAdStorage {
    private val bannerAdViews = mutableMapOf<java.util.UUID, BannerAdView>()

    fun clear() = synchronized(this) {
        bannerAdViews.clear()
    }

    operator fun get(adID: UUID): BannerAdView? = synchronized(this) {
        bannerAdViews[adID]
    }

    // A copy, so iterating it needs no lock.
    val values: Collection<BannerAdView>
        get() = synchronized(this) {
            bannerAdViews.values.toList()
        }

    /**
     * Replaces any view already stored under the same ID.
     */
    operator fun set(adID: UUID, ad: BannerAdView) = synchronized(this) {
        bannerAdViews[adID] = ad
    }
}

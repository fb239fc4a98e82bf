package fi.selbenix.maggio.library.ads

import java.util.UUID

/**
 * Every access locks on this instance, so the map can be read and written from different threads.
 */
class SectionFrontBannerAdStorage {
    private val bannerAdViews = mutableMapOf<java.util.UUID, BannerAdView>()

    fun clear() = synchronized(this) {
        bannerAdViews.clear()
    }

    operator fun get(adID: UUID): BannerAdView? = synchronized(this) {
        bannerAdViews[adID]
    }

    val values: Collection<BannerAdView>
        get() = synchronized(this) {
            bannerAdViews.values
        }

    operator fun set(adID: UUID, ad: BannerAdView) = synchronized(this) {
        bannerAdViews[adID] = ad
    }
}

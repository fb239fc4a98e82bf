/*
 * Creates, caches and drives banner ad views for a section front, building each one through the
 * injected provider function and keeping it in the shared storage by ad ID. Switching visibility
 * on loads ads into banners in visible positions. Switching it off disposes every view and then
 * preloads them all again. Views handed out while ads are visible are asked to load right away.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.common.AdViewContainer
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import kotlin.properties.Delegates

class SectionFrontBannerAdViewProvider(
    private val context: Context,
    private val adViewProvider: (provider: String, availableWidth: AdViewAvailableWidth, adData: String, staticHeight: Int?) -> AdViewContainer?,
    val bannerAdViews: SectionFrontBannerAdStorage
) {
    /**
     * Only a real change of value acts, so setting the same value again does nothing.
     */
    var adsAreVisible by Delegates.observable(false) { _, old, new ->
        if (new != old) {
            if (new) {
                loadAdsIntoVisibleBanners()
            } else {
                invalidate() // destroy all ads if not visible
                preloadCurrentBanners()
            }
        }
    }

    private fun loadAdsIntoVisibleBanners() {
        for (bannerAdView in bannerAdViews.values.filter { it.isInAVisiblePosition() }) {
            bannerAdView.load()
        }
    }

    private fun preloadCurrentBanners() {
        for (bannerAdView in bannerAdViews.values) {
            bannerAdView.preload()
        }
    }

    fun bannerViewForBanner(bannerAd: NewsBannerAd, contentWidth: Double): BannerAdView? {
        var bannerAdView = bannerAdViews[bannerAd.id]
        if (bannerAdView == null) {
            val width = AdViewAvailableWidth.CalculateWidth(contentWidth)
            // A null container from the provider means no view is created or cached, so the next
            // call for the same ad tries again.
            val adViewContainer = adViewProvider(bannerAd.adProvider, width, bannerAd.adData ?: "", bannerAd.staticHeight) ?: return null
            bannerAdView = BannerAdView(context, adViewContainer, staticHeight = bannerAd.staticHeight)
            bannerAdViews[bannerAd.id] = bannerAdView
        }
        // This also runs for cached views, so every call while ads are visible asks the view to
        // load again.
        if (adsAreVisible) bannerAdView.load()
        return bannerAdView
    }

    fun invalidate() {
        for (bannerAdView in bannerAdViews.values) {
            bannerAdView.dispose()
        }
    }

    fun invalidateWithoutResizeCallbacks() {
        for (bannerAdView in bannerAdViews.values) {
            bannerAdView.invalidateBanner()
        }
    }

    fun preloadAds(bannerAds: List<NewsBannerAd>) {
        for (bannerAd in bannerAds) {
            val bannerAdView = bannerAdViews[bannerAd.id]
            if (bannerAdView != null) {
                bannerAdView.preload()
            } else {
                // Ads the provider cannot serve are skipped, and the rest of the list is still
                // preloaded.
                val adViewContainer = adViewProvider(bannerAd.adProvider, AdViewAvailableWidth.Preload, bannerAd.adData ?: "", bannerAd.staticHeight) ?: continue
                val view = BannerAdView(context, adViewContainer, staticHeight = bannerAd.staticHeight)
                bannerAdViews[bannerAd.id] = view
                view.preload()
            }
        }
    }
}

/*
 * Hosts native banner ads as child views of the wrapped web view and reports their sizes back to
 * the page's JavaScript. insertAds builds a hidden view per ad slot from a JSON message and stores
 * it in the ads map. Each time a view's height changes, until a positive height arrives, it calls
 * richie.sdk.newsArticleAdWasLoaded. placeAd then moves the matching view to the page's
 * coordinates and shows it, and removeAds disposes all of the views.
 */
package fi.selbenix.maggio.library.news

import android.view.View
import android.widget.AbsoluteLayout
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.AdViewProviderOptions
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry
import fi.selbenix.maggio.library.ads.BannerAdView
import org.json.JSONObject

class NativeAdWebViewBridge(private val mraidWebViewWrapper: MraidWebViewWrapper) {
    /**
     * Read afresh on every access; while it is null, insertAds creates no views.
     */
    private val adViewProviderRegistry: AdViewProviderRegistry?
        get() = Provider.async?.adViewProviderRegistry

    /**
     * Keyed by the ad description so that placeAd can find the view insertAds created; removeAds
     * walks it in insertion order.
     */
    private val ads = LinkedHashMap<ArticleBannerAd, BannerAdView>()

    /**
     * Read only when insertAds creates a view, so a change affects only views created later.
     */
    var shareLinkUrl: String? = null

    fun insertAds(json: JSONObject) {
        // A missing slots array does nothing, and slots without an adData object or with a blank
        // provider are skipped.
        val slots = json.optJSONArray("slots") ?: return
        val ads = ArrayList<ArticleBannerAd>()
        val context = mraidWebViewWrapper.webView.context

        for (i in 0 until slots.length()) {
            val slot = slots.optJSONObject(i) ?: continue
            val adData = slot.optJSONObject("adData")?.toString() ?: continue
            val provider = slot.optString("provider").ifNotNullOrBlank() ?: continue
            ads.add(ArticleBannerAd(provider, adData, slot.toString()))
        }

        for (ad in ads) {
            val adViewProviderRegistry = adViewProviderRegistry ?: continue
            val adViewProvider = adViewProviderRegistry.createAdView(ad.provider, ad.adData, mraidWebViewWrapper.webView.height, mraidWebViewWrapper.webView.width, false, AdViewProviderOptions(shareLinkUrl)) ?: continue
            val adView = BannerAdView(mraidWebViewWrapper.webView.context, adViewProvider, false, null)
            // The listener stays attached until a positive height is reported, so zero-height
            // reports still reach the page; both sizes are converted to dp before being sent along
            // with the slot's own JSON.
            adView.heightChangeListener = { height ->
                if (height > 0) {
                    adView.heightChangeListener = null
                }

                val width = Helpers.convertPixelsToDp(context, adView.width).toInt()
                val adJsHeight = Helpers.convertPixelsToDp(context, height).toInt()
                val jsCommand = "richie.sdk.newsArticleAdWasLoaded(${ad.json}, { \"w\": $width, \"h\": $adJsHeight })"
                mraidWebViewWrapper.evaluateJavascript(jsCommand)

                Log.verbose { "Loaded ad with size ($width, $adJsHeight): $ad" }
            }
            // A view that this ad had before is released, as removeAds would.
            this.ads.put(ad, adView)?.let { previous ->
                previous.dispose()
                mraidWebViewWrapper.webView.removeView(previous)
            }
            mraidWebViewWrapper.webView.addView(adView)
            adView.load()
            adView.visibility = View.INVISIBLE
        }
    }

    /**
     * Each field is checked in turn, and any missing one logs a warning and returns without moving
     * the view.
     */
    fun placeAd(json: JSONObject) {
        val coordinates = json.optJSONObject("coordinates")

        if (coordinates == null) {
            Log.warn { "No coordinates found in json: $json" }
            return
        }

        val jsX = runCatching { coordinates.getDouble("x") }.onFailure(Log::warn).getOrNull()

        if (jsX == null) {
            Log.warn { "No x coordinate found in json: $coordinates" }
            return
        }

        val jsY = runCatching { coordinates.getDouble("y") }.onFailure(Log::warn).getOrNull()

        if (jsY == null) {
            Log.warn { "No y coordinate found in json: $coordinates" }
            return
        }

        val slot = json.optJSONObject("slot")

        if (slot == null) {
            Log.warn { "No slot found in json: $json" }
            return
        }

        val adData = slot.optJSONObject("adData")?.toString()

        if (adData == null) {
            Log.warn { "No adData found in json: $slot" }
            return
        }

        val provider = slot.optString("provider").ifNotNullOrBlank()

        if (provider == null) {
            Log.warn { "No provider found in json: $slot" }
            return
        }

        // The key is rebuilt from the same three fields insertAds used, so the lookup finds a view
        // only when the slot arrives in the same form.
        val ad = ArticleBannerAd(provider, adData, slot.toString())
        val adView = ads[ad]

        if (adView == null) {
            Log.warn { "No adView found for ad: $ad" }
            return
        }

        val context = mraidWebViewWrapper.webView.context
        // The page gives coordinates in dp; they are converted to pixels for the layout.
        val x = Helpers.convertDpToPixels(context, jsX.toFloat()).toInt()
        val y = Helpers.convertDpToPixels(context, jsY.toFloat()).toInt()
        Log.verbose { "Placing ad at ($x, $y): $ad" }
        // Visibility is set inside the same block, so if the layout params are not AbsoluteLayout
        // ones, the ad stays hidden and only a warning is logged.
        runCatching {
            val layoutParams = adView.layoutParams as AbsoluteLayout.LayoutParams
            layoutParams.x = x
            layoutParams.y = y
            adView.layoutParams = layoutParams
            adView.visibility = View.VISIBLE
        }.onFailure(Log::warn)
    }

    /**
     * Each view is disposed and detached before the map is cleared, so no view stays attached to
     * the web view.
     */
    fun removeAds() {
        for (adView in ads.values) {
            adView.dispose()
            mraidWebViewWrapper.webView.removeView(adView)
        }

        ads.clear()
    }
}

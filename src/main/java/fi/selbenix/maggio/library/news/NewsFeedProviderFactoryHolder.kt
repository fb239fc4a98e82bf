package fi.selbenix.maggio.library.news

import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.maggio.library.model.TabConfiguration
import java.io.File

/**
 * Keeps what the news feeds are made with: networking, the folders, image sizes and stores, the
 * network state, the offline download mode, the app config's feed filter, the lookups of a feed's
 * id, URL and merge configuration, news merging, the news tab group names and the impression
 * beacon poster.
 */
object NewsFeedProviderFactoryHolder {
    class Configuration(
        val networking: AppdataNetworking,
        val mraidFileProvider: () -> File?,
        val newsDir: String,
        val squaredMaxDisplayResolutionDp: Int,
        val displayDpiScale: Int,
        val frontImagesStore: NewsFeedFrontImagesStore,
        val isInternetConnectionAvailable: () -> Boolean,
        val offlineDownloadMode: () -> String?,
        val frontImagesSizeCalculator: (String, TabConfiguration?) -> NewsFeedFrontImagesSizeCalculator,
        val feedTransformer: FeedTransformer?,
        val feedIdProvider: (String) -> String?,
        val feedUrlProvider: (String) -> String?,
        val mergeConfigProvider: (String) -> String?,
        val mergeCallerFactory: MergeCallerFactory,
        val tabGroupNames: List<String>?,
        val impressionBeaconPoster: ImpressionBeaconPoster,
    )

    var configuration: Configuration? = null
        private set

    fun configure(
        networking: AppdataNetworking,
        mraidFileProvider: () -> File?,
        newsDir: String,
        squaredMaxDisplayResolutionDp: Int,
        displayDpiScale: Int,
        frontImagesStore: NewsFeedFrontImagesStore,
        isInternetConnectionAvailable: () -> Boolean,
        offlineDownloadMode: () -> String?,
        frontImagesSizeCalculator: (String, TabConfiguration?) -> NewsFeedFrontImagesSizeCalculator,
        feedTransformer: FeedTransformer?,
        feedIdProvider: (String) -> String?,
        feedUrlProvider: (String) -> String?,
        mergeConfigProvider: (String) -> String?,
        mergeCallerFactory: MergeCallerFactory,
        tabGroupNames: List<String>?,
        impressionBeaconPoster: ImpressionBeaconPoster,
    ) {
        configuration = Configuration(
            networking, mraidFileProvider, newsDir, squaredMaxDisplayResolutionDp, displayDpiScale, frontImagesStore,
            isInternetConnectionAvailable, offlineDownloadMode, frontImagesSizeCalculator, feedTransformer, feedIdProvider,
            feedUrlProvider, mergeConfigProvider, mergeCallerFactory, tabGroupNames, impressionBeaconPoster,
        )
    }
}

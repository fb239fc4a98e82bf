package fi.selbenix.maggio.library.news

import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.maggio.library.model.TabConfiguration
import java.io.File

/**
 * Is given what the news feeds are made with: networking, the folders, image sizes and stores, the
 * network state, the offline download mode, the app config's feed filter, the lookups of a feed's
 * id, URL and merge configuration, news merging, the news tab group names and the impression
 * beacon poster. It keeps the networking and the front images store, which the feed updates use.
 */
object NewsFeedProviderFactoryHolder {
    class Configuration(
        val networking: AppdataNetworking,
        val frontImagesStore: NewsFeedFrontImagesStore,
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
        configuration = Configuration(networking, frontImagesStore)
    }
}

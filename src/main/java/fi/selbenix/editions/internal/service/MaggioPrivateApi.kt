/*
 * Changes an EditionsReader's settings in place. It either sets the bookmarks gateway or swaps the
 * configuration for a copy with one flag changed, so the other settings stay as they were.
 */
package fi.selbenix.editions.internal.service

import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway

/**
 * Settings of the reader that the app sets from its app config, outside the reader's public API.
 */
object MaggioPrivateApi {
    fun injectBookmarksGateway(reader: EditionsReader, bookmarksGateway: BookmarksGateway) {
        reader.bookmarksGateway = bookmarksGateway
    }

    fun injectPreplacedAdsMode(reader: EditionsReader, useDynamicAds: Boolean) {
        // IssueDownloader reads useDynamicAds when it prepares an issue, to decide whether slot
        // ads are placed before the reader opens.
        reader.editionsReaderConfiguration = reader.editionsReaderConfiguration.copy(useDynamicAds = useDynamicAds)
    }

    fun injectEnableCrosswords(reader: EditionsReader, enableCrosswords: Boolean) {
        val configuration = reader.editionsReaderConfiguration
        reader.editionsReaderConfiguration = configuration.copy(
            crosswordsConfig = configuration.crosswordsConfig.copy(enabled = enableCrosswords)
        )
    }
}

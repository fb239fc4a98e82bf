package fi.selbenix.maggio.library.news

import fi.selbenix.richiefetch.Fetch

/**
 * Keeps what the news article swiper's content is fetched with: the folder for remote articles,
 * the image size limits of this display and the Fetch.
 */
object NewsArticlesSwiperContentProviderFactoryHolder {
    var remoteArticlesDir: String? = null
        private set
    var squaredMaxDisplayResolutionDp: Int = 0
        private set
    var displayDpiScale: Int = 1
        private set
    var fetch: Fetch? = null
        private set

    fun configure(remoteArticlesDir: String, squaredMaxDisplayResolutionDp: Int, displayDpiScale: Int, fetch: Fetch) {
        this.remoteArticlesDir = remoteArticlesDir
        this.squaredMaxDisplayResolutionDp = squaredMaxDisplayResolutionDp
        this.displayDpiScale = displayDpiScale
        this.fetch = fetch
    }
}

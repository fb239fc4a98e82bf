package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.model.TabConfiguration

/**
 * Follows the news articles read in the app's news tabs.
 */
class NewsArticlesTracker(val tabConfigurations: List<TabConfiguration>) {
    companion object {
        var configuredInstance: NewsArticlesTracker? = null
    }
}

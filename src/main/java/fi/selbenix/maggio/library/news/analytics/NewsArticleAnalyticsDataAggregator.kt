package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.maggio.library.entitlements.UserTokenGateway
import fi.selbenix.maggio.library.news.NewsArticlesTracker

/**
 * Gathers the analytics data of news articles from the tracker and the user token.
 */
class NewsArticleAnalyticsDataAggregator(tracker: NewsArticlesTracker, userTokenGateway: UserTokenGateway) {
    companion object {
        var configuredInstance: NewsArticleAnalyticsDataAggregator? = null
    }
}

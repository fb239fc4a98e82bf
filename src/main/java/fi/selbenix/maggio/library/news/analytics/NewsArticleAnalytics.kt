package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.maggio.library.news.NewsArticle

/**
 * The attributes that name an article in analytics events.
 */
fun NewsArticle.analyticsParametersFromArticle(): Map<String, Any> =
    mapOf("ArticleId" to uuid().toString(), "ArticleTitle" to (title ?: ""))

package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.NormalClock
import fi.selbenix.maggio.library.news.NewsArticleDateFormatter

/**
 * Keeps what the news feed layout drivers are made with: the article date formatter, the clock
 * and the font metrics.
 */
class DriverFactory(
    val dateFormatter: NewsArticleDateFormatter,
    val clock: NormalClock,
    val typefaceMetrics: TypefaceMetrics,
)

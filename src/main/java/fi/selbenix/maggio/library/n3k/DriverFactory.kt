package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.NormalClock
import fi.selbenix.maggio.library.news.NewsArticleDateFormatter

/**
 * Made with what the news feed layout drivers need: the article date formatter, the clock and the
 * font metrics. Nothing in the app makes drivers with it yet.
 */
class DriverFactory(
    dateFormatter: NewsArticleDateFormatter,
    clock: NormalClock,
    typefaceMetrics: TypefaceMetrics,
)

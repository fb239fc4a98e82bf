package fi.selbenix.maggio.library.news

/**
 * Formats the dates of news articles with the given DateFormatter.
 */
class NewsArticleDateFormatter(dateFormatter: DateFormatter)

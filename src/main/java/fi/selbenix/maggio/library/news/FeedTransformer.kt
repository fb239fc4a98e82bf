package fi.selbenix.maggio.library.news

/**
 * Keeps the app config's feed filter script, which filters the items of a news feed.
 */
class FeedTransformer(val feedFilterFunctionJs: String)

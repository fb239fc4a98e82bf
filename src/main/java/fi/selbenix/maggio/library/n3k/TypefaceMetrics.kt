package fi.selbenix.maggio.library.n3k

/**
 * Font metrics that the news feed layout measures text with.
 */
class TypefaceMetrics

package fi.selbenix.maggio.library.util

import fi.selbenix.richiefetch.Fetch

/**
 * Holds the app's Fetch (the file downloader of news articles), set at launch.
 */
object FetchHolder {
    @Volatile
    var fetch: Fetch? = null
}

package fi.selbenix.maggio.library.news

import java.io.File

/**
 * Where the front images of each news feed are kept: a folder per feed URL under the news folder.
 */
class NewsFeedFrontImagesStore(private val newsDir: String) {
    fun feedPath(feedUrl: String): String =
        File(File(newsDir, "front-images"), Integer.toHexString(feedUrl.hashCode())).absolutePath
}

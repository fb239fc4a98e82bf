package fi.selbenix.maggio.library.news.asset

/**
 * Finds the file of an article's asset from its local name; null when there is none.
 */
interface PhotoPathProvider {
    fun localPathFromLocalName(localName: String, articleId: String): String?
}

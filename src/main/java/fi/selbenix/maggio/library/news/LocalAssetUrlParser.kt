/*
 * Turns the path of a local asset URI into a LocalAssetRequestTarget, or into null when the path
 * fits no known shape. An optional injection-context segment is stripped first and is passed only
 * into Mraid targets. The first remaining segment then picks the branch, and whatever is left
 * after each branch drops its prefix is joined with slashes into an asset path. Any unrecognised
 * first segment is served as an app asset using the whole path.
 */
package fi.selbenix.maggio.library.news

import android.net.Uri
import fi.selbenix.common.Log

object LocalAssetUrlParser {
    fun parse(uri: Uri): LocalAssetRequestTarget? {
        val pathComponents = uri.pathSegments.toMutableList()

        if (pathComponents.isEmpty()) {
            Log.error("richienews URI with empty path")
            return null
        }

        // Only the second segment is checked, so the context must come right after the first one;
        // e.g. [article, injectionContext-top, 42, a.png] yields context "top" and leaves
        // [article, 42, a.png].
        val injectionContext = if (pathComponents.size > 1) {
            val injectionContext = pathComponents[1]
            if (injectionContext.startsWith("injectionContext-")) {
                pathComponents.removeAt(1)
                injectionContext.substringAfter("injectionContext-")
            } else {
                null
            }
        } else {
            null
        }

        if (pathComponents[0] == "article") {
            // At least three segments are needed: the prefix, the id and one more, which the
            // checks below read at index 0 after two removals.
            if (pathComponents.size <= 2) {
                Log.error("Invalid article URI, should have more than three path components: $uri")
                return null
            }

            pathComponents.removeAt(0)
            val articleId = LocalAssetUrlInterceptor.decode(pathComponents.removeAt(0))

            if (pathComponents[0] == "article.html") {
                return LocalAssetRequestTarget.Article(NewsArticleIdentification(articleId))
            } else if (pathComponents[0] == pathMraid) {
                return LocalAssetRequestTarget.Mraid(NewsArticleIdentification(articleId), injectionContext)
            } else if (pathComponents[0] == pathAppAssets && pathComponents.size > 1) {
                pathComponents.removeAt(0)

                return if (pathComponents[0] == pathMraid) {
                    LocalAssetRequestTarget.Mraid(NewsArticleIdentification(articleId), injectionContext)
                } else {
                    LocalAssetRequestTarget.AppAsset(pathComponents.joinToString("/"))
                }
            } else {
                // Any other remainder is a file of the article itself, e.g. [images, a.png]
                // becomes the path images/a.png.
                return LocalAssetRequestTarget.ArticleAsset(NewsArticleIdentification(articleId), pathComponents.joinToString("/"))
            }
        } else if (pathComponents[0] == "global") {
            pathComponents.removeAt(0)

            if (pathComponents.isEmpty()) {
                return null
            }

            return if (pathComponents.size == 2 && pathComponents[0] == pathAppAssets && pathComponents[1] == pathMraid) {
                LocalAssetRequestTarget.Mraid(null, injectionContext)
            } else if (pathComponents[0] == pathAppAssets) {
                // If the app-assets segment is the only one after global, nothing is left and the
                // AppAsset gets an empty path.
                pathComponents.removeAt(0)
                LocalAssetRequestTarget.AppAsset(pathComponents.joinToString("/"))
            } else {
                null
            }
        } else if (pathComponents[0] == "articlefile") {
            pathComponents.removeAt(0)

            if (pathComponents.isEmpty()) {
                return null
            }

            // Only the last segment matters here; segments between are ignored and no article id
            // is attached.
            return when (pathComponents.last()) {
                pathMraid -> LocalAssetRequestTarget.Mraid(null, injectionContext)
                else -> null
            }
        } else if (pathComponents[0] == pathAppAssets) {
            pathComponents.removeAt(0)

            return if (pathComponents.isEmpty()) {
                null
            } else {
                LocalAssetRequestTarget.AppAsset(pathComponents.joinToString("/"))
            }
        }

        return LocalAssetRequestTarget.AppAsset(pathComponents.joinToString("/"))
    }
}

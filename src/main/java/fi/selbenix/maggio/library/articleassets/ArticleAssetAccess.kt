/*
 * Finds a local file for an article asset, first through the article assets manager obtained from
 * the Provider, then by falling back to the same path under the assets directory if that file
 * exists.
 */
package fi.selbenix.maggio.library.articleassets

import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.maggio.library.Provider
import java.io.File

internal class ArticleAssetAccess(private val assetsDir: () -> String?) {
    suspend fun asset(localPath: String): File? {
        return articleAsset(localPath) ?: assetsDir()?.let { dir ->
            File(dir, localPath).takeIf { it.exists() }
        }
    }

    private suspend fun articleAsset(localPath: String): File? {
        val assetManager = Provider.asyncOptionalSingle { it.articleAssetsManager }.valueOrNull()?.value
        return assetManager?.let {
            it.assetFile(localPath)
        }
    }
}

package fi.selbenix.maggio.library.articleassets

import fi.selbenix.common.Log
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal suspend fun ArticleAssetsManager.resumeDownload(
    asset: ArticleAsset,
    successfullyResumed: MutableList<ArticleAsset>,
) {
    // Returns without recording the asset when there is no resume file, no temp path, the resume
    // file cannot be renamed, or the download cannot be moved to its final path.
    val resumeFile = resumeFile(asset) ?: return
    if (!resumeFile.exists()) return
    val tempFile = tempFile(asset) ?: return
    if (!ensureDirForFile(tempFile)) return
    if (!resumeFile.renameTo(tempFile)) {
        Log.error { "Could not move resume file" }
        return
    }
    // The partial file is renamed to the temp path before downloadFile writes to it.
    downloadFile(asset, tempFile)
    try {
        val finalDestination = assetFile(asset)
        if (finalDestination == null || !ensureDirForFile(finalDestination)) {
            throw IOException("Could not create asset file")
        }
        // REPLACE_EXISTING overwrites an older copy at the final path instead of failing.
        Files.move(
            tempFile.toPath(),
            finalDestination.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
        )
    } catch (e: Exception) {
        // Without its final file the asset does not count as resumed.
        Log.error(e)
        return
    }
    successfullyResumed.add(asset)
}

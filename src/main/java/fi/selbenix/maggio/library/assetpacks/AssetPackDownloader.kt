/*
 * Fetches the zipped asset pack named by a URL, unpacks it into the files directory and publishes
 * it through AssetPackHolder. Before downloading, downloadIfNeeded compares the URL with the one
 * saved inside the stored pack. A match reuses the pack at once, on the caller's thread. Otherwise
 * it queues a download to a cache file. When the download ends, the file is unpacked into a
 * temporary directory, which then replaces the stored one. The holder and the completion are
 * updated on the main thread.
 */
package fi.selbenix.maggio.library.assetpacks

import android.content.Context
import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Log
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder
import java.io.File
import java.util.zip.ZipInputStream

/**
 * Downloads the asset pack (a zip archive) that the app config names and unpacks it into the
 * files directory. A pack already unpacked from the same URL is not downloaded again.
 */
class AssetPackDownloader {
    /**
     * Used to move each network completion back to the main thread, so the holder and the caller's
     * completion are never touched from the download's thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The completion runs on the main thread with the unpacked pack, or null when the download or
     * the unpacking failed.
     */
    fun downloadIfNeeded(context: Context, url: String, completion: (AssetPack?) -> Unit) {
        val stored = storedAssetPack(context)
        // storedAssetPack returns a pack only when its URL file exists, so this read finds a file.
        // A pack from a different URL falls through to a fresh download.
        if (stored != null && File(stored.directory, URL_FILE).readText() == url) {
            AssetPackHolder.assetPack = stored
            completion(stored)
            return
        }
        val networking = AppdataNetworkingHolder.appdataNetworking
        val zipFile = File(context.cacheDir, "asset-pack.zip")
        // The zip always goes to the same cache path, so one download's file takes the place of an
        // earlier one left there.
        val download = networking.urlDownloadFactory.downloadToFile(URLDownload.getUrlFromString(url), zipFile)
        download.listener = object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                // Only a 2xx status counts as success, so a 404 page that arrives in full is never
                // unpacked.
                val pack = if (success && download.httpStatusCode in 200..299) {
                    try {
                        unpack(context, zipFile, url)
                    } catch (e: Exception) {
                        Log.error("Could not unpack the asset pack", e)
                        null
                    } finally {
                        // The cache zip is deleted whether unpacking worked or threw. After a
                        // failed HTTP status it is left in place.
                        zipFile.delete()
                    }
                } else {
                    Log.warn("Asset pack download failed with status ${download.httpStatusCode}", exception)
                    null
                }
                mainHandler.post {
                    // A failed download keeps whatever pack the holder already has, and the
                    // completion still runs, with null.
                    if (pack != null) {
                        AssetPackHolder.assetPack = pack
                    }
                    completion(pack)
                }
            }
        }
        networking.queueDownload(download)
    }

    /**
     * Unpacks into a temporary directory first, so a bad archive leaves the current pack as it is
     * until the final swap.
     */
    private fun unpack(context: Context, zipFile: File, url: String): AssetPack {
        val target = File(context.filesDir, DIRECTORY)
        val temp = File(context.filesDir, "$DIRECTORY.tmp")
        temp.deleteRecursively()
        temp.mkdirs()
        ZipInputStream(zipFile.inputStream().buffered()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val file = File(temp, entry.name)
                // The canonical path of each entry must lie under the temporary directory. A name
                // such as "../x" resolves outside it and stops the whole unpacking with an
                // exception.
                if (!file.canonicalPath.startsWith(temp.canonicalPath + File.separator)) {
                    throw IllegalStateException("Asset pack entry outside the pack: ${entry.name}")
                }
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    file.parentFile?.mkdirs()
                    file.outputStream().use { zip.copyTo(it) }
                }
            }
        }
        // The source URL is written only after every entry is unpacked. That file is what
        // storedAssetPack and the URL comparison look for.
        File(temp, URL_FILE).writeText(url)
        target.deleteRecursively()
        // The old pack is deleted before the rename. If the rename then fails, no pack is left
        // stored, and the method throws.
        if (!temp.renameTo(target)) {
            throw IllegalStateException("Could not move the asset pack into place")
        }
        return AssetPack(target)
    }

    companion object {
        private const val DIRECTORY = "asset-pack"
        private const val URL_FILE = ".source-url"

        /**
         * The pack that an earlier download left unpacked, if any.
         */
        fun storedAssetPack(context: Context): AssetPack? {
            // A directory without its URL file counts as no pack.
            val directory = File(context.filesDir, DIRECTORY)
            return if (File(directory, URL_FILE).isFile) AssetPack(directory) else null
        }
    }
}

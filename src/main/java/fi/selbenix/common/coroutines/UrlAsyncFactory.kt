/*
 * Bridges the callback-based download queue to a suspend function. makeMemory builds a memory
 * download, waits for the listener's completion, and resumes the coroutine with the body or an
 * exception.
 */
package fi.selbenix.common.coroutines

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.io.IOException
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/** Downloads through a queue from coroutines; cancelling the coroutine cancels the download. */
class UrlAsyncFactory(private val downloadQueue: IUrlDownloadQueue) {

    class MemoryResponse(val bytes: ByteArray)

    /** The body of a 2xx response; a failed download or another status throws IOException. */
    suspend fun makeMemory(url: String): MemoryResponse = suspendCancellableCoroutine { continuation ->
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(URL(url))
        /**
         * The listener is set before the download is queued, so its completion cannot be missed;
         * URLDownload runs the callback on the main thread.
         */
        download.listener = object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
                val status = download.httpStatusCode
                when {
                    !success -> continuation.resumeWithException(error ?: IOException("Download failed: $url"))
                    // The listener counts any received response as success, even 404 or 500, so
                    // the status is checked here; a 304 is rejected too.
                    status !in 200..299 -> continuation.resumeWithException(IOException("HTTP status $status for $url"))
                    else -> continuation.resume(MemoryResponse(download.downloadedBytes))
                }
            }
        }
        /**
         * If the queue still reports completion after cancellation, that resume is ignored,
         * because the continuation is already cancelled.
         */
        continuation.invokeOnCancellation { download.cancel() }
        downloadQueue.queueDownload(download)
    }
}

package fi.selbenix.editions.internal.catalog

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParser
import fi.selbenix.common.Log
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.internal.model.RemoteIssue
import java.io.File
import java.util.UUID

/**
 * The issues that the issue list of the distribution service names. updateIssues() fetches the
 * list from the URL that issueListUrl gives at that moment and keeps a copy in the app's files,
 * so the issues are known again after a restart without network. Listeners are told on the main
 * thread.
 */
class IssueCatalog(
    context: Context,
    private val issueListUrl: () -> String?,
) {
    interface Listener {
        fun onIssuesUpdated(catalog: IssueCatalog)
        fun onIssuesUpdateFailed(catalog: IssueCatalog, error: Exception)
    }

    private val downloadQueue = URLDownloadQueue("fi.selbenix.editions.catalog", context)
    private val cacheFile = File(context.filesDir, "editions-issue-list.json")
    private val listeners = ArrayList<Listener>()

    /** In the order of the issue list. */
    var issues: List<CatalogEntry> = emptyList()
        private set

    /** The issues that are downloaded and processed on this device. */
    val downloadedIssues: List<CatalogEntry>
        get() = issues.filter { it.isOnDisk }

    init {
        if (cacheFile.exists()) {
            try {
                issues = parseIssues(cacheFile.readText())
            } catch (e: Exception) {
                Log.warn("Stored issue list could not be read", e)
            }
        }
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun issueWithUuid(uuid: UUID): CatalogEntry? = issues.firstOrNull { it.uuid == uuid }

    fun updateIssues() {
        val url = issueListUrl()?.let { URLDownload.getUrlFromString(it) }
        if (url == null) {
            notifyFailed(IllegalStateException("No issue list URL"))
            return
        }
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
        download.listener = object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                if (!success || download.httpStatusCode != 200) {
                    notifyFailed(exception ?: Exception("Issue list download failed with HTTP status ${download.httpStatusCode}"))
                    return
                }
                try {
                    val text = download.responseAsUTF8String
                    issues = parseIssues(text)
                    cacheFile.writeText(text)
                } catch (e: Exception) {
                    notifyFailed(e)
                    return
                }
                notifyUpdated()
            }
        }
        downloadQueue.queueDownload(download)
    }

    /** Tells the listeners that the issues changed on the device, e.g. one was deleted. */
    fun notifyUpdated() {
        ArrayList(listeners).forEach { it.onIssuesUpdated(this) }
    }

    private fun notifyFailed(error: Exception) {
        Log.error("Issue list update failed", error)
        ArrayList(listeners).forEach { it.onIssuesUpdateFailed(this, error) }
    }

    /**
     * The list is a JSON array of issues or an object whose "issues" is that array. Issues
     * without a guid are left out.
     */
    private fun parseIssues(text: String): List<CatalogEntry> {
        val json = JsonParser.parseString(text)
        val array = if (json.isJsonArray) json.asJsonArray else json.asJsonObject.getAsJsonArray("issues")
        val gson = Gson()
        return array.map { gson.fromJson(it, RemoteIssue::class.java) }
            .filter { it.guid != null }
            .map { RemoteCatalogEntry(it) }
    }
}

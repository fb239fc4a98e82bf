/*
 * Keeps the user's entitlements and JWT as reported by the entitlements worker. The last answer is
 * loaded from the data file when the provider is built, so values survive restarts before any
 * refresh. A refresh sends the user's authorization, overwrites the file with a successful answer,
 * and then updates the data and tells listeners on the main thread. Only one refresh runs at a
 * time.
 */
package fi.selbenix.maggio.library.entitlements

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.entitlements.JwtProvider
import fi.selbenix.maggio.library.UserProfile
import java.io.File
import java.net.URL
import org.json.JSONObject

/**
 * The user's entitlements from the entitlements worker of the app config: a GET of the worker URL
 * with the user's authorization, answered with {"entitlements": [...], "jwt": "...",
 * "expires_at": seconds}. The answer is kept in the data file. A refresh needs a signed-in user.
 * Listeners hear on the main thread.
 */
class EntitlementsWorkerEntitlementsProvider(
    private val url: URL,
    private val appdataNetworking: AppdataNetworking,
    private val userProfile: UserProfile,
    private val dataFile: File,
) : IssueAccessInformationProvider(), JwtProvider {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A missing or unreadable file leaves no data, and then there are no entitlements and no JWT.
     */
    private var data: JSONObject? = readData()
    /**
     * Set when a download is queued and cleared on the main thread when it ends. A refresh asked
     * for in between is refused.
     */
    private var refreshing = false

    override val entitlements: Set<String>
        get() {
            val list = data?.optJSONArray("entitlements") ?: return emptySet()
            // For example, an answer with "entitlements": ["a","a","b"] gives the set {a, b}.
            return (0 until list.length()).map { list.getString(it) }.toSet()
        }

    /**
     * A missing or empty jwt field gives null.
     */
    override fun jwt(): String? = data?.optString("jwt")?.takeIf { it.isNotEmpty() }

    /**
     * Tells the completion whether a refresh started.
     */
    fun forceRefreshOfEntitlements(completion: (Boolean) -> Unit) {
        completion(refresh())
    }

    fun refreshEntitlementsIgnoringExpiry() {
        refresh()
    }

    private fun refresh(): Boolean {
        val authorization = userProfile.authorization
        // With no signed-in user or a refresh already running, nothing is queued and false is
        // returned.
        if (refreshing || authorization == null) return false
        refreshing = true
        val download = appdataNetworking.urlDownloadFactory.downloadToMemory(url)
        download.setRequestHeader("Authorization", authorization)
        download.listener = object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                // The result is either the parsed answer or an Exception, so one value carries
                // success or failure over to the main thread.
                val result: Any = try {
                    if (success && download.httpStatusCode == 200) {
                        // The file is written only after the body parses as JSON. A non-200 answer
                        // or an invalid body leaves the stored answer unchanged.
                        JSONObject(download.responseAsUTF8String).also { dataFile.writeText(it.toString()) }
                    } else {
                        exception ?: Exception("Entitlements worker answered ${download.httpStatusCode}")
                    }
                } catch (e: Exception) {
                    e
                }
                mainHandler.post {
                    refreshing = false
                    if (result is JSONObject) {
                        // The in-memory data changes only here on the main thread, so listeners
                        // never see half-updated data.
                        data = result
                        notifyUpdated()
                    } else {
                        Log.warn("Entitlements worker refresh failed", result as Exception)
                        notifyFailed(result)
                    }
                }
            }
        }
        appdataNetworking.queueDownload(download)
        return true
    }

    private fun readData(): JSONObject? = try {
        if (dataFile.isFile) JSONObject(dataFile.readText()) else null
    } catch (e: Exception) {
        null
    }
}

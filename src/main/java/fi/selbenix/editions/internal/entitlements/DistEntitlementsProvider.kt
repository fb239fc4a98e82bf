/*
 * Keeps the entitlement set in memory and in SharedPreferences, loading the stored set at
 * construction so access is known before any request. refreshEntitlements checks the stored
 * refresh time, then refreshEntitlementsIgnoringExpiry sends one request at a time, guarded by the
 * refreshing flag. The response is handled on the background executor, and the flag is cleared and
 * listeners told on the main thread executor.
 */
package fi.selbenix.editions.internal.entitlements

import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.io.DistributionServiceHelper
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import java.util.concurrent.Executor
import org.json.JSONObject

/**
 * The user's entitlements from the distribution service: asked for with the user's authorization
 * (or the entitlements JWT when the user has none), at most once an hour unless the expiry is
 * ignored. The answer's "entitlements" become the access; its "global_attributes",
 * "publisher_data" and "alert" are passed on and stored; a "maggio_bearer_token" replaces the
 * token. A 401 signs the user out. Listeners hear on the main thread.
 */
class DistEntitlementsProvider internal constructor(
    private val publisherDataStore: SharedPreferences,
    private val alertConfigurationStore: SharedPreferences,
    private val authorization: () -> String?,
    private val clearAuthorization: () -> Unit,
    private val setTokenAuthorization: (String) -> Unit,
    private val onSignedInChanged: (Boolean) -> Unit,
    private val onGlobalAttributes: (JSONObject) -> Unit,
    private val onError: (Exception) -> Unit,
    private val jwtProvider: JwtProvider?,
    private val sharedPreferences: SharedPreferences,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor,
) : IssueAccessInformationProvider() {

    /**
     * Volatile because handleResponse and store write it on the background executor while other
     * threads read it.
     */
    @Volatile
    override var entitlements: Set<String> = loadEntitlements()
        private set

    /**
     * Set when a request starts and cleared only in the main-thread post at the end of
     * handleResponse, so a call before then returns without a request.
     */
    private var refreshing = false

    fun refreshEntitlements() {
        val last = sharedPreferences.getLong(KEY_REFRESHED_AT, 0)
        // Refreshed at 10:00, a call at 10:40 returns (40 min is under 60); at 11:00 or later it
        // refreshes. A missing timestamp reads as 0, so the first call refreshes.
        if (System.currentTimeMillis() - last < EXPIRY_MS) return
        refreshEntitlementsIgnoringExpiry()
    }

    fun refreshEntitlementsIgnoringExpiry() {
        if (refreshing) return
        // The user's authorization wins; the JWT is used only when it is null, and with neither
        // the request gets null.
        val authorization = authorization() ?: jwtProvider?.jwt()?.let { "Bearer $it" }
        refreshing = true
        DistributionServiceProvider.newContentService().performEntitlementsRequest(
            authorization,
            object : DistributionServiceHelper.DistributionServiceCallback {
                override fun onRequestFinished(download: URLDownload, success: Boolean, exception: Exception?) {
                    backgroundExecutor.execute { handleResponse(download, success, exception) }
                }
            }
        )
    }

    private fun handleResponse(download: URLDownload, success: Boolean, exception: Exception?) {
        val status = download.httpStatusCode
        val error: Exception? = try {
            when {
                success && status == 200 -> {
                    store(JSONObject(download.responseAsUTF8String))
                    null
                }
                // A 401 is handled even when success is false; sign-out callbacks go to the main
                // thread while entitlements are cleared here, and the stored refresh time is left
                // as it was.
                status == 401 -> {
                    mainThreadExecutor.execute {
                        clearAuthorization()
                        onSignedInChanged(false)
                    }
                    entitlements = emptySet()
                    sharedPreferences.edit().remove(KEY_ENTITLEMENTS).apply()
                    null
                }
                else -> exception ?: Exception("Entitlements request failed with status $status")
            }
        } catch (e: Exception) {
            // Malformed JSON or a failing store is reported like a failed request, so the flag is
            // still cleared.
            e
        }
        mainThreadExecutor.execute {
            refreshing = false
            if (error != null) {
                Log.warn("Entitlements refresh failed", error)
                onError(error)
                notifyFailed(error)
            } else {
                notifyUpdated()
            }
        }
    }

    private fun store(json: JSONObject) {
        val list = json.optJSONArray("entitlements")
        val values = LinkedHashSet<String>()
        if (list != null) {
            // Response order is kept and duplicates collapse; a missing "entitlements" array
            // stores an empty set yet still counts as a refresh.
            for (i in 0 until list.length()) values.add(list.getString(i))
        }
        entitlements = values
        sharedPreferences.edit()
            .putStringSet(KEY_ENTITLEMENTS, values)
            .putLong(KEY_REFRESHED_AT, System.currentTimeMillis())
            .apply()
        json.optJSONObject("publisher_data")?.let { publisherDataStore.edit().putString("publisher_data", it.toString()).apply() }
        json.optJSONObject("alert")?.let { alertConfigurationStore.edit().putString("alert", it.toString()).apply() }
        json.optJSONObject("global_attributes")?.let { mainThreadExecutor.execute { onGlobalAttributes(it) } }
        // optString gives "" for a missing key, so only a non-empty token is passed on.
        json.optString("maggio_bearer_token").takeIf { it.isNotEmpty() }?.let { token ->
            mainThreadExecutor.execute { setTokenAuthorization(token) }
        }
    }

    private fun loadEntitlements(): Set<String> = sharedPreferences.getStringSet(KEY_ENTITLEMENTS, null)?.toSet() ?: emptySet()

    companion object {
        private const val KEY_ENTITLEMENTS = "dist_entitlements"
        private const val KEY_REFRESHED_AT = "dist_entitlements_refreshed_at"
        private const val EXPIRY_MS = 60 * 60 * 1000L
    }
}

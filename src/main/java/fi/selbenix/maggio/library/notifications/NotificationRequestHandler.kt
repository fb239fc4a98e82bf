/*
 * Holds at most one pending push token. register replaces it and tries to send.
 * sendDeferredRequests posts it as {"token": ...} JSON once both the URL and networking exist, and
 * puts the token back on failure so a later call retries.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.urldownload.URLDownload
import org.json.JSONObject

/**
 * Sends the push registration to the app config's registration URL. A registration asked for
 * before that URL is known is kept and sent by sendDeferredRequests().
 */
object NotificationRequestHandler {
    private var networking: AppdataNetworking? = null
    private var registrationUrl: () -> String? = { null }
    private var deferredToken: String? = null

    fun configure(networking: AppdataNetworking) {
        this.networking = networking
    }

    @Synchronized
    fun register(pushToken: String, registrationUrl: () -> String?) {
        deferredToken = pushToken
        this.registrationUrl = registrationUrl
        sendDeferredRequests()
    }

    @Synchronized
    fun sendDeferredRequests() {
        // Each early return keeps the token pending until a later call finds a URL and networking.
        val token = deferredToken ?: return
        val url = registrationUrl() ?: return
        val networking = networking ?: return
        // Cleared before the request is queued, so a second call while this one is in flight
        // doesn't post the same token again.
        deferredToken = null
        val download = networking.downloadToMemory(URLDownload.getUrlFromString(url))
        download.requestMethod = URLDownload.RequestMethod.POST
        download.contentType = "application/json"
        download.bytesToUpload = JSONObject().put("token", token).toString().toByteArray()
        download.listener = object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                if (!success || download.httpStatusCode !in 200..299) {
                    Log.warn("Push registration failed with status ${download.httpStatusCode}", exception)
                    synchronized(this@NotificationRequestHandler) {
                        // A token registered in the meantime is not overwritten by the older one
                        // that failed. A non-2xx status counts as failure even when the transfer
                        // itself succeeded.
                        if (deferredToken == null) deferredToken = token
                    }
                }
            }
        }
        networking.queueDownload(download)
    }
}

/*
 * Builds the logger list that LibraryAnalytics sends events to. The first logger writes to the
 * debug log in every case. An HTTP logger follows only when the configuration's "url" is a JSON
 * primitive. The HTTP logger turns each event into JSON and buffers it. It posts the buffer when
 * the buffer reaches the batch size or when flush() is called, and it checks consent at flush time
 * against the consent current then.
 */
package fi.selbenix.maggio.library.event

import android.content.Context
import com.google.gson.JsonObject
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.maggio.library.AdvertisingInfo
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import org.json.JSONArray
import org.json.JSONObject

/**
 * Makes the analytics loggers: one that writes each event to the log, and, when the app config
 * has an HTTP analytics configuration with a "url", one that posts the events there in batches
 * while the user's consent allows analytics ("analytics" among the accepted keys, or no consent
 * asked for at all).
 */
object LibraryEventLoggersCreator {
    /**
     * The buffer size at which log() posts; for example, the 20th event logged since the last
     * flush sends all 20.
     */
    private const val BATCH_SIZE = 20

    fun createLoggers(
        context: Context,
        advertisingInfo: AdvertisingInfo,
        httpAnalyticsConfiguration: JsonObject?,
        eventLoggerQueue: URLDownloadQueue,
        userAgent: String,
        privacyPolicyConsent: () -> PrivacyPolicyConsent?,
        onError: (Exception) -> Unit,
    ): List<EventLogger> {
        val loggers = ArrayList<EventLogger>()
        loggers.add(object : EventLogger {
            override fun log(event: Event) {
                Log.debug { "Analytics event: $event" }
            }

            override fun flush() {}
        })
        // A "url" that is an object, an array or JSON null gives null here, and no HTTP logger is
        // added.
        val url = httpAnalyticsConfiguration?.get("url")?.takeIf { it.isJsonPrimitive }?.asString
        if (url != null) {
            loggers.add(HttpEventLogger(context, url, advertisingInfo, eventLoggerQueue, userAgent, privacyPolicyConsent, onError))
        }
        return loggers
    }

    private class HttpEventLogger(
        private val context: Context,
        private val url: String,
        private val advertisingInfo: AdvertisingInfo,
        private val queue: URLDownloadQueue,
        private val userAgent: String,
        private val privacyPolicyConsent: () -> PrivacyPolicyConsent?,
        private val onError: (Exception) -> Unit,
    ) : EventLogger {
        /**
         * log() and flush() both take this list's lock, so an event is not added between copying
         * and clearing the buffer.
         */
        private val pending = ArrayList<JSONObject>()

        override fun log(event: Event) {
            val json = JSONObject().put("name", event.name)
            val attributes = JSONObject()
            // Null attribute values become JSON null, so the key is still sent.
            event.attributes.forEach { (key, value) -> attributes.put(key, value ?: JSONObject.NULL) }
            json.put("attributes", attributes).put("timestamp", System.currentTimeMillis())
            // The size is checked under the lock, but flush() runs after the lock is released.
            val full = synchronized(pending) {
                pending.add(json)
                pending.size >= BATCH_SIZE
            }
            if (full) flush()
        }

        override fun flush() {
            val consent = privacyPolicyConsent()
            // The buffer is cleared before the consent check, so events refused for lack of
            // analytics consent are dropped, not kept for a later post.
            val events = synchronized(pending) { pending.toList().also { pending.clear() } }
            if (events.isEmpty() || (consent != null && !consent.acceptedKeys.contains("analytics"))) return
            // A missing advertising identifier is sent as JSON null.
            val body = JSONObject()
                .put("app", context.packageName)
                .put("advertising_id", advertisingInfo.identifier ?: JSONObject.NULL)
                .put("limit_tracking", advertisingInfo.isLimitTrackingEnabled)
                .put("events", JSONArray(events))
            val download = queue.downloadToMemory(URLDownload.getUrlFromString(url))
            download.requestMethod = URLDownload.RequestMethod.POST
            download.contentType = "application/json"
            download.bytesToUpload = body.toString().toByteArray()
            download.setRequestHeader("User-Agent", userAgent)
            download.listener = object : URLDownload.Listener {
                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    // A failed download or any status outside 200–299 reaches onError; that
                    // batch's events are not buffered again.
                    if (!success || download.httpStatusCode !in 200..299) {
                        onError(exception ?: Exception("Analytics post failed with status ${download.httpStatusCode}"))
                    }
                }
            }
            queue.queueDownload(download)
        }
    }
}

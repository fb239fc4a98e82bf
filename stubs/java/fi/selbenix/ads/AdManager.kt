// Stand-in for the ad service's client (the ad SDK), which this build does not include. It renders no ad. An
// issue's ad is asked for at the ad service named by m_ad_service_endpoint (the stand-in server on this machine)
// through AdInfoGateway, and its package is downloaded through the manager's networking into the issue's ad
// container; an ad the service does not name, or whose package cannot be had, fails to load. The slot ads are the
// ones that the service's slot bookings name; each booking is handed out once, as a SlotAdFlight.
package fi.selbenix.ads

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import fi.selbenix.ads.interfaces.AdManagerListening
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.ads.interfaces.PersistentListener
import fi.selbenix.ads.interfaces.SlotAds
import fi.selbenix.ads.interfaces.SlotListener
import fi.selbenix.common.Log
import fi.selbenix.common.R
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AdManager private constructor(
    val applicationIdentifier: String,
    /** The networking the manager was made with; the reader downloads through it too. */
    val appdataNetworking: AppdataNetworking,
    private val userTokenFile: File,
    private val adInfoGateway: AdInfoGateway,
    /** Where the ad service keeps its slot bookings. */
    private val slotBookingsUrl: URL,
) : AdManagerListening, SlotAds {

    private val mainThreadHandler = Handler(Looper.getMainLooper())
    private val persistentListeners = LinkedHashSet<PersistentListener>()
    private val slotListeners = LinkedHashSet<SlotListener>()
    /** The package downloads under way, by the ad's folder in its container. */
    private val loadingAds = java.util.concurrent.ConcurrentHashMap<File, URLDownload>()
    /** The slot bookings' download, once slot ads are used. */
    private var slotBookingsDownload: URLDownload? = null
    /** The ads still booked into each slot, in booking order; null until the bookings have come (or failed). */
    private var slotBookings: Map<String, ArrayDeque<String>>? = null

    companion object {
        @JvmStatic
        fun create(
            context: Context,
            applicationIdentifier: String,
            dataDirLocation: StorageOption,
            appdataNetworking: AppdataNetworking,
        ): AdManager {
            val dataDir = if (dataDirLocation == StorageOption.EXTERNAL) context.getExternalFilesDir(null) ?: context.filesDir else context.filesDir
            val endpoint = context.getString(R.string.m_ad_service_endpoint)
            val adInfoGateway = AdInfoGateway(endpoint, applicationIdentifier, appdataNetworking)
            val slotBookingsUrl = Uri.parse(endpoint).buildUpon().appendEncodedPath("ads/v2/slots")
                .appendQueryParameter("app_identifier", applicationIdentifier).build().toString()
            return AdManager(applicationIdentifier, appdataNetworking, File(File(dataDir, "ads"), "user-token"), adInfoGateway, URL(slotBookingsUrl))
        }

        /** The name an ad's package is kept under in its folder of the container. */
        private const val PACKAGE_FILE = "package.zip"
    }

    /**
     * Asks the ad service once for its slot bookings, JSON {"slots": {"<slot name>": ["<ad id>", ...]}}. When the
     * answer has come, or failed (then no slot has bookings), the slot listeners hear onSlotsDownloaded.
     */
    fun setUsesSlotAds() {
        if (slotBookingsDownload != null) return
        val download = appdataNetworking.downloadToMemory(slotBookingsUrl)
        download.listener = URLDownload.Listener { _, success, error ->
            val slots = try {
                if (!success || download.httpStatusCode !in 200..299) throw error ?: Exception("status ${download.httpStatusCode}")
                JSONObject(String(download.downloadedBytes, Charsets.UTF_8)).getJSONObject("slots")
            } catch (e: Exception) {
                Log.warn { "No slot bookings from $slotBookingsUrl: $e" }
                JSONObject()
            }
            slotBookings = slots.keys().asSequence().associateWith { name ->
                slots.getJSONArray(name).let { ads -> ArrayDeque((0 until ads.length()).map(ads::getString)) }
            }
            slotListeners.toList().forEach { it.onSlotsDownloaded() }
        }
        slotBookingsDownload = download
        appdataNetworking.queueDownload(download)
    }

    fun isDownloadingSlotAds(): Boolean = slotBookingsDownload != null && slotBookings == null

    /** The slot's next booking, until its bookings run out. */
    override fun nextFlightForSlot(slotName: String): SlotAdFlight? =
        slotBookings?.get(slotName)?.removeFirstOrNull()?.let { SlotAdFlight(it) }

    override fun addSlotListener(slotListener: SlotListener) {
        slotListeners.add(slotListener)
    }

    override fun removeSlotListener(slotListener: SlotListener) {
        slotListeners.remove(slotListener)
    }

    fun addPersistentListener(persistentListener: PersistentListener) {
        persistentListeners.add(persistentListener)
    }

    fun removePersistentListener(persistentListener: PersistentListener) {
        persistentListeners.remove(persistentListener)
    }

    fun isLoadingAd(identifier: String, containerDir: File): Boolean = loadingAds.containsKey(File(containerDir, identifier))

    /** Loaded once the ad's whole package is in its folder of the container. */
    fun hasLoadedAd(identifier: String, containerDir: File): Boolean =
        !isLoadingAd(identifier, containerDir) && File(File(containerDir, identifier), PACKAGE_FILE).isFile

    /** There is no ad engine to make an ad from a package, so there is none to give; the AdView shows its placeholder. */
    fun getAd(identifier: String, containerDir: File): SlotAdFlight? = null

    /**
     * Downloads the ad's package from url into the ad's folder of the container. The persistent listeners hear
     * onLoadStarted at once, then (on the main thread) onDownloadStarted, onDownloadProgress and onLoaded, or
     * onLoadFailed when the download fails or is not answered with a 2xx status.
     */
    fun loadAd(uuid: UUID, identifier: String, url: URL, containerDir: File) {
        val adDir = File(containerDir, identifier)
        val partFile = File(adDir, "$PACKAGE_FILE.part")
        val download = appdataNetworking.urlDownloadFactory.downloadToFile(url, partFile)
        download.listener = object : URLDownload.Listener {
            override fun onStart(download: URLDownload) {
                persistentListeners.toList().forEach { it.onDownloadStarted(identifier, containerDir) }
            }

            override fun onDownloadProgress(download: URLDownload) {
                persistentListeners.toList().forEach {
                    it.onDownloadProgress(identifier, containerDir, download.receivedTotalLength, download.expectedTotalContentLength)
                }
            }

            override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
                if (loadingAds[adDir] !== download) return
                loadingAds.remove(adDir)
                val loaded = success && download.httpStatusCode in 200..299 && partFile.renameTo(File(adDir, PACKAGE_FILE))
                if (!loaded) {
                    Log.warn { "Ad '$identifier' not loaded from $url: ${error ?: "status ${download.httpStatusCode}"}" }
                    partFile.delete()
                }
                persistentListeners.toList().forEach {
                    if (loaded) it.onLoaded(identifier, containerDir) else it.onLoadFailed(identifier, containerDir)
                }
            }
        }
        partFile.delete()
        loadingAds[adDir] = download
        persistentListeners.toList().forEach { it.onLoadStarted(identifier, containerDir) }
        appdataNetworking.queueDownload(download)
    }

    fun deleteAd(identifier: String, containerDir: File) {
        loadingAds.remove(File(containerDir, identifier))?.cancel()
        File(containerDir, identifier).deleteRecursively()
    }

    fun deleteContainer(containerDir: File) {
        loadingAds.keys.filter { it.parentFile == containerDir }.forEach { loadingAds.remove(it)?.cancel() }
        containerDir.deleteRecursively()
    }

    /** Asks the ad service where the ad's package is; the answer comes on the main thread. */
    fun adInfo(adIdentifier: String, callback: (ResultCompat<AdInfo>) -> Unit) {
        adInfoGateway.adInfo(adIdentifier, callback)
    }

    /**
     * The ad service would give the device's analytics user token. This stand-in makes one on the
     * device the first time (a random id, kept in the manager's data folder) and answers with it on
     * the main thread.
     */
    fun getUserToken(listener: IAnalyticsUserTokenDownloader.TokenListener) {
        val token = try {
            if (!userTokenFile.isFile) {
                userTokenFile.parentFile?.mkdirs()
                userTokenFile.writeText(UUID.randomUUID().toString())
            }
            userTokenFile.readText()
        } catch (e: Exception) {
            Log.warn("User token could not be kept", e)
            null
        }
        mainThreadHandler.post {
            if (token != null) listener.onReceivedToken(token) else listener.onFailedTokenDownload()
        }
    }

    /** No ad service, so no MRAID script to give to web content. */
    fun getMraidFile(): File? = null

    /** Stops telling the listeners anything: the manager is not used after this. */
    fun invalidate() {
        loadingAds.values.forEach { it.cancel() }
        loadingAds.clear()
        persistentListeners.clear()
        slotListeners.clear()
    }

    fun addAnalyticsEvent(path: String, namePath: JSONArray, `object`: JSONObject?) {
        Log.debug { "Ad analytics event not sent (no ad service): $path $namePath" }
    }
}

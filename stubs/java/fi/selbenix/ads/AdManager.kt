// Stand-in for the ad service's client (the ad SDK), which this build does not include: it serves no ads.
// Every ad asked for fails to load or is answered with none, so callers take their no-ad paths.
package fi.selbenix.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import fi.selbenix.ads.interfaces.AdManagerListening
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.ads.interfaces.PersistentListener
import fi.selbenix.ads.interfaces.SlotAds
import fi.selbenix.ads.interfaces.SlotListener
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.AppdataNetworking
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
) : AdManagerListening, SlotAds {

    private val mainThreadHandler = Handler(Looper.getMainLooper())
    private val persistentListeners = LinkedHashSet<PersistentListener>()
    private val slotListeners = LinkedHashSet<SlotListener>()
    private var usesSlotAds = false

    companion object {
        @JvmStatic
        fun create(
            context: Context,
            applicationIdentifier: String,
            dataDirLocation: StorageOption,
            appdataNetworking: AppdataNetworking,
        ): AdManager {
            val dataDir = if (dataDirLocation == StorageOption.EXTERNAL) context.getExternalFilesDir(null) ?: context.filesDir else context.filesDir
            return AdManager(applicationIdentifier, appdataNetworking, File(File(dataDir, "ads"), "user-token"))
        }
    }

    fun setUsesSlotAds() {
        usesSlotAds = true
    }

    /** No slot ads are ever downloading: there is no ad service. */
    fun isDownloadingSlotAds(): Boolean = false

    override fun nextFlightForSlot(slotName: String): SlotAdFlight? = null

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

    fun isLoadingAd(identifier: String, containerDir: File): Boolean = false

    fun hasLoadedAd(identifier: String, containerDir: File): Boolean = false

    /** No ad is loaded into any container, so there is none to show. */
    fun getAd(identifier: String, containerDir: File): SlotAdFlight? = null

    /** The load fails: each persistent listener hears onLoadFailed on the main thread. */
    fun loadAd(uuid: UUID, identifier: String, url: URL, containerDir: File) {
        Log.info("No ad service: ad '$identifier' is not loaded")
        mainThreadHandler.post {
            persistentListeners.toList().forEach { it.onLoadFailed(identifier, containerDir) }
        }
    }

    fun deleteAd(identifier: String, containerDir: File) {
        File(containerDir, identifier).deleteRecursively()
    }

    fun deleteContainer(containerDir: File) {
        containerDir.deleteRecursively()
    }

    /** Answers on the main thread with a failure: there is no ad service to ask. */
    fun adInfo(adIdentifier: String, callback: (ResultCompat<AdInfo>) -> Unit) {
        mainThreadHandler.post {
            callback(ResultCompat.Failure(IllegalStateException("No ad service for ad '$adIdentifier'")))
        }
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
        persistentListeners.clear()
        slotListeners.clear()
    }

    fun addAnalyticsEvent(path: String, namePath: JSONArray, `object`: JSONObject?) {
        Log.debug { "Ad analytics event not sent (no ad service): $path $namePath" }
    }
}

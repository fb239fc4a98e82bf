/*
 * Public forwarding functions, compiled into a JVM class named InternalAccessor, that expose
 * AdManager creation and its operations, most under Internal-suffixed names. Each passes its
 * arguments on unchanged and returns whatever the AdManager member returns, so results, threading
 * and errors are those of AdManager.
 */
@file:JvmName("InternalAccessor")

package fi.selbenix.ads

import android.content.Context
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.ads.interfaces.PersistentListener
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.AppdataNetworking
import java.io.File
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The only entry point here that needs no existing AdManager instance.
 */
@Beta
fun createAdManager(
    context: Context,
    applicationIdentifier: String,
    dataDirLocation: StorageOption,
    appdataNetworking: AppdataNetworking
): AdManager = AdManager.create(context, applicationIdentifier, dataDirLocation, appdataNetworking)

@Beta
fun AdManager.setUsesSlotAdsInternal() = setUsesSlotAds()

@Beta
fun AdManager.deleteContainerInternal(containerDir: File) = deleteContainer(containerDir)

@Beta
fun AdManager.isLoadingAdInternal(identifier: String, containerDir: File) = isLoadingAd(identifier, containerDir)

@Beta
fun AdManager.hasLoadedAdInternal(identifier: String, containerDir: File) = hasLoadedAd(identifier, containerDir)

/**
 * Takes the UUID and URL as separate values rather than an AdInfo.
 */
@Beta
fun AdManager.loadAdInternal(uuid: UUID, identifier: String, url: URL, containerDir: File) = loadAd(uuid, identifier, url, containerDir)

@Beta
fun AdManager.deleteAdInternal(identifier: String, containerDir: File) = deleteAd(identifier, containerDir)

@Beta
fun AdManager.addPersistentListenerInternal(persistentListener: PersistentListener) = addPersistentListener(persistentListener)

@Beta
fun AdManager.removePersistentListenerInternal(persistentListener: PersistentListener) = removePersistentListener(persistentListener)

@Beta
fun AdManager.adInfoInternal(adIdentifier: String, callback: (ResultCompat<AdInfo>) -> Unit) = adInfo(adIdentifier, callback)

/**
 * Backticks let the Kotlin keyword object serve as a parameter name, and a null object is passed
 * on as null.
 */
@Beta
fun AdManager.addAnalyticsEventInternal(path: String, namePath: JSONArray, `object`: JSONObject?) = addAnalyticsEvent(path, namePath, `object`)

@Beta
fun AdManager.getUserTokenInternal(listener: IAnalyticsUserTokenDownloader.TokenListener) = getUserToken(listener)

/**
 * Returns null whenever AdManager.getMraidFile does.
 */
@Beta
fun AdManager.getMraidFileInternal(): File? = getMraidFile()

@Beta
fun AdManager.invalidateInternal() = invalidate()

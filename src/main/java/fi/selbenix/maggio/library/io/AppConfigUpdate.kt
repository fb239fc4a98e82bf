package fi.selbenix.maggio.library.io

import android.app.Application
import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Log
import fi.selbenix.common.R as CommonR
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder
import fi.selbenix.editions.internal.io.appConfigPath
import fi.selbenix.editions.internal.io.configureUrlDownload
import fi.selbenix.editions.internal.io.previewAppConfigPath
import fi.selbenix.maggio.library.LibraryDeployment
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.standalone.BuildConfig

/**
 * Downloads the app config from the app config server (the URL is the resource
 * m_app_config_endpoint with this app's identifiers as query), stores it in the user profile and
 * then fetches the asset pack that it names.
 */
object AppConfigUpdate {
    private const val ETAG_KEY = "fi.selbenix.maggio.library.io.AppConfigUpdate.etag"

    private lateinit var application: Application
    private lateinit var assetPackDownloader: AssetPackDownloader
    private val mainHandler = Handler(Looper.getMainLooper())

    fun configure(application: Application, assetPackDownloader: AssetPackDownloader) {
        this.application = application
        this.assetPackDownloader = assetPackDownloader
    }

    /**
     * The completion runs on the main thread with the HTTP status (0 when there was no answer)
     * and whether the profile now has a config that came from the server: a 200 answer that reads
     * as an app config, or a 304 answer while one is stored.
     */
    fun update(completion: (statusCode: Int, success: Boolean) -> Unit) {
        val userProfile = UserProfile.newInstance(application)
        val path = if (LibraryDeployment.isPreview()) {
            previewAppConfigPath(application.packageName, BuildConfig.VERSION_CODE.toString(), deviceType())
        } else {
            appConfigPath(application.packageName, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE.toString(), deviceType())
        }
        val networking = AppdataNetworkingHolder.appdataNetworking
        val storedEtag = if (userProfile.hasAppConfig()) userProfile.getString(ETAG_KEY) else null
        val download = configureUrlDownload(
            application.getString(R.string.m_app_config_endpoint),
            path,
            networking,
            storedEtag,
            userProfile.authorization
        )
        download.listener = object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                val statusCode = download.httpStatusCode
                var stored = false
                if (success && statusCode == 200) {
                    stored = userProfile.setAppConfig(download.responseAsUTF8String)
                    if (stored) {
                        userProfile.setString(ETAG_KEY, download.etag)
                    } else {
                        Log.error("The app config from the server is not valid")
                    }
                } else if (statusCode == 304) {
                    stored = userProfile.hasAppConfig()
                } else {
                    Log.warn("App config download failed with status $statusCode", exception)
                }
                mainHandler.post {
                    val assetPackUrl = userProfile.appConfig?.assetPackUrl
                    if (stored && assetPackUrl != null) {
                        assetPackDownloader.downloadIfNeeded(application, assetPackUrl) {}
                    }
                    completion(statusCode, stored)
                }
            }
        }
        networking.queueDownload(download)
    }

    private fun deviceType(): String = application.getString(CommonR.string.richiecommon_device_type)
}

package fi.selbenix.maggio.library

import fi.selbenix.common.Log
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.model.AppInfoProviderHolder
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.n3k.DriverFactory
import fi.selbenix.maggio.library.service.AppConfigUpdater
import io.reactivex.subjects.SingleSubject
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

// The steps and callbacks that MaggioStandaloneApp hands to the launch and its components.

/**
 * The rest of the launch, once the push id is settled: the user token (when there is an ad
 * manager to ask; without one, no token), the asset pack, the issue list and the launch
 * entitlements refresh, one after the other. Then the launch event is registered, the listener
 * hears that the app is ready and the content is refreshed. A failed token or asset pack ends the
 * launch with its LaunchError code; a failed issue list only leaves the library with the issues it
 * had.
 */
internal class LaunchContinuation(private val app: MaggioStandaloneApp) : () -> Unit {
    override fun invoke() {
        val userToken: Promise<String?, Exception> =
            if (AdManagerHolder.isConfigured) app.getUserToken() else Promise.ofSuccess(null)
        userToken.successUi { token ->
            app.setUserTokenInAnalytics(token)
            downloadAssetPack()
        }.failUi(::fail)
    }

    private fun downloadAssetPack() {
        app.downloadAssetPackIfNeeded().successUi { loadIssues() }.failUi(::fail)
    }

    private fun loadIssues() {
        app.launchLogListener.onLogChanged("Loading issues")
        app.loadIssues().successUi {
            app.launchLogListener.onStepCompleted(LaunchCompletedSteps.LOAD_ISSUES.value)
        }.failUi {
            app.launchLogListener.onLogChanged("Loading issues failed - continuing")
        }.alwaysUi {
            app.launchLogListener.onLogChanged("Waiting for entitlements")
            app.waitForAppLaunchEntitlementsRefresh.promise.alwaysUi { ready() }
        }
    }

    private fun ready() {
        app.launchLogListener.onLogChanged("Launch completed")
        app.registerLaunchEvent()
        app.appLaunchListener?.onAppReadyToLaunch()
        app.refreshContentAfterLaunch()
    }

    private fun fail(error: Exception) {
        Log.error("Launch failed", error)
        app.appLaunchListener?.onAppInitializationFailed(error.message ?: LaunchError.APP_CONFIG.code)
    }
}

/**
 * Runs once the old asset pack data is migrated. Without an asset pack in the app config there is
 * nothing to download. Otherwise the pack is downloaded (or the one already downloaded from the
 * same URL kept), retried on the main thread up to MAX_TRIES times; with no pack at all after that
 * the deferred is rejected with the ASSET_PACK code, with an older pack the launch goes on with it.
 */
internal class AssetPackDownloadWithRetries(
    private val app: MaggioStandaloneApp,
    private val deferred: Deferred<Unit, Exception>,
) : () -> Unit {
    private var tries = 0

    override fun invoke() {
        val url = app.userProfile.appConfig?.assetPackUrl
        if (url == null) {
            finish()
            return
        }
        tries++
        app.assetPackDownloader.downloadIfNeeded(app.application, url) { assetPack ->
            when {
                assetPack != null -> finish()
                tries < MAX_TRIES -> app.assetPackDownloadRetryHandler.postDelayed({ invoke() }, RETRY_DELAY_MS)
                AssetPackHolder.assetPack != null -> finish()
                else -> deferred.reject(Exception(LaunchError.ASSET_PACK.code))
            }
        }
    }

    private fun finish() {
        app.configurePaywallHtmlProvider()
        app.launchLogListener.onStepCompleted(LaunchCompletedSteps.DOWNLOAD_ASSET_PACK.value)
        deferred.resolve(Unit)
    }

    private companion object {
        const val MAX_TRIES = 3
        const val RETRY_DELAY_MS = 2000L
    }
}

/**
 * Gives the subject the asset pack once it is there; without one the subject fails.
 */
internal class AssetPackSingleCompletion(private val subject: SingleSubject<AssetPack>) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        val assetPack = AssetPackHolder.assetPack
        if (assetPack != null) {
            subject.onSuccess(assetPack)
        } else {
            subject.onError(IllegalStateException("No asset pack"))
        }
    }
}

/**
 * After the app config update of a return to the foreground: the issue list and the news feeds
 * are updated, and the coordinator hears that the update ended when the feeds have.
 */
internal class RemoteDataUpdatesAfterAppConfigUpdate(private val app: MaggioStandaloneApp) : (Boolean) -> Unit {
    override fun invoke(appConfigUpdated: Boolean) {
        app.loadIssues()
        app.newsFeedsUpdater.updateNewsFeeds {
            app.remoteDataUpdateCoordinator.onFinishedUpdatingData()
        }
    }
}

internal class AppConfigUpdateListener(private val function: (Boolean) -> Unit) : AppConfigUpdater.UpdateListener {
    override fun onAppConfigUpdateFinished(updated: Boolean) {
        function(updated)
    }
}

/**
 * Error reporter of the analytics loggers.
 */
internal class AnalyticsLoggingErrorReporter : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        Log.warn("Analytics logging failed", error)
    }
}

/**
 * Listens to the consent for the analytics; the consent does not change while the app runs.
 */
internal class ConfigureAnalyticsListener : PrivacyPolicyConsent.Listener

/**
 * The distribution service signed the user in or out.
 */
internal class DistSignedInListener : (Boolean) -> Unit {
    override fun invoke(signedIn: Boolean) {
        LibraryAnalytics.setSignedIn(signedIn)
        AppInfoProviderHolder.appInfoProvider?.setSignedIn(signedIn)
    }
}

/**
 * Error reporter of the distribution service's entitlements.
 */
internal class DistEntitlementsErrorReporter : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        Log.warn("Distribution service entitlements failed", error)
    }
}

internal class InternetConnectionAvailability(private val networkStateProvider: NetworkStateProvider) : () -> Boolean {
    override fun invoke(): Boolean = networkStateProvider.isInternetConnectionAvailable()
}

internal class DriverFactoryProvider(private val driverFactory: DriverFactory) : () -> DriverFactory {
    override fun invoke(): DriverFactory = driverFactory
}

/**
 * The id of the news tab whose feed has the URL.
 */
internal class FeedIdProvider(private val tabConfigurations: List<TabConfiguration>?) : (String) -> String? {
    override fun invoke(feedUrl: String): String? =
        tabConfigurations?.firstOrNull { it.isNewsTab() && it.newsFeedConfig.url == feedUrl }?.newsFeedConfig?.id
}

/**
 * The feed URL of the news tab with the id.
 */
internal class FeedUrlProvider(private val tabConfigurations: List<TabConfiguration>?) : (String) -> String? {
    override fun invoke(feedId: String): String? =
        tabConfigurations?.firstOrNull { it.isNewsTab() && it.newsFeedConfig.id == feedId }?.newsFeedConfig?.url
}

/**
 * The merge configuration of the news tab whose feed has the URL.
 */
internal class MergeConfigProvider(private val tabConfigurations: List<TabConfiguration>?) : (String) -> String? {
    override fun invoke(feedUrl: String): String? =
        tabConfigurations?.firstOrNull { it.isNewsTab() && it.newsFeedConfig.url == feedUrl }?.newsFeedConfig?.mergeConfig
}

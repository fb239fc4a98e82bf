/*
 * Boots the library's process-wide services and drives the app launch sequence. Construction wires
 * up networking, fetch, image loading, issue downloading and distribution endpoints, then resolves
 * the advertising id asynchronously before it starts an app config sync. When the sync-end
 * broadcast arrives, or a 2.5 s timer fires while a stored config already exists, initialize runs
 * initApplication, which configures ads, analytics, entitlements, paywall and news feeds in
 * dependency order; continueLaunch then hands over to the launch continuation. Most shared state
 * lives in holder singletons that later steps read back, plus a deferred that settles once launch
 * entitlements are refreshed. Lifecycle and app-config callbacks then keep sessions, entitlements,
 * ads and URL settings current.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.text.format.DateFormat
import android.view.WindowManager
import android.webkit.WebView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import fi.selbenix.ads.CustomWebViewUserAgentHolder
import fi.selbenix.ads.createAdManager
import fi.selbenix.ads.getMraidFileInternal
import fi.selbenix.ads.getUserTokenInternal
import fi.selbenix.ads.invalidateInternal
import fi.selbenix.common.NormalClock
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.urldownload.UrlDownloadQueueSettings
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsHolder
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.entitlements.DistEntitlementsInitializer
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.entitlements.JwtProvider
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder
import fi.selbenix.editions.internal.io.DistUrlProvider
import fi.selbenix.editions.internal.model.IapProducts
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.MaggioPrivateApi
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.ads.configureBannerAdProviders
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.EventIdDecorator
import fi.selbenix.maggio.library.analytics.IapAnalyticsInjector
import fi.selbenix.maggio.library.analytics.IssueDownloadEventListener
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.assetpacks.migrateAssetPackDataIfNeeded
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider
import fi.selbenix.maggio.library.bookmarks.BookmarksProviderHolder
import fi.selbenix.maggio.library.entitlements.EditionsIssueMetadataEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.IapVerifyConsumePurchaseHelper
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.entitlements.UserTokenGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.LibraryEventLoggersCreator
import fi.selbenix.maggio.library.event.registerFirstLaunchIfNeeded
import fi.selbenix.maggio.library.io.AppConfigUpdate
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.login.authentication.AuthenticatorCreator
import fi.selbenix.maggio.library.model.AppInfoProvider
import fi.selbenix.maggio.library.model.AppInfoProviderHolder
import fi.selbenix.maggio.library.model.PrivacyPolicyConsentHolder
import fi.selbenix.maggio.library.model.configurePrivacyPolicyConsent
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.n3k.ConfigSelector
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder
import fi.selbenix.maggio.library.n3k.DriverFactory
import fi.selbenix.maggio.library.n3k.FeedStylingControllerHolder
import fi.selbenix.maggio.library.n3k.TypefaceMetrics
import fi.selbenix.maggio.library.news.DateFormatter
import fi.selbenix.maggio.library.news.FeedTransformer
import fi.selbenix.maggio.library.news.MergeAssetAccess
import fi.selbenix.maggio.library.news.MergeCallerFactory
import fi.selbenix.maggio.library.news.NewsArticleDateFormatter
import fi.selbenix.maggio.library.news.NewsArticlesSwiperContentProviderFactoryHolder
import fi.selbenix.maggio.library.news.NewsArticlesTracker
import fi.selbenix.maggio.library.news.NewsFeedFrontImagesSizeCalculator
import fi.selbenix.maggio.library.news.NewsFeedFrontImagesStore
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.NewsFeedsUpdater
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.notifications.FirebaseTokenUpdateListener
import fi.selbenix.maggio.library.notifications.NotificationRequestHandler
import fi.selbenix.maggio.library.notifications.NotificationUtils
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.ExternalUserIdAndUsernameAnalytics
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.reviews.ReviewPromptManager
import fi.selbenix.maggio.library.service.AppConfigUpdater
import fi.selbenix.maggio.library.service.AppConfigUpdaterHolder
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinatorHolder
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder
import fi.selbenix.maggio.library.util.AppdataNetworkingPrivateApi
import fi.selbenix.maggio.library.util.EditionsOpenLinkDelegate
import fi.selbenix.maggio.library.util.FetchHolder
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.maggio.library.util.PromiseDownloaderHolder
import fi.selbenix.editions.reader.EditionsReader as Maggio
import fi.selbenix.richiefetch.Fetch
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject

import java.io.File
import java.net.URL

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

/**
 * Acts as the launch coordinator and as the listener for three callback sources: app foreground
 * and background changes, app config updates, and entitlement refresh results. Constructing it
 * starts the launch, so the constructor has side effects on many global holders.
 */
class MaggioStandaloneApp(
    internal val application: Application,
    internal val userProfile: UserProfile,
    private val notificationsManager: NotificationsManager
) : ApplicationLifecycle.Callbacks, UserProfile.AppConfigListener, IssueAccessInformationProvider.Listener {

    /**
     * Several fields below only alias singleton objects (AppConfigUpdate, AnalyticsEventWriter,
     * AdManagerHolder and others), so state set through them is global rather than per instance.
     */
    private val appConfigUpdate = AppConfigUpdate
    private val analyticsEventWriter = AnalyticsEventWriter
    private val adManagerHolder = AdManagerHolder
    /**
     * Passes this as the callback target, so onAppToForeground and onAppToBackground start
     * arriving once the lifecycle tracker sees activity changes.
     */
    private val applicationLifecycle = ApplicationLifecycle(application, this)
    internal val assetPackDownloader = AssetPackDownloader()
    /**
     * Bound to the main looper, so retry work posted here runs on the UI thread whatever thread
     * schedules it.
     */
    internal val assetPackDownloadRetryHandler = Handler(Looper.getMainLooper())
    private val privacyPolicyConsentHolder = PrivacyPolicyConsentHolder
    private val appdataNetworkingHolder = AppdataNetworkingHolder
    private val appConfigUpdater = AppConfigUpdaterHolder.appConfigUpdater()
    private val backgroundExecutor = ExecutorPool.getCpuExecutor()
    private val mainThreadExecutor = UiThreadExecutor
    /**
     * The same default preferences instance backs the Firebase token listener, the entitlements
     * worker, the news image migration flag, review prompts and the stored global analytics
     * attributes.
     */
    private val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)
    private val firebaseTokenUpdateListener = FirebaseTokenUpdateListener(sharedPreferences)
    private val productDetailManagerProvider = PurchaseManagerProvider
    private val externalUserIdAndUsernameAnalytics = ExternalUserIdAndUsernameAnalytics
    internal val remoteDataUpdateCoordinator = RemoteDataUpdateCoordinatorHolder.remoteDataUpdateCoordinator
    private val networkStateProvider = NetworkStateProvider(application)
    /**
     * Resolved at most once, through appLaunchEntitlementsRefreshCompleted; it lets launch code
     * wait until the entitlements refresh has finished, failed or been skipped.
     */
    internal val waitForAppLaunchEntitlementsRefresh = deferred<Unit, Exception>()
    private val n3kConfigSelector = ConfigSelector.makeLive(userProfile)
    internal val launchLogListener = MaggioLaunchLogListenerHolder

    internal val updateNewsFeedsNotifier = UpdateNewsFeedsNotifier
    /**
     * Lazy because maggioNewsDir reads the user's storage location; the store is first built when
     * news feed configuration needs it.
     */
    private val newsImageStore by lazy { NewsFeedFrontImagesStore(maggioNewsDir()) }
    internal val newsFeedsUpdater = NewsFeedsUpdater(userProfile, sharedPreferences)

    /**
     * Stays false until the first onAppToForeground call, which belongs to the launch itself, so
     * that call skips session resumption and remote updates.
     */
    private var appLaunched: Boolean = false

    /**
     * Null until initAdvertisingIdentifier completes; after a failure it holds
     * AdvertisingInfo(null, false) rather than staying null.
     */
    private var advertisingInfo: AdvertisingInfo? = null
    /**
     * Records the app id the current ad manager was built with, so resetAdManagerIfNeeded can
     * detect an id change in a new app config.
     */
    private var currentAppIdentifier: String? = null

    /**
     * These two are non-null only while the sync-end receiver is registered; initialize does
     * nothing unless both are set, and it clears both once a config is available.
     */
    private var appConfigSyncLocalBroadcastManager: LocalBroadcastManager? = null
    private var appConfigBroadcastReceiver: BroadcastReceiver? = null

    private var accessLevelAnalytics: AccessLevelAnalytics? = null
    private var iapAnalyticsInjector: IapAnalyticsInjector? = null
    private var reviewPromptManager: ReviewPromptManager? = null

    /**
     * Created without an explicit looper, so it binds to the looper of the thread that constructs
     * this object; it only carries the delayed initialize call.
     */
    private val delayedInitializationHandler: Handler = Handler()

    var appLaunchListener: AppLaunchListener? = null

    init {
        // Networking is created first because the download, fetch, image, distribution and
        // notification components configured below all receive this same instance.
        launchLogListener.onLogChanged("Initializing networking")
        val networking = AppdataNetworkingPrivateApi.createAppdataNetworking(application)
        appdataNetworkingHolder.configure(networking)
        PromiseDownloaderHolder.configure(networking)
        NativeRequestQueueProvider.configure(application)

        launchLogListener.onLogChanged("Initializing fetch")
        // Fetch keeps its data under filesDir with a separate fetch-temp directory;
        // configureArticlesSwiperContentProviderFactoryHolder later throws if this holder is still
        // empty.
        FetchHolder.fetch = Fetch(application.filesDir, File(application.filesDir, "fetch-temp"), networking)

        launchLogListener.onLogChanged("Configuring utils")
        PicassoHolder.configure(application, networking.appdataHttpClient, networking)
        ProductAccessInformationProvider.configure(application)
        appConfigUpdate.configure(application, assetPackDownloader)
        // Registers for app config changes before any config sync starts, so onAppConfigUpdated
        // also sees the first update.
        userProfile.addAppConfigListener(this)

        launchLogListener.onLogChanged("Configuring notification channels")
        launchLogListener.onLogChanged("Configuring singleton instance")

        // The downloader calls these methods when it needs a value, so every answer reflects the
        // user profile at that moment rather than at construction time.
        val issueDownloaderConfigProvider = object : IssueDownloader.ConfigProvider {
            override fun dataEncryptionIv(): String? {
                // In preview deployments the value comes from a string resource, otherwise from
                // the app config's iv; with no app config the result is null.
                return if (LibraryDeployment.isPreview()) {
                    application.getString(R.string.m_config_encryption_key)
                } else {
                    userProfile.appConfig?.iv
                }
            }

            override fun dataEncryptionKey(): String? {
                return userProfile.appConfig?.key
            }

            override fun isPreview(): Boolean {
                return LibraryDeployment.isPreview()
            }

            override fun issueMaxZoomFactor(): Float {
                return userProfile.zoomFactor
            }

            // Debug mode is never reported to the issue downloader, whatever build type is
            // running.
            override fun isDebug(): Boolean {
                return false
            }
        }

        // ensureMaggio configures the reader only once per process; the
        // Maggio.isInstanceConfigured check makes repeat calls no-ops, so later app config changes
        // do not reach the reader settings set here.
        val maggioConfigurator = object : IssueDownloader.MaggioConfigurator {
            override fun ensureMaggio() {
                if (!Maggio.isInstanceConfigured()) {
                    val windowManager = application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    Maggio.configureInstance(AdManagerHolder.adManager(), windowManager.defaultDisplay, application)
                    MaggioPrivateApi.injectBookmarksGateway(
                        Maggio.getInstance(),
                        BookmarksProviderHolder.bookmarksProvider()
                    )

                    // With no app config, or no mode in it, the placement mode falls back to
                    // PREPLACED; the boolean passed on is whether the resolved mode equals
                    // DYNAMIC.
                    val epaperAdPlacementMode = userProfile.appConfig?.getEpaperAdPlacementMode()
                        ?: EpaperAdPlacementMode.PREPLACED
                    MaggioPrivateApi.injectPreplacedAdsMode(
                        Maggio.getInstance(),
                        epaperAdPlacementMode == EpaperAdPlacementMode.DYNAMIC
                    )
                    MaggioPrivateApi.injectEnableCrosswords(
                        Maggio.getInstance(),
                        userProfile.appConfig?.enableCrosswords ?: false
                    )
                    // The standalone editions wrapper and the link delegate are installed together
                    // with the reader, so they exist only after ensureMaggio has run once.
                    Provider.editionsStandalone.set(EditionsStandalone(Editions(application)))
                    EditionsHolder.configure(EditionsOpenLinkDelegate())
                }
            }
        }

        // The !! throws a NullPointerException during construction if no issue catalog has been
        // set up, so the catalog holder must be configured before this object is created.
        IssueDownloader.configure(
            application,
            userProfile.storageLocation(),
            IssueCatalogHolder.getIssueCatalog()!!,
            issueDownloaderConfigProvider,
            IssueDownloadEventListener(),
            IssueDownloadErrorLogger(),
            maggioConfigurator
        )

        // Preview builds use a separate issue list URL format and an empty version path; other
        // builds add the v4/ segment.
        val issueListUrlFormat = if (LibraryDeployment.isPreview())
            application.getString(R.string.m_preview_issue_list_url_format) else application.getString(R.string.m_issue_list_url_format)
        val issueListVersionPath = if (LibraryDeployment.isPreview()) "" else "v4/"
        // Authorization, server name and issue list URL are passed as lambdas, so each request
        // reads the current user profile and app config values instead of values captured now.
        DistributionServiceProvider.configure(
            userProfile.issuesEtagStore,
            { userProfile.authorization },
            { userProfile.appConfig?.serverName },
            networking,
            application.getString(R.string.m_distribution_service_endpoint),
            issueListUrlFormat,
            issueListVersionPath,
            { userProfile.appConfig?.editionsIssueListUrl }
        )
        NotificationRequestHandler.configure(networking)

        // The FLAG_DEBUGGABLE bit is tested with a bitwise and; WebView remote debugging is
        // enabled for debuggable builds and alpha builds only.
        val isDebuggable = (application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (isDebuggable || AlphaBuildSettings.isAlphaBuild) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // True only for a preview deployment whose app config has no server name; in that case
        // components are configured right after the advertising id is known, without waiting for a
        // config sync.
        val startLibraryActivityImmediately = LibraryDeployment.isPreview() && userProfile.appConfig?.serverName == null

        // Applies settings from any app config already stored, before the sync fetches a newer
        // one.
        updateUrlProvider()
        setUrlDownloadQueueSettingsFromAppconfig()

        // Everything that needs advertisingInfo waits for this callback, which runs on both
        // success and failure, so the config sync and the delayed initializer always start after
        // the id lookup ends.
        initAdvertisingIdentifier {
            if (startLibraryActivityImmediately) {
                initApplication()
            }
            startAppConfigSync()
            configureDelayedInitializationHandler()
        }

        // Injected last; ensureMaggio does not run here, because it is triggered by the issue
        // downloader only when needed.
        ConfigSelectorHolder.inject(n3kConfigSelector)
    }

    private fun analyticsStartSession() {
        LibraryAnalytics.startSession()
    }

    /**
     * Idempotent: the launch step is reported and the deferred resolved only the first time, so
     * the several callers (listener callbacks, skipped refreshes, missing URLs) can each call it
     * safely.
     */
    private fun appLaunchEntitlementsRefreshCompleted() {
        if (!waitForAppLaunchEntitlementsRefresh.promise.isDone()) {
            launchLogListener.onStepCompleted(LaunchCompletedSteps.REFRESH_ENTITLEMENTS.value)
            waitForAppLaunchEntitlementsRefresh.resolve(Unit)
        }
    }

    /**
     * Needs the combined entitlements provider and NewsPaywallHolder.paywall, so it must run after
     * configureEntitlementsProvider and configurePaywall; otherwise it leaves accessLevelAnalytics
     * null.
     */
    private fun configureAccessLevelAnalytics() {
        if (!MultiEntitlementsProviderHolder.isConfigured) return
        val multiEntitlementsProvider = MultiEntitlementsProviderHolder.multiEntitlementsProvider
        accessLevelAnalytics = AccessLevelAnalytics(multiEntitlementsProvider, NewsPaywallHolder.paywall)
    }

    /**
     * Returns early when an ad manager exists; onAppConfigUpdated calls resetAdManagerIfNeeded
     * first so that a changed app id clears the holder and this method builds a new one.
     */
    private fun configureAdManager() {
        if (adManagerHolder.isConfigured) return

        val appConfig = userProfile.appConfig
        if (appConfig != null && appConfig.hasRichieAppId()) {
            val identifier = appConfig.richieAppId
            if (identifier != null) {
                val adManager = createAdManager(
                    application,
                    identifier,
                    userProfile.storageLocation(),
                    appdataNetworkingHolder.appdataNetworking
                )

                // The id is saved only after the manager is created, so currentAppIdentifier
                // always names the id of the configured manager.
                adManager.setUsesSlotAds()
                currentAppIdentifier = identifier
                adManagerHolder.configure(adManager)
            }
        }
    }

    /**
     * Runs once: returns early when event logging is already configured, and silently does nothing
     * while advertisingInfo is still null.
     */
    private fun configureAnalytics() {
        if (LibraryAnalytics.isEventLoggingConfigured) return
        val advertisingInfo = this.advertisingInfo
        if (advertisingInfo != null) {
            val httpAnalyticsConfiguration = userProfile.httpAnalyticsConfiguration
            // The event loggers get their own download queue; the user agent falls back to
            // "unknown" when it cannot be read.
            val eventLoggerQueue = URLDownloadQueue("Event logger queue", application)
            val userAgent = UserAgent.getUserAgent(application) ?: "unknown"
            val loggers = LibraryEventLoggersCreator.createLoggers(
                application,
                advertisingInfo,
                httpAnalyticsConfiguration,
                eventLoggerQueue,
                userAgent,
                { privacyPolicyConsentHolder.privacyPolicyConsent },
                AnalyticsLoggingErrorReporter()
            )
            val screenIdCoordinator = ScreenIdCoordinator()
            // The screen id coordinator is both a screen-tracker listener and an analytics
            // decorator, so screen changes reach the ids attached to events.
            ScreenTrackerHolder.getScreenTracker().addListener(screenIdCoordinator)
            LibraryAnalytics.configure(loggers, AnalyticsSessionIdCoordinator(), EventIdDecorator, screenIdCoordinator)
            LibraryAnalytics.setSignedIn(userProfile.isAuthenticated)
            externalUserIdAndUsernameAnalytics.start(application)
            analyticsEventWriter.configure(userProfile.pageViewIncludesDuration, LibraryAnalytics)
            val privacyPolicyConsent = privacyPolicyConsentHolder.privacyPolicyConsent
            if (privacyPolicyConsent != null) {
                privacyPolicyConsent.addListener(ConfigureAnalyticsListener())
                // CCPAOptOut is true when no consent keys are accepted, for example an empty
                // acceptedKeys set gives true; without a consent object it is false.
                LibraryAnalytics.addExternalAttributes(mapOf("CCPAOptOut" to privacyPolicyConsent.acceptedKeys.isEmpty()))
            } else {
                LibraryAnalytics.addExternalAttributes(mapOf("CCPAOptOut" to false))
            }
            PreviousScreenAnalyticsDataTrackerHolder.configure(LibraryAnalytics)
        }
    }

    /**
     * Reads advertisingInfo and accessLevelAnalytics, so it must run after
     * initAdvertisingIdentifier and configureAccessLevelAnalytics; missing advertising info gives
     * a null identifier and limit tracking false.
     */
    private fun configureAppInfoProvider() {
        val userAgent = UserAgent.getUserAgent(application) ?: "unknown"
        val advertisingInfo = this.advertisingInfo
        val appInfoProvider = AppInfoProvider(
            { application },
            userAgent,
            advertisingInfo?.identifier,
            advertisingInfo?.isLimitTrackingEnabled ?: false
        )

        appInfoProvider.setAccessLevelAnalytics(accessLevelAnalytics)
        appInfoProvider.setSignedIn(userProfile.isAuthenticated)
        AppInfoProviderHolder.appInfoProvider = appInfoProvider
    }

    private fun configureAppdataNetworkingPrivacy() {
        // The analytics flag is changed only when the app config carries a debugging
        // configuration; otherwise the networking setting stays as it was.
        userProfile.appConfig?.debuggingConfiguration?.let {
            appdataNetworkingHolder.appdataNetworking.setSendNetworkAnalytics(it.enableAppdataNetworkingAnalytics)
        }
    }

    private fun configureArticlesSwiperContentProviderFactoryHolder() {
        // The remote articles directory is deleted on every call, so cached remote article content
        // never outlives a configuration pass.
        val fetch = FetchHolder.fetch ?: throw IllegalStateException("Fetch is not initialized.")
        val maggioRemoteDir = maggioRemoteArticlesDir()
        Helpers.deleteDirectory(File(maggioRemoteDir))

        NewsArticlesSwiperContentProviderFactoryHolder.configure(
            maggioRemoteDir,
            Helpers.getSquaredMaxDisplayResolutionDP(application),
            Helpers.getDisplayDpiScaleCeiled(application),
            fetch
        )
    }

    /**
     * Authenticators are created only when the app config lists external authenticators; these are
     * combined with the resource array m_external_authenticators.
     */
    private fun configureAuthenticators() {
        val appConfig = userProfile.appConfig
        if (appConfig != null) {
            val external = appConfig.externalAuthenticators
            if (external != null) {
                val internal = application.resources.getStringArray(R.array.m_external_authenticators)
                AuthenticatorCreator.createAuthenticators(internal, external, application.applicationContext)
            }
        }
    }

    /**
     * Only posts when a config is already stored: after 2500 ms initialize runs with status 0,
     * which configures the app from that stored config if the sync has not finished yet.
     */
    private fun configureDelayedInitializationHandler() {
        if (userProfile.hasAppConfig()) {
            delayedInitializationHandler.postDelayed({ initialize() }, 2500)
        }
    }

    /**
     * Builds the provider list in a fixed order: entitlements worker, IAP verification,
     * distribution entitlements and then the issue metadata provider, which is always added; the
     * combined provider is then published through MultiEntitlementsProviderHolder.
     */
    private fun configureEntitlementsProvider() {
        val appConfig = userProfile.appConfig
        if (appConfig != null) {
            val providers: MutableList<IssueAccessInformationProvider> = ArrayList()

            val appdataNetworking = appdataNetworkingHolder.appdataNetworking

            val entitlementsWorkerUrl = appConfig.entitlementsWorkerUrl
            if (entitlementsWorkerUrl != null) {
                val url = URL(entitlementsWorkerUrl)
                EntitlementsWorkerEntitlementsProviderHolder.configure(
                    url,
                    appdataNetworking,
                    userProfile,
                    sharedPreferences,
                    File(application.filesDir, "entitlements_worker_data.json")
                )

                val entitlementsProvider = EntitlementsWorkerEntitlementsProviderHolder.entitlementsWorkerEntitlementsProvider()

                // When the config disables background refresh and the app is in the background,
                // the refresh is skipped and the launch wait is released at once.
                val appIsInBackground = applicationLifecycle.appIsInBackground()
                if (appConfig.disableEntitlementsRefreshInBackground && appIsInBackground) {
                    launchLogListener.onLogChanged("Entitlements - disabled - app in background")
                    appLaunchEntitlementsRefreshCompleted()
                } else {
                    entitlementsProvider.addAccessInformationUpdatesListener(this)
                    // If the refresh does not start, no listener callback will follow, so the
                    // launch wait is released here; a refresh that does start releases it through
                    // this object's listener methods.
                    entitlementsProvider.forceRefreshOfEntitlements { didStart ->
                        if (!didStart) {
                            launchLogListener.onLogChanged("Entitlements - done - did not start")
                            appLaunchEntitlementsRefreshCompleted()
                        }
                    }
                }

                providers.add(entitlementsProvider)
            } else {
                launchLogListener.onLogChanged("Entitlements - no url")
                appLaunchEntitlementsRefreshCompleted()
            }

            val iapVerifyUrl = appConfig.iapVerifyUrl
            val iapProducts = appConfig.paywallConfiguration?.iapProducts
            // IAP verification needs both a verify URL and paywall IAP products; either one
            // missing skips this provider and leaves iapAnalyticsInjector null.
            if (iapVerifyUrl != null && iapProducts != null) {
                val url = URL(iapVerifyUrl)
                UserProfilePurchasedProductsGateway.configure(userProfile)
                IapVerifyEntitlementsProviderHolder.configure(
                    url,
                    appdataNetworking,
                    iapProducts,
                    UserProfilePurchasedProductsGateway,
                    File(application.filesDir, "iap_verify_data.json"),
                    IapVerifyConsumePurchaseHelper(application)
                )

                val entitlementsProvider = IapVerifyEntitlementsProviderHolder.iapVerifyEntitlementsProvider
                entitlementsProvider.verifyEntitlements()
                providers.add(entitlementsProvider)

                iapAnalyticsInjector = IapAnalyticsInjector(entitlementsProvider)
            }

            // jwtProvider() is evaluated as an argument here, which also registers its listener on
            // the entitlements worker provider.
            if (appConfig.isMaggioEnabled) {
                DistEntitlementsInitializer.configure(
                    userProfile.publisherDataStore,
                    userProfile.issuesJsonAlertConfigurationStore,
                    { userProfile.authorization },
                    { userProfile.maggioToken },
                    { userProfile.clearAuthorization() },
                    { token -> userProfile.setTokenAuthorization(token) },
                    DistSignedInListener(),
                    { json ->
                        sharedPreferences
                            .edit()
                            .putString("global_attributes", json.toString()).apply()
                        LibraryAnalytics.setExtraGlobalAttributes(json)
                    },
                    DistEntitlementsErrorReporter(),
                    appdataNetworking,
                    jwtProvider(),
                    sharedPreferences,
                    application,
                    mainThreadExecutor,
                    backgroundExecutor,
                    appConfig.getEditionsIssueMetadataUrl(),
                    appConfig.serverName != null
                )
            }

            // Picked up from its holder instead of being built here, so it is added only if that
            // holder holds a provider.
            val distEntitlementsProvider = DistEntitlementsProviderHolder.distEntitlementsProvider
            distEntitlementsProvider?.let { providers.add(it) }

            providers.add(EditionsIssueMetadataEntitlementsProvider(appConfig.editionsIssueMetadataUrl))

            if (providers.isNotEmpty()) {
                MultiEntitlementsProviderHolder.configure(providers)
            }
        }
    }

    private fun configureGlobalUISettings() {
        val appConfig = userProfile.appConfig

        appConfig?.colorsConfiguration?.let {
            CommonIntentLauncher.configureCommonIntentLauncher(it.libraryTintColor)
        }
    }

    private fun configureLoginStateProvider() {
        Provider.loginStateProvider.set(LoginStateProvider())
    }

    /**
     * Publishes a tracker and an analytics aggregator as shared instances for MRAID content;
     * without tab configurations it only logs an error and leaves both unset.
     */
    private fun configureMraidContextInjection() {
        val tabConfigurations = userProfile.tabConfigurations

        if (tabConfigurations != null) {
            val newsArticlesTracker = NewsArticlesTracker(tabConfigurations)

            NewsArticlesTracker.configuredInstance = newsArticlesTracker

            val newsArticleAnalyticsDataAggregator = NewsArticleAnalyticsDataAggregator(newsArticlesTracker, UserTokenGateway)

            NewsArticleAnalyticsDataAggregator.configuredInstance = newsArticleAnalyticsDataAggregator

        } else {
            Log.error("Tabs config not found trying to configure mraid context injection")
        }
    }

    /**
     * The MRAID file lookup is passed as a lambda, so news feeds can get the file once an ad
     * manager exists later.
     */
    private fun configureNewsFeedProviderHolder() {
        val networking = appdataNetworkingHolder.appdataNetworking

        configureNewsFeedProviderHolder(networking, mraidFileProvider())
    }

    /**
     * The default channel is always configured. The downloads channel is created only when the app
     * config enables Maggio and deleted otherwise, and the old default channel is always deleted.
     */
    private fun configureNotificationChannels() {
        application.let { application ->
            val notificationChannelId = application.getString(R.string.default_notification_channel_id)
            NotificationUtils.configureNotificationChannel(
                application,
                notificationChannelId,
                LocaleContextHolder.localeContext.getString(R.string.ui_default_notification_channel_name),
                false
            )

            val appConfig = userProfile.appConfig
            if (appConfig != null && appConfig.isMaggioEnabled()) {
                val id = application.getString(R.string.downloads_notification_channel_id)
                NotificationUtils.configureNotificationChannel(
                    application,
                    id,
                    LocaleContextHolder.localeContext.getString(R.string.ui_downloads_notification_channel_name),
                    true
                )
            } else {
                val id = application.getString(R.string.downloads_notification_channel_id)
                NotificationUtils.deleteNotificationChannel(application, id)
            }

            val oldDefaultNotificationChannelId = application.getString(R.string.old_default_notification_channel_id)
            NotificationUtils.deleteNotificationChannel(application, oldDefaultNotificationChannelId)
        }
    }

    /**
     * Needs both an app config with a paywall configuration and a configured combined entitlements
     * provider; if that provider is missing it only logs an error.
     */
    private fun configurePaywall() {
        val appConfig = userProfile.appConfig
        if (appConfig != null) {
            val paywallConfig = appConfig.paywallConfiguration
            if (paywallConfig != null) {
                val newsPaywallMeterConfig = paywallConfig.newsPaywallMeterConfig
                if (MultiEntitlementsProviderHolder.isConfigured) {
                    val accessInformationProvider = MultiEntitlementsProviderHolder.multiEntitlementsProvider
                    val iapProducts: IapProducts? = paywallConfig.iapProducts
                    NewsPaywallHolder.configure(
                        application,
                        newsPaywallMeterConfig,
                        accessInformationProvider,
                        userProfile.appConfig?.newsConfig?.accessEntitlements
                    )
                    val subscriptionProducts = iapProducts?.subscriptionProducts
                    // Splits subscription identifiers into consumable and non-consumable ones. For
                    // products A (consumable) and B, consumable is [A] and non-consumable is [B],
                    // and the purchase manager gets A, null and [B]. Null product lists skip the
                    // purchase manager, while an empty list still configures it with null and an
                    // empty array.
                    val consumableProductIds = subscriptionProducts?.filter {
                        IapProducts.SubscriptionProduct.isConsumableProduct(it.identifier)
                    }?.map { it.identifier }
                    val nonConsumableProductIds = subscriptionProducts?.filter {
                        consumableProductIds?.contains(it.identifier) == false
                    }?.map { it.identifier }

                    if (consumableProductIds != null || nonConsumableProductIds != null) {
                        productDetailManagerProvider.configure(
                            consumableProductIds?.firstOrNull(),
                            null,
                            nonConsumableProductIds?.toTypedArray()
                        )
                    }
                } else {
                    Log.error("Entitlements providing isn't configured")
                }
            }
        }
    }

    /**
     * Does nothing until an asset pack has been stored in AssetPackHolder.
     */
    internal fun configurePaywallHtmlProvider() {
        AssetPackHolder.assetPack?.let { assetPack ->
            AssetPackHtmlProvider.configure(assetPack, mraidFileProvider())
        }
    }

    private fun configurePrivacyPolicyConsent() {
        configurePrivacyPolicyConsent(
            userProfile.appConfig?.privacyPolicyConfiguration,
            userProfile.appConfig?.externalCmpConfig,
            application,
            sharedPreferences,
            privacyPolicyConsentHolder
        )
    }

    /**
     * Sets the local news feed id manager unconditionally; the tab group config provider is set
     * only when an app config exists, and otherwise an error is logged.
     */
    private fun configureProvider() {
        Provider.localNewsFeedIdListManager.set(LocalNewsFeedIdListManager(sharedPreferences))

        userProfile.appConfig?.also {
            Provider.tabGroupConfigProvider.set(it)
        } ?: Log.error("TabGroupConfigProvider couldn't be initialized because appconfig is missing")
    }

    /**
     * The manager is kept both in this object, for onAppLaunched, and as the shared configured
     * instance; without a review prompt config neither is set.
     */
    private fun configureReviewPromptManager() {
        userProfile.appConfig?.reviewPromptConfig?.let { reviewPromptConfig ->
            val manager = ReviewPromptManager(reviewPromptConfig, sharedPreferences)
            reviewPromptManager = manager
            ReviewPromptManager.configuredInstance = manager
        }
    }

    /**
     * Relies on configureAppInfoProvider having run; with no app info provider the WebView user
     * agent is left unchanged.
     */
    private fun configureWebViewCustomWebUserAgent() {
        AppInfoProviderHolder.appInfoProvider?.let {
            CustomWebViewUserAgentHolder.INSTANCE.configureCustomWebViewUserAgent(
                application,
                2021080100.toString(),
                it.getAppName(),
                it.getVersionNumber()
            )
        }
    }

    /**
     * alwaysUi hands over to LaunchContinuation on the UI thread whether the Firebase id could be
     * ensured or not.
     */
    internal fun continueLaunch() {
        launchLogListener.onLogChanged("Continue launching")

        firebaseTokenUpdateListener.ensureFirebaseId().alwaysUi(LaunchContinuation(this))
    }

    /**
     * Migration of older asset pack data runs first; its outcome, success or failure, is passed on
     * the UI thread to the retrying downloader, which receives the deferred behind the returned
     * promise.
     */
    internal fun downloadAssetPackIfNeeded(): Promise<Unit, Exception> {
        launchLogListener.onLogChanged("Downloading asset pack")

        val deferred = deferred<Unit, Exception>()
        migrateAssetPackDataIfNeeded(application).alwaysUi(AssetPackDownloadWithRetries(this, deferred))

        return deferred.promise
    }

    /**
     * Starts the download immediately rather than on subscription; because a SingleSubject keeps
     * its result, later subscribers get the same asset pack or error.
     */
    private fun downloadAssetPackIfNeededSingle(): Single<AssetPack> {
        val subject: SingleSubject<AssetPack> = SingleSubject.create()
        downloadAssetPackIfNeeded()
            .successUi(AssetPackSingleCompletion(subject))
            .failUi { error -> subject.onError(error) }
        return subject
    }

    /**
     * An explicit tab wins; otherwise the first tab whose news feed URL equals feedUrl is used. It
     * throws when no tab matches or no tab configuration exists, and the explicit tab is only used
     * when tab configurations are present.
     */
    private fun feedFrontImagesSizeCalculatorForFeed(feedUrl: String, tab: TabConfiguration?): NewsFeedFrontImagesSizeCalculator {
        userProfile.tabConfigurations?.let {
            if (tab != null) {
                return NewsFeedFrontImagesSizeCalculator(application, tab)
            }

            for (tabConfig in it) {
                if (tabConfig.newsFeedConfig?.url == feedUrl) {
                    return NewsFeedFrontImagesSizeCalculator(application, tabConfig)
                }
            }

            throw IllegalStateException("feed configuration not found")
        } ?: throw IllegalStateException("No tabs configuration")
    }

    /**
     * Needs a configured ad manager. The promise resolves with the received token, or rejects with
     * an Exception whose message is the USER_TOKEN launch error code.
     */
    internal fun getUserToken(): Promise<String, Exception> {
        launchLogListener.onLogChanged("Getting user token")

        val userTokenDownload = deferred<String, Exception>()
        adManagerHolder.adManager().getUserTokenInternal(
            object : IAnalyticsUserTokenDownloader.TokenListener {
                override fun onFailedTokenDownload() {
                    launchLogListener.onLogChanged("Getting user token, failed!")

                    Log.error("could not get user token")
                    userTokenDownload.reject(Exception(LaunchError.USER_TOKEN.code))
                }

                override fun onReceivedToken(userToken: String) {
                    launchLogListener.onStepCompleted(LaunchCompletedSteps.GET_USER_TOKEN.value)
                    launchLogListener.onLogChanged("Getting user token, done!")

                    userTokenDownload.resolve(userToken)
                }
            })

        return userTokenDownload.promise
    }

    /**
     * Both outcomes store some advertising info and call completion on the UI thread, so launch
     * continues even when the id is unavailable.
     */
    private fun initAdvertisingIdentifier(completion: () -> Unit) {
        launchLogListener.onLogChanged("Initializing ads id")

        AdvertisingIdentifierProvider.advertisingIdentifier(application)
            .successUi { advertisingInfo ->
                this.advertisingInfo = advertisingInfo
                completion()
            }
            .failUi {
                advertisingInfo = AdvertisingInfo(null, false)
                completion()
            }
    }

    /**
     * The order matters: analytics must exist before entitlements forward global attributes,
     * entitlements before the paywall, the paywall before access level analytics, that before the
     * app info provider, and the app info provider before the WebView user agent. The review
     * prompt manager must exist before onAppLaunched uses its tracker.
     */
    private fun initApplication() {
        launchLogListener.onLogChanged("Configuring components")

        configureAdManager()
        configureProvider()
        configureNotificationChannels()
        configurePrivacyPolicyConsent()
        configureBannerAdProviders(userProfile.appConfig, privacyPolicyConsentHolder.privacyPolicyConsent, application.applicationContext)
        configureAnalytics()
        configureEntitlementsProvider()
        configureLoginStateProvider()
        configureAuthenticators()
        configureNewsFeedProviderHolder()
        configureArticlesSwiperContentProviderFactoryHolder()
        configureAppdataNetworkingPrivacy()
        configurePaywall()
        configureAccessLevelAnalytics()
        configureAppInfoProvider()
        configureWebViewCustomWebUserAgent()
        configureGlobalUISettings()
        configureMraidContextInjection()
        configureReviewPromptManager()

        analyticsStartSession()
        onAppLaunched()

        launchLogListener.onStepCompleted(LaunchCompletedSteps.INIT_APP.value)
        launchLogListener.onLogChanged("Configuring components, done!")
    }

    /**
     * Only runs while the sync receiver is registered, so it is a no-op after the first successful
     * initialization or in preview before authentication; any pending delayed call is cancelled
     * first.
     */
    private fun initialize(statusCode: Int = 0) {
        launchLogListener.onLogChanged("Initializing")

        // Init app config if possible
        appConfigSyncLocalBroadcastManager?.let { syncManager ->
            appConfigBroadcastReceiver?.let { syncReceiver ->
                // Cancel the delayed initialization; stop listening to the broadcasts once the app config is available
                delayedInitializationHandler.removeCallbacksAndMessages(null)
                if (userProfile.hasAppConfig()) {
                    syncManager.unregisterReceiver(syncReceiver)
                    appConfigBroadcastReceiver = null
                    appConfigSyncLocalBroadcastManager = null

                    initApplication()
                    continueLaunch()
                } else {
                    // A 404 status from the sync broadcast is reported with its own error code;
                    // any other status, including the 0 used by the delayed call, is reported as a
                    // general app config failure, and the sync is retried.
                    if (statusCode == 404) {
                        appLaunchListener?.onAppInitializationFailed(LaunchError.APP_CONFIG_404.code)
                    } else {
                        appLaunchListener?.onAppInitializationFailed(LaunchError.APP_CONFIG.code)
                    }

                    // retry syncing the app config
                    appConfigUpdater.syncAppConfig()
                }
            }
        }
    }

    /**
     * Registers a listener on the entitlements worker provider so that each update refreshes
     * distribution entitlements and every outcome releases the launch wait; with no worker
     * provider the wait is released immediately and null is returned.
     */
    private fun jwtProvider(): JwtProvider? {
        launchLogListener.onLogChanged("Refreshing Entitlements")

        val entitlementsProvider = if (EntitlementsWorkerEntitlementsProviderHolder.isConfigured)
            EntitlementsWorkerEntitlementsProviderHolder.entitlementsWorkerEntitlementsProvider() else null

        entitlementsProvider?.apply {
            addAccessInformationUpdatesListener(object : IssueAccessInformationProvider.Listener {
                override fun issueAccessInformationProviderDidUpdateAccessInformation(
                    issueAccessInformationProvider: IssueAccessInformationProvider
                ) {
                    DistEntitlementsProviderHolder.distEntitlementsProvider?.refreshEntitlements()

                    appLaunchEntitlementsRefreshCompleted()
                }

                override fun issueAccessInformationUpdateDidFailWithError(
                    issueAccessInformationProvider: IssueAccessInformationProvider,
                    error: Exception
                ) {
                    appLaunchEntitlementsRefreshCompleted()
                }
            })
        } ?: run {
            appLaunchEntitlementsRefreshCompleted()
        }
        return entitlementsProvider
    }

    /**
     * The listener is added before updateIssues so the update's result cannot be missed; with no
     * catalog the promise rejects with "unknown error".
     */
    internal fun loadIssues(): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        val issueCatalog = IssueCatalogHolder.getIssueCatalog()
        if (issueCatalog != null) {
            issueCatalog.addListener(LoadIssuesListener(issueCatalog, deferred))
            issueCatalog.updateIssues()
        } else {
            deferred.reject(Exception("unknown error"))
        }

        return deferred.promise
    }

    /**
     * Falls back to filesDir when no news directory is available for the chosen storage location.
     */
    private fun maggioNewsDir(): String {
        val storage = userProfile.storageLocation()
        val dir = DataStorage.maggioNewsDir(application, storage)
        return if (dir != null) dir.absolutePath else application.filesDir.absolutePath
    }

    /**
     * Falls back to cacheDir, which configureArticlesSwiperContentProviderFactoryHolder then
     * wipes, so this path must only hold content that can be rebuilt.
     */
    private fun maggioRemoteArticlesDir(): String {
        val storage = userProfile.storageLocation()
        val dir = DataStorage.maggioRemoteArticlesDir(application, storage)
        return if (dir != null) dir.absolutePath else application.cacheDir.absolutePath
    }

    /**
     * Checked on each call, so callers get null before an ad manager is configured and the current
     * manager's file after that.
     */
    private fun mraidFileProvider(): () -> File? {
        return {
            if (adManagerHolder.isConfigured) adManagerHolder.adManager().getMraidFileInternal() else null
        }
    }

    /**
     * The launch event and the review prompt launch count apply only to foreground launches.
     */
    private fun onAppLaunched() {
        // Make sure we're not launching in the background.
        if (!applicationLifecycle.appIsInBackground()) {
            LibraryAnalytics.write(Event.create("Did Launch To Foreground"))

            reviewPromptManager?.tracker?.onAppLaunch()
        }
    }

    /**
     * Start and finish calls bracket the news feed update, so the coordinator's finish signal
     * comes only after the updater's completion callback.
     */
    internal fun refreshContentAfterLaunch() {
        remoteDataUpdateCoordinator.onStartedUpdatingData()
        newsFeedsUpdater.updateNewsFeeds {
            remoteDataUpdateCoordinator.onFinishedUpdatingData()
        }
    }

    /**
     * Runs the first-launch registration off the main thread on the CPU executor.
     */
    internal fun registerLaunchEvent() {
        backgroundExecutor.execute { registerFirstLaunchIfNeeded(sharedPreferences) }
    }

    /**
     * Skipped without an internet connection; otherwise the coordinator is marked as updating and
     * the continuation object receives the app config update result.
     */
    private fun remoteDataUpdates() {
        if (networkStateProvider.isInternetConnectionAvailable()) {
            remoteDataUpdateCoordinator.onStartedUpdatingData()
            updateAppConfig(RemoteDataUpdatesAfterAppConfigUpdate(this))
        }
    }

    /**
     * Invalidates the ad manager when the new config's app id differs from the one it was built
     * with, including a config with no id; a config without an id then leaves ads unconfigured
     * after configureAdManager.
     */
    private fun resetAdManagerIfNeeded() {
        if (adManagerHolder.isConfigured && currentAppIdentifier != null) {
            val appConfig = userProfile.appConfig
            if (appConfig != null && !currentAppIdentifier.equals(appConfig.richieAppId)) {
                adManagerHolder.adManager().invalidateInternal()
                adManagerHolder.invalidate()
                currentAppIdentifier = null
            }
        }
    }

    private fun setUrlDownloadQueueSettingsFromAppconfig() {
        // Error reporting stays enabled unless the app config explicitly disables it.
        UrlDownloadQueueSettings.isErrorReportingDisabled = userProfile.appConfig?.isNetworkErrorReportingDisabled ?: false
    }

    /**
     * The token is stored as the RichieDeviceIdentifier analytics attribute and also given to the
     * app info provider when one exists.
     */
    internal fun setUserTokenInAnalytics(userToken: String?) {
        LibraryAnalytics.addExternalAttributes(mapOf("RichieDeviceIdentifier" to userToken))
        AppInfoProviderHolder.appInfoProvider?.setUserToken(userToken)
    }

    private fun updateAppConfig(function: (Boolean) -> Unit) {
        appConfigUpdater.updateAppconfig(AppConfigUpdateListener(function))
    }

    /**
     * Only a config with a server name changes DistUrlProvider; otherwise the existing URL
     * configuration is left untouched.
     */
    private fun updateUrlProvider() {
        val appConfig = userProfile.appConfig
        if (appConfig != null) {
            val serverName = appConfig.serverName
            if (serverName != null) {
                DistUrlProvider.configure(serverName)
            }
        }
    }

    // IssueAccessInformationProvider.Listener

    override fun issueAccessInformationProviderDidUpdateAccessInformation(
        issueAccessInformationProvider: IssueAccessInformationProvider
    ) {
        // Listener callback from the entitlements worker provider, registered in
        // configureEntitlementsProvider; success and failure both release the launch wait.
        launchLogListener.onLogChanged("Entitlements refreshed")

        appLaunchEntitlementsRefreshCompleted()
    }

    override fun issueAccessInformationUpdateDidFailWithError(
        issueAccessInformationProvider: IssueAccessInformationProvider,
        error: Exception
    ) {
        launchLogListener.onLogChanged("Entitlements refresh failed - continuing")

        appLaunchEntitlementsRefreshCompleted()
    }

    // ApplicationLifecycle.Callbacks

    override fun onAppToBackground() {
        // Pending events are written out before the background event is logged and the analytics
        // session is ended.
        analyticsEventWriter.logPendingEvents()

        LibraryAnalytics.write(Event.create("Did Move To Background"))
        LibraryAnalytics.endSession()
    }

    override fun onAppToForeground() {
        // Both entitlement refreshes run on every foreground event, including the first one during
        // launch.
        notificationsManager.updateRegistration()

        DistEntitlementsProviderHolder.distEntitlementsProvider?.refreshEntitlements()
        EntitlementsWorkerEntitlementsProviderHolder.nullableEntitlementsWorkerEntitlementsProvider()?.refreshEntitlementsIgnoringExpiry()

        // Skip the rest on the first foreground event, which happens during launch.
        if (!appLaunched) {
            appLaunched = true
            return
        }

        LibraryAnalytics.resumeSession()
        LibraryAnalytics.write(Event.create("Did Move To Foreground"))
        remoteDataUpdates()
    }

    // UserProfile.AppConfigListener

    override fun onAppConfigUpdated() {
        // Reset must come before configureAdManager, because configureAdManager returns early
        // while the old manager is still registered.
        resetAdManagerIfNeeded()
        configureAdManager()
        updateUrlProvider()
        setUrlDownloadQueueSettingsFromAppconfig()
        // Deferred notification requests are sent now that an app config exists.
        NotificationRequestHandler.sendDeferredRequests()

        configureAppdataNetworkingPrivacy()
        configurePrivacyPolicyConsent()
    }

    /**
     * Registers the sync-end receiver before requesting the sync, so the end broadcast cannot be
     * missed; in preview nothing happens until the user is authenticated.
     */
    fun startAppConfigSync() {
        // In preview, wait until the user is authenticated
        if (LibraryDeployment.isPreview() && !userProfile.isAuthenticated()) {
            return
        }

        launchLogListener.onLogChanged("Synchronizing configuration")

        val syncEndIntentFilter = IntentFilter(AppConfigUpdater.ACTION_SYNC_END)

        val syncEndBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val fitsAction = AppConfigUpdater.ACTION_SYNC_END == intent.action
                // Missing extras default to 0; the sync step is reported for every sync-end
                // broadcast, but only app-config syncs call initialize with the broadcast's status
                // code.
                val typeExtra = intent.getIntExtra(AppConfigUpdater.EXTRA_SYNC_TYPE, 0)
                val fitsType = typeExtra == AppConfigUpdater.SYNC_TYPE_APP_CONFIG
                val statusCode = intent.getIntExtra(AppConfigUpdater.EXTRA_STATUS_CODE, 0)

                launchLogListener.onStepCompleted(LaunchCompletedSteps.SYNC_APP_CONFIG.value)

                if (fitsAction && fitsType) {
                    initialize(statusCode)
                }
            }
        }

        LocalBroadcastManager.getInstance(application).let { appConfigBroadcastManager ->
            appConfigBroadcastManager.registerReceiver(
                syncEndBroadcastReceiver,
                syncEndIntentFilter
            )

            appConfigSyncLocalBroadcastManager = appConfigBroadcastManager
            appConfigBroadcastReceiver = syncEndBroadcastReceiver
        }
        appConfigUpdater.syncAppConfig()
    }

    private fun configureNewsFeedProviderHolder(networking: AppdataNetworking, fileProvider: () -> File?) {
        // The maggionews directory under filesDir is deleted on every configuration pass, whatever
        // storage location is in use.
        Helpers.deleteDirectory(File(application.filesDir, "maggionews"))

        val tabConfigurations = userProfile.tabConfigurations

        // One-time migration: the stored images of every news tab are deleted and a flag is
        // written; the flag is only written when tab configurations exist, so the migration waits
        // for them.
        if (!sharedPreferences.contains("NEWS_IMAGES_HAVE_BEEN_MIGRATED_TO_DP") && tabConfigurations != null) {
            tabConfigurations.forEach { tabConfig ->
                if (tabConfig.isNewsTab()) {
                    Helpers.deleteDirectory(File(newsImageStore.feedPath(tabConfig.newsFeedConfig.url)))
                }
            }
            sharedPreferences.edit().putBoolean("NEWS_IMAGES_HAVE_BEEN_MIGRATED_TO_DP", true).apply()
        }

        val provider = NetworkStateProvider(application)

        val appConfig = userProfile.appConfig
        // A blank feed filter script counts as absent, so the transformer is null for both missing
        // and whitespace-only scripts.
        val transformer = appConfig?.newsConfig?.feedFilterFunctionJs?.let {
            if (it.isNotBlank()) FeedTransformer(it) else null
        }
        // Only names of tab groups of type NEWS_FEED are kept; with no app config or no tab groups
        // the list is null.
        val tabGroupNames = appConfig?.tabGroups?.map { tabGroupConfig ->
            when (tabGroupConfig.type) {
                TabGroupConfig.Type.NEWS_FEED -> tabGroupConfig.name
                else -> null
            }
        }?.filterNotNull()

        val poster = ImpressionBeaconPoster.makeURLDownloading(networking)

        // News feed merging gets the asset pack through this Single, so creating the merge caller
        // factory also starts the asset pack download.
        val single = downloadAssetPackIfNeededSingle().map(MergeAssetAccess.Companion::newWithAssetPack)
        val computationScheduler = Schedulers.computation()
        val urlSingleFactory = URLSingleFactory.make(networking)
        val mergeCallerFactory = MergeCallerFactory(single, computationScheduler, urlSingleFactory)

        NewsFeedProviderFactoryHolder.configure(
            networking,
            fileProvider,
            maggioNewsDir(),
            Helpers.getSquaredMaxDisplayResolutionDP(application),
            Helpers.getDisplayDpiScaleCeiled(application),
            newsImageStore,
            InternetConnectionAvailability(provider),
            { userProfile.newsOfflineDownloadMode() },
            { feedUrl: String, tabConfig: TabConfiguration? ->
                feedFrontImagesSizeCalculatorForFeed(feedUrl, tabConfig)
            },
            transformer,
            FeedIdProvider(tabConfigurations),
            FeedUrlProvider(tabConfigurations),
            MergeConfigProvider(tabConfigurations),
            mergeCallerFactory,
            tabGroupNames,
            poster
        )

        // The 24-hour setting is read once here, so a later change to the system time format is
        // not reflected in feed dates.
        val is24HourFormat = DateFormat.is24HourFormat(application.applicationContext)

        FeedStylingControllerHolder.setFactory(
            DriverFactoryProvider(
                DriverFactory(
                    NewsArticleDateFormatter(DateFormatter(is24HourFormat)),
                    NormalClock(),
                    TypefaceMetrics()
                )
            )
        )
    }

    /**
     * Receives launch results: onAppInitializationFailed gets a launch error code string from
     * initialize, and onAppReadyToLaunch signals that the launch may proceed.
     */
    interface AppLaunchListener {

        fun onAppInitializationFailed(error: String)

        fun onAppReadyToLaunch()
    }
}

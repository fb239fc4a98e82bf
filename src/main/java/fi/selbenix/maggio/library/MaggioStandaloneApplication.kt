package fi.selbenix.maggio.library

import android.app.Application
import android.preference.PreferenceManager
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.bookmarks.BookmarksProviderHolder
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.service.AppConfigUpdaterHolder
import nl.komponents.kovenant.android.startKovenant

/**
 * The app: sets up what MaggioStandaloneApp needs before it is made (the strings, the app config
 * updater, the issue catalog, whose issue list URL the distribution service gives), then makes it,
 * which starts the launch.
 */
class MaggioStandaloneApplication : Application() {

    lateinit var maggioStandaloneApp: MaggioStandaloneApp
        private set

    /**
     * Set by the launch screen once the launch has ended and the app is ready.
     */
    var launchCompleted: Boolean = false

    override fun onCreate() {
        super.onCreate()
        startKovenant()
        LocaleContextHolder.configure(this)
        AppConfigUpdaterHolder.configure(this)
        BookmarksProviderHolder.configure(this)
        val userProfile = UserProfile.newInstance(this)
        IssueCatalogHolder.setIssueCatalog(IssueCatalog(this) { DistributionServiceProvider.issueListUrl() })
        val notificationsManager = NotificationsManager(PreferenceManager.getDefaultSharedPreferences(this), userProfile)
        maggioStandaloneApp = MaggioStandaloneApp(this, userProfile, notificationsManager)
    }
}

/*
 * Until configure runs, appConfigUpdater() throws IllegalStateException; each configure call
 * replaces the held updater with a new one.
 */
package fi.selbenix.maggio.library.service

import android.app.Application

/**
 * Holds the app's one AppConfigUpdater; the Application configures it.
 */
object AppConfigUpdaterHolder {
    private var appConfigUpdater: AppConfigUpdater? = null

    fun configure(application: Application) {
        appConfigUpdater = AppConfigUpdater(application)
    }

    fun appConfigUpdater(): AppConfigUpdater =
        appConfigUpdater ?: throw IllegalStateException("AppConfigUpdater is not configured")
}

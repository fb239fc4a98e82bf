/*
 * Asks Google Play for update info and, when an update is available and the installed version is
 * stale enough under the thresholds in the config, starts an immediate or flexible in-app update.
 * Control runs from checkForUpdates through the update-info task to startUpdateIfAvailable, which
 * picks the update type, and then to startUpdate, which launches the Play flow. After an accepted
 * flexible flow, a listener waits for the download and shows a snackbar whose button installs the
 * update. The instance keeps its state in memory: a destroyed flag, the time the last flexible
 * flow started and the current listener, so onDestroy should be called when the activity ends.
 */
package fi.selbenix.common.playservices

import android.app.Activity
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import fi.selbenix.common.Log
import fi.selbenix.common.R
import fi.selbenix.common.appconfig.InAppUpdateConfig
import java.util.Date
import kotlin.system.exitProcess

class InAppUpdater(
    private val activity: Activity,
    private val config: InAppUpdateConfig,
    private val snackbarView: View,
) {
    /**
     * Set only by onDestroy; startUpdate and the snackbar check it so late task callbacks do
     * nothing once the activity is finished.
     */
    private var isDestroyed = false
    /**
     * Held in memory only, so a new instance starts without a throttle.
     */
    private var lastFlexibleUpdateShown: Date? = null
    /**
     * Kept so onDestroy can unregister a listener that is still waiting.
     */
    private var installStateListener: InstallStateUpdatedListener? = null

    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)

    /* Private */

    private fun monitorFlexibleUpdate() {
        val listener =
            object : InstallStateUpdatedListener {
                override fun onStateUpdate(state: InstallState) {
                    if (state.installStatus() == InstallStatus.DOWNLOADED) {
                        // The update has been downloaded; the user can complete it from the notification
                        showUpdateCompletedNotification()
                    }
                    // Unregistering on DOWNLOADED as well as on the end states means each listener
                    // shows the snackbar at most once.
                    when (state.installStatus()) {
                        InstallStatus.INSTALLED,
                        InstallStatus.FAILED,
                        InstallStatus.CANCELED,
                        InstallStatus.DOWNLOADED -> appUpdateManager.unregisterListener(this)
                    }
                }
            }

        installStateListener = listener
        appUpdateManager.registerListener(listener)
    }

    private fun showUpdateCompletedNotification() {
        if (isDestroyed) return

        // The snackbar stays up until its action is tapped, which asks Play to install the
        // downloaded update.
        Snackbar.make(snackbarView, activity.getString(R.string.ui_app_update_snackbar_title), Snackbar.LENGTH_INDEFINITE)
            .setAction(activity.getString(R.string.ui_app_update_snackbar_button), ::showUpdateCompletedNotificationClick)
            .setActionTextColor(ResourcesCompat.getColor(activity.resources, R.color.richieCommonAppUpdateButtonColor, null))
            .show()
    }

    private fun showUpdateCompletedNotificationClick(v: View) {
        appUpdateManager.completeUpdate()
    }

    private fun startUpdate(appUpdateInfo: AppUpdateInfo, updateOptions: AppUpdateOptions) {
        if (isDestroyed) return

        // Stamped before the flow's result is known, so a flexible prompt the user dismisses still
        // counts toward the 20-hour throttle.
        if (updateOptions.appUpdateType() == AppUpdateType.FLEXIBLE) {
            lastFlexibleUpdateShown = Date()
        }

        appUpdateManager.startUpdateFlow(appUpdateInfo, activity, updateOptions)
            .addOnSuccessListener(TaskExecutors.MAIN_THREAD) { result: Int? ->
                // A cancelled immediate update closes the app
                if (updateOptions.appUpdateType() == AppUpdateType.IMMEDIATE && result == Activity.RESULT_CANCELED) {
                    exitProcess(0)
                }

                // A flexible flow that returns RESULT_CANCELED only logs here, and no install
                // listener is registered.
                if (result != Activity.RESULT_OK) {
                    Log.warn { "Update failed with result: $result" }
                    return@addOnSuccessListener
                }

                if (updateOptions.appUpdateType() == AppUpdateType.FLEXIBLE) {
                    monitorFlexibleUpdate()
                }
            }
    }

    private fun startUpdateIfAvailable(appUpdateInfo: AppUpdateInfo) {
        when (appUpdateInfo.updateAvailability()) {
            // Deliberately empty: this case falls through to the staleness checks below.
            UpdateAvailability.UPDATE_AVAILABLE -> {
            }
            UpdateAvailability.UPDATE_NOT_AVAILABLE -> return
            // An immediate update that is already under way is resumed without checking the
            // thresholds.
            UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                val updateOptions = AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                startUpdate(appUpdateInfo, updateOptions)
                return
            }
            UpdateAvailability.UNKNOWN -> {
                return
            }
            else -> {
                Log.warn { "Unknown update availability: ${appUpdateInfo.updateAvailability()}" }
                return
            }
        }

        // Null staleness counts as 0 days. With an immediate threshold of 7 and a flexible
        // threshold of 2, a staleness of 3 gives a flexible update if one is allowed. A staleness
        // of 10 tries immediate first and falls back to flexible. If neither type is allowed,
        // nothing starts.
        val staleness = appUpdateInfo.clientVersionStalenessDays() ?: 0
        val allowImmediate = staleness >= config.immediateUpdateThreshold
        val allowFlexible = staleness >= config.flexibleUpdateThreshold

        var updateOptions: AppUpdateOptions? = null

        if (allowImmediate) {
            updateOptions =
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()))
                    AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()))
                    AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
                else null
        } else if (allowFlexible && appUpdateInfo.isUpdateTypeAllowed(AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build())) {
            updateOptions = AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
        }

        updateOptions?.let {
            startUpdate(appUpdateInfo, it)
        }
    }

    /* Public */

    fun checkForUpdates() {
        val lastFlexibleUpdateShown = lastFlexibleUpdateShown
        if (lastFlexibleUpdateShown != null) {
            // Integer division truncates, so 19 h 59 min gives 19 and the check is still skipped.
            val elapsedHours = (Date().time - lastFlexibleUpdateShown.time) / (1000 * 60 * 60)

            if (elapsedHours < 20) {
                // Only show flexible update every 20 hours at most, otherwise don't check for in-app updates
                return
            }
        }

        if (!config.isEnabled) return

        // Callbacks run on the main thread, where startUpdateFlow and the snackbar are called.
        appUpdateManager.appUpdateInfo.addOnSuccessListener(TaskExecutors.MAIN_THREAD) { appUpdateInfo: AppUpdateInfo ->
            startUpdateIfAvailable(appUpdateInfo)
        }
    }

    fun onDestroy() {
        isDestroyed = true
        // Pending task callbacks can still fire after this, but they stop at the isDestroyed
        // checks.
        installStateListener?.let { appUpdateManager.unregisterListener(it) }
    }
}

package fi.selbenix.maggio.library.service

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.maggio.library.io.AppConfigUpdate

/**
 * Syncs the app config. A sync ends with the local broadcast SYNC_END (sync type 301 and the
 * HTTP status); an update tells its listener whether the app config was updated. A sync asked for
 * within RETRY_DELAY_MS of a failed one waits until then, so a caller that retries at each failure
 * does not flood the server.
 */
class AppConfigUpdater(private val application: Application) {

    interface UpdateListener {
        fun onAppConfigUpdateFinished(updated: Boolean)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var lastFailureTime = Long.MIN_VALUE / 2
    private var syncPending = false

    fun syncAppConfig() {
        if (syncPending) return
        syncPending = true
        val delay = (lastFailureTime + RETRY_DELAY_MS - SystemClock.uptimeMillis()).coerceAtLeast(0)
        handler.postDelayed({
            AppConfigUpdate.update { statusCode, success ->
                syncPending = false
                lastFailureTime = if (success) Long.MIN_VALUE / 2 else SystemClock.uptimeMillis()
                val intent = Intent(ACTION_SYNC_END)
                    .putExtra(EXTRA_SYNC_TYPE, SYNC_TYPE_APP_CONFIG)
                    .putExtra(EXTRA_STATUS_CODE, statusCode)
                LocalBroadcastManager.getInstance(application).sendBroadcast(intent)
            }
        }, delay)
    }

    fun updateAppconfig(listener: UpdateListener) {
        AppConfigUpdate.update { _, success -> listener.onAppConfigUpdateFinished(success) }
    }

    companion object {
        const val ACTION_SYNC_END = "fi.selbenix.maggio.library.intent.action.SYNC_END"
        const val EXTRA_SYNC_TYPE = "fi.selbenix.maggio.library.intent.extra.SYNC_TYPE"
        const val EXTRA_STATUS_CODE = "fi.selbenix.maggio.library.intent.extra.STATUS_CODE"
        const val SYNC_TYPE_APP_CONFIG = 301
        const val RETRY_DELAY_MS = 10_000L
    }
}

package fi.selbenix.common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * Opens web links. openUrl asks the browser for a Custom Tab (an in-app browser tinted with the app's colour, when
 * the browser supports it); openUrlInExternalBrowser opens the browser itself.
 */
object CommonIntentLauncher {
    // The Custom Tabs intent extras, as browsers read them.
    private const val EXTRA_SESSION = "android.support.customtabs.extra.SESSION"
    private const val EXTRA_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR"

    private var tintColor: Int? = null

    @JvmStatic
    fun configureCommonIntentLauncher(tintColor: Int?) {
        this.tintColor = tintColor
    }

    @JvmStatic
    fun openUrl(url: String, context: Context) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.putExtras(Bundle().apply { putBinder(EXTRA_SESSION, null) })
        tintColor?.let { intent.putExtra(EXTRA_TOOLBAR_COLOR, it) }
        start(intent, context)
    }

    @JvmStatic
    fun openUrlInExternalBrowser(url: String, context: Context) {
        start(Intent(Intent.ACTION_VIEW, Uri.parse(url)), context)
    }

    private fun start(intent: Intent, context: Context) {
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.warn("No app to open ${intent.data}", e)
        }
    }
}

package fi.selbenix.common

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object UserAgent {
    /** "AppName/version (Android 14; model)", or null when the app's own package info cannot be read. */
    @JvmStatic
    fun getUserAgent(context: Context): String? = try {
        @Suppress("DEPRECATION")
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        val name = context.applicationInfo.loadLabel(context.packageManager).toString().replace(" ", "")
        "$name/$version (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
    } catch (e: PackageManager.NameNotFoundException) {
        Log.warn(e)
        null
    }
}

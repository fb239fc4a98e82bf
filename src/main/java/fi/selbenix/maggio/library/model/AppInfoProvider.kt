package fi.selbenix.maggio.library.model

import android.content.Context
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics

/**
 * What the app tells web content and ad requests about itself and the user: the app's name and
 * version, the user agent, the advertising id, whether the user signed in, the user token and
 * the access level.
 */
class AppInfoProvider(
    private val context: () -> Context,
    val userAgent: String,
    val advertisingIdentifier: String?,
    val isLimitTrackingEnabled: Boolean,
) {
    @Volatile
    var userToken: String? = null
        private set

    @Volatile
    var isSignedIn: Boolean = false
        private set

    var accessLevelAnalytics: AccessLevelAnalytics? = null
        private set

    fun setAccessLevelAnalytics(accessLevelAnalytics: AccessLevelAnalytics?) {
        this.accessLevelAnalytics = accessLevelAnalytics
    }

    fun setSignedIn(signedIn: Boolean) {
        isSignedIn = signedIn
    }

    fun setUserToken(userToken: String?) {
        this.userToken = userToken
    }

    fun getAppName(): String {
        val context = context()
        return context.applicationInfo.loadLabel(context.packageManager).toString()
    }

    fun getVersionNumber(): String {
        val context = context()
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }
}

package fi.selbenix.maggio.library.model

import android.content.Context
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics

/**
 * What the app tells about itself and the user: the app's name and version, and the user token.
 * It is also given the user agent, the advertising id, whether the user signed in and the access
 * level, which nothing asks it for yet.
 */
class AppInfoProvider(
    private val context: () -> Context,
    userAgent: String,
    advertisingIdentifier: String?,
    isLimitTrackingEnabled: Boolean,
) {
    @Volatile
    var userToken: String? = null
        private set

    fun setAccessLevelAnalytics(accessLevelAnalytics: AccessLevelAnalytics?) {}

    fun setSignedIn(signedIn: Boolean) {}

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

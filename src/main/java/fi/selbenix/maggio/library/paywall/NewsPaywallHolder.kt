package fi.selbenix.maggio.library.paywall

import android.content.Context
import com.google.gson.JsonObject
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider

/**
 * Holds the news paywall that the app config's paywall configuration sets up.
 */
object NewsPaywallHolder {
    var paywall: NewsPaywall? = null
        private set

    fun configure(
        context: Context,
        newsPaywallMeterConfig: JsonObject?,
        accessInformationProvider: IssueAccessInformationProvider,
        accessEntitlements: Array<String>?,
    ) {
        paywall = NewsPaywall(accessInformationProvider, accessEntitlements)
    }
}

/**
 * The news paywall: a user whose entitlements include one of the access entitlements has access.
 */
class NewsPaywall(
    private val accessInformationProvider: IssueAccessInformationProvider,
    private val accessEntitlements: Array<String>?,
) {
    fun hasAccess(): Boolean {
        val entitlements = accessInformationProvider.entitlements
        return accessEntitlements?.any { it in entitlements } ?: false
    }
}

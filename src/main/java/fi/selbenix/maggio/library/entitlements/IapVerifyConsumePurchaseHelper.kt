package fi.selbenix.maggio.library.entitlements

import android.app.Application
import fi.selbenix.maggio.library.UserProfile
import org.json.JSONArray

/**
 * Drops a purchase whose verification says it is used up from the purchases kept for verifying.
 */
class IapVerifyConsumePurchaseHelper(private val application: Application) {
    fun consume(purchaseToken: String) {
        val userProfile = UserProfile.newInstance(application)
        val left = UserProfilePurchasedProductsGateway.purchaseTokens().filter { it != purchaseToken }
        userProfile.setString("iap.purchases", JSONArray(left).toString())
    }
}

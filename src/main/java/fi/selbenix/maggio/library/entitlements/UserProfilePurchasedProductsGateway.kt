package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.UserProfile
import org.json.JSONArray

/**
 * The in-app purchases to verify: the purchase tokens that billing stored in the user profile
 * (a JSON array under "iap.purchases").
 */
object UserProfilePurchasedProductsGateway {
    private var userProfile: UserProfile? = null

    fun configure(userProfile: UserProfile) {
        this.userProfile = userProfile
    }

    fun purchaseTokens(): List<String> {
        val json = userProfile?.getString("iap.purchases") ?: return emptyList()
        val array = JSONArray(json)
        return (0 until array.length()).map { array.getString(it) }
    }
}

package fi.selbenix.editions.internal.model

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the product access that the sign-in answer gave ({"product_access": [...]}, or null when
 * it gave none).
 */
object ProductAccessInformationProvider {
    private const val KEY = "product_access_information"
    private lateinit var preferences: SharedPreferences

    fun configure(context: Context) {
        preferences = context.getSharedPreferences("fi.selbenix.editions.ProductAccessInformation", Context.MODE_PRIVATE)
    }

    fun setProductAccessInformation(productAccessInformation: String?) {
        preferences.edit().putString(KEY, productAccessInformation).apply()
    }
}

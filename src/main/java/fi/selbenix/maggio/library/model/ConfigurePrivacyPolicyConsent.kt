package fi.selbenix.maggio.library.model

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonObject

/**
 * With a privacy policy (or an external consent platform) in the app config the holder gets a
 * consent, the one it had if any; without either, none.
 */
fun configurePrivacyPolicyConsent(
    privacyPolicyConfiguration: JsonObject?,
    externalCmpConfig: JsonObject?,
    context: Context,
    sharedPreferences: SharedPreferences,
    holder: PrivacyPolicyConsentHolder,
) {
    if (privacyPolicyConfiguration == null && externalCmpConfig == null) {
        holder.privacyPolicyConsent = null
    } else if (holder.privacyPolicyConsent == null) {
        holder.privacyPolicyConsent = PrivacyPolicyConsent(sharedPreferences)
    }
}

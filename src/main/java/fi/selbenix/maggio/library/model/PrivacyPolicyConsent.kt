package fi.selbenix.maggio.library.model

import android.content.SharedPreferences

/**
 * The user's consent under the app config's privacy policy: the keys (purposes such as
 * "analytics") that the user accepted, kept in the shared preferences. Nothing in the app changes
 * them yet, so there is no change to tell a listener of.
 */
class PrivacyPolicyConsent(private val sharedPreferences: SharedPreferences) {
    interface Listener

    val acceptedKeys: Set<String>
        get() = sharedPreferences.getStringSet(ACCEPTED_KEYS, null)?.toSet() ?: emptySet()

    fun addListener(listener: Listener) {}

    companion object {
        private const val ACCEPTED_KEYS = "privacy_policy_accepted_keys"
    }
}

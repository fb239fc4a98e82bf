package fi.selbenix.maggio.library.model

import android.content.SharedPreferences

/**
 * The user's consent under the app config's privacy policy: the keys (purposes such as
 * "analytics") that the user accepted, kept in the shared preferences. Nothing in the app changes
 * them yet, so the listeners are kept but not told.
 */
class PrivacyPolicyConsent(private val sharedPreferences: SharedPreferences) {
    interface Listener {
        fun onPrivacyPolicyConsentChanged(privacyPolicyConsent: PrivacyPolicyConsent)
    }

    private val listeners = LinkedHashSet<Listener>()

    val acceptedKeys: Set<String>
        get() = sharedPreferences.getStringSet(ACCEPTED_KEYS, null)?.toSet() ?: emptySet()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    companion object {
        private const val ACCEPTED_KEYS = "privacy_policy_accepted_keys"
    }
}

package fi.selbenix.maggio.library.model

/**
 * Holds the privacy policy consent while the app config has a privacy policy.
 */
object PrivacyPolicyConsentHolder {
    @Volatile
    var privacyPolicyConsent: PrivacyPolicyConsent? = null
}

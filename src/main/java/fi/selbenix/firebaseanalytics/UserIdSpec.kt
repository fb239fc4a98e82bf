/*
 * Holds a user ID string with an optional privacy-policy consent key.
 */
package fi.selbenix.firebaseanalytics

public data class UserIdSpec(val value: String, val requiredPrivacyPolicyConsentKey: String?)

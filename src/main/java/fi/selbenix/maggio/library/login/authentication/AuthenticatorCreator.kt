package fi.selbenix.maggio.library.login.authentication

import android.content.Context
import fi.selbenix.common.Log

/**
 * Sets up the external sign-in services that the app config offers and this build knows (the
 * resource m_external_authenticators). No sign-in service's client is included in this build: each
 * known one is the stand-in, whose sign-in reports the service unavailable.
 */
object AuthenticatorCreator {
    fun createAuthenticators(internal: Array<String>, external: Array<String>, context: Context) {
        external.forEach { identifier ->
            if (identifier in internal) {
                Authenticators.INSTANCE.add(StandInAuthenticator(identifier, identifier))
            } else {
                Log.warn("Unknown external authenticator '$identifier'")
            }
        }
    }
}

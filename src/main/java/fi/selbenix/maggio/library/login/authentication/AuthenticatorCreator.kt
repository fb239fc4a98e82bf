package fi.selbenix.maggio.library.login.authentication

import android.content.Context
import fi.selbenix.common.Log

/**
 * Sets up the external sign-in services that the app config offers and this build knows (the
 * resource m_external_authenticators). No sign-in service's client is included in this build, so
 * each one offered is reported as unavailable and the sign-in form leaves its button out.
 */
object AuthenticatorCreator {
    fun createAuthenticators(internal: Array<String>, external: Array<String>, context: Context) {
        external.forEach { identifier ->
            if (identifier in internal) {
                Log.warn("External authenticator '$identifier' is not available in this build")
            } else {
                Log.warn("Unknown external authenticator '$identifier'")
            }
        }
    }
}

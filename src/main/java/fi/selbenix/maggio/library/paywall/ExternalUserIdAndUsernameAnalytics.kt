/*
 * Reads the user name once, from a new UserProfile, when started. When the profile has no user
 * name, no attribute is added.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Puts the signed-in user's name into the analytics attributes.
 */
object ExternalUserIdAndUsernameAnalytics {
    fun start(context: Context) {
        val userName = UserProfile.newInstance(context).userName
        if (userName != null) {
            LibraryAnalytics.addExternalAttributes(mapOf("Username" to userName))
        }
    }
}

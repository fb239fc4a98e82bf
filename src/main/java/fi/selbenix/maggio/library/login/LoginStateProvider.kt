package fi.selbenix.maggio.library.login

import android.content.Context
import fi.selbenix.maggio.library.UserProfile

/**
 * Tells whether the user has signed in.
 */
class LoginStateProvider {
    fun isSignedIn(context: Context): Boolean = UserProfile.newInstance(context).isAuthenticated
}

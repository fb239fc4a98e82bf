// Stand-in for the push service client (Firebase Cloud Messaging), which this build does not include:
// there is no push id, so ensureFirebaseId() fails at once and no token is ever stored.
package fi.selbenix.maggio.library.notifications

import android.content.SharedPreferences
import nl.komponents.kovenant.Promise

class FirebaseTokenUpdateListener(private val sharedPreferences: SharedPreferences) {

    fun ensureFirebaseId(): Promise<String, Exception> =
        storedToken(sharedPreferences)?.let { Promise.ofSuccess<String, Exception>(it) }
            ?: Promise.ofFail(IllegalStateException("No push service in this build"))

    companion object {
        private const val TOKEN_KEY = "firebase_push_token"

        fun storedToken(sharedPreferences: SharedPreferences): String? = sharedPreferences.getString(TOKEN_KEY, null)
    }
}

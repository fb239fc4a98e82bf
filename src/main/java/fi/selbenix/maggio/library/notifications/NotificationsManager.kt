package fi.selbenix.maggio.library.notifications

import android.content.SharedPreferences
import fi.selbenix.maggio.library.UserProfile

/**
 * Keeps the device's push registration up to date: the push token, once there is one, is
 * registered again at the app config's registration URL each time the app comes to the foreground.
 */
class NotificationsManager(private val sharedPreferences: SharedPreferences, private val userProfile: UserProfile) {
    fun updateRegistration() {
        FirebaseTokenUpdateListener.storedToken(sharedPreferences)?.let { token ->
            NotificationRequestHandler.register(token) { userProfile.appConfig?.pushRegistrationUrl }
        }
    }
}

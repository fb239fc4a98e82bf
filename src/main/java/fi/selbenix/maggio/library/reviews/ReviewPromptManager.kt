package fi.selbenix.maggio.library.reviews

import android.content.SharedPreferences
import com.google.gson.JsonObject

/**
 * Asks the user for a store review as the app config's review prompt configuration says; its
 * tracker counts the launches in the shared preferences.
 */
class ReviewPromptManager(private val reviewPromptConfig: JsonObject, private val sharedPreferences: SharedPreferences) {

    val tracker = Tracker()

    inner class Tracker {
        fun onAppLaunch() {
            sharedPreferences.edit().putInt(KEY_LAUNCHES, sharedPreferences.getInt(KEY_LAUNCHES, 0) + 1).apply()
        }
    }

    companion object {
        private const val KEY_LAUNCHES = "review_prompt_launches"

        var configuredInstance: ReviewPromptManager? = null
    }
}

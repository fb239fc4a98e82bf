package fi.selbenix.maggio.library.reviews

import android.content.SharedPreferences
import com.google.gson.JsonObject

/**
 * Made with the app config's review prompt configuration; its tracker is told of each launch.
 * Nothing asks the user for a review yet.
 */
class ReviewPromptManager(reviewPromptConfig: JsonObject, sharedPreferences: SharedPreferences) {

    val tracker = Tracker()

    class Tracker {
        fun onAppLaunch() {}
    }

    companion object {
        var configuredInstance: ReviewPromptManager? = null
    }
}

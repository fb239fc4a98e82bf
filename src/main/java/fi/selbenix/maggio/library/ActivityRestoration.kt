package fi.selbenix.maggio.library

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import fi.selbenix.maggio.library.ui.LibraryActivity

/**
 * An activity restored after the process was killed comes back without a launched app. Then the
 * launch screen is started in its place and the activity finishes.
 */
fun startLaunchActivityIfNeeded(activity: Activity, savedInstanceState: Bundle?) {
    if (savedInstanceState != null && (activity.application as? MaggioStandaloneApplication)?.launchCompleted != true) {
        activity.startActivity(
            Intent(activity, LibraryActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        activity.finish()
    }
}

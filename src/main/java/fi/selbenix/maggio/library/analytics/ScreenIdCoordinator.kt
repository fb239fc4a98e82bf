package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.ui.ScreenTracker
import java.util.UUID

/**
 * A new screen id each time the screen tracker reports a screen.
 */
class ScreenIdCoordinator : ScreenTracker.Listener {
    @Volatile
    var screenId: String? = null
        private set

    override fun onScreenShown(screenName: String) {
        screenId = UUID.randomUUID().toString()
    }
}

/*
 * One app-wide ScreenTracker; screenShown calls each listener once, in the order added.
 */
package fi.selbenix.maggio.library.ui

/**
 * Holds the tracker that screens report themselves to when shown.
 */
object ScreenTrackerHolder {
    private val screenTracker = ScreenTracker()

    fun getScreenTracker(): ScreenTracker = screenTracker
}

class ScreenTracker {
    interface Listener {
        fun onScreenShown(screenName: String)
    }

    private val listeners = LinkedHashSet<Listener>()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun screenShown(screenName: String) {
        // Iterating a copy lets a listener add others mid-call without breaking the loop.
        listeners.toList().forEach { it.onScreenShown(screenName) }
    }
}

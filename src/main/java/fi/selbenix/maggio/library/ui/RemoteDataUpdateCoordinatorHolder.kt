package fi.selbenix.maggio.library.ui

/**
 * Holds the coordinator that tells screens when remote data is being updated.
 */
object RemoteDataUpdateCoordinatorHolder {
    val remoteDataUpdateCoordinator = RemoteDataUpdateCoordinator()
}

/**
 * Counts the updates under way; listeners hear when the first starts and when the last ends.
 */
class RemoteDataUpdateCoordinator {
    interface Listener {
        fun onRemoteDataUpdateStateChanged(updating: Boolean)
    }

    private val listeners = LinkedHashSet<Listener>()
    private var updatesInProgress = 0

    val isUpdating: Boolean
        get() = updatesInProgress > 0

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun onStartedUpdatingData() {
        updatesInProgress++
        if (updatesInProgress == 1) notifyListeners()
    }

    fun onFinishedUpdatingData() {
        if (updatesInProgress == 0) return
        updatesInProgress--
        if (updatesInProgress == 0) notifyListeners()
    }

    private fun notifyListeners() {
        listeners.toList().forEach { it.onRemoteDataUpdateStateChanged(isUpdating) }
    }
}

package fi.selbenix.maggio.library.ui

/**
 * Holds the coordinator that is told when remote data is being updated.
 */
object RemoteDataUpdateCoordinatorHolder {
    val remoteDataUpdateCoordinator = RemoteDataUpdateCoordinator()
}

/**
 * Told when an update of remote data starts and ends; no screen listens to it yet.
 */
class RemoteDataUpdateCoordinator {
    fun onStartedUpdatingData() {}

    fun onFinishedUpdatingData() {}
}

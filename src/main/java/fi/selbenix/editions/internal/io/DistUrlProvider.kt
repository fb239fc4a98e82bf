package fi.selbenix.editions.internal.io

/**
 * The server name of the distribution service that the app config names.
 */
object DistUrlProvider {
    var serverName: String? = null
        private set

    fun configure(serverName: String) {
        this.serverName = serverName
    }
}

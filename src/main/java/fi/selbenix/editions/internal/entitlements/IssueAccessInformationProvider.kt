package fi.selbenix.editions.internal.entitlements

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Something that knows which issues the user may read, and tells its listeners when that was
 * updated or the update failed.
 */
abstract class IssueAccessInformationProvider {
    interface Listener {
        fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider)

        fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, error: Exception)
    }

    private val listeners = CopyOnWriteArraySet<Listener>()

    /**
     * The entitlements (product ids and tags) that give access.
     */
    abstract val entitlements: Set<String>

    fun addAccessInformationUpdatesListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeAccessInformationUpdatesListener(listener: Listener) {
        listeners.remove(listener)
    }

    protected fun notifyUpdated() {
        listeners.forEach { it.issueAccessInformationProviderDidUpdateAccessInformation(this) }
    }

    protected fun notifyFailed(error: Exception) {
        listeners.forEach { it.issueAccessInformationUpdateDidFailWithError(this, error) }
    }
}

package fi.selbenix.maggio.library.entitlements

import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider

/**
 * Holds the provider that joins the entitlements of all the app's providers.
 */
object MultiEntitlementsProviderHolder {
    private var provider: MultiEntitlementsProvider? = null

    val isConfigured: Boolean
        get() = provider != null

    val multiEntitlementsProvider: MultiEntitlementsProvider
        get() = provider ?: throw IllegalStateException("Entitlements providing is not configured")

    fun configure(providers: List<IssueAccessInformationProvider>) {
        provider = MultiEntitlementsProvider(providers)
    }
}

/**
 * The entitlements of all its providers together; tells its listeners when any of them updates or
 * fails.
 */
class MultiEntitlementsProvider(private val providers: List<IssueAccessInformationProvider>) :
    IssueAccessInformationProvider(), IssueAccessInformationProvider.Listener {

    init {
        providers.forEach { it.addAccessInformationUpdatesListener(this) }
    }

    override val entitlements: Set<String>
        get() = providers.flatMapTo(LinkedHashSet()) { it.entitlements }

    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        notifyUpdated()
    }

    override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, error: Exception) {
        notifyFailed(error)
    }
}

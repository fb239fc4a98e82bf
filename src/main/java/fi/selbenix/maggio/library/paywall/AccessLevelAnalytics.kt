/*
 * Listens to the entitlements provider and, on each access information update, recomputes the
 * level and sets it as an external analytics attribute. A failed update leaves the last value in
 * place.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Keeps the analytics attribute "AccessLevel" up to date: "subscriber" while the news paywall
 * gives access, "entitled" while the user has other entitlements, else "free".
 */
class AccessLevelAnalytics(
    private val entitlementsProvider: MultiEntitlementsProvider,
    private val paywall: NewsPaywall?,
) : IssueAccessInformationProvider.Listener {

    /**
     * update() runs right away, so the attribute exists before the provider's first update.
     */
    init {
        entitlementsProvider.addAccessInformationUpdatesListener(this)
        update()
    }

    val accessLevel: String
        get() = when {
            // Checked first, so a user with paywall access is "subscriber" even with other
            // entitlements. With no paywall, this case never matches.
            paywall?.hasAccess() == true -> "subscriber"
            entitlementsProvider.entitlements.isNotEmpty() -> "entitled"
            else -> "free"
        }

    private fun update() {
        LibraryAnalytics.addExternalAttributes(mapOf("AccessLevel" to accessLevel))
    }

    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        update()
    }

    override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, error: Exception) {}
}

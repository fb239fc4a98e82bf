/*
 * Turns the outcomes of in-app purchase verification into analytics events. The object registers
 * itself with the verification provider as it is built, so creating it is all the wiring it needs.
 * After each successful update it reads the provider's current entitlements, and it records each
 * failure with no error detail.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Writes an analytics event each time the verified in-app purchases give new access.
 */
class IapAnalyticsInjector(private val entitlementsProvider: IapVerifyEntitlementsProvider) : IssueAccessInformationProvider.Listener {
    init {
        entitlementsProvider.addAccessInformationUpdatesListener(this)
    }

    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        LibraryAnalytics.write(
            Event.create("IAP Entitlements Verified").withAttribute("Entitlements", entitlementsProvider.entitlements.joinToString(","))
        )
    }

    override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, error: Exception) {
        LibraryAnalytics.write(Event.create("IAP Entitlements Verification Failed"))
    }
}

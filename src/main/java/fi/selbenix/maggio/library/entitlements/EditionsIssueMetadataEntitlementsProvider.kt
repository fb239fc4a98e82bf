package fi.selbenix.maggio.library.entitlements

import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider

/**
 * Access that the issues' own metadata (at the app config's issue metadata URL) gives; it grants
 * no entitlements of the user's own.
 */
class EditionsIssueMetadataEntitlementsProvider(val editionsIssueMetadataUrl: String?) : IssueAccessInformationProvider() {
    override val entitlements: Set<String>
        get() = emptySet()
}

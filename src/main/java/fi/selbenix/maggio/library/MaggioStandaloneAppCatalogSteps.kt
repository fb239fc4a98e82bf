/*
 * Two catalog callbacks for the standalone app. One turns the catalog's next update into a
 * one-time outcome for a deferred. The other logs failed issue downloads by the entry's guid.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Log
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.service.IssueDownloader
import nl.komponents.kovenant.Deferred

/**
 * Settles the deferred of MaggioStandaloneApp.loadIssues() with the catalog's next update, and
 * stops listening then.
 */
internal class LoadIssuesListener(
    private val issueCatalog: IssueCatalog,
    private val deferred: Deferred<Unit, Exception>,
) : IssueCatalog.Listener {
    override fun onIssuesUpdated(catalog: IssueCatalog) {
        // The listener removes itself before settling the deferred, so later catalog updates no
        // longer reach it. Only the first success or failure decides the outcome.
        issueCatalog.removeListener(this)
        deferred.resolve(Unit)
    }

    override fun onIssuesUpdateFailed(catalog: IssueCatalog, error: Exception) {
        issueCatalog.removeListener(this)
        deferred.reject(error)
    }
}

/**
 * Logs the errors of issue downloads.
 */
internal class IssueDownloadErrorLogger : IssueDownloader.ErrorHandler {
    override fun onIssueDownloadError(entry: CatalogEntry, error: Exception) {
        Log.error("Issue download failed: ${entry.guid}", error)
    }
}

/*
 * Turns each issue download's start, finish and failure into a named analytics event that carries
 * the issue's guid. A failure event also carries the error's toString text, so the exception class
 * and its message both reach the analytics.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Writes the analytics events of issue downloads.
 */
class IssueDownloadEventListener : IssueDownloader.EventListener {
    override fun onIssueDownloadStarted(entry: CatalogEntry) {
        LibraryAnalytics.write(Event.create("Issue Download Started").withAttribute("Issue", entry.guid))
    }

    override fun onIssueDownloadFinished(entry: CatalogEntry) {
        LibraryAnalytics.write(Event.create("Issue Download Finished").withAttribute("Issue", entry.guid))
    }

    override fun onIssueDownloadFailed(entry: CatalogEntry, error: Exception) {
        LibraryAnalytics.write(Event.create("Issue Download Failed").withAttribute("Issue", entry.guid).withAttribute("Error", error.toString()))
    }
}

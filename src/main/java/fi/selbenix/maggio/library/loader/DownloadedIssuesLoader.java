/*
 * Gives a screen the device's downloaded issues from the shared issue catalog. resume() registers
 * the loader as a catalog listener and pause() removes it, so catalog changes call refresh() only
 * between the two. refresh() passes the list to the base class, which holds it back while paused.
 * With no catalog the list is empty and no listener is added.
 */
package fi.selbenix.maggio.library.loader;

import androidx.annotation.NonNull;

import fi.selbenix.editions.internal.catalog.IssueCatalog;
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder;

import java.util.Collections;

/**
 * The issues on this device, from the app's issue catalog; loads again whenever the catalog
 * changes (a download or a deletion) while resumed.
 */
public class DownloadedIssuesLoader extends IssueLoader implements IssueCatalog.Listener {

    @Override
    public void refresh() {
        IssueCatalog catalog = IssueCatalogHolder.getIssueCatalog();
        deliver(catalog != null ? catalog.getDownloadedIssues() : Collections.emptyList());
    }

    @Override
    public void pause() {
        IssueCatalog catalog = IssueCatalogHolder.getIssueCatalog();
        if (catalog != null) {
            catalog.removeListener(this);
        }
        // The listener is removed before the base class marks the loader paused.
        super.pause();
    }

    @Override
    public void resume() {
        IssueCatalog catalog = IssueCatalogHolder.getIssueCatalog();
        if (catalog != null) {
            catalog.addListener(this);
        }
        // The listener is added before super.resume(), which then delivers any list held back
        // during the pause.
        super.resume();
    }

    @Override
    public void onIssuesUpdated(@NonNull IssueCatalog catalog) {
        refresh();
    }

    /**
     * Failures are ignored, and no new list is delivered.
     */
    @Override
    public void onIssuesUpdateFailed(@NonNull IssueCatalog catalog, @NonNull Exception error) {
    }
}

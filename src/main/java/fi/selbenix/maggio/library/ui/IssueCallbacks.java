package fi.selbenix.maggio.library.ui;

import android.view.View;

import fi.selbenix.editions.internal.catalog.CatalogEntry;

/**
 * Implemented by the activity that hosts an issue list: opens the issue the user picked.
 */
public interface IssueCallbacks {
    void onIssueSelected(CatalogEntry issue, View view, int position);
}

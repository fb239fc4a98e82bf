package fi.selbenix.maggio.library.ui.view;

import fi.selbenix.maggio.library.ui.IssueViewHolder;

import java.util.UUID;

/**
 * Finds the cell that shows an issue, if one is on screen.
 */
public interface IssueViewHolderProvider {
    IssueViewHolder getIssueViewHolder(UUID issueId);
}

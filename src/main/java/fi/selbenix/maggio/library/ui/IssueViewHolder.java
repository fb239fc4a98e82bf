/*
 * bind fills the cell from a CatalogEntry and remembers its UUID, which getIssueId hands to
 * progress lookups so download progress reaches the cell showing that issue. setProgress is driven
 * separately from bind.
 */
package fi.selbenix.maggio.library.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talentum.talouselama.R;

import fi.selbenix.editions.internal.catalog.CatalogEntry;

import java.util.UUID;

/**
 * A cell of an issue grid: the issue's cover and name, its download progress, and whether it is
 * selected.
 */
public class IssueViewHolder extends RecyclerView.ViewHolder {
    private final ImageView mCover;
    private final TextView mName;
    private final ProgressBar mProgress;
    private final View mSelectedMark;
    private UUID mIssueId;

    public IssueViewHolder(@NonNull View itemView) {
        super(itemView);
        mCover = itemView.findViewById(R.id.m_image);
        mName = itemView.findViewById(R.id.m_name);
        mProgress = itemView.findViewById(R.id.m_issue_progress);
        mSelectedMark = itemView.findViewById(R.id.m_issue_selected_mark);
    }

    public void bind(CatalogEntry issue, boolean selected) {
        // The cover is reloaded and the progress bar hidden only when the cell gets a different
        // issue; rebinding the same issue, say for a selection change, keeps the loaded cover and
        // any progress shown.
        if (!issue.getUuid().equals(mIssueId)) {
            ImageLoading.loadImageWithPlaceholders(issue.getCoverImageUrl(), mCover);
            mProgress.setVisibility(View.GONE);
        }
        mIssueId = issue.getUuid();
        mName.setText(issue.getName());
        mSelectedMark.setVisibility(selected ? View.VISIBLE : View.GONE);
        itemView.setActivated(selected);
    }

    public UUID getIssueId() {
        return mIssueId;
    }

    /**
     * Shows the download progress, 0–100; a full download hides it.
     */
    public void setProgress(int percent) {
        // Any value from 100 up hides the bar; anything below, including 0, shows it.
        mProgress.setVisibility(percent >= 100 ? View.GONE : View.VISIBLE);
        mProgress.setProgress(percent);
    }
}

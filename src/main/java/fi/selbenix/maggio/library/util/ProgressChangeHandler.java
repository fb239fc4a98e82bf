/*
 * getProgressFilter matches the progress action; each received intent is looked up through the
 * IssueViewHolderProvider and its percent passed to that cell's setProgress.
 */
package fi.selbenix.maggio.library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import fi.selbenix.maggio.library.ui.IssueViewHolder;
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider;

import java.util.UUID;

/**
 * Shows issue download progress broadcasts (local broadcasts with the issue's UUID and a percent)
 * in the cell of that issue, when one is on screen.
 */
public class ProgressChangeHandler extends BroadcastReceiver {
    public static final String ACTION_ISSUE_DOWNLOAD_PROGRESS = "fi.selbenix.maggio.library.intent.action.ISSUE_DOWNLOAD_PROGRESS";
    public static final String EXTRA_ISSUE_UUID = "issue_uuid";
    public static final String EXTRA_PERCENT = "percent";

    private final IssueViewHolderProvider mProvider;

    public ProgressChangeHandler(IssueViewHolderProvider provider) {
        mProvider = provider;
    }

    public static IntentFilter getProgressFilter() {
        return new IntentFilter(ACTION_ISSUE_DOWNLOAD_PROGRESS);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String uuid = intent.getStringExtra(EXTRA_ISSUE_UUID);
        // Without a UUID no cell can be found, so the intent is dropped.
        if (uuid == null) {
            return;
        }
        final IssueViewHolder holder = mProvider.getIssueViewHolder(UUID.fromString(uuid));
        if (holder != null) {
            // A missing percent extra reads as 0, which shows the bar at its start.
            holder.setProgress(intent.getIntExtra(EXTRA_PERCENT, 0));
        }
    }
}

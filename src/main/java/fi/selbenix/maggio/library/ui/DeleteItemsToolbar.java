/*
 * Switches between two views, the inactive edit view and the active deletion view, and reports
 * each step to the Listener. Tapping the edit view shows the active view, calls
 * onItemDeletionModeActivated and resets the buttons to no selection; the host then calls update
 * as its selection changes. Delete and done both end in close, which calls onDone only while the
 * active view is shown, so a second close does nothing.
 */
package fi.selbenix.maggio.library.ui;

import android.view.View;
import android.widget.Button;

import com.talentum.talouselama.R;

import fi.selbenix.editions.internal.util.LocaleContextHolder;

/**
 * The bar under an item grid that deletes items: an edit button turns on deletion mode, which
 * offers select all / none, delete (enabled while something is selected) and done.
 */
public class DeleteItemsToolbar {

    public interface Listener {
        void onItemDeletionModeActivated();

        void onSelectButton();

        void onDeleteButton();

        void onDone();
    }

    private final View mToolbar;
    private final View mEditInactive;
    private final View mEditActive;
    private final Button mSelectButton;
    private final Button mDeleteButton;
    private final Listener mListener;

    public DeleteItemsToolbar(View toolbar, View editInactive, View editActive, String deleteTitle, Listener listener) {
        mToolbar = toolbar;
        mEditInactive = editInactive;
        mEditActive = editActive;
        mListener = listener;
        mSelectButton = editActive.findViewById(R.id.m_toolbar_delete_items_select);
        mDeleteButton = editActive.findViewById(R.id.m_toolbar_delete_items_delete);
        mDeleteButton.setText(deleteTitle);

        editInactive.setOnClickListener(v -> {
            mEditInactive.setVisibility(View.GONE);
            mEditActive.setVisibility(View.VISIBLE);
            mListener.onItemDeletionModeActivated();
            // update(false) starts the mode with delete disabled and the select button set for
            // select all, since nothing is selected yet.
            update(false);
        });
        mSelectButton.setOnClickListener(v -> mListener.onSelectButton());
        mDeleteButton.setOnClickListener(v -> {
            // The listener deletes before close runs, so onDeleteButton always comes before
            // onDone.
            mListener.onDeleteButton();
            close();
        });
        editActive.findViewById(R.id.m_toolbar_delete_items_done).setOnClickListener(v -> close());
    }

    public void update(boolean hasSelection) {
        mDeleteButton.setEnabled(hasSelection);
        // With a selection the label reads select none, otherwise select all.
        mSelectButton.setText(LocaleContextHolder.INSTANCE.getLocaleContext().getString(
                hasSelection ? R.string.ui_select_none : R.string.ui_select_all));
    }

    /**
     * Leaves deletion mode, if on.
     */
    public void close() {
        if (mEditActive.getVisibility() == View.VISIBLE) {
            mEditActive.setVisibility(View.GONE);
            mEditInactive.setVisibility(View.VISIBLE);
            mListener.onDone();
        }
    }

    public int getHeight() {
        return mToolbar.getHeight();
    }
}

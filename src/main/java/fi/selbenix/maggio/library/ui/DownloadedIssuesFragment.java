/*
 * Shows downloaded issues in a grid whose first adapter row is a group header, and lets the user
 * either open an issue or, in delete mode, select issues and delete them. The
 * DownloadedIssuesLoader delivers lists to onIssuesLoaded, which feeds both the adapter and the
 * mIssues list that deletion indexes into; the loader is refreshed when the view is created and on
 * each resume, and is paused together with the progress broadcast receiver in onPause. Selection
 * is a set of positions shared by the click handler, the select-all button and the adapter through
 * isSelected, and updateViews pushes it to the toolbar and the adapter. A global layout listener
 * adjusts the bottom margin of the card wrapper depending on whether the grid content fits on
 * screen.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talentum.talouselama.R;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.editions.internal.ads.AdManagerHolder;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.service.IssueDownloader;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.loader.DownloadedIssuesLoader;
import fi.selbenix.maggio.library.loader.IssueLoader;
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager;
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider;
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration;
import fi.selbenix.maggio.library.util.ProgressChangeHandler;
import fi.selbenix.maggio.library.util.UIUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class DownloadedIssuesFragment extends Fragment implements DeleteItemsToolbar.Listener,
        IssueViewHolderProvider, IssueLoader.IssueLoaderListener, DownloadedIssuesAdapter.SelectionDelegate, ScrollableFragment {

    /**
     * Argument key for the fragment's tab position, which is handed on to onIssueSelected.
     */
    private static final String KEY_POSITION = "position";

    private View mCardView;
    private TextView mEmptyText;
    private RecyclerView mGridView;
    private DynamicColumnsGridLayoutManager mLayoutManager;
    private DeleteItemsToolbar mDeleteItemsToolbar;
    private IssueCallbacks mCallbacks;
    private DownloadedIssuesAdapter mIssuesAdapter;
    private LocalBroadcastManager mBroadcastManager;
    private DownloadedIssuesLoader mDownloadedIssuesLoader;
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    private final BroadcastReceiver mProgressChangeReceiver = new ProgressChangeHandler(this);
    private boolean mInDeleteMode;
    /**
     * Positions chosen in delete mode; deleteSelectedItems uses them as indices into mIssues, and
     * the set is cleared when delete mode is entered or left.
     */
    private final HashSet<Integer> mSelectedPositions = new HashSet<>();
    /**
     * The list last delivered by the loader, kept so deletion resolves positions against what the
     * adapter was given; empty until the first load.
     */
    private List<CatalogEntry> mIssues = new ArrayList<>();
    /**
     * Null when AdManagerHolder was not configured at construction time, in which case deletion
     * throws.
     */
    private final AdManager mAdManager;
    /**
     * Defaults to 0 when no arguments are set.
     */
    private int position = 0;

    private final AdManagerHolder mAdManagerHolder = AdManagerHolder.INSTANCE;

    public DownloadedIssuesFragment() {
        // Resolved once here; a holder configured later is not picked up by this fragment.
        mAdManager = mAdManagerHolder.isConfigured() ? mAdManagerHolder.adManager() : null;
    }

    @Override
    public boolean isSelected(final int position) {
        return this.mSelectedPositions.contains(position);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement IssueCallbacks, because opening an issue calls it;
        // attaching to any other activity fails immediately.
        if (!(activity instanceof IssueCallbacks)) {
            throw new IllegalStateException(activity + " does not implement "
                    + IssueCallbacks.class);
        }

        // Cleared again in onDetach, so clicks after detach would find no callbacks.
        mCallbacks = (IssueCallbacks) activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getInt returns 0 when the key is absent.
            this.position = args.getInt(KEY_POSITION);
        }
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mDownloadedIssuesLoader = new DownloadedIssuesLoader();
        // The listener is set before the first refresh in onCreateView so that results reach
        // onIssuesLoaded.
        mDownloadedIssuesLoader.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.m_fragment_downloaded_issues, container, false);
        // Inflated separately and handed to the adapter as the header shown at position 0.
        View downloadedIssuesTitle = inflater.inflate(R.layout.m_recycler_grid_group_separator, container, false);
        TextView downloadedIssuesTitleText = downloadedIssuesTitle.findViewById(R.id.m_group_separator_text);
        downloadedIssuesTitleText.setText(mLocaleContext.getString(R.string.ui_tab_title_downloads));

        // The adapter's click callback must return a value, so it delegates to onIssueClicked and
        // returns null.
        mIssuesAdapter = new DownloadedIssuesAdapter(getActivity(), downloadedIssuesTitle, (view, issue, position) -> {
            onIssueClicked(view, issue, position);
            return null;
        }, this);
        mGridView = rootView.findViewById(R.id.m_grid);
        mGridView.addItemDecoration(new SingleProductGridMarginDecoration(getActivity()));
        mGridView.setAdapter(mIssuesAdapter);
        mLayoutManager = new DynamicColumnsGridLayoutManager(getContext());
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The group header at position 0 spans the whole row, every issue takes one column
                return position == 0 ? mLayoutManager.getSpanCount() : 1;
            }
        });
        mGridView.setLayoutManager(mLayoutManager);
        mEmptyText = rootView.findViewById(android.R.id.empty);
        mEmptyText.setText(mLocaleContext.getString(R.string.ui_my_library_empty_msg));

        // The layout callback reads mCardView and the toolbar, which are assigned below during
        // this same call, before the grid is laid out.
        listenToLayoutGridViewChanges();
        mCardView = rootView.findViewById(R.id.m_card_view_wrapper);
        mDeleteItemsToolbar = new DeleteItemsToolbar(rootView.findViewById(R.id.m_delete_items_toolbar),
                rootView.findViewById(R.id.m_toolbar_delete_items_edit_inactive),
                rootView.findViewById(R.id.m_toolbar_delete_items_edit_active),
                mLocaleContext.getString(R.string.ui_delete_issues), this);

        // First load for the new view; onResume refreshes again.
        mDownloadedIssuesLoader.refresh();

        return rootView;
    }

    @Override
    public void onDeleteButton() {
        deleteSelectedItems();
    }

    @Override
    public void onDetach() {
        mCallbacks = null;
        super.onDetach();
    }

    @Override
    public void onDone() {
        // Leaving delete mode drops every selection and redraws so no item stays marked.
        mInDeleteMode = false;
        mSelectedPositions.clear();
        updateViews();
    }

    @Override
    public void onIssuesLoaded(final IssueLoader loader, final List<CatalogEntry> downloadedIssues) {
        // The maximum column width is computed from the new list before the adapter receives it.
        mLayoutManager.setMaxColumnWidth(ProductsFragment.calculateMaximumColumnWidth(getActivity(), downloadedIssues));
        mIssuesAdapter.setIssues(downloadedIssues);
        // Stored so later deletions index the same list the adapter shows.
        mIssues = downloadedIssues;

        if (downloadedIssues.isEmpty()) {
            mEmptyText.setVisibility(View.VISIBLE);
        } else {
            mEmptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemDeletionModeActivated() {
        // Unlike onDone, no redraw happens here; the cleared selection shows on the next
        // updateViews.
        mInDeleteMode = true;
        mSelectedPositions.clear();
    }

    @Override
    public void onPause() {
        // Mirrors the registration in onResume so progress broadcasts are only handled while
        // resumed.
        mBroadcastManager.unregisterReceiver(mProgressChangeReceiver);
        mDownloadedIssuesLoader.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mBroadcastManager.registerReceiver(mProgressChangeReceiver, ProgressChangeHandler.getProgressFilter());
        mDownloadedIssuesLoader.resume();
        // Refreshing on every resume lets downloads or deletions made elsewhere appear in the
        // grid.
        mDownloadedIssuesLoader.refresh();
    }

    @Override
    public void onSelectButton() {
        // Acts as a toggle: with nothing selected every issue is selected, otherwise all are
        // cleared. The count leaves out the header, so an adapter with 5 items (header plus 4
        // issues) selects positions 0 to 3.
        if (mSelectedPositions.isEmpty()) {
            final int count = mIssuesAdapter.getItemCount() - 1;
            for (int i = 0; i < count; ++i) {
                mSelectedPositions.add(i);
            }
        } else {
            mSelectedPositions.clear();
        }
        updateViews();
    }

    /**
     * Looks for a {@link IssueViewHolder} which displays the Issue with the given
     * {@link UUID}.
     */
    @Override
    public IssueViewHolder getIssueViewHolder(final UUID issueId) {
        // Only children currently attached to the grid are searched, so an issue scrolled off
        // screen yields null.
        final int count = mGridView.getChildCount();
        for (int i = 0; i < count; ++i) { // child 0 is the group's header only when scrolled to the top
            final View itemView = mGridView.getChildAt(i);
            final RecyclerView.ViewHolder viewHolder = mGridView.getChildViewHolder(itemView);
            if (viewHolder instanceof IssueViewHolder && issueId.equals(((IssueViewHolder) viewHolder).getIssueId())) {
                return (IssueViewHolder) viewHolder;
            }
        }

        return null;
    }

    @Override
    public void resetScroll() {
        UIUtils.scrollRecyclerViewToTop(mGridView);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        // The toolbar is null until onCreateView has run, and updateViews returns early in that
        // case too.
        if (!visible && mDeleteItemsToolbar != null) {
            mDeleteItemsToolbar.close();
        }
        updateViews();
    }

    @Override
    public boolean viewContainsItems() {
        return mIssuesAdapter.getItemCount() != 0;
    }

    private void deleteSelectedItems() {
        // Cleaning the download directory needs the ad manager, so deletion cannot proceed without
        // one.
        if (mAdManager == null) {
            throw new IllegalStateException("Ad manager is null");
        }

        // Entries are collected from mIssues first; a selected position beyond the list size
        // throws IndexOutOfBoundsException.
        final ArrayList<CatalogEntry> issuesToDelete = new ArrayList<>();
        for (int selectedPosition : mSelectedPositions) {
            issuesToDelete.add(mIssues.get(selectedPosition));
        }
        for (CatalogEntry catalogIssueDescription : issuesToDelete) {
            final IssueDownloader issueDownloader = IssueDownloader.INSTANCE;
            issueDownloader.deleteIssue(catalogIssueDescription.getUuid());
            LibraryAnalytics.INSTANCE.write(Event.create("Did delete issue dir").withAttribute("All", 0));
            // The directory is cleaned by guid after the issue is deleted by UUID, with null
            // passed as the last argument.
            issueDownloader.cleanIssueDownloadDir(getActivity(),catalogIssueDescription.getGuid(),mAdManager,null);
        }
    }

    /**
     * Both comparisons are strict, so an item touching an edge counts as not fully visible: with
     * the drawing rect top at 0 and the item's y at 0 the result is false.
     */
    private boolean itemViewIsFullyVisibleInGridView(final View itemView) {
        final Rect scrollBounds = new Rect();
        mGridView.getDrawingRect(scrollBounds);
        float top = itemView.getY();
        float bottom = top + itemView.getHeight();

        return scrollBounds.top < top && scrollBounds.bottom > bottom;
    }

    private void listenToLayoutGridViewChanges() {
        final ViewTreeObserver treeObserver = mGridView.getViewTreeObserver();
        treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateCardViewForScrolling();
                // The listener removes itself and registers a fresh one through a posted runnable
                // rather than staying registered.
                restartLayoutListenerWithDelay(this);
            }
        });
    }

    private void onIssueClicked(final View view, final CatalogEntry issue, final int position) {
        if (mInDeleteMode) {
            // Clicks in delete mode only toggle the position's membership; nothing is opened.
            if (mSelectedPositions.contains(position)) {
                mSelectedPositions.remove(position);
            } else {
                mSelectedPositions.add(position);
            }
            updateViews();
        } else {
            // Passes the fragment's tab position, not the clicked item's position.
            mCallbacks.onIssueSelected(issue, view, this.position);
        }
    }

    /**
     * Stores the tab position as an argument so it is still available when the system re-creates
     * the fragment.
     */
    public static DownloadedIssuesFragment newInstance(final int position) {
        DownloadedIssuesFragment fragment = new DownloadedIssuesFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    private void restartLayoutListenerWithDelay(final ViewTreeObserver.OnGlobalLayoutListener layoutListener) {
        mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        // A Handler created without a Looper binds to the current thread's looper, here the UI
        // thread running the layout callback.
        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                listenToLayoutGridViewChanges();
            }
        };
        // A zero delay still defers re-registration until the current layout dispatch has
        // finished.
        handler.postDelayed(r, 0);
    }

    private void updateCardViewForScrolling() {
        int marginBottom = 0;
        boolean isScrollable = false;

        if (mIssuesAdapter.getItemCount() != 0) {
            final View firstGridViewItem = mGridView.getChildAt(0);
            // getChildAt returns null when fewer children are attached than adapter items, which
            // counts as scrollable: with 20 items and 8 attached children, index 19 is null.
            final View lastGridViewItem = mGridView.getChildAt(mIssuesAdapter.getItemCount() - 1);

            if (firstGridViewItem == null || lastGridViewItem == null ||
                    !itemViewIsFullyVisibleInGridView(firstGridViewItem) ||
                    !itemViewIsFullyVisibleInGridView(lastGridViewItem)) {
                isScrollable = true;
            }
        }

        final FrameLayout.LayoutParams cardViewParams = (FrameLayout.LayoutParams) mCardView.getLayoutParams();

        // Scrollable content leaves room for the toolbar (0 if there is none); otherwise the
        // bottom margin mirrors the top margin.
        if (isScrollable) {
            if (mDeleteItemsToolbar != null) {
                marginBottom = mDeleteItemsToolbar.getHeight();
            }
        } else {
            marginBottom = cardViewParams.topMargin;
        }
        cardViewParams.setMargins(cardViewParams.leftMargin, cardViewParams.topMargin,  cardViewParams.rightMargin, marginBottom);
        mCardView.setLayoutParams(cardViewParams);
    }

    private void updateViews() {
        // Before onCreateView there is no toolbar or adapter to update.
        if (mDeleteItemsToolbar == null) {
            return;
        }

        mDeleteItemsToolbar.update(!mSelectedPositions.isEmpty());
        // A full rebind makes the adapter ask isSelected again for every visible item.
        mIssuesAdapter.notifyDataSetChanged();
    }
}

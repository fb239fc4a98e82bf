/*
 * Feeds table-of-contents rows to a list view, one row per TocViewEntry, showing its title and an
 * optional page number. setTocEntries swaps in a new list and tells the view to redraw. getView
 * then binds each visible entry, giving top-level entries a bold title and indenting deeper ones
 * in a lighter font. Row views are recycled: the label references are kept in the view's tag, so a
 * reused row is bound again without a new lookup.
 */
package fi.selbenix.maggio.library.news;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talentum.talouselama.R;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;

import java.util.List;

public class TocViewAdapter extends BaseAdapter {
    /**
     * The pixel width of one indentation step, converted once from 20dp for the inflater's
     * display.
     */
    private final int mIndentationWidth;
    private final LayoutInflater mLayoutInflater;
    /**
     * This stays null until setTocEntries is called; getCount and getItem treat null as an empty
     * list.
     */
    private List<TocViewEntry> mTocEntries;

    public static class TocEntryViewHolder {
        public TextView pageNumberLabel;
        public TextView titleLabel;

        private TocEntryViewHolder() {
        }
    }

    public TocViewAdapter(LayoutInflater layoutInflater) {
        this.mLayoutInflater = layoutInflater;
        this.mIndentationWidth = (int) Helpers.convertDpToPixels(layoutInflater.getContext(), 20.0f);
    }

    @Override
    public int getCount() {
        List<TocViewEntry> list = this.mTocEntries;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        List<TocViewEntry> list = this.mTocEntries;
        if (list != null) {
            return list.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id follows the slot and not the entry once the list
        // is replaced.
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        TocEntryViewHolder tocEntryViewHolder = new TocEntryViewHolder();
        // Only a freshly inflated row needs its labels looked up; a recycled row already carries
        // its holder in the tag.
        if (view == null) {
            view = this.mLayoutInflater.inflate(R.layout.m_toc_entry, viewGroup, false);
            tocEntryViewHolder.titleLabel = view.findViewById(R.id.m_toc_entry_title_label);
            tocEntryViewHolder.pageNumberLabel = view.findViewById(R.id.m_toc_entry_page_number_label);
            view.setTag(tocEntryViewHolder);
        } else {
            tocEntryViewHolder = (TocEntryViewHolder) view.getTag();
        }
        // The list view asks for rows only when getCount is above zero, which needs a non-null
        // list.
        Assertions.assertTrue(this.mTocEntries != null);
        TocViewEntry tocViewEntry = this.mTocEntries.get(position);
        tocEntryViewHolder.titleLabel.setText(tocViewEntry.getTitle());
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tocEntryViewHolder.titleLabel.getLayoutParams();
        // Both branches set the typeface and the margin, because a recycled row would otherwise
        // keep the look of its previous entry. For example, level 2 gives a margin of 2 × 20dp =
        // 40dp.
        if (tocViewEntry.getIndentationLevel() == 0) {
            tocEntryViewHolder.titleLabel.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            layoutParams.leftMargin = 0;
        } else {
            tocEntryViewHolder.titleLabel.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            layoutParams.leftMargin = this.mIndentationWidth * tocViewEntry.getIndentationLevel();
        }
        // Clearing the label when there is no page number stops a recycled row from showing a
        // stale number.
        if (tocViewEntry.getPageNumber() != null) {
            tocEntryViewHolder.pageNumberLabel.setText(Integer.toString(tocViewEntry.getPageNumber().intValue()));
        } else {
            tocEntryViewHolder.pageNumberLabel.setText(null);
        }
        return view;
    }

    /**
     * The list is kept by reference; the notify call is what makes the view re-read counts and
     * rows.
     */
    public void setTocEntries(List<TocViewEntry> list) {
        this.mTocEntries = list;
        notifyDataSetChanged();
    }
}

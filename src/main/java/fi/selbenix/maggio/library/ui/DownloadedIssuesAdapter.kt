/*
 * Adapter positions map to issue indexes by subtracting one for the header row: with three issues
 * the count is 4, position 0 is the header and position 3 binds issues[2]. setIssues swaps the
 * whole list and redraws every row.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.talentum.talouselama.R
import fi.selbenix.editions.internal.catalog.CatalogEntry

/**
 * The downloaded issues under their group header (adapter position 0). Positions given to the
 * click callback and to the selection delegate are indexes into the issue list, not adapter
 * positions. With no issues there is no header either.
 */
class DownloadedIssuesAdapter(
    private val context: Context,
    private val header: View,
    private val onIssueClick: (View, CatalogEntry, Int) -> Unit,
    private val selectionDelegate: SelectionDelegate,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface SelectionDelegate {
        fun isSelected(position: Int): Boolean
    }

    private var issues: List<CatalogEntry> = emptyList()

    fun setIssues(issues: List<CatalogEntry>) {
        this.issues = issues
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = if (issues.isEmpty()) 0 else issues.size + 1

    override fun getItemViewType(position: Int): Int = if (position == 0) TYPE_HEADER else TYPE_ISSUE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_HEADER) {
            (header.parent as? ViewGroup)?.removeView(header)
            return object : RecyclerView.ViewHolder(header) {}
        }
        val view = LayoutInflater.from(context).inflate(R.layout.m_downloaded_issue_cell, parent, false)
        val holder = IssueViewHolder(view)
        view.setOnClickListener {
            // The position is read at click time rather than captured here, since the holder is
            // reused for other rows; NO_POSITION (-1) gives index -2, which the range check drops.
            val index = holder.bindingAdapterPosition - 1
            if (index in issues.indices) onIssueClick(view, issues[index], index)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is IssueViewHolder) {
            holder.bind(issues[position - 1], selectionDelegate.isSelected(position - 1))
        }
    }

    private companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ISSUE = 1
    }
}

/*
 * Feeds tours into the image grid. Each cell is filled by the fragment's setTourInListItem, which
 * is told whether the cell is first or last in its grid row. The adapter keeps its RecyclerView
 * only while attached, so it can read the grid's span count when binding.
 */
package com.selvivan.tour.ui.lists

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.selvivan.common.ui.IdentifiableDiffCallback
import com.selvivan.tour.Tour
import com.selvivan.tour.ui.lists.TourImageListFragment.Companion.DEFAULT_VIEW_TYPE
import com.selvivan.tour.ui.lists.TourImageListFragment.Companion.HEADER_VIEW_TYPE

/**
 * Row 0 is the header (a null item): the host activity's header view when it is a
 * [TourImageListFragment.HeaderSource], otherwise an empty view.
 */
class TourImageListAdapter(private val fragment: TourImageListFragment<*>, diffCallback: IdentifiableDiffCallback<Tour>) :
        ListAdapter<Tour, RecyclerView.ViewHolder>(diffCallback) {
    private var recyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    override fun getItemViewType(position: Int) = if (position == 0) HEADER_VIEW_TYPE else DEFAULT_VIEW_TYPE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Without a header source from the activity, the header is an empty view, so row 0 still
        // exists.
        val view = if (viewType == HEADER_VIEW_TYPE)
            (fragment.activity as? TourImageListFragment.HeaderSource)?.getTourImageListHeaderView() ?: View(parent.context)
        else TourImageListItem(parent.context)
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) return
        // Falls back to one column when detached or not on a grid, which makes every cell both
        // left and right.
        val spanCount = (recyclerView?.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        // Item rows start at position 1, so the header is subtracted first; with 3 spans,
        // positions 1, 4 and 7 are left edges and 3, 6 and 9 are right edges.
        val column = (position - 1) % spanCount
        fragment.setTourInListItem(holder.itemView as TourImageListItem, getItem(position), column == 0, column == spanCount - 1)
    }
}

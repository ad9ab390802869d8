/*
 * Grid setup for tour images: column count from the screen width, a full-width header row, and a
 * paging threshold of two rows.
 */
package com.selvivan.tour.ui.lists

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager

class TourImageListLayoutManager(fragment: TourImageListFragment<*>, activity: FragmentActivity?) :
        GridLayoutManager(activity, ((activity?.resources?.displayMetrics?.widthPixels ?: 0) / fragment.columnWidth).coerceAtLeast(1))

class TourImageListSpanSizeLookup(private val layoutManager: GridLayoutManager) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int) = if (position == 0) layoutManager.spanCount else 1
}

class TourImageListItemsBeforeNextPage(private val layoutManager: GridLayoutManager) : () -> Int {
    override fun invoke() = 2 * layoutManager.spanCount
}

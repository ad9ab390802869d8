package com.selvivan.tour.ui.lists

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager

/**
 * As many columns of the fragment's column width as fit the screen width, at least one.
 */
class TourImageListLayoutManager(fragment: TourImageListFragment<*>, activity: FragmentActivity?) :
        GridLayoutManager(activity, ((activity?.resources?.displayMetrics?.widthPixels ?: 0) / fragment.columnWidth).coerceAtLeast(1))

/**
 * The header row (position 0) spans the whole width.
 */
class TourImageListSpanSizeLookup(private val layoutManager: GridLayoutManager) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int) = if (position == 0) layoutManager.spanCount else 1
}

/**
 * The next page is requested when the last visible item is within two rows of the end.
 */
class TourImageListOnReady(private val layoutManager: GridLayoutManager) : () -> Int {
    override fun invoke() = 2 * layoutManager.spanCount
}

/*
 * A header above the map that summarises which tours have points in the loaded map data. It lists
 * the largest of those tours as tappable rows, alongside the list and zoom-out buttons whose
 * actions come from init.
 */
package com.selvivan.map.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.selvivan.R
import com.selvivan.common.ui.BaseLinearLayout
import com.selvivan.databinding.ToursOnMapHeaderBinding
import com.selvivan.map.TourPointsForMap
import com.selvivan.tour.TourId

class ToursOnMapHeaderView(context: Context, attrs: AttributeSet) : BaseLinearLayout(context, attrs) {

    private val binding = ToursOnMapHeaderBinding.inflate(inflater, this)

    init {
        orientation = VERTICAL
    }

    fun init(
        tourPointsForMap: LiveData<TourPointsForMap?>,
        lifecycleOwner: LifecycleOwner,
        showList: () -> Unit,
        zoomOut: () -> Unit,
        onTour: (TourId) -> Unit
    ) {
        binding.listButton.setOnClickListener { showList() }
        binding.zoomOutButton.setOnClickListener { zoomOut() }
        tourPointsForMap.observe(lifecycleOwner) { loaded ->
            val tours = loaded?.points.orEmpty().groupBy { it.tourId }.values.sortedByDescending { it.size }
            binding.summary.text =
                if (tours.isEmpty()) msg(R.string.map_header_no_tours)
                else msg(R.string.map_header_tours_in_view, tours.size, tours.sumOf { it.size })
            // Rows are rebuilt from scratch on every value, so rows for tours that left the view
            // never remain.
            binding.tourRows.removeAllViews()
            tours.take(MAX_TOUR_ROWS).forEach { points ->
                binding.tourRows.addView(TextView(context).apply {
                    // Every point in a group belongs to the same tour, so the first point supplies
                    // both the title and the tour id.
                    text = msg(R.string.map_header_tour_row, points.first().tourTitle, points.size)
                    setPadding(0, dipToFullPixels(6), 0, dipToFullPixels(6))
                    setOnClickListener { onTour(points.first().tourId) }
                })
            }
        }
    }

    private companion object {
        const val MAX_TOUR_ROWS = 3
    }
}

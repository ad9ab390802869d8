/*
 * A clickable grid cell showing a tour's square image, title, city, station and like counts, price
 * and optional distance; tapping it opens the tour's details once setTour has run.
 */
package com.selvivan.tour.ui.lists

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.isVisible
import com.selvivan.common.ui.BaseViewGroup
import com.selvivan.databinding.TourImageListItemBinding
import com.selvivan.geodata.GeoPoint
import com.selvivan.tour.Tour
import com.selvivan.tour.ui.details.TourDetailsActivity

/**
 * One cell of the tour grid; left and right tell whether it sits at an edge of its row, which gets
 * the wider outer margin.
 */
class TourImageListItem(context: Context) : LinearLayout(context), BaseViewGroup {
    val binding = TourImageListItemBinding.inflate(inflater, this)
    private var tour: Tour? = null

    init {
        orientation = VERTICAL
        setOnClickListener { tour?.let { TourDetailsActivity.show(it.id, context) } }
    }

    fun setTour(tour: Tour, location: GeoPoint?, left: Boolean, right: Boolean) {
        this.tour = tour
        val inner = dipToFullPixels(4)
        val outer = dipToFullPixels(8)
        // Edge cells get 8 dp on their outer side and 4 dp everywhere else; in a single-column
        // grid both sides get 8 dp.
        setPadding(if (left) outer else inner, inner, if (right) outer else inner, inner)
        binding.image.setImage(tour.image.quadraticMiddle, tour.id, true)
        binding.title.text = tour.title
        binding.city.text = tour.city
        binding.info.text = tour.infoText(resources)
        binding.price.text = tour.priceText(context)
        // The price is hidden when priceText is empty, which happens when there is no price or the
        // tour is already paid.
        binding.price.isVisible = binding.price.text.isNotEmpty()
        binding.distance.isVisible = location != null
        binding.distance.text = location?.let { Tour.readableLength(it.distanceInMetersTo(tour.location)) } ?: ""
    }

    override fun viewGroup(): ViewGroup = this
}

/*
 * Builds the row view for tour lists, plus shared text helpers for distance, station and like
 * counts, and price. Each row observes the reference location, so its distance redraws when the
 * location changes, while setTour swaps the tour shown. Tapping a row opens the tour's details.
 */
package com.selvivan.tour.ui.lists

import android.content.Context
import android.content.res.Resources
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import com.selvivan.R
import com.selvivan.common.HtmlParser
import com.selvivan.common.PreferencesStore
import com.selvivan.common.ui.BaseViewGroup
import com.selvivan.databinding.TourListItemBinding
import com.selvivan.geodata.GeoPoint
import com.selvivan.tour.Tour
import com.selvivan.tour.ui.details.TourDetailsActivity

class TourListItemView(context: Context, lifecycleOwner: LifecycleOwner, private val referenceLocation: LiveData<ReferenceLocation?>) :
        RelativeLayout(context), BaseViewGroup {
    val binding = TourListItemBinding.inflate(inflater, this)
    private var tour: Tour? = null

    init {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        resources.getDimensionPixelSize(R.dimen.lists_item_padding).let { setPadding(it, it, it, it) }
        // The observation lasts as long as the lifecycle owner, not the row, and redraws only the
        // distance.
        referenceLocation.observe(lifecycleOwner) { showDistance() }
        setOnClickListener { tour?.let { TourDetailsActivity.show(it.id, context) } }
    }

    fun setTour(tour: Tour, matches: List<String> = emptyList(), showMatches: Boolean = false) {
        this.tour = tour
        binding.image.setImage(tour.image.quadraticMiddle, tour.id, true)
        binding.title.text = tour.title
        binding.city.text = tour.city
        binding.info.text = tour.infoText(resources)
        binding.price.text = tour.priceText(context)
        binding.price.isVisible = binding.price.text.isNotEmpty()
        // Matches are joined with an ellipsis and parsed as HTML; they are shown only when
        // showMatches is set and the list is non-empty.
        binding.matches.text = HtmlParser.parse(matches.joinToString(" … "))
        binding.matches.isVisible = showMatches && matches.isNotEmpty()
        showDistance()
    }

    private fun showDistance() = binding.distance.showDistance(referenceLocation.value, tour?.location)

    override fun viewGroup(): ViewGroup = this
}

/** The distance from the reference location to the position; hidden when either is missing. */
internal fun TextView.showDistance(location: ReferenceLocation?, position: GeoPoint?) {
    isVisible = location != null && position != null
    // Text is set only when both values are present; a hidden view keeps its old text.
    if (location != null && position != null)
        text = location.distanceText(position, false, resources)
}

internal fun Tour.infoText(resources: Resources): String =
        resources.getQuantityString(R.plurals.lists_stations, numberOfPoints, numberOfPoints) + " · " +
                resources.getQuantityString(R.plurals.lists_likes, numberOfLikes, numberOfLikes)

internal fun Tour.priceText(context: Context): String =
        fullPrice?.takeUnless { paidByUser || PreferencesStore.getInstance(context).paidTours.isPaid(id) }?.format(true) ?: ""

/*
 * Shows one tour's details screen: title, image, description, price button, comments and a
 * clickable list of its stations. onCreate wires the views to TourDetailsViewModel and starts
 * loading the tour id from the intent only when the view model holds no tour yet. Each tour
 * emission, combined with the paid-tours preference, redraws the whole screen through showTour.
 * The map, download, auto play and price buttons act only once a tour has loaded; start the screen
 * through show so the required id extra is present.
 */
package com.selvivan.tour.ui.details

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.view.isVisible
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.selvivan.R
import com.selvivan.autoplay.AutoPlayService
import com.selvivan.comment.ui.CommentsOverviewViewModel
import com.selvivan.common.HtmlParser
import com.selvivan.common.ui.BaseActivity
import com.selvivan.common.ui.bindToFullScreenSpinner
import com.selvivan.databinding.TourDetailsActivityBinding
import com.selvivan.download.ui.TourDownloadActivity
import com.selvivan.map.ui.MapActivity
import com.selvivan.purchase.ui.PurchaseActivity
import com.selvivan.tour.TourId
import com.selvivan.tour.TourWithPoints

class TourDetailsActivity : BaseActivity() {

    private val model: TourDetailsViewModel by viewModels()
    private lateinit var binding: TourDetailsActivityBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = setContentViewFromBinding(TourDetailsActivityBinding::inflate)

        model.primaryLoadingInfo.bindToFullScreenSpinner(this)
        // Shown again when the tour gets paid, so the price button goes away.
        model.tourWithPoints.switchMap { tour ->
            preferences.paidToursLiveData.map { tour to (tour.tour.paidByUser || it.isPaid(tour.id)) }
        }.observe(this) { (tour, paid) -> showTour(tour, paid) }
        binding.comments.setViewModel(CommentsOverviewViewModel(apiAccess, model.tour), this)

        binding.map.setOnClickListener { showMap() }
        binding.download.setOnClickListener { model.tourWithPoints.value?.let { TourDownloadActivity.show(this, it.id) } }
        binding.autoPlay.setOnClickListener {
            // Auto play starts only after the location permission step, and only once a tour has
            // loaded.
            model.tourWithPoints.value?.let { tour ->
                locationUtil.withPermission(null) { AutoPlayService.startAutoPlay(tour.id, this) }
            }
        }
        binding.price.setOnClickListener {
            model.tour.value?.let { PurchaseActivity.show(this, it.id, it.language) }
        }

        // After a configuration change the view model still holds the tour.
        if (model.tourWithPoints.value == null) {
            // The id extra is required; an intent without it throws here.
            model.load(TourId(intentParameters.getString(TOUR_ID_PARAM)!!), false)
        }
    }

    private fun showTour(tourWithPoints: TourWithPoints, paid: Boolean) {
        val tour = tourWithPoints.tour
        actionBarTitle = tour.title
        binding.title.text = tour.title
        binding.image.setImage(tour.image.big ?: tour.image.quadraticMiddle, tour.id, true)
        binding.city.text = tour.city
        binding.author.text = msg(R.string.details_by_author, tour.authorUsername)
        binding.description.text = HtmlParser.parse(tour.description)
        val price = tour.fullPrice
        // Hidden when the tour has no price or is already paid; without a price the text below is
        // set to empty.
        binding.price.isVisible = price != null && !paid
        binding.price.text = price?.let { msg(R.string.common_buy_for) + " " + it.format(true) } ?: ""

        // Cleared first because showTour runs again on every emission, which would otherwise
        // append a second set of station rows.
        binding.stations.removeAllViews()
        // 8 dp converted to pixels; at density 2.0 this is 16 px above and below each row.
        val padding = (8 * resources.displayMetrics.density).toInt()
        for (point in tourWithPoints.points) {
            binding.stations.addView(TextView(this).apply {
                // positionInTour counts from zero, so the first station reads as "1. title".
                text = "${point.positionInTour + 1}. ${point.title}"
                setPadding(0, padding, 0, padding)
                setOnClickListener { TourPointDetailsActivity.show(this@TourDetailsActivity, tour.id, point.id) }
            })
        }
    }

    override fun shouldShowMapButton() = true

    override fun showMap() {
        val tour = model.tour.value
        // Before a tour has loaded, the base class's map is shown instead.
        if (tour != null) MapActivity.showFullTour(this, tour, null) else super.showMap()
    }

    companion object {
        private const val TOUR_ID_PARAM = "tourId"

        fun show(tourId: TourId, context: Context) {
            context.startActivity(Intent(context, TourDetailsActivity::class.java).putExtra(TOUR_ID_PARAM, tourId.value))
        }
    }
}

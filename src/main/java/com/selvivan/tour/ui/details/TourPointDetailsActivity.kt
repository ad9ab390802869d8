/*
 * Shows one station of a tour: header, description, main photo with a strip of extra images,
 * comments and the small tour panel. TourPointDetailsViewModel holds the tour and the selected
 * station. SingleTourPointDetailsViewModel, linked to it in onCreate, supplies the point, images
 * and comments for the current position. The selection reaches the point model through the
 * selectedTourPoint observer. Loading starts from the intent extras on creation or on a new
 * intent, or from showDetailsForStation. Other screens open it through show or
 * createIntentForMapOrDetails.
 */
package com.selvivan.tour.ui.details

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.map
import com.selvivan.common.HtmlParser
import com.selvivan.common.ui.BaseActivity
import com.selvivan.common.ui.PhotoViewActivity
import com.selvivan.common.ui.bindToFullScreenSpinner
import com.selvivan.databinding.TourPointDetailsActivityBinding
import com.selvivan.databinding.TourPointExtraImageBinding
import com.selvivan.map.ui.MapActivity
import com.selvivan.tour.FullTourPoint
import com.selvivan.tour.PointWithTour
import com.selvivan.tour.StationFinishedAction
import com.selvivan.tour.TourId
import com.selvivan.tour.TourPointId
import com.selvivan.tour.TourWithPoints

class TourPointDetailsActivity : BaseActivity() {

    private val model: TourPointDetailsViewModel by viewModels()
    private val pointModel: SingleTourPointDetailsViewModel by viewModels()
    private lateinit var binding: TourPointDetailsActivityBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = setContentViewFromBinding(TourPointDetailsActivityBinding::inflate)

        pointModel.tourModel.value = model
        model.primaryLoadingInfo.bindToFullScreenSpinner(this)
        model.selectedTourPoint.observe(this) { point ->
            if (point != null && point.positionInTour != pointModel.positionInTour.value) {
                // The index is reset before the position changes, so the new station starts at its
                // first image.
                pointModel.currentBigImagePosition.value = 0
                pointModel.positionInTour.value = point.positionInTour
            }
        }

        binding.tourSmallInfo.init(model.tourSmallInfoViewModel, false, this)
        // The identity map only widens the element type to nullable, as init expects.
        binding.tourpointHeader.init(pointModel.pointWithTour.map<PointWithTour, PointWithTour?> { it }, this)
        pointModel.pointWithTour.observe(this) {
            actionBarTitle = it.point.title
            headerView?.subtitle = it.tour.title
            binding.description.text = HtmlParser.parse(it.point.description)
        }
        pointModel.imageData.observe(this) { showImages(it) }
        binding.photo.setOnClickListener {
            pointModel.imageData.value?.let {
                // Opens the current big image full screen, falling back to the middle-sized square
                // image when there is no big one.
                PhotoViewActivity.showImage(it.bigImage.images.big ?: it.bigImage.images.quadraticMiddle, pointModel.pointWithTour.value?.tourId, this)
            }
        }
        binding.comments.setViewModel(pointModel.commentsOverviewModel, this)

        // After a configuration change the view models still hold the tour and the selection.
        if (model.tourWithPoints.value == null) loadFromIntentParameters()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces what getIntent returns from now on; without it the activity keeps its
        // first intent.
        setIntent(intent)
        loadFromIntentParameters()
    }

    private fun loadFromIntentParameters() {
        // The station id extra is required; the tour id is optional.
        val pointId = TourPointId(intentParameters.getString(TOUR_POINT_ID_PARAM)!!)
        val tourId = intentParameters.getString(TOUR_ID_PARAM)
        // Without a tour id the view model finds the tour through the station id; with one, the
        // station is selected first and then its tour is loaded.
        if (tourId == null) {
            model.loadTourByStationId(pointId, false)
        } else {
            model.selectTourPoint(pointId)
            model.load(TourId(tourId), false)
        }
    }

    private fun showImages(data: SingleTourPointDetailsViewModel.TourPointImageData) {
        val tourId = pointModel.pointWithTour.value?.tourId
        binding.photo.setImage(data.bigImage.images.big ?: data.bigImage.images.quadraticMiddle, tourId, false)
        binding.extraImages.removeAllViews()
        // The strip is rebuilt on every emission, and each thumbnail switches the big image to its
        // own index.
        data.allImages.forEachIndexed { index, extra ->
            val image = TourPointExtraImageBinding.inflate(layoutInflater, binding.extraImages, false).root
            image.setImage(extra.images.thumbnail ?: extra.images.quadraticMiddle, tourId, true)
            image.setOnClickListener { pointModel.currentBigImagePosition.value = index }
            binding.extraImages.addView(image)
        }
    }

    override fun showDetailsForStation(pointWithTour: PointWithTour) {
        model.selectTourPoint(pointWithTour.id)
        // The tour is reloaded only when the station belongs to a different tour than the one
        // already held.
        if (model.tourWithPoints.value?.id != pointWithTour.tourId) model.load(pointWithTour.tourId, false)
    }

    override fun shouldShowMapButton() = true

    override fun currentlyDisplayedTourPoint() = model.getPointWithTour()

    companion object {
        private const val TOUR_ID_PARAM = "tourId"
        private const val TOUR_POINT_ID_PARAM = "tourPointId"

        /** Without a tour id the tour is looked up by the station id. */
        fun show(context: Context, tourId: TourId?, pointId: TourPointId) {
            context.startActivity(createIntent(context, tourId, pointId))
        }

        private fun createIntent(context: Context, tourId: TourId?, pointId: TourPointId) =
            Intent(context, TourPointDetailsActivity::class.java).apply {
                tourId?.let { putExtra(TOUR_ID_PARAM, it.value) }
                putExtra(TOUR_POINT_ID_PARAM, pointId.value)
                // A running details screen takes the new station through onNewIntent.
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }

        // Tours whose stationFinishedAction is SHOW_NEXT_STATION_ON_MAP open the map at the point;
        // all others open this screen with both ids.
        fun createIntentForMapOrDetails(context: Context, tourWithPoints: TourWithPoints, point: FullTourPoint): Intent =
            if (tourWithPoints.tour.stationFinishedAction == StationFinishedAction.SHOW_NEXT_STATION_ON_MAP)
                MapActivity.createIntentForTourPoint(context, point, tourWithPoints)
            else
                createIntent(context, tourWithPoints.id, point.id)
    }
}

/*
 * Derives the current tour point and its image gallery from three inputs: the tour model, the
 * position in the tour and the selected big-image index. The chained switchMap and map calls emit
 * again whenever any of these inputs changes. The resulting point stream also feeds the comments
 * model.
 */
package com.selvivan.tour.ui.details

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.selvivan.comment.ui.CommentsOverviewViewModel
import com.selvivan.common.ui.BaseViewModel
import com.selvivan.tour.Extra
import com.selvivan.tour.PointWithTour

class SingleTourPointDetailsViewModel(app: Application) : BaseViewModel(app) {

    data class TourPointImageData(val bigImage: Extra, val allImages: List<Extra>)

    val tourModel: MutableLiveData<TourPointDetailsViewModel> = MutableLiveData()
    val positionInTour: MutableLiveData<Int> = MutableLiveData()

    /**
     * Nothing is emitted until tourModel and positionInTour are both set and the tour model's
     * tourWithPoints holds a value.
     */
    val pointWithTour: LiveData<PointWithTour> =
        tourModel.switchMap { tourPointModel ->
            tourPointModel.tourWithPoints.switchMap { tourWithPoints ->
                positionInTour.map { pos ->
                    // Falls back to the first point when the position is out of range
                    PointWithTour(
                        if (tourWithPoints.points.size <= pos) tourWithPoints.points.first() else tourWithPoints.points[pos],
                        tourWithPoints
                    )
                }
            }
        }
    /**
     * Index into the image list built below, where 0 is the point's own photo.
     */
    val currentBigImagePosition: MutableLiveData<Int> = MutableLiveData(0)
    val imageData: LiveData<TourPointImageData> =
        pointWithTour.switchMap { pt ->
            currentBigImagePosition.map { pos ->
                val allExtras = listOf(pt.point.photoAsExtra()) + pt.point.extras.withImages
                // For example, a photo plus two image extras gives three entries: pos 1 shows the
                // first extra, and pos 5 falls back to the photo.
                val bigImg = if (pos < allExtras.size) allExtras[pos] else allExtras.first()
                // allImages is empty when the photo is the only image; otherwise it holds every
                // image, the photo included.
                TourPointImageData(bigImg, if (allExtras.size == 1) emptyList() else allExtras)
            }
        }
    /**
     * Fed with the point part of pointWithTour, so its comments follow whichever point is current.
     */
    val commentsOverviewModel: CommentsOverviewViewModel =
        CommentsOverviewViewModel(
            apiAccess,
            pointWithTour.map { it.point }
        )

}

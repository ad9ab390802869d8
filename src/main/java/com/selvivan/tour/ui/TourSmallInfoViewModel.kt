package com.selvivan.tour.ui

import androidx.lifecycle.LiveData
import com.selvivan.tour.Tour

/**
 * What [TourSmallInfo] shows and the steps it offers. The map and the station details each
 * provide one.
 */
abstract class TourSmallInfoViewModel {
    abstract val tour: LiveData<out Tour?>
    abstract val positionInTour: LiveData<Int?>

    abstract fun closeCurrentTour()
    abstract fun selectPreviousStationInTour()
    abstract fun selectNextStationInTour()
}

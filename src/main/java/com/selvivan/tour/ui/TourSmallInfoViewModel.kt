/*
 * Contract for a compact tour panel: an observable tour and station position, plus commands to
 * close the tour or step between stations.
 */
package com.selvivan.tour.ui

import androidx.lifecycle.LiveData
import com.selvivan.tour.Tour

abstract class TourSmallInfoViewModel {
    abstract val tour: LiveData<out Tour?>
    abstract val positionInTour: LiveData<Int?>

    abstract fun closeCurrentTour()
    abstract fun selectPreviousStationInTour()
    abstract fun selectNextStationInTour()
}

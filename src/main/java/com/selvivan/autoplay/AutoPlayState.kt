/*
 * Abstracts finished-station tracking and the showLinearModeLeftNotification call for
 * AutoPlayUtil.
 */
package com.selvivan.autoplay

import com.selvivan.tour.TourId
import com.selvivan.tour.TourPointId

interface AutoPlayState {
    fun isFinished(tourId: TourId, pointId: TourPointId): Boolean
    fun setFinished(tourId: TourId, pointId: TourPointId)
    fun showLinearModeLeftNotification()
}

/*
 * The set of tour ids recorded as paid; a null id always counts as unpaid.
 */
package com.selvivan.purchase

import com.selvivan.tour.TourId

data class PaidTours(val tourIds: Set<TourId>) {

    fun isPaid(tourId: TourId?) = tourId != null && tourId in tourIds
}

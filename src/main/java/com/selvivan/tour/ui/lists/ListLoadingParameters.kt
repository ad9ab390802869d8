/*
 * Everything a list loader needs for one page: offset and size, optional location with radius and
 * sort order, a search filter, and the API access.
 */
package com.selvivan.tour.ui.lists

import com.selvivan.geodata.GeoPoint
import com.selvivan.http.GMApiAccess
import com.selvivan.tour.NearToursListRadius
import com.selvivan.tour.TourListSortOrder

data class ListLoadingParameters(
        val from: Int,
        val count: Int,
        val location: GeoPoint?,
        val maxDistance: NearToursListRadius,
        val sortOrder: TourListSortOrder,
        val filter: String?,
        val apiAccess: GMApiAccess
)

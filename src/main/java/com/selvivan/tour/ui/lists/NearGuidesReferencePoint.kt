/*
 * Supplies the wording for where near-list distances are measured from, with one pair of string
 * resources per kind of reference point.
 */
package com.selvivan.tour.ui.lists

import android.content.res.Resources
import com.selvivan.R

/**
 * Where the distances of a near list are measured from. A named place (locationAsString) replaces
 * the generic wording.
 */
enum class NearGuidesReferencePoint(private val fromWhereTextId: Int, private val headerTextId: Int) {
    DEVICE_LOCATION(R.string.lists_from_device_location, R.string.lists_near_device_location),
    MAP_CENTER(R.string.lists_from_map_center, R.string.lists_near_map_center);

    /**
     * For example, MAP_CENTER without a place yields lists_from_map_center; with a place, the
     * shared lists_from_place text gets the place filled in.
     */
    fun fromWhereText(locationAsString: String?, resources: Resources): String =
            if (locationAsString == null) resources.getString(fromWhereTextId)
            else resources.getString(R.string.lists_from_place, locationAsString)

    fun nearToursHeaderText(locationAsString: String?, resources: Resources): String =
            if (locationAsString == null) resources.getString(headerTextId)
            else resources.getString(R.string.lists_near_place, locationAsString)
}

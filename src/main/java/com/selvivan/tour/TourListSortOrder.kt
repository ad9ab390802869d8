/*
 * The sort orders for tour lists, each with the string resource of its label.
 */
package com.selvivan.tour

import com.selvivan.R

enum class TourListSortOrder(val messageKey: Int) {
    DISTANCE(R.string.sort_distance),
    POPULARITY(R.string.sort_popularity),
    NEWEST(R.string.sort_newest)
}

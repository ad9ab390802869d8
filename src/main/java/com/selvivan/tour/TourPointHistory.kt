/*
 * Recently used tour point ids, kept by IdHistory in the same preferences file as TourHistory but
 * under the key tourPoints.
 */
package com.selvivan.tour

import android.content.Context
import com.selvivan.common.HistoryEntry

object TourPointHistory {
    private val history = IdHistory("tourPoints", ::TourPointId)

    fun addPoint(id: TourPointId, context: Context) = history.add(id, context)

    fun entries(context: Context): List<HistoryEntry<TourPointId>> = history.entries(context)
}

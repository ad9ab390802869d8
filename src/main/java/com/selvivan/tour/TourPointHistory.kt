package com.selvivan.tour

import android.content.Context
import com.selvivan.common.HistoryEntry

/**
 * The stations viewed last, newest first.
 */
object TourPointHistory {
    private val history = IdHistory("tourPoints", ::TourPointId)

    fun addPoint(id: TourPointId, context: Context) = history.add(id, context)

    fun entries(context: Context): List<HistoryEntry<TourPointId>> = history.entries(context)
}

/*
 * Keeps recently used tour ids and their times in SharedPreferences. TourHistory only forwards to
 * an IdHistory under the key tours, and IdHistory does the reading, reordering and trimming.
 */
package com.selvivan.tour

import android.content.Context
import com.selvivan.common.DateUtil
import com.selvivan.common.HistoryEntry
import com.selvivan.common.Id
import com.selvivan.json.JsonBuilder
import com.selvivan.json.JsonField

object TourHistory {
    private val history = IdHistory("tours", ::TourId)

    fun addTour(id: TourId, context: Context) = history.add(id, context)

    fun entries(context: Context): List<HistoryEntry<TourId>> = history.entries(context)
}

/**
 * A list of ids with the time they were added, stored as JSON in SharedPreferences under key:
 * newest first, each id once, at most MAX_ENTRIES.
 */
internal class IdHistory<T : Id>(private val key: String, private val idCreator: (String) -> T) {

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun add(id: T, context: Context) {
        // The id moves to the front with the current time, and any older entry for it is dropped,
        // so history B, A plus A gives A, B. Once 50 entries are held, the oldest falls off.
        val entries = (listOf(HistoryEntry(id, DateUtil.now())) + entries(context).filter { it.id != id })
            .take(MAX_ENTRIES)
        val json = JsonBuilder().f(ENTRIES, entries).toCompactJsonString()
        prefs(context).edit().putString(key, json).apply()
    }

    /**
     * A missing key gives an empty list. Each entry is rebuilt through idCreator, so the list
     * holds the right id type.
     */
    fun entries(context: Context): List<HistoryEntry<T>> =
        prefs(context).getString(key, null)?.let { text ->
            JsonField.parse(text).field(ENTRIES).toList().map { HistoryEntry(it, idCreator) }
        } ?: emptyList()

    companion object {
        private const val PREFS_NAME = "history"
        private const val ENTRIES = "entries"
        private const val MAX_ENTRIES = 50
    }
}

/*
 * Stored by name in tour JSON and read back with valueOf, so renaming a constant makes existing
 * cached tours unreadable.
 */
package com.selvivan.tour

enum class StationFinishedAction { DO_NOTHING, SHOW_NEXT_STATION_ON_MAP, SHOW_NEXT_STATION_DETAILS }

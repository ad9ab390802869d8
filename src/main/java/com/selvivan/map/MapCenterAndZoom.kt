/*
 * A camera position, given as center and zoom, as MapSettingsStore saves and restores it.
 */
package com.selvivan.map

import com.selvivan.geodata.GeoPoint

data class MapCenterAndZoom(val center: GeoPoint, val zoom: Double)

/*
 * A snapshot of the visible map: the camera center, the zoom, and the lat/lng bounds the camera
 * shows, converted from Mapbox types.
 */
package com.selvivan.map

import com.mapbox.geojson.Point
import com.mapbox.maps.CameraState
import com.mapbox.maps.CoordinateBounds
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.toCameraOptions
import com.selvivan.geodata.GeoPoint
import com.selvivan.geodata.GeoRect

data class MapViewPortInfo(val center: GeoPoint, val zoom: Double, val bounds: GeoRect) {

    constructor(map: MapboxMap) : this(map.cameraState, map)

    /**
     * The camera state is read once, so center, zoom and bounds all come from the same state.
     */
    private constructor(camera: CameraState, map: MapboxMap) : this(
        camera.center.toGeoPoint(), camera.zoom, map.coordinateBoundsForCamera(camera.toCameraOptions()).toGeoRect()
    )
}

/**
 * Mapbox points give latitude() and longitude() separately; GeoPoint takes them in lat, lng order.
 */
private fun Point.toGeoPoint() = GeoPoint(latitude(), longitude())

private fun CoordinateBounds.toGeoRect() = GeoRect(southwest.toGeoPoint(), northeast.toGeoPoint())

/*
 * Draws the current tour as one polyline each time model.tour changes, and removes the line and
 * its manager on destroy.
 */
package com.selvivan.map.ui

import android.content.res.Resources
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createPolylineAnnotationManager
import com.selvivan.R
import com.selvivan.tour.TourWithPoints

internal class CurrentTourLineManager(
    private val plugin: AnnotationPlugin,
    model: MapActivityViewModel,
    activity: MapActivity,
    resources: Resources
) : GMAnnotationManager {

    private val manager = plugin.createPolylineAnnotationManager()
    private val tour = model.tour
    private val observer = Observer<TourWithPoints?> { current ->
        manager.deleteAll()
        // Every earlier line has already been deleted. A null tour, a tour whose points are not
        // connected, or a tour with fewer than two points therefore leaves the map without a line.
        if (current != null && current.tour.pointsConnected && current.points.size > 1) {
            // Vertices run in positionInTour order, and each point is followed by its connection
            // path. P1 with path [a, b], then P2 with an empty path, gives P1, a, b, P2.
            manager.create(
                PolylineAnnotationOptions()
                    .withPoints(current.sortedPoints().flatMap { listOf(it.location) + it.connection.path }.map { it.toLatLng() })
                    .withLineColor(ResourcesCompat.getColor(resources, R.color.map_tour_line, null))
                    .withLineWidth(LINE_WIDTH)
            )
        }
    }

    init {
        tour.observe(activity, observer)
    }

    /**
     * The LiveData is detached first, so no late update draws into a manager that has already been
     * removed from the plugin.
     */
    override fun destroy() {
        tour.removeObserver(observer)
        plugin.removeAnnotationManager(manager)
    }

    private companion object {
        const val LINE_WIDTH = 4.0
    }
}

/*
 * Shows every point of the selected tour, with the selected point drawn as the larger current
 * marker. A tap makes that point current before calling onClick.
 */
package com.selvivan.map.ui

import androidx.lifecycle.map
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.selvivan.tour.FullTourPoint

/**
 * With no tour the list is empty and all markers are removed. With no selected point, no pair is
 * marked true.
 */
internal class CurrentTourSymbolManager(
    plugin: AnnotationPlugin,
    model: MapActivityViewModel,
    activity: MapActivity,
    onClick: () -> Unit
) : PointSymbolManager<Pair<FullTourPoint, Boolean>>(
    plugin,
    model.tourWithPoint.map { selection ->
        selection.tourWithPoints?.points.orEmpty().map { it to (it.id == selection.point?.id) }
    },
    activity,
    { (point, selected) -> (if (selected) MarkerImage.CURRENT_TOUR_POINT else MarkerImage.TOUR_POINT).options(point.location) },
    { (point, _) ->
        model.changeCurrentTourPoint(point.id)
        // The model already holds the new current point when onClick runs.
        onClick()
    }
)

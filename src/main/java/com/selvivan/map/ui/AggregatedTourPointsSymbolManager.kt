/*
 * Draws each aggregated tour point as the aggregated marker labelled with its numberOfPoints. A
 * tap passes that point's bounds to onClick. PointSymbolManager handles drawing, redrawing and
 * removal.
 */
package com.selvivan.map.ui

import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.selvivan.geodata.GeoRect
import com.selvivan.map.AggregatedTourPoint

internal class AggregatedTourPointsSymbolManager(
    plugin: AnnotationPlugin,
    model: MapActivityViewModel,
    activity: MapActivity,
    onClick: (GeoRect) -> Unit
) : PointSymbolManager<AggregatedTourPoint>(
    plugin,
    model.aggregatedTourPoints,
    activity,
    { MarkerImage.AGGREGATED_TOUR_POINTS.options(it.location).withTextField(it.numberOfPoints.toString()) },
    { onClick(it.bounds) }
)

/*
 * Marks single points of other tours with the small other-tour marker. A tap makes that point's
 * tour, and the point itself, current in the model.
 */
package com.selvivan.map.ui

import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.selvivan.tour.FullTourPoint

internal class OtherTourPointsSymbolManager(
    plugin: AnnotationPlugin,
    model: MapActivityViewModel,
    activity: MapActivity
) : PointSymbolManager<FullTourPoint>(
    plugin,
    model.singleTourPointsOtherTours,
    activity,
    { MarkerImage.OTHER_TOUR_POINT.options(it.location) },
    { model.changeCurrentTourAndPoint(it.tourId, it.id) }
)

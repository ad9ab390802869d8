/*
 * Holds the point that list distances are measured from and how that point is described, and turns
 * a distance into styled text. The wording of the "from where" and header phrases is left to the
 * reference point, which gets the optional location string.
 */
package com.selvivan.tour.ui.lists

import android.content.res.Resources
import android.text.Spanned
import com.selvivan.common.HtmlParser
import com.selvivan.geodata.GeoPoint
import com.selvivan.geodata.GeoRect
import com.selvivan.tour.Tour

data class ReferenceLocation(
        val center: GeoPoint,
        val referencePoint: NearGuidesReferencePoint,
        val locationAsString: String? = null,
        val bounds: GeoRect? = null
) {
    fun distanceText(itemPosition: GeoPoint, bigTextForDistance: Boolean, resources: Resources): Spanned {
        val distanceInMeters = itemPosition.distanceInMetersTo(center)
        // The distance is bold, and it is also wrapped in big tags only when bigTextForDistance is
        // set; the fromWhere phrase follows without styling.
        val textWithHtml = "<b>${if (bigTextForDistance) "<big>" else ""}${Tour.readableLength(distanceInMeters)}${if (bigTextForDistance) "</big>" else ""}</b> ${fromWhere(resources)}"
        return HtmlParser.parse(textWithHtml)
    }

    fun fromWhere(resources: Resources): String =
            referencePoint.fromWhereText(locationAsString, resources)

    fun nearToursHeaderText(resources: Resources): String =
            referencePoint.nearToursHeaderText(locationAsString, resources)
}

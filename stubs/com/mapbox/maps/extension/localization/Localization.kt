// Plain stand-in for the Mapbox Maps SDK v10 localization extension (com.mapbox.maps:android, not served by Maven
// Central). Nothing is rendered; the style records the label locale.
package com.mapbox.maps.extension.localization

import com.mapbox.maps.Style
import java.util.Locale

fun Style.localizeLabels(locale: Locale) {
    labelLocale = locale
}

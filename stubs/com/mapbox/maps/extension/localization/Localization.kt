// Stand-in for the Mapbox Maps SDK v10 localization extension (not on Maven Central): a style that draws nothing
// has no labels to localize.
package com.mapbox.maps.extension.localization

import com.mapbox.maps.Style
import java.util.Locale

/**
 * Leaves the style as it is, unlike the SDK, which switches label text to the locale's language.
 */
fun Style.localizeLabels(locale: Locale) {
}

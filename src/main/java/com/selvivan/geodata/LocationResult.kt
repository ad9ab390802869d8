package com.selvivan.geodata

import android.location.Location

/**
 * The answer of a location request; location is null without permission or fix.
 */
data class LocationResult(val location: Location?)

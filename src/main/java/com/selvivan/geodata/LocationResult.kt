/*
 * Outcome of a location request; location is null when none could be obtained.
 */
package com.selvivan.geodata

import android.location.Location

data class LocationResult(val location: Location?)

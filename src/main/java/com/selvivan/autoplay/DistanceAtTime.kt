/*
 * Holds a distance in metres and a time in milliseconds, compared by value.
 */
package com.selvivan.autoplay

data class DistanceAtTime(val distanceInMeters: Double, val timeInMillis: Long)

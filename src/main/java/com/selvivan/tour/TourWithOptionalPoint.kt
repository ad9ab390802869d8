/*
 * Pairs a tour with its points and a point, either of which may be absent.
 */
package com.selvivan.tour

data class TourWithOptionalPoint(val tourWithPoints: TourWithPoints?, val point: FullTourPoint?)

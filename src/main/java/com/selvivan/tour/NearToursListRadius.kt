/*
 * The radius choices for the near tours list, each with its distance in kilometers.
 */
package com.selvivan.tour

enum class NearToursListRadius(val kilometers: Int) { KM_5(5), KM_20(20), KM_50(50), KM_200(200) }

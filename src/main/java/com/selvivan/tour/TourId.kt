/*
 * Wraps a tour id; toString returns the bare value, so string templates print it without the
 * wrapper.
 */
package com.selvivan.tour

import com.selvivan.common.Id

data class TourId(override val value: String) : Id {
    override fun toString() = value
}

/*
 * Wraps an extra's id; toString returns the bare value so it can go straight into strings.
 */
package com.selvivan.tour

import com.selvivan.common.Id

data class ExtraId(override val value: String) : Id {
    override fun toString() = value
}

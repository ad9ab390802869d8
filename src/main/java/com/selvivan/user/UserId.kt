/*
 * Wraps a user id string, and toString gives the bare value instead of the data-class form.
 */
package com.selvivan.user

import com.selvivan.common.Id

data class UserId(override val value: String) : Id {
    override fun toString() = value
}

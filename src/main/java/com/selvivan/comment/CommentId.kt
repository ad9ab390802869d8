/*
 * Typed comment id whose toString returns the bare value.
 */
package com.selvivan.comment

import com.selvivan.common.Id

data class CommentId(override val value: String) : Id {
    override fun toString() = value
}

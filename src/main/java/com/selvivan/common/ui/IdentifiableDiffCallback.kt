/*
 * DiffUtil callback for list items that carry an id: same id means same item, and equals decides
 * whether it must be redrawn.
 */
package com.selvivan.common.ui

import android.annotation.SuppressLint
import androidx.recyclerview.widget.DiffUtil
import com.selvivan.common.Identifiable

class IdentifiableDiffCallback<T : Identifiable<*>> : DiffUtil.ItemCallback<T>() {
    override fun areItemsTheSame(oldItem: T, newItem: T) = oldItem.id == newItem.id

    /**
     * Depends on T's equals; for data classes that compares all constructor properties.
     */
    @SuppressLint("DiffUtilEquals")
    override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem == newItem
}

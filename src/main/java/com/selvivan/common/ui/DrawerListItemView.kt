/*
 * One horizontal row of the navigation drawer showing an entry's title and optional icon. setItem
 * reads the entry and the drawer state from the owning fragment each time it is bound.
 */
package com.selvivan.common.ui

import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.selvivan.databinding.DrawerListItemBinding

class DrawerListItemView(private val fragment: NavigationDrawerFragment) : LinearLayout(fragment.requireContext()) {

    private val binding = DrawerListItemBinding.inflate(LayoutInflater.from(context), this)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun setItem(position: Int) {
        // The cast assumes the position holds a DrawerItem; other entry kinds there would throw.
        val item = fragment.drawerItems[position] as NavigationDrawerFragment.DrawerEntry.DrawerItem
        // The title depends on the fragment's current drawer state, so rebinding a row picks up
        // state changes.
        binding.title.text = item.title(fragment.drawerState)
        // Entries without an icon clear any image left over from an earlier binding.
        binding.icon.setImageDrawable(item.icon?.let { ContextCompat.getDrawable(context, it) })
    }
}

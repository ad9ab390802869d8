/*
 * Pager adapter with two pages: position 0 creates the tour list, and every other position creates
 * the station list.
 */
package com.selvivan.tour.ui.lists

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class TourAndStationListsAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
    override fun getItemCount() = 2

    override fun createFragment(position: Int): Fragment =
            if (position == 0) TourListFragment() else TourPointListFragment()
}

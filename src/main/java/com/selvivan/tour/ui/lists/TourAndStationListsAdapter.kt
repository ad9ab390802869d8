package com.selvivan.tour.ui.lists

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * Page 0 lists the tours, page 1 the stations, both of the activity's list type.
 */
class TourAndStationListsAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
    override fun getItemCount() = 2

    override fun createFragment(position: Int): Fragment =
            if (position == 0) TourListFragment() else TourPointListFragment()
}

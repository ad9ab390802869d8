/*
 * Shows the tour list and the station list as two tabs of a pager, setting the pager adapter and
 * the tab titles once the activity is created.
 */
package com.selvivan.tour.ui.lists

import android.os.Bundle
import com.google.android.material.tabs.TabLayoutMediator
import com.selvivan.R
import com.selvivan.common.ui.BaseFragmentWithLocationProvider
import com.selvivan.databinding.TourAndStationListsBinding

class TourAndStationListsFragment : BaseFragmentWithLocationProvider<TourAndStationListsBinding>(TourAndStationListsBinding::inflate) {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        binding.pager.apply {
            adapter = TourAndStationListsAdapter(this@TourAndStationListsFragment)
            // Position 0 is titled with the guides string; any other position gets the stations
            // string.
            TabLayoutMediator(binding.tabLayout, this) { tab, position ->
                tab.text = msg(if (position == 0) R.string.history_guides
                else R.string.history_stations)
            }.attach()
        }
    }
}

/*
 * Shows the home list of tours: tours near the device when a location is known, otherwise the most
 * popular ones. A load starts when the view is created with an empty list, and on each
 * swipe-to-refresh. In both cases it requests a location, stores it in the activity-scoped view
 * model, and then calls reload().
 */
package com.selvivan.tour.ui.lists

import android.app.Application
import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.selvivan.R
import com.selvivan.common.ui.BaseListLoadingViewModel
import com.selvivan.geodata.GeoPoint
import com.selvivan.tour.Tour

class MainActivityTourListFragment : TourImageListFragment<MainActivityTourListFragment.MainActivityListViewModel>() {
	class MainActivityListViewModel(app: Application): BaseListLoadingViewModel<Tour>(app) {
		override val pageSize = TourImageListFragment.BATCH_SIZE
		val currentLocation = MutableLiveData<GeoPoint?>()
		/**
		 * switchMap re-observes currentLocation whenever paid tours change, so every emission is a
		 * (location, paidTours) pair.
		 */
		override val listDataDependencies = preferences.paidToursLiveData.switchMap { paidTours ->
			currentLocation.map { location ->
				location to paidTours
			}
		}

		/**
		 * The location is read at call time, so every page of one reload uses the location stored
		 * just before reload().
		 */
		override suspend fun loadPage(from: Int) =
			currentLocation.value.let { location ->
				if (location == null)
					// A null location means none was obtained, so paging falls back to the popular
					// list, for example from=0, then from=pageSize.
					apiAccess.loadMostPopularTours(from, pageSize)
				else
					apiAccess.getToursNear(location, from, pageSize)
			}
	}

	override val model: MainActivityListViewModel by activityViewModels()

	override val generalErrorMessage = R.string.home_no_connection_only_downloaded_guides

	override fun setTourInListItem(listItem: TourImageListItem, tour: Tour, left: Boolean, right: Boolean) {
		listItem.setTour(tour, model.currentLocation.value, left, right)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		binding.swipeRefresh.setOnRefreshListener { reloadWithNewLocation() }
		// The model is activity-scoped, so coming back to this fragment keeps the loaded list
		// instead of asking for a location again.
		if (model.getFullList().isEmpty())
			requestLocationAndLoad()
	}

	private fun requestLocationAndLoad() {
		// Shows the loading state while the location request is still pending, before any page
		// request starts.
		model.loading.value = true
		locationUtil.requestLocation(3600, null) { result ->
			model.currentLocation.value = result.location?.let { GeoPoint(it) }
			model.reload()
		}
	}

	private fun reloadWithNewLocation() {
		requestLocationAndLoad()
	}
}

/*
 * Lists the tours of the user shown by the hosting activity. Both the list model and the
 * UserDetailsViewModel are activity-scoped, and onViewCreated hands the details model to the list
 * model. The list model then pairs the paid-tours preference with the current user id as its data
 * dependencies. Each page is loaded with that id. Swipe-to-refresh reloads both the list and the
 * user details.
 */
package com.selvivan.user.ui

import android.app.Application
import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.selvivan.R
import com.selvivan.common.ui.BaseListLoadingViewModel
import com.selvivan.purchase.PaidTours
import com.selvivan.tour.Tour
import com.selvivan.tour.ui.lists.TourImageListFragment
import com.selvivan.user.UserId

/**
 * A specialization of [TourImageListFragment] for displaying the tours of one user.
 */
class UserTourListFragment : TourImageListFragment<UserTourListFragment.UserTourListViewModel>() {
    private val activityModel: UserDetailsViewModel by activityViewModels()
    override val model: UserTourListViewModel by activityViewModels()
    override val generalErrorMessage = R.string.userdetails_tours_could_not_be_loaded

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be set before the dependencies can emit: userDetailsModel starts empty, so no pair
        // exists until then.
        model.userDetailsModel.value = activityModel

        binding.swipeRefresh.setOnRefreshListener {
            model.reload()
            activityModel.reload()
        }

        // The activity-scoped model keeps its list across a configuration change, so only load
        // while it has none.
        if (model.getFullList().isEmpty()) {
            model.reload()
        }
    }
    class UserTourListViewModel(app: Application) : BaseListLoadingViewModel<Tour>(app) {
        var userDetailsModel: MutableLiveData<UserDetailsViewModel> = MutableLiveData()
        /**
         * Re-emits when the paid tours, the details model or its user change; each switchMap drops
         * the previous inner source for the newest one.
         */
        override val listDataDependencies = preferences.paidToursLiveData.switchMap { paidTours ->
            userDetailsModel.switchMap { userDetailsViewModel ->
                userDetailsViewModel.user.map {user -> Pair(paidTours, user.id)
                }
            }
        }
        override val pageSize = TourImageListFragment.BATCH_SIZE

        /**
         * Reads the user id at call time; if the details model or its user is not yet set, null is
         * passed on.
         */
        override suspend fun loadPage(from: Int) = apiAccess.loadMostPopularTours(from, pageSize, userDetailsModel.value?.user?.value?.id,
        )
    }

}

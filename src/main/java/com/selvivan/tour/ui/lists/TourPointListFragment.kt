/*
 * Shows a paged list of tour points whose settings come from the activity-scoped
 * TourListViewModel. extractParameters passes that shared model to the fragment's own
 * activity-scoped ListLoadingModel. The loading model exposes the shared settings as its data
 * dependencies and builds each page request from the current settings. extractParameters must run
 * before any page loads, because loadPage reads tourListModel.value with !! and throws if it is
 * unset.
 */
package com.selvivan.tour.ui.lists

import android.app.Application
import android.os.Bundle

import androidx.fragment.app.activityViewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap

import com.selvivan.common.ui.BaseListLoadingViewModel
import com.selvivan.common.ui.BasePagedListFragment
import com.selvivan.http.ApiCallResult
import com.selvivan.http.ApiCallSuccess
import com.selvivan.tour.FullTourPoint

class TourPointListFragment : BasePagedListFragment<FullTourPoint, TourPointListItemView>() {
    private val tourListModel by activityViewModels<TourListViewModel>()
    override val model: ListLoadingModel by activityViewModels()

    /**
     * Each item view observes only the reference location from the settings, so it can follow
     * location changes without being rebuilt.
     */
    override fun createItemView() = TourPointListItemView(
            baseContext(),
            viewLifecycleOwner,
            tourListModel.settings.map { it.referenceLocation },
    )

    /**
     * The neighbouring items go to the view with the current one; either can be null.
     */
    override fun setItemInView(view: TourPointListItemView, item: FullTourPoint, itemBefore: FullTourPoint?, itemAfter: FullTourPoint?) {
        view.setTourPoints(item, itemBefore, itemAfter)
    }

    override fun extractParameters(bundle: Bundle?) {
        model.tourListModel.value = tourListModel
    }

    /**
     * The empty-state text follows the settings, so a change of list type also changes the
     * message.
     */
    override fun emptyMessageText() = tourListModel.settings.map { msg(it.listType.emptyMessageTextId) }

    class ListLoadingModel(app: Application) : BaseListLoadingViewModel<FullTourPoint>(app) {
        override val pageSize = BasePagedListFragment.PAGE_SIZE
        val tourListModel = MutableLiveData<TourListViewModel>()
        /**
         * switchMap emits nothing until tourListModel is set, and follows the settings of
         * whichever TourListViewModel it holds last.
         */
        override val listDataDependencies = tourListModel.switchMap { it.settings }

        override suspend fun loadPage(from: Int): ApiCallResult<List<FullTourPoint>> {
            // Reads the current settings snapshot at load time, not a value cached from the
            // dependencies.
            val currentSettings = tourListModel.value!!.current
            // A list type without a loader gives a successful empty page instead of an error.
            val loadTourPoints = currentSettings.listType.loadTourPoints
                    ?: return ApiCallSuccess(emptyList())
            return loadTourPoints(
                    ListLoadingParameters(
                            from = from,
                            count = pageSize,
                            location = currentSettings.referenceLocation?.center,
                            maxDistance = currentSettings.radius,
                            sortOrder = currentSettings.sortOrder,
                            filter = currentSettings.query,
                            apiAccess = apiAccess
                    )
            )
        }
    }
}

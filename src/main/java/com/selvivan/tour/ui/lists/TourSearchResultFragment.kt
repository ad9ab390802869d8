/*
 * Shows paged tour search results and keeps the total hit count reported by the search. As in the
 * tour point list, extractParameters hands the activity-scoped TourListViewModel to an
 * activity-scoped loading model, and loadPage depends on that having happened first. The loading
 * model's dependencies combine the list settings with the purchased tours. Each page is fetched by
 * the list type's search function, which is built from the current settings.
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
import com.selvivan.tour.TourSearchResult

class TourSearchResultFragment : BasePagedListFragment<TourSearchResult.Item, TourListItemView>() {
    private val tourListModel: TourListViewModel by activityViewModels()
    override val model: ListLoadingModel by activityViewModels()

    override fun createItemView() = TourListItemView(
            activity(),
            viewLifecycleOwner,
            tourListModel.settings.map { it.referenceLocation }
    )

    override fun setItemInView(view: TourListItemView, item: TourSearchResult.Item, itemBefore: TourSearchResult.Item?, itemAfter: TourSearchResult.Item?) {
        // Each row shows only the item's tour and its matches. The neighbouring items are ignored.
        view.setTour(item.tour, item.matches, true)
    }

    override fun extractParameters(bundle: Bundle?) {
        model.tourListModel.value = tourListModel
    }

    override fun emptyMessageText() = tourListModel.settings.map { msg(it.listType.emptyMessageTextId) }

    class ListLoadingModel(app: Application) : BaseListLoadingViewModel<TourSearchResult.Item>(app) {
        override val pageSize = BasePagedListFragment.PAGE_SIZE
        val tourListModel = MutableLiveData<TourListViewModel>()
        /**
         * Total hit count from the latest page result, which can be more than the number of items
         * loaded so far. It is set to 0 when the list type has no search.
         */
        val totalHits = MutableLiveData<Long>()

        // Changes whenever the list settings or the purchased tours change
        override val listDataDependencies = tourListModel.switchMap { listModel ->
            listModel.settings.switchMap { settings ->
                preferences.paidToursLiveData.map { tours -> Pair(settings, tours) }
            }
        }

        override suspend fun loadPage(from: Int): ApiCallResult<List<TourSearchResult.Item>> {
            val currentSettings = tourListModel.value!!.current
            val searchForTours = currentSettings.listType.searchForTours
            // For a list type without a search, the hit count is reset to 0 so that an earlier
            // count does not stay visible beside an empty list.
            if (searchForTours == null) {
                totalHits.value = 0L
                return ApiCallSuccess(emptyList<TourSearchResult.Item>())
            }

            // The offset and page size come from the paging code. The rest comes from the
            // settings, and location is null when no reference location is set.
            val parameters = ListLoadingParameters(
                    from = from,
                    count = pageSize,
                    location = currentSettings.referenceLocation?.center,
                    maxDistance = currentSettings.radius,
                    sortOrder = currentSettings.sortOrder,
                    filter = currentSettings.query,
                    apiAccess = apiAccess
            )
            // The mapping lambda records the hit count of each page result, then passes on only
            // its items as the page.
            return searchForTours(parameters).map { result ->
                totalHits.value = result.totalHits
                result.items
            }
        }
    }
}

/*
 * Shows a paged list of tours whose settings come from a TourListViewModel shared across the
 * activity. extractParameters gives that model to the list view model, which needs it before any
 * page loads. Each page is loaded by the loader of the current list type, using the reference
 * centre, radius, sort order and query. The header shows only while a reference location is set,
 * and the empty-list message follows the list type.
 */
package com.selvivan.tour.ui.lists

import android.app.Application
import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import com.selvivan.common.ui.BaseListLoadingViewModel
import com.selvivan.common.ui.BasePagedListFragment
import com.selvivan.http.ApiCallResult
import com.selvivan.http.ApiCallSuccess
import com.selvivan.tour.Tour

class TourListFragment: BasePagedListFragment<Tour, TourListItemView>() {
    class ListLoadingModel(app: Application): BaseListLoadingViewModel<Tour>(app) {
        override val pageSize = BasePagedListFragment.PAGE_SIZE

        val tourListModel = MutableLiveData<TourListViewModel>()

        /**
         * Emits again when the tour list model is replaced, when its settings change, or when the
         * paid-tours preference changes.
         */
        override val listDataDependencies: LiveData<*> = tourListModel.switchMap { tourListModel ->
            tourListModel.settings.switchMap { settings ->
                preferences.paidToursLiveData.map { settings to it }
            }
        }

        override suspend fun loadPage(from: Int): ApiCallResult<List<Tour>> {
            // Fails with a null-pointer error unless extractParameters has set the tour list model
            // first.
            val tourListModel = tourListModel.value!!
            val settings = tourListModel.current //must call it only once in case it changes each "get" call
            // A list type with no loader gives an empty success, so no request is made.
            val loadTours = settings.listType.loadTours
                    ?: return ApiCallSuccess(listOf())
            // The centre is null when the settings have no reference location.
            return loadTours(ListLoadingParameters(from, pageSize, settings.referenceLocation?.center, settings.radius,
                    settings.sortOrder, settings.query, apiAccess))
        }
    }

    /**
     * Scoped to the activity, so every fragment of that activity shares this instance and its
     * settings.
     */
    private val tourListModel: TourListViewModel by activityViewModels()

    override val model: ListLoadingModel by activityViewModels()

    override fun createItemView(): TourListItemView = TourListItemView(activity(), viewLifecycleOwner,
            tourListModel.settings.map { it.referenceLocation })

    override fun createHeaderView(): View =
            NearToursHeaderView(baseContext(), tourListModel, viewLifecycleOwner).apply {
                // distinctUntilChanged lets the container's visibility change only when the
                // reference location really changes; it is hidden while the location is null.
                tourListModel.settings.map { it.referenceLocation }.distinctUntilChanged().observe(viewLifecycleOwner) {
                    this@TourListFragment.binding.headerContainer.visibility = if (it == null) View.GONE else View.VISIBLE
                }
            }

    override fun setItemInView(view: TourListItemView, item: Tour, itemBefore: Tour?, itemAfter: Tour?) =
            view.setTour(item)

    /**
     * The bundle is ignored; this only links the shared settings model to the list view model.
     */
    override fun extractParameters(bundle: Bundle?) {
        model.tourListModel.value = tourListModel
    }

    override fun emptyMessageText(): LiveData<String> = tourListModel.settings.map { msg(it.listType.emptyMessageTextId) }
}

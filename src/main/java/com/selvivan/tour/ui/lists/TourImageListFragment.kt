/*
 * Shows tours in a grid that loads page by page, for subclasses that supply the loading view model
 * and the error message. At view creation it sets up the recycler view, the grid layout manager
 * and its span lookup. It then hands all of them to BaseListLoadingViewModel.bindToUI, which links
 * the model to the list, the loading view and swipe refresh. List items fill in their tours
 * through setTourInListItem.
 */
package com.selvivan.tour.ui.lists

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.selvivan.common.ui.BaseFragmentWithLocationProvider
import com.selvivan.common.ui.BaseListLoadingViewModel
import com.selvivan.common.ui.IdentifiableDiffCallback
import com.selvivan.databinding.TourImageListFragmentBinding
import com.selvivan.tour.Tour

abstract class TourImageListFragment<out T : BaseListLoadingViewModel<Tour>> : BaseFragmentWithLocationProvider<TourImageListFragmentBinding>(TourImageListFragmentBinding::inflate) {
    companion object {
        const val HEADER_VIEW_TYPE = 1
        const val DEFAULT_VIEW_TYPE = 2

        const val BATCH_SIZE = 30
    }

    protected abstract val model: T
    protected abstract val generalErrorMessage: Int

    /**
     * Computed on first access, as 180 dp converted to pixels.
     */
    internal val columnWidth: Int by lazy { dipToPixels(180).toInt() }
    private val adapter = TourImageListAdapter(this, IdentifiableDiffCallback())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.run {
            recyclerview.setHasFixedSize(true)
            loadingView.showTextAtBottom()
            recyclerview.adapter = adapter
        }
        val gridLayoutManager = setUpLayoutManager()

        // No item animator, so items changed by a page load are not animated.
        binding.recyclerview.itemAnimator = null

        // The list starts with one null entry only on a fresh start; when state is being restored
        // this step is skipped.
        if (savedInstanceState == null) {
            adapter.submitList(listOf(null))
        }

        BaseListLoadingViewModel.bindToUI(model, viewLifecycleOwner,
                binding.recyclerview, adapter, gridLayoutManager, binding.loadingView, binding.swipeRefresh,
                TourImageListItemsBeforeNextPage(gridLayoutManager), { showGeneralError() }, { showToast(it) }, 1)
    }

    private fun setUpLayoutManager(): GridLayoutManager {
        val gridLayoutManager = TourImageListLayoutManager(this, activity)
        gridLayoutManager.spanSizeLookup = TourImageListSpanSizeLookup(gridLayoutManager)
        gridLayoutManager.isSmoothScrollbarEnabled = true
        binding.recyclerview.layoutManager = gridLayoutManager
        return gridLayoutManager
    }

    /**
     * The loading view is made visible again before it shows the error, in case it was hidden.
     */
    private fun showGeneralError() {
        binding.loadingView.visibility = View.VISIBLE
        binding.loadingView.showError(msg(generalErrorMessage))
    }

    /**
     * Open so that subclasses can pass a value other than null as the second argument to setTour.
     */
    internal open fun setTourInListItem(listItem: TourImageListItem, tour: Tour, left: Boolean,
                                         right: Boolean) =
            listItem.setTour(tour, null, left, right)

    interface HeaderSource {
        fun getTourImageListHeaderView(): View
    }
}

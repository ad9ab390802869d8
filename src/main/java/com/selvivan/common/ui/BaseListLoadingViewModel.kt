package com.selvivan.common.ui

import android.app.Application
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selvivan.common.Logging
import com.selvivan.http.ApiCallFailure
import com.selvivan.http.ApiCallResult
import com.selvivan.http.ApiCallSuccess

/**
 * Paged list loader. listData restarts from scratch when listDataDependencies or reloadRequestTime
 * changes, and appends a page each time loadFrom moves past 0.
 */
abstract class BaseListLoadingViewModel<T>(app: Application) : BaseViewModel(app) {

    companion object : Logging {
        // TODO we should check if the user has scrolled away from the bottom while the next page was loading
        // if he did scroll away, then after the page is loaded, the scroll should get restored into position
        fun <T> bindToUI(
            model: BaseListLoadingViewModel<T>,
            lifecycleOwner: LifecycleOwner,
            recyclerView: RecyclerView,
            adapter: ListAdapter<T, *>,
            layoutManager: LinearLayoutManager,
            loadingView: LoadingView,
            swipeRefresh: SwipeRefreshLayout,
            numListItemsBeforeLoadingNextPage: () -> Int,
            showInitialLoadingError: (String) -> Unit,
            showPagingError: (String) -> Unit,
            headerItems: Int = 0
        ) {
            model.loadingError.observe(lifecycleOwner) {
                if (it != null) {
                    // With nothing loaded yet the error replaces the list, otherwise it is
                    // reported without hiding the rows already shown.
                    if (model.getFullList().isEmpty()) {
                        showInitialLoadingError(it)
                    } else {
                        showPagingError(it)
                    }
                } else {
                    loadingView.removeError()
                }
            }

            model.listData.observe(lifecycleOwner) {
                // Prepends headerItems null rows so adapter positions line up with header rows;
                // the cast is unchecked because those rows are null.
                val fullList = List<T?>(headerItems) { null } + it
                @Suppress("UNCHECKED_CAST")
                adapter.submitList(fullList as List<T>) {
                    // if we load new data while the user has scrolled down then scroll back to the top
                    // to indicate to them that this was refreshed
                    // don't scroll back to top if the user is scrolling through a paged list
                    if (it.size <= model.pageSize) recyclerView.scrollToPosition(0)
                }
            }

            model.loading.observe(lifecycleOwner) {
                loadingView.visibility =
                        if (it) View.VISIBLE else View.GONE
                // once loading has finished stop refreshing
                if (!it) swipeRefresh.isRefreshing = false
            }

            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Skips while a request is running or after a short page, so repeated scroll
                    // events do not queue the same page.
                    if (model.allLoaded || model.loading.value == true) return
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    // request the next page once the user gets close enough to the end of the list
                    if (lastVisibleItem >= layoutManager.itemCount - numListItemsBeforeLoadingNextPage()) {
                        // The next page starts at the current item count, e.g. 30 loaded items
                        // request from 30. Repeating the same count is dropped by
                        // distinctUntilChanged, unless that page failed.
                        model.loadFrom.value = model.getFullList().size
                    }
                }
            })
        }
    }

    abstract val pageSize: Int

    val loadingError = MutableLiveData<String>()
    val loadFrom = MutableLiveData(0)
    internal val _fullList = MutableLiveData<List<T>>()
    internal val reloadRequestTime = MutableLiveData<Long>()
    var allLoaded = false
    internal var listNeedsReset = false
    val loading = MutableLiveData(false)

    val listData: LiveData<List<T>> by lazy {
        // switchMap detaches the previous source, so a dependency change or reload stops results
        // of an older request from reaching listData.
        listDataDependencies.distinctUntilChanged().switchMap {
            reloadRequestTime.distinctUntilChanged().switchMap {
                // Else a page count requested before the reload is dropped as unchanged.
                loadFrom.value = 0
                // Forces the next loadFrom evaluation to replace the list, whatever value loadFrom
                // still holds.
                listNeedsReset = true
                loadFrom.distinctUntilChanged().switchMap {
                    // A loadFrom of 0 without a pending reset means nothing new was requested.
                    if (listNeedsReset || loadFrom.value != 0) {
                        val replace = listNeedsReset
                        listNeedsReset = false
                        liveData<List<T>> {
                            val from = if (replace) 0 else (loadFrom.value ?: 0)
                            var error: String? = null

                            if (from == 0) {
                                // The spinner is shown only for a first or replacing load, not for
                                // later pages.
                                loading.postValue(true)
                            }

                            if (replace) {
                                // Clears the visible list before refreshing; skipped when nothing
                                // has ever been loaded.
                                if (_fullList.value != null) emit(emptyList()) // reset the list before doing the refresh
                            }

                            try {
                                val newSourceData = loadPage(from)

                                // A failure keeps the rows loaded so far instead of dropping them.
                                val newFullList = when (newSourceData) {
                                    is ApiCallSuccess -> (if (replace) emptyList() else (_fullList.value
                                        ?: emptyList())) + newSourceData.value
                                    is ApiCallFailure -> _fullList.value ?: emptyList()
                                }

                                if (newSourceData is ApiCallFailure) {
                                    error = newSourceData.errorAsString
                                    // Lets a later request of the same page through distinctUntilChanged.
                                    if (!replace) loadFrom.postValue(0)
                                } else {
                                    loadingError.postValue(null) // if we got a successful load, then reset the error message
                                }

                                // A page shorter than pageSize marks the end, e.g. 12 of 30 items
                                // means no further requests.
                                if (newSourceData is ApiCallSuccess) allLoaded = newSourceData.value.size < pageSize
                                // postValue applies later on the main thread, so getFullList can
                                // briefly lag behind the emitted list.
                                _fullList.postValue(newFullList)
                                emit(newFullList)
                            } finally {
                                // Runs even if loadPage throws or the coroutine is cancelled, so
                                // the spinner never stays on.
                                loading.postValue(false)
                                // Posted after it, so that hiding the loading view does not hide a first load's error.
                                if (error != null) loadingError.postValue(error)
                            }
                        }
                    } else {
                        // nothing new to load, reuse the list loaded so far
                        _fullList
                    }
                }
            }
        }
    }

    abstract val listDataDependencies: LiveData<*>

    /**
     * from is an item offset into the full list, not a page number.
     */
    abstract suspend fun loadPage(from: Int): ApiCallResult<List<T>>

    fun reload() {
        // Set synchronously so the spinner appears at once and the scroll listener holds off
        // paging.
        loading.value = true
        // A fresh timestamp passes distinctUntilChanged on every call; two calls in the same
        // millisecond count as one.
        reloadRequestTime.value = System.currentTimeMillis()
    }

    fun getFullList() = _fullList.value ?: emptyList()
}

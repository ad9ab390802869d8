/*
 * Shows a paged list in a RecyclerView backed by a BaseListLoadingViewModel. onCreateView adds the
 * optional header, and onActivityCreated reads the arguments, sets up the adapter and layout
 * manager and hands them to bindToUI, which handles paging, loading and error display. A combined
 * observer shows the empty message, and a reload runs on swipe or when the model holds no list
 * yet. Subclasses supply the model, item views, item binding and empty text.
 */
package com.selvivan.common.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.selvivan.common.Identifiable
import com.selvivan.databinding.PagedListFragmentBinding

abstract class BasePagedListFragment<T, ITEM_VIEW : View> :
    BaseFragmentWithLocationProvider<PagedListFragmentBinding>(PagedListFragmentBinding::inflate) where T : Identifiable<*> {
    companion object {
        const val PAGE_SIZE = 30
    }

    /**
     * Items are diffed through IdentifiableDiffCallback, so each item needs a stable identity from
     * Identifiable.
     */
    private val adapter: ListAdapter<T, MyViewHolder> = object : ListAdapter<T, MyViewHolder>(IdentifiableDiffCallback()) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder = MyViewHolder(createItemView())

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // Neighbouring items are passed along, with null before the first item and after the
            // last.
            setItemInView(
                holder.view,
                getItem(position),
                if (position > 0) getItem(position - 1) else null,
                if (position < itemCount - 1) getItem(position + 1) else null
            )
        }
    }

    private inner class MyViewHolder(val view: ITEM_VIEW) : RecyclerView.ViewHolder(view)

    protected abstract fun extractParameters(args: Bundle?)

    abstract val model: BaseListLoadingViewModel<T>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)

        val headerView = createHeaderView()
        /**
         * Without a header the container is hidden so it takes no space.
         */
        if (headerView == null) binding.headerContainer.visibility = View.GONE
        else binding.headerContainer.addView(headerView)

        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        extractParameters(arguments)

        emptyMessageText().observe(viewLifecycleOwner) {
            binding.emptyMessage.text = it
        }

        val recyclerView = binding.recyclerView
        recyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(activity())
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        // The next page is requested once the last visible item is within 15 of the end; with 30
        // items loaded, that happens when item 15 becomes visible.
        BaseListLoadingViewModel.bindToUI(
            model,
            viewLifecycleOwner,
            recyclerView,
            adapter,
            layoutManager,
            binding.loadingView,
            binding.swipeRefresh,
            { 15 },
            {
                // The loading view also carries the first-load error, so it is made visible again
                // after the loading observer hid it.
                binding.loadingView.visibility = View.VISIBLE
                binding.loadingView.showError(it)
            },
            { showToast(it) }
        )

        // Any change in the list, loading state or error re-evaluates the empty message.
        model.listData.switchMap { list ->
            model.loading.switchMap { loading ->
                model.loadingError.map { error ->
                    Triple(list, error, loading)
                }
            }
        }.observe(viewLifecycleOwner) {
            val (list, error, loading) = it
            // The empty message appears only after a finished load left an empty list without an
            // error.
            binding.emptyMessage.visibility = if (list.isEmpty() && error == null && !loading) View.VISIBLE else View.GONE
        }

        binding.swipeRefresh.setOnRefreshListener {
            reload()
        }

        val fullList = model.getFullList()
        // this is intended to only load the list when it has not been loaded yet
        if (fullList.isEmpty()) {
            reload()
        }
    }

    /**
     * The model shows loading and restarts the list from item 0.
     */
    fun reload() {
        model.reload()
    }

    /**
     * Override me
     */
    open fun createHeaderView(): View? = null

    abstract fun createItemView(): ITEM_VIEW

    abstract fun setItemInView(itemView: ITEM_VIEW, item: T, itemBefore: T?, itemAfter: T?): Unit

    abstract fun emptyMessageText(): LiveData<String>
}

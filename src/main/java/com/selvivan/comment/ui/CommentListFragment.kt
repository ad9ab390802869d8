package com.selvivan.comment.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.selvivan.R
import com.selvivan.comment.Comment
import com.selvivan.common.ui.BaseFragmentWithLocationProvider
import com.selvivan.common.ui.BaseListLoadingViewModel
import com.selvivan.databinding.PagedListFragmentBinding

class CommentListFragment :
    BaseFragmentWithLocationProvider<PagedListFragmentBinding>(PagedListFragmentBinding::inflate) {

    private val model: CommentListViewModel by activityViewModels()

    private val adapter = object : ListAdapter<Comment, RecyclerView.ViewHolder>(object : DiffUtil.ItemCallback<Comment>() {
        override fun areItemsTheSame(oldItem: Comment, newItem: Comment) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Comment, newItem: Comment) = oldItem == newItem
    }) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(CommentView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            model.commentsContainer.value?.let { container ->
                (holder.itemView as CommentView).setComment(getItem(position), container) { _, _ -> model.reload() }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.headerContainer.visibility = View.GONE
        binding.emptyMessage.text = msg(R.string.comments_no_comments)
        val layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = adapter

        BaseListLoadingViewModel.bindToUI(
            model, viewLifecycleOwner, binding.recyclerView, adapter, layoutManager,
            binding.loadingView, binding.swipeRefresh, { 5 },
            {
                binding.loadingView.visibility = View.VISIBLE
                binding.loadingView.showError(it)
            },
            { showToast(it) }
        )
        // Posted after the list and the error, so these are up to date here.
        model.loading.observe(viewLifecycleOwner) {
            binding.emptyMessage.isVisible = !it && model.loadingError.value == null && model.getFullList().isEmpty()
        }
        binding.swipeRefresh.setOnRefreshListener { model.reload() }

        if (model.getFullList().isEmpty()) model.reload()
    }
}

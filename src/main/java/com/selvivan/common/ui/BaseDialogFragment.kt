/*
 * Base for dialog fragments: the constructor takes the binding's inflate function, onCreateView
 * uses it to build the view, and the fragment acts as a BaseContextOrView through its context.
 */
package com.selvivan.common.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBinding

abstract class BaseDialogFragment<B : ViewBinding>(
    private val inflate: (LayoutInflater, ViewGroup?, Boolean) -> B,
) : DialogFragment(), BaseContextOrView {

    /**
     * Set in onCreateView; reading it before then throws.
     */
    lateinit var binding: B

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = inflate(inflater, container, false)
        return binding.root
    }

    override fun baseContext(): Context = requireContext()

    /**
     * Throws if the fragment is detached or its host is not a BaseActivity.
     */
    fun baseActivity(): BaseActivity = requireActivity() as BaseActivity
}

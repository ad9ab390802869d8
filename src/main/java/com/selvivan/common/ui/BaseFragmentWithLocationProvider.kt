/*
 * Base for fragments that inflate their view binding through a constructor-supplied function and
 * reach the host BaseActivity's location helper. Everything that touches the activity uses
 * requireActivity, so it works only while the fragment is attached; locationUtil is read from the
 * activity on each access rather than held.
 */
package com.selvivan.common.ui

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewbinding.ViewBinding
import com.selvivan.geodata.LocationUtil

abstract class BaseFragmentWithLocationProvider<B : ViewBinding>(
    private val inflate: (LayoutInflater, ViewGroup?, Boolean) -> B,
) : Fragment(), BaseContextOrView {

    /**
     * Set in onCreateView; reading it before then throws.
     */
    lateinit var binding: B

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = inflate(inflater, container, false)
        return binding.root
    }

    override fun baseContext(): Context = requireContext()

    fun activity(): FragmentActivity = requireActivity()

    /**
     * Throws if the host is not a BaseActivity.
     */
    fun baseActivity(): BaseActivity = requireActivity() as BaseActivity

    fun layoutInflater(): LayoutInflater = layoutInflater

    val locationUtil: LocationUtil
        get() = baseActivity().locationUtil

    fun dipToPixels(dip: Int): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip.toFloat(), resources.displayMetrics)
}

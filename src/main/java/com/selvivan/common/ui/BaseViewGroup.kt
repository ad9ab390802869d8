/*
 * Helpers for custom view groups, all derived from the one viewGroup() an implementer supplies:
 * context, inflater, the enclosing BaseActivity, visibility flags, drawables and dip-to-pixel
 * conversion. findBaseActivity unwraps the view's context to reach the activity.
 */
package com.selvivan.common.ui

import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlin.math.roundToInt

interface BaseViewGroup : BaseContextOrView {

    fun viewGroup(): ViewGroup

    override fun baseContext(): Context = viewGroup().context

    val inflater: LayoutInflater
        get() = LayoutInflater.from(viewGroup().context)

    fun activity(): BaseActivity = viewGroup().context.findBaseActivity()

    val fragmentActivity: FragmentActivity
        get() = activity()

    /**
     * Maps false to GONE, so a hidden view also gives up its space.
     */
    fun visibility(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE

    fun loadDrawable(drawableRes: Int): Drawable? = ContextCompat.getDrawable(baseContext(), drawableRes)

    /**
     * Rounds to whole pixels; for example 10 dip at density 2.625 is 26.25, which rounds to 26.
     */
    fun dipToFullPixels(dip: Int): Int = (dip * baseContext().resources.displayMetrics.density).roundToInt()
}

/**
 * Walks through ContextWrapper layers until a BaseActivity appears; a context that is neither
 * throws ClassCastException, and tailrec keeps long wrapper chains from growing the stack.
 */
internal tailrec fun Context.findBaseActivity(): BaseActivity =
    this as? BaseActivity ?: (this as ContextWrapper).baseContext.findBaseActivity()

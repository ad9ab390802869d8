/*
 * Loads drawables, tints them or wraps them with a pressed state, and sets tinted icons on a
 * TextView's left or top. Every drawable is mutated first so its changes stay off other drawables
 * from the same resource.
 */
package com.selvivan.common

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat

object DrawableUtil {

    /**
     * mutate gives this drawable its own state; without it, tint or alpha would show on every
     * drawable from the same resource. The !! throws for a missing resource.
     */
    private fun load(resources: Resources, drawableRes: Int): Drawable =
        ResourcesCompat.getDrawable(resources, drawableRes, null)!!.mutate()

    fun tintDrawable(resources: Resources, colorRes: Int, drawableRes: Int): Drawable =
        DrawableCompat.wrap(load(resources, drawableRes)).also {
            DrawableCompat.setTint(it, ResourcesCompat.getColor(resources, colorRes, null))
        }

    fun tintLeftIcon(resources: Resources, textView: TextView, drawableRes: Int, colorRes: Int) =
        textView.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(resources, colorRes, drawableRes), null, null, null)

    fun tintTopIcon(resources: Resources, textView: TextView, drawableRes: Int, colorRes: Int) =
        textView.setCompoundDrawablesWithIntrinsicBounds(null, tintDrawable(resources, colorRes, drawableRes), null, null)

    /**
     * The drawable, shown half transparent while pressed. Bounds are set, so it can be passed to
     * setCompoundDrawables directly.
     */
    fun createStateDrawable(resources: Resources, drawableRes: Int): Drawable {
        val normal = load(resources, drawableRes)
        // Loaded separately because setting alpha on a shared instance would dim both states; 128
        // of 255 is about half.
        val pressed = load(resources, drawableRes).apply { alpha = 128 }
        return StateListDrawable().apply {
            // The pressed state must come first, because the empty state set matches everything
            // and the first match wins.
            addState(intArrayOf(android.R.attr.state_pressed), pressed)
            addState(intArrayOf(), normal)
            setBounds(0, 0, normal.intrinsicWidth, normal.intrinsicHeight)
        }
    }
}

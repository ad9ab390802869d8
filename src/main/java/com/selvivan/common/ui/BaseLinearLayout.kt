/*
 * Linear layout that serves as its own view group for the shared BaseViewGroup helpers.
 */
package com.selvivan.common.ui

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout

abstract class BaseLinearLayout(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), BaseViewGroup {
    override fun viewGroup(): ViewGroup = this
}

/*
 * Relative layout that serves as its own view group for the shared BaseViewGroup helpers; attrs
 * may be omitted.
 */
package com.selvivan.common.ui

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.RelativeLayout

abstract class BaseRelativeLayout(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs), BaseViewGroup {
    override fun viewGroup(): ViewGroup = this
}

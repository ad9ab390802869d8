/*
 * A LifecycleService that acts as its own base context for BaseContextOrView helpers.
 */
package com.selvivan.common

import android.content.Context
import androidx.lifecycle.LifecycleService
import com.selvivan.common.ui.BaseContextOrView

abstract class BaseService : LifecycleService(), BaseContextOrView {
    override fun baseContext(): Context = this
}

/*
 * View model base whose context is the Application, so it never holds an activity.
 */
package com.selvivan.common.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel

abstract class BaseViewModel(app: Application) : AndroidViewModel(app), BaseContextOrView {
    override fun baseContext(): Context = getApplication<Application>()
}

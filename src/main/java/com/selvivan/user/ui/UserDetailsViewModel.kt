/*
 * Loads a user profile through apiAccess and publishes it in user, while loading tracks the
 * request. loadUser stores the id so that reload can repeat the last request. If loadUser has
 * never run, reload does nothing.
 */
package com.selvivan.user.ui

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.selvivan.common.ui.BaseViewModel
import com.selvivan.common.ui.LoadingInfo
import com.selvivan.common.ui.loadingWhile
import com.selvivan.user.User
import com.selvivan.user.UserId
import kotlinx.coroutines.launch

class UserDetailsViewModel(app: Application) : BaseViewModel(app) {
    private val _user = MutableLiveData<User>()
    val user: LiveData<User> = _user
    val loading = MutableLiveData<LoadingInfo>(LoadingInfo.notLoading)
    private var userId: UserId? = null

    fun loadUser(id: UserId) {
        userId = id
        viewModelScope.launch {
            loadingWhile(loading, { apiAccess.getUser(id) }) { _user.value = it }
        }
    }

    fun reload() {
        userId?.let { loadUser(it) }
    }
}

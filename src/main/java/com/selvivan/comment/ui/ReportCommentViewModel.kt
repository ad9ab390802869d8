/*
 * Sends a report text as feedback and exposes progress in reporting and the outcome in result.
 */
package com.selvivan.comment.ui

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.selvivan.common.ui.BaseViewModel
import com.selvivan.common.ui.LoadingInfo
import com.selvivan.http.ApiCallSuccess
import kotlinx.coroutines.launch

class ReportCommentViewModel(app: Application) : BaseViewModel(app) {
    val reporting = MutableLiveData(LoadingInfo.notLoading)
    val error = MutableLiveData<String?>(null)
    /**
     * Null until a report finishes, then true only for a successful call.
     */
    val result = MutableLiveData<Boolean?>(null)

    fun reportComment(text: String) {
        // Clears any earlier error before a new attempt.
        error.value = null
        viewModelScope.launch {
            reporting.value = LoadingInfo.loadingNoText
            val sent = apiAccess.sendFeedback(text) is ApiCallSuccess
            reporting.value = LoadingInfo.notLoading
            result.value = sent
        }
    }
}

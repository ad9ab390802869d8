/*
 * Describes a screen's loading state as an immutable value meant to be held in LiveData, and
 * connects it to the UI. loadingWhile drives the state around a suspend API call.
 * bindToFullScreenSpinner shows the state on the base activity's full-screen loading view, and
 * bindToSpinnerDialog shows it as a modal progress dialog. loading false with errorText set means
 * failure; loading false with no error means idle.
 */
package com.selvivan.common.ui

import android.app.ProgressDialog
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.selvivan.http.ApiCallFailure
import com.selvivan.http.ApiCallResult
import com.selvivan.http.ApiCallSuccess

/**
 * loading and errorText are independent fields; the factories below never set both, and an error
 * value always has loading false.
 */
data class LoadingInfo(val loading: Boolean, val text: String? = null, val errorText: String? = null) {
    companion object {
        val notLoading = LoadingInfo(false)
        val loadingNoText = LoadingInfo(true)
        fun loadingWithText(text: String) = LoadingInfo(true, text)
        fun error(errorText: String) = LoadingInfo(false, errorText = errorText)
    }
}

/**
 * Marks info as loading while work runs; a success is handed to onSuccess, a failure's text is put
 * into info. Call on the main thread.
 */
suspend fun <T> loadingWhile(info: MutableLiveData<LoadingInfo>, work: suspend () -> ApiCallResult<T>, onSuccess: (T) -> Unit) {
    // Set before the call, so observers show a spinner while it runs.
    info.value = LoadingInfo.loadingNoText
    when (val result = work()) {
        is ApiCallSuccess -> {
            // onSuccess runs before notLoading is set, so the data is in place when the spinner
            // disappears.
            onSuccess(result.value)
            info.value = LoadingInfo.notLoading
        }
        is ApiCallFailure -> info.value = LoadingInfo.error(result.errorAsString)
    }
}

fun LiveData<LoadingInfo>.bindToFullScreenSpinner(activity: BaseActivity) {
    observe(activity) { info ->
        val loadingView = activity.frame.fullScreenLoading
        val error = info.errorText
        // For example notLoading hides the view, error("x") shows it with the text and no spinner,
        // and loadingWithText("a") shows the spinner with that text.
        loadingView.visibility = if (info.loading || error != null) View.VISIBLE else View.GONE
        if (error != null) loadingView.showError(error) else loadingView.showLoading(info.text)
    }
}

@Suppress("DEPRECATION")
fun LiveData<LoadingInfo>.bindToSpinnerDialog(activity: BaseActivity, messageRes: Int) {
    // One dialog per binding call, captured by the observer below.
    var dialog: ProgressDialog? = null
    observe(activity) { info ->
        if (info.loading && dialog == null) {
            dialog = ProgressDialog.show(activity, null, activity.msg(messageRes), true)
        } else if (!info.loading) {
            dialog?.dismiss()
            dialog = null
        }
    }
}

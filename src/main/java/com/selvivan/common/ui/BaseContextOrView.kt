/*
 * Mixin of UI helpers whose default members all reach resources, dialogs, toasts, preferences and
 * connectivity through the one abstract baseContext(), so an implementer supplies only that
 * method.
 */
package com.selvivan.common.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.selvivan.R
import com.selvivan.common.AppVariant
import com.selvivan.common.PreferencesStore
import com.selvivan.http.GMApiAccess
import com.selvivan.http.GMServerData
import com.selvivan.user.LoginData

interface BaseContextOrView {

    fun baseContext(): Context

    fun msg(resourceNumber: Int): String = baseContext().resources.getString(resourceNumber)

    /**
     * formatArgs is spread into the resource's format string; a call with no arguments resolves to
     * the non-vararg overload above.
     */
    fun msg(resourceNumber: Int, vararg formatArgs: Any): String = baseContext().resources.getString(resourceNumber, *formatArgs)

    fun showToast(text: String, isLong: Boolean = false) {
        Toast.makeText(baseContext(), text, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    /**
     * afterCloseCallback runs only when the close button is pressed, after the dialog is
     * cancelled; dismissing the dialog any other way skips it.
     */
    fun alert(text: String, afterCloseCallback: () -> Unit = {}) {
        AlertDialog.Builder(baseContext())
                .setMessage(text)
                .setPositiveButton(msg(R.string.common_close)) { dialog, _ ->
                    dialog.cancel()
                    afterCloseCallback()
                }
                .create()
                .show()
    }

    /**
     * Each callback fires only from its own button, so a dialog dismissed without pressing either
     * calls neither.
     */
    fun yesNoDialog(text: String, yesCallback: () -> Unit, noCallback: () -> Unit = {}) {
        AlertDialog.Builder(baseContext())
                .setMessage(text)
                .setPositiveButton(msg(R.string.common_yes)) { dialog, _ ->
                    dialog.cancel()
                    yesCallback()
                }
                .setNegativeButton(msg(R.string.common_no)) { dialog, _ ->
                    dialog.cancel()
                    noCallback()
                }
                .create()
                .show()
    }

    /**
     * Every access calls getInstance again, and loginData, serverData and apiAccess go through it
     * on each read too.
     */
    val preferences: PreferencesStore get() = PreferencesStore.getInstance(baseContext())

    val loginData: LoginData get() = preferences.loginData

    val serverData: GMServerData get() = preferences.serverData

    val apiAccess: GMApiAccess get() = preferences.apiAccess

    fun isNetworkAvailable(): Boolean {
        val connectivityManager = baseContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A missing active network counts as unavailable, while a network that is still connecting
        // counts as available.
        return connectivityManager.activeNetworkInfo?.state?.let {
            it == NetworkInfo.State.CONNECTED || it == NetworkInfo.State.CONNECTING
        } ?: false
    }

    /**
     * Built anew from the context on each read.
     */
    val appVariant: AppVariant get() = AppVariant.create(baseContext())
}

/*
 * Mixin that logs info and errors, tagged with the implementing class's simple name.
 */
package com.selvivan.common

import android.util.Log

interface Logging {
    fun logInfo(message: String) {
        Log.i(javaClass.simpleName, message)
    }

    fun logError(message: String, throwable: Throwable? = null) {
        Log.e(javaClass.simpleName, message, throwable)
    }
}

package com.selvivan.common

import android.util.Log

/**
 * Logs with the implementing class's simple name as tag.
 */
interface Logging {
    fun logInfo(message: String) {
        Log.i(javaClass.simpleName, message)
    }

    fun logError(message: String, throwable: Throwable? = null) {
        Log.e(javaClass.simpleName, message, throwable)
    }
}

/*
 * Stores the application context in a companion field when the app starts; reading context before
 * onCreate throws, because it is lateinit.
 */
package com.selvivan

import android.app.Application
import android.content.Context

class GMApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }

    companion object {
        lateinit var context: Context
    }
}

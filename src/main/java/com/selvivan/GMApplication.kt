package com.selvivan

import android.app.Application
import android.content.Context

class GMApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }

    companion object {
        /**
         * The application context, for code that has no Context of its own. Set in onCreate.
         */
        lateinit var context: Context
    }
}

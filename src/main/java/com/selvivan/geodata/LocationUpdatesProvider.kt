/*
 * Subscribes one callback to location updates from every provider enabled at call time, and
 * removes all of them again. Each provider gets its own Listener, which is kept in listeners so
 * that destroy can remove every registration. Updates arrive on the main looper, at most about
 * once a second per provider and no matter how little the device moved.
 */
package com.selvivan.geodata

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

/**
 * Location updates from every enabled provider. The context is only used once updates are asked
 * for, so this can be created before a service's onCreate.
 */
class LocationUpdatesProvider(private val context: Context) {
    private val manager by lazy { context.getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    private val listeners = mutableListOf<LocationListener>()

    /**
     * Returns false without the permission; nothing is registered then. A second call adds more
     * listeners instead of replacing the earlier ones.
     */
    fun registerAvailableLocationListenersIfPermissionGranted(listener: (Location) -> Unit): Boolean {
        if (!LocationUtil.hasPermission(context)) return false
        for (provider in manager.getProviders(true)) {
            val providerListener = Listener(listener)
            manager.requestLocationUpdates(provider, MIN_TIME_MILLIS, MIN_DISTANCE_METERS, providerListener, Looper.getMainLooper())
            listeners.add(providerListener)
        }
        // False when no provider is enabled, since no listener was added.
        return listeners.isNotEmpty()
    }

    fun destroy() {
        // Clearing the list makes a repeated call do nothing.
        listeners.forEach { manager.removeUpdates(it) }
        listeners.clear()
    }

    /** Before API 30 the provider and status callbacks have no default implementation. */
    private class Listener(val onLocation: (Location) -> Unit) : LocationListener {
        override fun onLocationChanged(location: Location) = onLocation(location)
        override fun onProviderEnabled(provider: String) = Unit
        override fun onProviderDisabled(provider: String) = Unit
        @Deprecated("Not called from API 29 on")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    }

    companion object {
        /**
         * Minimum gap between updates from one provider.
         */
        private const val MIN_TIME_MILLIS = 1000L
        /**
         * Zero means updates are not held back for a device that stands still.
         */
        private const val MIN_DISTANCE_METERS = 0f
    }
}

/*
 * Handles the location permission flow and one-shot location fixes for an activity. withPermission
 * either runs the action at once or queues it until the single outstanding permission request
 * returns. requestLocation builds on it: it takes a recent enough last-known fix, or else listens
 * for one new fix with a timeout. The pending queue and the result launcher belong to this
 * instance, so every request made through it shares one permission dialog.
 */
package com.selvivan.geodata

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.selvivan.GMApplication

/**
 * Asks for the location permission and the device's location. Must be created while the activity
 * can still register for activity results (in onCreate).
 */
class LocationUtil(private val activity: ComponentActivity) {
    /**
     * Pairs each granted action with its optional denied action; entries only wait here while a
     * permission request is out.
     */
    private val waitingForPermission = mutableListOf<Pair<() -> Unit, (() -> Unit)?>>()

    // The launcher asks through ActivityCompat.requestPermissions and delivers the answer here.
    private val permissionRequest = activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val callbacks = waitingForPermission.toList()
        waitingForPermission.clear()
        // Either fine or coarse permission is enough, as in hasPermission.
        val granted = result.values.any { it }
        callbacks.forEach { (grantedCallback, deniedCallback) ->
            if (granted) grantedCallback() else deniedCallback?.invoke()
        }
    }

    /**
     * Short form: it accepts a last-known fix up to 60 s old, and calls back not at all when the
     * permission is denied or no location is found.
     */
    fun requestLocation(callback: (GeoPoint) -> Unit) {
        requestLocation(DEFAULT_MAX_AGE_SECONDS, null) { result ->
            result.location?.let { callback(GeoPoint(it)) }
        }
    }

    /**
     * Always calls back: with the last known location when it is at most maxAgeInSeconds old,
     * else with the next fix, or when none comes in time (default 10 s) with the older last known
     * location or null.
     */
    fun requestLocation(maxAgeInSeconds: Int, timeoutInMillis: Long?, callback: (LocationResult) -> Unit) {
        withPermission({ callback(LocationResult(null)) }) {
            val last = getLastKnownLocation()
            // Example: with maxAgeInSeconds 60, a fix taken 45 s ago is returned at once, while
            // one taken 90 s ago only serves as the fallback if no new fix arrives.
            if (last != null && System.currentTimeMillis() - last.time <= maxAgeInSeconds * 1000L) {
                callback(LocationResult(last))
            } else {
                requestSingleUpdate(timeoutInMillis ?: DEFAULT_TIMEOUT_MILLIS) { callback(LocationResult(it ?: last)) }
            }
        }
    }

    private fun requestSingleUpdate(timeoutInMillis: Long, callback: (Location?) -> Unit) {
        // A fresh provider for each request, so its listeners can be removed without touching
        // other requests.
        val updates = LocationUpdatesProvider(activity)
        val handler = Handler(Looper.getMainLooper())
        // The first of any provider's fix or the timeout wins; every later call of answer is
        // ignored.
        var answered = false
        val answer = { location: Location? ->
            if (!answered) {
                answered = true
                // Unregisters every provider and drops the pending timeout, so neither can call
                // back a second time.
                updates.destroy()
                handler.removeCallbacksAndMessages(null)
                callback(location)
            }
        }
        if (updates.registerAvailableLocationListenersIfPermissionGranted { answer(it) }) {
            handler.postDelayed({ answer(null) }, timeoutInMillis)
        } else {
            // With no provider enabled there is nothing to wait for, so null is answered at once
            // rather than after the timeout.
            answer(null)
        }
    }

    /**
     * The denied action runs when the dialog grants neither permission; it may be null, and then a
     * denial is silent.
     */
    fun withPermission(deniedCallback: (() -> Unit)?, permissionGrantedCallback: () -> Unit) {
        if (hasPermission(activity)) {
            permissionGrantedCallback()
        } else {
            waitingForPermission.add(permissionGrantedCallback to deniedCallback)
            // One request at a time; every caller gets its answer.
            if (waitingForPermission.size == 1) permissionRequest.launch(PERMISSIONS)
        }
    }

    companion object {
        private const val DEFAULT_MAX_AGE_SECONDS = 60
        private const val DEFAULT_TIMEOUT_MILLIS = 10_000L
        private val PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

        /**
         * Either permission counts, so coarse-only access passes.
         */
        fun hasPermission(context: Context): Boolean =
            PERMISSIONS.any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

        /**
         * Uses the application context, so no activity is needed. It asks every provider, enabled
         * or not, and keeps the fix with the newest timestamp; the result is null without
         * permission or when no provider has a fix.
         */
        fun getLastKnownLocation(): Location? {
            val context = GMApplication.context
            if (!hasPermission(context)) return null
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return manager.getProviders(false)
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
        }
    }
}

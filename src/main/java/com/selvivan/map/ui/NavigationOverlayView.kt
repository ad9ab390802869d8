/*
 * Keeps the arrow and distance text up to date by re-running update on a timer posted to the view
 * itself. Setting targetLocation starts the timer, and detaching from the window stops it.
 */
package com.selvivan.map.ui

import android.content.Context
import android.location.Location
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.selvivan.geodata.GeoPoint
import com.selvivan.geodata.LocationUtil
import com.selvivan.tour.Tour
import kotlin.math.roundToLong

/**
 * The direction (an arrow, north up) and distance from the device's last known location to the target; hidden
 * without a target or a location. Refreshed every few seconds while there is a target.
 */
class NavigationOverlayView(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs) {

    private val refresh = Runnable { update() }

    var targetLocation: GeoPoint? = null
        set(value) {
            field = value
            update()
        }

    private fun update() {
        // Any pending refresh is dropped first, so at most one refresh stays queued however often
        // update is called.
        removeCallbacks(refresh)
        val target = targetLocation
        val here = LocationUtil.getLastKnownLocation()
        visibility = if (target != null && here != null) View.VISIBLE else View.GONE
        // With no target nothing is reposted and the loop ends. Without a location the view stays
        // hidden but keeps polling.
        if (target == null) return
        if (here != null) {
            // results[0] is the distance in meters, results[1] the initial bearing in degrees (-180..180).
            val results = FloatArray(2)
            Location.distanceBetween(here.latitude, here.longitude, target.lat, target.lng, results)
            // Each arrow covers 45 degrees. A bearing of 100 gives round(2.22) = 2, which is →. A
            // bearing of -170 gives -4, and floorMod(-4, 8) = 4, which is ↓.
            val arrow = ARROWS[Math.floorMod(Math.round(results[1] / 45), 8)]
            text = "$arrow ${Tour.readableLength(results[0].roundToLong())}"
        }
        postDelayed(refresh, REFRESH_MILLIS)
    }

    /**
     * Stops the loop so that no refresh runs after the view has left the window.
     */
    override fun onDetachedFromWindow() {
        removeCallbacks(refresh)
        super.onDetachedFromWindow()
    }

    private companion object {
        const val ARROWS = "↑↗→↘↓↙←↖"
        const val REFRESH_MILLIS = 5000L
    }
}

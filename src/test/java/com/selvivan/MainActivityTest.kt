/*
 * Launches the app's launcher activity under Robolectric against the local tours server and checks
 * which tour titles its home list shows in three cases: near a simulated GPS fix, with every
 * location provider off, and with a server address where nothing listens. launch points the app at
 * the server, grants fine location and builds the activity from the package's launch intent, so
 * each test sets up location before calling it. shownTitles reads only the rows bound so far,
 * which is why each check first waits for at least two.
 */
package com.selvivan

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.recyclerview.widget.RecyclerView
import com.selvivan.TestSupport.waitFor
import com.selvivan.tour.ui.lists.TourImageListItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val locationManager = TestSupport.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** Starts the activity that the manifest names as launcher. */
    private fun launch(serverUrl: String = TestSupport.server.baseUrl): MainActivity {
        val context = TestSupport.context
        TestSupport.useServer(serverUrl)
        TestSupport.grant(android.Manifest.permission.ACCESS_FINE_LOCATION)
        // Taking the class from the launch intent makes the test follow whatever activity the
        // manifest marks as launcher; the unchecked cast only fails once the built activity is
        // returned as a MainActivity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<MainActivity>
        return Robolectric.buildActivity(activityClass, Intent(launch)).setup().get()
    }

    private fun shownTitles(activity: MainActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerview)!!
        // Only attached children that are TourImageListItem count, so rows of other types or rows
        // not laid out are skipped rather than failing the cast.
        return (0 until list.childCount).mapNotNull { (list.getChildAt(it) as? TourImageListItem)?.binding?.title?.text?.toString() }
    }

    @Test
    fun startShowsTheToursNearTheDevice() {
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.7975
            longitude = 13.047
            time = System.currentTimeMillis()
        })
        val activity = launch()
        waitFor { shownTitles(activity).size >= 2 }
        assertEquals(listOf("Fortress and Old Town Panorama", "Mozart's Salzburg"), shownTitles(activity).take(2))
        println("Main screen: " + TestSupport.screenshot(activity.window.decorView, "main"))
    }

    @Test
    fun withoutAFixTheMostPopularToursShow() {
        // With every provider disabled the app gets no fix, and the expected order below differs
        // from the one near the simulated fix.
        locationManager.allProviders.forEach { shadowOf(locationManager).setProviderEnabled(it, false) }
        val activity = launch()
        waitFor { shownTitles(activity).size >= 2 }
        assertEquals(listOf("Mozart's Salzburg", "Imperial Vienna: From the Hofburg to St. Stephen's"), shownTitles(activity).take(2))
    }

    @Test
    fun aServerThatFailsShowsTheErrorText() {
        locationManager.allProviders.forEach { shadowOf(locationManager).setProviderEnabled(it, false) }
        // Port 1 on localhost has no listener, so every request fails with a refused connection
        // instead of a response.
        val activity = launch("http://localhost:1/")
        val error = activity.getString(R.string.home_no_connection_only_downloaded_guides)
        // findViewsWithText returns whether a shown view holds the text; waitFor throws after its
        // 30 s default if the error never appears.
        waitFor { activity.window.decorView.findViewsWithText(error) }
    }
}

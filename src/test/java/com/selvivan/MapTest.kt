/*
 * Drives MapActivity under Robolectric against the local tours server and reads back what the app
 * put on the Mapbox MapView as point and polyline annotations, what the tour_small_info panel says
 * and where the camera ends up. The MapView extensions pick point annotations by the id of their
 * marker image and tap them through the manager that owns them. tour loads a tour synchronously
 * and fails with ClassCastException unless the load succeeded. The last test checks TourStateOnMap
 * on its own, with no activity.
 */
package com.selvivan

import android.Manifest.permission
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager
import com.selvivan.TestSupport.context
import com.selvivan.TestSupport.waitFor
import com.selvivan.geodata.GeoPoint
import com.selvivan.http.ApiCallSuccess
import com.selvivan.map.MapViewPortInfo
import com.selvivan.map.TourPointsForMap
import com.selvivan.map.TourStateOnMap
import com.selvivan.map.ui.MapActivity
import com.selvivan.map.ui.MarkerImage
import com.selvivan.tour.TourId
import com.selvivan.tour.TourPointId
import com.selvivan.tour.TourWithPoints
import com.selvivan.tour.ui.lists.TourListActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MapTest {
    @Before
    fun server() = TestSupport.useServer()

    private val ActivityController<MapActivity>.map get() = get().findViewById<MapView>(R.id.mapbox_map_view)!!

    /**
     * Each annotation is paired with its manager because a click has to be sent through the
     * manager that owns the annotation.
     */
    private fun MapView.marks(image: MarkerImage) = annotations.annotationManagers.filterIsInstance<PointAnnotationManager>()
        .flatMap { m -> m.annotations.filter { it.iconImage == image.id }.map { m to it } }

    /**
     * Throws NoSuchElementException when no mark of that image satisfies which.
     */
    private fun MapView.tap(image: MarkerImage, which: (PointAnnotation) -> Boolean) =
        marks(image).first { which(it.second) }.let { (m, p) -> m.click(p) }

    private fun MapActivity.v(id: Int) = findViewById<View>(id)!!

    private fun MapActivity.text(id: Int) = v(R.id.tour_small_info).findViewById<TextView>(id)!!.text.toString()

    /**
     * runBlocking loads on the test thread; any result other than ApiCallSuccess fails the cast.
     */
    private fun tour(id: String) = (runBlocking { TourWithPoints.load(TourId(id)) } as ApiCallSuccess).value

    @Test
    fun aFullTourIsDrawnFittedWalkedAndMyLocationFollowed() {
        val tour = tour("t1")
        MapActivity.showFullTour(context, tour.tour, null)
        val c = startedActivityController<MapActivity>()
        val (a, map) = c.get() to c.map
        val locations = tour.sortedPoints().map { it.location.toLatLng() }
        // Four stations, as "1 / 4" shows below: the first is marked as current, so three remain
        // as plain tour points.
        waitFor { map.marks(MarkerImage.TOUR_POINT).size == 3 }
        assertEquals(locations[0], map.marks(MarkerImage.CURRENT_TOUR_POINT).single().second.point)
        val line = map.annotations.annotationManagers.filterIsInstance<PolylineAnnotationManager>().single().annotations.single()
        // distinct drops repeated vertices, so the line need only visit the sorted stations in
        // order, not list each exactly once.
        assertEquals(locations, line.points.distinct())
        val view = MapViewPortInfo(map.getMapboxMap())
        // Fitting means a street-level zoom above 14 with every station inside the visible bounds.
        assertTrue(view.zoom > 14 && tour.points.all { view.bounds.contains(it.location) })
        assertEquals(tour.tour.title, a.text(R.id.title))
        assertEquals("1 / 4", a.text(R.id.station_position))

        // next moves both the position text and the current-station mark, here to locations[1].
        a.v(R.id.next).performClick()
        assertEquals("2 / 4", a.text(R.id.station_position))
        assertEquals(locations[1], map.marks(MarkerImage.CURRENT_TOUR_POINT).single().second.point)
        a.v(R.id.prev).performClick()
        assertEquals("1 / 4", a.text(R.id.station_position))
        a.v(R.id.close_tour).performClick()
        // After closing, the other tours are loaded again; by the time their marks appear, no
        // plain or current mark of the closed tour is left and the panel is GONE.
        waitFor { map.marks(MarkerImage.OTHER_TOUR_POINT).isNotEmpty() }
        assertEquals(0, map.marks(MarkerImage.CURRENT_TOUR_POINT).size + map.marks(MarkerImage.TOUR_POINT).size)
        assertEquals(View.GONE, a.v(R.id.tour_small_info).visibility)

        // The first fix answers the one-time request too; the camera then follows the device.
        TestSupport.grant(permission.ACCESS_FINE_LOCATION)
        a.v(R.id.gps_position).performClick()
        // Each deviceAt advances the looper a second before the fix; the camera ends on the second
        // fix, and Point takes longitude before latitude.
        deviceAt(48.2, 16.37)
        deviceAt(48.21, 16.38)
        assertEquals(Point.fromLngLat(16.38, 48.21), map.getMapboxMap().cameraState.center)
        // The rebuilt activity has new view models, so the selected tour and station must come
        // back from the saved state.
        val restored = a.restored()
        waitFor { restored.text(R.id.station_position) == "1 / 4" }
    }

    @Test
    fun otherToursShowAggregatedAndATapSelectsOne() {
        MapActivity.show(context, GeoPoint(48.204, 16.366), 13.0)
        val c = startedActivityController<MapActivity>()
        val (a, map) = c.get() to c.map
        // Five single marks plus aggregated marks counting 2, 2 and 3 give 5 + 7 = 12 stations,
        // the number in the summary text below; sorting makes the check independent of annotation
        // order.
        waitFor { map.marks(MarkerImage.OTHER_TOUR_POINT).size == 5 }
        assertEquals(listOf("2", "2", "3"), map.marks(MarkerImage.AGGREGATED_TOUR_POINTS).map { it.second.textField }.sortedBy { it })
        assertTrue(a.window.decorView.findViewsWithText("3 guides with 12 stations in view"))
        // Selects the one other-tour mark at that latitude.
        map.tap(MarkerImage.OTHER_TOUR_POINT) { it.point.latitude() == 48.2066 }
        waitFor { a.v(R.id.tour_small_info).isShown }
        assertEquals("Imperial Vienna: From the Hofburg to St. Stephen's", a.text(R.id.title))

        shadowOf(a).clickMenuItem(R.id.map_menu_show_satellite)
        assertTrue(map.getMapboxMap().style!!.styleURI.contains("satellite"))
        // The selected tour's four stations are still marked after the style switch.
        assertEquals(4, map.marks(MarkerImage.TOUR_POINT).size + map.marks(MarkerImage.CURRENT_TOUR_POINT).size)
        shadowOf(a).clickMenuItem(R.id.map_menu_show_tour_details)
        // nextStartedActivity removes the intent it returns, so each check reads the intent just
        // started by that menu item.
        assertEquals("t1", shadowOf(context).nextStartedActivity.getStringExtra("tourId"))
        shadowOf(a).clickMenuItem(R.id.map_menu_near_list)
        assertEquals(TourListActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the camera is polled
        val camera = map.getMapboxMap().cameraState
        c.pause()
        MapActivity.showWithLastLocation(context)
        val again = startedActivityController<MapActivity>().map.getMapboxMap().cameraState
        // The activity opened with the last location shows the same centre and zoom that the
        // camera had before pause.
        assertEquals(camera.center to camera.zoom, again.center to again.zoom)
    }

    @Test
    fun aSelectedTourHidesTheOtherToursUntilClosed() {
        val t1 = tour("t1")
        val others = TourPointsForMap(t1.tour.bounds(), 14.0, t1.points)
        // Selecting a tour by id alone already hides the other tours' points.
        var state = TourStateOnMap.empty.setTourPointsForMap(others).setSelectedTourId(t1.id, TourPointId("p13"))
        assertNull(state.tourPointsForMap)
        // Passing the state's own current point id keeps p13 current once the loaded tour is
        // attached.
        state = state.setSelectedTour(state.currentTourPointId, t1)
        assertEquals("p13", state.currentTourPoint!!.id.value)
        assertEquals("p14", state.setCurrentTourPoint(TourPointId("p14")).pointWithTour!!.id.value)
        // Closing brings back the same points that were set before selection, so the state keeps
        // them while they are hidden.
        assertEquals(others, state.closeSelectedTour().tourPointsForMap)
    }
}

package com.selvivan

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager
import com.selvivan.TestSupport.waitFor
import com.selvivan.geodata.GeoPoint
import com.selvivan.http.ApiCallSuccess
import com.selvivan.map.MapViewPortInfo
import com.selvivan.map.ui.MapActivity
import com.selvivan.map.ui.MarkerImage
import com.selvivan.tour.TourId
import com.selvivan.tour.TourWithPoints
import com.selvivan.tour.ui.lists.TourListActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MapTest {
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    private fun start(show: (Context) -> Unit): ActivityController<MapActivity> {
        TestSupport.useServer()
        show(TestSupport.context)
        return Robolectric.buildActivity(MapActivity::class.java, app.nextStartedActivity).setup()
    }

    private val ActivityController<MapActivity>.map get() = get().findViewById<MapView>(R.id.mapbox_map_view)!!

    private fun MapView.marks(image: MarkerImage) = annotations.annotationManagers.filterIsInstance<PointAnnotationManager>()
        .flatMap { m -> m.annotations.filter { it.iconImage == image.id }.map { m to it } }

    private fun MapView.tap(image: MarkerImage, which: (PointAnnotation) -> Boolean) =
        marks(image).first { which(it.second) }.let { (m, p) -> m.click(p) }

    private fun MapActivity.v(id: Int) = findViewById<View>(id)!!

    private fun MapActivity.text(id: Int) = v(R.id.tour_small_info).findViewById<TextView>(id)!!.text.toString()

    @Test
    fun aFullTourIsDrawnFittedAndWalked() {
        val tour = (runBlocking { TestSupport.useServer(); TourWithPoints.load(TourId("t1")) } as ApiCallSuccess).value
        val c = start { MapActivity.showFullTour(it, tour.tour, null) }
        val (a, map) = c.get() to c.map
        val locations = tour.sortedPoints().map { it.location.toLatLng() }
        waitFor { map.marks(MarkerImage.TOUR_POINT).size == 3 }
        assertEquals(locations[0], map.marks(MarkerImage.CURRENT_TOUR_POINT).single().second.point)
        val line = map.annotations.annotationManagers.filterIsInstance<PolylineAnnotationManager>().single().annotations.single()
        assertEquals(locations, line.points.distinct())
        val view = MapViewPortInfo(map.getMapboxMap())
        assertTrue(view.zoom > 14 && tour.points.all { view.bounds.contains(it.location) })
        assertEquals(tour.tour.title, a.text(R.id.title))
        assertEquals("1 / 4", a.text(R.id.station_position))

        a.v(R.id.next).performClick()
        assertEquals("2 / 4", a.text(R.id.station_position))
        assertEquals(locations[1], map.marks(MarkerImage.CURRENT_TOUR_POINT).single().second.point)
        a.v(R.id.prev).performClick()
        assertEquals("1 / 4", a.text(R.id.station_position))
        a.v(R.id.close_tour).performClick()
        waitFor { map.marks(MarkerImage.OTHER_TOUR_POINT).isNotEmpty() }
        assertEquals(0, map.marks(MarkerImage.CURRENT_TOUR_POINT).size + map.marks(MarkerImage.TOUR_POINT).size)
        assertEquals(View.GONE, a.v(R.id.tour_small_info).visibility)
    }

    @Test
    fun otherToursShowAggregatedAndATapSelectsOne() {
        val c = start { MapActivity.show(it, GeoPoint(48.204, 16.366), 13.0) }
        val (a, map) = c.get() to c.map
        waitFor { map.marks(MarkerImage.OTHER_TOUR_POINT).size == 5 }
        assertEquals(listOf("2", "2", "3"), map.marks(MarkerImage.AGGREGATED_TOUR_POINTS).map { it.second.textField }.sortedBy { it })
        assertTrue(a.window.decorView.findViewsWithText("3 guides with 12 stations in view"))
        map.tap(MarkerImage.OTHER_TOUR_POINT) { it.point.latitude() == 48.2066 }
        waitFor { a.v(R.id.tour_small_info).isShown }
        assertEquals("Imperial Vienna: From the Hofburg to St. Stephen's", a.text(R.id.title))

        shadowOf(a).clickMenuItem(R.id.map_menu_show_satellite)
        assertTrue(map.getMapboxMap().style!!.styleURI.contains("satellite"))
        assertEquals(4, map.marks(MarkerImage.TOUR_POINT).size + map.marks(MarkerImage.CURRENT_TOUR_POINT).size)
        shadowOf(a).clickMenuItem(R.id.map_menu_show_tour_details)
        assertEquals("t1", app.nextStartedActivity.getStringExtra("tourId"))
        shadowOf(a).clickMenuItem(R.id.map_menu_near_list)
        assertEquals(TourListActivity::class.java.name, app.nextStartedActivity.component!!.className)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the camera is polled
        val camera = map.getMapboxMap().cameraState
        c.pause()
        val again = start { MapActivity.showWithLastLocation(it) }.map.getMapboxMap().cameraState
        assertEquals(camera.center to camera.zoom, again.center to again.zoom)
    }
}

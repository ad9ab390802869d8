package com.selvivan

import com.selvivan.TestSupport.context
import com.selvivan.common.PreferencesStore
import com.selvivan.geodata.GeoPoint
import com.selvivan.geodata.GeoRect
import com.selvivan.http.ApiCallSuccess
import com.selvivan.json.JsonField
import com.selvivan.map.MapViewPortInfo
import com.selvivan.map.TourPointsForMap
import com.selvivan.map.TourStateOnMap
import com.selvivan.tour.FullTourPoint
import com.selvivan.tour.TourHistory
import com.selvivan.tour.TourId
import com.selvivan.tour.TourPointHistory
import com.selvivan.tour.TourPointId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelTest {
    private fun tour(id: String) = runBlocking {
        TestSupport.useServer()
        (PreferencesStore.getInstance(context).apiAccess.getTour(TourId(id)) as ApiCallSuccess).value
    }

    private fun view(s: Double, w: Double, n: Double, e: Double, zoom: Double) =
        GeoRect(GeoPoint(s, w), GeoPoint(n, e)).let { MapViewPortInfo(it.center(), zoom, it) }

    @Test
    fun aStationSurvivesAJsonRoundTrip() {
        // p14 carries extras, an audio file and an audio comment.
        val point = tour("t1").point(TourPointId("p14"))!!
        assertEquals(point, FullTourPoint(JsonField.parse(point.toJson().toCompactJsonString())))
    }

    @Test
    fun aSelectedTourHidesTheOtherToursUntilClosed() {
        val t1 = tour("t1")
        val others = TourPointsForMap(t1.tour.bounds(), 14.0, t1.points)
        var state = TourStateOnMap.empty.setTourPointsForMap(others).setSelectedTourId(t1.id, TourPointId("p13"))
        assertNull(state.tourPointsForMap)
        state = state.setSelectedTour(state.currentTourPointId, t1)
        assertEquals("p13", state.currentTourPoint!!.id.value)
        assertEquals("p14", state.setCurrentTourPoint(TourPointId("p14")).pointWithTour!!.id.value)
        assertEquals(others, state.closeSelectedTour().tourPointsForMap)
    }

    @Test
    fun crowdedPointsOfSeveralToursAreAggregatedAndTheAreaCached() {
        val loaded = (runBlocking { TestSupport.useServer(); TourPointsForMap.load(view(47.0, 12.0, 49.0, 17.0, 15.0)) } as ApiCallSuccess).value
        // At zoom 15 p13 (t1) and p34 (t3) share a cell; p42 and p43 too, but both are of t4.
        val crowded = loaded.aggregatedPoints.single()
        assertEquals(2, crowded.numberOfPoints)
        assertTrue(crowded.bounds.contains(GeoPoint(48.2087, 16.3701)) && crowded.bounds.contains(GeoPoint(48.2081, 16.3698)))
        assertEquals(loaded.points.size - 2, loaded.singlePoints.size)
        assertEquals(loaded, TourPointsForMap.loadFromCache(view(47.79, 13.03, 47.81, 13.06, 15.5)))
        assertNull(TourPointsForMap.loadFromCache(view(47.79, 13.03, 47.81, 13.06, 16.0)))
        assertNull(TourPointsForMap.loadFromCache(view(46.5, 11.5, 49.5, 17.5, 15.0)))
    }

    @Test
    fun historiesAreNewestFirstWithoutRepeats() {
        listOf("t1", "t2", "t1").forEach { TourHistory.addTour(TourId(it), context) }
        TourPointHistory.addPoint(TourPointId("p11"), context)
        assertEquals(listOf("t1", "t2"), TourHistory.entries(context).map { it.id.value })
        assertEquals(listOf("p11"), TourPointHistory.entries(context).map { it.id.value })
    }
}

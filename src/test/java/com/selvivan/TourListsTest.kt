package com.selvivan

import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.selvivan.TestSupport.waitFor
import com.selvivan.common.PreferencesStore
import com.selvivan.geodata.GeoPoint
import com.selvivan.http.ApiCallSuccess
import com.selvivan.tour.NearToursListRadius
import com.selvivan.tour.TourHistory
import com.selvivan.tour.TourId
import com.selvivan.tour.TourListSortOrder
import com.selvivan.tour.TourPointHistory
import com.selvivan.tour.TourPointId
import com.selvivan.tour.ui.lists.ListLoadingParameters
import com.selvivan.tour.ui.lists.NearGuidesReferencePoint
import com.selvivan.tour.ui.lists.TourListActivity
import com.selvivan.tour.ui.lists.TourListItemView
import com.selvivan.tour.ui.lists.TourListType
import com.selvivan.tour.ui.lists.TourPointListItemView
import com.selvivan.tour.ui.lists.TourSearchResultFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class TourListsTest {
    private val c get() = TestSupport.context
    private val near = GeoPoint(48.0, 14.5) // Salzburg 111 km, Vienna 140 km
    private lateinit var a: TourListActivity

    private fun open(start: () -> Unit) {
        TestSupport.useServer()
        start()
        a = Robolectric.buildActivity(TourListActivity::class.java, shadowOf(c as android.app.Application).nextStartedActivity).setup().get()
    }

    private fun <V> views(type: Class<V>, v: View = a.window.decorView): List<V> =
        (if (type.isInstance(v) && v.isShown) listOf(type.cast(v)) else listOf()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(type, g.getChildAt(it)) } } ?: listOf())

    private fun tours() = views(TourListItemView::class.java).map { it.binding.title.text.toString() }

    private fun shows(vararg titles: String) = waitFor { tours() == titles.toList() }

    private val t1 = "Imperial Vienna: From the Hofburg to St. Stephen's"
    private val t2 = "Naschmarkt and the Secession"
    private val t3 = "Vienna's Coffee Houses"
    private val t4 = "Mozart's Salzburg"
    private val t5 = "Fortress and Old Town Panorama"

    @Test
    fun listsShowTheServersToursOrTheirEmptyMessage() {
        open { TourListActivity.show(c, TourListType.ALL) }
        shows(t5, t1, t4, t2, t3)
        open { TourListActivity.show(c, TourListType.DOWNLOADED) }
        waitFor { a.window.decorView.findViewsWithText(a.getString(R.string.lists_empty_downloaded)) }
    }

    @Test
    fun nearHeaderChangesReloadAndStationsShowTheirDistance() {
        open { TourListActivity.showNearTours(c, near, NearGuidesReferencePoint.MAP_CENTER) }
        waitFor { listOf(R.string.lists_near_map_center, R.string.lists_empty_near).all { a.window.decorView.findViewsWithText(a.getString(it)) } }
        val (radius, sorting) = views(Spinner::class.java)
        radius.setSelection(NearToursListRadius.KM_200.ordinal)
        shows(t5, t4, t1, t3, t2)
        sorting.setSelection(TourListSortOrder.POPULARITY.ordinal)
        shows(t4, t1, t3, t2, t5)
        a.findViewById<ViewPager2>(R.id.pager)!!.currentItem = 1
        waitFor { views(TourPointListItemView::class.java).isNotEmpty() }
        val first = views(TourPointListItemView::class.java)[0].binding
        assertEquals("Mozart's Birthplace 110.8 km from the map center", "${first.title.text} ${first.distance.text}")
    }

    @Test
    fun searchShowsMatchesAndKeepsTheTotalHits() {
        open { TourListActivity.showSearchResults(c, "cathedral") }
        shows(t4, t1)
        assertEquals("St. Stephen's Cathedral", views(TourListItemView::class.java)[1].binding.matches.text.toString())
        assertEquals(2L, ViewModelProvider(a)[TourSearchResultFragment.ListLoadingModel::class.java].totalHits.value)
    }

    @Test
    fun lastViewedListsNewestFirst() {
        listOf("t1", "t4", "t1").forEach { TourHistory.addTour(TourId(it), c) }
        listOf("p41", "p12").forEach { TourPointHistory.addPoint(TourPointId(it), c) }
        open { TourListActivity.show(c, TourListType.LAST_VIEWED) }
        shows(t1, t4)
        a.findViewById<ViewPager2>(R.id.pager)!!.currentItem = 1
        waitFor { views(TourPointListItemView::class.java).map { it.binding.title.text.toString() } == listOf("Michaelerplatz", "Mozart's Birthplace") }
    }

    @Test
    fun loadersPassFromAndCountThrough() = runBlocking {
        TestSupport.useServer()
        listOf("t1", "t2", "t3").forEach { TourHistory.addTour(TourId(it), c) }
        val api = PreferencesStore.getInstance(c).apiAccess
        for (type in TourListType.values().filter { it.loadTours != null && it != TourListType.DOWNLOADED && it != TourListType.OWN }) {
            suspend fun page(from: Int, count: Int) = (type.loadTours!!(ListLoadingParameters(from, count, near,
                NearToursListRadius.KM_200, TourListSortOrder.DISTANCE, null, api)) as ApiCallSuccess).value.map { it.id }
            assertEquals(type.name, page(0, 30).subList(1, 3), page(1, 2))
        }
    }
}

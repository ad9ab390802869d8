/*
 * Opens TourListActivity in its all, downloaded, near, search and last-viewed modes against the
 * local server and checks the tour titles shown and their order. views walks the window's view
 * tree depth first, parent before children, and collects the shown views of one type; titles,
 * spinners and station rows are all read through it. shows waits until the visible titles equal
 * the given list exactly, so a missing, extra or reordered row keeps it waiting until waitFor
 * times out.
 */
package com.selvivan

import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.selvivan.TestSupport.waitFor
import com.selvivan.geodata.GeoPoint
import com.selvivan.tour.NearToursListRadius
import com.selvivan.tour.TourHistory
import com.selvivan.tour.TourId
import com.selvivan.tour.TourListSortOrder
import com.selvivan.tour.TourPointHistory
import com.selvivan.tour.TourPointId
import com.selvivan.tour.ui.lists.NearGuidesReferencePoint
import com.selvivan.tour.ui.lists.TourListActivity
import com.selvivan.tour.ui.lists.TourListItemView
import com.selvivan.tour.ui.lists.TourListType
import com.selvivan.tour.ui.lists.TourPointListItemView
import com.selvivan.tour.ui.lists.TourSearchResultFragment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The 1200 dp height lets all five tour rows be laid out at once, and views only sees rows that
 * are shown.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class TourListsTest {
    private val c get() = TestSupport.context
    private val near = GeoPoint(48.0, 14.5) // Salzburg 111 km, Vienna 140 km
    private lateinit var a: TourListActivity

    @Before
    fun server() = TestSupport.useServer()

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
        TourListActivity.show(c, TourListType.ALL)
        a = startedActivity()
        // Of the five tours, the all list shows every one, in this order.
        shows(t5, t1, t4, t2, t3)
        TourListActivity.show(c, TourListType.DOWNLOADED)
        a = startedActivity()
        waitFor { a.window.decorView.findViewsWithText(a.getString(R.string.lists_empty_downloaded)) }
    }

    @Test
    fun nearHeaderChangesReloadAndStationsShowTheirDistance() {
        TourListActivity.showNearTours(c, near, NearGuidesReferencePoint.MAP_CENTER)
        a = startedActivity()
        // The near list opens empty: neither city is within the starting radius.
        waitFor { listOf(R.string.lists_near_map_center, R.string.lists_empty_near).all { a.window.decorView.findViewsWithText(a.getString(it)) } }
        // Takes the first two shown spinners in tree order, radius then sorting; fewer than two
        // fails the destructuring.
        val (radius, sorting) = views(Spinner::class.java)
        // The enum ordinal is used as the position, so the spinner's items follow the enum's
        // order.
        radius.setSelection(NearToursListRadius.KM_200.ordinal)
        // Within 200 km both cities are included, Salzburg's two tours at 111 km ahead of Vienna's
        // three at 140 km.
        shows(t5, t4, t1, t3, t2)
        sorting.setSelection(TourListSortOrder.POPULARITY.ordinal)
        shows(t4, t1, t3, t2, t5)
        // Page 1 of the pager lists stations instead of tours.
        a.findViewById<ViewPager2>(R.id.pager)!!.currentItem = 1
        waitFor { views(TourPointListItemView::class.java).isNotEmpty() }
        val first = views(TourPointListItemView::class.java)[0].binding
        assertEquals("Mozart's Birthplace 110.8 km from the map center", "${first.title.text} ${first.distance.text}")
    }

    @Test
    fun searchShowsMatchesAndKeepsTheTotalHits() {
        TourListActivity.showSearchResults(c, "cathedral")
        a = startedActivity()
        shows(t4, t1)
        // Row 1 is t1, whose match text names the station that fits the query.
        assertEquals("St. Stephen's Cathedral", views(TourListItemView::class.java)[1].binding.matches.text.toString())
        // The model's total of 2 equals the two tours shown.
        assertEquals(2L, ViewModelProvider(a)[TourSearchResultFragment.ListLoadingModel::class.java].totalHits.value)
    }

    @Test
    fun lastViewedListsNewestFirst() {
        // t1 is added twice but listed once, newest first: t1 then t4.
        listOf("t1", "t4", "t1").forEach { TourHistory.addTour(TourId(it), c) }
        // Station history likewise lists the last added first, so p12 precedes p41.
        listOf("p41", "p12").forEach { TourPointHistory.addPoint(TourPointId(it), c) }
        TourListActivity.show(c, TourListType.LAST_VIEWED)
        a = startedActivity()
        shows(t1, t4)
        a.findViewById<ViewPager2>(R.id.pager)!!.currentItem = 1
        waitFor { views(TourPointListItemView::class.java).map { it.binding.title.text.toString() } == listOf("Michaelerplatz", "Mozart's Birthplace") }
    }
}

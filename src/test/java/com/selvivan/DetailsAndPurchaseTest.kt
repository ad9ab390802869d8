package com.selvivan

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selvivan.TestSupport.context
import com.selvivan.TestSupport.waitFor
import com.selvivan.comment.Comment
import com.selvivan.comment.CommentId
import com.selvivan.common.PreferencesStore
import com.selvivan.http.ApiCallSuccess
import com.selvivan.purchase.ui.PurchaseActivity
import com.selvivan.tour.PointWithTour
import com.selvivan.tour.TourId
import com.selvivan.tour.TourPointHistory
import com.selvivan.tour.TourPointId
import com.selvivan.tour.TourWithPoints
import com.selvivan.tour.ui.details.TourDetailsActivity
import com.selvivan.tour.ui.details.TourPointDetailsActivity
import hirondelle.date4j.DateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Starts the activity that the last startActivity asked for. */
inline fun <reified A : Activity> startedActivity(): A =
    Robolectric.buildActivity(A::class.java, shadowOf(TestSupport.context as android.app.Application).nextStartedActivity).setup().get()

fun Activity.showsText(text: String) = window.decorView.findViewsWithText(text)

fun Activity.byId(id: Int): View = findViewById(id)!!

/**
 * Points the app at the server stand-in. AndroidViewModelFactory keeps the first test's application for every
 * later view model of the JVM, so it is dropped here to let this test's view models use this test's one.
 */
fun latestDialogText() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

@RunWith(RobolectricTestRunner::class)
class DetailsAndPurchaseTest {
    @Before
    fun server() = TestSupport.useServer()

    private fun tour(id: String) = runBlocking { (TourWithPoints.load(TourId(id)) as ApiCallSuccess).value }

    @Test
    fun tourDetailsListStationsAndTheStationScreenStepsThroughThem() {
        TourDetailsActivity.show(TourId("t1"), context)
        val details = startedActivity<TourDetailsActivity>()
        val stations = details.byId(R.id.stations) as ViewGroup
        waitFor { stations.childCount == 4 }
        assertTrue(details.showsText("4. St. Stephen's Cathedral"))
        stations.getChildAt(0).performClick()
        val station = startedActivity<TourPointDetailsActivity>()
        waitFor { station.showsText("1 / 4") }
        assertTrue(station.showsText("Imperial Vienna: From the Hofburg to St. Stephen's") && station.showsText("34") && station.showsText("0:07"))
        assertFalse(station.byId(R.id.prev).isEnabled)
        station.byId(R.id.next).performClick()
        waitFor { station.showsText("2 / 4") && station.showsText("Michaelerplatz") }
        assertEquals(TourPointId("p12"), TourPointHistory.entries(context).first().id)
    }

    @Test
    fun anUnpaidStationFoundByItsIdOffersPreviewAndPriceButBuyingLeavesItLocked() {
        TourPointDetailsActivity.show(context, null, TourPointId("p32"))
        val station = startedActivity<TourPointDetailsActivity>()
        waitFor { station.showsText("2 / 4") }
        assertTrue(station.showsText("Café Landtmann") && station.showsText("0:30") && station.showsText("€3.99"))
        station.byId(R.id.price_container).performClick()
        val purchase = startedActivity<PurchaseActivity>()
        waitFor { purchase.showsText("€3.99") }
        purchase.byId(R.id.buy).performClick()
        assertEquals(purchase.getString(R.string.purchase_not_paid), latestDialogText())
        assertFalse(PreferencesStore.getInstance(context).paidTours.isPaid(TourId("t3")))
    }

    @Test
    fun stepsStopAtTheEndsOfTheTour() {
        val t = tour("t5")
        val first = PointWithTour(t.points[0], t)
        val last = PointWithTour(t.points[3], t)
        assertNull(first.previousPoint())
        assertNull(last.nextPoint())
        assertEquals("p52", first.nextPoint()!!.id.value)
        assertEquals("p53", last.previousPoint()!!.id.value)
    }

    @Test
    fun aNewCommentReplacesOnlyItsStationInTheCachedTour() = runBlocking {
        val t = tour("t5")
        val comment = Comment(CommentId("x"), "Nice", DateTime("2024-05-01 10:00:00"), null, null, 3)
        t.points[2].incrementNumberOfComments(1, comment, context)
        val expected = t.points.mapIndexed { i, p ->
            if (i == 2) p.copy(numberOfComments = p.numberOfComments + 1, audioComments = listOf(comment) + p.audioComments) else p
        }
        assertEquals(expected, TourWithPoints.getFromCache(TourId("t5"), context)!!.points)
    }
}

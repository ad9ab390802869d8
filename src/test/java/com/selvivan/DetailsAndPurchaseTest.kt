/*
 * Robolectric tests of the tour and station screens. The tour screen lists its four stations. The
 * station screen steps through them with prev and next and records the shown station in
 * TourPointHistory. A station opened by its id alone still finds its tour. For an unpaid tour,
 * buying in PurchaseActivity must report that payment did not go through and leave the tour
 * unpaid.
 */
package com.selvivan

import android.view.ViewGroup
import com.selvivan.TestSupport.context
import com.selvivan.TestSupport.waitFor
import com.selvivan.common.PreferencesStore
import com.selvivan.purchase.ui.PurchaseActivity
import com.selvivan.tour.TourId
import com.selvivan.tour.TourPointHistory
import com.selvivan.tour.TourPointId
import com.selvivan.tour.ui.details.TourDetailsActivity
import com.selvivan.tour.ui.details.TourPointDetailsActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DetailsAndPurchaseTest {
    @Before
    fun server() = TestSupport.useServer()

    @Test
    fun tourDetailsListStationsAndTheStationScreenStepsThroughThem() {
        TourDetailsActivity.show(TourId("t1"), context)
        val details = startedActivity<TourDetailsActivity>()
        val stations = details.byId(R.id.stations) as ViewGroup
        waitFor { stations.childCount == 4 }
        assertTrue(details.showsText("4. St. Stephen's Cathedral"))
        val restored = details.restored()
        waitFor { (restored.byId(R.id.stations) as ViewGroup).childCount == 4 }
        stations.getChildAt(0).performClick()
        val station = startedActivity<TourPointDetailsActivity>()
        waitFor { station.showsText("1 / 4") }
        assertTrue(station.showsText("Imperial Vienna: From the Hofburg to St. Stephen's") && station.showsText("34") && station.showsText("0:07"))
        // prev is disabled on the first of the four stations.
        assertFalse(station.byId(R.id.prev).isEnabled)
        station.byId(R.id.next).performClick()
        waitFor { station.showsText("2 / 4") && station.showsText("Michaelerplatz") }
        // Stepping to p12 puts it at the head of the history.
        assertEquals(TourPointId("p12"), TourPointHistory.entries(context).first().id)
        // The restored copy shows 1 / 4, the station its intent named, not the one stepped to.
        val restoredStation = station.restored()
        waitFor { restoredStation.showsText("1 / 4") }
    }

    @Test
    fun anUnpaidStationFoundByItsIdOffersPreviewAndPriceButBuyingLeavesItLocked() {
        // With a null tour id, the station is found by its own id and still shows its place, 2 /
        // 4.
        TourPointDetailsActivity.show(context, null, TourPointId("p32"))
        val station = startedActivity<TourPointDetailsActivity>()
        waitFor { station.showsText("2 / 4") }
        // Because the tour is unpaid, the station shows a preview length and the tour's price.
        assertTrue(station.showsText("Café Landtmann") && station.showsText("0:30") && station.showsText("€3.99"))
        station.byId(R.id.price_container).performClick()
        val purchase = startedActivity<PurchaseActivity>()
        waitFor { purchase.showsText("€3.99") }
        purchase.byId(R.id.buy).performClick()
        assertEquals(purchase.getString(R.string.purchase_not_paid), latestDialogText())
        assertFalse(PreferencesStore.getInstance(context).paidTours.isPaid(TourId("t3")))
    }
}

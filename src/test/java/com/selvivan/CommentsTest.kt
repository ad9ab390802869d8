/*
 * Robolectric tests of comments: the paged list, the overview on tour and station screens,
 * deletion by the author, a new comment and its effect on the cached tour, audio comments and
 * reports. The helpers fetch tours straight from the server and post comments through apiAccess.
 * They then compute the count a screen must show, so the assertions hold whatever comments other
 * tests have posted.
 */
package com.selvivan

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.selvivan.TestSupport.context
import com.selvivan.TestSupport.waitFor
import com.selvivan.comment.Comment
import com.selvivan.comment.CommentId
import com.selvivan.comment.CommentsContainer
import com.selvivan.comment.ui.AudioCommentActivity
import com.selvivan.comment.ui.CommentsActivity
import com.selvivan.comment.ui.CreateCommentActivity
import com.selvivan.common.PreferencesStore
import com.selvivan.http.ApiCallSuccess
import com.selvivan.tour.TourId
import com.selvivan.tour.TourPointId
import com.selvivan.tour.TourWithPoints
import com.selvivan.tour.ui.details.TourDetailsActivity
import com.selvivan.tour.ui.details.TourPointDetailsActivity
import com.selvivan.user.ui.UserDetailsActivity
import hirondelle.date4j.DateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The server stand-in keeps what any test posts for the whole test JVM, so each test counts only the comments
 * that it posts itself.
 */
@RunWith(RobolectricTestRunner::class)
class CommentsTest {
    /**
     * This is a getter, so every use asks PreferencesStore again instead of keeping one instance.
     */
    private val api get() = PreferencesStore.getInstance(context).apiAccess

    @Before
    fun server() = TestSupport.useServer()

    /** From the server, without caching it. */
    private fun tour(id: String) = runBlocking { (api.getTour(TourId(id)) as ApiCallSuccess).value }

    /**
     * The non-null assertion throws when the tour has no point with that id.
     */
    private fun station(tour: String, point: String) = tour(tour).point(TourPointId(point))!!

    /** Posts count comments; returns the number the container has then. */
    private fun post(container: CommentsContainer, count: Int): Int {
        runBlocking { repeat(count) { api.createComment(container, "Note $it", null, "Eva") } }
        // container was fetched before posting, so its numberOfComments plus count is the total
        // afterwards. For example, 5 already there plus 21 posted gives 26.
        return container.numberOfComments + count
    }

    /** The overview's title. */
    private fun title(count: Int) = if (count == 0) "No comments" else "Comments ($count)"

    private fun RecyclerView.rows() = adapter!!.itemCount

    @Test
    fun theListShowsATourAndPagesAStation() {
        CommentsActivity.show(context, tour("t1").tour)
        val tourList = startedActivity<CommentsActivity>()
        waitFor { tourList.showsText("Clear directions and lots of stories we didn't know.") }
        assertTrue(tourList.showsText("Great walk, took us about 90 minutes"))
        // The restored screen has to load its rows again by itself.
        val restored = tourList.restored()
        waitFor { restored.showsText("Clear directions and lots of stories we didn't know.") }
        val station = station("t3", "p33")
        val count = post(station, 21)
        CommentsActivity.show(context, station)
        val list = startedActivity<CommentsActivity>().byId(R.id.recycler_view) as RecyclerView
        // A page shows 20 rows, and scrolling to the last row loads up to 20 more. That gives
        // minOf(count, 40): with 26 comments the list ends at 26 rows.
        waitFor { list.rows() == 20 }
        list.scrollToPosition(19)
        waitFor { list.rows() == minOf(count, 40) }

        // A next page that fails leaves the rows free of the loading view.
        CommentsActivity.show(context, station)
        val failing = startedActivity<CommentsActivity>()
        val rows = failing.byId(R.id.recycler_view) as RecyclerView
        waitFor { rows.rows() == 20 }
        // From here on the app's requests fail, as the toast the test waits for next shows.
        TestSupport.useServer("http://localhost:1/")
        rows.scrollToPosition(19)
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("No connection to the server") == true }
        assertFalse(failing.byId(R.id.loading_view).isShown)
        // Scrolled down once more with the server back, the list asks for the failed page again.
        TestSupport.useServer()
        // Scrolling to the top and back to the end reaches the last row again, and reaching it is
        // what asks for a page.
        rows.scrollBy(0, -100_000)
        rows.scrollBy(0, 100_000)
        waitFor { rows.rows() == minOf(count, 40) }
    }

    @Test
    fun theOverviewShowsCountFirstCommentsAndShowAll() {
        TourDetailsActivity.show(TourId("t2"), context)
        val empty = startedActivity<TourDetailsActivity>()
        // t2 has no comments, so its tour screen titles the section No comments.
        waitFor { empty.showsText(title(0)) }
        val count = post(station("t3", "p34"), 4)
        TourPointDetailsActivity.show(context, TourId("t3"), TourPointId("p34"))
        val station = startedActivity<TourPointDetailsActivity>()
        // The station has at least the four comments just posted, yet its overview lists only
        // three. Show all then opens the full list.
        waitFor { station.showsText(title(count)) && (station.byId(R.id.comments_container) as ViewGroup).childCount == 3 }
        station.byId(R.id.show_all).performClick()
        val all = startedActivity<CommentsActivity>().byId(R.id.recycler_view) as RecyclerView
        waitFor { all.rows() == count }
    }

    @Test
    fun itsAuthorDeletesACommentInTheListOrTheOverviewAndTheOverviewRefreshes() {
        // No other test posts to p42, so the overview lists all of its comments.
        PreferencesStore.getInstance(context).setLoginData(runBlocking { (api.login("anna", "vienna2024") as ApiCallSuccess).value })
        val station = station("t4", "p42")
        val count = post(station, 2)
        TourPointDetailsActivity.show(context, TourId("t4"), TourPointId("p42"))
        val details = startedActivity<TourPointDetailsActivity>()
        // True only when a delete button exists and is shown.
        val canDelete = { a: android.app.Activity -> a.findViewById<View>(R.id.delete)?.isShown == true }
        waitFor { details.showsText(title(count)) && canDelete(details) }
        CommentsActivity.show(context, station)
        val list = startedActivity<CommentsActivity>()
        waitFor { canDelete(list) }
        // Deleting in the list must also refresh the details screen that is still open underneath.
        list.byId(R.id.delete).performClick()
        // The rows are fetched again, so the button below is of a comment that still exists.
        waitFor { details.showsText(title(count - 1)) && (details.byId(R.id.comments_container) as ViewGroup).childCount == count - 1 }
        details.byId(R.id.delete).performClick()
        waitFor { details.showsText(title(count - 2)) }
    }

    @Test
    fun aNewCommentReachesTheServerAndCountsInTheCachedTour() {
        // The count is read from the server first, so the expected titles do not depend on
        // comments posted earlier.
        val count = station("t5", "p51").numberOfComments
        TourPointDetailsActivity.show(context, TourId("t5"), TourPointId("p51"))
        val station = startedActivity<TourPointDetailsActivity>()
        waitFor { station.showsText(title(count)) }
        station.byId(R.id.create_comment).performClick()
        val create = startedActivity<CreateCommentActivity>().restored()
        waitFor { create.byId(R.id.position).isShown }
        (create.byId(R.id.text) as EditText).setText("Bring a jacket")
        // Send stays disabled until the terms are tapped.
        assertFalse(create.byId(R.id.send).isEnabled)
        create.byId(R.id.terms).performClick()
        create.byId(R.id.send).performClick()
        waitFor { station.showsText(title(count + 1)) && station.showsText("Bring a jacket") }
        assertTrue(create.isFinishing)
        // The new comment must raise the count stored in the cached tour as well, not only the
        // count on screen.
        assertEquals(count + 1, TourWithPoints.getFromCache(TourId("t5"), context)!!.point(TourPointId("p51"))!!.numberOfComments)
    }

    @Test
    fun aNewCommentChangesOnlyItsStationInTheCachedTour() = runBlocking {
        val t = (TourWithPoints.load(TourId("t5")) as ApiCallSuccess).value
        val comment = Comment(CommentId("x"), "Nice", DateTime("2024-05-01 10:00:00"), null, null, 3)
        t.points[2].incrementNumberOfComments(1, comment, context)
        // Only the third point may change: its count rises by one and the comment goes first in
        // audioComments. Comparing the whole list catches a change to any other point.
        val expected = t.points.mapIndexed { i, p ->
            if (i == 2) p.copy(numberOfComments = p.numberOfComments + 1, audioComments = listOf(comment) + p.audioComments) else p
        }
        assertEquals(expected, TourWithPoints.getFromCache(TourId("t5"), context)!!.points)
    }

    @Test
    fun anAudioCommentShowsItsDataAndOpensTheAuthor() {
        AudioCommentActivity.show(context, TourId("t1"), TourPointId("p14"), CommentId("c3"))
        val audio = startedActivity<AudioCommentActivity>()
        waitFor { audio.showsText("The south tower climb is worth it: 343 steps!") }
        // The author, the duration and the date of comment c3 must all be shown.
        assertTrue(audio.showsText("max") && audio.showsText("0:04") && audio.showsText("Jul 19, 2024"))
        audio.byId(R.id.username).performClick()
        val next = shadowOf(context).nextStartedActivity
        // Tapping the author starts UserDetailsActivity with the author's id in the userId extra.
        assertEquals(UserDetailsActivity::class.java.name to "u2", next.component!!.className to next.getStringExtra("userId"))
        val restored = audio.restored()
        waitFor { restored.showsText("The south tower climb is worth it: 343 steps!") }

        // Without a comment id it shows its station alone.
        AudioCommentActivity.show(context, TourId("t1"), TourPointId("p14"), null)
        val station = startedActivity<AudioCommentActivity>()
        waitFor { station.showsText("St. Stephen's Cathedral") }
    }

    @Test
    fun aReportNeedsAReason() {
        TourDetailsActivity.show(TourId("t4"), context)
        val details = startedActivity<TourDetailsActivity>()
        waitFor { details.showsText("Lovely tour") }
        details.byId(R.id.report).performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(dialog.findViewsWithText(details.getString(R.string.comments_report)))
        // Sending with an empty reason must show the empty-reason message in the dialog.
        dialog.tap(R.id.send)
        assertTrue(dialog.findViewsWithText(details.getString(R.string.report_comment_reason_empty)))
        dialog.findViewById<EditText>(R.id.report_reason)!!.setText("Spam")
        dialog.tap(R.id.send)
        // Once a reason is given, the report is sent and a success dialog follows.
        waitFor { latestDialogText() == details.getString(R.string.report_comment_success) }
    }
}

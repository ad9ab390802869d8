package com.selvivan

import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.selvivan.TestSupport.context
import com.selvivan.TestSupport.waitFor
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
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CommentsTest {
    private val api get() = PreferencesStore.getInstance(context).apiAccess

    @Before
    fun server() = TestSupport.useServer()

    /** From the server, without caching it. */
    private fun tour(id: String) = runBlocking { (api.getTour(TourId(id)) as ApiCallSuccess).value }

    private fun post(container: CommentsContainer, count: Int) =
        runBlocking { repeat(count) { api.createComment(container, "Note $it", null, "Eva") } }

    @Test
    fun theListShowsATourAndPagesAStation() {
        CommentsActivity.show(context, tour("t1").tour)
        val tourList = startedActivity<CommentsActivity>()
        waitFor { tourList.showsText("Clear directions and lots of stories we didn't know.") }
        assertTrue(tourList.showsText("Great walk, took us about 90 minutes"))
        val station = tour("t3").point(TourPointId("p33"))!!
        post(station, 21)
        CommentsActivity.show(context, station)
        val list = startedActivity<CommentsActivity>().byId(R.id.recycler_view) as RecyclerView
        waitFor { list.adapter!!.itemCount == 20 }
        list.scrollToPosition(19)
        waitFor { list.adapter!!.itemCount == 21 }
    }

    @Test
    fun theOverviewShowsCountFirstCommentsAndShowAll() {
        TourDetailsActivity.show(TourId("t2"), context)
        val empty = startedActivity<TourDetailsActivity>()
        waitFor { empty.showsText("No comments") }
        post(tour("t3").point(TourPointId("p34"))!!, 4)
        TourPointDetailsActivity.show(context, TourId("t3"), TourPointId("p34"))
        val station = startedActivity<TourPointDetailsActivity>()
        waitFor { station.showsText("Comments (4)") && (station.byId(R.id.comments_container) as ViewGroup).childCount == 3 }
        station.byId(R.id.show_all).performClick()
        val all = startedActivity<CommentsActivity>().byId(R.id.recycler_view) as RecyclerView
        waitFor { all.adapter!!.itemCount == 4 }
    }

    @Test
    fun itsAuthorDeletesACommentAndTheOverviewRefreshes() {
        PreferencesStore.getInstance(context).setLoginData(runBlocking { (api.login("anna", "vienna2024") as ApiCallSuccess).value })
        post(tour("t4").point(TourPointId("p42"))!!, 1)
        TourPointDetailsActivity.show(context, TourId("t4"), TourPointId("p42"))
        val station = startedActivity<TourPointDetailsActivity>()
        waitFor { station.showsText("Comments (1)") }
        station.byId(R.id.delete).performClick()
        waitFor { station.showsText("No comments") }
    }

    @Test
    fun aNewCommentReachesTheServerAndCountsInTheCachedTour() {
        TourPointDetailsActivity.show(context, TourId("t5"), TourPointId("p51"))
        val station = startedActivity<TourPointDetailsActivity>()
        waitFor { station.showsText("No comments") }
        station.byId(R.id.create_comment).performClick()
        val create = startedActivity<CreateCommentActivity>()
        waitFor { create.byId(R.id.position).isShown }
        (create.byId(R.id.text) as EditText).setText("Bring a jacket")
        assertFalse(create.byId(R.id.send).isEnabled)
        create.byId(R.id.terms).performClick()
        create.byId(R.id.send).performClick()
        waitFor { station.showsText("Comments (1)") && station.showsText("Bring a jacket") }
        assertTrue(create.isFinishing)
        assertEquals(1, TourWithPoints.getFromCache(TourId("t5"), context)!!.point(TourPointId("p51"))!!.numberOfComments)
    }

    @Test
    fun anAudioCommentShowsItsDataAndOpensTheAuthor() {
        AudioCommentActivity.show(context, TourId("t1"), TourPointId("p14"), CommentId("c3"))
        val audio = startedActivity<AudioCommentActivity>()
        waitFor { audio.showsText("The south tower climb is worth it: 343 steps!") }
        assertTrue(audio.showsText("max") && audio.showsText("0:04") && audio.showsText("Jul 19, 2024"))
        audio.byId(R.id.username).performClick()
        val next = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(UserDetailsActivity::class.java.name to "u2", next.component!!.className to next.getStringExtra("userId"))
    }

    @Test
    fun aReportNeedsAReason() {
        TourDetailsActivity.show(TourId("t4"), context)
        val details = startedActivity<TourDetailsActivity>()
        waitFor { details.showsText("Lovely tour") }
        details.byId(R.id.report).performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        dialog.findViewById<android.view.View>(R.id.send)!!.performClick()
        assertTrue(dialog.findViewsWithText(details.getString(R.string.report_comment_reason_empty)))
        dialog.findViewById<EditText>(R.id.report_reason)!!.setText("Spam")
        dialog.findViewById<android.view.View>(R.id.send)!!.performClick()
        waitFor { ShadowDialog.getLatestDialog().findViewById<android.view.View>(android.R.id.message) != null }
        assertEquals(details.getString(R.string.report_comment_success), latestDialogText())
    }
}

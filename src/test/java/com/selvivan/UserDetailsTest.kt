/*
 * Opens UserDetailsActivity for two users of the local server on a tall, narrow screen. The first
 * test checks the user's fields, description and tour rows, calls the pull-to-refresh listener
 * directly and waits for both the user and the tour list to be replaced by new objects, then
 * rebuilds the page from saved state. The second test taps the website and checks the address it
 * opens.
 */
package com.selvivan

import android.net.Uri
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selvivan.TestSupport.context
import com.selvivan.TestSupport.waitFor
import com.selvivan.tour.ui.lists.TourImageListItem
import com.selvivan.user.UserId
import com.selvivan.user.ui.UserDetailsActivity
import com.selvivan.user.ui.UserDetailsViewModel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class UserDetailsTest {
    @Test
    fun theUserPageShowsTheAuthorAndTheirToursAndPullingReloadsBoth() {
        TestSupport.useServer()
        UserDetailsActivity.show(context, UserId("u1"))
        val user = startedActivity<UserDetailsActivity>()
        val list = user.byId(R.id.recyclerview) as RecyclerView
        // Titles of the attached TourImageListItem rows only; other row types are skipped.
        val titles = { (0 until list.childCount).mapNotNull { (list.getChildAt(it) as? TourImageListItem)?.binding?.title?.text?.toString() } }
        // Waits for both the three tour rows and a drawable on user_image, as each can arrive
        // separately.
        waitFor { titles().size == 3 && (user.byId(R.id.user_image) as ImageView).drawable != null }
        assertEquals(listOf("Imperial Vienna: From the Hofburg to St. Stephen's", "Vienna's Coffee Houses", "Naschmarkt and the Secession"), titles())
        assertEquals("Vienna", (user.byId(R.id.city) as TextView).text.toString())
        for (text in listOf("Austria", "Mar 14, 2019", "https://example.org/vienna-city-walks", "Anna Berger"))
            assertTrue(text, user.showsText(text))
        // The description goes into a WebView through loadDataWithBaseURL, whose data the shadow
        // keeps.
        assertTrue(shadowOf(user.byId(R.id.description) as WebView).lastLoadDataWithBaseURL.data.contains("Licensed Vienna guide since 2009"))

        // The refresh listener is read by reflection from SwipeRefreshLayout's private mListener
        // field and called directly, as a pull gesture would call it; a renamed field throws
        // NoSuchFieldException.
        val swipe = user.byId(R.id.swipe_refresh) as SwipeRefreshLayout
        val userBefore = ViewModelProvider(user)[UserDetailsViewModel::class.java].user.value
        val toursBefore = (list.adapter as ListAdapter<*, *>).currentList
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Both the user and the tours are loaded again.
        waitFor {
            // Identity comparison counts any reload, even one whose content is equal to the first.
            ViewModelProvider(user)[UserDetailsViewModel::class.java].user.value !== userBefore &&
                (list.adapter as ListAdapter<*, *>).currentList !== toursBefore && titles().size == 3
        }
        val restored = user.restored()
        // The adapter's itemCount is read instead of attached rows, so it does not depend on
        // layout.
        waitFor { restored.showsText("Anna Berger") && (restored.byId(R.id.recyclerview) as RecyclerView).adapter!!.itemCount == 4 }
    }

    @Test
    fun aWebsiteWithoutSchemeOpensAsAWebPage() {
        TestSupport.useServer()
        UserDetailsActivity.show(context, UserId("u2"))
        val user = startedActivity<UserDetailsActivity>()
        waitFor { user.showsText("maxhuber.example") }
        user.byId(R.id.website).performClick()
        // The website is shown without a scheme, yet the intent's data carries http.
        assertEquals(Uri.parse("http://maxhuber.example"), shadowOf(context).nextStartedActivity.data)
    }
}

/*
 * Robolectric tests of the navigation drawer in MainActivity and the screens it opens. They cover
 * which rows a guest or a logged-in user sees, which activity each row starts, and login, logout,
 * feedback and the server URL preference. main is created lazily on first use, after the test
 * server and the location permission are set up. The helpers read row titles from the drawer
 * adapter, tap a row by its title and build the activity that the tap started.
 */
package com.selvivan

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.selvivan.TestSupport.waitFor
import com.selvivan.common.PreferencesStore
import com.selvivan.common.ui.FeedbackActivity
import com.selvivan.common.ui.LoginActivity
import com.selvivan.common.ui.PreferencesActivity
import com.selvivan.tour.ui.lists.TourListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DrawerAndAccountTest {
    private val prefs get() = PreferencesStore.getInstance(TestSupport.context)
    /**
     * Lazy, so that the first use in each test sets up the server and the permission before
     * MainActivity starts.
     */
    private val main by lazy {
        TestSupport.useServer()
        TestSupport.grant(android.Manifest.permission.ACCESS_FINE_LOCATION)
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Joins the text of every TextView below v, depth first. For example, a row holding TextViews
     * a and b gives ab.
     */
    private fun text(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString("") { text(v.getChildAt(it)) }
        else -> ""
    }

    /** The items' titles; section rows (TextViews) count as "". */
    private val rows get() = main.findViewById<ListView>(R.id.drawer_list)!!.let { l -> (0 until l.adapter.count).map { l.adapter.getView(it, null, l).let { v -> if (v is TextView) "" else text(v) } } }

    /**
     * Gives one Boolean per string id, in order, telling whether some row has exactly that title.
     */
    private fun has(vararg ids: Int) = ids.map { rows.contains(main.getString(it)) }

    /** Taps the drawer row titled with the string id; returns the intent it started. */
    private fun tap(id: Int): Intent? {
        val l = main.findViewById<ListView>(R.id.drawer_list)!!
        val at = rows.indexOf(main.getString(id))
        l.performItemClick(l.adapter.getView(at, null, l), at, l.adapter.getItemId(at))
        // Idling the main looper runs the click's work before the started intent is read. A null
        // result means the row started no activity.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(TestSupport.context).nextStartedActivity
    }

    /**
     * Asserts that the tapped row started class c, then builds that activity from the same intent
     * so that its extras reach it.
     */
    private fun <A : Activity> open(c: Class<A>, id: Int) = Robolectric.buildActivity(c, tap(id)!!.also { assertEquals(c.name, it.component!!.className) }).setup().get()

    @Test
    fun drawerItemsOpenWhatTheyName() {
        assertEquals(listOf(true, false, false), has(R.string.home_login, R.string.login_logout, R.string.home_own_guides))
        val list = open(TourListActivity::class.java, R.string.drawer_guides_liked)
        assertEquals(main.getString(R.string.drawer_guides_liked), list.actionBarTitle)
        // The liked list receives its type in the string extra listType.
        assertEquals("LIKED", list.intent.getStringExtra("listType"))
        mapOf(R.string.home_login to LoginActivity::class.java, R.string.preferences_title to PreferencesActivity::class.java,
            R.string.drawer_actions_feedback to FeedbackActivity::class.java).forEach { (t, c) ->
            assertEquals(c.name, tap(t)!!.component!!.className)
        }
        // Rate app starts no activity and asks its question in a dialog instead.
        assertNull(tap(R.string.drawer_actions_rate_app))
        assertEquals(main.getString(R.string.rate_app_question), latestDialogText())
    }

    @Test
    fun loginLogoutFeedbackAndPreferences() {
        val login = open(LoginActivity::class.java, R.string.home_login)
        login.findViewById<TextView>(R.id.username)!!.text = "anna"
        login.findViewById<TextView>(R.id.password)!!.text = "vienna2024"
        login.findViewById<View>(R.id.login)!!.performClick()
        waitFor { login.isFinishing }
        assertEquals(listOf("u1", "anna"), prefs.loginData.run { listOf(userId?.value, username) })
        // After login, the login row gives way to logout and own guides.
        assertEquals(listOf(false, true, true), has(R.string.home_login, R.string.login_logout, R.string.home_own_guides))

        tap(R.string.login_logout)
        // Logout clears the stored token at once, before the confirmation appears.
        assertNull(prefs.loginData.token)
        waitFor { main.window.decorView.findViewsWithText(main.getString(R.string.logout_successful)) }
        assertEquals(listOf(true, false), has(R.string.home_login, R.string.login_logout))

        val feedback = open(FeedbackActivity::class.java, R.string.drawer_actions_feedback)
        feedback.findViewById<TextView>(R.id.feedback_text)!!.text = "More Salzburg tours, please"
        feedback.findViewById<View>(R.id.send)!!.performClick()
        waitFor { latestDialogText() == main.getString(R.string.feedback_sent) }

        val preferences = open(PreferencesActivity::class.java, R.string.preferences_title)
        val url = preferences.findViewById<TextView>(R.id.server_url)!!
        assertEquals(TestSupport.server.baseUrl, url.text.toString())
        url.text = "http://tours.example.org"
        preferences.findViewById<View>(R.id.save)!!.performClick()
        // Saving adds a trailing slash to the URL.
        assertEquals("http://tours.example.org/", prefs.serverData.baseUrl)
    }
}

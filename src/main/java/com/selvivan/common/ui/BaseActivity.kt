/*
 * Gives every screen of the app a shared frame: a toolbar header, a navigation drawer and a
 * full-screen loading view, with the screen's own layout placed into the frame's content area. A
 * subclass calls super.onCreate, which creates locationUtil, and then setContentViewFromBinding
 * before anything reads frame, mainView, headerView or drawerLayout. Overridable hooks decide
 * which header buttons appear and what the map button shows. onOptionsItemSelected routes taps
 * first to the drawer toggle and then to the map and search actions. The remaining methods open
 * other screens, dialogs or the share chooser on behalf of this activity.
 */
package com.selvivan.common.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewbinding.ViewBinding
import com.selvivan.R
import com.selvivan.common.NotificationPermissionWrapper
import com.selvivan.databinding.BaseActivityBinding
import com.selvivan.geodata.LocationUtil
import com.selvivan.map.GeoCodeResult
import com.selvivan.map.GeoCodeResultItem
import com.selvivan.map.ui.MapActivity
import com.selvivan.tour.PointWithTour
import com.selvivan.tour.ui.details.TourPointDetailsActivity
import com.selvivan.tour.ui.lists.TourListActivity
import com.selvivan.tour.ui.lists.TourListType

abstract class BaseActivity : AppCompatActivity(), BaseContextOrView {

    /**
     * Assigned only in setContentViewFromBinding; reading it earlier throws, and
     * bindToFullScreenSpinner reads its loading view, so that binding must come after the layout
     * is set.
     */
    internal lateinit var frame: BaseActivityBinding
        private set
    /**
     * Stays null until setContentViewFromBinding, so code running before the layout exists must
     * cope with null.
     */
    var drawerLayout: DrawerLayout? = null
        private set
    lateinit var mainView: View
        private set
    var headerView: HeaderView? = null
        private set
    /**
     * Null until a layout is set; the safe calls in onPostCreate and onOptionsItemSelected then do
     * nothing.
     */
    private var drawerToggle: ActionBarDrawerToggle? = null

    /** Created in onCreate, so that it can still register for activity results. */
    lateinit var locationUtil: LocationUtil
        private set

    val notificationPermissionWrapper = NotificationPermissionWrapper(this)

    /**
     * A new empty Bundle stands in when the intent has no extras, so lookups return null or
     * defaults instead of failing on the bundle itself.
     */
    val intentParameters: Bundle
        get() = intent.extras ?: Bundle()

    var actionBarTitle: String?
        get() = supportActionBar?.title?.toString()
        set(value) {
            supportActionBar?.title = value
        }

    open val isMapActivity: Boolean = false

    open fun shouldShowSearchButton(): Boolean = false

    open fun shouldShowMapButton(): Boolean = false

    open fun currentlyDisplayedTourPoint(): PointWithTour? = null

    override fun baseContext(): Context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        locationUtil = LocationUtil(this)
    }

    /**
     * Builds the shared frame, registers the drawer toggle, adds the drawer fragment once, then
     * inflates the screen's binding into the content frame and returns it so the caller can wire
     * up its views.
     */
    fun <B : ViewBinding> setContentViewFromBinding(inflate: (LayoutInflater) -> B): B {
        frame = BaseActivityBinding.inflate(layoutInflater)
        setContentView(frame.root)
        drawerLayout = frame.root
        mainView = frame.mainView
        headerView = frame.headerView
        setSupportActionBar(frame.headerView)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        drawerToggle = ActionBarDrawerToggle(this, frame.root, R.string.drawer_open, R.string.drawer_close)
            .also { frame.root.addDrawerListener(it) }
        // After a recreation the fragment manager has restored the drawer fragment already.
        if (supportFragmentManager.findFragmentById(R.id.navigation_drawer) == null) {
            supportFragmentManager.beginTransaction().add(R.id.navigation_drawer, NavigationDrawerFragment()).commit()
        }
        val binding = inflate(layoutInflater)
        // Index 0 keeps the full-screen loading view on top of the content.
        frame.contentFrame.addView(binding.root, 0)
        return binding
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        drawerToggle?.syncState()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // The map button is left out on the map screen itself even when shouldShowMapButton
        // returns true.
        headerView?.addButtons(menu, shouldShowMapButton() && !isMapActivity, shouldShowSearchButton())
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle takes the home button first, so a tap on it opens or closes the drawer
        // instead of reaching the cases below.
        if (drawerToggle?.onOptionsItemSelected(item) == true) return true
        when (item.itemId) {
            R.id.header_map -> showMap()
            R.id.header_search -> askForSearchQuery()
            else -> return super.onOptionsItemSelected(item)
        }
        // Reached only for the map and search items, which count as handled.
        return true
    }

    open fun showMap() {
        // When the screen shows a tour point, the map centres on it with its tour; otherwise it
        // starts from the last known location.
        val point = currentlyDisplayedTourPoint()
        if (point != null) MapActivity.showTourPoint(this, point.point, point.tourWithPoints)
        else MapActivity.showWithLastLocation(this)
    }

    /**
     * Does nothing by default; screens that can show a geocode result override it.
     */
    open fun showGeoCodeResult(item: GeoCodeResultItem, result: GeoCodeResult) {}

    open fun showDetailsForStation(pointWithTour: PointWithTour) {
        TourPointDetailsActivity.show(this, pointWithTour.tourId, pointWithTour.id)
    }

    /**
     * Shows a dialog with one text field; the search button closes it and opens the search results
     * list.
     */
    private fun askForSearchQuery() {
        val input = EditText(this).apply { setHint(R.string.search_hint) }
        AlertDialog.Builder(this)
            .setTitle(R.string.search_title)
            .setView(input)
            .setPositiveButton(R.string.header_search) { dialog, _ ->
                dialog.cancel()
                val query = input.text.toString().trim()
                // A blank or whitespace-only query only closes the dialog.
                if (query.isNotEmpty()) TourListActivity.showSearchResults(this, query)
            }
            .setNegativeButton(R.string.common_cancel) { dialog, _ -> dialog.cancel() }
            .create()
            .show()
    }

    fun showAllGuides() = TourListActivity.show(this, TourListType.ALL)

    fun showNearGuidesAsList() = TourListActivity.show(this, TourListType.NEAR)

    fun showPopularGuides() = TourListActivity.show(this, TourListType.POPULAR)

    fun showNewGuides() = TourListActivity.show(this, TourListType.NEW)

    fun showLastViewedGuides() = TourListActivity.show(this, TourListType.LAST_VIEWED)

    fun showLikedGuides() = TourListActivity.show(this, TourListType.LIKED)

    fun showDownloadedGuides() = TourListActivity.show(this, TourListType.DOWNLOADED)

    fun showOwnGuides() = TourListActivity.show(this, TourListType.OWN)

    fun showLogin() = LoginActivity.show(this)

    fun showPreferences() = PreferencesActivity.show(this)

    fun shareApp() {
        // Plain-text share whose text embeds the variant's store URL; createChooser lets the user
        // pick the target app each time.
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, msg(R.string.share_text, appVariant.playStoreUrl()))
        startActivity(Intent.createChooser(send, msg(R.string.drawer_actions_share)))
    }

    fun showAbout() = alert(msg(R.string.about_text))

    fun showFaq() = alert(msg(R.string.faq_text))
}

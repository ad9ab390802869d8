/*
 * Builds the app's navigation drawer as a ListView of section headers and clickable entries, each
 * carrying lambdas that decide its visibility and its click action. The companion holds one fixed,
 * ordered catalog of four sections. createFilteredDrawerItems evaluates each entry's active
 * predicate against a DrawerState snapshot of variant, login data and resources, and the result
 * replaces drawerItems. listAdapter renders drawerItems by index, and the click listener maps a
 * row id back to that same index and runs the item's action with the fragment as receiver.
 * onViewCreated must assign drawerItems before attaching the adapter, and later userId changes
 * rebuild the list and notify the adapter.
 */
package com.selvivan.common.ui

import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import com.facebook.login.LoginManager
import com.google.android.material.snackbar.Snackbar
import com.selvivan.R
import com.selvivan.common.AppVariant
import com.selvivan.common.PreferencesStore
import com.selvivan.databinding.NavigationDrawerFragmentBinding
import com.selvivan.user.LoginData

class NavigationDrawerFragment :
    BaseFragmentWithLocationProvider<NavigationDrawerFragmentBinding>(
        NavigationDrawerFragmentBinding::inflate,
    ) {

    /**
     * Common shape of list rows. title and active are lambdas with DrawerState as receiver, so
     * they are evaluated each time a state is passed rather than fixed when the catalog is built.
     */
    sealed class DrawerEntry {
        abstract val title: DrawerState.() -> String
        abstract val active: DrawerState.() -> Boolean

        /**
         * Non-clickable header row. In the catalog below, every section's active returns true, so
         * headers stay visible even when all of their items are filtered out.
         */
        data class DrawerSection(
            override val title: DrawerState.() -> String,
            override val active: DrawerState.() -> Boolean,
        ) : DrawerEntry() {
            /** Convenience constructor taking a String resource id as first parameter. */
            constructor(titleKey: Int, active: DrawerState.() -> Boolean)
                : this({ resources.getString(titleKey) }, active)
        }

        /**
         * Clickable row. icon is a drawable resource id or null, and action runs with the fragment
         * as receiver, so calls like baseActivity() inside it resolve on the fragment.
         */
        data class DrawerItem(
            override val title: DrawerState.() -> String,
            val icon: Int?,
            override val active: DrawerState.() -> Boolean,
            val action: NavigationDrawerFragment.() -> Unit,
        ) : DrawerEntry() {
            /** Convenience constructor taking a String resource id as first parameter. */
            constructor(
                titleKey: Int,
                icon: Int?,
                active: DrawerState.() -> Boolean,
                action: NavigationDrawerFragment.() -> Unit,
            ) : this({ resources.getString(titleKey) }, icon, active, action)
        }
    }

    companion object {
        /**
         * Lazy because this property is declared before the section vals. Computed eagerly during
         * companion initialization, it would read sections that are not assigned yet. It flattens
         * each section to its header followed by its items, in allSections order.
         */
        private val unfilteredDrawerItems: List<DrawerEntry> by lazy {
            allSections.flatMap { it.toList() }
        }

        private val guidesSection = DrawerSectionWithItems(
            DrawerEntry.DrawerSection(
                R.string.drawer_section_guides,
                { true },
            ),
            listOf(
                DrawerEntry.DrawerItem(
                    R.string.drawer_guides_all,
                    R.drawable.ic_view_list_white_24dp,
                    { true },
                    { baseActivity().showAllGuides() },
                ),
                DrawerEntry.DrawerItem(
                    R.string.drawer_guides_near,
                    R.drawable.ic_gps_fixed_dark_24dp,
                    { true },
                    { showNearGuidesAsList() },
                ),
                DrawerEntry.DrawerItem(
                    R.string.drawer_guides_popular,
                    R.drawable.ic_stars_dark_24dp,
                    { true },
                    { baseActivity().showPopularGuides() },
                ),
                DrawerEntry.DrawerItem(
                    R.string.drawer_guides_new,
                    R.drawable.ic_sort_dark_24dp,
                    { true },
                    { baseActivity().showNewGuides() },
                ),
                DrawerEntry.DrawerItem(
                    R.string.drawer_guides_last_viewed,
                    R.drawable.ic_history_dark_24dp,
                    { true },
                    { baseActivity().showLastViewedGuides() },
                ),
                DrawerEntry.DrawerItem(
                    R.string.drawer_guides_liked,
                    R.drawable.heart_dark_24dp,
                    { true },
                    { baseActivity().showLikedGuides() },
                ),
                DrawerEntry.DrawerItem(
                    R.string.drawer_guides_downloaded,
                    R.drawable.ic_file_download_dark_24dp,
                    { true },
                    { baseActivity().showDownloadedGuides() },
                ),
            ),
        )

        /**
         * Filtering example: with loginData.userId null this section yields its header plus Login.
         * With a non-null id it yields the header, Logout and Own guides.
         */
        private val accountSection = DrawerSectionWithItems(
            DrawerEntry.DrawerSection(
                { resources.getString(R.string.home_login) },
                { true },
            ),
            listOf(
                DrawerEntry.DrawerItem(
                    R.string.home_login,
                    R.drawable.ic_person_dark_24dp,
                    { loginData.userId == null },
                    { baseActivity().showLogin() },
                ),
                DrawerEntry.DrawerItem(
                    R.string.login_logout,
                    R.drawable.ic_exit_to_app_white_24,
                    { loginData.userId != null },
                    { logout() },
                ),
                DrawerEntry.DrawerItem(
                    R.string.home_own_guides,
                    R.drawable.ic_mic_dark_24dp,
                    { loginData.userId != null },
                    { baseActivity().showOwnGuides() },
                ),
            ),
        )

        private val actionsSection: DrawerSectionWithItems = DrawerSectionWithItems(
            DrawerEntry.DrawerSection(
                R.string.drawer_sections_actions,
                { true },
            ),
            listOf(
                DrawerEntry.DrawerItem(
                    R.string.preferences_title,
                    R.drawable.ic_settings_white_24dp,
                    { true },
                    { baseActivity().showPreferences() },
                ),
                DrawerEntry.DrawerItem(
                    R.string.drawer_actions_feedback,
                    R.drawable.ic_feedback_white_24dp,
                    { true },
                    { FeedbackActivity.show(baseContext()) },
                ),
                DrawerEntry.DrawerItem(
                    R.string.drawer_actions_rate_app,
                    R.drawable.ic_star_white_24dp,
                    { true },
                    { showRateAppDialog() },
                ),
                DrawerEntry.DrawerItem(
                    R.string.drawer_actions_share,
                    R.drawable.ic_share_white_24dp,
                    { true },
                    { baseActivity().shareApp() },
                ),
            ),
        )
        /**
         * The first website entry always shows. The second one, titled from the variant, shows
         * only when appVariant.isMainApp is false.
         */
        private val infoSection = DrawerSectionWithItems(
            DrawerEntry.DrawerSection(
                R.string.drawer_section_info,
                { true },
            ),
            listOf(
                DrawerEntry.DrawerItem(
                    R.string.home_about,
                    R.drawable.ic_info_outline_white_24dp,
                    { true },
                    { baseActivity().showAbout() },
                ),
                DrawerEntry.DrawerItem(
                    R.string.common_faq,
                    R.drawable.ic_baseline_help_outline_dark_24,
                    { true },
                    { baseActivity().showFaq() },
                ),
                DrawerEntry.DrawerItem(
                    R.string.drawer_info_website,
                    R.drawable.ic_home_dark_24,
                    { true },
                    { showBrowser(appVariant.websiteUrl()) },
                ),
                DrawerEntry.DrawerItem(
                    { appVariant.websiteTitle() },
                    R.drawable.ic_home_dark_24,
                    { !appVariant.isMainApp },
                    { showBrowser(appVariant.variantWebsiteUrl()) },
                ),
                DrawerEntry.DrawerItem(
                    R.string.drawer_info_facebook,
                    R.drawable.ic_facebook,
                    { true },
                    { showFacebookPage() },
                ),
            ),
        )

        /**
         * The order of this list is the order of rows in the drawer.
         */
        internal val allSections: List<DrawerSectionWithItems> by lazy {
            listOf(guidesSection, accountSection, actionsSection, infoSection)
        }
    }

    data class DrawerSectionWithItems(
        val section: DrawerEntry.DrawerSection,
        val items: List<DrawerEntry.DrawerItem>,
    ) {
        /**
         * Header first, then items, so the flattened list keeps each header directly above its own
         * entries.
         */
        fun toList(): List<DrawerEntry> = listOf(section) + items
    }

    /**
     * Both buttons cancel the dialog before acting. The positive button opens the variant's store
     * URL through showBrowser, and the negative button opens feedback.
     */
    fun showRateAppDialog() = AlertDialog.Builder(baseContext())
        .setMessage(msg(R.string.rate_app_question))
        .setPositiveButton(msg(R.string.rate_app_go_to_playstore)) { d, _ ->
            d.cancel()
            showBrowser(appVariant.playStoreUrl())
        }
        .setNegativeButton(msg(R.string.rate_app_use_feedback)) { d, _ ->
            d.cancel()
            FeedbackActivity.show(baseContext())
        }
        .create()
        .show()

    fun showNearGuidesAsList() {
        baseActivity().showNearGuidesAsList()
    }

    /**
     * Current filtered rows, indexed by adapter position. It is lateinit, so the adapter must not
     * be queried before onViewCreated assigns it.
     */
    lateinit var drawerItems: List<DrawerEntry>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val listView: ListView = binding.drawerList

        // Only the main app gets the image header, added as non-selectable. Because it shifts
        // ListView positions by one, the click listener reads the id rather than the position.
        if (appVariant.isMainApp) {
            val drawerHeader = layoutInflater().inflate(
                R.layout.drawer_header,
                null,
                false,
            ) as ImageView
            listView.addHeaderView(drawerHeader, null, false)
        }

        // Assigned before the adapter is attached, because attaching it leads to getCount and
        // getView calls, which read drawerItems.
        drawerItems = createFilteredDrawerItems()
        listView.adapter = listAdapter
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position: Int, id: Long ->
                val item = drawerItems[id.toInt()]
                if (item is DrawerEntry.DrawerSection) {
                    // no action
                    return@OnItemClickListener
                }
                item as DrawerEntry.DrawerItem

                val activity = baseActivity()
                // drawerLayout may be null, in which case no drawer is closed and the action still
                // runs.
                val drawerLayout: DrawerLayout? = activity.drawerLayout
                drawerLayout?.closeDrawers()

                item.action(this)
            }

        // Maps the login stream to its userId and drops repeats, so only a change of id, such as
        // login or logout, triggers reloadList, not other changes to login data. Observing with
        // viewLifecycleOwner ends delivery when the view is destroyed.
        val loginIdLiveData =
            PreferencesStore.getInstance(activity())
                .loginLiveData
                .map { it.userId }
                .distinctUntilChanged()
        loginIdLiveData.observe(viewLifecycleOwner) {
            reloadList()
        }
    }

    private fun reloadList() {
        drawerItems = createFilteredDrawerItems()
        // The adapter reads drawerItems on every call, so swapping the reference and notifying is
        // enough to redraw. The adapter keeps no copy of the rows.
        listAdapter.notifyDataSetChanged()
    }

    val listAdapter: BaseAdapter = object : BaseAdapter() {
        // Two view types keep convertView recycling separate: type 0 rows only get TextViews back
        // and type 1 rows only get DrawerListItemViews, which is what makes the casts in getView
        // hold.
        override fun getViewTypeCount(): Int = 2

        override fun getItemViewType(position: Int): Int =
            if (drawerItems[position] is DrawerEntry.DrawerSection) 0 else 1

        override fun getCount(): Int = drawerItems.size

        override fun getItem(position: Int): Any = drawerItems[position]

        // The id is the position within this adapter, which the click listener relies on to index
        // drawerItems.
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = drawerItems[position]
            return if (item is DrawerEntry.DrawerSection) {
                val textView: TextView = (convertView as TextView?)
                    ?: (
                        layoutInflater().inflate(
                            R.layout.drawer_section,
                            parent,
                            false,
                        ) as TextView
                        )
                // Evaluates the title lambda against a freshly built DrawerState, so
                // resource-based titles use the fragment's current resources.
                textView.text = item.title(drawerState)
                textView
            } else {
                item as DrawerEntry.DrawerItem
                val view: DrawerListItemView =
                    (convertView as DrawerListItemView?)
                        ?: DrawerListItemView(this@NavigationDrawerFragment)
                // The item view receives the fragment and the position rather than the entry
                // itself.
                view.setItem(position)
                view
            }
        }
    }

    internal fun showBrowser(url: String) {
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        activity().startActivity(i)
    }

    /**
     * Takes one DrawerState snapshot for the whole pass, so every predicate in one rebuild sees
     * the same login data. Surviving rows keep catalog order.
     */
    private fun createFilteredDrawerItems(): List<DrawerEntry> =
        mutableListOf<DrawerEntry>()
            .apply {
                val state = drawerState
                val filteredItems = unfilteredDrawerItems.filter { entry ->
                    entry.active(state)
                }
                addAll(filteredItems)
            }

    /**
     * Any Throwable, whether the package lookup fails or starting the page URI fails, falls back
     * to opening the web page through showBrowser.
     */
    fun showFacebookPage() {
        try {
            // Check if Facebook app is installed
            activity().packageManager.getPackageInfo("com.facebook.katana", 0)
            val uri = Uri.parse("fb://page/000000000000000")
            activity().startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (ex: Throwable) {
            showBrowser("https://www.facebook.com/example.page")
        }
    }

    /**
     * Clears the stored login preference and the Facebook SDK session, then confirms with a short
     * snackbar on the activity's main view. The drawer rows change only through the userId
     * observer set up in onViewCreated.
     */
    fun logout() {
        PreferencesStore.getInstance(activity()).setNoLoginWanted()
        LoginManager.getInstance().logOut()

        val baseActivity = baseActivity()
        Snackbar.make(
            baseActivity.mainView,
            R.string.logout_successful,
            Snackbar.LENGTH_SHORT,
        ).show()
    }

    /**
     * Receiver for the title and active lambdas. It bundles only the values those lambdas read.
     */
    data class DrawerState(
        val appVariant: AppVariant,
        val loginData: LoginData,
        val resources: Resources,
    )

    /**
     * Builds a new DrawerState from the fragment's current values on every read, so code needing
     * one consistent view should read it once.
     */
    val drawerState: DrawerState
        get() = DrawerState(
            appVariant = this.appVariant,
            loginData = this.loginData,
            resources = this.resources,
        )
}

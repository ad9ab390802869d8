/*
 * Hosts one tour list screen, chosen by the TourListType in the intent. onCreate reads the type,
 * query and optional reference location and hands them to TourListViewModel. It then inserts the
 * fragment for the type, unless one survived recreation. A near list with no location in the
 * intent first asks for the device location, and shows the list whether or not a fix arrives. The
 * companion builds the intents, so start this screen through its show functions.
 */
package com.selvivan.tour.ui.lists

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import com.selvivan.common.ui.BaseActivity
import com.selvivan.databinding.TourListActivityBinding
import com.selvivan.geodata.GeoPoint
import com.selvivan.geodata.GeoRect

class TourListActivity : BaseActivity() {
    private lateinit var binding: TourListActivityBinding
    private val model: TourListViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = setContentViewFromBinding(TourListActivityBinding::inflate)
        // The list type extra is required and must name a TourListType constant, or valueOf
        // throws.
        val listType = TourListType.valueOf(intentParameters.getString(LIST_TYPE_PARAM)!!)
        val query = intentParameters.getString(QUERY_PARAM)
        actionBarTitle = msg(listType.titleId)
        headerView?.subtitle = query
        // A reference location exists only when the bundle holds a point; the reference point name
        // must then be present too, and showNearTours always adds it.
        val referenceLocation = GeoPoint.fromBundle(intentParameters)?.let { center ->
            ReferenceLocation(center, NearGuidesReferencePoint.valueOf(intentParameters.getString(REFERENCE_POINT_PARAM)!!),
                    bounds = GeoRect.fromBundleAsJson(BOUNDS_PARAM, intentParameters))
        }
        model.init(TourListSettings(listType, referenceLocation, query = query))

        // A recreated activity gets its fragment back from the fragment manager.
        if (supportFragmentManager.findFragmentById(binding.fragmentContainer.id) != null) return
        if (listType == TourListType.NEAR && model.current.referenceLocation == null) {
            // Without a fix the list shows the no-location error of its loader.
            locationUtil.requestLocation(3600, null) { result ->
                result.location?.let { location ->
                    model.update { it.copy(referenceLocation = ReferenceLocation(GeoPoint(location), NearGuidesReferencePoint.DEVICE_LOCATION)) }
                }
                showList(listType)
            }
        } else {
            showList(listType)
        }
    }

    private fun showList(listType: TourListType) {
        val fragment = when {
            // Types with both tour and station loaders, such as NEAR and LAST_VIEWED, get the pair
            // of tabs.
            listType.loadTours != null && listType.loadTourPoints != null -> TourAndStationListsFragment()
            listType.searchForTours != null -> TourSearchResultFragment()
            else -> TourListFragment()
        }
        // The location callback can arrive after the state has been saved; a plain commit would
        // throw at that point.
        supportFragmentManager.beginTransaction().replace(binding.fragmentContainer.id, fragment).commitAllowingStateLoss()
    }

    companion object {
        private const val LIST_TYPE_PARAM = "listType"
        private const val QUERY_PARAM = "query"
        private const val REFERENCE_POINT_PARAM = "referencePoint"
        private const val BOUNDS_PARAM = "bounds"

        fun show(context: Context, listType: TourListType) {
            context.startActivity(createIntent(context, listType))
        }

        fun showNearTours(context: Context, center: GeoPoint, referencePoint: NearGuidesReferencePoint, viewPortBounds: GeoRect? = null) {
            val intent = createIntent(context, TourListType.NEAR)
                    // The keys GeoPoint.fromBundle reads.
                    .putExtra("latitude", center.lat)
                    .putExtra("longitude", center.lng)
                    .putExtra(REFERENCE_POINT_PARAM, referencePoint.name)
            // Bounds travel as compact JSON under BOUNDS_PARAM and are read back with
            // GeoRect.fromBundleAsJson.
            viewPortBounds?.let { intent.putExtra(BOUNDS_PARAM, it.toJson().toCompactJsonString()) }
            context.startActivity(intent)
        }

        fun showSearchResults(context: Context, query: String) {
            context.startActivity(createIntent(context, TourListType.SEARCH).putExtra(QUERY_PARAM, query))
        }

        private fun createIntent(context: Context, listType: TourListType) =
                Intent(context, TourListActivity::class.java).putExtra(LIST_TYPE_PARAM, listType.name)
    }
}

/*
 * Shows a Mapbox map positioned from intent extras: a point with zoom, an optional rectangle, and
 * an optional tour and tour point, all written by the companion's intent builders. onCreate turns
 * those extras, or on recreation the last polled viewport, into model.initialViewPortInfo. initMap
 * then moves the camera from that value and loads the street or satellite style, and each style
 * load builds a fresh set of annotation managers. A coroutine copies the camera into
 * model.currentViewPortInfo every 200 ms; that value drives reloading tour points, the near-tours
 * list and the location saved in onPause. Toggling location tracking adds or removes listeners
 * that make the camera follow the user's indicator.
 */
package com.selvivan.map.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.selvivan.R
import com.selvivan.common.Logging
import com.selvivan.common.ui.BaseActivity
import com.selvivan.common.ui.withPreviousValue
import com.selvivan.databinding.MapBinding
import com.selvivan.geodata.GeoPoint
import com.selvivan.geodata.GeoRect
import com.selvivan.map.GeoCodeResult
import com.selvivan.map.GeoCodeResultItem
import com.selvivan.map.MapCenterAndZoom
import com.selvivan.map.MapSettingsStore
import com.selvivan.map.MapViewPortInfo
import com.selvivan.tour.FullTourPoint
import com.selvivan.tour.PointWithTour
import com.selvivan.tour.Tour
import com.selvivan.tour.TourId
import com.selvivan.tour.TourPointId
import com.selvivan.tour.TourWithPoints
import com.selvivan.tour.ui.details.TourDetailsActivity
import com.selvivan.tour.ui.details.TourPointDetailsActivity
import com.selvivan.tour.ui.lists.NearGuidesReferencePoint
import com.selvivan.tour.ui.lists.TourListActivity
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.Style
import com.mapbox.maps.extension.localization.localizeLabels
import com.mapbox.maps.extension.observable.eventdata.MapLoadedEventData
import com.mapbox.maps.plugin.animation.easeTo
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.delegates.listeners.OnMapLoadedListener
import com.mapbox.maps.plugin.gestures.gestures
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorBearingChangedListener
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorPositionChangedListener
import com.mapbox.maps.plugin.locationcomponent.location
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Lint's missing-permission check is off for the whole class; within this class the location
 * component is only enabled inside locationUtil.withPermission granted callbacks.
 */
@SuppressLint("MissingPermission")
class MapActivity : BaseActivity() {

    /**
     * Implementing Logging on the companion lets showWithLastLocation call logInfo without an
     * instance.
     */
    companion object : Logging {

        /**
         * These keys are shared by the intent builders below and by extractIntentParameters and
         * extractInitialViewPortInfo, which read the same extras back.
         */
        private const val ZOOM_PARAMETER = "zoomD"
        private const val GEO_RECT = "geoRect"
        private const val CURRENT_TOUR_KEY = "currentTour"
        private const val CURRENT_TOUR_POINT_KEY = "currentTourPoint"

        /**
         * SINGLE_TOP with REORDER_TO_FRONT reuses an existing map instance instead of stacking a
         * new one; the new extras then arrive through onNewIntent.
         */
        private fun createIntent(context: Context) =
            Intent(context, MapActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }

        /**
         * Zoom is the tour's maximum offline-download zoom, or 10.0 when the tour yields no range.
         * The ids are stored as strings, and extractIntentParameters reads them with getString.
         */
        fun createIntentForTourPoint(context: Context, tourPoint: FullTourPoint, tour: TourWithPoints) =
                createIntent(context).apply {
                    addPointAndZoomParameters(this, context, tourPoint.location, tour.minAndMaxZoomForOfflineMapDownload()?.maxZoom?.toDouble() ?: 10.0)
                    putExtra(CURRENT_TOUR_KEY, tourPoint.tourId.toString())
                    putExtra(CURRENT_TOUR_POINT_KEY, tourPoint.id.toString())
                }

        /**
         * A null zoom is replaced by the last stored zoom, so the zoom extra is always present on
         * intents built here.
         */
        private fun addPointAndZoomParameters(
            intent: Intent,
            context: Context,
            geoPoint: GeoPoint,
            zoom: Double?) {
            intent.putExtra("latitude", geoPoint.lat)
            intent.putExtra("longitude", geoPoint.lng)
            if (zoom == null) {
                intent.putExtra(ZOOM_PARAMETER, MapSettingsStore(context).lastLocationAndZoom.zoom)
            } else {
                intent.putExtra(ZOOM_PARAMETER, zoom)
            }
        }

        /**
         * Shows the map with last map location and zoom.
         */
        fun showWithLastLocation(context: Context) {
            // Uses the center and zoom saved by onPause through MapSettingsStore.
            val locationAndZoom = MapSettingsStore(context).lastLocationAndZoom
            logInfo("Show with last location and zoom: $locationAndZoom")
            show(context, locationAndZoom.center, locationAndZoom.zoom)
        }

        /**
         * Tour, point and rect extras are only written when non-null. The rect is stored as
         * compact JSON under GEO_RECT and read back with GeoRect.fromBundleAsJson. When a rect is
         * present, initMap fits it, and the center and zoom go unused for the camera.
         */
        fun show(
            context: Context,
            geoPoint: GeoPoint,
            zoom: Double? = null,
            rect: GeoRect? = null,
            tourId: TourId? = null,
            tourPointId: TourPointId? = null,
        ) {
            val intent = createIntent(context)
            addPointAndZoomParameters(intent, context, geoPoint, zoom)
            tourId?.let {
                intent.putExtra(CURRENT_TOUR_KEY, tourId.value)
            }
            tourPointId?.let {
                intent.putExtra(CURRENT_TOUR_POINT_KEY, tourPointId.value)
            }
            rect?.let {
                intent.putExtra(GEO_RECT, it.toJson().toCompactJsonString())
            }
            context.startActivity(intent)
        }

        fun showTourPoint(context: Context, tourPoint: FullTourPoint, tour: TourWithPoints) {
            context.startActivity(createIntentForTourPoint(context, tourPoint, tour))
        }

        /**
         * Passes both the center of the tour bounds and the bounds themselves. The camera fits the
         * whole tour, while the center still serves as the point extra.
         */
        fun showFullTour(context: Context, tour: Tour, pointToShow: TourPointId?) {
            val rect = tour.bounds()
            show(context, rect.center(), null, rect, tour.id, pointToShow)
        }

    }

    override val isMapActivity: Boolean = true

    override fun shouldShowSearchButton(): Boolean = resources.getBoolean(R.bool.show_search_city_on_map)

    /**
     * Returns null when the model has no tour-with-point, that value has no point, or it carries
     * no tourWithPoints.
     */
    override fun currentlyDisplayedTourPoint(): PointWithTour? {
        val tourWithPoint = model.tourWithPoint.value ?: return null
        val tourPoint = tourWithPoint.point ?: return null
        return PointWithTour(tourPoint, tourWithPoint.tourWithPoints ?: return null)
    }

    /**
     * A non-null bounds means fit that rectangle once the map has loaded. Otherwise the camera is
     * set to center and zoom directly, and a null zoom is simply not set on the CameraOptions.
     */
    data class InitialViewPortInfo(val center: GeoPoint, val zoom: Double?, val bounds: GeoRect?)

    private val model: MapActivityViewModel by viewModels()

    /**
     * Rebuilt by initChangedStyle on every style load; changeOrInitMapStyle destroys the previous
     * set first.
     */
    private var annotationManagers: List<GMAnnotationManager> = emptyList()

    /**
     * Set in onCreate before any observer can fire; the camera helpers do nothing while it is
     * null.
     */
    private var mapboxMap: MapboxMap? = null

    private lateinit var binding: MapBinding

    /**
     * Stored by onCreateOptionsMenu; observers that run before the menu exists skip their updates
     * through the safe calls.
     */
    private var menu: Menu? = null

    /**
     * While tracking, rotates the camera to the bearing reported by the location indicator.
     */
    private val onIndicatorBearingChangedListener = OnIndicatorBearingChangedListener {
        mapboxMap?.setCamera(CameraOptions.Builder().bearing(it).build())
    }

    /**
     * Centers the camera on the indicator. It also moves the gesture focal point to the
     * indicator's screen pixel, so pinch zoom stays anchored on the user's position.
     */
    private val onIndicatorPositionChangedListener = OnIndicatorPositionChangedListener {
            mapboxMap?.setCamera(CameraOptions.Builder().center(it).build())
            binding.mapboxMapView
                .gestures
                .apply { focalPoint = mapboxMap?.pixelForCoordinate(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before the branch below, because observers created later read
        // binding views.
        binding = setContentViewFromBinding(MapBinding::inflate)

        // On recreation the intent is not read again while the view model still holds the last
        // polled viewport, so the camera returns there. Bounds are dropped so an earlier rectangle
        // is not fitted again.
        if (savedInstanceState == null) {
            // Skipped on recreation when a polled viewport exists; extractIntentParameters also
            // calls model.init, so that call happens only on first creation or when no viewport
            // was recorded.
            extractIntentParameters()
        } else {
            model.currentViewPortInfo.value?.let {
                model.initialViewPortInfo.value =
                    InitialViewPortInfo(it.center, it.zoom, null)
            } ?: extractIntentParameters()
        }

        // Assigned before initMap so doAfterMapLoaded, zoomRectIntoView and the listeners can
        // reach the map.
        val map = binding.mapboxMapView.getMapboxMap()
        mapboxMap = map
        initMap(map)

        // Only flips the flag; the observer below does all tracking work.
        binding.gpsPosition.setOnClickListener { model.myLocationTracked.value = !model.isMyLocationTracked }

        // Tracking on, with the component inactive: asks for permission. A denial sets the flag
        // back to false, which reruns this observer and removes the listeners. A grant enables the
        // component and adds the listeners. Tracking off: both listeners are removed.
        model.myLocationTracked.observe(this) { isTracked ->
            fun activatePositionListener(locationComponentPlugin: LocationComponentPlugin) {
                // One-shot location request that eases the camera to the current position,
                // separate from the continuous indicator listeners.
                locationUtil.requestLocation { location -> animateTo(location) }
                locationComponentPlugin.addOnIndicatorPositionChangedListener(
                    onIndicatorPositionChangedListener
                )
                locationComponentPlugin.addOnIndicatorBearingChangedListener(
                    onIndicatorBearingChangedListener
                )
            }

            binding.gpsPosition.isSelected = isTracked
            val locationComponentPlugin = binding.mapboxMapView.location

            if (isTracked) {
                if (!isLocationComponentActive()) {
                    locationUtil.withPermission(deniedCallback = { model.myLocationTracked.value = false },
                                                permissionGrantedCallback = {
                                                    activateLocationComponent()
                                                    activatePositionListener(locationComponentPlugin)
                                                }
                    )
                } else {
                    activatePositionListener(locationComponentPlugin)
                }
            } else {
                locationComponentPlugin.removeOnIndicatorPositionChangedListener(
                    onIndicatorPositionChangedListener
                )
                locationComponentPlugin.removeOnIndicatorBearingChangedListener(
                    onIndicatorBearingChangedListener
                )
            }
        }
        // When the current tour is not yet loaded as paid but the user data now reports its id as
        // paid, reloads it once. distinctUntilChanged avoids repeated checks for equal data.
        preferences.paidToursLiveData.distinctUntilChanged().observe(this) { paidTourUserData ->
            val tour = model.currentState.currentTour
            // reload only when the tour was not yet marked as paid but now is
            if (!(tour != null && tour.tour.paidByUser)
                && (paidTourUserData.isPaid(model.currentState.currentTourId)))
            {
                model.reloadCurrentTour()
            }
        }
        model.loadingInfo.observe(this) { loadingInfo ->
            binding.progressContainer.visibility = if (loadingInfo.loading) View.VISIBLE else View.GONE
        }
        binding.tourSmallInfo.init(model.tourSmallInfoViewModel, true, this)

        // The header follows the point-with-tour part of the model state.
        binding.tourpointHeader.init(model.state.map { it.pointWithTour }, this,
            true, 2, true, true)

        // Callbacks: open the near-tours list, zoom out one level, or select a tour with no
        // current point.
        binding.toursOnMapHeader.init(
            model.state.map { it.tourPointsForMap }.distinctUntilChanged(),
            this,
            { showListActivity() },
            { zoomOut() },
            { tourId -> model.changeCurrentTourAndPoint(tourId, null) })

        model.geoCodeResult.observe(this) { geoCodeResult ->
            val item = menu?.findItem(R.id.map_menu_copyright)
            item?.isVisible = geoCodeResult != null
        }

        // Reloads map tour points when the viewport or the current tour id changes. The pair
        // passes through distinctUntilChanged, so repeated equal pairs do not cause a reload.
        model.currentViewPortInfo.switchMap { mapCenterAndZoom ->
            model.tour.map { tour -> Pair(mapCenterAndZoom, tour?.id) }
        }.distinctUntilChanged().observe(this) {
            model.loadTourPointsForMap()
        }

        // withPreviousValue hands over old and new current point together, so currentPointChanged
        // can detect the first selection (null to non-null).
        model.state.map { it.currentTourPoint }.distinctUntilChanged()
            .withPreviousValue().observe(this) {
                currentPointChanged(previousValue = it.first, newValue = it.second)
            }

    }

    private fun extractIntentParameters() {
        // Both ids are optional extras; a missing extra leaves the id null.
        val currentTourId: TourId? = intentParameters.getString(CURRENT_TOUR_KEY)?.let { TourId(it) }
        val currentTourPointId: TourPointId? =
            intentParameters.getString(CURRENT_TOUR_POINT_KEY)?.let {
                TourPointId(it)
            }
        model.init(
            tourId = currentTourId, tourPointId = currentTourPointId
        )
        // Replaces the viewport target, which triggers the camera observer in initMap.
        model.initialViewPortInfo.value = extractInitialViewPortInfo()
    }

    private fun initMap(mapboxMap: MapboxMap) {
        model.initialViewPortInfo.observe(this) { viewPortInfo ->
            val bounds = viewPortInfo.bounds
            if (bounds != null) {
                // Fitting bounds is deferred until the map has loaded; a plain center and zoom are
                // applied immediately.
                doAfterMapLoaded { zoomRectIntoView(bounds) }
            } else {
                mapboxMap.setCamera(
                    CameraOptions.Builder()
                        .center(viewPortInfo.center.toLatLng())
                        .zoom(viewPortInfo.zoom)
                        .build()
                )
            }
        }
        // Each change of the flag reloads a full style, and with it the annotation managers.
        model.satelliteMapDisplayed.observe(this) {
            changeOrInitMapStyle(
                if (it) "mapbox://styles/mapbox/satellite-streets-v11"
                else "mapbox://styles/mapbox/streets-v11"
            )
        }

        setupMapPositionListener(mapboxMap)
    }

    /**
     * Runs func right away if a style is loaded. Otherwise it registers a listener that calls func
     * on the first map-loaded event and then removes itself, so func runs once per call.
     */
    fun doAfterMapLoaded(func: () -> Unit) {
        mapboxMap?.let { map ->
            val style = map.style
            if (style != null && style.isStyleLoaded) {
                func()
            } else {
                val listener: OnMapLoadedListener = object : OnMapLoadedListener {
                    override fun onMapLoaded(eventData: MapLoadedEventData) {
                        func()
                        map.removeOnMapLoadedListener(this)
                    }
                }
                map.addOnMapLoadedListener(listener)
            }
        }
    }

    /**
     * Samples the camera every 200 ms, starting after the first 200 ms. The loop is tied to
     * lifecycleScope, so it stops when the activity is destroyed but keeps running while paused.
     */
    private fun setupMapPositionListener(mapboxMap: MapboxMap) {
        lifecycleScope.launch {
            delay(200)
            while (true) {
                model.currentViewPortInfo.value = MapViewPortInfo(mapboxMap)
                delay(200)
            }
        }
    }

    private fun changeOrInitMapStyle(styleName: String) {
        mapboxMap?.let { map ->
            annotationManagers.forEach { it.destroy() }
            map.loadStyleUri(styleName) { style ->
                initChangedStyle(style)

                updateSatelliteMenuItem()
                // After each style load, enables the location component if permission is granted;
                // no denied callback is passed, so a refusal changes nothing here.
                if (!isLocationComponentActive()) {
                    locationUtil.withPermission(
                        null, permissionGrantedCallback = {
                            activateLocationComponent()
                        }
                    )
                }
            }
        }
    }

    private fun isLocationComponentActive(): Boolean {
        return binding.mapboxMapView.location.enabled
    }

    fun activateLocationComponent() {
        binding.mapboxMapView.location.updateSettings { enabled = true }
    }

    /**
     * Labels follow the configuration locale. Marker images are added to the style before the
     * symbol managers are created, so their image ids already exist when symbols are built.
     */
    private fun initChangedStyle(style: Style) {

        style.localizeLabels(resources.configuration.locale)

        MarkerImage.values().forEach { markerImage ->
            style.addImage(markerImage.id, markerImage.createImage(resources))
        }

        // Tapping a current-tour symbol opens tour or point details; tapping an aggregated symbol
        // fits the rectangle it reports.
        val currentTourSymbolManager = CurrentTourSymbolManager(
            binding.mapboxMapView.annotations,
            model,
            this
        ) { showTourDetails() }
        val aggregatedTourPointsSymbolManager = AggregatedTourPointsSymbolManager(
            binding.mapboxMapView.annotations,
            model,
            this
        ) { rect -> zoomRectIntoView(rect) }
        val otherTourPointsSymbolManager = OtherTourPointsSymbolManager(
            binding.mapboxMapView.annotations,
            model,
            this
        )
        val currentTourLineManager = CurrentTourLineManager(
            binding.mapboxMapView.annotations,
            model,
            this,
            resources
        )

        annotationManagers = listOf(
            currentTourSymbolManager,
            currentTourLineManager,
            aggregatedTourPointsSymbolManager,
            otherTourPointsSymbolManager)

    }

    /**
     * Intent values win; a missing point or zoom falls back to the stored last location and zoom.
     * The rect stays null when GEO_RECT is absent.
     */
    private fun extractInitialViewPortInfo(): InitialViewPortInfo {
        val geoPoint = GeoPoint.fromBundle(intentParameters)
        val zoom = if (intentParameters.containsKey(ZOOM_PARAMETER))
            intentParameters.getDouble(ZOOM_PARAMETER) else null
        val lastLocationAndZoom = MapSettingsStore(this).lastLocationAndZoom
        val rect = GeoRect.fromBundleAsJson(GEO_RECT, intentParameters)
        return InitialViewPortInfo(
            geoPoint ?: lastLocationAndZoom.center,
            zoom ?: lastLocationAndZoom.zoom, rect
        )
    }

    /**
     * Eases to the camera that fits the rectangle with 50 pixels of padding on every side.
     */
    fun zoomRectIntoView(rect: GeoRect) {
        mapboxMap?.let {
            it.easeTo(
                it.cameraForCoordinateBounds(
                    rect.toLatLngBounds(),
                    EdgeInsets(50.0, 50.0, 50.0, 50.0)
                )
            )
        }
    }

    private fun animateTo(geoPoint: GeoPoint) {
        animateTo(geoPoint.toLatLng())
    }

    private fun animateTo(
        latLng: Point
    ) {
        mapboxMap?.let {
            it.easeTo(
                CameraOptions.Builder().center(latLng).build()
            )
        }
    }

    private fun animateZoom(
        zoom: Double
    ) {
        mapboxMap?.let {
            it.easeTo(
                CameraOptions.Builder().zoom(zoom).build()
            )
        }
    }

    /**
     * Eases one zoom level out, for example from 14.0 to 13.0.
     */
    private fun zoomOut() {
        mapboxMap?.let {
            val cameraState = it.cameraState
            animateZoom(cameraState.zoom - 1)
        }
    }

    /**
     * Opens point details when a current point is set, tour details when only a tour is set, and
     * nothing without a tour.
     */
    fun showTourDetails() {
        val currentTourId = model.currentState.currentTourId
        if (currentTourId != null) {
            val currentTourPointId = model.currentState.currentTourPointId
            if(currentTourPointId == null) {
                TourDetailsActivity.show(currentTourId, this@MapActivity)
            } else {
                TourPointDetailsActivity.show(this, currentTourId, currentTourPointId)
            }
        }
    }

    private fun showCurrentTourDetails() {
        val currentTourId = model.currentState.currentTourId
        if (currentTourId != null) {
            TourDetailsActivity.show(currentTourId, this@MapActivity)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.map_menu, menu)
        // The near-guides entry is hidden when the resource flag disables it.
        if (!resources.getBoolean(R.bool.show_near_guides)) {
            menu.findItem(R.id.map_menu_near_list).isVisible = false
        }
        // Kept so observers and currentPointChanged can toggle item visibility and titles later.
        this.menu = menu
        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // The superclass result is returned only for items not handled here; handled items return
        // true.
        val actionBarDrawerToggleResult = super.onOptionsItemSelected(menuItem)
        when (menuItem.itemId) {
            R.id.map_menu_copyright -> model.geoCodeResult.value?.let {
                GeoCodeResult.showCopyrightDialog(it.copyrightText, it.copyrightLink, this)
            }
            R.id.map_menu_show_satellite -> {
                model.satelliteMapDisplayed.value = !model.isSatelliteMapDisplayed
            }
            R.id.map_menu_show_tour_details -> {
                showCurrentTourDetails()
            }
            R.id.map_menu_near_list -> {
                showListActivity()
            }
            else -> return actionBarDrawerToggleResult
        }
        return true
    }

    private fun showListActivity() {
        model.currentViewPortInfo.value?.let {
            TourListActivity.showNearTours(
                this,
                it.center,
                NearGuidesReferencePoint.MAP_CENTER,
                viewPortBounds = it.bounds
            )
        }
    }

    /**
     * A selected point shows the point header and small tour info and hides the tours-on-map
     * header; no point reverses this. The point also becomes the navigation target, and the camera
     * eases to it. On the first selection the whole tour, connections included, is fitted into
     * view.
     */
    private fun currentPointChanged(previousValue: FullTourPoint?, newValue: FullTourPoint?) {
        binding.tourpointHeader.visibility =
            if (newValue != null) View.VISIBLE else View.GONE
        binding.tourSmallInfo.visibility =
            if (newValue != null) View.VISIBLE else View.GONE
        binding.toursOnMapHeader.visibility =
            if (newValue != null) View.GONE else View.VISIBLE
        binding.navigationOverlay.targetLocation = newValue?.location
        newValue?.location?.let { animateTo(it) }
        menu?.findItem(R.id.map_menu_show_tour_details)?.isVisible = newValue != null
        if (previousValue == null && newValue != null) {
            model.currentState.currentTour?.let {
                zoomRectIntoView(it.boundsIncludingConnections)
            }
        }
    }

    /**
     * In satellite mode both titles use the short streets label; otherwise the full and short
     * satellite labels are used.
     */
    private fun updateSatelliteMenuItem() {
        menu?.also { menu ->
            val item = menu.findItem(R.id.map_menu_show_satellite)
            if (model.isSatelliteMapDisplayed) {
                item.title = msg(R.string.map_show_streets_short)
                item.titleCondensed = msg(R.string.map_show_streets_short)

            } else {
                item.title = msg(R.string.map_show_satellite)
                item.titleCondensed = msg(R.string.map_show_satellite_short)
            }
        }
    }

    override fun showGeoCodeResult(item: GeoCodeResultItem, result: GeoCodeResult) {
        model.initialViewPortInfo.value =
            InitialViewPortInfo(item.center, null, item.bounds)
        model.geoCodeResult.value = result
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent first, so the parameters read next come from the new
        // extras.
        setIntent(intent)
        extractIntentParameters()
    }

    override fun onPause() {
        super.onPause()

        // Persists the last polled center and zoom, which later serve showWithLastLocation and the
        // zoom fallbacks.
        model.currentViewPortInfo.value?.let { mapCenterAndZoom ->
            MapSettingsStore(this).lastLocationAndZoom =
                MapCenterAndZoom(mapCenterAndZoom.center, mapCenterAndZoom.zoom)
        }
    }
}

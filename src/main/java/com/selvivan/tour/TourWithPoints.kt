/*
 * A tour with its points and the time it was loaded, cached as one compact JSON file per tour
 * under files/tours. load fetches from the server and refreshes that file on success, while
 * getFromCache and cachedTours read it back and skip any file that fails to parse. The geometry
 * helpers derive bounds from points and connection paths, and from those bounds a zoom range for
 * an offline map.
 */
package com.selvivan.tour

import android.content.Context
import com.selvivan.GMApplication
import com.selvivan.common.DateUtil
import com.selvivan.common.Logging
import com.selvivan.common.PreferencesStore
import com.selvivan.geodata.GeoRect
import com.selvivan.http.ApiCallResult
import com.selvivan.http.ApiCallSuccess
import com.selvivan.json.JsonBuilder
import com.selvivan.json.JsonField
import com.selvivan.json.JsonSerializable
import hirondelle.date4j.DateTime
import java.io.File
import kotlin.math.ln
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Inclusive zoom levels; as built here, minZoom is never above maxZoom.
 */
data class ZoomRange(val minZoom: Int, val maxZoom: Int)

data class TourWithPoints(
    val tour: Tour,
    val loaded: DateTime,
    val points: List<FullTourPoint>
) : JsonSerializable {

    /** A missing loaded time (as in a server answer) becomes now. */
    constructor(json: JsonField) : this(
        Tour(json.field(TOUR)),
        json.optField(LOADED)?.asDateTime() ?: DateUtil.now(),
        json.field(POINTS).toList().map { FullTourPoint(it) }
    )

    val id: TourId
        get() = tour.id

    /** The bounds of all points and their connection paths; the tour's bounding box when there are no points. */
    val boundsIncludingConnections: GeoRect
        get() {
            val geoPoints = points.flatMap { listOf(it.location) + it.connection.path }
            return if (geoPoints.isEmpty()) tour.bounds() else GeoRect.fromPoints(geoPoints)
        }

    /**
     * A null id matches no point, so the answer is null.
     */
    fun point(id: TourPointId?): FullTourPoint? = points.firstOrNull { it.id == id }

    fun sortedPoints(): List<FullTourPoint> = points.sortedBy { it.positionInTour }

    /**
     * Falls back to the point with the lowest positionInTour when the id is null or unknown.
     * Returns null only when the tour has no points.
     */
    fun pointWithPositionInTour(id: TourPointId?): FullTourPoint? =
        point(id) ?: sortedPoints().firstOrNull()

    /**
     * From a few zoom levels below the one that shows the whole tour up to MAX_ZOOM; for a
     * tour spanning about 2 km this is 10..16. Null for a tour without points.
     */
    fun minAndMaxZoomForOfflineMapDownload(): ZoomRange? {
        if (points.isEmpty()) return null
        val bounds = boundsIncludingConnections
        // The span in degrees is the larger of the latitude and longitude extents.
        val span = maxOf(
            bounds.northEast.lat - bounds.southWest.lat,
            bounds.northEast.lng - bounds.southWest.lng
        )
        // floor(log2(360 / span)) is the zoom at which the span fits. A single location has span 0
        // and gets MAX_ZOOM, which yields 12..16.
        val fittingZoom = if (span > 0) (ln(360.0 / span) / ln(2.0)).toInt() else MAX_ZOOM
        // The range starts four levels below the fit, clamped to 0..16. A span of 0.3 degrees
        // gives a fit of 10 and a range of 6..16. A span of 180 gives a fit of 1, clamped to
        // 0..16.
        return ZoomRange((fittingZoom - ZOOM_LEVELS_AROUND).coerceIn(0, MAX_ZOOM), MAX_ZOOM)
    }

    suspend fun putIntoCache(context: Context?) {
        // A null context falls back to the application context. The JSON text is built before the
        // switch to the IO dispatcher.
        val file = cacheFile(context ?: GMApplication.context, id)
        val text = toJson().toCompactJsonString()
        withContext(Dispatchers.IO) {
            // Creates files/tours on first use, and writeText replaces any earlier copy of this
            // tour.
            file.parentFile?.mkdirs()
            file.writeText(text)
        }
    }

    override fun toJson() = JsonBuilder()
        .f(TOUR, tour)
        .f(LOADED, loaded)
        .f(POINTS, points)

    companion object : Logging {
        private const val TOUR = "tour"
        private const val LOADED = "loaded"
        private const val POINTS = "points"
        private const val CACHE_DIR = "tours"
        private const val MAX_ZOOM = 16
        private const val ZOOM_LEVELS_AROUND = 4

        private fun cacheDir(context: Context) = File(context.filesDir, CACHE_DIR)

        private fun cacheFile(context: Context, id: TourId) = File(cacheDir(context), "${id.value}.json")

        // Any read or parse error is logged and turned into null, so one bad file never stops the
        // others from loading.
        private fun readFile(file: File): TourWithPoints? =
            try {
                TourWithPoints(JsonField.parse(file.readText()))
            } catch (e: Exception) {
                logError("Could not read cached tour $file", e)
                null
            }

        // Reads on the calling thread. Returns null when the tour was never cached or its file
        // cannot be read.
        fun getFromCache(id: TourId, context: Context?): TourWithPoints? {
            val file = cacheFile(context ?: GMApplication.context, id)
            return if (file.exists()) readFile(file) else null
        }

        // Synchronous and cache only; a null id gives null.
        fun loadSync(id: TourId?): TourWithPoints? = id?.let { getFromCache(it, null) }

        // Always goes to the server. Only a successful answer is written to the cache, and the
        // result is returned either way.
        suspend fun load(id: TourId): ApiCallResult<TourWithPoints> {
            val result = PreferencesStore.getInstance(GMApplication.context).apiAccess.getTour(id)
            if (result is ApiCallSuccess) result.value.putIntoCache(GMApplication.context)
            return result
        }

        /** The cached tour, else the server's. */
        suspend fun getFromCacheOrLoad(id: TourId): ApiCallResult<TourWithPoints> =
            getFromCache(id, null)?.let { ApiCallSuccess(it) } ?: load(id)

        // Returns every readable .json file in the cache folder, in no set order. The list is
        // empty when the folder is missing.
        fun cachedTours(context: Context): List<TourWithPoints> =
            (cacheDir(context).listFiles() ?: emptyArray())
                .filter { it.name.endsWith(".json") }
                .mapNotNull { readFile(it) }
    }
}

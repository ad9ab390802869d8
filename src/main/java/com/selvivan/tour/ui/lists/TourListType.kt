/*
 * Defines every kind of tour list: its title, its empty-list message and the suspend loaders that
 * fetch one page of tours, stations or search results. Server lists page directly through the API.
 * LAST_VIEWED resolves local history entries one by one, and DOWNLOADED pages cached tours on the
 * IO dispatcher. Every loader returns an ApiCallResult, so failures such as a missing location
 * reach the list as error text.
 */
package com.selvivan.tour.ui.lists

import com.selvivan.GMApplication
import com.selvivan.R
import com.selvivan.common.HistoryEntry
import com.selvivan.common.Id
import com.selvivan.http.ApiCallFailure
import com.selvivan.http.ApiCallResult
import com.selvivan.http.ApiCallSuccess
import com.selvivan.http.GMApiAccess
import com.selvivan.resource.Resource
import com.selvivan.tour.FullTourPoint
import com.selvivan.tour.Tour
import com.selvivan.tour.TourHistory
import com.selvivan.tour.TourPointHistory
import com.selvivan.tour.TourPointId
import com.selvivan.tour.TourSearchResult
import com.selvivan.tour.TourWithPoints
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A list type with both loadTours and loadTourPoints is shown as two tabs, one with
 * searchForTours as search results.
 */
enum class TourListType(
        val titleId: Int,
        val emptyMessageTextId: Int,
        val loadTours: (suspend (ListLoadingParameters) -> ApiCallResult<List<Tour>>)? = null,
        val loadTourPoints: (suspend (ListLoadingParameters) -> ApiCallResult<List<FullTourPoint>>)? = null,
        val searchForTours: (suspend (ListLoadingParameters) -> ApiCallResult<TourSearchResult>)? = null
) {
    ALL(R.string.drawer_guides_all, R.string.lists_empty, { it.apiAccess.loadAllTours(it.from, it.count) }),
    NEAR(R.string.drawer_guides_near, R.string.lists_empty_near,
            { p -> p.location?.let { p.apiAccess.getToursNear(it, p.from, p.count, p.maxDistance, p.sortOrder) } ?: noLocation() },
            { p -> p.location?.let { p.apiAccess.getTourPointsNear(it, p.from, p.count, p.maxDistance, p.sortOrder) } ?: noLocation() }),
    POPULAR(R.string.drawer_guides_popular, R.string.lists_empty, { it.apiAccess.loadMostPopularTours(it.from, it.count) }),
    NEW(R.string.drawer_guides_new, R.string.lists_empty, { it.apiAccess.loadNewTours(it.from, it.count) }),
    LAST_VIEWED(R.string.drawer_guides_last_viewed, R.string.lists_empty_last_viewed,
            { p -> historyPage(p, TourHistory.entries(GMApplication.context)) { id ->
                TourWithPoints.getFromCacheOrLoad(id).map { it.tour }
            } },
            { p ->
                val cached = withContext(Dispatchers.IO) { TourWithPoints.cachedTours(GMApplication.context) }
                historyPage(p, TourPointHistory.entries(GMApplication.context)) { id ->
                    cached.firstNotNullOfOrNull { it.point(id) }?.let { ApiCallSuccess(it) } ?: loadPoint(p.apiAccess, id)
                }
            }),
    LIKED(R.string.drawer_guides_liked, R.string.lists_empty_liked, { it.apiAccess.loadLikedTours(it.from, it.count) }),
    DOWNLOADED(R.string.drawer_guides_downloaded, R.string.lists_empty_downloaded, { p ->
        withContext(Dispatchers.IO) {
            val context = GMApplication.context
            ApiCallSuccess(TourWithPoints.cachedTours(context)
                    .filter { Resource.tourStorageDir(context, it.id).list()?.isNotEmpty() == true }
                    .map { it.tour }.sortedBy { it.title }.drop(p.from).take(p.count))
        }
    }),
    OWN(R.string.home_own_guides, R.string.lists_empty_own, { p ->
        p.apiAccess.loginData.userId?.let { p.apiAccess.loadMostPopularTours(p.from, p.count, it) } ?: ApiCallSuccess(listOf())
    }),
    SEARCH(R.string.lists_search_results, R.string.lists_empty_search,
            searchForTours = { it.apiAccess.searchTours(it.filter ?: "", it.from, it.count) })
}

private fun noLocation() = ApiCallFailure(GMApplication.context.getString(R.string.lists_no_location))

private suspend fun loadPoint(apiAccess: GMApiAccess, id: TourPointId): ApiCallResult<FullTourPoint?> =
        when (val tourId = apiAccess.loadTourIdForStationId(id)) {
            is ApiCallSuccess -> apiAccess.getTour(tourId.value).map { it.point(id) }
            is ApiCallFailure -> tourId
        }

/**
 * History entries are newest first. Entries that no longer resolve are skipped, so the page is
 * cut from the resolved items rather than from the entries; a failure is only reported when
 * nothing resolved.
 */
private suspend fun <I : Id, R> historyPage(p: ListLoadingParameters, entries: List<HistoryEntry<I>>,
                                            resolve: suspend (I) -> ApiCallResult<R?>): ApiCallResult<List<R>> =
        withContext(Dispatchers.IO) {
            val found = mutableListOf<R>()
            var failure: ApiCallFailure? = null
            for (entry in entries) {
                // Stops once enough items have resolved; for from 20 and count 10, at most 30 are
                // resolved and items 20 to 29 are returned.
                if (found.size >= p.from + p.count) break
                when (val result = resolve(entry.id)) {
                    is ApiCallSuccess -> result.value?.let { found += it }
                    is ApiCallFailure -> failure = result
                }
            }
            // When several entries fail, the last failure is the one reported.
            failure?.takeIf { found.isEmpty() } ?: ApiCallSuccess(found.drop(p.from))
        }

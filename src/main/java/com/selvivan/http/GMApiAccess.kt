/*
 * Builds each request as a relative path with URL-encoded parts and sends it through one call
 * function on the IO dispatcher, turning the JSON answer into app objects. The public methods only
 * choose the path, the parameters, an optional JSON body and a parse function. call adds the
 * bearer token when loginData has one and reads the answer text. It maps connection errors,
 * non-2xx codes and parse errors to their own failure results. Paths are appended to
 * serverData.baseUrl by plain concatenation.
 */
package com.selvivan.http

import com.selvivan.GMApplication
import com.selvivan.R
import com.selvivan.comment.Comment
import com.selvivan.comment.CommentId
import com.selvivan.comment.CommentsContainer
import com.selvivan.common.Id
import com.selvivan.common.Logging
import com.selvivan.geodata.GeoPoint
import com.selvivan.geodata.GeoRect
import com.selvivan.json.JsonField
import com.selvivan.tour.FullTourPoint
import com.selvivan.tour.NearToursListRadius
import com.selvivan.tour.Tour
import com.selvivan.tour.TourId
import com.selvivan.tour.TourListSortOrder
import com.selvivan.tour.TourPointId
import com.selvivan.tour.TourSearchResult
import com.selvivan.tour.TourWithPoints
import com.selvivan.user.LoginData
import com.selvivan.user.User
import com.selvivan.user.UserId
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The calls to the tours server. Every answer is a JSON object; lists come as {"items": [...]}.
 * No call throws: a failed connection, a non-2xx status or an unreadable answer is an ApiCallFailure.
 */
class GMApiAccess(val serverData: GMServerData, val loginData: LoginData) {

    /**
     * userId is left out of the query when null, as url drops every null parameter.
     */
    suspend fun loadMostPopularTours(from: Int, count: Int, userId: UserId? = null) =
        tours("order" to "popular", "from" to from, "count" to count, "userId" to userId?.value)

    /**
     * near adds lat and lng, and also maxDistance in kilometers and sortOrder by enum name when
     * these are given.
     */
    suspend fun getToursNear(
        location: GeoPoint, from: Int, count: Int,
        maxDistance: NearToursListRadius? = null, sortOrder: TourListSortOrder? = null
    ) = tours("order" to "near", *near(location, maxDistance, sortOrder), "from" to from, "count" to count)

    /**
     * The plain tour lists differ only in their order parameter.
     */
    suspend fun loadNewTours(from: Int, count: Int) = tours("order" to "new", "from" to from, "count" to count)

    suspend fun loadAllTours(from: Int, count: Int) = tours("order" to "title", "from" to from, "count" to count)

    suspend fun loadLikedTours(from: Int, count: Int) = tours("order" to "liked", "from" to from, "count" to count)

    /**
     * Same location filters as getToursNear, but against the points endpoint; each item becomes a
     * FullTourPoint.
     */
    suspend fun getTourPointsNear(
        location: GeoPoint, from: Int, count: Int,
        maxDistance: NearToursListRadius? = null, sortOrder: TourListSortOrder? = null
    ) = call(url("points", *near(location, maxDistance, sortOrder), "from" to from, "count" to count)) {
        it.field("items").toList().map { p -> FullTourPoint(p) }
    }

    /**
     * totalHits is read from the answer and does not depend on count; match entries that are JSON
     * null are skipped by mapNotNull.
     */
    suspend fun searchTours(query: String, from: Int, count: Int) =
        call(url("search", "q" to query, "from" to from, "count" to count)) { json ->
            TourSearchResult(json.field("totalHits").asLong(), json.field("items").toList().map {
                TourSearchResult.Item(Tour(it.field("tour")), it.field("matches").toList().mapNotNull { m -> m.optString() })
            })
        }

    /**
     * Ids are URL-encoded because they form part of the path.
     */
    suspend fun getTour(id: TourId) = call("tours/${enc(id.value)}") { TourWithPoints(it) }

    /**
     * The answer is an object holding a tourId string.
     */
    suspend fun loadTourIdForStationId(id: TourPointId) =
        call("points/${enc(id.value)}/tour") { TourId(it.string("tourId")) }

    /** A TourPointId gives the station's comments, any other id the tour's own ones; newest first. */
    suspend fun getComments(containerId: Id, from: Int, count: Int) =
        call(url("comments", containerKey(containerId) to containerId.value, "from" to from, "count" to count)) { json ->
            PagedList(json.field("items").toList().map { Comment(it) }, json.field("totalCount").asInt())
        }

    /**
     * Sent as POST because a body is given. JSONObject.put with a null value leaves the key out,
     * so a null station id, audio position or username sends no such field.
     */
    suspend fun createComment(container: CommentsContainer, text: String, positionInAudioFile: Int?, username: String?) =
        call("comments", JSONObject()
            .put("tourId", container.tourIdForComment.value)
            .put("tourPointId", container.tourPointIdForComment?.value)
            .put("text", text)
            .put("positionInAudioFile", positionInAudioFile)
            .put("username", username)) { Comment(it) }

    /**
     * The success body is still parsed as JSON before the empty parse function runs, so a body
     * that is not JSON makes the result an ApiCallProcessingError.
     */
    suspend fun deleteComment(id: CommentId) = call("comments/${enc(id.value)}", method = "DELETE") { }

    suspend fun sendFeedback(text: String) = call("feedback", JSONObject().put("text", text)) { }

    suspend fun getUser(id: UserId) = call("users/${enc(id.value)}") { User(it) }

    /**
     * The credentials travel in the JSON body; the answer becomes LoginData.
     */
    suspend fun login(username: String, password: String) =
        call("login", JSONObject().put("username", username).put("password", password)) { LoginData(it) }

    /**
     * The bounding box is sent as four query values taken from the rect's corners.
     */
    suspend fun getTourPointsInArea(bounds: GeoRect) = call(url("points",
        "south" to bounds.southWest.lat, "west" to bounds.southWest.lng,
        "north" to bounds.northEast.lat, "east" to bounds.northEast.lng)) { json ->
        json.field("items").toList().map { FullTourPoint(it) }
    }

    /**
     * Shared by all tour lists; the items of each answer become Tour objects.
     */
    private suspend fun tours(vararg params: Pair<String, Any?>) =
        call(url("tours", *params)) { json -> json.field("items").toList().map { Tour(it) } }

    private fun near(location: GeoPoint, maxDistance: NearToursListRadius?, sortOrder: TourListSortOrder?) =
        arrayOf<Pair<String, Any?>>("lat" to location.lat, "lng" to location.lng, "maxDistance" to maxDistance?.kilometers, "sortOrder" to sortOrder?.name)

    private fun containerKey(id: Id) = if (id is TourPointId) "tourPointId" else "tourId"

    /**
     * Form encoding, e.g. "a b&c" becomes "a+b%26c".
     */
    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    /**
     * Null parameters are dropped and the rest are joined with "&"; e.g. url("tours", "from" to 0,
     * "userId" to null) gives "tours?from=0", and with no parameters left the bare path is
     * returned.
     */
    private fun url(path: String, vararg params: Pair<String, Any?>) =
        params.filter { it.second != null }.joinToString("&") { "${it.first}=${enc(it.second.toString())}" }
            .let { if (it.isEmpty()) path else "$path?$it" }

    /**
     * A given method is set first and a body then forces POST, so method only matters for calls
     * without a body, such as DELETE.
     */
    private suspend fun <T> call(path: String, body: JSONObject? = null, method: String? = null, parse: (JsonField) -> T): ApiCallResult<T> =
        withContext(Dispatchers.IO) {
            // Only exceptions from connecting and from I/O land in the catch below; HTTP error
            // codes come back here as code and text.
            val (code, text) = try {
                val connection = URL(serverData.baseUrl + path).openConnection() as HttpURLConnection
                try {
                    // Waits 15 s to connect and 30 s for each read before the call fails.
                    connection.connectTimeout = 15000
                    connection.readTimeout = 30000
                    connection.setRequestProperty("Accept", "application/json")
                    loginData.token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                    method?.let { connection.requestMethod = it }
                    if (body != null) {
                        connection.requestMethod = "POST"
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        connection.outputStream.use { it.write(body.toString().toByteArray()) }
                    }
                    val code = connection.responseCode
                    // Error answers are read from errorStream, which may be null; the text is then
                    // empty.
                    val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                    code to (stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
                } finally {
                    // Runs even when reading throws, before the outer catch turns the error into a
                    // failure.
                    connection.disconnect()
                }
            } catch (e: Exception) {
                logError("Call to $path failed", e)
                // The exception message is placed into the localized no-connection text.
                return@withContext ApiCallFailure(GMApplication.context.getString(R.string.api_no_connection, e.message))
            }
            // The server's own "message" field is preferred; when the error body is not JSON or
            // lacks that field, a generic text with the status code is used.
            if (code !in 200..299)
                return@withContext ApiCallFailure(
                    runCatching { JsonField.parse(text).string("message") }.getOrNull() ?: GMApplication.context.getString(R.string.api_server_error, code))
            try {
                // Any exception thrown by parse, not only a JSONException, becomes an
                // ApiCallProcessingError.
                ApiCallSuccess(parse(JsonField.parse(text)))
            } catch (e: Exception) {
                logError("Unreadable answer to $path", e)
                ApiCallProcessingError(GMApplication.context.getString(R.string.api_unreadable_answer))
            }
        }

    companion object : Logging
}

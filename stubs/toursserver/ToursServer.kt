// Stand-in for the app's tours server, which cannot be had here. A small HTTP server that answers the
// calls of com.selvivan.http.GMApiAccess itself, from the data in stubs/toursserver/data/tours.json
// (tours with their stations, users, comments) and the files in data/media. Posted comments, feedback
// and login tokens are kept in memory only.
package toursserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class ToursServer(private val dataDir: File) {

    private class HttpError(val code: Int, message: String) : Exception(message)

    private class Station(val tour: JSONObject, val index: Int) {
        val json: JSONObject get() = tour.getJSONArray("points").getJSONObject(index)
    }

    /** In tours.json "{image}" and "{images}" (both sizes) stand for media/image.png, "{audio}" and "{preview}" for the .ogg files. */
    private val data = JSONObject(File(dataDir, "tours.json").readText()
        .replace("\"{images}\"", """{"quadraticMiddle": "{image}", "big": "{image}"}""")
        .replace("\"{image}\"", """{"url": "{server}media/image.png", "width": 480, "height": 320, "sizeInBytes": 939}""")
        .replace("\"{audio}\"", """{"url": "{server}media/audio.ogg", "lengthInSeconds": 7, "sizeInBytes": 37435}""")
        .replace("\"{preview}\"", """{"url": "{server}media/preview.ogg", "lengthInSeconds": 3, "sizeInBytes": 15960}"""))
    private val tours = data.getJSONArray("tours").objects()
    private val stations = tours.flatMap { t -> (0 until t.getJSONArray("points").length()).map { Station(t, it) } }
    private val users = data.getJSONArray("users").objects()
    private val comments = data.getJSONArray("comments").objects().toMutableList()
    private val feedback = mutableListOf<String>()
    private val tokens = ConcurrentHashMap<String, String>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val port: Int get() = server!!.address.port
    val baseUrl: String get() = "http://localhost:$port/"

    fun start(port: Int = 0): ToursServer {
        val pool = Executors.newCachedThreadPool()
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { handle(it) }
        http.executor = pool
        http.start()
        executor = pool
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path.trim('/').split('/')
            val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            if (path[0] == "media" && path.size == 2) return sendFile(exchange, path[1])
            val post = exchange.requestMethod == "POST"
            val body = if (post) JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) else JSONObject()
            val answer = when {
                !post && path == listOf("tours") -> items(tourList(query).page(query).map { tourJson(it) })
                !post && path.size == 2 && path[0] == "tours" -> tour(path[1]).let { t ->
                    JSONObject().put("tour", tourJson(t))
                        .put("points", JSONArray(stations.filter { it.tour === t }.map { stationJson(it) }))
                }
                !post && path == listOf("points") -> items(stationList(query).page(query).map { stationJson(it) })
                !post && path.size == 3 && path[0] == "points" && path[2] == "tour" ->
                    JSONObject().put("tourId", station(path[1]).tour.getString("id"))
                !post && path == listOf("search") -> search(query)
                !post && path == listOf("comments") -> (query["tourPointId"]?.let { commentsOf("", station(it).json.getString("id")) }
                    ?: commentsOf(tour(query["tourId"]).getString("id"), null))
                    .let { JSONObject().put("totalCount", it.size).put("items", JSONArray(it.page(query))) }
                post && path == listOf("comments") -> createComment(body, userOf(exchange))
                exchange.requestMethod == "DELETE" && path.size == 2 && path[0] == "comments" -> deleteComment(path[1], userOf(exchange))
                post && path == listOf("feedback") -> synchronized(feedback) {
                    feedback.add(body.getString("text"))
                    JSONObject()
                }
                post && path == listOf("login") -> login(body)
                !post && path.size == 2 && path[0] == "users" -> user(path[1]).let { JSONObject(it.toString()).apply { remove("password") } }
                else -> throw HttpError(404, "Unknown call ${exchange.requestMethod} ${exchange.requestURI.path}")
            }
            send(exchange, 200, answer)
        } catch (e: HttpError) {
            send(exchange, e.code, JSONObject().put("message", e.message))
        } catch (e: Exception) {
            send(exchange, 400, JSONObject().put("message", "Bad request: ${e.message}"))
        }
    }

    private fun tourList(q: Map<String, String>): List<JSONObject> = when (q["order"]) {
        "popular" -> tours.filter { q["userId"] == null || it.getString("authorId") == q["userId"] }
            .sortedByDescending { it.getLong("numberOfViews") }
        "near" -> near(tours, q, { it.getJSONObject("location") }, { it.getLong("numberOfViews") }, { it.getString("created") })
        "new" -> tours.sortedByDescending { it.getString("created") }
        "title" -> tours.sortedBy { it.getString("title").lowercase() }
        "liked" -> tours.filter { it.getInt("numberOfLikes") > 0 }.sortedByDescending { it.getInt("numberOfLikes") }
        else -> throw HttpError(400, "Unknown order ${q["order"]}")
    }

    private fun stationList(q: Map<String, String>): List<Station> = if (q.containsKey("lat"))
        near(stations, q, { it.json.getJSONObject("location") }, { it.json.getLong("numberOfViews") }, { it.tour.getString("created") })
    else stations.filter {
        val l = it.json.getJSONObject("location")
        l.getDouble("lat") in q.getValue("south").toDouble()..q.getValue("north").toDouble() &&
            l.getDouble("lng") in q.getValue("west").toDouble()..q.getValue("east").toDouble()
    }

    /** Within maxDistance kilometres (when given), sorted by sortOrder (distance by default). */
    private fun <T> near(
        items: List<T>, q: Map<String, String>, location: (T) -> JSONObject, views: (T) -> Long, created: (T) -> String
    ): List<T> {
        val lat = q.getValue("lat").toDouble()
        val lng = q.getValue("lng").toDouble()
        val max = q["maxDistance"]?.toDouble()
        val withDistance = items.map { it to distanceInKm(location(it), lat, lng) }.filter { max == null || it.second <= max }
        return when (q["sortOrder"]) {
            "POPULARITY" -> withDistance.sortedByDescending { views(it.first) }
            "NEWEST" -> withDistance.sortedByDescending { created(it.first) }
            else -> withDistance.sortedBy { it.second }
        }.map { it.first }
    }

    private fun distanceInKm(a: JSONObject, lat: Double, lng: Double): Double {
        val lat1 = Math.toRadians(a.getDouble("lat"))
        val lat2 = Math.toRadians(lat)
        val h = sin((lat2 - lat1) / 2).pow(2) +
            cos(lat1) * cos(lat2) * sin(Math.toRadians(lng - a.getDouble("lng")) / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(h))
    }

    /** Tours holding every word of q in their title, description or station titles; most viewed first. */
    private fun search(q: Map<String, String>): JSONObject {
        val words = q.getValue("q").lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val hits = tours.mapNotNull { t ->
            val texts = listOf(t.getString("title"), t.getString("description").replace(Regex("<[^>]*>"), "")) +
                stations.filter { it.tour === t }.map { it.json.getString("title") }
            if (words.isEmpty() || !words.all { w -> texts.any { it.lowercase().contains(w) } }) null
            else JSONObject().put("tour", tourJson(t)).put("matches", JSONArray(texts.mapNotNull { snippet(it, words) }))
        }.sortedByDescending { it.getJSONObject("tour").getLong("numberOfViews") }
        return JSONObject().put("totalHits", hits.size).put("items", JSONArray(hits.page(q)))
    }

    private fun snippet(text: String, words: List<String>): String? {
        val at = words.map { text.lowercase().indexOf(it) }.filter { it >= 0 }.minOrNull() ?: return null
        val start = maxOf(0, at - 40)
        val end = minOf(text.length, at + 60)
        return (if (start > 0) "…" else "") + text.substring(start, end) + (if (end < text.length) "…" else "")
    }

    private fun tourJson(t: JSONObject): JSONObject {
        val locations = stations.filter { it.tour === t }.map { it.json.getJSONObject("location") }
        val lats = locations.map { it.getDouble("lat") }
        val lngs = locations.map { it.getDouble("lng") }
        return JSONObject(t.toString()).apply { remove("points") }
            .put("authorUsername", user(t.getString("authorId")).getString("username"))
            .put("numberOfPoints", locations.size)
            .put("numberOfComments", commentsOf(t.getString("id"), null).size)
            .put("boundingBox", JSONObject()
                .put("southWest", JSONObject().put("lat", lats.min()).put("lng", lngs.min()))
                .put("northEast", JSONObject().put("lat", lats.max()).put("lng", lngs.max())))
    }

    private fun stationJson(s: Station): JSONObject {
        val own = commentsOf(s.tour.getString("id"), s.json.getString("id"))
        return JSONObject(s.json.toString())
            .put("tourId", s.tour.getString("id"))
            .put("tourTitle", s.tour.getString("title"))
            .put("authorId", s.tour.getString("authorId"))
            .put("authorUsername", user(s.tour.getString("authorId")).getString("username"))
            .put("positionInTour", s.index)
            .put("numberOfComments", own.size)
            .put("audioComments", JSONArray(own.filter { it.has("positionInAudioFile") }.sortedBy { it.getInt("positionInAudioFile") }))
            .put("fullPrice", s.tour.opt("fullPrice"))
            .put("paidByUser", s.tour.getBoolean("paidByUser"))
    }

    private fun commentsOf(tourId: String, tourPointId: String?): List<JSONObject> = synchronized(comments) {
        comments.filter {
            if (tourPointId == null) it.getString("tourId") == tourId && !it.has("tourPointId")
            else it.optString("tourPointId") == tourPointId
        }.sortedByDescending { it.getString("created") }
    }

    /** A logged-in author comes from the token; otherwise the comment carries only the given username. */
    private fun createComment(body: JSONObject, author: JSONObject?): JSONObject {
        val text = body.str("text")?.trim() ?: ""
        if (text.isEmpty()) throw HttpError(400, "The comment has no text")
        val tourPointId = body.str("tourPointId")
        val tourId = tourPointId?.let { station(it).tour.getString("id") } ?: tour(body.str("tourId")).getString("id")
        val comment = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("tourId", tourId)
            .put("tourPointId", tourPointId)
            .put("text", text)
            .put("created", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
            .put("authorId", author?.getString("id"))
            .put("username", author?.getString("username") ?: body.str("username"))
            .put("positionInAudioFile", if (body.isNull("positionInAudioFile")) null else body.getInt("positionInAudioFile"))
        synchronized(comments) { comments.add(comment) }
        return comment
    }

    /** Only its logged-in author may delete a comment. */
    private fun deleteComment(id: String, author: JSONObject?): JSONObject = synchronized(comments) {
        val comment = comments.firstOrNull { it.getString("id") == id } ?: throw HttpError(404, "No comment with id $id")
        if (author == null || comment.optString("authorId") != author.getString("id")) throw HttpError(403, "Only its author may delete a comment")
        comments.remove(comment)
        JSONObject()
    }

    private fun login(body: JSONObject): JSONObject {
        val user = users.firstOrNull {
            it.getString("username") == body.str("username") && it.getString("password") == body.str("password")
        } ?: throw HttpError(401, "Wrong username or password")
        val token = UUID.randomUUID().toString()
        tokens[token] = user.getString("id")
        return JSONObject().put("userId", user.getString("id")).put("username", user.getString("username")).put("token", token)
    }

    private fun userOf(exchange: HttpExchange) = exchange.requestHeaders.getFirst("Authorization")
        ?.removePrefix("Bearer ")?.let { tokens[it] }?.let { user(it) }

    private fun tour(id: String?) = tours.firstOrNull { it.getString("id") == id } ?: throw HttpError(404, "No tour with id $id")

    private fun station(id: String) = stations.firstOrNull { it.json.getString("id") == id } ?: throw HttpError(404, "No station with id $id")

    private fun user(id: String) = users.firstOrNull { it.getString("id") == id } ?: throw HttpError(404, "No user with id $id")

    private fun items(list: List<JSONObject>) = JSONObject().put("items", JSONArray(list))

    private fun <T> List<T>.page(q: Map<String, String>) =
        drop(q["from"]?.toInt() ?: 0).take(q["count"]?.toInt() ?: size)

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else getString(key)

    /** Resource URLs in the data start with "{server}", which becomes this server's address. */
    private fun send(exchange: HttpExchange, code: Int, answer: JSONObject) {
        val bytes = answer.toString().replace("{server}", baseUrl).toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun sendFile(exchange: HttpExchange, name: String) {
        val file = File(File(dataDir, "media"), name)
        if (!file.isFile) return send(exchange, 404, JSONObject().put("message", "No file $name"))
        exchange.responseHeaders.set("Content-Type", when (file.extension) {
            "png" -> "image/png"
            "ogg" -> "audio/ogg"
            else -> "application/octet-stream"
        })
        exchange.sendResponseHeaders(200, file.length())
        exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
    }
}

/** Runs the server until killed. Arguments: port (default 8080), data folder (default stubs/toursserver/data). */
fun main(args: Array<String>) {
    val server = ToursServer(File(args.getOrElse(1) { "stubs/toursserver/data" })).start(args.getOrNull(0)?.toInt() ?: 8080)
    println("Tours server running at ${server.baseUrl}")
    Thread.currentThread().join()
}

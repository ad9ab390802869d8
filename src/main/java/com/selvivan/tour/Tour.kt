/*
 * The tour data as sent by the server and kept in the tour cache, with JSON reading and writing
 * that mirror each other key for key. A tour is also the comment target for itself, with the tour
 * id and no point id. incrementNumberOfComments writes the new count back through the cached
 * TourWithPoints, and readableLength formats distances for display.
 */
package com.selvivan.tour

import android.content.Context
import com.selvivan.comment.Comment
import com.selvivan.comment.CommentsContainer
import com.selvivan.common.DateUtil
import com.selvivan.common.Identifiable
import com.selvivan.common.Money
import com.selvivan.geodata.GeoPoint
import com.selvivan.geodata.GeoRect
import com.selvivan.json.JsonBuilder
import com.selvivan.json.JsonField
import com.selvivan.json.JsonSerializable
import com.selvivan.resource.ImageDerivates
import com.selvivan.user.UserId

/**
 * stationFinishedAction is parsed with enum valueOf, which throws IllegalArgumentException for an
 * unknown name. A null fullPrice keeps the buy button disabled in the purchase screen.
 */
data class Tour(
    override val id: TourId,
    override val title: String,
    val description: String,
    val language: String,
    val authorId: UserId,
    val authorUsername: String,
    val city: String,
    val location: GeoPoint,
    val boundingBox: GeoRect,
    val image: ImageDerivates,
    val numberOfPoints: Int,
    val numberOfLikes: Int,
    override val numberOfComments: Int,
    val pointsConnected: Boolean,
    val stationFinishedAction: StationFinishedAction,
    val fullPrice: Money?,
    val paidByUser: Boolean
) : CommentsContainer, Identifiable<TourId>, JsonSerializable {

    /** A missing image becomes empty, a missing price null and a missing paidByUser false. */
    constructor(json: JsonField) : this(
        TourId(json.string(ID)),
        json.string(TITLE),
        json.string(DESCRIPTION),
        json.string(LANGUAGE),
        UserId(json.string(AUTHOR_ID)),
        json.string(AUTHOR_USERNAME),
        json.string(CITY),
        GeoPoint(json.field(LOCATION)),
        GeoRect(json.field(BOUNDING_BOX)),
        json.optField(IMAGE)?.let { ImageDerivates(it) } ?: ImageDerivates.EMPTY,
        json.field(NUMBER_OF_POINTS).asInt(),
        json.field(NUMBER_OF_LIKES).asInt(),
        json.field(NUMBER_OF_COMMENTS).asInt(),
        json.field(POINTS_CONNECTED).asBoolean(),
        StationFinishedAction.valueOf(json.string(STATION_FINISHED_ACTION)),
        json.optField(FULL_PRICE)?.let { Money.fromJson(it) },
        json.optField(PAID_BY_USER)?.asBoolean() ?: false
    )

    /**
     * Comments on a tour carry the tour id, no point id and the parent type tour, and have no
     * audio length.
     */
    override val audioFileLengthInSeconds: Int?
        get() = null
    override val tourIdForComment: TourId
        get() = id
    override val tourPointIdForComment: TourPointId?
        get() = null
    override val parentType: String
        get() = "tour"

    fun bounds(): GeoRect = boundingBox

    override suspend fun incrementNumberOfComments(
        number: Int,
        comment: Comment?,
        context: Context?
    ): CommentsContainer? {
        // Only a cached tour is updated; otherwise nothing is stored and null is returned.
        val cached = TourWithPoints.getFromCache(id, context) ?: return null
        // Counts from this instance rather than the cached one: number 1 turns 12 comments into
        // 13. This instance's other fields replace the cached tour as well.
        val newTour = copy(numberOfComments = numberOfComments + number)
        // The cache entry gets the new tour and a loaded time of now, while its points stay as
        // they were cached.
        cached.copy(tour = newTour, loaded = DateUtil.now()).putIntoCache(context)
        return newTour
    }

    /**
     * The keys match the constructor, and stationFinishedAction is written by name so that valueOf
     * can read it back.
     */
    override fun toJson() = JsonBuilder()
        .f(ID, id)
        .f(TITLE, title)
        .f(DESCRIPTION, description)
        .f(LANGUAGE, language)
        .f(AUTHOR_ID, authorId)
        .f(AUTHOR_USERNAME, authorUsername)
        .f(CITY, city)
        .f(LOCATION, location)
        .f(BOUNDING_BOX, boundingBox)
        .f(IMAGE, image)
        .f(NUMBER_OF_POINTS, numberOfPoints)
        .f(NUMBER_OF_LIKES, numberOfLikes)
        .f(NUMBER_OF_COMMENTS, numberOfComments)
        .f(POINTS_CONNECTED, pointsConnected)
        .f(STATION_FINISHED_ACTION, stationFinishedAction.name)
        .f(FULL_PRICE, fullPrice)
        .f(PAID_BY_USER, paidByUser)

    companion object {
        private const val ID = "id"
        private const val TITLE = "title"
        private const val DESCRIPTION = "description"
        private const val LANGUAGE = "language"
        private const val AUTHOR_ID = "authorId"
        private const val AUTHOR_USERNAME = "authorUsername"
        private const val CITY = "city"
        private const val LOCATION = "location"
        private const val BOUNDING_BOX = "boundingBox"
        private const val IMAGE = "image"
        private const val NUMBER_OF_POINTS = "numberOfPoints"
        private const val NUMBER_OF_LIKES = "numberOfLikes"
        private const val NUMBER_OF_COMMENTS = "numberOfComments"
        private const val POINTS_CONNECTED = "pointsConnected"
        private const val STATION_FINISHED_ACTION = "stationFinishedAction"
        private const val FULL_PRICE = "fullPrice"
        private const val PAID_BY_USER = "paidByUser"

        // Distances under 1000 m print as whole meters, for example 850 m. From 1000 up they print
        // in km with one decimal, so 2345 gives 2.3 km. String.format uses the default locale, so
        // the decimal separator may be a comma.
        fun readableLength(meters: Long): String =
            if (meters < 1000) "$meters m" else String.format("%.1f km", meters / 1000.0)
    }
}

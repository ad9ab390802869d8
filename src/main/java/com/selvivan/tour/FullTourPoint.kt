/*
 * Holds one tour point together with its audio comments, read from JSON and written back under the
 * same keys kept in the companion object. The JSON constructor reads the required fields and fills
 * in defaults for the optional ones, and toJson writes them out again. Comment changes go through
 * incrementNumberOfComments. It finds the cached TourWithPoints, builds an updated copy of this
 * point, puts that copy at positionInTour, stores the tour again and returns the copy. This
 * instance itself is left unchanged.
 */
package com.selvivan.tour

import android.content.Context

import com.selvivan.autoplay.AutoPlayService
import com.selvivan.comment.Comment
import com.selvivan.comment.CommentsContainer
import com.selvivan.common.DateUtil
import com.selvivan.common.HtmlParser
import com.selvivan.common.Identifiable
import com.selvivan.common.Logging
import com.selvivan.common.Money
import com.selvivan.geodata.GeoPoint
import com.selvivan.json.JsonBuilder
import com.selvivan.json.JsonField
import com.selvivan.json.JsonSerializable
import com.selvivan.resource.AudioData
import com.selvivan.resource.AudioResource
import com.selvivan.resource.ImageDerivates
import com.selvivan.resource.Resource
import com.selvivan.user.UserId

/**
 * A TourPoint that includes the audio comments.
 */
data class FullTourPoint(
    override val id: TourPointId,
    val tourId: TourId,
    override val title: String,
    val authorId: UserId,
    val authorUsername: String,
    val location: GeoPoint,
    val connection: TourPointConnection,
    val description: String,
    val shortDescription: String,
    val photo: ImageDerivates,
    val extras: ExtraBundle,
    val audioData: AudioData,
    override val audioFileLengthInSeconds: Int?,
    val audioComments: List<Comment>,
    val positionInTour: Int,
    val tourTitle: String,
    val numberOfViews: Long,
    override val numberOfComments: Int,
    val contentType: ContentType,
    val fullPrice: Money?,
    val paidByUser: Boolean,
    val distanceForAutoPlay: Int?
) : CommentsContainer, Identifiable<TourPointId>, JsonSerializable {

    /**
     * Optional fields fall back to set values. A null shortDescription becomes an empty string,
     * missing photo or extras become ImageDerivates.EMPTY and an empty ExtraBundle, missing audio
     * comments become an empty list, and paidByUser becomes false. Price, audio length and
     * autoplay distance stay null. AudioData is read from the whole object rather than from a
     * nested field, which matches toJson merging it in with addAll.
     */
    constructor(json: JsonField) : this(
        TourPointId(json.string(ID)),
        TourId(json.string(TOUR_ID)),
        json.string(TITLE),
        UserId(json.string(AUTHOR_ID)),
        json.string(AUTHOR_USERNAME),
        GeoPoint(json.field(LOCATION)),
        TourPointConnection(json.field(CONNECTION)),
        json.string(DESCRIPTION),
        json.field(SHORT_DESCRIPTION).optString() ?: "",
        json.optField(PHOTO)?.let { ImageDerivates(it) } ?: ImageDerivates.EMPTY,
        json.optField(EXTRAS)?.let { ExtraBundle(it) } ?: ExtraBundle(),
        AudioData(json),
        json.optField(AUDIO_LENGTH_IN_SECONDS)?.asInt(),
        json.optField(AUDIO_COMMENTS)?.toList()?.map { Comment(it) } ?: emptyList(),
        json.field(POSITION_IN_TOUR).asInt(),
        json.string(TOUR_TITLE),
        json.field(NUMBER_OF_VIEWS).asLong(),
        json.field(NUMBER_OF_COMMENTS).asInt(),
        ContentType.fromString(json.string(CONTENT_TYPE)),
        json.optField(FULL_PRICE)?.let { Money.fromJson(it) },
        json.optField(PAID_BY_USER)?.asBoolean() ?: false,
        json.optField(DISTANCE_FOR_AUTOPLAY)?.asInt()
    )

    /**
     * Comments on this point are tied to its tour id and its own id, with the parent type
     * "tourPoint".
     */
    override val tourIdForComment: TourId
        get() = tourId
    override val tourPointIdForComment: TourPointId
        get() = id
    override val parentType: String
        get() = "tourPoint"

    /**
     * The HTML is parsed only on first access and then kept for this instance. A copy parses it
     * again.
     */
    val descriptionAsPlainText: String by lazy {
        HtmlParser.parse(description).toString()
    }

    fun previewOrAudioFileUrl(): String? = previewOrAudioFile()?.url

    /**
     * The full audio file wins, and the preview is used only when there is no full file. hasAudio
     * is therefore true if either one exists.
     */
    fun previewOrAudioFile(): AudioResource? = audioFile() ?: audioData.audioPreview

    fun hasAudio(): Boolean = previewOrAudioFile() != null

    fun audioFile(): AudioResource? = this.audioData.audioFile

    /**
     * Each newline becomes two spaces, so the short description shows as a single line in the
     * station list.
     */
    fun shortDescriptionForStationList() =
        shortDescription.replace("\n", "  ")

    /**
     * Resources are listed in a fixed order: the audio file if present, then the photo derivates,
     * then the extras. The audio preview is not included.
     */
    fun allResources(): List<Resource> {
        val result = mutableListOf<Resource>()
        audioFile()?.let { result.add(it) }
        result.addAll(photo.allResources)
        result.addAll(extras.allResources())
        return result
    }

    /**
     * Wraps the photo derivates in an Extra whose id is an empty string.
     */
    fun photoAsExtra() =
        Extra(ExtraId(""), null, photo)

    /**
     * Stays null when the audio length is unknown.
     */
    fun audioFileLengthInMinutes() =
        audioFileLengthInSeconds?.let { AudioResource.formatAsMinutes(it) }

    /**
     * When the tour is not in the cache, nothing is changed and null is returned.
     */
    override suspend fun incrementNumberOfComments(
        number: Int,
        comment: Comment?,
        context: Context?
    ): CommentsContainer? {
        var result: FullTourPoint? = null

        TourWithPoints.getFromCache(tourId, null)?.let {
           result = incrementNumberOfComments(it, number, comment, context)
        }

        return result
    }

    /**
     * Replace this tour point with a new one where the number of comments
     * is incremented by @param number and updated in the tour in @param tour
     * and the new tour saved in the cache.
     */
    private suspend fun incrementNumberOfComments(
        tour: TourWithPoints,
        number: Int,
        comment: Comment?,
        context: Context?
    ): FullTourPoint {
        // Only the sign of number affects the list. A positive number inserts the comment and
        // sorts by position, so positions 10 and 40 plus a new comment at 25 give 10, 25, 40.
        // Otherwise every comment with the same id is removed. A comment without a position leaves
        // the list as it is, but the count below still changes.
        val newAudioComments =
            if (comment?.positionInAudioFile == null) {
                audioComments
            } else {
                if (number > 0)
                    (listOf(comment) + audioComments).sortedBy { it.positionInAudioFile }
                else
                    audioComments.filter { it.id != comment.id }
            }

        val newPoint = copy(
            audioComments = newAudioComments,
            numberOfComments = this.numberOfComments + number
        )

        // This assumes positionInTour equals the point's index in tour.points; for example, 2
        // replaces the third entry. If no index matches, the cached points stay as they were, yet
        // the new point is still returned.
        val newPoints = tour.points.mapIndexed { index, point ->
            if (index == this.positionInTour)
                newPoint
            else
                point
        }
        // The tour is rebuilt with its tour data unchanged, the current time and the new points,
        // then written back to the cache.
        tour.copy(tour.tour, DateUtil.now(), newPoints).putIntoCache(context)
        // Callers get the updated point as the new CommentsContainer.
        return newPoint
    }

    /**
     * Falls back to the AutoPlayService default when no distance was given.
     */
    fun getDistanceForAutoPlayOrDefault(): Int =
        distanceForAutoPlay ?: AutoPlayService.DefaultDistanceInMetersForAutoPlay

    /**
     * Writes the keys that the JSON constructor reads. The audioData fields are merged into the
     * top level, and contentType is written as typeAsString so that ContentType.fromString can
     * read it back.
     */
    override fun toJson() = JsonBuilder()
        .f(ID, id)
        .f(TOUR_ID, tourId)
        .f(TITLE, title)
        .f(AUTHOR_ID, authorId)
        .f(AUTHOR_USERNAME, authorUsername)
        .f(LOCATION, location)
        .f(CONNECTION, connection)
        .f(DESCRIPTION, description)
        .f(SHORT_DESCRIPTION, shortDescription)
        .f(PHOTO, photo)
        .f(EXTRAS, extras)
        .addAll(audioData)
        .f(AUDIO_COMMENTS, audioComments)
        .f(POSITION_IN_TOUR, positionInTour)
        .f(TOUR_TITLE, tourTitle)
        .f(NUMBER_OF_VIEWS, numberOfViews)
        .f(NUMBER_OF_COMMENTS, numberOfComments)
        .f(CONTENT_TYPE, contentType.typeAsString)
        .f(FULL_PRICE, fullPrice)
        .f(PAID_BY_USER, paidByUser)
        .f(AUDIO_LENGTH_IN_SECONDS, audioFileLengthInSeconds)
        .f(DISTANCE_FOR_AUTOPLAY, distanceForAutoPlay)

    /**
     * These keys are shared by the constructor and toJson. Note that the audio length is stored
     * under "audioLengthInSeconds", not under the property name.
     */
    companion object : Logging {
        private const val ID = "id"
        private const val TOUR_ID = "tourId"
        private const val TITLE = "title"
        private const val AUTHOR_ID = "authorId"
        private const val AUTHOR_USERNAME = "authorUsername"
        private const val LOCATION = "location"
        private const val CONNECTION = "connection"
        private const val DESCRIPTION = "description"
        private const val SHORT_DESCRIPTION = "shortDescription"
        private const val PHOTO = "photo"
        private const val EXTRAS = "extras"
        private const val AUDIO_COMMENTS = "audioComments"
        private const val POSITION_IN_TOUR = "positionInTour"
        private const val TOUR_TITLE = "tourTitle"
        private const val NUMBER_OF_VIEWS = "numberOfViews"
        private const val NUMBER_OF_COMMENTS = "numberOfComments"
        private const val CONTENT_TYPE = "contentType"
        private const val FULL_PRICE = "fullPrice"
        private const val PAID_BY_USER = "paidByUser"
        private const val AUDIO_LENGTH_IN_SECONDS = "audioLengthInSeconds"
        private const val DISTANCE_FOR_AUTOPLAY = "distanceForAutoPlay"
    }
}

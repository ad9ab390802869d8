/*
 * Holds one comment and converts it to and from JSON with the same keys, so toJson output parses
 * back through the JsonField constructor. Display helpers format the audio position, fall back to
 * a localized anonymous name and open the author's details.
 */
package com.selvivan.comment

import android.app.Activity
import android.content.Context
import com.selvivan.R
import com.selvivan.common.Identifiable
import com.selvivan.json.JsonBuilder
import com.selvivan.json.JsonField
import com.selvivan.json.JsonSerializable
import com.selvivan.resource.AudioResource
import com.selvivan.user.UserId
import com.selvivan.user.ui.UserDetailsActivity
import hirondelle.date4j.DateTime

/** A comment on a tour or a tour point; positionInAudioFile (seconds) is set for comments on a place in the audio. */
data class Comment(
    override val id: CommentId,
    val text: String,
    val created: DateTime,
    val authorId: UserId?,
    val username: String?,
    val positionInAudioFile: Int?
) : JsonSerializable, Identifiable<CommentId> {

    /**
     * id, text and created are read directly; the other three are read through optField and may be
     * null.
     */
    constructor(json: JsonField) : this(
        CommentId(json.string(ID)),
        json.string(TEXT),
        json.field(CREATED).asDateTime(),
        json.optField(AUTHOR_ID)?.let { UserId(it.asString()) },
        json.optField(USERNAME)?.asString(),
        json.optField(POSITION_IN_AUDIO_FILE)?.asInt()
    )

    /**
     * Empty string when the comment has no position.
     */
    val positionFormatted: String
        get() = positionInAudioFile?.let { AudioResource.formatAsMinutes(it) } ?: ""

    /**
     * A null or blank name shows the anonymous label.
     */
    fun usernameText(context: Context): String =
        if (username.isNullOrBlank()) context.getString(R.string.comments_anonymous) else username

    fun showAuthorDetails(context: Context, activity: Activity) {
        // Does nothing for comments without an author.
        authorId?.let { UserDetailsActivity.show(context, it) }
    }

    override fun toJson() = JsonBuilder()
        .f(ID, id)
        .f(TEXT, text)
        .f(CREATED, created)
        .f(AUTHOR_ID, authorId)
        .f(USERNAME, username)
        .f(POSITION_IN_AUDIO_FILE, positionInAudioFile)

    companion object {
        private const val ID = "id"
        private const val TEXT = "text"
        private const val CREATED = "created"
        private const val AUTHOR_ID = "authorId"
        private const val USERNAME = "username"
        private const val POSITION_IN_AUDIO_FILE = "positionInAudioFile"
    }
}

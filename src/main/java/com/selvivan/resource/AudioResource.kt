/*
 * Describes an audio file by its URL, length and size, converts it to and from JSON, and formats
 * lengths for display and for TalkBack. Before playback the companion's helpers format the length,
 * and setResourceInMediaPlayer points a MediaPlayer at either a cached copy or the remote URL.
 */
package com.selvivan.resource

import android.content.Context
import android.content.res.Resources
import android.media.MediaPlayer
import android.net.Uri
import com.selvivan.R
import com.selvivan.common.Logging
import com.selvivan.json.JsonBuilder
import com.selvivan.json.JsonField
import com.selvivan.json.JsonSerializable
import java.text.NumberFormat
import java.util.Locale

data class AudioResource(
        override val url: String,
        val lengthInSeconds: Int,
        override val sizeInBytes: Long
) : Resource, Logging, JsonSerializable {

    override val mediaType: MediaType = MediaType.AUDIO

    companion object {

        val URL = "url"
        val LENGTH_IN_SECONDS = "lengthInSeconds"
        val SIZE_IN_BYTES = "sizeInBytes"

        /**
         * Reads the same keys that toJson writes, so a serialized resource round-trips.
         */
        fun fromJson(json: JsonField): AudioResource = AudioResource(
                json.string(URL),
                json.field(LENGTH_IN_SECONDS).asInt(),
                json.field(SIZE_IN_BYTES).asLong())

        /**
         * Splits seconds into minutes and zero-padded seconds, for example 125 becomes "2:05" and
         * 59 becomes "0:59".
         */
        fun formatAsMinutes(seconds: Int): String {
            val minutes = seconds / 60
            val secondsOfMinute = seconds % 60
            // Locale.ENGLISH keeps the digits Western whatever the device locale is.
            val numberFormat = NumberFormat.getIntegerInstance(Locale.ENGLISH)
            numberFormat.minimumIntegerDigits = 2
            return "$minutes:${numberFormat.format(secondsOfMinute)}"
        }

        /**
         * Builds a spoken phrase from string resources, for example 61 gives one minute and one
         * second, and 45 gives only "45" plus the seconds word.
         */
        fun audioLengthForTalkBack(seconds: Int, resources: Resources): String {
            val minutes = seconds / 60
            val secondsOfMinute = seconds % 60
            val secondsAsString = if (secondsOfMinute == 1)
                resources.getString(R.string.common_one_second)
            else
                "$secondsOfMinute ${resources.getString(R.string.common_seconds)}"
            if (minutes == 0)
                return secondsAsString

            val minutesAsString = if (minutes == 1)
                resources.getString(R.string.common_one_minute)
            else
                "$minutes ${resources.getString(R.string.common_minutes)}"

            return "$minutesAsString ${resources.getString(R.string.common_and)} $secondsAsString"
        }

    }

    val lengthInMilliSeconds get() = lengthInSeconds * 1000


    /**
     * Prefers the cached copy's file path and falls back to streaming the URL through the Context
     * and Uri overload.
     */
    suspend fun setResourceInMediaPlayer(mediaPlayer: MediaPlayer, context: Context) {
        val media = getFromCache(context)
        if (media == null) {
            val uri = Uri.parse(url)
            logInfo("Fetching audio from $url...")
            mediaPlayer.setDataSource(context, uri)
        } else {
            mediaPlayer.setDataSource(media.fileName)
        }
    }

    override fun toJson(): JsonBuilder {
        return JsonBuilder()
                .f(URL, url)
                .f(LENGTH_IN_SECONDS, lengthInSeconds)
                .f(SIZE_IN_BYTES, sizeInBytes)
    }
}

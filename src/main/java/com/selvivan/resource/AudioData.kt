/*
 * The optional full audio and preview of a tour point, each read from and written back under its
 * own key. Either may be missing, and hasPreview tells whether a preview exists.
 */
package com.selvivan.resource

import com.selvivan.json.JsonBuilder
import com.selvivan.json.JsonField
import com.selvivan.json.JsonSerializable

/** The audio of a tour point. Its fields sit in the point's own JSON object (JsonBuilder.addAll). */
data class AudioData(val audioFile: AudioResource?, val audioPreview: AudioResource?) : JsonSerializable {

    constructor(json: JsonField) : this(
        json.optField(AUDIO_FILE)?.let { AudioResource.fromJson(it) },
        json.optField(AUDIO_PREVIEW)?.let { AudioResource.fromJson(it) }
    )

    val hasPreview: Boolean get() = audioPreview != null

    override fun toJson() = JsonBuilder()
        .f(AUDIO_FILE, audioFile)
        .f(AUDIO_PREVIEW, audioPreview)

    companion object {
        private const val AUDIO_FILE = "audioFile"
        private const val AUDIO_PREVIEW = "audioPreview"
    }
}

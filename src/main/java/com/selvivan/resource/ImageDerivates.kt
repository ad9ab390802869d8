/*
 * The image versions of a tour or extra. Each version is optional and stored under its own key,
 * and the JSON constructor and toJson mirror each other.
 */
package com.selvivan.resource

import com.selvivan.json.JsonBuilder
import com.selvivan.json.JsonField
import com.selvivan.json.JsonSerializable

data class ImageDerivates(
    val quadraticMiddle: ImageResource?,
    val big: ImageResource?,
    val thumbnail: ImageResource?
) : JsonSerializable {

    constructor(json: JsonField) : this(
        json.optField(QUADRATIC_MIDDLE)?.let { ImageResource(it) },
        json.optField(BIG)?.let { ImageResource(it) },
        json.optField(THUMBNAIL)?.let { ImageResource(it) }
    )

    /**
     * Lists only the versions present, in the order quadraticMiddle, big, thumbnail; this is an
     * empty list for EMPTY.
     */
    val allResources: List<Resource> get() = listOfNotNull(quadraticMiddle, big, thumbnail)

    override fun toJson() = JsonBuilder()
        .f(QUADRATIC_MIDDLE, quadraticMiddle)
        .f(BIG, big)
        .f(THUMBNAIL, thumbnail)

    companion object {
        private const val QUADRATIC_MIDDLE = "quadraticMiddle"
        private const val BIG = "big"
        private const val THUMBNAIL = "thumbnail"

        // Used when the JSON has no images, so callers always get an object, though its resource
        // list may be empty.
        val EMPTY = ImageDerivates(null, null, null)
    }
}

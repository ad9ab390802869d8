/*
 * An extra of a tour with an id, an optional title and images, read from and written to JSON. A
 * missing title stays null, and missing images become ImageDerivates.EMPTY, so images is never
 * null.
 */
package com.selvivan.tour

import com.selvivan.json.JsonBuilder
import com.selvivan.json.JsonField
import com.selvivan.json.JsonSerializable
import com.selvivan.resource.ImageDerivates

data class Extra(val id: ExtraId, val title: String?, val images: ImageDerivates) : JsonSerializable {

    constructor(json: JsonField) : this(
        ExtraId(json.string(ID)),
        json.optField(TITLE)?.asString(),
        json.optField(IMAGES)?.let { ImageDerivates(it) } ?: ImageDerivates.EMPTY
    )

    override fun toJson() = JsonBuilder()
        .f(ID, id)
        .f(TITLE, title)
        .f(IMAGES, images)

    companion object {
        private const val ID = "id"
        private const val TITLE = "title"
        private const val IMAGES = "images"
    }
}

/*
 * Builds a user profile from a JSON object. id, username, countryCode and dateOfRegistration are
 * read with string and field. Every other property is read with optField, so an absent key becomes
 * null. The two image entries are parsed into ImageResource objects.
 */
package com.selvivan.user

import com.selvivan.json.JsonField
import com.selvivan.resource.ImageResource
import hirondelle.date4j.DateTime

data class User(
    val id: UserId,
    val username: String,
    val companyOrName: String?,
    val website: String?,
    val bigImage: ImageResource?,
    val bestMediumImage: ImageResource?,
    val description: String?,
    val city: String?,
    val countryCode: String,
    val dateOfRegistration: DateTime,
    val contactPerson: String?
) {
    constructor(json: JsonField) : this(
        UserId(json.string("id")),
        json.string("username"),
        json.optField("companyOrName")?.asString(),
        json.optField("website")?.asString(),
        json.optField("bigImage")?.let { ImageResource(it) },
        json.optField("bestMediumImage")?.let { ImageResource(it) },
        json.optField("description")?.asString(),
        json.optField("city")?.asString(),
        json.string("countryCode"),
        json.field("dateOfRegistration").asDateTime(),
        json.optField("contactPerson")?.asString()
    )
}

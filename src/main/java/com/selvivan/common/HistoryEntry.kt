/*
 * Pairs a typed id with a date and round-trips both through JSON under the keys "id" and "date".
 */
package com.selvivan.common

import com.selvivan.json.JsonBuilder
import com.selvivan.json.JsonField
import com.selvivan.json.JsonSerializable

import hirondelle.date4j.DateTime

data class HistoryEntry<T : Id>(
        override val id: T,
        val date: DateTime
) : Identifiable<T>, JsonSerializable {

    /**
     * The caller's idCreator turns the stored id string back into the concrete Id type.
     */
    constructor(json: JsonField, idCreator: (id: String) -> T) : this(
            id = idCreator(json.string("id")),
            date = json.field("date").asDateTime()
    )

    override fun toJson() = JsonBuilder()
            .f("id", id)
            .f("date", date)
}

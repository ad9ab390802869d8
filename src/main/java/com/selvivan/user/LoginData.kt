/*
 * Holds the signed-in user's id, name and token, and reads and writes them as JSON under the three
 * keys below. When reading, a missing key becomes null, and NOT_LOGGED_IN has all three fields
 * null.
 */
package com.selvivan.user

import com.selvivan.json.JsonBuilder
import com.selvivan.json.JsonField
import com.selvivan.json.JsonSerializable

data class LoginData(val userId: UserId?, val username: String?, val token: String?) : JsonSerializable {

    constructor(json: JsonField) : this(
        json.optField(USER_ID)?.let { UserId(it.asString()) },
        json.optField(USERNAME)?.asString(),
        json.optField(TOKEN)?.asString()
    )

    override fun toJson() = JsonBuilder()
        .f(USER_ID, userId)
        .f(USERNAME, username)
        .f(TOKEN, token)

    companion object {
        private const val USER_ID = "userId"
        private const val USERNAME = "username"
        private const val TOKEN = "token"

        val NOT_LOGGED_IN = LoginData(null, null, null)
    }
}

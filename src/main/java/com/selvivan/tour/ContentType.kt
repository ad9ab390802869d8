/*
 * The tour content types as spelled in their string form, which fromString maps back to a
 * constant.
 */
package com.selvivan.tour

enum class ContentType(val typeAsString: String) {
    AUDIO_GUIDE("audioGuide"),
    TEXT("text");

    companion object {
        /** Unknown types are treated as audio guides. */
        fun fromString(value: String): ContentType =
            values().firstOrNull { it.typeAsString == value } ?: AUDIO_GUIDE
    }
}

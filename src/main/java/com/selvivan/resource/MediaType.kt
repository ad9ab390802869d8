/*
 * The kind of media a Resource holds, either audio or image.
 */
package com.selvivan.resource

enum class MediaType { AUDIO, IMAGE }

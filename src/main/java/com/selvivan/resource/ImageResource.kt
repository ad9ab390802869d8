/*
 * Describes an image by its URL, size and pixel dimensions, converts it to and from JSON, and
 * decodes it into a Bitmap. loadAsBitmap runs on the IO dispatcher and picks a source: it streams
 * directly, reads the cached file, or downloads to the SD card and then reads that. Each path ends
 * in loadBitmap, which closes the stream, and failed results collapse to a null Bitmap.
 */
package com.selvivan.resource

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.selvivan.common.Logging
import com.selvivan.http.ApiCallFailure
import com.selvivan.http.ApiCallProcessingError
import com.selvivan.http.ApiCallResult
import com.selvivan.http.ApiCallSuccess
import com.selvivan.json.JsonBuilder
import com.selvivan.json.JsonField
import com.selvivan.json.JsonSerializable
import com.selvivan.tour.TourId
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class ImageResource(
        override val url: String,
        val width: Int,
        val height: Int,
        override val sizeInBytes: Long
) : Resource, JsonSerializable, Logging {

    override val mediaType: MediaType = MediaType.IMAGE

    /**
     * Reads the same keys that toJson writes, and fromJson delegates here.
     */
    constructor(json: JsonField) : this(
            json.string(URL),
            json.field(WIDTH).asInt(),
            json.field(HEIGHT).asInt(),
            json.field(SIZE_IN_BYTES).asLong()
    )

    companion object {

        val URL = "url"
        val WIDTH = "width"
        val HEIGHT = "height"
        val SIZE_IN_BYTES = "sizeInBytes"

        fun fromJson(json: JsonField) = ImageResource(json)
    }


    // Without SD card or tour the image is streamed directly; otherwise it is cached on the SD card first.
    suspend fun loadAsBitmap(tourId: TourId?, context: Context): Bitmap? {
        // Runs the whole load, including cache lookup and decoding, on the IO dispatcher, so
        // callers may suspend from the main thread.
        return withContext(Dispatchers.IO) {
            if (!Resource.isSdCardAvailable())
                handleApiCallResult(load(context, null) { loadBitmapAsApiCallResult(it) })
            else if(tourId == null)
                handleApiCallResult(load(context, null) { loadBitmapAsApiCallResult(it) })
            else{
                // A cache hit is decoded directly, so a failure here shows up only as a null
                // Bitmap and not as an ApiCallResult.
                val fileResource = getFromCache(context)
                if (fileResource != null)
                    loadBitmap(fileResource.asInputStream())
                else{
                   // On a cache miss the file is first stored under the tour on the SD card, and
                   // the stored copy is then decoded.
                   val result = loadAndStoreOnSdCard(context, tourId)
                    handleApiCallResult(result.map { loadBitmap(it.asInputStream()) })
                }
            }
        }
    }

    override fun toJson(): JsonBuilder {
        return JsonBuilder()
                .f(URL, url)
                .f(WIDTH, width)
                .f(HEIGHT, height)
                .f(SIZE_IN_BYTES, sizeInBytes)
    }


    /**
     * Any Throwable from decoding is logged and swallowed, so the result is null on failure. The
     * stream is always closed, even when decoding fails.
     */
    private fun loadBitmap(stream: InputStream): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val options = BitmapFactory.Options()
            options.inPurgeable = true
            options.inInputShareable = true
            bitmap = BitmapFactory.decodeStream(stream, null, options)
        } catch (t: Throwable) {
            logError("Error creating bitmap: ", t)
        } finally {
            try {
                stream.close()
            } catch (t: Throwable) {
                logError("Error closing image input stream:", t)
            }
        }
        return bitmap
    }

    /**
     * Turns a null decode into a processing error, so a failed decode reaches the caller as an
     * unsuccessful result.
     */
    private fun loadBitmapAsApiCallResult(stream: InputStream): ApiCallResult<Bitmap> {
        val bitmap = loadBitmap(stream)
        return if (bitmap == null) ApiCallProcessingError("Error loading image") else ApiCallSuccess(bitmap)
    }


    /**
     * Keeps the value of a success and maps any failure to null.
     */
    private fun handleApiCallResult(apiCallResult: ApiCallResult<Bitmap?>) = when (apiCallResult) {
        is ApiCallSuccess -> apiCallResult.value
        is ApiCallFailure -> null
    }

}

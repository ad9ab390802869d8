/*
 * Reads a media file from a local copy when any tour folder holds one, and otherwise streams it
 * from the url. loadAndStoreOnSdCard instead keeps a copy in the tour's own folder. Both suspend
 * loaders run on the IO dispatcher and turn every exception into an ApiCallFailure carrying the
 * url and the exception message.
 */
package com.selvivan.resource

import android.content.Context
import android.os.Environment
import com.selvivan.GMApplication
import com.selvivan.R
import com.selvivan.http.ApiCallFailure
import com.selvivan.http.ApiCallResult
import com.selvivan.http.ApiCallSuccess
import com.selvivan.tour.TourId
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A media file on the server. Downloaded files are kept per tour in resources/<tourId>/ under
 * the app's files folder, named after the hash of the url, so a tour's files can be removed
 * together and a url is found again whichever tour stored it.
 */
interface Resource {
    val url: String
    val sizeInBytes: Long
    val mediaType: MediaType

    /**
     * Looks for the hashed name in every entry under resources and takes the first real file, so a
     * file stored for one tour serves every tour. Returns null when nothing is stored or the
     * folder is missing.
     */
    fun getFromCache(context: Context): StoredFile? =
        File(context.filesDir, "resources").listFiles()
            ?.map { File(it, storedFileName()) }
            ?.firstOrNull { it.isFile }
            ?.let { StoredFile(it) }

    suspend fun <T> load(context: Context, tourId: TourId?, process: (InputStream) -> ApiCallResult<T>): ApiCallResult<T> =
        withContext(Dispatchers.IO) {
            try {
                val stored = getFromCache(context)
                // process must finish reading inside the call, because the stream is closed as
                // soon as process returns.
                if (stored != null) stored.asInputStream().use(process) else download(process)
            } catch (e: Exception) {
                ApiCallFailure(GMApplication.context.getString(R.string.resource_not_loaded, url, e.message))
            }
        }

    /** This resource's file in the tour's folder, stored or not. */
    fun storedFile(context: Context, tourId: TourId) = File(tourStorageDir(context, tourId), storedFileName())

    /** Downloads into the tour's folder; the file appears under its final name only when complete. */
    suspend fun loadAndStoreOnSdCard(context: Context, tourId: TourId): ApiCallResult<StoredFile> =
        withContext(Dispatchers.IO) {
            val target = storedFile(context, tourId)
            val temp = File(target.parentFile, target.name + ".tmp")
            try {
                // An existing file is reused without downloading. The finally block still runs and
                // only removes a stray temp file.
                if (target.isFile) return@withContext ApiCallSuccess(StoredFile(target))
                target.parentFile!!.mkdirs()
                // Writing under the .tmp name first means an interrupted download never leaves a
                // partial file under the final name, where the isFile check would accept it as
                // complete.
                download<StoredFile> { input ->
                    temp.outputStream().use { input.copyTo(it) }
                    temp.renameTo(target)
                    ApiCallSuccess(StoredFile(target))
                }
            } catch (e: Exception) {
                ApiCallFailure(GMApplication.context.getString(R.string.resource_not_loaded, url, e.message))
            } finally {
                // After a successful rename the temp file no longer exists, so this only clears
                // leftovers from a failed download.
                temp.delete()
            }
        }

    private fun <T> download(process: (InputStream) -> ApiCallResult<T>): ApiCallResult<T> {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Allows up to 15 seconds to connect and 30 seconds between reads before the call
            // throws, which the callers report as ApiCallFailure.
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            val code = connection.responseCode
            // Any status outside 200..299 yields a failure naming the code, and process is not
            // called.
            if (code !in 200..299) return ApiCallFailure(GMApplication.context.getString(R.string.resource_not_loaded, url, code.toString()))
            return connection.inputStream.use(process)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Produces 40 hex characters from the SHA-1 of the url. %02x keeps leading zeros, so every
     * byte gives exactly two digits.
     */
    private fun storedFileName(): String =
        MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        fun isSdCardAvailable() = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

        /**
         * Sizes below 1 MiB are rounded to whole KB: 1536 bytes gives (1536 + 512) / 1024 = 2 KB.
         * 3145728 bytes gives 3.0 MB.
         */
        fun readableSize(bytes: Long): String =
            if (bytes < 1024 * 1024) "${(bytes + 512) / 1024} KB"
            else String.format("%.1f MB", bytes / (1024.0 * 1024.0))

        fun tourStorageDir(context: Context, tourId: TourId) = File(context.filesDir, "resources/${tourId.value}")
    }
}

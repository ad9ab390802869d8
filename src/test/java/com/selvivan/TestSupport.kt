package com.selvivan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.selvivan.common.PreferencesStore
import com.selvivan.http.GMServerData
import java.io.File
import org.robolectric.Shadows.shadowOf
import toursserver.ToursServer

/**
 * Starts the tours server stand-in once per test JVM and points the app's server setting at it.
 */
object TestSupport {
    val server: ToursServer by lazy { ToursServer(File("stubs/toursserver/data")).start() }

    val context: Context get() = RuntimeEnvironment.getApplication()

    fun useServer() {
        PreferencesStore.getInstance(context).serverData = GMServerData(server.baseUrl)
    }

    /** Runs the main looper until the condition holds; work on other threads gets time to finish. */
    fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMillis ms" }
            Thread.sleep(20)
        }
    }

    /** Draws the view into a PNG under target/screens and returns the file. */
    fun screenshot(view: View, name: String): File {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}

package com.selvivan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.lifecycle.ViewModelProvider
import org.robolectric.RuntimeEnvironment
import com.selvivan.common.PreferencesStore
import com.selvivan.http.GMServerData
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import toursserver.ToursServer

/**
 * Starts the tours server stand-in once per test JVM and points the app's server setting at it.
 */
object TestSupport {
    val server: ToursServer by lazy { ToursServer(File("stubs/toursserver/data")).start() }

    val context: Context get() = RuntimeEnvironment.getApplication()

    fun useServer(baseUrl: String = server.baseUrl) {
        // The view model factory keeps the first test's Application in a static field; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        PreferencesStore.getInstance(context).serverData = GMServerData(baseUrl)
    }

    fun grant(vararg permissions: String) =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    /** Runs the main looper, its clock keeping pace with real time, until the condition holds. */
    fun waitFor(timeoutMillis: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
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

/** True when a visible view of the tree shows the text. */
fun android.view.View.findViewsWithText(text: String): Boolean {
    val found = ArrayList<android.view.View>()
    findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT)
    return found.any { it.isShown }
}

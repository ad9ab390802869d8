/*
 * Helpers shared by the Robolectric tests: a tours server started lazily once per JVM from
 * stubs/toursserver/data, pointing the app at it, granting permissions, driving the main looper
 * until a condition holds, rebuilding an activity from saved state, and feeding the audio service
 * and GPS fixes as the system would. Activities and services are built from intents the app queued
 * with the shadow application, so startedActivityController and runAudioService must come after
 * the app call that asked for them. The audio service controller lives in a file-level variable
 * between calls, and stopAudio resets it.
 */
package com.selvivan

import android.Manifest.permission
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.selvivan.audioplayer.AudioPlayerService
import com.selvivan.common.PreferencesStore
import com.selvivan.http.GMServerData
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import toursserver.ToursServer

/** The tours server stand-in, started once per test JVM, and the steps every test takes. */
object TestSupport {
    /**
     * lazy starts the server on first use; it then serves every later test in the same JVM.
     */
    val server: ToursServer by lazy { ToursServer(File("stubs/toursserver/data")).start() }

    /**
     * A getter rather than a stored value, so each test reads the application Robolectric made for
     * that test.
     */
    val context: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Points the app at the server stand-in. AndroidViewModelFactory keeps the first test's application for every
     * later view model of the JVM, so it is dropped here to let this test's view models use this test's one.
     */
    fun useServer(baseUrl: String = server.baseUrl) {
        // Throws NoSuchFieldException if the lifecycle library has no field of that name.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        PreferencesStore.getInstance(context).serverData = GMServerData(baseUrl)
    }

    fun grant(vararg permissions: String) = shadowOf(context).grantPermissions(*permissions)

    /** Runs the main looper 100 ms of its clock at a time, 20 ms of real time apart, until the condition holds. */
    fun waitFor(timeoutMillis: Long = 30_000, condition: () -> Boolean) {
        // The timeout counts wall-clock time: each round advances the looper 100 ms and sleeps 20
        // ms, so 30 s allows at most about 1500 rounds, or about 150 s of looper time.
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The condition is checked only after idling, so even one already true costs a 100 ms
            // step.
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMillis ms" }
            // The real sleep gives work off the main looper wall-clock time to finish between
            // rounds.
            Thread.sleep(20)
        }
    }

    /** Draws the view into a PNG under target/screens and returns the file. */
    fun screenshot(view: View, name: String): File {
        // The view must be laid out: createBitmap throws IllegalArgumentException for a zero width
        // or height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}

/** Starts the activity that the last startActivity asked for. */
inline fun <reified A : Activity> startedActivityController(): ActivityController<A> =
    Robolectric.buildActivity(A::class.java, shadowOf(TestSupport.context).nextStartedActivity).setup()

inline fun <reified A : Activity> startedActivity(): A = startedActivityController<A>().get()

/** The activity as the system makes it again after ending the app's process in the background: from its saved state, with new view models. */
fun <A : Activity> A.restored(): A {
    // Saves state through the instrumentation, as the system does before it ends a background
    // process.
    val state = Bundle().also { InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(this, it) }
    // The result is a new instance of the same class, built from the same intent with the bundle
    // handed to setup.
    return Robolectric.buildActivity(javaClass, intent).setup(state).get()
}

/** True when a visible view of the tree shows the text. */
fun View.findViewsWithText(text: String): Boolean {
    val found = ArrayList<View>()
    // A TextView matches when its text contains the searched text, ignoring case, so a part of a
    // longer text is enough.
    findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
    // Only shown views count, so text in a hidden view or under a hidden parent does not match.
    return found.any { it.isShown }
}

fun Activity.showsText(text: String) = window.decorView.findViewsWithText(text)

fun Activity.byId(id: Int): View = findViewById(id)!!

fun View.textOf(id: Int) = findViewById<TextView>(id)!!.text.toString()

/**
 * View.findViewById returns the view itself when its own id matches, so this reads the TextView
 * with that id.
 */
fun Activity.textOf(id: Int) = byId(id).textOf(id)

fun View.tap(id: Int) = findViewById<View>(id)!!.performClick()

/** The message of the latest dialog, if it has one. */
fun latestDialogText() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

/**
 * Kept across calls, and across tests in the JVM, until stopAudio clears it.
 */
private var audioService: ServiceController<AudioPlayerService>? = null

/** Runs the start of the player that the app asked for, as the system would. */
fun runAudioService() {
    // nextStartedService removes the intent from the queue, so each call consumes exactly one
    // start.
    val intent = shadowOf(TestSupport.context).nextStartedService
    // A service already running gets the intent through startCommand with no second create, like a
    // repeated startService; the first call creates it.
    audioService = audioService?.withIntent(intent)?.startCommand(0, 2)
        ?: Robolectric.buildService(AudioPlayerService::class.java, intent).create().startCommand(0, 1)
}

/** Ends the player as the system would after its stopSelf. */
fun stopAudio() {
    audioService?.destroy()
    audioService = null
}

/** The server's audio files play for ms. */
fun setUpPlayback(ms: Int) {
    TestSupport.useServer()
    TestSupport.grant(permission.POST_NOTIFICATIONS, permission.ACCESS_FINE_LOCATION)
    // Stops any service left over before this test registers its media lengths.
    stopAudio()
    for (f in listOf("audio", "preview"))
        // Both files get the same length ms and no preparation delay, so a preview plays exactly
        // as long as a full track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestSupport.context, Uri.parse("${TestSupport.server.baseUrl}media/$f.ogg")), ShadowMediaPlayer.MediaInfo(ms, 0))
}

/** A GPS fix of the device, a second after the last one: the app asks for one a second. */
fun deviceAt(lat: Double, lng: Double) {
    val looper = shadowOf(Looper.getMainLooper())
    // Robolectric's SystemClock follows the paused looper, so idling first puts this fix's
    // elapsedRealtimeNanos a second after the previous one.
    looper.idleFor(Duration.ofSeconds(1))
    shadowOf(TestSupport.context.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps")
        .apply { latitude = lat; longitude = lng; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
    // Runs the callbacks that the fix posted to the main looper.
    looper.idle()
}

package com.example.hitv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageDecoder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: starts the stand-in backend, launches MainActivity under
 * Robolectric, lets it settle on Home, prints what is on screen and writes target/hitv-home.png.
 * Its name keeps it out of the test suite; run it with -Dtest=StartMainActivity.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class StartMainActivity {
    @Test
    fun start() {
        StandIn.start()
        // Robolectric's native runtime fills its JNI class table on the first decode, with the JNIEnv
        // of whichever thread wrote it last; one decode here, before Coil's threads start, fills it once.
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(File("stubs/data/images/poster-1001.png")))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = Screen(activity)
        screen.waitFor("Home with the backend's titles", 60) { screen.tags().any { it.startsWith("home_") } && "startup_shell" !in screen.tags() }
        screen.settle(2000)
        println("Test tags on screen: ${screen.tags()}")
        println("Texts on screen:")
        screen.texts().forEach { println("  $it") }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/hitv-home.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${file.absolutePath}")
    }
}

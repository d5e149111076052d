/*
 * Starts a BackendServer, points the app at it and launches MainActivity as a fresh install would.
 * If MainActivity started another screen, the test follows it to RegisterActivity; otherwise it
 * keeps MainActivity. It then prints every visible text on screen and saves a PNG of the window.
 * The fixed screen qualifiers and native graphics mode give the drawing a real size and real
 * pixels.
 */
package dtm.app.mobil

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.mobil.screen.register.RegisterActivity
import backend.BackendServer
import dtm.app.mobil.screen.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The README's start: the stand-in backend beside the app, MainActivity launched as a new user would (who is sent on to the register form). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartExample {
    @Test
    fun start() {
        val backend = BackendServer()
        System.setProperty("dtm.backend.url", "http://127.0.0.1:${backend.start()}/")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // When MainActivity starts nothing, the elvis falls back to MainActivity itself.
        val activity = shadowOf(main).nextStartedActivity?.let { Robolectric.buildActivity(RegisterActivity::class.java, it).setup().get() } ?: main
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        // Walks the view tree depth first. A TextView gives its text when that is non-blank and
        // shown, or its hint when the text is empty.
        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() && v.isShown }, v.hint?.toString()?.takeIf { v.isShown && v.text.isNullOrEmpty() })
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        println("Screen texts: " + texts(root).joinToString(" | "))
        // The size comes from the configured qualifiers after layout; createBitmap throws if
        // either side is zero.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // mkdirs creates the screenshots folder on the first run.
        val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
        backend.stop()
    }
}

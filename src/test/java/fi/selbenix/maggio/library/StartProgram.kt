/*
 * Runs MaggioStandaloneApplication and LibraryActivity under Robolectric against a FileServer on
 * port 18780 over a chosen folder. It pumps the main looper until the library or the launch error
 * is visible, or until 30 seconds pass, and then gives the UI ten more rounds. It then prints
 * which screen it reached and every visible non-empty text in the view tree. Finally it draws the
 * decor view into a bitmap and writes it as a PNG.
 */
package fi.selbenix.maggio.library

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.stubs.FileServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: starts the program under Robolectric (its Application, then LibraryActivity) against
 * the stand-in server serving stubs/data/server (or the folder -Dstart.server names) on the port of
 * the resource m_app_config_endpoint, waits until the launch ends, prints what the screen shows and
 * saves it to target/start-screen.png. See the README for the command.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MaggioStandaloneApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {
    @Test
    fun run() {
        // The start.server system property picks the served folder; without it, stubs/data/server
        // is served.
        FileServer(File(System.getProperty("start.server", "stubs/data/server")), 18780).use {
            val controller = Robolectric.buildActivity(LibraryActivity::class.java).setup()
            val activity = controller.get()
            val library = activity.findViewById<View>(R.id.m_library_container)!!
            val error = activity.findViewById<View>(R.id.m_launch_error_text)!!
            val end = System.currentTimeMillis() + 30_000
            // Stops on whichever view turns visible first; if neither does within 30 seconds, the
            // loop ends and the screen reports "still launching".
            while (library.visibility != View.VISIBLE && error.visibility != View.VISIBLE && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            // Ten more rounds let the work posted right after the launch ended run before the
            // texts are read.
            repeat(10) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            println("Screen: " + if (library.visibility == View.VISIBLE) "library" else if (error.visibility == View.VISIBLE) "launch error" else "still launching")
            printTexts(activity.window.decorView)

            val root = activity.window.decorView
            // Bitmap.createBitmap rejects a zero width or height, so an unmeasured view still
            // gives a 1x1 bitmap.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/start-screen.png")
            file.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
            println("Screenshot: ${file.absolutePath}")
            // The activity is ended inside use, so the server closes only after it.
            controller.pause().stop().destroy()
        }
    }

    /**
     * Walks the tree depth first in child order and skips a view and all its children unless that
     * view is VISIBLE. Each non-empty TextView is printed on its own indented line.
     */
    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.text)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
        }
    }
}

package xyz.garrira.javid.belvirio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import xyz.garrira.javid.belvirio.testing.Backend
import xyz.garrira.javid.belvirio.testing.launchApp

/**
 * Not a test: the app's start for a person to look at (README, "Start": `mvn test -Pstart`, which runs only
 * this, in a JVM of its own). Starts the backend stand-in, launches MainActivity as Android does, waits past
 * the splash, prints the texts on screen one a line and, under native graphics, writes target/start.png.
 * `-Dbelvirio.start.city=N` passes the welcome pages with city N chosen, so the Explore tab shows.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // Native graphics looks up its JNI classes (NIO buffers) on first use, which aborts the JVM when that
        // first use is on a thread of the app's image loading: make it here, on this thread.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
        println("backend stand-in: ${Backend.start()}")
        val city = System.getProperty("belvirio.start.city")?.toInt()
        launchApp(welcomeSeen = city != null, city = city)
        rule.mainClock.autoAdvance = false
        val splash = "نوبت\u200cیار"
        // Past the splash (a few seconds of app time), then time for the answers of the stand-in.
        var after = 0
        while (after < 10) {
            rule.mainClock.advanceTimeBy(200)
            Thread.sleep(50)
            if (after > 0 || rule.onAllNodesWithText(splash).fetchSemanticsNodes().isEmpty()) after++
        }
        println("---- texts on screen ----")
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::printTexts)
        println("---- end ----")
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) {
            println("no screenshot: Robolectric's native graphics (x86 only) is off on ${System.getProperty("os.arch")}")
            return
        }
        val windows = WindowManagerGlobal.getInstance().let { wm -> wm.viewRootNames.map(wm::getRootView) }
        val bitmap = Bitmap.createBitmap(windows[0].width, windows[0].height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows.forEach { it.draw(canvas) }
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }

    private fun printTexts(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))
        texts.filter { it.isNotBlank() }.forEach { println(it.text) }
        node.children.forEach(::printTexts)
    }
}

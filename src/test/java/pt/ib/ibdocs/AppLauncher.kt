package pt.ib.ibdocs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): opens MainActivity under Robolectric, its host, as a user opens the app, saves
 * a PNG of the screen to target/ibdocs-start.png and prints the texts on it. Not part of the test
 * run; it runs when named with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // Lets the first composition and layout finish, so the decor view has its real width and
        // height before the bitmap is sized from them.
        rule.waitForIdle()
        val root = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Drawing touches the views, so it runs on the UI thread. NATIVE graphics mode is what
        // makes the canvas hold real pixels.
        rule.runOnUiThread { root.draw(Canvas(bitmap)) }
        val png = File("target/ibdocs-start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${png.absolutePath}")
        // The unmerged tree lists each text on its own instead of folding it into a parent's
        // merged text.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            .forEach { println("  $it") }
    }
}

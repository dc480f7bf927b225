package com.example.squarechatmobile

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, not a test (its name keeps it out of the test run): `mvn test -Dtest=LaunchApp`
 * launches MainActivity under Robolectric with the stand-ins, prints the texts of the first screen
 * and saves it as target/start-screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun launch() {
        // The compose rule has already launched MainActivity at this point. waitForIdle lets the
        // first screen settle before it is read.
        StubServer.start()
        compose.waitForIdle()
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            // Text holds a list of strings, while EditableText holds a single value.
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
            node.children.forEach(::collect)
        }
        // Using the unmerged tree reaches texts that merged nodes would combine.
        collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("First screen:\n" + texts.joinToString("\n") { "  $it" })
        val view = compose.activity.window.decorView
        // The bitmap takes the decor view's laid-out size.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        // PNG is lossless, so the quality value 100 has no effect. The path is relative to the
        // working directory.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}

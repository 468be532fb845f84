package com.torvavel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`mvn -B test -Dtest=AppLauncher`): Robolectric plays the phone, with Bluetooth
 * on and the permissions granted; the app is launched, each tab opened and drawn to
 * target/screens/, and the mesh's connectivity printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AppLauncher : RunningAppTest() {
    @Test
    fun launch() {
        val dir = File("target/screens").apply { mkdirs() }
        // Tabs are found by their visible label, so renaming a label breaks this loop; the second
        // value names the PNG file.
        for ((tab, file) in listOf("Mensajes" to "mensajes", "Radar" to "radar", "Ajustes" to "ajustes")) {
            rule.onNodeWithText(tab).performClick()
            // Lets the tab's composition settle before drawing, otherwise the capture may still
            // show the previous tab.
            rule.waitForIdle()
            val view = rule.activity.window.decorView
            // The bitmap takes the decor view's laid-out size, which comes from the w400dp-h800dp
            // qualifier.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // PNG is lossless, so the quality value of 100 is ignored.
            File(dir, "$file.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Pantalla $tab: ${File(dir, "$file.png").absolutePath}")
        }
        println("Conectividad: ${repository.connectivity.value}")
    }
}

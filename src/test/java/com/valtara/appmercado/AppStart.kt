package com.valtara.appmercado

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start. Robolectric plays Android's part as the app's host, and no more: it creates
 * MainActivity (with a VIEW intent for the link given as -Dappmercado.link), lets it settle, saves
 * the screen as target/appmercado-start.png and prints the texts on it. Run (see README, Start):
 *   mvn -o test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dappmercado.link=mercadoapp://...]
 * Its name doesn't end in Test, so the plain test run leaves it out.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context: Context = ApplicationProvider.getApplicationContext()
        // Android starts WorkManager through the app's startup provider, which Robolectric doesn't run.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val link = System.getProperty("appmercado.link")
        val intent = if (link.isNullOrBlank()) Intent(Intent.ACTION_MAIN).setClass(context, MainActivity::class.java)
        else Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(context, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            repeat(40) {
                shadowOf(Looper.getMainLooper()).idle()
                compose.waitForIdle()
                Thread.sleep(25)
            }
            val png = File("target/appmercado-start.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screen saved as ${png.absolutePath}; its texts:")
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}

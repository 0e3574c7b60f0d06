package br.si28.internetmouse

import org.jetbrains.skia.EncodedImageFormat
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The app's start as a user sees it: the manifest's InternetMouseApp is created, MainActivity is launched
 * and resumed, and what its window shows is written to a PNG (system property start.png, which the pom
 * sets to ${buildDir}/start.png). Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // setup() runs create, start and resume, so the first frame is the resumed screen.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = ComposeDriver(activity)
        val image = ui.render()
        // Without the start.png property the image goes to target/start.png.
        val png = File(System.getProperty("start.png") ?: "target/start.png")
        png.parentFile?.mkdirs()
        png.writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
        // The title must appear as a whole text. On failure the message lists every text shown.
        assertTrue(ui.texts().toString(), "Meus computadores" in ui.texts())
    }
}

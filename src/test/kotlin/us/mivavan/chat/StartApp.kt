package us.mivavan.chat

import android.app.Activity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): Android launches Splash, the user allows its permissions, and the
 * screen the app comes to is saved as a PNG. Left out of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        allow(splash)
        waitFor("Splash to open the next screen") { shadowOf(splash).peekNextStartedActivity() != null }
        val intent = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(type, intent).setup().get()
        val until = System.currentTimeMillis() + 2000
        waitFor { System.currentTimeMillis() > until }
        val png = screenshot(screen, File("target/start-screen.png"))
        println("The app came to ${type.simpleName}: ${png.absolutePath}")
    }
}

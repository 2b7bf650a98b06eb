package us.mivavan.chat

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import com.android.vending.billing.UnpaidBillingService
import host.ChatServer
import host.StorageServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import us.mivavan.chat.configuration.Config
import java.io.File
import java.time.Duration

/**
 * Starts the stand-ins and points the app at them, as the start command does: the chat server, the
 * photo storage, and the store's billing service, which answers unpaid.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: ChatServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startHost() {
        ShadowLog.stream = System.out
        StorageServer.start()
        server = ChatServer { key -> StorageServer.stored(key) }.start()
        System.setProperty("chat.server", server.url)
        Config.ourInstance = null
        // each test has its own data folder, where a process keeps one: FileProvider's cached roots go
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Android creates the providers the manifest declares (Picasso's, Firebase's, ...); Robolectric doesn't
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.forEach {
            Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
            ComponentName("com.android.vending", "BillingService"), UnpaidBillingService(app))
    }

    @After
    fun stopHost() {
        server.stop()
        StorageServer.stop()
    }

    /** Runs the main looper, its clock too, until the condition holds: HTTP answers come on other threads. */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /**
     * Waits until [requests] requests have met the server [ChatServer.down], each sent six times as
     * the HTTP client retries, and a moment more for their failures to reach the app.
     */
    fun unanswered(requests: Int) {
        waitFor("$requests unanswered requests") { server.dropped.get() >= 6 * requests }
        val end = System.currentTimeMillis() + 300
        waitFor { System.currentTimeMillis() > end }
    }

    /** The user answers Splash's permission request with Allow. */
    fun allow(splash: Activity) {
        val asked = shadowOf(splash).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        shadowOf(splash).clearNextStartedActivities()
    }

    /** Stores a signed-in user the way the app does, so MainActivity starts as that user. */
    fun signIn(user: ChatServer.User) {
        Config.instance.setToken(user.token, true)
        Config.instance.userId = user.id
        Config.instance.name = user.fullName
        Config.instance.type = user.type
    }

    /** Waits for the activity to start another one and starts it, as Android would. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        waitFor("an activity to start") { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        check(intent.component!!.className == type.name) { "started ${intent.component}" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun <T : View> Activity.view(id: Int): T = findViewById(id)

    /** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
    fun screenshot(activity: Activity, file: File): File {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}

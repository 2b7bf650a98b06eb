package us.mivavan.chat

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.content.Context
import android.content.Intent
import com.android.vending.billing.UnpaidBillingService
import host.ChatServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import us.mivavan.chat.configuration.Config

/**
 * Starts the stand-ins and points the app at them, as the start command does: the chat server,
 * and the store's billing service that answers unpaid.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: ChatServer
    val app: Application get() = org.robolectric.RuntimeEnvironment.getApplication()

    @Before
    fun startHost() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        server = ChatServer().start()
        System.setProperty("chat.server", server.url)
        Config.ourInstance = null
        // Android creates the providers the manifest declares (Picasso's, Firebase's, ...); Robolectric doesn't
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.forEach {
            Robolectric.setupContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java), it.authority)
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
            ComponentName("com.android.vending", "BillingService"), UnpaidBillingService(app))
    }

    @After
    fun stopHost() {
        server.stop()
    }

    /** Runs the main looper until the condition holds: the app's HTTP answers arrive on other threads. */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    /** Stores a signed-in user the way the app does, so MainActivity starts as that user. */
    fun signIn(user: ChatServer.User) {
        Config.instance.setToken(user.token, true)
        Config.instance.userId = user.id
        Config.instance.name = user.fullName
        Config.instance.type = user.type
    }

    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        check(intent.component!!.className == type.name) { "started ${intent.component}" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }
}

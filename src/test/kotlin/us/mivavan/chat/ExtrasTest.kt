/*
 * Checks MainActivity's side features: drawer actions, logout, the rating dialog, location and
 * push-token posting, Firebase Cloud Messaging pushes, and what a guest meets. The helpers create
 * server users, sign in and build the activity, and pick drawer items by calling
 * onNavigationItemSelected directly. answers() reads analytics events from the "Answers" log tag.
 * install() registers an activity for an intent filter so that implicit intents resolve to it.
 * Preferences are read through Config's shared preferences, which logout, the push service and a
 * guest's pause change.
 */
package us.mivavan.chat

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Dialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.RemoteMessage
import host.ChatServer
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import us.mivavan.chat.activity.LoginActivity
import us.mivavan.chat.activity.MainActivity
import us.mivavan.chat.configuration.Config
import us.mivavan.chat.configuration.MyFcmListenerService
import us.mivavan.chat.configuration.MyInstanceIDListenerService
import java.time.Duration

class ExtrasTest : AppTest() {
    private val prefs get() = Config.instance.inEditor!!
    private fun user(name: String, type: Int = 1) = server.newUser("$name@example.com", "pw", name, "Lee", name, "F", "1990-01-02", "IT", type)
    /**
     * Returns the controller, so a test can drive the lifecycle, as the guest test does with
     * pause.
     */
    private fun main(u: ChatServer.User) = signIn(u).let { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private fun MainActivity.select(id: Int) = onNavigationItemSelected(view<NavigationView>(R.id.nav_view).menu.findItem(id))
    private fun answers() = ShadowLog.getLogsForTag("Answers").map { it.msg }
    /**
     * CATEGORY_DEFAULT is added because an implicit startActivity only resolves to filters that
     * have it.
     */
    private fun install(pkg: String, filter: IntentFilter) = ComponentName(pkg, "$pkg.Main").let {
        shadowOf(app.packageManager).addActivityIfNotPresent(it)
        shadowOf(app.packageManager).addIntentFilterForActivity(it, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    @Test
    fun drawerOpensProfileAndHomeSharesAndInvites() {
        val ann = user("Ann")
        server.conversationWith(ann.id, user("Bob").id)
        val main = main(ann).get()
        main.view<NavigationView>(R.id.nav_view).getHeaderView(0).performClick()
        // The profile's birthday field fills once the server's answer arrives.
        waitFor("own profile") { main.findViewById<TextView?>(R.id.birthday)?.text?.isNotEmpty() == true }
        main.select(R.id.home)
        waitFor("conversations") {
            // The first row shows the other user's first and last name with a trailing space.
            main.view<RecyclerView>(R.id.conversations).findViewHolderForAdapterPosition(0)?.itemView
                ?.findViewById<TextView>(R.id.names)?.text == "Bob Lee "
        }
        main.select(R.id.nav_share)
        val share = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(main.getString(R.string.hey_im_using_rc), share.getStringExtra(Intent.EXTRA_TEXT))
        // From here an unresolvable startActivity throws, so the first invite finds no handler and
        // the app shows its toast.
        shadowOf(app).checkActivities(true)
        main.select(R.id.invite_friend)
        assertEquals("Whatsapp have not been installed.", ShadowToast.getTextOfLatestToast())
        install("com.whatsapp", IntentFilter(Intent.ACTION_SEND, "text/plain"))
        main.select(R.id.invite_friend)
        assertEquals("com.whatsapp", shadowOf(main).nextStartedActivity.`package`)
        // Both invite taps are logged, including the one refused for the missing app, each with
        // the user's id.
        assertEquals(listOf("ShareEvent", "InviteEvent", "InviteEvent").map { "$it {user_id=${ann.id}}" },
            answers().filter { "Event" in it })
    }

    @Test
    fun logoutClearsCredentialsAndOpensLogin() {
        val main = main(user("Ann")).get()
        // Saved credentials are written first, so logout has something to remove.
        prefs.edit().putString("email", "Ann@example.com").putInt("id", 1).putString("pass", "pw").commit()
        main.select(R.id.logout)
        next(main, LoginActivity::class.java)
        listOf("token", "email", "id", "pass", "type").forEach { assertFalse(it, prefs.contains(it)) }
        // After logout the token falls back to the tnk string resource.
        assertEquals(app.getString(R.string.tnk), Config.instance.getToken())
    }

    /**
     * Matching the exact class Dialog leaves out AlertDialog and other subclasses.
     */
    private fun ratings() = ShadowDialog.getShownDialogs().filter { it.javaClass == Dialog::class.java }

    @Test
    fun ratingShowsOnFirstStartOnlyAndOpensStore() {
        val ann = user("Ann")
        val main = main(ann).get()
        val dialog = ratings().single()
        assertTrue(dialog.isShowing)
        val view = dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // With no market handler installed, the tap starts nothing.
        view.performClick()
        assertNull(shadowOf(main).nextStartedActivity)
        install("com.android.vending", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("market") })
        view.performClick()
        assertEquals("market://details?id=us.mivavan.chat", shadowOf(main).nextStartedActivity.dataString)
        assertTrue("Rating {user_id=${ann.id}}" in answers())
        // A second start for the same user adds no rating dialog, so the count stays at one.
        main(ann)
        assertEquals(1, ratings().size)
    }

    /**
     * Each fix carries a time; the simulated one at 200000 is later than the last known one at
     * 1000.
     */
    private fun at(lat: Double, lon: Double, t: Long) = Location(NETWORK_PROVIDER).apply { latitude = lat; longitude = lon; time = t }

    @Test
    fun startPostsLocationUpdatesAndPushToken() {
        // Both permissions are granted and the network provider is enabled before MainActivity
        // starts.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(NETWORK_PROVIDER, true)
        locations.setLastKnownLocation(NETWORK_PROVIDER, at(45.46, 9.19, 1000))
        val ann = user("Ann")
        main(ann)
        // The last known fix is posted first, then each new fix as it arrives.
        waitFor("last known position") { ann.latitude == 45.46 && ann.longitude == 9.19 }
        locations.simulateLocation(at(41.9, 12.5, 200000))
        waitFor("new position") { ann.latitude == 41.9 && ann.longitude == 12.5 }
        waitFor("push token") { server.pushTokens.isNotEmpty() }
        assertEquals("", ann.pushToken)
    }

    @Test
    fun pushStoresTokenAndShowsNotificationOpeningSplash() {
        val fcm = Robolectric.buildService(MyFcmListenerService::class.java).create().get()
        // Builds a RemoteMessage from plain key-value data, as the service would receive it.
        fun push(vararg data: Pair<String, String>) = fcm.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))
        // The first push has title and body keys and id 7, and its token is saved with the prefix
        // "token ".
        push("token" to "abc", "id" to "7", "gcm.n.e" to "1", "gcm.n.title" to "Bob", "gcm.n.body" to "hi")
        assertEquals("token abc", prefs.getString("token", ""))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val shown = notifications.getNotification(7)
        assertEquals("hi", shadowOf(shown).contentText)
        // The notification's intent opens Splash and carries the same prefixed token.
        val open = shadowOf(shown.contentIntent).savedIntent
        assertEquals(Splash::class.java.name, open.component!!.className)
        assertEquals("token abc", open.getStringExtra("token"))
        // A push without title and body still replaces the token but adds no second notification.
        push("token" to "def", "id" to "8")
        assertEquals("token def", prefs.getString("token", ""))
        assertEquals(1, notifications.size())

        val refresh = Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.packageName)
        // The manifest routes the refresh action to this service.
        assertEquals(MyInstanceIDListenerService::class.java.name, app.packageManager.queryIntentServices(refresh, 0).single().serviceInfo.name)
        val iid = Robolectric.buildService(MyInstanceIDListenerService::class.java).create().get()
        assertThrows(NullPointerException::class.java) { iid.onTokenRefresh() }
        assertTrue(server.pushTokens.isEmpty())
    }

    @Test
    fun guestSeesAdsThatBlockBackAndLosesTokenOnPause() {
        val controller = main(user("Guest", 0))
        val main = controller.get()
        main.view<NavigationView>(R.id.nav_view).getHeaderView(0).performClick()
        // A guest tapping the header gets a toast instead of the profile.
        assertEquals(main.getString(R.string.have_to_create_account), ShadowToast.getTextOfLatestToast())
        waitFor("billing's inventory") { ShadowLog.getLogsForTag("MainActivity").any { "inventory finished" in it.msg } }
        waitFor("home") { main.view<View>(R.id.new_chat).hasOnClickListeners() }
        idle(10)
        main.select(R.id.nav_search)
        assertEquals(main.getString(R.string.have_to_create_account_social), ShadowToast.getTextOfLatestToast())
        // This back press doesn't finish the activity. After five more seconds and the new-chat
        // tap, two ad events are logged, and the next back press finishes it.
        main.onBackPressed()
        assertFalse(main.isFinishing)
        idle(5)
        main.view<View>(R.id.new_chat).performClick()
        assertEquals(2, answers().count { it == "Show Ads {}" })
        idle(5)
        main.onBackPressed()
        assertTrue(main.isFinishing)
        // The guest's token is kept while running and removed on pause.
        assertTrue(prefs.contains("token"))
        controller.pause()
        assertFalse(prefs.contains("token"))
    }

    /**
     * Advances the main looper's clock without real waiting, so delayed messages come due.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}

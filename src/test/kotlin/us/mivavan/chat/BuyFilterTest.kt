/*
 * Drives MainActivity's filter shop against the chat server and the billing service that AppTest
 * binds, which never charges. Each test signs in a new user through main(), which also waits for
 * home to load. shop() waits for the inventory log line before it opens the shop, so prices and
 * owned filters are in place. A purchase returns through onActivityResult with request code 10001,
 * and store() gets the billing service object so a test can build a signed result. Owned filters
 * are read back from the server user and from grey backgrounds on home.
 */
package us.mivavan.chat

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.drawable.ColorDrawable
import android.os.IBinder
import android.view.View
import android.widget.Button
import com.android.vending.billing.UnpaidBillingService
import com.google.android.material.navigation.NavigationView
import host.ChatServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import us.mivavan.chat.activity.MainActivity
import us.mivavan.chat.fragments.BuyFilterFragment
import us.mivavan.chat.fragments.ChatListFragment
import us.mivavan.chat.util.IabHelper
import java.security.KeyPairGenerator
import java.util.Base64

class BuyFilterTest : AppTest() {
    /**
     * Same action and package that AppTest registers, so bindService reaches that billing service
     * and the no-service test can replace the registration.
     */
    private val bind = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
    private lateinit var ann: ChatServer.User

    private fun main(type: Int = 1): MainActivity {
        ann = server.newUser("ann@example.com", "pw", "Ann", "Lee", "ann", "F", "1990-01-02", "IT", type)
        signIn(ann)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { home(it) }
    }

    /**
     * Runs the drawer item's action as a tap would, without opening the drawer.
     */
    private fun menu(main: MainActivity, id: Int) = main.view<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)

    private fun home(main: MainActivity): ChatListFragment {
        val home = main.supportFragmentManager.findFragmentById(R.id.activity_fragment_container) as ChatListFragment
        // infoConversations is set once home has loaded, so later menu taps don't race that first
        // load.
        waitFor("home") { home.infoConversations != null }
        return home
    }

    /**
     * A background that isn't a ColorDrawable counts as not grey.
     */
    private fun grey(v: View) = (v.background as? ColorDrawable)?.color == app.getColor(R.color.gray)

    private fun shop(main: MainActivity): Button {
        waitFor("inventory") { ShadowLog.getLogsForTag("MainActivity").any { it.msg == "Query inventory finished." } }
        menu(main, R.id.buy_filters)
        val age = main.view<Button>(R.id.age_price)
        // Both conditions are needed: the price text comes with the inventory, and the click
        // listener is set once owned filters are known.
        waitFor("prices and owned filters") { age.text == "$0.99" && age.hasOnClickListeners() }
        return age
    }

    private fun store(): UnpaidBillingService {
        var store: UnpaidBillingService? = null
        // The connection is delivered on the main looper, so waitFor has to run it.
        app.bindService(bind, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) { store = binder as UnpaidBillingService }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }, Context.BIND_AUTO_CREATE)
        waitFor("store") { store != null }
        return store!!
    }

    @Test
    fun shopShowsPricesAndAnUnpaidTapUnlocksNothing() {
        val main = main()
        // Added on the server before the shop opens, so the shop reads filter 3 as owned and
        // disables the country button.
        ann.filters.add(3)
        val age = shop(main)
        assertEquals("$4.99", main.view<Button>(R.id.complete_price).text)
        assertFalse(main.view<Button>(R.id.country_price).isEnabled)
        assertEquals("$1.99", main.view<Button>(R.id.ads_price).text)
        age.performClick()
        val buy = shadowOf(main).lastIntentSenderRequest
        assertEquals(10001, buy.requestCode)
        buy.send()
        assertEquals("us.mivavan.chat.age", shadowOf(app).nextStartedActivity.getStringExtra("productId"))
        // While the store's purchase screen is open, the helper refuses a second purchase.
        assertThrows(IabHelper.IabAsyncInProgressException::class.java) { main.bought(R.id.country_price) }
        // Cancelling ends the flow, so the next tap starts a new request instead of being refused.
        shadowOf(main).callOnActivityResult(10001, Activity.RESULT_CANCELED, null)
        age.performClick()
        assertNotSame(buy, shadowOf(main).lastIntentSenderRequest)
        assertTrue(age.isEnabled)
        assertEquals(setOf(3), ann.filters)
        menu(main, R.id.home)
        assertTrue(grey(home(main).ageFilters!!))
    }

    @Test
    fun onlyAPurchaseSignedForTheHelpersKeyUnlocksItsFilter() {
        val main = main()
        val age = shop(main)
        val store = store()
        // A helper built with this pair's public key is put into the private mHelper field by
        // reflection, so a purchase signed with the private key passes its check.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
        val field = MainActivity::class.java.getDeclaredField("mHelper").apply { isAccessible = true }
        val appHelper = field.get(main)
        val helper = IabHelper(main, Base64.getEncoder().encodeToString(keys.public.encoded))
        helper.startSetup { }
        // Setup binds asynchronously, and the empty listener ignores its result.
        waitFor("test helper") { helper.isSetupDone }
        field.set(main, helper)
        age.performClick()
        shadowOf(main).callOnActivityResult(10001, Activity.RESULT_OK, store.completePurchase("us.mivavan.chat.age", keys.private))
        waitFor("age bought") { age.text == app.getString(R.string.bought) }
        assertEquals(setOf(2), ann.filters)
        assertFalse(age.isEnabled)

        // With the app's own helper back, the same test signature fails its check, logged under
        // the tag "ERROR ", and filters stay {2}.
        field.set(main, appHelper)
        main.view<Button>(R.id.complete_price).performClick()
        shadowOf(main).callOnActivityResult(10001, Activity.RESULT_OK, store.completePurchase("us.mivavan.chat.complete", keys.private))
        assertTrue(ShadowLog.getLogsForTag("ERROR ").any { "Signature verification failed" in it.msg })
        menu(main, R.id.home)
        val home = home(main)
        assertEquals(setOf(2), ann.filters)
        assertFalse(grey(home.ageFilters!!))
        assertTrue(grey(home.countryFilters!!))
    }

    @Test
    fun withNoBillingServiceSetupFailsWithoutACrash() {
        // With no component or service registered the bind fails, and setup logs its failure while
        // MainActivity starts.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, null, null)
        val main = main()
        assertTrue(ShadowLog.getLogsForTag("in_app").any { it.msg.startsWith("In-app Billing setup failed") })
        // Opened directly rather than through shop(), which waits for an inventory log line.
        menu(main, R.id.buy_filters)
        val age = main.view<Button>(R.id.age_price)
        waitFor("shop") { age.hasOnClickListeners() }
        age.performClick()
        // With setup failed, a tap starts no purchase and the label stays on buy.
        assertNull(shadowOf(main).lastIntentSenderRequest)
        assertEquals(app.getString(R.string.buy), age.text)
    }

    @Test
    fun aGuestIsRefusedTheShop() {
        // type 0 makes a guest. The shop item only toasts and leaves home in the container.
        val main = main(type = 0)
        menu(main, R.id.buy_filters)
        assertEquals(app.getString(R.string.have_to_create_account), ShadowToast.getTextOfLatestToast())
        assertFalse(main.supportFragmentManager.findFragmentById(R.id.activity_fragment_container) is BuyFilterFragment)
    }
}

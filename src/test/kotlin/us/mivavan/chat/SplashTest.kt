/*
 * Checks which screen Splash opens at start-up and what it leaves in Config. start builds Splash
 * and passes it to allow, and next is given the activity class Splash should open. When a test
 * needs a stored token, it sets one in Config first. The fake server's users and its down flag
 * then decide whether that token is taken.
 */
package us.mivavan.chat

import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import us.mivavan.chat.activity.LoginActivity
import us.mivavan.chat.activity.MainActivity
import us.mivavan.chat.configuration.Config

class SplashTest : AppTest() {
    private fun start(): Splash {
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        allow(splash)
        return splash
    }

    @Test
    fun withNoStoredTokenSplashOpensLogin() {
        next(start(), LoginActivity::class.java)
    }

    @Test
    fun aStartAfterADeniedPermissionStillAsksForThemAndGoesOn() {
        val pm = app.packageManager
        // Marks every permission the manifest requests as one to show a rationale for, as after an
        // earlier denial; requestedPermissions!! fails the test if none are requested.
        pm.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
            .forEach { shadowOf(pm).setShouldShowRequestPermissionRationale(it, true) }
        next(start(), LoginActivity::class.java)
    }

    @Test
    fun withAStoredTokenSplashTakesTheUserAndOpensMain() {
        val ann = server.newUser("ann@example.com", "pw", "Ann", "Lee", "ann", "F", "1990-01-02", "IT", 1)
        Config.instance.setToken(ann.token, true)
        next(start(), MainActivity::class.java)
        // A token the server accepts makes Splash fill Config with the user's id, full name and
        // type.
        assertEquals(ann.id, Config.instance.userId)
        assertEquals("Ann Lee", Config.instance.name)
        assertEquals(1, Config.instance.type)
    }

    @Test
    fun aTokenTheServerRefusesOrCannotCheckIsReplacedAndLoginOpens() {
        Config.instance.setToken("stale", true)
        next(start(), LoginActivity::class.java)
        // A refused token is overwritten in the preference editor with the R.string.tnk value.
        assertEquals(app.getString(R.string.tnk), Config.instance.inEditor!!.getString("token", ""))
        val ann = server.newUser("ann@example.com", "pw", "Ann", "Lee", "ann", "F", "1990-01-02", "IT", 1)
        Config.instance.setToken(ann.token, true)
        // With the server down the token cannot be checked, and Splash handles it like a refused
        // one: login opens and the token is overwritten the same way.
        server.down = true
        next(Robolectric.buildActivity(Splash::class.java).setup().get(), LoginActivity::class.java)
        assertEquals(app.getString(R.string.tnk), Config.instance.inEditor!!.getString("token", ""))
    }
}

/*
 * Covers LoginActivity's email sign-in, social sign-in, registration and guest entry against the
 * in-process server, each ending in MainActivity or in a specific error shown to the user.
 * signInWith() and registrationForm() press the screen's buttons and run pending fragment
 * transactions, so the form's fields exist before they are filled. Fields and errors are checked
 * on the form, and accounts are checked on server.users and Config.instance. Several tests switch
 * server.down or server.gate to check a retry after no answer, or an answer that only comes after
 * the screen is gone.
 */
package us.mivavan.chat

import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import us.mivavan.chat.activity.LoginActivity
import us.mivavan.chat.activity.MainActivity
import us.mivavan.chat.configuration.Config
import us.mivavan.chat.fragments.LoginFragment
import us.mivavan.chat.fragments.RegistrationDataFragment
import androidx.test.platform.app.InstrumentationRegistry
import java.util.concurrent.CountDownLatch

class LoginTest : AppTest() {
    private fun login(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Pressing "normal" swaps in the email form; without executePendingTransactions the email and
     * password fields would not be found yet.
     */
    private fun signInWith(email: String, pwd: String): LoginActivity {
        val activity = login()
        activity.view<View>(R.id.normal).performClick()
        activity.supportFragmentManager.executePendingTransactions()
        activity.view<TextInputEditText>(R.id.email).setText(email)
        activity.view<TextInputEditText>(R.id.pwd).setText(pwd)
        activity.view<Button>(R.id.send).performClick()
        return activity
    }

    @Test
    fun signInWithEmailOpensMainWithTheUsersName() {
        val ann = server.newUser("ann@example.com", "secret", "Ann", "Lee", "ann", "F", "1990-01-02", "IT", 1)
        val main = next(signInWith("ann@example.com", "secret"), MainActivity::class.java)
        val header = main.view<com.google.android.material.navigation.NavigationView>(R.id.nav_view).getHeaderView(0)
        assertEquals("Ann Lee", header.findViewById<TextView>(R.id.name).text.toString())
        // Type 1 is Ann's account type as created on the server, copied into Config at sign-in.
        assertEquals(1, Config.instance.type)
        // The token is only checked after MainActivity's onPause has run, which is triggered here
        // through the instrumentation.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main)
        // The saved value is "token " followed by the raw token, the same form used as the
        // Authorization header elsewhere in these tests.
        assertEquals("token " + ann.token, Config.instance.inEditor!!.getString("token", ""))
    }

    @Test
    fun signInRefusesEmptyFieldsAndUnknownAccountsAndCanBeTriedAgainAfterNoAnswer() {
        val empty = signInWith("", "")
        // Both empty fields carry the error at once, not only the first one.
        assertEquals(app.getString(R.string.complete_all_fields), empty.view<TextInputEditText>(R.id.email).error)
        assertEquals(app.getString(R.string.complete_all_fields), empty.view<TextInputEditText>(R.id.pwd).error)
        signInWith("nobody@example.com", "x")
        waitFor("the refusal") { toast() == app.getString(R.string.account_not_found) }
        server.newUser("ann@example.com", "secret", "Ann", "Lee", "ann", "F", "1990-01-02", "IT", 1)
        server.down = true
        val activity = signInWith("ann@example.com", "secret")
        // With the server down the request gets no answer; the same activity's send button must
        // then work again once the server is back.
        unanswered(1)
        server.down = false
        activity.view<Button>(R.id.send).performClick()
        next(activity, MainActivity::class.java)
    }

    @Test
    fun socialSignInLogsInThroughEachNetworkOrTellsWhy() {
        val bob = server.newUser("bob@example.com", "", "Bob", "Ray", "bob", "M", "1991-03-04", "ES", 2)
        bob.facebookId = "fb1"; bob.googleId = "go1"; bob.twitterId = "tw1"
        val config = Config.instance
        // One round per social network, each on a new LoginActivity, calling LoginFragment.login
        // directly with Bob's stored id for that network.
        for ((url, id) in listOf(config.LOGIN_FB to "fb1", config.LOGIN_GO to "go1", config.LOGIN_TW to "tw1")) {
            val activity = login()
            (activity.fragment as LoginFragment).login(url, bob.email, id, null)
            next(activity, MainActivity::class.java)
            assertEquals(bob.id, config.userId)
        }
        (login().fragment as LoginFragment).login(config.LOGIN_FB, "x@example.com", "unknown", null)
        // An id no account holds gives the account-not-found toast.
        waitFor("404") { toast() == app.getString(R.string.account_not_found) }
        // After this the same valid Google login must be refused with the banned-device toast,
        // which needs this string to match the device value the app sends.
        server.bannedDevices.add("android-null")
        (login().fragment as LoginFragment).login(config.LOGIN_GO, bob.email, "go1", null)
        waitFor("666") { toast() == app.getString(R.string.account_device_banned) }
    }

    /**
     * Opens sign-up and runs the social step, which by default picks the email form; fragment
     * transactions are run after each step. countries = false skips waiting for the country
     * spinner's adapter, for tests where the list fails or comes late.
     */
    private fun registrationForm(activity: LoginActivity = login(), countries: Boolean = true,
                                 social: (LoginActivity) -> Unit = { it.view<View>(R.id.normal).performClick() }): LoginActivity {
        activity.view<View>(R.id.sign_up).performClick()
        activity.supportFragmentManager.executePendingTransactions()
        social(activity)
        activity.supportFragmentManager.executePendingTransactions()
        if (countries) waitFor("the countries") { activity.view<Spinner>(R.id.country).adapter != null }
        return activity
    }

    private fun fill(activity: LoginActivity, email: String) {
        activity.view<TextInputEditText>(R.id.name).setText("Cleo")
        activity.view<TextInputEditText>(R.id.surname).setText("Diaz")
        activity.view<TextInputEditText>(R.id.nickname).setText("cleo")
        activity.view<TextInputEditText>(R.id.email).setText(email)
        activity.view<TextInputEditText>(R.id.pwd).setText("pw")
        // The birthday text is read as day/month/year: 5/6/1995 reaches the server as the 5th of
        // June, "1995-06-05".
        activity.view<TextView>(R.id.birthday).text = "5/6/1995"
        // Position 2 of the country list is registered as FR.
        activity.view<Spinner>(R.id.country).setSelection(2, false)
    }

    @Test
    fun signUpRegistersWithTheFormAndOpensMain() {
        val form = registrationForm()
        fill(form, "cleo@example.com")
        form.view<Button>(R.id.send).performClick()
        waitFor("the account") { server.users.any { it.email == "cleo@example.com" } }
        val cleo = server.users.single { it.email == "cleo@example.com" }
        // the push token Firebase has here (none), as registered before MainActivity posts its own
        assertEquals(listOf("Cleo", "Diaz", "cleo", "pw", "1995-06-05", "FR", "M", 1, ""),
            listOf(cleo.name, cleo.surname, cleo.nickname, cleo.pwd, cleo.birthday, cleo.countryCode, cleo.gender, cleo.type, cleo.pushToken))
        next(form, MainActivity::class.java)
        assertEquals(cleo.id, Config.instance.userId)
    }

    @Test
    fun signUpRefusesAnIncompleteFormAndATakenEmailThenTakesACorrectedOne() {
        server.newUser("taken@example.com", "pw", "T", "T", "t", "F", "1990-01-01", "DE", 1)
        val form = registrationForm()
        form.view<Button>(R.id.send).performClick()
        waitFor("the incomplete form toast") { toast() == app.getString(R.string.complete_all_fields) }
        fill(form, "taken@example.com")
        form.view<TextInputEditText>(R.id.pwd).setText("")
        // checkedPerformClick also fails if the button cannot be clicked, so this proves the form
        // still takes a press after the first refusal.
        shadowOf(form.view<Button>(R.id.send)).checkedPerformClick()
        // The second toast has the same text as the first, so the toast count shows it is a new
        // refusal for the empty password.
        assertEquals(2 to app.getString(R.string.complete_all_fields), ShadowToast.shownToastCount() to toast())
        form.view<TextInputEditText>(R.id.pwd).setText("pw")
        shadowOf(form.view<Button>(R.id.send)).checkedPerformClick()
        waitFor("409") { toast() == app.getString(R.string.user_already_exists) }
        // The taken email is refused and no second account is created.
        assertEquals(1, server.users.size)
        form.view<TextInputEditText>(R.id.email).setText("cleo@example.com")
        shadowOf(form.view<Button>(R.id.send)).checkedPerformClick()
        next(form, MainActivity::class.java)
        assertEquals("cleo@example.com", server.users.last().email)
    }

    @Test
    fun socialSignUpsComePrefilledAndRegisterEachAccountWithItsOwnPassword() {
        for (name in listOf("Dan", "Eve")) {
            // Instead of pressing "normal", the step fills the activity's fields as a Google
            // sign-up would and opens the registration form with newInstance(true).
            val form = registrationForm {
                it.name = name; it.surname = "Eck"; it.email = "$name@example.com"; it.googleId = "g$name"; it.typeAccount = 2
                it.replaceFragment(RegistrationDataFragment.newInstance(true))
            }
            assertEquals(name, form.view<TextInputEditText>(R.id.name).text.toString())
            // The password field is hidden for social accounts, so the app has to supply each
            // password itself.
            assertEquals(View.GONE, form.view<View>(R.id.input_pwd).visibility)
            form.view<TextInputEditText>(R.id.nickname).setText(name.lowercase())
            form.view<TextView>(R.id.birthday).text = "1/2/1990"
            form.view<Button>(R.id.send).performClick()
            next(form, MainActivity::class.java)
        }
        // The server holds only Dan and Eve, in registration order.
        val (dan, eve) = server.users
        assertEquals(listOf("gDan", 2), listOf(dan.googleId, dan.type))
        // Both generated passwords must be non-empty and differ from each other.
        assertTrue(dan.pwd.isNotEmpty() && eve.pwd.isNotEmpty() && dan.pwd != eve.pwd)
    }

    @Test
    fun signUpTellsWhenTheCountriesFailAndTheyMayComeAfterTheUserLeft() {
        server.down = true
        val form = registrationForm(countries = false)
        waitFor("the error") { toast() == app.getString(R.string.there_was_an_error) }
        // The error must also close the progress dialog.
        assertFalse(form.progressDialog!!.isShowing)
        server.down = false
        server.gate = CountDownLatch(1) // the countries come once the user has left
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        // The form is opened without waiting, so the countries request is still held by the gate
        // when the screen is destroyed.
        registrationForm(screen.get(), countries = false)
        screen.pause().stop().destroy()
        server.gate!!.countDown()
        // The late countries answer must be logged under "country" without a crash.
        waitFor("the countries") { ShadowLog.getLogsForTag("country").isNotEmpty() }
    }

    @Test
    fun aGuestEntersMainWithoutAnAccount() {
        val activity = login()
        activity.view<View>(R.id.guest).performClick()
        next(activity, MainActivity::class.java)
        assertEquals(0, Config.instance.type)
        // The guest also gets a server account of type 0, found through the userId stored in
        // Config.
        assertEquals(0, server.userById(Config.instance.userId)!!.type)
    }
}

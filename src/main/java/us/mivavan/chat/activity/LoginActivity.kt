/*
 * Runs the login screen: on a fresh start it puts LoginFragment into login_container, the sign_up
 * button swaps in SignUpFragment, and the guest button logs in with a POST to the TEMPORARY
 * endpoint. The interface properties (the shown fragment, the wait dialog, the picked bitmap and
 * the sign-up fields) live on the activity, so they stay while fragments are swapped in the
 * container. A successful guest login writes the returned session into the shared Config instance,
 * then starts MainActivity and finishes this one. Fonts come from a ViewPump interceptor set up in
 * onCreate, which takes effect through the base context wrapped in attachBaseContext.
 */
package us.mivavan.chat.activity

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.loopj.android.http.AsyncHttpResponseHandler

import cz.msebera.android.httpclient.Header

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.viewpump.ViewPumpContextWrapper

import us.mivavan.chat.R
import us.mivavan.chat.classes.ResultLogin
import us.mivavan.chat.configuration.Config
import us.mivavan.chat.fragments.LoginFragment
import us.mivavan.chat.fragments.SignUpFragment
import us.mivavan.chat.interfaces.Bitmaps
import us.mivavan.chat.interfaces.CommonLogin
import us.mivavan.chat.interfaces.RegistrationDataInterface

/**
 * Hosts the login fragments, carries the sign-up data and the picked photo between them, and
 * lets a guest in without an account.
 */
class LoginActivity : AppCompatActivity(), CommonLogin, RegistrationDataInterface, Bitmaps {

    /**
     * The fragment last put in the container, which onActivityResult forwards results to. It is
     * set on a fresh start and by each replaceFragment, and stays null after a re-creation that
     * restores its fragments from saved state.
     */
    override var fragment: Fragment? = null
    /**
     * Each setProgressDialog call makes a new dialog and stores it here, so dismissing this field
     * closes only the latest one.
     */
    override var progressDialog: ProgressDialog? = null
    override var bitmap: Bitmap? = null

    override var typeAccount: Int = 0
    override var googleId: String = ""
    override var facebookId: String = ""
    override var twitterId: String = ""
    override var name: String = ""
    override var surname: String = ""
    override var email: String = ""
    override var birthday: String = ""

    private var config: Config? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewPump is set up before setContentView inflates the layout. That way the Calligraphy
        // interceptor already applies roboto_light as the default font and reads the fontPath
        // attribute on the first inflation.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/roboto_light.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build())
        setContentView(R.layout.activity_login)
        config = Config.instance

        // Runs only on a fresh start: after a re-creation the fragment manager restores the shown
        // fragment itself, and a replace here would throw that restored fragment away.
        if (savedInstanceState == null) {
            fragment = LoginFragment.newInstance()
            supportFragmentManager.beginTransaction().replace(R.id.login_container, fragment!!).commit()
        }
        findViewById<android.view.View>(R.id.sign_up).setOnClickListener {
            replaceFragment(SignUpFragment.newInstance())
        }
        findViewById<android.view.View>(R.id.guest).setOnClickListener { guest() }
    }

    /**
     * Each swap goes on the back stack under the fragment's class name, so Back returns to the
     * previous screen. commitAllowingStateLoss still commits a click that arrives after state was
     * saved, but that change is then lost if the activity is restored.
     */
    override fun replaceFragment(fragment: Fragment) {
        this.fragment = fragment
        supportFragmentManager.beginTransaction()
                .replace(R.id.login_container, fragment)
                .addToBackStack(fragment.javaClass.simpleName)
                .commitAllowingStateLoss()
    }

    override fun setProgressDialog(message: Int) {
        progressDialog = ProgressDialog(this)
        progressDialog!!.isIndeterminate = true
        progressDialog!!.setCancelable(false)
        progressDialog!!.setMessage(getString(message))
        progressDialog!!.show()
    }

    override fun getColorRes(colorId: Int): Int {
        // From API 23 (M) the theme-aware getColor overload is used, with a null theme; older
        // devices use the single-argument form, which is deprecated on newer ones.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) resources.getColor(colorId, null) else resources.getColor(colorId)
    }

    /**
     * Enters without an account: the server hands out a temporary user of type 0.
     */
    private fun guest() {
        setProgressDialog(R.string.wait_a_moment)
        val json = JsonObject()
        // The device is named by the ANDROID_ID secure setting, prefixed with "android-".
        json.addProperty("device_id", "android-" + Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))
        config!!.post(this, config!!.TEMPORARY, json.toString(), object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                progressDialog!!.dismiss()
                val result = Gson().fromJson(JsonParser().parse(String(responseBody)), ResultLogin::class.java)
                // The session values go into the shared Config before MainActivity starts, so they
                // are already there when that screen opens; token!! throws if the response carries
                // no token.
                config!!.setToken(result.token!!, true)
                config!!.userId = result.userid
                config!!.name = result.user_name
                config!!.image = result.user_image
                config!!.type = result.type
                // finish takes the login screen off the task, so Back from MainActivity does not
                // lead here.
                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                finish()
            }

            // On failure the user stays on the login screen and can tap guest again; only a short
            // toast is shown.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                progressDialog!!.dismiss()
                Toast.makeText(this@LoginActivity, R.string.there_was_an_error, Toast.LENGTH_SHORT).show()
            }
        })
    }

    // Facebook's login answers the activity: the shown fragment holds its callback manager
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When fragment is null, as after a re-creation, nothing is forwarded beyond the super
        // call.
        fragment?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Wraps the base context so that ViewPump can intercept view inflation for this activity; the
     * interceptor set up in onCreate acts only through this wrapper.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}

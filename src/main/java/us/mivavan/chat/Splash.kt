/*
 * Launch screen that sets the app-wide default font, asks for runtime permissions, then sends the
 * user on to login or to the main screen. onCreate stores any token passed in the launching intent
 * into the shared Config, gathers ungranted permissions through addPermission, and either requests
 * them or calls intent() directly. onRequestPermissionsResult calls intent() once, and only when
 * every listed permission is granted. intent() opens LoginActivity when Config holds no token.
 * Otherwise it calls the TAKE endpoint, copies the returned profile into Config and opens
 * MainActivity, falling back to LoginActivity on failure.
 */
package us.mivavan.chat

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.loopj.android.http.AsyncHttpResponseHandler
import cz.msebera.android.httpclient.Header
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import us.mivavan.chat.activity.LoginActivity
import us.mivavan.chat.activity.MainActivity
import us.mivavan.chat.configuration.Config
import us.mivavan.chat.configuration.RandomChat

class Splash : AppCompatActivity() {
    private var config: Config? = null
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so
     * results for any other code go to super.
     */
    private val REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewPump is initialised before setContentView so the Calligraphy interceptor is
        // registered when this layout is inflated.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/roboto_light.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build())
        setContentView(R.layout.activity_splash)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = getColorRes(R.color.colorPrimary)
            window.statusBarColor = getColorRes(R.color.colorPrimaryDark)
        }
        // Config is the state shared by every step below, and the later !! calls assume this
        // instance is non-null.
        config = Config.instance
        // When the launching intent carries extras, its "token" extra is written under the same
        // "token" key that intent() later reads; it may be null if that extra is absent.
        if (intent.extras != null) {
            config!!.outEditor!!.putString("token", intent.extras!!.getString("token"))
        }
        // permissionsList ends up holding only permissions that are not yet granted on M and
        // above, and it is the array actually sent with the request.
        val permissionsNeeded = ArrayList<String>()
        val permissionsList = ArrayList<String>()
        if (!addPermission(permissionsList, Manifest.permission.INTERNET))
            permissionsNeeded.add("Internet")
        if (!addPermission(permissionsList, Manifest.permission.GET_ACCOUNTS))
            permissionsNeeded.add("Get Account")
        if (!addPermission(permissionsList, Manifest.permission.WAKE_LOCK))
            permissionsNeeded.add("Wake Lock")
        if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
            permissionsNeeded.add("Read Storage")
        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("Write Storage")
        if (!addPermission(permissionsList, Manifest.permission.ACCESS_NETWORK_STATE))
            permissionsNeeded.add("Access Network")
        if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE))
            permissionsNeeded.add("Phone state")
        if (!addPermission(permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION))
            permissionsNeeded.add("Access location")
        if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
            permissionsNeeded.add("Access location")
        // The request is sent on M and above whenever a permission is missing, whether or not a
        // rationale is pending.
        if (permissionsList.size > 0) {
            // Below M, addPermission never adds anything, so the list is empty there and the else
            // branch runs intent() directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissionsList.toTypedArray(), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS)
                return
            }
        } else
            intent()
    }
    /**
     * Gson fills this by matching JSON keys to the field names, so the server keys must be token,
     * user_image, user_name, type and userid; absent ints stay 0 and absent strings stay null.
     */
    private inner class Take {

        var token: String? = null
        var user_image: String? = null
        var user_name: String? = null
        var type: Int = 0
        var userid: Int = 0
    }
    private fun intent() {
        // This value is read only for the log line, which records whether a token exists rather
        // than printing it.
        val storedToken = config!!.inEditor!!.getString("token", "")!!
        Log.e("token ", "here -> " + if (storedToken.isEmpty()) "<empty>" else "<set>")
        if (config!!.inEdit!!.getString("token", "") == "")
            // Without a stored token, the splash stays on screen for 3000 ms before LoginActivity
            // opens and this activity finishes.
            Handler().postDelayed({
                val intent = Intent(RandomChat.appContext, LoginActivity::class.java)
                startActivity(intent)
                finish()
            }, 3000)
        else {
            // The stored token is set with false before the request, and the server's token is set
            // with true on success.
            config!!.setToken(config!!.inEdit!!.getString("token", ""), false)
            config!!.get(config!!.TAKE, object : AsyncHttpResponseHandler() {

                override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                    val res = String(responseBody)
                    Log.e("take", "response received (" + responseBody.size + " bytes)")
                    // The body is decoded with the platform default charset and parsed into a
                    // JsonElement before Gson maps it onto Take.
                    val take = Gson().fromJson(JsonParser().parse(res), Take::class.java)
                    // A response without a "token" key makes take.token null, so the !! throws
                    // here before any profile field is copied or MainActivity starts.
                    config!!.setToken(take.token!!, true)
                    config!!.image = take.user_image
                    config!!.name = take.user_name
                    config!!.type = take.type
                    config!!.userId = take.userid
                    val intent = Intent(RandomChat.appContext, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                    error.printStackTrace()
                    Log.e("take", "" + statusCode)
                    // On any failure status or network error, the token is replaced with the
                    // R.string.tnk resource value and the user is sent to login.
                    config!!.setToken(RandomChat.appContext!!.resources.getString(R.string.tnk), true)
                    val intent = Intent(RandomChat.appContext, LoginActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            })
        }
    }

    /**
     * Returns true when the permission is already granted or the device is below M. For a missing
     * permission, it adds the permission to the list and returns whether the system wants a
     * rationale shown.
     */
    private fun addPermission(permissionsList: MutableList<String>, permission: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission)
                return shouldShowRequestPermissionRationale(permission)
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) {
            // Every default is 0, the value of PackageManager.PERMISSION_GRANTED, so a permission
            // missing from the results (one granted before) counts as granted in the check below.
            val perms = HashMap<String, Int>()
            // Defaults before the results are filled in
            perms[Manifest.permission.INTERNET] = 0
            perms[Manifest.permission.ACCESS_COARSE_LOCATION] = 0
            perms[Manifest.permission.ACCESS_FINE_LOCATION] = 0
            perms[Manifest.permission.ACCESS_NETWORK_STATE] = 0
            perms[Manifest.permission.READ_PHONE_STATE] = 0
            perms[Manifest.permission.WRITE_EXTERNAL_STORAGE] = 0
            // The READ_EXTERNAL_STORAGE constant exists only from API 16, so its default is added
            // only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                perms[Manifest.permission.READ_EXTERNAL_STORAGE] = 0
            }
            perms[Manifest.permission.WAKE_LOCK] = 0
            perms[Manifest.permission.GET_ACCOUNTS] = 0
            // Guards against intent() running more than once, since the check below repeats once
            // per returned permission.
            var intentStarted = false
            // Every result is in before the first check, so a later denial is not missed
            for (i in permissions.indices) perms[permissions[i]] = grantResults[i]
            // Check all permissions after each result
            for (i in permissions.indices) {
                // perms does not change inside this loop, so every pass gives the same answer. If
                // all are granted, intent() runs on the first pass only. If any is denied, one
                // toast is shown per returned entry and intent() is never called, leaving the
                // splash open. An empty permissions array, as when the request is cancelled, runs
                // no pass at all.
                if (perms[Manifest.permission.INTERNET] == PackageManager.PERMISSION_GRANTED
                        && perms[Manifest.permission.ACCESS_COARSE_LOCATION] == PackageManager.PERMISSION_GRANTED
                        && perms[Manifest.permission.READ_PHONE_STATE] == PackageManager.PERMISSION_GRANTED
                        && perms[Manifest.permission.WAKE_LOCK] == PackageManager.PERMISSION_GRANTED
                        && perms[Manifest.permission.WRITE_EXTERNAL_STORAGE] == PackageManager.PERMISSION_GRANTED
                        && perms[Manifest.permission.ACCESS_NETWORK_STATE] == PackageManager.PERMISSION_GRANTED
                        && perms[Manifest.permission.READ_EXTERNAL_STORAGE] == PackageManager.PERMISSION_GRANTED
                        && perms[Manifest.permission.GET_ACCOUNTS] == PackageManager.PERMISSION_GRANTED
                        && perms[Manifest.permission.ACCESS_FINE_LOCATION] == PackageManager.PERMISSION_GRANTED) {
                    if (!intentStarted) {
                        intentStarted = true
                        intent()
                    }
                } else {
                    Toast.makeText(this, "Some Permission is Denied", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // Results for other request codes are left to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun getColorRes(color: Int): Int {
        // From M, getColor takes a theme argument; null resolves the colour without a theme, and
        // older versions use the one-argument form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) resources.getColor(color, null) else resources.getColor(color)
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity,
        // which is what applies the configured font.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }
}

/*
 * Shows a login screen with Facebook, Twitter, Google and plain sign-in choices, and turns any
 * successful social sign-in into a login request to the app's server. Custom bubble views forward
 * taps to the SDK login buttons, or start Google's sign-in intent. onActivityResult routes each
 * returned result to its SDK by request code. Each SDK success callback gathers an email and a
 * provider user id and passes them to login. login then posts them, stores the returned session in
 * config and opens MainActivity.
 */
package us.mivavan.chat.fragments

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.daasuu.bl.BubbleLayout
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.Profile
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.SignInButton
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.loopj.android.http.AsyncHttpResponseHandler
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import com.twitter.sdk.android.core.identity.TwitterLoginButton

import cz.msebera.android.httpclient.Header

import org.json.JSONException

import us.mivavan.chat.R
import us.mivavan.chat.activity.MainActivity
import us.mivavan.chat.classes.ResultLogin
import us.mivavan.chat.common.BaseLoginFragment

/**
 * Relies on config and bridge from BaseLoginFragment; config must be set before onCreateView runs,
 * since it is dereferenced there with !!.
 */
class LoginFragment : BaseLoginFragment() {
    /**
     * These bubble views are the visible tap targets; the SDK buttons below are only triggered
     * through performClick.
     */
    private var google: BubbleLayout? = null
    private var twitter: BubbleLayout? = null
    private var facebook: BubbleLayout? = null
    private var normal: BubbleLayout? = null
    /**
     * Created in onCreateView and fed Facebook results in onActivityResult, so it must exist
     * before a Facebook result returns.
     */
    private var callbackManager: CallbackManager? = null
    private var facebookLoginButton: LoginButton? = null
    private var twitterLoginButton: TwitterLoginButton? = null
    private var signInButton: SignInButton? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_login, container, false)


        facebook = root.findViewById(R.id.facebook)
        twitter = root.findViewById(R.id.twitter)
        google = root.findViewById(R.id.google)
        normal = root.findViewById(R.id.normal)

        // Clears the Facebook profile and access token the SDK holds as current, so a Facebook
        // login here begins with no signed-in session.
        Profile.setCurrentProfile(null)
        AccessToken.setCurrentAccessToken(null)

        twitterLoginButton = root.findViewById(R.id.twitter_login_button)
        twitterLoginButton!!.callback = object : com.twitter.sdk.android.core.Callback<TwitterSession>() {
            override fun success(result: Result<TwitterSession>) {
                val session = result.data
                val twitterApiClient = TwitterAuthClient()
                // Twitter's session does not carry the email, so a second request fetches it
                // before calling login.
                twitterApiClient.requestEmail(session, object : com.twitter.sdk.android.core.Callback<String>() {
                    override fun success(result: Result<String>) {
                        Log.e("body", result.data)
                        // Sends the fetched email with the numeric Twitter user id as text; pwd is
                        // null, so the request carries an id field.
                        login(config!!.LOGIN_TW, result.data, session.userId.toString(), null)
                    }

                    override fun failure(exception: TwitterException) {
                        exception.printStackTrace()
                    }
                })
            }

            override fun failure(exception: TwitterException) {
                Log.d("TwitterKit", "Login with Twitter failure", exception)
            }
        }


        signInButton = root.findViewById(R.id.sign_in_button)
        signInButton!!.setSize(SignInButton.SIZE_STANDARD)
        // This button gets scopes and a size but no click handler here; Google sign-in is started
        // from the google bubble instead.
        signInButton!!.setScopes(config!!.getGso().scopeArray)


        callbackManager = CallbackManager.Factory.create()
        facebookLoginButton = root.findViewById(R.id.login_button)
        // The email permission is needed because the Graph request callback reads the email field.
        facebookLoginButton!!.setReadPermissions("public_profile", "user_friends", "email", "user_birthday", "user_photos")
        facebookLoginButton!!.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {


                // If the response has no email, getString throws JSONException; it is caught and
                // printed, so login is never called.
                val request = GraphRequest.newMeRequest(loginResult.accessToken) { jsonObject, response ->
                    try {

                        login(config!!.LOGIN_FB, jsonObject.getString("email"), jsonObject.getString("id"), null)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }


                }
                val parameters = Bundle()
                // Limits the me request to these fields; only id and email are read from the
                // result.
                parameters.putString("fields", "id,birthday,email,first_name,last_name,gender")
                request.parameters = parameters
                request.executeAsync()

            }

            override fun onCancel() {

            }

            override fun onError(exception: FacebookException) {

            }
        })

        facebook!!.setOnClickListener { facebookLoginButton!!.performClick() }
        twitter!!.setOnClickListener { twitterLoginButton!!.performClick() }
        google!!.setOnClickListener {
            Log.v("click", "true")
            // Builds the intent from config's API client and launches it with RC_SIGN_IN, so the
            // result comes back through onActivityResult.
            val signInIntent = Auth.GoogleSignInApi.getSignInIntent(config!!.getGoogleApiClient(activity!!))
            startActivityForResult(signInIntent, RC_SIGN_IN)
        }
        normal!!.setOnClickListener {

            // Swaps in the plain email-and-password screen through bridge.
            bridge!!.replaceFragment(SignInFragment.newInstance())
        }

        return root
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result returned from launching the Intent from Auth.GoogleSignInApi.getSignInIntent(...)
        if (requestCode == RC_SIGN_IN) {
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            handleSignInResult(result)
        } else if (requestCode == 64206) {
            // Facebook login request code
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        } else {
            twitterLoginButton!!.onActivityResult(requestCode, resultCode, data)
        }

    }

    private fun handleSignInResult(result: GoogleSignInResult) {
        Log.d("google", "handleSignInResult:" + result.isSuccess)
        if (result.isSuccess) {
            val acct = result.signInAccount
            // Uses the Google account email and id; acct is asserted non-null once isSuccess is
            // true.
            login(config!!.LOGIN_GO, acct!!.email, acct.id, null)
        } else {
            Toast.makeText(activity, "ERROR", Toast.LENGTH_SHORT).show()
        }
    }

    fun login(url: String, email: String?, id: String?, pwd: String?) {
        val json = JsonObject()
        // The device id is the system ANDROID_ID with an "android-" prefix.
        if (activity!!.contentResolver != null) json.addProperty("device_id", "android-" + Settings.System.getString(activity!!.contentResolver, Settings.System.ANDROID_ID))
        json.addProperty("email", email)
        if (id == null) {
            json.addProperty("pwd", pwd)
        } else {
            json.addProperty("id", id)
        }
        config!!.post(activity!!, url, json.toString(), object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {



                Log.e("login", String(responseBody))
                val element = JsonParser().parse(String(responseBody))
                val gson = Gson()
                val result: ResultLogin = gson.fromJson(element, ResultLogin::class.java)
                // The token is asserted non-null, so a response without one throws here before any
                // other field is stored.
                config!!.setToken(result.token!!, true)
                config!!.userId = result.userid
                config!!.name = result.user_name
                config!!.image = result.user_image
                config!!.type = result.type
                config!!.outEditor!!.putString("email", json.get("email").asString)
                // Checks which credential field was added when the request was built, so the saved
                // key matches what was sent.
                if (json.get("id") == null) {
                    config!!.outEditor!!.putString("pass", json.get("pwd").asString)
                } else {
                    config!!.outEditor!!.putString("id", json.get("id").asString)
                }

                // Opens the main screen and finishes the host activity, so Back does not return to
                // login.
                val i = Intent(activity, MainActivity::class.java)
                startActivity(i)
                activity!!.finish()
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                // The response comes back asynchronously, so the fragment may already be detached;
                // with no activity, nothing is shown.
                if (activity != null) {
                    // Only 404 and 666 get a message; any other status is only printed.
                    if (statusCode == 404) {
                        Toast.makeText(activity, R.string.account_not_found, Toast.LENGTH_SHORT).show()
                    } else if (statusCode == 666) {

                        Toast.makeText(activity, R.string.account_device_banned, Toast.LENGTH_SHORT).show()
                    }
                    error.printStackTrace()
                }
            }
        })
    }


    companion object {
        /**
         * Matched in onActivityResult to route Google sign-in results.
         */
        private val RC_SIGN_IN = 105
        private val PLAY_SERVICES_RESOLUTION_REQUEST = 9000


        /**
         * Takes no arguments; it is the only creation path shown.
         */
        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }
}

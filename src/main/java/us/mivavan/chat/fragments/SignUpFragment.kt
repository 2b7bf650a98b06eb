/*
 * Offers four ways to start sign-up: Facebook, Twitter, Google or a plain form. Each social path
 * logs in through its SDK and copies the returned name, surname, e-mail and provider id into
 * registrationDataInterface (Facebook also adds the birthday). It then usually sets typeAccount to
 * 2 and replaces itself with RegistrationDataFragment.newInstance(true). The plain path sets
 * typeAccount to 1 and opens newInstance(false). onCreate must run before any callback, and
 * onCreateView before onActivityResult, which needs callbackManager and twitterLoginButton. Google
 * and Facebook results come back through onActivityResult, which routes them by request code.
 */
package us.mivavan.chat.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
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
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import com.twitter.sdk.android.core.identity.TwitterLoginButton
import com.twitter.sdk.android.core.models.User

import java.text.ParseException
import java.text.SimpleDateFormat

import org.json.JSONException

import us.mivavan.chat.R
import us.mivavan.chat.activity.LoginActivity
import us.mivavan.chat.common.BaseLoginFragment
import us.mivavan.chat.interfaces.RegistrationDataInterface

/**
 * Deprecation warnings are suppressed for the whole class, so deprecated SDK or framework calls
 * anywhere in it compile without warnings.
 */
@Suppress("DEPRECATION")
class SignUpFragment : BaseLoginFragment() {

    /**
     * Clickable containers, one per sign-up path; their listeners are attached at the end of
     * onCreateView.
     */
    private var facebook: BubbleLayout? = null
    private var twitter: BubbleLayout? = null
    private var google: BubbleLayout? = null
    private var normal: BubbleLayout? = null

    /**
     * SDK buttons that perform the actual logins; the bubbles forward clicks to the Twitter and
     * Facebook ones.
     */
    private var twitterLoginButton: TwitterLoginButton? = null
    private var facebookLoginButton: LoginButton? = null
    private var signInButton: SignInButton? = null

    /**
     * Created in onCreateView and fed results in onActivityResult, so it stays null until the view
     * exists.
     */
    private var callbackManager: CallbackManager? = null

    /**
     * Receives the collected registration fields; it is the host LoginActivity itself.
     */
    var registrationDataInterface: RegistrationDataInterface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        registrationDataInterface = activity as LoginActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_sign_up, container, false)
        facebook = view.findViewById(R.id.facebook)
        twitter = view.findViewById(R.id.twitter)
        google = view.findViewById(R.id.google)
        normal = view.findViewById(R.id.normal)

        // Clears the current Facebook token and profile each time the view is built, so an earlier
        // Facebook session is not reused.
        AccessToken.setCurrentAccessToken(null)
        Profile.setCurrentProfile(null)

        twitterLoginButton = view.findViewById(R.id.twitter_login_button)

        // After login, verifyCredentials loads the user, then requestEmail asks for the e-mail;
        // navigation happens only inside the requestEmail callbacks.
        twitterLoginButton!!.callback = object : Callback<TwitterSession>() {
            override fun success(result: Result<TwitterSession>) {
                // Load the user's profile, then ask for the e-mail address
                val data = result.data
                val twitterApiClient = TwitterCore.getInstance().apiClient
                val call = twitterApiClient.accountService.verifyCredentials(true, true, true)
                call.enqueue(object : Callback<User>() {
                    override fun success(result: Result<User>) {
                        val user = result.data
                        val twitterAuthClient = TwitterAuthClient()
                        twitterAuthClient.requestEmail(data, object : Callback<String>() {
                            override fun success(resultEmail: Result<String>) {
                                var name: String
                                var surname = ""
                                try {
                                    // Splits on single spaces: "Ann Lee Smith" gives name Ann and
                                    // surname Lee, while a one-word name like "Ann" makes index 1
                                    // throw, so the catch keeps the full name and surname stays
                                    // empty.
                                    name = user.name.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                                    surname = user.name.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    name = user.name
                                }

                                registrationDataInterface!!.email = resultEmail.data
                                registrationDataInterface!!.name = name
                                registrationDataInterface!!.surname = surname
                                registrationDataInterface!!.twitterId = user.id.toString()
                                registrationDataInterface!!.typeAccount = 2

                                bridge!!.replaceFragment(RegistrationDataFragment.newInstance(true))
                            }

                            // Without an e-mail the same name split runs and registration still
                            // proceeds; email and typeAccount are left as they were.
                            override fun failure(e: TwitterException) {
                                var name: String
                                var surname = ""
                                try {
                                    name = user.name.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                                    surname = user.name.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    name = user.name
                                }

                                registrationDataInterface!!.name = name
                                registrationDataInterface!!.surname = surname
                                registrationDataInterface!!.twitterId = user.id.toString()

                                bridge!!.replaceFragment(RegistrationDataFragment.newInstance(true))
                                e.printStackTrace()
                            }
                        })
                    }

                    override fun failure(exception: TwitterException) {

                    }
                })
            }

            override fun failure(exception: TwitterException) {
                Log.d("TwitterKit", "Login with Twitter failure", exception)
            }
        }

        val act = activity
        signInButton = view.findViewById(R.id.sign_in_button)
        signInButton!!.setSize(SignInButton.SIZE_STANDARD)
        // Takes its scopes from the sign-in options provided by config.
        signInButton!!.setScopes(config!!.getGso().scopeArray)
        signInButton!!.setOnClickListener {
            // The result returns to onActivityResult under RC_SIGN_IN.
            val signInIntent = Auth.GoogleSignInApi.getSignInIntent(config!!.getGoogleApiClient(activity!!))
            startActivityForResult(signInIntent, RC_SIGN_IN)
        }

        // Must exist before the login button registers its callback and before onActivityResult
        // forwards results to it.
        callbackManager = CallbackManager.Factory.create()
        facebookLoginButton = view.findViewById(R.id.login_button)

        // The email and user_birthday permissions back the email and birthday fields requested in
        // the Graph call below.
        facebookLoginButton!!.setReadPermissions("public_profile", "email", "user_birthday", "user_photos")
        facebookLoginButton!!.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {

            override fun onSuccess(loginResult: LoginResult) {
                // Fetches the logged-in user's profile with the new access token; the callback
                // runs once executeAsync completes.
                val request = GraphRequest.newMeRequest(loginResult.accessToken,
                        GraphRequest.GraphJSONObjectCallback { jsonObject, _ ->
                            try {
                                println("JSON Result" + jsonObject.toString())

                                // With a null response, only the user id from the access token and
                                // the account type are stored.
                                if (jsonObject != null) {
                                    // getString throws JSONException for any missing field, such
                                    // as a withheld email or birthday; the catch then skips
                                    // navigation, and fields already written stay set.
                                    registrationDataInterface!!.name = jsonObject.getString("first_name")
                                    registrationDataInterface!!.surname = jsonObject.getString("last_name")
                                    registrationDataInterface!!.email = jsonObject.getString("email")
                                    registrationDataInterface!!.facebookId = jsonObject.getString("id")
                                    registrationDataInterface!!.typeAccount = 2
                                    // Reorders the birthday from month-first to day-first, e.g.
                                    // 12/31/1990 becomes 31/12/1990; an unparsable value throws
                                    // ParseException, caught below, and navigation is skipped.
                                    val sdf = SimpleDateFormat("MM/dd/yyyy")
                                    val resultdate = SimpleDateFormat("dd/MM/yyyy")

                                    val mydate = sdf.parse(jsonObject.getString("birthday"))
                                    val strDate = resultdate.format(mydate)
                                    registrationDataInterface!!.birthday = strDate
                                } else {
                                    registrationDataInterface!!.facebookId = loginResult.accessToken.userId
                                    registrationDataInterface!!.typeAccount = 2
                                }

                                bridge!!.replaceFragment(RegistrationDataFragment.newInstance(true))
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: ParseException) {
                                e.printStackTrace()
                            }

                        })

                val parameters = Bundle()
                // Limits the Graph response to these fields; gender is requested but not read by
                // the callback.
                parameters.putString("fields", "id,birthday,email,first_name,last_name,gender")
                request.parameters = parameters
                request.executeAsync()

            }

            override fun onCancel() {}

            override fun onError(exception: FacebookException) {}
        })

        // Each bubble forwards to its SDK button or starts the Google intent, so every social path
        // ends in the callbacks above.
        facebook!!.setOnClickListener { facebookLoginButton!!.performClick() }
        twitter!!.setOnClickListener { twitterLoginButton!!.performClick() }
        google!!.setOnClickListener {
            // Uses the activity captured when the view was built, whereas the sign-in button's
            // listener reads activity at click time.
            val signInIntent = Auth.GoogleSignInApi.getSignInIntent(config!!.getGoogleApiClient(act!!))
            startActivityForResult(signInIntent, RC_SIGN_IN)
        }
        normal!!.setOnClickListener {
            // The plain path stores only the account type; no provider fields are set.
            registrationDataInterface!!.typeAccount = 1
            bridge!!.replaceFragment(RegistrationDataFragment.newInstance(false))
        }
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RC_SIGN_IN (105) goes to Google handling, 64206 to the Facebook callback manager, and
        // every other request code to the Twitter button.
        if (requestCode == RC_SIGN_IN) {
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            handleSignInResult(result)
        } else if (requestCode == 64206)
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        else
            twitterLoginButton!!.onActivityResult(requestCode, resultCode, data)

    }

    /**
     * On success, copies the Google account into registrationDataInterface and moves on; a null or
     * failed result shows an error toast and stays on this screen.
     */
    private fun handleSignInResult(result: GoogleSignInResult?) {
        if (result != null && result.isSuccess) {
            val acct = result.signInAccount
            var name = ""
            var surname = ""

            if (acct != null) {
                if (acct.displayName != null) {
                    // "Ann Smith" yields name Ann and surname Smith; a one-word display name makes
                    // index 1 throw, which is logged as a custom Answers event with the full name
                    // and leaves surname empty.
                    val splitName = acct.displayName!!.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    name = splitName[0]
                    if (splitName.isNotEmpty())
                        try {
                            surname = splitName[1]
                        } catch (exception: Exception) {
                            Answers.getInstance().logCustom(CustomEvent("Crash SignUp").putCustomAttribute("Name Acct", acct.displayName))
                            exception.printStackTrace()
                        }
                }

                registrationDataInterface!!.surname = surname
                registrationDataInterface!!.name = name
                // email and id are force-unwrapped, so a null value here throws
                // NullPointerException.
                registrationDataInterface!!.email = acct.email!!
                registrationDataInterface!!.googleId = acct.id!!
                registrationDataInterface!!.typeAccount = 2
            }

            // Runs even when acct is null, in which case no fields were written.
            bridge!!.replaceFragment(RegistrationDataFragment.newInstance(true))
        } else {
            if (result != null) Log.e("ERROR ", result.status.toString())
            Toast.makeText(activity, "ERROR", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {

        /**
         * Request code used to start the Google sign-in intent and matched in onActivityResult.
         */
        private const val RC_SIGN_IN = 105

        /**
         * Creates the fragment with an empty arguments bundle.
         */
        fun newInstance(): SignUpFragment {
            return SignUpFragment().apply {
                arguments = Bundle()
            }
        }
    }
}

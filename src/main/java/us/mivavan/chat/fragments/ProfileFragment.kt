/*
 * Shows one user's profile, fetched from the server, in one of two modes chosen by comparing the
 * requested user id with config.userId. The signed-in user's own profile offers photo editing and
 * Facebook/Google linking; any other profile offers adding or removing a friend and opening a
 * chat. onCreate reads the id from the arguments that newInstance stores. onCreateView wires the
 * views and the Facebook callback, then either uploads a pending bitmap held by the host activity
 * before calling loadProfile, or calls loadProfile directly. loadProfile keeps the parsed Profile
 * in p, and the click handlers it installs read and update that object.
 */
package us.mivavan.chat.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.loopj.android.http.AsyncHttpResponseHandler
import com.squareup.picasso.Picasso

import cz.msebera.android.httpclient.Header

import de.hdodenhof.circleimageview.CircleImageView

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import us.mivavan.chat.R
import us.mivavan.chat.activity.MainActivity
import us.mivavan.chat.classes.Profile
import us.mivavan.chat.common.BaseFragment
import us.mivavan.chat.configuration.LoadImage
import us.mivavan.chat.dialog.DialogGetDataFromMain
import us.mivavan.chat.elements.RoundedImageView
import us.mivavan.chat.elements.RoundedTransformationBuilder
import us.mivavan.chat.interfaces.Bitmaps
import us.mivavan.chat.interfaces.ChangeImageInterface

/**
 * Depends on BaseFragment's mBridge and config being set, and on the host being MainActivity,
 * since onCreate casts the activity to two interfaces.
 */
class ProfileFragment: BaseFragment() {

    /**
     * Id of the profile to show, compared against config.userId to pick own-profile or other-user
     * mode; it stays 0 when the fragment has no arguments.
     */
    private var userId: Int = 0

    private var v: View? = null
    private var relEdit: RelativeLayout? = null
    private var image: RoundedImageView? = null
    private var name: TextView? = null
    private var birthday: TextView? = null
    private var gender: TextView? = null
    private var country: TextView? = null
    private var fb: TextView? = null
    private var go: TextView? = null
    private var addFriend: Button? = null
    private var social: RelativeLayout? = null

    private var loginButton: LoginButton? = null
    private var callbackManager: CallbackManager? = null

    /**
     * The host activity seen as the holder of a pending bitmap; when it is non-null on the own
     * profile, it is uploaded and displayed in place of the server image.
     */
    private var photo: Bitmaps? = null
    /**
     * The host activity, told the new image URL once an upload has been registered with the
     * server.
     */
    private var changeImage: ChangeImageInterface? = null

    /**
     * Set on each successful loadProfile; the friend toggle flips its friends flag in place, so
     * the next tap sees the new state.
     */
    private var p: Profile? = null
    private var inputFormat: SimpleDateFormat? = null //'yyyy-MM-dd\'T\'HH:mm:ss'
    private var outputFormat: SimpleDateFormat? = null //'d/M/yyyy'

    /**
     * Gson fills this from the conversation-friend response; only conversation_id is read, and it
     * is passed to ChatFragment.newInstance.
     */
    private inner class ConversationFriends internal constructor() {
        internal val conversation_id: Int = 0
    }

    /**
     * Shape of SOCIAL responses; success false is reported to the user as an already-connected
     * account.
     */
    internal inner class Response internal constructor() {
        val success: Boolean = false
    }

    override fun getFragmentTag(): String {
        return "Profile_Fragment"
    }

    /**
     * Without arguments userId stays 0. The casts throw unless the host is MainActivity, and the
     * toolbar title is set while its avatar is hidden.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null)
            userId = arguments!!.getInt(ARG_PARAM1)

        photo = activity as MainActivity
        changeImage = activity as MainActivity
        if (mBridge!!.toolbar != null) {
            mBridge!!.toolbar!!.findViewById<TextView>(R.id.name).setText(R.string.profile)
            mBridge!!.toolbar!!.findViewById<CircleImageView>(R.id.image_profile).visibility = View.GONE
        }
    }

    /**
     * The other-profile menu is added only when viewing someone else; setHasOptionsMenu is only
     * called after loadProfile succeeds, so the menu appears once the profile has loaded.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (userId != config!!.userId)
            inflater.inflate(R.menu.other_profile, menu)
    }

    /**
     * new_chat asks the server for the conversation with this user and then switches to
     * ChatFragment with the returned id. The request is asynchronous, so the method returns
     * super's result at once, and a failed request is only logged.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.new_chat) {
            config!!.get(config!!.CONVERSATION_FRIEND + "/" + userId,
                object: AsyncHttpResponseHandler() {
                    override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                        Log.e("conversation_friends", String(responseBody))
                        val c = Gson().fromJson(JsonParser().parse(String(responseBody)),
                            ConversationFriends::class.java)

                        mBridge!!.switchToFragment(ChatFragment.newInstance(c.conversation_id), false)
                    }

                    override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                        error.printStackTrace()
                    }
                })
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.fragment_profile, container, false)

        // A server value such as 1990-05-14T00:00:00 parses with the first pattern and is shown as
        // 14/5/1990 by the second; loadProfile sets both to UTC before use.
        inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        outputFormat = SimpleDateFormat("d/M/yyyy", Locale.getDefault())

        image = v!!.findViewById(R.id.image)
        image!!.setCornerRadius(resources.getDimension(R.dimen.margin_5))
        image!!.setBorderColor(mBridge!!.getColorRes(R.color.bubble_blue))
        image!!.setBorderWidth(R.dimen.line_thin)
        name = v!!.findViewById(R.id.name)
        birthday = v!!.findViewById(R.id.birthday)
        gender = v!!.findViewById(R.id.gender)
        country = v!!.findViewById(R.id.country)
        relEdit = v!!.findViewById(R.id.rel_edit)

        // The Facebook text view's click handler calls performClick on this button, so Facebook
        // login starts here with these read permissions.
        loginButton = v!!.findViewById(R.id.login_button)
        loginButton!!.setReadPermissions("public_profile", "email",
            "user_birthday", "user_photos")
        // Must be created before registerCallback below; onActivityResult forwards matching
        // results to it, which is what triggers the callback.
        callbackManager = CallbackManager.Factory.create()
        if (mBridge!!.toolbar != null)
            mBridge!!.toolbar!!.findViewById<TextView>(R.id.name).setText(R.string.profile)

        // On login, sends the Facebook user id to SOCIAL. success true sets config.type to 2 and
        // relabels the Facebook row as connected, false shows a toast, and cancel is ignored.
        loginButton!!.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                val json = JsonObject()
                json.addProperty("facebook_id", loginResult.accessToken.userId)
                config!!.post(activity!!, config!!.SOCIAL, json.toString(),
                    object: AsyncHttpResponseHandler() {
                        override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                            Log.e("social_fb", String(responseBody))
                            val r = Gson().fromJson(JsonParser().parse(String(responseBody)),
                                Response::class.java)
                            if (!r.success)
                                Toast.makeText(activity, R.string.already_connected, Toast.LENGTH_SHORT).show()
                            else {
                                config!!.type = 2
                                fb!!.setText(R.string.connected)
                            }
                        }

                        override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                            error.printStackTrace()
                        }
                    })
            }

            override fun onCancel() {
            }

            override fun onError(exception: FacebookException) {
                exception.printStackTrace()
            }
        })

        // Looked up after the callback is registered, but that callback runs only after a later
        // login, by which time fb is assigned.
        fb = v!!.findViewById(R.id.facebook)
        go = v!!.findViewById(R.id.google)
        addFriend = v!!.findViewById(R.id.add_friend)
        social = v!!.findViewById(R.id.social)

        // Opens DialogGetDataFromMain; the row is visible only on the user's own profile.
        relEdit!!.setOnClickListener {
            DialogGetDataFromMain().show(fragmentManager!!, "dialog")
        }

        if (userId == config!!.userId)
            relEdit!!.visibility = View.VISIBLE
        else
            relEdit!!.visibility = View.GONE
        // Own profile with a pending bitmap: a progress dialog is shown and the bitmap is uploaded
        // to IMAGE_FOLDER under a generated name. Only a COMPLETED transfer posts the path to
        // IMAGE. Every outcome (post success, post failure, cancel, transfer failure) ends in
        // loadProfile, so the profile loads after the upload attempt. Without a pending bitmap the
        // profile loads right away.
        if (userId == config!!.userId && photo!!.bitmap != null) {
            val loadImage = LoadImage.getInstance()
            val nameImage = loadImage.getNameImage()
            mBridge!!.setDialog(R.string.upload_image)
            loadImage.startLoader(activity!!, config!!.IMAGE_FOLDER, nameImage, photo!!.bitmap!!)
                .setTransferListener(object: TransferListener {
                    override fun onStateChanged(id: Int, state: TransferState) {
                        if (state == TransferState.COMPLETED) {
                            val json = JsonObject()
                            // Path is "/" + IMAGE_FOLDER + name + ".jpg"; with a folder of images/
                            // and a name of abc it is /images/abc.jpg, and the same string is
                            // reused for the activity's image URL and config.image.
                            json.addProperty("image", "/" + config!!.IMAGE_FOLDER + nameImage + ".jpg")
                            config!!.post(activity!!, config!!.IMAGE, json.toString(),
                                object : AsyncHttpResponseHandler() {
                                    override fun onSuccess(statusCode: Int, headers: Array<Header>,
                                                           responseBody: ByteArray) {
                                        Log.e("image", String(responseBody))
                                        if (mBridge!!.dialog != null)
                                            mBridge!!.dialog!!.dismiss()
                                        changeImage!!.setImage(config!!.getUrlImage("/"
                                            + config!!.IMAGE_FOLDER + nameImage + ".jpg"))
                                        config!!.image = ("/" + config!!.IMAGE_FOLDER
                                            + nameImage + ".jpg")
                                        loadProfile()
                                    }

                                    override fun onFailure(statusCode: Int, headers: Array<Header>?,
                                                           responseBody: ByteArray?, error: Throwable) {
                                        error.printStackTrace()
                                        if (mBridge!!.dialog != null)
                                            mBridge!!.dialog!!.dismiss()
                                        if (activity != null)
                                            Toast.makeText(activity, R.string.there_was_an_error, Toast.LENGTH_SHORT).show()
                                        loadProfile()
                                    }
                                })
                        }
                        // Canceled or failed transfers dismiss the dialog, show an error and still
                        // load the profile.
                        if (state == TransferState.CANCELED || state == TransferState.FAILED) {
                            if (mBridge!!.dialog != null)
                                mBridge!!.dialog!!.dismiss()
                            Toast.makeText(activity!!, R.string.there_was_an_error, Toast.LENGTH_SHORT).show()
                            loadProfile()
                        }
                    }
                    // Progress is ignored and onError only logs; the dialog stays open until a
                    // state change closes it.
                    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {}
                    override fun onError(id: Int, ex: Exception) { ex.printStackTrace() }
                })
        } else
            loadProfile()

        return v
    }

    /**
     * Shows a wait dialog, GETs PROFILE/userId and parses the body into p. It runs again after an
     * upload, and each successful run sets the click listeners anew, replacing earlier ones.
     */
    fun loadProfile() {
        mBridge!!.setDialog(R.string.wait_a_moment)
        config!!.get(config!!.PROFILE + "/" + userId, object: AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                Log.e("profile", String(responseBody))

                p = Gson().fromJson(JsonParser().parse(String(responseBody)), Profile::class.java)
                // Dismissed only if still showing, since the upload path may already have closed
                // its own dialog.
                if (mBridge!!.dialog != null && mBridge!!.dialog!!.isShowing) mBridge!!.dialog!!.dismiss()

                // Enabling the menu here means new_chat is only offered once a profile has been
                // received.
                setHasOptionsMenu(true)

                // On the own profile a pending local bitmap wins over the server image. Otherwise
                // a null or empty user_image shows the add-profile placeholder, and a path is
                // loaded by Picasso with 5dp rounded corners and a 0.5dp border.
                if (userId == config!!.userId && photo!!.bitmap != null)
                    image!!.setImageBitmap(photo!!.bitmap)
                else {
                    if (p!!.user_image.isNullOrEmpty())
                        image!!.setImageResource(R.drawable.ic_add_profile)
                    else {
                        Log.e("check", config!!.getUrlImage(p!!.user_image!!))
                        val transformation = RoundedTransformationBuilder()
                            .borderColor(R.color.bubble_blue)
                            .borderWidthDp(0.5f)
                            .cornerRadiusDp(5f)
                            .oval(false)
                            .build()

                        Picasso.get()
                            .load(config!!.getUrlImage(p!!.user_image!!))
                            .transform(transformation)
                            .into(image)
                    }
                }
                name!!.text = p!!.user_fullname

                // Parsing and formatting both in UTC keeps the calendar day. For example,
                // 1990-05-14T00:00:00 formatted in a UTC-3 local zone would read 13/5/1990. A null
                // birthday shows not_visible, and a ParseException leaves the text unchanged.
                try {
                    val day = Calendar.getInstance()
                    if (day != null && p!!.user_birthday != null && inputFormat != null) {
                        inputFormat!!.setTimeZone(TimeZone.getTimeZone("UTC"))
                        day.setTime(inputFormat!!.parse(p!!.user_birthday))
                        outputFormat!!.setTimeZone(inputFormat!!.getTimeZone())
                        birthday!!.text = outputFormat!!.format(day.getTime())
                    } else
                        birthday!!.setText(R.string.not_visible)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }

                gender!!.text = p!!.user_gender
                country!!.text = p!!.user_country

                // Mode is chosen here from the server's user_id rather than the requested userId.
                if (p!!.user_id == config!!.userId) {
                    try {
                        // An id counts as unlinked when it is "0", empty, or the literal string
                        // "null"; any exception falls back to the connect label.
                        if (p!!.facebook_id != "0" && p!!.facebook_id != "" && p!!.facebook_id != "null")
                            fb!!.setText(R.string.connected)
                        else
                            fb!!.setText(R.string.connect)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        fb!!.setText(R.string.connect)
                    }

                    try {
                        if (p!!.google_id != "0" && p!!.google_id != "" && p!!.google_id != "null")
                            go!!.setText(R.string.connected)
                        else
                            go!!.setText(R.string.connect)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        go!!.setText(R.string.connect)
                    }

                    // Starts Facebook login only while unlinked; tapping an already linked row
                    // does nothing.
                    fb!!.setOnClickListener {
                        try {
                            if (p!!.facebook_id == "0" || p!!.facebook_id == "" || p!!.facebook_id == "null")
                                loginButton!!.performClick()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // Starts Google sign-in with RC_SIGN_IN only while unlinked; the result
                    // arrives in onActivityResult and then handleSignInResult.
                    go!!.setOnClickListener {
                        try {
                            if (p!!.google_id == "0" || p!!.google_id == "" || p!!.google_id == "null") {
                                val signInIntent = Auth.GoogleSignInApi.getSignInIntent(
                                    config!!.getGoogleApiClient(activity!!))
                                startActivityForResult(signInIntent, RC_SIGN_IN)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    // Other user: the social-linking section is hidden, and the friend button is
                    // labelled from p.friends.
                    social!!.visibility = View.GONE
                    addFriend!!.visibility = View.VISIBLE
                    if (p!!.friends)
                        addFriend!!.setText(R.string.remove_friends)
                    else
                        addFriend!!.setText(R.string.add_friends)
                    // When not friends, the button POSTs target_id to FRIEND; on success it
                    // switches the label and sets p.friends. When friends, it asks for
                    // confirmation and then sends a DELETE with the same body, reversing both on
                    // success. Failures are only logged, leaving label and flag unchanged.
                    addFriend!!.setOnClickListener {
                        val json = JsonObject()
                        json.addProperty("target_id", p!!.user_id)
                        if (!p!!.friends) {
                            config!!.post(activity!!, config!!.FRIEND,
                                json.toString(),
                                object: AsyncHttpResponseHandler() {
                                    override fun onSuccess(statusCode: Int, headers: Array<Header>,
                                                           responseBody: ByteArray) {
                                        Log.e("add_friend", String(responseBody))
                                        addFriend!!.setText(R.string.remove_friends)
                                        p!!.friends = true
                                    }

                                    override fun onFailure(statusCode: Int, headers: Array<Header>?,
                                                           responseBody: ByteArray?, error: Throwable) {
                                        error.printStackTrace()
                                    }
                                })
                        } else {
                            AlertDialog.Builder(activity!!)
                                .setTitle(R.string.warning)
                                .setMessage(R.string.want_delete)
                                .setPositiveButton(R.string.yes) { di, i ->
                                    di.dismiss()
                                    config!!.delete(activity!!, config!!.FRIEND,
                                        json.toString(),
                                        object: AsyncHttpResponseHandler() {
                                            override fun onSuccess(statusCode: Int,
                                                                   headers: Array<Header>,
                                                                   responseBody: ByteArray) {
                                                Log.e("delete_friend", String(responseBody))
                                                addFriend!!.setText(R.string.add_friends)
                                                p!!.friends = false
                                            }

                                            override fun onFailure(statusCode: Int,
                                                                   headers: Array<Header>?,
                                                                   responseBody: ByteArray?,
                                                                   error: Throwable) {
                                                error.printStackTrace()
                                            }
                                        })
                                }
                                .setNegativeButton(R.string.no) { di, i -> di.dismiss() }
                                .create()
                                .show()
                        }
                    }
                }
            }

            // On failure the dialog is closed and, if still attached, a toast is shown; views stay
            // unfilled and no click handlers are installed.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                error.printStackTrace()
                if (mBridge!!.dialog != null && mBridge!!.dialog!!.isShowing) mBridge!!.dialog!!.dismiss()
                if (activity != null) Toast.makeText(activity, R.string.there_was_an_error, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Google results, matched by RC_SIGN_IN, are handled here; results with request code 64206 go
     * to the Facebook callback manager. Other codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            handleSignInResult(result)
        } else if (requestCode == 64206)
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * With a signed-in account, posts its id to SOCIAL and handles the reply exactly like the
     * Facebook path. A successful result without an account does nothing, and a failed result
     * shows a literal ERROR toast.
     */
    private fun handleSignInResult(result: GoogleSignInResult) {
        Log.d("google", "handleSignInResult:" + result.isSuccess)
        if (result.isSuccess) {
            val acct = result.getSignInAccount()

            if (acct != null) {
                val json = JsonObject()
                json.addProperty("google_id", acct.id)
                config!!.post(activity!!, config!!.SOCIAL, json.toString(),
                    object: AsyncHttpResponseHandler() {
                        override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                            Log.e("social_go", String(responseBody))
                            val r = Gson().fromJson(JsonParser().parse(String(responseBody)),
                                Response::class.java)
                            if (!r.success)
                                Toast.makeText(activity, R.string.already_connected, Toast.LENGTH_SHORT).show()
                            else {
                                config!!.type = 2
                                go!!.setText(R.string.connected)
                            }
                        }

                        override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                            error.printStackTrace()
                        }
                    })
            }
        } else
            Toast.makeText(activity, "ERROR", Toast.LENGTH_SHORT).show()
    }

    /**
     * newInstance stores the user id under ARG_PARAM1, which onCreate reads back. RC_SIGN_IN is
     * the request code shared by startActivityForResult and onActivityResult.
     */
    companion object {
        private val ARG_PARAM1 = "param1"

        fun newInstance(userId: Int): ProfileFragment {
            val profile = ProfileFragment()
            val args = Bundle()
            args.putInt(ARG_PARAM1, userId)
            profile.arguments = args
            return profile
        }

        const val RC_SIGN_IN = 105
    }
}

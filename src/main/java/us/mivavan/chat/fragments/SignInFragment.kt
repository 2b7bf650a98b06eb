/*
 * Sign-in screen that takes an email and password, posts them as JSON to the login endpoint held
 * by config, and on success stores the returned token and profile fields before opening
 * MainActivity. onCreate registers the fragment with bridge before any view exists. onCreateView
 * then finds the views, attaches the text watcher and sets the send handler. The email and
 * password fields stay null until onCreateView runs, and every !! on them assumes the view has
 * been created.
 */
package us.mivavan.chat.fragments

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.loopj.android.http.AsyncHttpResponseHandler

import cz.msebera.android.httpclient.Header

import us.mivavan.chat.R
import us.mivavan.chat.activity.MainActivity
import us.mivavan.chat.classes.ResultLogin
import us.mivavan.chat.common.BaseLoginFragment

class SignInFragment : BaseLoginFragment(), TextWatcher {

    // UI
    var email: TextInputEditText? = null
    var password: TextInputEditText? = null
    private var send: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Puts this fragment on bridge as its current fragment; bridge must already be non-null
        // when onCreate runs or the !! throws.
        bridge!!.fragment = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_sign_in, container, false)
        email = view.findViewById(R.id.email)
        password = view.findViewById(R.id.pwd)

        send = view.findViewById(R.id.send)

        email!!.addTextChangedListener(this)
        password!!.addTextChangedListener(this)

        // A request is sent only when both fields are non-empty, and whitespace counts as filled.
        // Otherwise each empty field is flagged on its own: for example, email "x" with an empty
        // password marks only the password field.
        send!!.setOnClickListener {
            if (email!!.text.toString() != "") {
                if (password!!.text.toString() != "") {
                    val json = JsonObject()
                    json.addProperty("email", email!!.text.toString())
                    json.addProperty("pwd", password!!.text.toString())
                    // The body uses the keys email and pwd, and the result arrives later through
                    // this handler, after the click has returned.
                    config!!.post(activity!!, config!!.LOGIN, json.toString(), object : AsyncHttpResponseHandler() {
                        override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                            val gson = Gson()
                            // The raw bytes are read as a string, parsed into a JSON tree and then
                            // mapped onto ResultLogin.
                            val element = JsonParser().parse(String(responseBody))
                            val resultAPI = gson.fromJson(element, ResultLogin::class.java)

                            // The token and the user id, name, image and type all go into config
                            // before navigation, so MainActivity can read them.
                            config!!.setToken(resultAPI.token!!, true)
                            config!!.userId = resultAPI.userid
                            config!!.name = resultAPI.user_name
                            config!!.image = resultAPI.user_image
                            config!!.type = resultAPI.type
                            val intent = Intent(activity, MainActivity::class.java)
                            startActivity(intent)

                            // Finishing the host activity removes the sign-in screen, so pressing
                            // back from MainActivity does not return here.
                            activity!!.finish()
                        }

                        override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                            error.printStackTrace()
                            // Only a 404 shows the user a message, and only while the fragment is
                            // still attached to an activity; every other failure is just logged.
                            if (statusCode == 404) {
                                if (activity != null) {
                                    Toast.makeText(activity, R.string.account_not_found, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    })
                    // Stops here once a request is sent, skipping the empty-field marking below.
                    return@setOnClickListener
                }
            }
            if (email!!.text.toString() == "") {
                email!!.error = resources.getString(R.string.complete_all_fields)
            }
            if (password!!.text.toString() == "") {
                password!!.error = resources.getString(R.string.complete_all_fields)
            }
        }

        return view
    }

    /**
     * Every keystroke in either field re-requests layout of both fields; the other two watcher
     * callbacks do nothing.
     */
    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        email!!.requestLayout()
        password!!.requestLayout()
    }

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun afterTextChanged(editable: Editable) {

    }

    companion object {

        /**
         * Builds the fragment with an empty arguments bundle.
         */
        fun newInstance(): SignInFragment {
            val fragment = SignInFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}

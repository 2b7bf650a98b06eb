/*
 * A sign-up form that collects profile fields, fetches the country list from the server and then
 * posts a registration request as JSON. Pre-filled values, the profile bitmap and the account type
 * all come from the hosting LoginActivity. The send button only gets its click handler once the
 * country request succeeds, so the country spinner already has items when load reads its
 * selection. On send, a chosen bitmap is first handed to LoadImage.startLoader, and load runs once
 * its transfer reports COMPLETED; with no bitmap, load runs at once. A successful register stores
 * the returned session data and replaces the login flow with MainActivity.
 */
package us.mivavan.chat.fragments

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.DatePicker
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.daasuu.bl.BubbleLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.loopj.android.http.AsyncHttpResponseHandler

import cz.msebera.android.httpclient.Header

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.UUID

import us.mivavan.chat.R
import us.mivavan.chat.activity.LoginActivity
import us.mivavan.chat.activity.MainActivity
import us.mivavan.chat.adapter.CountryAdapter
import us.mivavan.chat.classes.Country
import us.mivavan.chat.classes.ResultLogin
import us.mivavan.chat.common.BaseLoginFragment
import us.mivavan.chat.configuration.LoadImage
import us.mivavan.chat.configuration.RandomChat
import us.mivavan.chat.dialog.DialogGetDataFrom
import us.mivavan.chat.elements.RoundedImageView
import us.mivavan.chat.interfaces.Bitmaps
import us.mivavan.chat.interfaces.RegistrationDataInterface

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState

/**
 * Implements TextWatcher so that one instance can be attached as the listener for all five text
 * inputs.
 */
class RegistrationDataFragment : BaseLoginFragment(), TextWatcher {
    private var image: RoundedImageView? = null

    /**
     * Set from the host activity in onCreate; it supplies pre-filled fields, the account type and
     * any social ids.
     */
    var registrationData: RegistrationDataInterface? = null

    /**
     * Profile picture held by the host activity; null means no picture, which leads to an empty
     * image path in the request.
     */
    internal var bitmaps: Bitmaps? = null

    private var inputName: RelativeLayout? = null
    private var inputSurname: RelativeLayout? = null
    private var inputEmail: RelativeLayout? = null
    private var inputNickname: RelativeLayout? = null
    private var inputPassword: RelativeLayout? = null
    private var relEdit: RelativeLayout? = null

    private var name: TextInputEditText? = null
    private var surname: TextInputEditText? = null
    private var email: TextInputEditText? = null
    private var nickname: TextInputEditText? = null
    private var birthday: TextView? = null
    private var password: TextInputEditText? = null

    private var bubbleName: BubbleLayout? = null
    private var bubbleSurame: BubbleLayout? = null
    private var bubbleNickname: BubbleLayout? = null
    private var bubbleBirthday: BubbleLayout? = null
    private var bubbleCountry: BubbleLayout? = null
    private var bubbleGender: BubbleLayout? = null
    private var bubbleEmail: BubbleLayout? = null
    private var bubblePassword: BubbleLayout? = null

    private var gender: Spinner? = null
    internal var country: Spinner? = null

    internal var send: Button? = null
    /**
     * Read from the "social" argument; true hides the password field and makes load generate a
     * password.
     */
    private var social: Boolean = false

    private var countryArrayList: ArrayList<Country>? = null
    internal var adapter: CountryAdapter? = null
    /**
     * Copied from RandomChat.code and used to preselect the country spinner once the list arrives.
     */
    internal var code: String? = null

    /**
     * DatePicker months start at zero, hence the +1. Day and month are not zero-padded and a space
     * is appended, so day 5 of month index 0 becomes "5/1/<year> ". load parses this with
     * dd/MM/yyyy, which accepts single digits and ignores the trailing text.
     */
    private val pickerListener = object : DatePickerDialog.OnDateSetListener {
        override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
            if (birthday == null) throw NullPointerException()
            birthday!!.text = StringBuilder().append(dayOfMonth).append("/").append(monthOfYear + 1).append("/").append(year).append(" ")
        }
    }

    /**
     * Both casts require the host to be LoginActivity; any other host throws ClassCastException
     * here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            social = arguments!!.getBoolean("social")
        }

        registrationData = activity as LoginActivity
        bitmaps = activity as LoginActivity?
        bridge!!.fragment = this
    }

    /**
     * Binds the views, restores values the activity already holds, wires the pickers and starts
     * the country request that finally enables sending.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_registration_data, container, false)

        image = view.findViewById(R.id.image)
        image!!.setCornerRadius(resources.getDimension(R.dimen.margin_3))
        image!!.setBorderColor(bridge!!.getColorRes(R.color.bubble_blue))
        image!!.setBorderWidth(R.dimen.line_thin)

        // Shows the already chosen bitmap, for example after the view is recreated, or the
        // add-profile placeholder when none exists.
        if (bitmaps!!.bitmap == null) {
            image!!.setImageResource(R.drawable.ic_add_profile)
        } else {
            image!!.setImageBitmap(bitmaps!!.bitmap)
        }

        inputName = view.findViewById(R.id.input_name)
        inputSurname = view.findViewById(R.id.input_surname)
        inputEmail = view.findViewById(R.id.input_email)
        inputNickname = view.findViewById(R.id.input_nickname)
        inputPassword = view.findViewById(R.id.input_pwd)
        relEdit = view.findViewById(R.id.rel_edit)

        name = view.findViewById(R.id.name)
        surname = view.findViewById(R.id.surname)
        email = view.findViewById(R.id.email)
        nickname = view.findViewById(R.id.nickname)
        password = view.findViewById(R.id.pwd)
        birthday = view.findViewById(R.id.birthday)

        country = view.findViewById(R.id.country)

        gender = view.findViewById(R.id.gender)

        bubbleName = view.findViewById(R.id.bubble_name)
        bubbleSurame = view.findViewById(R.id.bubble_birth)
        bubbleNickname = view.findViewById(R.id.bubble_nickname)
        bubbleBirthday = view.findViewById(R.id.bubble_birthday)
        bubbleCountry = view.findViewById(R.id.bubble_country)
        bubbleGender = view.findViewById(R.id.bubble_gender)
        bubbleEmail = view.findViewById(R.id.bubble_email)
        bubblePassword = view.findViewById(R.id.bubble_pwd)

        send = view.findViewById(R.id.send)

        code = RandomChat.code

        // The progress dialog set up here is dismissed in both callbacks of the country request
        // below.
        bridge!!.setProgressDialog(R.string.wait_a_moment)

        // Only fields the activity already knows are filled, for example from a social sign-in;
        // nickname is never pre-filled.
        if (registrationData!!.name != null) {
            name!!.setText(registrationData!!.name)
        }
        if (registrationData!!.surname != null) {
            surname!!.setText(registrationData!!.surname)
        }
        if (registrationData!!.birthday != null) {
            birthday!!.text = registrationData!!.birthday
        }
        if (registrationData!!.email != null) {
            email!!.setText(registrationData!!.email)
        }

        // In social mode no password is typed, because load generates one.
        if (social) {
            inputPassword!!.visibility = View.GONE
        } else {
            inputPassword!!.visibility = View.VISIBLE
        }

        // Every edit in these five fields calls onTextChanged.
        name!!.addTextChangedListener(this)
        surname!!.addTextChangedListener(this)
        nickname!!.addTextChangedListener(this)
        email!!.addTextChangedListener(this)
        password!!.addTextChangedListener(this)

        // Opens a date dialog whose initial date is today moved back fifteen years.
        bubbleBirthday!!.setOnClickListener {
            val calendar = Calendar.getInstance()
            // Default the picker to fifteen years ago
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 15)

            val pickerDialog = DatePickerDialog(activity!!, pickerListener,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH))
            pickerDialog.show()
        }

        relEdit!!.setOnClickListener {
            val dialog = DialogGetDataFrom()
            dialog.show(fragmentManager!!, "dialog")
        }

        // The send handler is attached only inside onSuccess. If this request fails, only the
        // error toast and the dialog dismissal happen.
        config!!.get(config!!.COUNTRY, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                Log.e("country", String(responseBody))
                // The user may have left the screen before the countries arrived.
                if (activity == null) return
                countryArrayList = ArrayList()
                val parser = JsonParser()
                // The body must be a JSON array; asJsonArray throws IllegalStateException for any
                // other top-level value.
                val array = parser.parse(String(responseBody)).asJsonArray
                val gson = Gson()
                // Each array element is mapped to one Country through Gson.
                for (i in array) {
                    countryArrayList!!.add(gson.fromJson(i, Country::class.java))
                }
                adapter = CountryAdapter(activity!!, countryArrayList!!, R.layout.country_spinner)
                country!!.adapter = adapter
                // Selects the entry matching the stored code; without a code the spinner stays on
                // its first item.
                if (code != null) {
                    val spinnerPosition = adapter!!.getPosition(code!!)
                    country!!.setSelection(spinnerPosition)
                }
                if (bridge!!.progressDialog != null) {
                    bridge!!.progressDialog!!.dismiss()
                }
                country!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {}

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }

                send!!.setOnClickListener { view ->
                    view.isEnabled = false
                    val loadImage = LoadImage.getInstance()
                    // The file name is taken before the transfer starts so that the same name
                    // reaches load and ends up in the image path.
                    val currentFile = loadImage.getNameImage()
                    if (bitmaps!!.bitmap != null) {
                        loadImage.startLoader(activity!!, config!!.IMAGE_FOLDER, currentFile, bitmaps!!.bitmap!!)
                                .setTransferListener(object : TransferListener {
                                    override fun onStateChanged(id: Int, state: TransferState) {
                                        // Only the COMPLETED state continues to load; other states
                                        // are ignored here.
                                        if (state === TransferState.COMPLETED) {
                                            load(currentFile)
                                        }
                                    }

                                    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {

                                    }

                                    override fun onError(id: Int, ex: Exception) {
                                        send!!.isEnabled = true
                                        if (activity != null) Toast.makeText(activity, R.string.there_was_an_error, Toast.LENGTH_SHORT).show()
                                    }
                                })
                    } else {
                        // An empty name is passed because load sends an empty image value whenever
                        // bitmaps has no bitmap.
                        load("")
                    }
                }
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                error.printStackTrace()
                if (bridge!!.progressDialog != null) bridge!!.progressDialog!!.dismiss()
                if (activity != null) Toast.makeText(activity, R.string.there_was_an_error, Toast.LENGTH_SHORT).show()
            }
        })

        return view
    }

    /**
     * Validates the form, builds the request JSON and passes it to register. The image argument is
     * the uploaded file's base name, or empty when there is no picture.
     */
    internal fun load(image: String) {
        var password = ""
        // A non-social user with an empty password gets a field error and password stays empty,
        // which makes the check below fail.
        if (!social) {
            if (this.password!!.text.toString() != "") {
                password = this.password!!.text.toString()
            } else if (activity != null) {
                this.password!!.error = resources.getString(R.string.insert)
            }
        } else if (isAdded) {
            // Each social account gets its own random password.
            password = UUID.randomUUID().toString()
        }

        // Every text field must be non-empty and the email must match the platform address
        // pattern; otherwise the button is re-enabled and a toast is shown.
        if (password != "" && name!!.text.toString() != "" && surname!!.text.toString() != "" &&
                isEmailValid(email!!.text!!) && birthday!!.text.toString() != "" &&
                nickname!!.text.toString() != "") {

            val name = name!!.text.toString()
            val surname = surname!!.text.toString()
            val email = email!!.text.toString()
            val birthday = birthday!!.text.toString()
            val nickname = nickname!!.text.toString()
            // The gender spinner items must be Strings and the country items Country objects, or
            // these casts throw.
            val gender = gender!!.selectedItem as String
            val country = country!!.selectedItem as Country
            // Converts the form's day/month/year text into the yyyy-MM-dd form sent to the server.
            val formDate = SimpleDateFormat("dd/MM/yyyy")
            val serverDate = SimpleDateFormat("yyyy-MM-dd")

            if (activity != null) {
                val androidId = Settings.System.getString(activity!!.contentResolver,
                        Settings.Secure.ANDROID_ID)

                val json = JsonObject()
                // The device id is the Android ID with an "android-" prefix.
                json.addProperty("device_id", "android-$androidId")
                json.addProperty("name", name)
                json.addProperty("surname", surname)
                json.addProperty("email", email)

                // If parsing fails, the birthday property is simply left out and the request is
                // still sent.
                try {
                    json.addProperty("birthday", serverDate.format(formDate.parse(birthday)))
                } catch (e: ParseException) {
                    e.printStackTrace()
                }

                json.addProperty("nickname", nickname)
                json.addProperty("gender", gender)

                if (bitmaps!!.bitmap != null) {
                    // Folder and file name are joined with no separator added, then ".jpg" is
                    // appended. For example, IMAGE_FOLDER "img/" and image "abc" give
                    // "/img/abc.jpg".
                    json.addProperty("image", "/${config!!.IMAGE_FOLDER}$image.jpg")
                } else {
                    json.addProperty("image", "")
                }

                json.addProperty("country_code", country.code)
                json.addProperty("type_account", registrationData!!.typeAccount)
                json.addProperty("pass", password)

                // Each social id is added only when the host activity has one, so at most the
                // matching provider ids are sent.
                if (registrationData!!.facebookId != null) {
                    json.addProperty("facebook_id", registrationData!!.facebookId)
                }
                if (registrationData!!.googleId != null) {
                    json.addProperty("google_id", registrationData!!.googleId)
                }
                if (registrationData!!.twitterId != null) {
                    json.addProperty("twitter_id", registrationData!!.twitterId)
                }

                // Gson stores a null token as JSON null rather than omitting the key.
                json.addProperty("regid", FirebaseInstanceId.getInstance().token)

                register(json)
            }
        } else {
            send!!.isEnabled = true
            if (activity != null) {
                Toast.makeText(activity, R.string.complete_all_fields, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Posts the registration JSON. On success it stores the session, remembers the credentials
     * sent and opens MainActivity.
     */
    private fun register(json: JsonObject) {
        config!!.post(activity!!, config!!.REGISTRATION, json.toString(), object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                val parser = JsonParser()
                val gson = Gson()
                val resultLogin = gson.fromJson(parser.parse(String(responseBody)), ResultLogin::class.java)
                // The token must be present in the response; a missing one throws at the !! check.
                config!!.setToken(resultLogin.token!!, true)
                config!!.userId = resultLogin.userid
                config!!.name = resultLogin.user_name
                config!!.image = resultLogin.user_image
                config!!.type = resultLogin.type

                // Email and password are read back from the sent JSON rather than from the views,
                // so a generated social password is the one saved.
                config!!.outEdit!!.putString("email", json.get("email").asString)
                config!!.outEdit!!.putString("pass", json.get("pass").asString)

                val intent = Intent(activity, MainActivity::class.java)
                startActivity(intent)
                // Finishing the login activity keeps back navigation from returning to this form.
                activity!!.finish()
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                send!!.isEnabled = true
                // Status 409 gets a specific "user already exists" message; every other failure is
                // only logged.
                if (statusCode == 409) {
                    Toast.makeText(activity, R.string.user_already_exists, Toast.LENGTH_SHORT).show()
                }
                Log.e("statusCode", " $statusCode")
                error.printStackTrace()
            }
        })
    }

    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

    }

    /**
     * Any edit in any of the five fields requests a fresh layout pass for all of them.
     */
    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
        name!!.requestLayout()
        surname!!.requestLayout()
        email!!.requestLayout()
        nickname!!.requestLayout()
        password!!.requestLayout()
    }

    override fun afterTextChanged(editable: Editable) {

    }

    /**
     * Empty input does not match the pattern, so an empty email fails validation.
     */
    private fun isEmailValid(email: CharSequence): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    companion object {

        val PROPERTY_REG_ID = "registration_id"
        private val PROPERTY_APP_VERSION = "appVersion"
        private val PLAY_SERVICES_RESOLUTION_REQUEST = 9000
        private val TAG = "LaunchActivity"

        /**
         * The flag goes into the arguments bundle so it survives fragment recreation; onCreate
         * reads it back.
         */
        fun newInstance(social: Boolean): RegistrationDataFragment {
            val fragment = RegistrationDataFragment()
            val b = Bundle()
            b.putBoolean("social", social)
            fragment.arguments = b
            return fragment
        }
    }
}

/*
 * Holds the chat client's shared state: one Config reached through the companion's instance
 * getter, which creates it on first access and loads a default token from resources. Construction
 * opens a Socket.IO socket to the base URL. The HTTP helpers prefix relative paths with that URL
 * and send JSON through one shared AsyncHttpClient, with the current token as the Authorization
 * header. SharedPreferences are opened lazily from RandomChat.appContext, and setToken can persist
 * the token through the cached editor. Google sign-in options and the API client are built once
 * and then reused.
 */
package us.mivavan.chat.configuration

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.GoogleApiClient
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import cz.msebera.android.httpclient.entity.StringEntity
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URISyntaxException
import us.mivavan.chat.R

class Config private constructor() {
    private val BASE_URL = System.getProperty("chat.server", "http://chat-server.example:8080")
    private val client = AsyncHttpClient()
    private var gso: GoogleSignInOptions? = null
    var inEdit: SharedPreferences? = null
    var outEdit: SharedPreferences.Editor? = null
    private var mGoogleApiClient: GoogleApiClient? = null
    var location: Location? = null
    var userId = -2
    var name: String? = null
    var type = 0
    var image: String? = null
    var IMAGE_FOLDER = "media/users/"
    var IMAGE_FOLDER_MEX = "media/others/"
    var LOGIN = "/login"
    var LOGIN_TW = "/twitterLogin"
    var LOGIN_FB = "/facebookLogin"
    var LOGIN_GO = "/googleLogin"
    var REGISTRATION = "/registration"
    var TEMPORARY = "/temporary"
    var COUNTRY = "/country"
    var SEARCH = "/search"
    var POSITION = "/position"
    var CHAT = "/new_chat"
    var MESSAGES = "/messages"
    var PROFILE = "/profile"
    var FRIEND = "/friend"
    var SOCIAL = "/social"
    var TAKE = "/take"
    var IMAGE = "/image"
    var INFO_CONVERSATIONS = "/info_conversations"
    var MYFILTERS = "/my_filter"
    var BOUGHTSEND = "/boughtFilter"
    var PUSH_TOKEN = "/pushToken"
    var REPORT_ABUSE="/reportAbuse"
    var BLOCK_USER="/blockUser"
    var BLOCKED_LIST="/blocked"
    var ACCEPT_FRIENDSHIP="/acceptFriendship"
    var CONVERSATION_FRIEND="/conversationUser"

    /**
     * This getter reads the system property on every access, while BASE_URL is read only once,
     * when the object is constructed.
     */
    private val BASE_IMAGE_URL get() = System.getProperty("chat.images", "https://storage.example/images")
    private val FOLDER_MEX_IMAGE = "/media/others"
    var socket : Socket? = null;

    /**
     * Returns null when BASE_URL cannot be parsed as a URI, so socket may be null and callers must
     * check it.
     */
    private fun getChatServerSocket() : Socket? {
        try {
            return IO.socket(BASE_URL);
        } catch (e : URISyntaxException) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * As an operator, this can be called as config[url, handler]. Headers are set on the shared
     * client, so they also apply to every later request.
     */
    operator fun get(url: String, responseHandler: AsyncHttpResponseHandler) {
        Log.e("url", getUrl(url))
        client.addHeader("Content-Type", "application/json")
        client.addHeader("Authorization", token)
        client[getUrl(url), responseHandler]
    }

    fun post(context: Context, url: String, s: String, responseHandler: AsyncHttpResponseHandler) {
        Log.e("url", getUrl(url) + " " + s)
        // Retry and timeout settings live on the shared client and stay in force. A get issued
        // after postMessage therefore runs with 1 retry and a 15000 ms timeout until post sets 5
        // and 20000 again.
        client.setMaxRetriesAndTimeout(5, 20000)
        client.addHeader("Content-Type", "application/json")
        client.addHeader("Authorization", token)
        client.post(context, getUrl(url), StringEntity(s, "UTF8"), "application/json", responseHandler)
    }

    fun postMessage(context: Context, url: String, s: String, responseHandler: AsyncHttpResponseHandler) {
        Log.e("url", getUrl(url) + " " + s)
        client.setMaxRetriesAndTimeout(1, 15000)
        client.addHeader("Content-Type", "application/json")
        client.addHeader("Authorization", token)
        client.post(context, getUrl(url), StringEntity(s, "UTF8"), "application/json", responseHandler)
    }

    /**
     * A JSON body is sent even with DELETE. The request uses whichever retry settings the last
     * post or postMessage left on the client.
     */
    fun delete(context: Context, url: String, s: String, responseHandler: AsyncHttpResponseHandler) {
        client.addHeader("Content-Type", "application/json")
        client.addHeader("Authorization", token)
        client.delete(context, getUrl(url), StringEntity(s, "UTF8"), "application/json", responseHandler)
    }


    fun getUrl(url: String): String {
        return BASE_URL + url
    }

    fun getUrlImage(url: String): String {
        return BASE_IMAGE_URL + url
    }

    fun getUrlImageMex(url: String): String {
        return BASE_IMAGE_URL + "/" + IMAGE_FOLDER_MEX + url
    }

    // Configure sign-in to request the user's ID, email address, and basic
// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
    fun getGso(): GoogleSignInOptions {
        // Built on first call only. The !! on RandomChat.appContext throws if no application
        // context has been set yet.
        if (gso == null) {
            gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(RandomChat.appContext!!.getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build()
        }
        return gso!!
    }

    fun getGoogleApiClient(activity: FragmentActivity): GoogleApiClient {
        // The client is cached, so only the first activity passed is bound by enableAutoManage.
        // Later calls return that client whatever activity they pass.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = GoogleApiClient.Builder(RandomChat.appContext!!)
                    .enableAutoManage(activity, GoogleApiClient.OnConnectionFailedListener { connectionResult ->
                        Log.i("connection", connectionResult.toString() + "")
                    })
                    .addApi(Auth.GOOGLE_SIGN_IN_API, getGso())
                    .build()
        }
        return mGoogleApiClient!!
    }

    val inEditor: SharedPreferences? get() {
        // Returns null, rather than throwing, while no application context exists.
        if (inEdit == null && RandomChat.appContext != null) {
            inEdit = RandomChat.appContext!!.getSharedPreferences(RandomChat.appContext!!.resources.getString(R.string.prefs_name), Context.MODE_PRIVATE)
        }
        return inEdit
    }

    val outEditor: SharedPreferences.Editor? get() {
        // Unlike inEditor, this path throws if appContext is null. The single editor is cached and
        // shared by all writers.
        if (outEdit == null) {
            if (inEdit == null) startInEditor()
            outEdit = inEdit!!.edit()
            outEdit!!.apply()
        }
        return outEdit
    }

    private fun startInEditor() {
        inEdit = RandomChat.appContext!!.getSharedPreferences(RandomChat.appContext!!.resources.getString(R.string.prefs_name), Context.MODE_PRIVATE)
    }

    // Stores the value with exactly one "token " prefix
    fun setToken(t: String, save: Boolean) {
        // Every "token " occurrence is stripped before one is prepended, so "abc" and "token abc"
        // both become "token abc".
        token = "token " + t.replace("token ", "")
        if (save) {
            outEditor!!.putString("token", token).apply()
        }
    }

    fun getToken(): String? {
        return token
    }

    companion object {
        var token: String? = null
        var ourInstance: Config? = null
        val instance: Config
            get() {
                // token lives in the companion, so it is shared by all callers. It is reset to the
                // resource value only when the instance is first created.
                if (ourInstance == null) {
                    ourInstance = Config()
                    token = RandomChat.appContext!!.resources.getString(R.string.tnk)
                }
                return ourInstance!!
            }
    }




    init {
        // The init block comes after all property initializers, so BASE_URL is already set when
        // the socket is created.
        socket = getChatServerSocket();    }

}

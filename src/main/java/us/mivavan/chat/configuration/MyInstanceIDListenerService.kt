/*
 * Reports a refreshed Firebase push token to the app's server. onTokenRefresh reads the new token
 * and the device's Android id and, unless Config's userId is -2, posts them as JSON to the
 * PUSH_TOKEN URL. It then logs the response body or the error.
 */
package us.mivavan.chat.configuration

import android.provider.Settings
import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.google.gson.JsonObject
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.SyncHttpClient
import cz.msebera.android.httpclient.Header
import cz.msebera.android.httpclient.entity.StringEntity

class MyInstanceIDListenerService : FirebaseInstanceIdService() {
    private var config: Config? = null

    override fun onTokenRefresh() {
        val refreshedToken = FirebaseInstanceId.getInstance().token
        // The !! throws when Firebase returns no token, so nothing is sent.
        Log.d("TAG", "Refreshed token: " + refreshedToken!!)
        val android_id = Settings.System.getString(contentResolver, Settings.Secure.ANDROID_ID)
        config = Config.instance
        if (config == null)
            throw NullPointerException()
        // userId is read from the shared Config instance at refresh time, so the check uses
        // whatever value it holds then.
        if (config!!.userId != -2) {
            val jsonObject = JsonObject()
            jsonObject.addProperty("deviceid", "android-$android_id")
            jsonObject.addProperty("pushtoken", refreshedToken)
            jsonObject.addProperty("platform", "android")
            // SyncHttpClient blocks onTokenRefresh until the request completes, and the handler
            // callbacks run on that same thread.
            val client = SyncHttpClient()

            client.post(applicationContext, Config.instance.getUrl(Config.instance.PUSH_TOKEN), StringEntity(jsonObject.toString(), "UTF8"), "application/json",
                    object : AsyncHttpResponseHandler() {
                        override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                            Log.e("push_token", String(responseBody))
                        }

                        override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                            error.printStackTrace()
                        }
                    })
        }
    }

}

/*
 * Handles incoming Firebase Cloud Messaging messages. onMessageReceived logs the data payload and
 * sender, then passes the message to sendNotification. That method saves the payload's token in
 * shared preferences and, when a notification payload is present, posts a system notification that
 * opens Splash.
 */
package us.mivavan.chat.configuration

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import us.mivavan.chat.R
import us.mivavan.chat.Splash

class MyFcmListenerService : FirebaseMessagingService() {

    /**
     * Called when message is received.

     * @param message The Message object.
     */
    override fun onMessageReceived(message: RemoteMessage) {

        if (message ==null )
            throw NullPointerException()

        val from = message.from
        Log.e("notify ", message.data.toString()+" "+from)
        sendNotification(message)
    }

    /**
     * Store the received token and show a simple notification if the FCM message has a notification payload.

     * @param message Message received via FCM
     */
    private fun sendNotification(message: RemoteMessage) {

        val sharedPreferences = getSharedPreferences(resources.getString(R.string.prefs_name), Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // The value is prefixed with "token ", so when the data has no token entry the stored
        // string is "token null".
        editor.putString("token", "token " + message.data["token"])
        editor.apply()
        val extras = Bundle()
        extras.putString("token", "token " + message.data["token"])
        val intent = Intent(this, Splash::class.java)
        intent.putExtras(extras)
        // CLEAR_TOP delivers the intent to an existing Splash in the task and finishes the
        // activities above it, rather than stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The data's "id" serves both as the request code here and as the notification id below. A
        // repeated id replaces the earlier notification, while a missing or non-numeric id makes
        // parseInt throw.
        val pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(message.data["id"]), intent, PendingIntent.FLAG_ONE_SHOT)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Data-only messages still update the stored token but show nothing.
        if (message.notification != null) {
            val notificationBuilder = NotificationCompat.Builder(this).setSmallIcon(R.drawable.myicon)
                    .setVibrate(longArrayOf(1000, 500, 1000, 500, 1000))
                    .setContentTitle(message.notification!!.title)
                    .setContentText(message.notification!!.body)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(Integer.parseInt(message.data["id"]), notificationBuilder.build())
        }
    }

    companion object {

        private val TAG = "MyGcmListenerService"
    }


}

/*
 * Sets up the Twitter, Crashlytics, AdMob and Facebook SDKs when the application is created. It
 * then publishes the application context and the default locale's country code through its
 * companion object.
 */
package us.mivavan.chat.configuration

import android.content.Context
import android.location.LocationListener
import android.util.Log
import androidx.multidex.MultiDexApplication
import com.crashlytics.android.Crashlytics
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.ads.MobileAds
import com.twitter.sdk.android.core.DefaultLogger
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig
import io.fabric.sdk.android.Fabric
import java.util.Locale

class RandomChat : MultiDexApplication() {
    private var listener: LocationListener? = null
    private var config: Config? = null


    override
    fun onCreate() {
        super.onCreate()
        val authConfig = TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET)
        val logLevel = Log.DEBUG
        Twitter.initialize(TwitterConfig.Builder(this)
                .logger(DefaultLogger(logLevel))
                .twitterAuthConfig(authConfig)
                .debug(true).build())
        Fabric.with(this, Crashlytics())
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID")
        FacebookSdk.sdkInitialize(applicationContext)
        AppEventsLogger.activateApp(this)
        appContext = applicationContext
        config = Config.instance
        code = Locale.getDefault().country
        Log.v("sistem_language", code);
    }


    companion object {

        /**
         * This is set only in onCreate, so it is null before the Application has been created.
         */
        var appContext: Context? = null
            private set

        /**
         * Holds the country code, such as "US", not the language, and is an empty string when the
         * default locale has no country.
         */
        var code: String? = null
            private set
        private val TWITTER_KEY = "YOUR_TWITTER_KEY"
        private val TWITTER_SECRET = "YOUR_TWITTER_SECRET"
    }

}

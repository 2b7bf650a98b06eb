/*
 * Hosts the app's main screen: a navigation drawer whose items swap fragments into one container,
 * plus in-app billing, interstitial ads, location reporting and a one-time rating prompt. Billing
 * runs in a chain: setup queries the inventory for seven SKUs, an owned purchase is consumed, and
 * a successful consume posts a numeric status to the server, whose success then marks the matching
 * price buttons as bought. A new purchase re-enters the same chain by querying the inventory
 * again. The shared Config instance supplies the token, account type, preferences and server
 * endpoints. `blockBackPressed` couples the ad listener, the rating dialog timer and back
 * handling.
 */
package us.mivavan.chat.activity

import android.Manifest
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.android.vending.billing.IInAppBillingService
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.answers.InviteEvent
import com.crashlytics.android.answers.ShareEvent
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject
import com.loopj.android.http.AsyncHttpResponseHandler
import com.squareup.picasso.Picasso

import cz.msebera.android.httpclient.Header

import de.hdodenhof.circleimageview.CircleImageView

import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.viewpump.ViewPumpContextWrapper

import us.mivavan.chat.R
import us.mivavan.chat.configuration.Config
import us.mivavan.chat.configuration.RandomChat
import us.mivavan.chat.fragments.BuyFilterFragment
import us.mivavan.chat.fragments.ChatListFragment
import us.mivavan.chat.fragments.MyFriendsFragment
import us.mivavan.chat.fragments.ProfileFragment
import us.mivavan.chat.fragments.SearchFriendsFragment
import us.mivavan.chat.interfaces.Bitmaps
import us.mivavan.chat.interfaces.Bridge
import us.mivavan.chat.interfaces.Buy
import us.mivavan.chat.interfaces.ChangeImageInterface
import us.mivavan.chat.interfaces.LaunchAds
import us.mivavan.chat.util.IabBroadcastReceiver
import us.mivavan.chat.util.IabHelper
import us.mivavan.chat.util.IabResult
import us.mivavan.chat.util.Inventory
import us.mivavan.chat.util.Purchase

/**
 * Implements several callback interfaces; other code reaches this activity through them via
 * switchToFragment, cleanBackStack, getColorRes, iabHelper, setDialog, backPressed, setImage,
 * bought and launch.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    Bridge, LocationListener, Bitmaps, ChangeImageInterface, Buy,
    IabBroadcastReceiver.IabBroadcastListener, LaunchAds {

    override var toolbar: Toolbar? = null
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * True while an interstitial is open (set in onAdOpened, cleared in onAdClosed), and also
     * writable through backPressed; onBackPressed returns at once while it is true.
     */
    private var blockBackPressed: Boolean = false
    /**
     * Replaced by a new ProgressDialog on every setDialog call; the field always points at the
     * most recent one.
     */
    override var dialog: ProgressDialog? = null
    private var imageView: CircleImageView? = null
    private var ratingDialog: Dialog? = null
    /**
     * Last inventory delivered by a successful query; launch() shows ads only once this holds SKU
     * details.
     */
    private var inventory: Inventory? = null
    private var locationManager: LocationManager? = null
    private var provider: String? = null
    override var bitmap: Bitmap? = null

    /**
     * SKU ids shared by launchPurchaseFlow, inventory lookups and the consume listener; each one
     * maps to a fixed status number in mConsumeFinishedListener, so changing a string breaks that
     * mapping.
     */
    private val completeFilter = "us.mivavan.chat.complete"
    private val ageFilter = "us.mivavan.chat.age"
    private val activityFilter = "us.mivavan.chat.activity"
    private val countryFilter = "us.mivavan.chat.country"
    private val genderFilter = "us.mivavan.chat.gender"
    private val distanceFilter = "us.mivavan.chat.distance"
    private val adsBuy = "us.mivavan.chat.ads"

    private var config: Config? = null
    private var mHelper: IabHelper? = null
    private var mService: IInAppBillingService? = null

    //payment callback
    internal var mServiceConn: ServiceConnection = object : ServiceConnection {
        // Clears the binder reference when the billing service connection drops.
        override fun onServiceDisconnected(name: ComponentName) {
            mService = null
        }

        override fun onServiceConnected(
            name: ComponentName?,
            service: IBinder?
        ) {
            // Wraps the raw binder in the billing AIDL proxy; the value stays null until the bind
            // started in onCreate connects.
            mService = IInAppBillingService.Stub.asInterface(service)
        }
    }

    /**
     * Runs after a purchase flow ends; a failure is only logged, while a completed purchase is not
     * handled here but re-queries the inventory so mGotInventoryListener finds and consumes it.
     */
    private val mPurchaseFinishedListener = object : IabHelper.OnIabPurchaseFinishedListener {
        override fun onIabPurchaseFinished(result: IabResult, purchase: Purchase?) {
            if (result.isFailure) {
                Log.d("ERROR ", "Error purchasing: $result")
                return
            }

            if (purchase != null)
                try {
                    // If another async billing call is still running, the exception is only logged
                    // and nothing is retried, so the purchase stays owned until some later
                    // inventory query picks it up.
                    mHelper!!.queryInventoryAsync(mGotInventoryListener)
                } catch (e: IabHelper.IabAsyncInProgressException) {
                    Log.e("error", "Error querying inventory. Another async operation in progress.")
                }
        }
    }

    internal var mGotInventoryListener: IabHelper.QueryInventoryFinishedListener =
        object : IabHelper.QueryInventoryFinishedListener {
            // Stores the inventory and looks up all seven SKUs, but consumes at most one per
            // query, in the order complete, age, gender, distance, country, activity, ads.
            // Example: if both age and ads are owned, only age is consumed now; ads waits for the
            // next query (next setup or next purchase), because a consume does not trigger a new
            // query.
            override fun onQueryInventoryFinished(result: IabResult, inventory: Inventory?) {

                Log.d(TAG, "Query inventory finished.")

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return

                // Is it a failure?
                if (result.isFailure) {
                    Log.e("error", "Failed to query inventory: $result")
                    return
                }

                this@MainActivity.inventory = inventory

                // A successful result is assumed to carry a non-null inventory; a null one throws
                // here.
                val purchase1 = inventory!!.getPurchase(completeFilter)
                val purchase2 = inventory.getPurchase(ageFilter)
                val purchase3 = inventory.getPurchase(genderFilter)
                val purchase4 = inventory.getPurchase(distanceFilter)
                val purchase5 = inventory.getPurchase(countryFilter)
                val purchase6 = inventory.getPurchase(activityFilter)
                val purchase7 = inventory.getPurchase(adsBuy)

                if (result.isFailure) {
                    Log.e("error", "Error purchasing: $result")
                    return
                }
                // consumeAsync throws IabAsyncInProgressException while another async operation
                // runs; that is only printed, leaving this purchase owned for a later query.
                if (purchase1 != null)
                    try {
                        mHelper!!.consumeAsync(purchase1, mConsumeFinishedListener)
                    } catch (e: IabHelper.IabAsyncInProgressException) {
                        e.printStackTrace()
                        return
                    }
                else if (purchase2 != null)
                    try {
                        mHelper!!.consumeAsync(purchase2, mConsumeFinishedListener)
                    } catch (e: IabHelper.IabAsyncInProgressException) {
                        e.printStackTrace()
                        return
                    }
                else if (purchase3 != null)
                    try {
                        mHelper!!.consumeAsync(purchase3, mConsumeFinishedListener)
                    } catch (e: IabHelper.IabAsyncInProgressException) {
                        e.printStackTrace()
                        return
                    }
                else if (purchase4 != null)
                    try {
                        mHelper!!.consumeAsync(purchase4, mConsumeFinishedListener)
                    } catch (e: IabHelper.IabAsyncInProgressException) {
                        e.printStackTrace()
                        return
                    }
                else if (purchase5 != null)
                    try {
                        mHelper!!.consumeAsync(purchase5, mConsumeFinishedListener)
                    } catch (e: IabHelper.IabAsyncInProgressException) {
                        e.printStackTrace()
                        return
                    }
                else if (purchase6 != null)
                    try {
                        mHelper!!.consumeAsync(purchase6, mConsumeFinishedListener)
                    } catch (e: IabHelper.IabAsyncInProgressException) {
                        e.printStackTrace()
                        return
                    }
                else if (purchase7 != null)
                    try {
                        mHelper!!.consumeAsync(purchase7, mConsumeFinishedListener)
                    } catch (e: IabHelper.IabAsyncInProgressException) {
                        e.printStackTrace()
                        return
                    }

            }
        }

    internal var mConsumeFinishedListener: IabHelper.OnConsumeFinishedListener =
        object : IabHelper.OnConsumeFinishedListener {
            // Translates the consumed SKU into the server status number: complete 1, age 2,
            // country 3, gender 4, distance 5, activity 6, ads 7. These numbers are not in the
            // order of the SKU fields. They must match the `when` in boughtFilterSendStatus. A
            // failed consume is only logged and is not retried here.
            override fun onConsumeFinished(purchase: Purchase, result: IabResult) {
                Log.d(TAG, "Consumption finished. Purchase: $purchase, result: $result")

                // if we were disposed of in the meantime, quit.
                if (mHelper == null) return

                if (result.isSuccess) {
                    if (purchase.sku == completeFilter) {
                        boughtFilterSendStatus(1)
                    } else if (purchase.sku == ageFilter) {
                        boughtFilterSendStatus(2)
                    } else if (purchase.sku == distanceFilter) {
                        boughtFilterSendStatus(5)
                    } else if (purchase.sku == countryFilter) {
                        boughtFilterSendStatus(3)
                    } else if (purchase.sku == genderFilter) {
                        boughtFilterSendStatus(4)
                    } else if (purchase.sku == activityFilter) {
                        boughtFilterSendStatus(6)
                    } else if (purchase.sku == adsBuy) {
                        boughtFilterSendStatus(7)
                    }

                    Log.d(TAG, "Consumption successful. Provisioning.")
                } else {
                    Log.e("error", "Error while consuming: $result")
                }
                Log.d(TAG, "End consumption flow.")
            }
        }

    /**
     * The order of steps matters: ViewPump is set up before setContentView, the billing service is
     * bound and the helper set up early, and the token check comes before anything that posts to
     * the server.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registers the Calligraphy interceptor globally before any layout is inflated, so views
        // inflated through the wrapped context from attachBaseContext get the default font or the
        // one given by the fontPath attribute.
        ViewPump.init(
            ViewPump.builder()
                .addInterceptor(
                    CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                            .setDefaultFontPath("fonts/roboto_light.ttf")
                            .setFontAttrId(R.attr.fontPath)
                            .build()
                    )
                )
                .build()
        )

        setContentView(R.layout.activity_main)


        toolbar = findViewById(R.id.toolbar)

        // The toolbar's own title view, not the action bar title; onBackPressed and
        // onNavigationItemSelected reset this same view.
        toolbar!!.findViewById<TextView>(R.id.name).setText(R.string.app_name)

        setSupportActionBar(toolbar)

        // Window bar colours can only be set from API 21 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = getColorRes(R.color.colorPrimaryDark)
            window.statusBarColor = getColorRes(R.color.colorPrimaryDark)
        }

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // Links the drawer to the toolbar's navigation button; syncState makes the icon match the
        // drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(
            this, drawer, toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer.setDrawerListener(toggle)
        toggle.syncState()

        // Explicit package on the bind intent, since implicit service intents are rejected by
        // bindService from Android 5.0; BIND_AUTO_CREATE starts the service for the binding, and
        // the result arrives in mServiceConn.
        var serviceIntent =
            Intent("com.android.vending.billing.InAppBillingService.BIND")
        serviceIntent.setPackage("com.android.vending")
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)

        // Setup is asynchronous; only when it succeeds is the inventory queried with SKU details
        // (the `true` flag) for all seven SKUs, which fills the details launch() later checks.
        mHelper = IabHelper(
            this,
            "YOUR_BASE64_ENCODED_PUBLIC_KEY"
        )
        mHelper!!.startSetup(object : IabHelper.OnIabSetupFinishedListener {
            override fun onIabSetupFinished(result: IabResult) {
                if (!result.isSuccess) {
                    Log.e("in_app", "In-app Billing setup failed: " + result.message)
                } else {
                    Log.d("in_app", "In-app Billing is set up OK")
                    val skuList = ArrayList<String>()
                    skuList.add(completeFilter)
                    skuList.add(ageFilter)
                    skuList.add(activityFilter)
                    skuList.add(countryFilter)
                    skuList.add(genderFilter)
                    skuList.add(distanceFilter)
                    skuList.add(adsBuy)

                    try {
                        mHelper!!.queryInventoryAsync(true, skuList, null,
                            mGotInventoryListener)
                    } catch (e: IabHelper.IabAsyncInProgressException) {
                        e.printStackTrace()
                    } catch (e: IllegalStateException) {
                        IabResult(6, "Helper is not setup.")
                    }
                }
            }
        })

        mHelper!!.enableDebugLogging(true, "in_app_pay")

        // An interstitial can be shown once per load, so onAdClosed loads the next one; opening
        // and closing also toggle blockBackPressed so back presses are ignored while the ad is on
        // screen.
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd!!.adUnitId = "YOUR_AD_UNIT_ID"
        mInterstitialAd!!.adListener = object : AdListener() {
            override fun onAdClosed() {
                blockBackPressed = false
                Log.e("ad_showing", " -> end")
                requestNewInterstitial()
            }

            override fun onAdOpened() {
                super.onAdOpened()
                blockBackPressed = true
                Log.e("ad_showing", " -> now")
            }
        }

        requestNewInterstitial()

        config = Config.instance

        // When Config's token equals the R.string.tnk value, which is also what logout() stores,
        // the session is restored from preferences: with no saved token the user is sent to login;
        // otherwise the saved value loses its "token " prefix (e.g. "token abc" becomes "abc") and
        // becomes the live token. In the other case the current token and type are written to
        // preferences.
        if (config!!.getToken() == resources.getString(R.string.tnk)) {
            if (config!!.inEditor!!.getString("token", "") == "") {
                startActivity(Intent(this, LoginActivity::class.java))
                // finish() does not end this method; the rest of onCreate still runs before the
                // activity closes.
                finish()
            } else {
                val token: String = config!!.inEditor!!.getString("token", "")!!.replace("token ", "")
                config!!.setToken(token, false)
                config!!.outEditor!!.putInt("type", config!!.type).apply()
            }
        } else {
            config!!.outEditor!!.putString("token", config!!.getToken()).apply()
            config!!.outEditor!!.putInt("type", config!!.type).apply()
        }

        Log.e("setted", "here")
        // ColorStateList uses the first row whose states match, so enabled items always get red
        // even when pressed (row 0 matches first); the pressed colour applies only to an item that
        // matches none of the first three rows.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_enabled),
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf(-android.R.attr.state_checked),
            intArrayOf(android.R.attr.state_pressed)
        )

        val colors = intArrayOf(
            getColorRes(R.color.red),
            getColorRes(R.color.red),
            getColorRes(R.color.red),
            getColorRes(R.color.colorPrimaryDark)
        )


        // Location is reported only when both fine and coarse permissions are granted. Updates
        // come at most every 1000 * 60 = 60,000 ms and 1000 m, via onLocationChanged. Any cached
        // fix is sent at once through sendLocation.
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // getting GPS status
        val isGPSEnabled = locationManager!!
            .isProviderEnabled(LocationManager.GPS_PROVIDER)

        // getting network status
        val isNetworkEnabled = locationManager!!
            .isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        var loc: Location? = null
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {

            // The network provider is tried first; its cached fix, if present, is posted
            // immediately.
            if (isNetworkEnabled) {

                locationManager!!.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    1000 * 60,
                    1000f, this
                )

                Log.d("Network", "Network Enabled")
                if (locationManager != null) {
                    loc = locationManager!!
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    if (loc != null) {
                        sendLocation(loc)
                    }
                }
            }

            // GPS is registered only when the network path produced no cached fix, so with network
            // enabled but no cached fix both providers end up sending updates.
            if (isGPSEnabled && loc == null) {

                locationManager!!.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    1000 * 60,
                    1000f, this
                )
                if (locationManager != null) {
                    loc = locationManager!!
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    if (loc != null) {
                        sendLocation(loc)
                    }
                }
            }
        }

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)
        navigationView.itemIconTintList = ColorStateList(
            states,
            colors
        )

        val headerLayout = navigationView.getHeaderView(0)

        // Account type 0 is treated as having no account: the header then only shows a toast
        // instead of opening the user's profile.
        headerLayout.setOnClickListener {
            if (config!!.type != 0) {
                switchToFragment(
                    ProfileFragment.newInstance(config!!.userId),
                    false
                )
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
            } else {
                Toast.makeText(this, R.string.have_to_create_account, Toast.LENGTH_SHORT).show()
            }
        }
        headerLayout.findViewById<TextView>(R.id.name).text = config!!.name


        imageView = headerLayout.findViewById(R.id.image_profile)
        // A null or empty image name shows the add-profile placeholder; otherwise Picasso loads
        // the URL built by getUrlImage. setImage later reloads into this same view.
        if (config!!.image != null && config!!.image != "")
            Picasso.get()
                .load(config!!.getUrlImage(config!!.image!!))
                .into(imageView)
        else
            imageView!!.setImageResource(R.drawable.ic_add_profile)

        // Runs the selection handler for the first menu item as if the user had tapped it, which
        // places the initial fragment, then marks that item checked.
        var item: MenuItem = navigationView.menu.getItem(0)
        onNavigationItemSelected(item)
        item = navigationView.menu.getItem(0)
        item.isChecked = true

        // Registers this device for push: the id is ANDROID_ID prefixed with "android-", sent with
        // the Firebase token and platform. If no token has been generated yet, Gson stores JSON
        // null for it. The response is only logged.
        val android_id = Settings.System.getString(super.getContentResolver(), Settings.Secure.ANDROID_ID)

        val token = JsonObject()
        token.addProperty("deviceid", "android-$android_id")
        token.addProperty("pushtoken", FirebaseInstanceId.getInstance().token)
        token.addProperty("platform", "android")

        config!!.post(this, config!!.PUSH_TOKEN, token.toString(), object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                Log.e("push_token", String(responseBody))
            }

            override fun onFailure(
                statusCode: Int,
                headers: Array<Header>?,
                responseBody: ByteArray?,
                error: Throwable
            ) {
                error.printStackTrace()
            }
        })

        // The dialog needs the "rating" flag unset and the "opened" counter at 0. Example: first
        // launch reads 0, shows the dialog and saves 1; later launches read 1 or more and skip it.
        var opened = config!!.inEditor!!.getInt("opened", 0)
        val rating = config!!.inEditor!!.getBoolean("rating", false)

        if (!rating && opened == 0) {

            Answers.getInstance().logCustom(CustomEvent("Rating").putCustomAttribute("user_id", config!!.userId))

            ratingDialog = Dialog(this)
            ratingDialog!!.setCancelable(false)
            ratingDialog!!.setCanceledOnTouchOutside(false)
            val inflater = LayoutInflater.from(applicationContext)
            val view = inflater.inflate(R.layout.rating_dialog, null)
            ratingDialog!!.setContentView(view)
            ratingDialog!!.window!!.setBackgroundDrawableResource(R.color.bubble_blue_light)
            ratingDialog!!.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )

            // A tap anywhere on the dialog opens the store page through a market: URI, only if
            // some activity can resolve it; the tap does not dismiss the dialog.
            view.setOnClickListener {
                val uri = Uri.parse("market://details?id=$packageName")
                val intentToStore = Intent(Intent.ACTION_VIEW, uri)
                if (packageManager.queryIntentActivities(intentToStore, 0).size > 0) {
                    startActivity(intentToStore)
                }
            }

            // Closes the non-cancelable dialog after 10,000 ms and clears blockBackPressed through
            // the backPressed setter. Any exception from dismiss, e.g. when the window is gone, is
            // only printed.
            view.postDelayed({
                backPressed = false
                try {
                    ratingDialog!!.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }, 10000)

            config!!.outEditor!!.putBoolean("rating", true)
            ratingDialog!!.show()
        }

        // Counter goes up on every launch and is saved with apply, so the rating check above sees
        // a non-zero value from the second launch on.
        opened++
        config!!.outEditor!!.putInt("opened", opened)
        config!!.outEditor!!.apply()
    }

    private fun requestNewInterstitial() {
        val adRequest = AdRequest.Builder()
            .build()

        mInterstitialAd!!.loadAd(adRequest)
    }

    /**
     * Order of checks: an open ad swallows the press, then an open drawer is closed, then the
     * fragment back stack is popped. The stack is popped only when it holds more than one entry.
     * Every fragment is added to the back stack, so popping the last entry would leave the
     * container empty; instead the activity finishes. Example: 2 entries pop to the previous
     * fragment, 1 entry finishes.
     */
    override fun onBackPressed() {
        if (blockBackPressed)
            return

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START)
        } else {
            val fragmentManager = this.supportFragmentManager
            if (fragmentManager != null && fragmentManager.backStackEntryCount > 1) {
                // Resets the toolbar title, click listener, menu and avatar to their defaults
                // before going back, in the same way as onNavigationItemSelected.
                toolbar!!.findViewById<TextView>(R.id.name).apply {
                    this.text = getString(R.string.app_name)
                    this.setOnClickListener(null)
                }
                toolbar!!.menu.clear()
                toolbar!!.findViewById<CircleImageView>(R.id.image_profile).visibility = View.GONE
                super.onBackPressed()
            } else {
                finish()
            }
        }
    }

    /**
     * Resets the toolbar to its default state and then handles the item. Search, buy filters and
     * friends need an account type above 0; without one the user gets a toast and, if an ad is
     * loaded, the interstitial.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        // Handle navigation view item clicks here.
        val id = item.itemId

        if (toolbar != null) {
            toolbar!!.findViewById<TextView>(R.id.name).apply {
                this.text = getString(R.string.app_name)
                this.setOnClickListener(null)
            }
            toolbar!!.menu.clear()
            toolbar!!.findViewById<CircleImageView>(R.id.image_profile).visibility =
                View.GONE
        }

        if (id == R.id.nav_search) {

            if (config!!.type > 0) {
                switchToFragment(SearchFriendsFragment.newInstance(), false)
            } else {
                Toast.makeText(this, R.string.have_to_create_account_social, Toast.LENGTH_LONG)
                    .show()

                if (mInterstitialAd!!.isLoaded) {
                    Answers.getInstance().logCustom(CustomEvent("Show Ads"))
                    mInterstitialAd!!.show()
                }
            }

        } else if (id == R.id.logout) {
            // After logout the stored token equals R.string.tnk with no saved preference token, so
            // the next onCreate routes straight to login.
            logout()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        } else if (id == R.id.invite_friend) {

            // setPackage restricts the share to a single messaging app's package; if it is not
            // installed, startActivity throws ActivityNotFoundException and a toast appears. The
            // invite event is logged in both cases.
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            sendIntent.setPackage("com.whatsapp")
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=us.mivavan.chat")

            try {
                startActivity(sendIntent)
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(this, "Whatsapp have not been installed.", Toast.LENGTH_SHORT).show()
            }

            Answers.getInstance().logInvite(InviteEvent().putCustomAttribute("user_id", config!!.userId))
        } else if (id == R.id.buy_filters) {

            if (config!!.type > 0) {
                switchToFragment(BuyFilterFragment.newInstance(), false)
            } else {
                if (mInterstitialAd!!.isLoaded) {
                    Answers.getInstance().logCustom(CustomEvent("Show Ads"))
                    mInterstitialAd!!.show()
                }
                Toast.makeText(this, R.string.have_to_create_account, Toast.LENGTH_SHORT).show()
            }
        } else if (id == R.id.nav_share) {
            // No target package here, so the system picks a handler for the plain-text share.
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.hey_im_using_rc))
            sendIntent.type = "text/plain"
            startActivity(sendIntent)
            Answers.getInstance().logShare(
                ShareEvent().putCustomAttribute(
                    "user_id",
                    config!!.userId
                )
            )
        } else if (id == R.id.my_friends) {

            if (config!!.type > 0) {
                switchToFragment(MyFriendsFragment.newInstance(), false)
            } else {
                Toast.makeText(this, R.string.have_to_create_account_social, Toast.LENGTH_LONG)
                    .show()
                if (mInterstitialAd!!.isLoaded) {
                    Answers.getInstance().logCustom(CustomEvent("Show Ads"))
                    mInterstitialAd!!.show()
                }
            }

        } else if (id == R.id.home) {
            switchToFragment(ChatListFragment.newInstance(), false)
        }

        // The drawer closes for every item; returning true lets the item show as selected.
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(Gravity.START)
        return true
    }

    /**
     * Clears the back stack first when asked, then replaces the container's fragment and pushes
     * the transaction under the fragment's class name. commitAllowingStateLoss avoids an exception
     * after onSaveInstanceState, at the cost of losing the change if state is restored.
     * executePendingTransactions runs the queued pops and this replace at once, so
     * findFragmentById sees the new fragment straight after the call. Nothing happens while the
     * activity is finishing.
     */
    override fun switchToFragment(fragment: Fragment, cleanBackStack: Boolean) {

        if (cleanBackStack) {
            cleanBackStack()
        }

        if (!this.isFinishing) {

            val fragmentTransaction = supportFragmentManager.beginTransaction()

            fragmentTransaction.replace(R.id.activity_fragment_container, fragment)
                .addToBackStack(fragment.javaClass.simpleName).commitAllowingStateLoss()

            supportFragmentManager.executePendingTransactions()

        }

    }

    /**
     * The loop count is read once and popBackStack only queues a pop, so N entries give N queued
     * pops. Example: 3 entries queue 3 pops, which switchToFragment's executePendingTransactions
     * then runs before its replace.
     */
    override fun cleanBackStack() {
        val fm = supportFragmentManager
        for (i in 0 until fm.backStackEntryCount) {
            fm.popBackStack()
        }
    }

    /**
     * The two-argument getColor exists from API 23; older versions use the one-argument form with
     * no theme.
     */
    override fun getColorRes(colorId: Int): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resources.getColor(colorId, null)
        } else {
            resources.getColor(colorId)
        }
    }

    /**
     * If setup has not finished, startSetUp replaces mHelper with a new helper whose setup is
     * still asynchronous, so the returned helper may not be ready yet. Throws if mHelper is null,
     * which it is after onDestroy.
     */
    override val iabHelper: IabHelper get() {
        if (!mHelper!!.isSetupDone) {
            startSetUp()
        }
        return mHelper as IabHelper
    }

    /**
     * Builds a new helper in place of the current one. Unlike the setup in onCreate, this one
     * queries the inventory even when setup failed. An IllegalStateException from that query is
     * caught and printed.
     */
    private fun startSetUp() {
        //base 64
        mHelper =
            IabHelper(
                this,
                "YOUR_BASE64_ENCODED_PUBLIC_KEY"
            )
        mHelper!!.startSetup(object : IabHelper.OnIabSetupFinishedListener {
            override fun onIabSetupFinished(result: IabResult) {
                if (!result.isSuccess) {
                    Log.d("in_app", "In-app Billing setup failed: $result")
                } else {
                    Log.d("in_app", "In-app Billing is set up OK")
                }
                val skuList = ArrayList<String>()
                skuList.add(completeFilter)
                skuList.add(ageFilter)
                skuList.add(activityFilter)
                skuList.add(countryFilter)
                skuList.add(genderFilter)
                skuList.add(distanceFilter)
                skuList.add(adsBuy)
                try {
                    mHelper!!.queryInventoryAsync(
                        true, skuList, null, mGotInventoryListener
                    )
                } catch (e: IabHelper.IabAsyncInProgressException) {
                    e.printStackTrace()
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }

            }
        })
    }

    /**
     * Indeterminate, non-cancelable progress dialog with the given string resource as message;
     * shown at once and stored in `dialog` so other code can dismiss it.
     */
    override fun setDialog(res: Int) {
        dialog = ProgressDialog(this)
        dialog!!.isIndeterminate = true
        dialog!!.setCancelable(false)
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.setMessage(getString(res))
        dialog!!.show()
    }

    /**
     * Exposes blockBackPressed through the interface; setting null throws because of the non-null
     * assertion.
     */
    override var backPressed: Boolean?
        get() = blockBackPressed
        set(enable) {
            blockBackPressed = enable!!
        }

    /**
     * Wrapping the base context is what routes inflation through the ViewPump interceptors set up
     * in onCreate.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    public override fun onDestroy() {

        // A guest (type 0) session does not keep its token in preferences after the activity ends.
        if (config!!.type == 0) {
            Log.e("destroyed ", " token")
            config!!.outEditor!!.remove("token").apply()
        }
        super.onDestroy()
        // Location updates, asked for once in onCreate, go on until the activity is destroyed
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            locationManager!!.removeUpdates(this)
        }

        // disposeWhenFinished lets running billing operations complete before release. Nulling
        // mHelper is what the inventory and consume listeners test to stop early, and what makes
        // onActivityResult return at once.
        if (mHelper != null) {
            if (mHelper!!.isSetupDone) {
                mHelper!!.disposeWhenFinished()
                mHelper = null
            }
        }
        mHelper = null

    }

    /**
     * Removes the stored credentials and account type, then resets the live token to the
     * R.string.tnk value that onCreate treats as logged out.
     */
    private fun logout() {
        val outEditor = config!!.outEditor!!
        outEditor.remove("token")
        outEditor.remove("email")
        outEditor.remove("id")
        outEditor.remove("pass")
        outEditor.remove("type")
        outEditor.apply()

        config!!.setToken(
            RandomChat.appContext!!.resources.getString(R.string.tnk),
            false
        )
    }

    /**
     * For guests the token is removed with commit, synchronously, on every pause, even though
     * onCreate had stored it; a later onCreate finds no saved token.
     */
    override fun onPause() {
        if (config!!.type == 0) {
            Log.e("paused ", " token")
            config!!.outEditor!!.remove("token").commit()
        }
        super.onPause()
    }

    /**
     * Posts latitude and longitude as JSON to the POSITION endpoint; the reply is only logged and
     * failures are only printed, with no retry.
     */
    private fun sendLocation(location: Location) {

        val data = JsonObject()
        data.addProperty("latitude", location.latitude)
        data.addProperty("longitude", location.longitude)

        config!!.post(this, config!!.POSITION, data.toString(), object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                Log.e("position", String(responseBody))
                Log.e("position", String(responseBody))
            }

            override fun onFailure(
                statusCode: Int,
                headers: Array<Header>?,
                responseBody: ByteArray?,
                error: Throwable
            ) {
                error.printStackTrace()
            }
        })

    }

    /**
     * The platform callback may pass null; only a real fix is forwarded to the server.
     */
    override fun onLocationChanged(location: Location?) {
        if (location != null)
            sendLocation(location)

    }

    /**
     * Provider on/off and status changes are ignored; the empty bodies only satisfy
     * LocationListener.
     */
    override fun onProviderDisabled(provider: String) {

    }

    override fun onProviderEnabled(provider: String) {

    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

    }

    /**
     * The billing helper gets the result first, since purchases use request code 10001. Results it
     * does not claim go to super and then directly to the fragment in the container. That fragment
     * gets them even for requests the activity itself started. Once mHelper is null, results are
     * not passed on at all.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "onActivityResult($requestCode,$resultCode,$data")
        if (mHelper == null) return

        // Pass on the activity result to the helper for handling
        if (!mHelper!!.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data)
            val toFragment = supportFragmentManager.findFragmentById(R.id.activity_fragment_container)
            if (toFragment != null) {
                toFragment.onActivityResult(requestCode, resultCode, data)
            }
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.")
        }
    }

    /**
     * Reloads the drawer header avatar from the given URL, replacing the image loaded in onCreate.
     */
    override fun setImage(url: String) {
        Picasso.get().load(url).into(imageView)
    }

    /**
     * Returns true without inflating anything, so the options menu stays empty; toolbar menu items
     * are cleared elsewhere.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * Required by IabBroadcastListener; a billing broadcast triggers no refresh here.
     */
    override fun receivedBroadcast() {

    }

    @Throws(IabHelper.IabAsyncInProgressException::class)
    override fun bought(item: Int) {
        when (item) {
            R.id.complete_price ->
                mHelper!!.launchPurchaseFlow(
                    this@MainActivity,
                    completeFilter, 10001, mPurchaseFinishedListener, ""
                )

            R.id.active_price ->
                mHelper!!.launchPurchaseFlow(
                    this@MainActivity,
                    activityFilter, 10001, mPurchaseFinishedListener, ""
                )
            R.id.age_price ->
                mHelper!!.launchPurchaseFlow(
                    this@MainActivity,
                    ageFilter, 10001, mPurchaseFinishedListener, ""
                )
            R.id.distance_price ->
                mHelper!!.launchPurchaseFlow(
                    this@MainActivity,
                    distanceFilter, 10001, mPurchaseFinishedListener, ""
                )
            R.id.gender_price ->
                mHelper!!.launchPurchaseFlow(
                    this@MainActivity,
                    genderFilter, 10001, mPurchaseFinishedListener, ""
                )
            R.id.country_price ->
                mHelper!!.launchPurchaseFlow(
                    this@MainActivity,
                    countryFilter, 10001, mPurchaseFinishedListener, ""
                )
            R.id.ads_price ->
                mHelper!!.launchPurchaseFlow(
                    this@MainActivity,
                    adsBuy, 10001, mPurchaseFinishedListener, ""
                )
        }
    }

    /**
     * Tells the server which item was bought; only on success are the analytics event logged and
     * the button disabled. The purchase was already consumed at this point, so a failed post is
     * only printed.
     */
    private fun boughtFilterSendStatus(status: Int) {
        val body = JsonObject()
        body.addProperty("type", status)

        config!!.post(this, config!!.BOUGHTSEND, body.toString(), object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                Log.e("bought_send", String(responseBody))
                // Status numbers mirror the SKU mapping in mConsumeFinishedListener; status 1
                // (complete) also disables every single-filter button through the cascade in
                // boughted.
                when (status) {
                    1 -> {
                        Answers.getInstance().logCustom(CustomEvent("Complete filter"))
                        boughted(findViewById(R.id.complete_price))
                    }
                    2 -> {
                        Answers.getInstance().logCustom(CustomEvent("Age filter"))
                        boughted(findViewById(R.id.age_price))
                    }
                    3 -> {
                        Answers.getInstance().logCustom(CustomEvent("Country filter"))
                        boughted(findViewById(R.id.country_price))
                    }
                    4 -> {
                        Answers.getInstance().logCustom(CustomEvent("Gender filter"))
                        boughted(findViewById(R.id.gender_price))
                    }
                    5 -> {
                        Answers.getInstance().logCustom(CustomEvent("Distance filter"))
                        boughted(findViewById(R.id.distance_price))
                    }
                    6 -> {
                        Answers.getInstance().logCustom(CustomEvent("Active filter"))
                        boughted(findViewById(R.id.active_price))
                    }
                    7 -> {
                        // REMOVE ADS
                        Answers.getInstance().logCustom(CustomEvent("Ads remove"))
                        boughted(findViewById(R.id.ads_price))
                    }
                }
            }

            override fun onFailure(
                statusCode: Int,
                headers: Array<Header>?,
                responseBody: ByteArray?,
                error: Throwable
            ) {
                error.printStackTrace()
            }
        })
    }

    // the buttons only exist while the filter shop is shown, so a missing one is skipped
    private fun boughted(b: Button?) {
        // Marks a button as bought: new text, grey colour, bought background and disabled.
        if (b != null) {
            b.text = resources.getString(R.string.bought)
            b.setTextColor(getColorRes(R.color.gray))
            b.setBackgroundResource(R.drawable.bought)
            b.isEnabled = false
            // The complete filter covers the others, so its button also marks the age, country,
            // gender, distance and activity buttons; ads is not included.
            if (b.id == R.id.complete_price) {
                boughted(findViewById(R.id.age_price))
                boughted(findViewById(R.id.country_price))
                boughted(findViewById(R.id.gender_price))
                boughted(findViewById(R.id.distance_price))
                boughted(findViewById(R.id.active_price))
            }
        }
    }

    /**
     * Shows an interstitial only after a successful inventory query has returned SKU details for
     * the ads SKU, and only if an ad is loaded. Before billing setup finishes, inventory is null
     * and nothing is shown.
     */
    override fun launch() {
        if (inventory != null) {
            if (inventory!!.getSkuDetails(adsBuy) != null) {
                if (mInterstitialAd!!.isLoaded) {
                    Answers.getInstance().logCustom(CustomEvent("Show Ads"))
                    mInterstitialAd!!.show()
                }
            }
        }
    }

    private class Response {
        internal var success: Boolean = false
    }

    companion object {

        /**
         * Tag for the billing log lines in this activity.
         */
        private const val TAG = "MainActivity"
    }
}

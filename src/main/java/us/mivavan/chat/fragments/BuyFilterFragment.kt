/*
 * Shows a store screen for search filters and ad removal, pricing each product from in-app billing
 * and disabling the ones the user already owns. When the view is created it binds seven price
 * buttons, starts an asynchronous billing query for the seven product IDs, and requests the user's
 * owned filters from the server. The billing result fills button prices through
 * mGotInventoryListener, while the server result marks owned products and attaches click
 * listeners. Clicks are passed to the hosting activity through Buy, keyed by the button's view id.
 */
package us.mivavan.chat.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.loopj.android.http.AsyncHttpResponseHandler

import cz.msebera.android.httpclient.Header

import kotlin.text.Charsets

import us.mivavan.chat.R
import us.mivavan.chat.activity.MainActivity
import us.mivavan.chat.classes.Filters
import us.mivavan.chat.common.BaseFragment
import us.mivavan.chat.interfaces.Buy
import us.mivavan.chat.util.IabHelper
import us.mivavan.chat.util.IabResult

class BuyFilterFragment : BaseFragment(), View.OnClickListener {

    private var complete: Button? = null
    private var activity: Button? = null
    private var distance: Button? = null
    private var age: Button? = null
    private var gender: Button? = null
    private var country: Button? = null
    private var ads: Button? = null

    /**
     * Billing product IDs, listed together in the inventory query and looked up one by one when
     * prices arrive.
     */
    private val completeFilter = "us.mivavan.chat.complete"
    private val ageFilter = "us.mivavan.chat.age"
    private val activityFilter = "us.mivavan.chat.activity"
    private val countryFilter = "us.mivavan.chat.country"
    private val genderFilter = "us.mivavan.chat.gender"
    private val distanceFilter = "us.mivavan.chat.distance"
    private val adsBuy = "us.mivavan.chat.ads"

    /**
     * Set to this fragment in onCreateView so the server callback can attach it to every button.
     */
    private var clickListener: View.OnClickListener? = null

    private var buy: Buy? = null

    /**
     * Stays null until the owned-filters response arrives and is parsed.
     */
    private var filters: Filters? = null

    override fun getFragmentTag(): String {
        return "BuyFilterFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_buy_filter, container, false)

        complete = view.findViewById(R.id.complete_price)
        activity = view.findViewById(R.id.active_price)
        distance = view.findViewById(R.id.distance_price)
        age = view.findViewById(R.id.age_price)
        gender = view.findViewById(R.id.gender_price)
        country = view.findViewById(R.id.country_price)
        ads = view.findViewById(R.id.ads_price)

        clickListener = this

        mBridge!!.iabHelper

        // The assignment compiles only because MainActivity implements Buy; any other host
        // activity throws ClassCastException here.
        buy = getActivity() as MainActivity

        val skus = ArrayList<String>()
        skus.add(completeFilter)
        skus.add(ageFilter)
        skus.add(activityFilter)
        skus.add(countryFilter)
        skus.add(genderFilter)
        skus.add(distanceFilter)
        skus.add(adsBuy)

        try {
            // Asks for product details for the listed products and no subscriptions. Results
            // arrive later in mGotInventoryListener. If another billing operation is already
            // running, the exception is only logged and the buttons keep their layout text.
            mBridge!!.iabHelper.queryInventoryAsync(true, skus, null, mGotInventoryListener)
        } catch (e: IabHelper.IabAsyncInProgressException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            IabResult(6, "Helper is not setup.").isFailure()
        }

        // Owned filters come back as JSON and are mapped onto Filters. Only a successful response
        // attaches click listeners, so after a failure no button reacts to taps.
        config!!.get(config!!.MYFILTERS, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                Log.e("my_filters", String(responseBody, Charsets.UTF_8))

                val gson = Gson()
                val parser = JsonParser()
                val obj = parser.parse(String(responseBody, Charsets.UTF_8))
                filters = gson.fromJson<Filters>(obj, Filters::class.java)

                // mark the filters the user already owns as bought
                if (filters!!.filter_age != 0) {
                    bought(age)
                }
                if (filters!!.filter_country != 0) {
                    bought(country)
                }
                if (filters!!.filter_distance != 0) {
                    bought(distance)
                }
                if (filters!!.filter_gender != 0) {
                    bought(gender)
                }
                if (filters!!.filter_recently_active != 0) {
                    bought(activity)
                }
                // Calling bought(complete) also marks the five single filters again, which is
                // harmless because they are already marked.
                if (filters!!.filter_recently_active == 1 &&
                        filters!!.filter_age == 1 &&
                        filters!!.filter_country == 1 &&
                        filters!!.filter_gender == 1 &&
                        filters!!.filter_distance == 1) {
                    bought(complete)
                }

                // Owned buttons also get the listener, but they were disabled in bought, so they
                // deliver no clicks.
                complete!!.setOnClickListener(clickListener)
                distance!!.setOnClickListener(clickListener)
                activity!!.setOnClickListener(clickListener)
                age!!.setOnClickListener(clickListener)
                gender!!.setOnClickListener(clickListener)
                country!!.setOnClickListener(clickListener)
                ads!!.setOnClickListener(clickListener)
            }
            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                error.printStackTrace()
            }
        })

        return view
    }

    /**
     * Forwards the clicked button's view id unchanged; the activity maps it to a purchase. Ids not
     * listed here do nothing.
     */
    override fun onClick(view: View) {
        try {
            when (view.id) {
                R.id.complete_price -> buy!!.bought(R.id.complete_price)
                R.id.active_price -> buy!!.bought(R.id.active_price)
                R.id.age_price -> buy!!.bought(R.id.age_price)
                R.id.distance_price -> buy!!.bought(R.id.distance_price)
                R.id.gender_price -> buy!!.bought(R.id.gender_price)
                R.id.country_price -> buy!!.bought(R.id.country_price)
                R.id.ads_price -> buy!!.bought(R.id.ads_price)
            }
        } catch (e: IabHelper.IabAsyncInProgressException) {
            e.printStackTrace()
        }

    }

    /**
     * Shows a button as owned and disables it. A null button or a detached fragment is skipped,
     * since reading resources needs an attached fragment.
     */
    private fun bought(b: Button?) {
        if (b != null) {
            if (getActivity() != null) {
                b.text = resources.getString(R.string.bought)
                b.setTextColor(mBridge!!.getColorRes(R.color.gray))
                b.setBackgroundResource(R.drawable.bought)
                b.isEnabled = false

                // the complete package includes every single filter
                if (b.id == R.id.complete_price) {
                    bought(age)
                    bought(country)
                    bought(distance)
                    bought(gender)
                    bought(activity)
                }
            }
        }
    }

    /**
     * Runs when the billing query finishes. A failed query leaves every button as it is.
     */
    var mGotInventoryListener : IabHelper.QueryInventoryFinishedListener = IabHelper.QueryInventoryFinishedListener { result, inventory ->
        if (!result.isFailure()) {
            Log.e("setted", "HERE")

            // A product whose details are missing keeps its current text. This callback and the
            // server callback can finish in either order, and whichever runs last sets the
            // button's text.
            if (inventory.getSkuDetails(completeFilter) != null) {
                val item = inventory.getSkuDetails(completeFilter)
                complete!!.text = item!!.price
            }
            if (inventory.getSkuDetails(ageFilter) != null) {
                val item = inventory.getSkuDetails(ageFilter)
                age!!.text = item!!.price
            }
            if (inventory.getSkuDetails(countryFilter) != null) {
                val item = inventory.getSkuDetails(countryFilter)
                country!!.text = item!!.price
            }
            if (inventory.getSkuDetails(distanceFilter) != null) {
                val item = inventory.getSkuDetails(distanceFilter)
                distance!!.text = item!!.price
            }
            if (inventory.getSkuDetails(genderFilter) != null) {
                val item = inventory.getSkuDetails(genderFilter)
                gender!!.text = item!!.price
            }
            if (inventory.getSkuDetails(activityFilter) != null) {
                val item = inventory.getSkuDetails(activityFilter)
                activity!!.text = item!!.price
            }
            // Unlike the filters, a missing ad-removal product is treated as owned and its button
            // is disabled.
            if (inventory.getSkuDetails(adsBuy) != null) {
                val item = inventory.getSkuDetails(adsBuy)
                ads!!.text = item!!.price
            } else {
                bought(ads)
            }
        }
    }

    companion object {
        /**
         * The arguments bundle is empty; it is attached so that getArguments() returns a non-null
         * bundle.
         */
        fun newInstance(): BuyFilterFragment {
            val fragment = BuyFilterFragment()
            val args = Bundle()

            fragment.setArguments(args)
            return fragment
        }
    }
}

/*
 * Handles the server's reply for a ChatListFragment's conversations request. On success it parses
 * the body into InfoConversations, stores the result on the fragment, binds a ConversationsAdapter
 * to the list and dismisses the bridge's dialog. It then wires the filter controls to listeners
 * that each receive this handler. On failure it dismisses the dialog, opens Splash and finishes
 * the current activity. Both paths read and write the fragment's fields directly, so its views,
 * config and bridge must be set before the request completes, or the `!!` calls throw.
 */
package us.mivavan.chat.fragments

import android.content.Intent
import android.util.Log
import android.view.View

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.loopj.android.http.AsyncHttpResponseHandler

import cz.msebera.android.httpclient.Header

import us.mivavan.chat.R
import us.mivavan.chat.Splash
import us.mivavan.chat.adapter.ConversationsAdapter
import us.mivavan.chat.classes.InfoConversations

class ConversationsResponseHandler(val fragment: ChatListFragment) :
    AsyncHttpResponseHandler() {
    override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
        Log.e("conversation", String(responseBody))
        val gson = Gson()
        val parser = JsonParser()
        // The parsed data is stored before the activity check, so it is kept even when nothing is
        // drawn.
        fragment.infoConversations = gson.fromJson(
            parser.parse(String(responseBody)),
            InfoConversations::class.java
        )
        // Nothing is shown once the user has left the screen.
        if (fragment.activity == null) return
        fragment.adapter = ConversationsAdapter(
            fragment.activity!!, fragment.infoConversations!!.conversations!!
        )
        fragment.conversations!!.adapter = fragment.adapter
        if (fragment.mBridge!!.dialog != null && fragment.mBridge!!.dialog!!
                .isShowing && fragment.activity != null
        ) {
            fragment.mBridge!!.dialog!!.dismiss()
        }
        // The load-more listener gets this handler and the fragment's layout manager. Each success
        // adds another scroll listener to the same list.
        fragment.conversations!!.addOnScrollListener(
            ChatListLoadMoreListener(
                this,
                fragment.layoutManager!!
            )
        )
        // A filter flag of 0 greys out its control, and other values leave the control as it is.
        // Country differs: a nonzero FILTER_COUNTRY also requests the country setting through
        // config.
        if (fragment.infoConversations!!.info!!.FILTER_GENDER == 0) {
            fragment.genderFilters!!.setBackgroundResource(R.color.gray)
        }
        if (fragment.infoConversations!!.info!!.FILTER_AGE == 0) {
            fragment.ageFilters!!.setBackgroundResource(R.color.gray)
        }
        if (fragment.infoConversations!!.info!!.FILTER_COUNTRY == 0) {
            fragment.countryFilters!!.setBackgroundResource(R.color.gray)
        } else {
            fragment.config!!.get(fragment.config!!.COUNTRY, CountryResponseHandler(this))
        }
        if (fragment.infoConversations!!.info!!.FILTER_DISTANCE == 0) {
            fragment.distanceFilters!!.setBackgroundResource(R.color.gray)
        }
        if (fragment.infoConversations!!.info!!.FILTER_RECENTLY_ACTIVE == 0) {
            fragment.active!!.setBackgroundResource(R.color.gray)
        }
        fragment.country!!.setOnTouchListener(FilterCountryTouchListener(this))
        fragment.gender!!.setOnTouchListener(FilterGenderTouchListener(this))
        fragment.active!!.setOnClickListener(RecentlyActiveClickListener(this))
        fragment.rangeSeekBarAge!!
            .setOnRangeSeekBarChangeListener(AgeRangeChangeListener(this))
        fragment.rangeSeekBarDistance!!
            .setOnRangeSeekBarChangeListener(DistanceRangeChangeListener(this))
        fragment.newChat = fragment.v!!.findViewById(R.id.new_chat)
        fragment.newChat!!.setOnClickListener(LaunchAdsClickListener(this))
    }

    override fun onFailure(
        statusCode: Int,
        headers: Array<Header>?,
        responseBody: ByteArray?,
        error: Throwable
    ) {
        error.printStackTrace()
        Log.v("failure", "" + statusCode)
        // Navigation happens only while the fragment is still attached; otherwise the failure is
        // only logged.
        if (fragment.activity != null) {
            if (fragment.mBridge!!.dialog != null && fragment.mBridge!!.dialog!!
                    .isShowing
            ) {
                fragment.mBridge!!.dialog!!.dismiss()
            }
            fragment.startActivity(Intent(fragment.activity, Splash::class.java))
            fragment.activity!!.finish()
        }
    }
}

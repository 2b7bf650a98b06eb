/*
 * Shows the user's conversations and prepares a dialog for starting a chat with a stranger.
 * onCreateView inflates the list, then separately inflates the filter layout into a Dialog that it
 * builds but does not show. It then requests the first page of conversations with a wait dialog
 * open, and hands the answer to ConversationsResponseHandler with this fragment. The dialog's
 * start_chat button posts the chosen filters to CHAT, and on success this screen is switched to
 * ChatFragment for the returned conversation.
 */
package us.mivavan.chat.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.loopj.android.http.AsyncHttpResponseHandler

import cz.msebera.android.httpclient.Header

import us.mivavan.chat.R
import us.mivavan.chat.adapter.ConversationsAdapter
import us.mivavan.chat.adapter.CountryAdapter
import us.mivavan.chat.classes.Country
import us.mivavan.chat.classes.InfoConversations
import us.mivavan.chat.classes.NewChat
import us.mivavan.chat.common.BaseFragment
import us.mivavan.chat.configuration.RandomChat
import us.mivavan.chat.elements.RangeSeekBar
import us.mivavan.chat.interfaces.LaunchAds

/**
 * Home: the user's conversations, and the new-chat dialog with its filters. The response handler
 * and the listeners beside it do the work once the first page arrives.
 */
class ChatListFragment : BaseFragment() {

    var infoConversations: InfoConversations? = null
    var adapter: ConversationsAdapter? = null
    var conversations: RecyclerView? = null
    var layoutManager: LinearLayoutManager? = null
    /**
     * offset and length form the paging window in the request path
     * INFO_CONVERSATIONS/offset/length; the first request is always INFO_CONVERSATIONS/0/20.
     */
    var offset = 0
    val length = 20
    var v: View? = null

    var genderFilters: LinearLayout? = null
    var ageFilters: LinearLayout? = null
    var countryFilters: LinearLayout? = null
    var distanceFilters: LinearLayout? = null
    var active: CheckedTextView? = null
    var gender: Spinner? = null
    var country: Spinner? = null
    var rangeSeekBarAge: RangeSeekBar<Int>? = null
    var rangeSeekBarDistance: RangeSeekBar<Int>? = null
    var newChat: RelativeLayout? = null

    var countryArrayList: ArrayList<Country>? = null
    var countryAdapter: CountryAdapter? = null
    var code: String? = null

    /**
     * The host activity must implement LaunchAds: the cast in onCreateView throws a
     * ClassCastException otherwise.
     */
    var launchAds: LaunchAds? = null
    var dialog: Dialog? = null

    override fun getFragmentTag(): String {
        return "ChatListFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.fragment_chat_list, container, false)
        conversations = v!!.findViewById(R.id.conversations)
        layoutManager = LinearLayoutManager(activity)
        conversations!!.layoutManager = layoutManager
        launchAds = activity as LaunchAds
        code = RandomChat.code

        // The filter layout takes its layout parameters from container but is not attached to it
        // (false), because it goes into the dialog, not into this fragment's view.
        val filters = inflater.inflate(R.layout.new_chat_dialog, container, false)
        genderFilters = filters.findViewById(R.id.gender_filters)
        ageFilters = filters.findViewById(R.id.age_filters)
        countryFilters = filters.findViewById(R.id.country_filters)
        distanceFilters = filters.findViewById(R.id.distance_filters)
        active = filters.findViewById(R.id.active)
        gender = filters.findViewById(R.id.gender)
        country = filters.findViewById(R.id.country)
        rangeSeekBarAge = filters.findViewById(R.id.age)
        rangeSeekBarDistance = filters.findViewById(R.id.distance)
        filters.findViewById<View>(R.id.start_chat).setOnClickListener { startChat() }
        // There is one Dialog per view, built here and not shown here; onDestroyView dismisses it
        // together with the view.
        dialog = Dialog(activity!!)
        dialog!!.setContentView(filters)

        // offset is reset so that a re-created view starts again from the first page instead of
        // where an earlier view stopped.
        offset = 0
        mBridge!!.setDialog(R.string.wait_a_moment)
        config!!.get(config!!.INFO_CONVERSATIONS + "/" + offset + "/" + length, ConversationsResponseHandler(this))
        return v
    }

    /**
     * The dialog is dismissed before the view goes; dialog is set because onCreateView always
     * builds it first.
     */
    override fun onDestroyView() {
        dialog!!.dismiss()
        super.onDestroyView()
    }

    /**
     * Asks the server for a stranger who matches the chosen filters and opens the conversation.
     */
    private fun startChat() {
        // For example: ages 18 to 30, no country, the distance bar at 50 and active ticked give
        // {"gender":<selected
        // item>,"age_min":18,"age_max":30,"country":"","distance":50,"active":true}.
        val filters = JsonObject()
        filters.addProperty("gender", gender!!.selectedItem as String)
        filters.addProperty("age_min", rangeSeekBarAge!!.selectedMinValue)
        filters.addProperty("age_max", rangeSeekBarAge!!.selectedMaxValue)
        // With nothing selected, an empty string is sent instead of null, so the country key is
        // always present.
        filters.addProperty("country", (country!!.selectedItem as Country?)?.code ?: "")
        // Only the upper end of the distance bar is sent; its lower end is not used.
        filters.addProperty("distance", rangeSeekBarDistance!!.selectedMaxValue)
        filters.addProperty("active", active!!.isChecked)
        mBridge!!.setDialog(R.string.wait_a_moment)
        config!!.post(activity!!, config!!.CHAT, filters.toString(), object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                mBridge!!.dialog?.dismiss()
                val chat = Gson().fromJson(JsonParser().parse(String(responseBody)), NewChat::class.java)
                // The filter dialog is closed first, so it does not stay over ChatFragment.
                dialog!!.dismiss()
                // Opens the conversation the server matched, identified by conversation_id from
                // the NewChat response.
                mBridge!!.switchToFragment(ChatFragment.newInstance(chat.conversation_id), false)
            }

            // Every failure is reported as no one found. The activity check skips the toast once
            // the fragment has been detached.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                mBridge!!.dialog?.dismiss()
                if (activity != null) {
                    Toast.makeText(activity, R.string.no_one_found, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    companion object {
        fun newInstance(): ChatListFragment {
            return ChatListFragment()
        }
    }
}

/*
 * Shows three lists: friends, friend requests waiting for an answer, and blocked users.
 * onCreateView sets up the three RecyclerViews and fires two GET requests at once, FRIEND and
 * BLOCKED_LIST. Their handlers fill the lists in whatever order the answers come. The friends
 * adapter and the requests adapter are built on the same friends list, and an observer on the
 * requests adapter redraws the friends list whenever the requests adapter reports a full change.
 */
package us.mivavan.chat.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.loopj.android.http.AsyncHttpResponseHandler

import cz.msebera.android.httpclient.Header

import us.mivavan.chat.R
import us.mivavan.chat.adapter.BlockedAdapter
import us.mivavan.chat.adapter.FriendsAdapter
import us.mivavan.chat.adapter.FriendsRequestAdapter
import us.mivavan.chat.classes.Blocked
import us.mivavan.chat.classes.Friends
import us.mivavan.chat.common.BaseFragment

/**
 * The user's friends, the requests waiting for an answer and the users the user blocked.
 */
class MyFriendsFragment : BaseFragment() {

    private var friends: RecyclerView? = null
    private var requests: RecyclerView? = null
    private var blocked: RecyclerView? = null

    override fun getFragmentTag(): String {
        return "MyFriendsFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_my_friends, container, false)
        friends = view.findViewById(R.id.friends)
        requests = view.findViewById(R.id.requests)
        blocked = view.findViewById(R.id.blocked)
        // Each RecyclerView needs its own layout manager, because one instance cannot be attached
        // to two lists.
        friends!!.layoutManager = LinearLayoutManager(activity)
        requests!!.layoutManager = LinearLayoutManager(activity)
        blocked!!.layoutManager = LinearLayoutManager(activity)

        // The wait dialog covers only the FRIEND request: both of that request's handlers close
        // it, and the BLOCKED_LIST handlers never touch it.
        mBridge!!.setDialog(R.string.wait_a_moment)
        config!!.get(config!!.FRIEND, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                Log.e("friends", String(responseBody))
                mBridge!!.dialog?.dismiss()
                // The answer is one JSON object; friends and to_accept must both be present, since
                // each !! below throws on null.
                val result = Gson().fromJson(JsonParser().parse(String(responseBody)), Friends::class.java)
                val friendsAdapter = FriendsAdapter(activity!!, result.friends!!)
                // The requests adapter is given the very same friends list object that the friends
                // adapter shows.
                val requestsAdapter = FriendsRequestAdapter(activity!!, result.to_accept!!, result.friends!!)
                // An accepted request joins the friends list, so that list is shown again too
                requestsAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                    // Only a full onChanged is relayed; item-level notifications (insert, remove,
                    // range change) from the requests adapter do not reach the friends list.
                    override fun onChanged() {
                        friendsAdapter.notifyDataSetChanged()
                    }
                })
                friends!!.adapter = friendsAdapter
                requests!!.adapter = requestsAdapter
            }

            // On failure only the dialog is closed, and all three lists stay empty.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                error.printStackTrace()
                mBridge!!.dialog?.dismiss()
            }
        })
        config!!.get(config!!.BLOCKED_LIST, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                Log.e("blocked", String(responseBody))
                // The blocked answer is a bare JSON array, so it is read through a TypeToken into
                // ArrayList<Blocked> rather than as one object like the friends answer.
                val list: ArrayList<Blocked> = Gson().fromJson(String(responseBody),
                        object : TypeToken<ArrayList<Blocked>>() {}.type)
                blocked!!.adapter = BlockedAdapter(activity!!, list)
            }

            // A failure here leaves the blocked list empty and has no dialog to close.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                error.printStackTrace()
            }
        })
        return view
    }

    companion object {
        fun newInstance(): MyFriendsFragment {
            return MyFriendsFragment()
        }
    }
}

/*
 * Searches people by text: the search button posts the trimmed query field as {"text": ...} to
 * SEARCH, and the parsed Search result fills the list. The first answer creates the adapter and
 * attaches it; later answers go to updateList on that same adapter.
 */
package us.mivavan.chat.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.loopj.android.http.AsyncHttpResponseHandler

import cz.msebera.android.httpclient.Header

import us.mivavan.chat.R
import us.mivavan.chat.adapter.SearchAdapter
import us.mivavan.chat.classes.Search
import us.mivavan.chat.common.BaseFragment

/**
 * Finds people by name or nickname.
 */
class SearchFriendsFragment : BaseFragment() {

    private var query: EditText? = null
    private var results: RecyclerView? = null
    /**
     * Null until the first successful search answers; later searches reuse it.
     */
    private var adapter: SearchAdapter? = null

    override fun getFragmentTag(): String {
        return "SearchFriendsFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_search_friends, container, false)
        query = view.findViewById(R.id.query)
        results = view.findViewById(R.id.results)
        results!!.layoutManager = LinearLayoutManager(activity)
        view.findViewById<View>(R.id.search).setOnClickListener { search() }
        return view
    }

    private fun search() {
        val body = JsonObject()
        // Leading and trailing spaces are trimmed; an empty field still sends a request with an
        // empty text.
        body.addProperty("text", query!!.text.toString().trim())
        config!!.post(activity!!, config!!.SEARCH, body.toString(), object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                Log.e("search", String(responseBody))
                val search = Gson().fromJson(JsonParser().parse(String(responseBody)), Search::class.java)
                if (adapter == null) {
                    adapter = SearchAdapter(activity, search)
                    results!!.adapter = adapter
                } else {
                    adapter!!.updateList(search)
                }
            }

            // A failure only prints the stack trace; the results of the last search stay on
            // screen.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                error.printStackTrace()
            }
        })
    }

    companion object {
        fun newInstance(): SearchFriendsFragment {
            return SearchFriendsFragment()
        }
    }
}

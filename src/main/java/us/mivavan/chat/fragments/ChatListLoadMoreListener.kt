package us.mivavan.chat.fragments

import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.loopj.android.http.AsyncHttpResponseHandler
import cz.msebera.android.httpclient.Header
import us.mivavan.chat.classes.InfoConversations
import us.mivavan.chat.elements.EndlessRecyclerViewScrollListener

class ChatListLoadMoreListener(
    private val outer: ConversationsResponseHandler,
    manager: LinearLayoutManager
) : EndlessRecyclerViewScrollListener(manager) {

    override fun onLoadMore(page: Int, totalItemsCount: Int) {

        // Request the next page only while the server reports more conversations
        if (outer.fragment.infoConversations!!.total > outer.fragment.offset + outer.fragment.length) {

            // The offset moves before the request returns and moves back if it fails, so the next
            // scroll asks for that page again. With total 45 and length 20, pages start at 20, then
            // 40, then stop because 45 > 60 is false.
            outer.fragment.offset += outer.fragment.length
            outer.fragment.config!!.get(outer.fragment.config!!.INFO_CONVERSATIONS + "/" + outer.fragment.offset + "/" + outer.fragment.length,
                object : AsyncHttpResponseHandler() {
                    override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                        Log.e("conversation_2", String(responseBody))
                        val conversations =
                            Gson().fromJson(JsonParser().parse(String(responseBody)), InfoConversations::class.java)

                        // Throws if the response has no conversations list.
                        outer.fragment.adapter!!.updateList(conversations.conversations!!)
                    }

                    override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                        error.printStackTrace()
                        Log.v("failure", "" + statusCode.toString())
                        outer.fragment.offset -= outer.fragment.length
                        loading = false
                    }
                })
        }
    }
}

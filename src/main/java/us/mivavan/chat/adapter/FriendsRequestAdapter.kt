/*
 * Lists pending friend requests in friends_request rows, with the same country, avatar, name and
 * profile click as the friends list plus an accept button. Accepting shows a wait dialog through
 * the MainActivity bridge and posts the request's id as JSON to config.ACCEPT_FRIENDSHIP. On
 * success the request moves from mData into currentFriends and the list redraws. Both callbacks
 * dismiss the dialog if one is showing. The caller owns currentFriends and must refresh whatever
 * displays it.
 */
package us.mivavan.chat.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.loopj.android.http.AsyncHttpResponseHandler
import com.squareup.picasso.Picasso
import cz.msebera.android.httpclient.Header
import de.hdodenhof.circleimageview.CircleImageView
import java.text.SimpleDateFormat
import us.mivavan.chat.R
import us.mivavan.chat.activity.MainActivity
import us.mivavan.chat.classes.Friends
import us.mivavan.chat.configuration.Config
import us.mivavan.chat.fragments.ProfileFragment
import us.mivavan.chat.interfaces.Bridge

/**
 * Both lists are held by reference, so the add and remove done on acceptance change the caller's
 * own lists.
 */
class FriendsRequestAdapter(internal val mContext: Context,
                internal val mData: ArrayList<Friends.DetailsFriend>, internal val currentFriends: ArrayList<Friends.DetailsFriend>): RecyclerView.Adapter<FriendsRequestAdapter.ViewHolder>() {

    internal val config: Config = Config.instance
    internal val bridge : Bridge = mContext as MainActivity
    private val inFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    private val outFormat = SimpleDateFormat("d/M/yy")



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(mContext).inflate(R.layout.friends_request, parent, false)
        return ViewHolder(view)
    }



    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.country.text = mData[position].country_name
        holder.card.setOnClickListener {
            bridge.switchToFragment(ProfileFragment.newInstance(mData[position].user_id), false)
        }

        // isNullOrEmpty covers both null and "", so the !! below only ever sees a non-empty image
        // name.
        if (mData[position].user_image.isNullOrEmpty())
            holder.imageView.setImageResource(R.drawable.ic_add_profile)
        else
            Picasso.get().load(config.getUrlImage(mData[position].user_image!!)).into(holder.imageView)

        if (mData[position].user_fullname!= "")
            holder.names.text = mData[position].user_fullname
        else
            holder.names.text = mData[position].user_nickname

        // Each tap reads mData[position] at that moment and sends its own request.
        holder.accept.setOnClickListener{
            bridge.setDialog(R.string.wait_a_moment)
            // The request itself is kept: rows can move before the answer comes
            val request = mData[position]

            val obj = JsonObject()
            // The body carries the request's id field, not user_id, e.g. {"id":42} for a request
            // whose id is 42.
            obj.addProperty("id", mData[position].id)

            config.post(mContext,
                config.ACCEPT_FRIENDSHIP,
                obj.toString(),
                object : AsyncHttpResponseHandler() {
                    // The body is only decoded and logged, never parsed, so any response that
                    // reaches onSuccess counts as an accepted request.
                    override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                        val result = String(responseBody)
                        android.util.Log.e("friendship", result)

                        if (bridge.dialog != null)
                            bridge.dialog!!.dismiss()
                        // Move the accepted request into the current friends list
                        currentFriends.add(request)
                        // Removing by object finds the row wherever it now sits.
                        // notifyDataSetChanged rebinds every row because no index is tracked.
                        mData.remove(request)
                        notifyDataSetChanged()
                    }

                    // On failure neither list changes, so the request row stays and can be
                    // accepted again. headers and responseBody may be null here.
                    override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                        error.printStackTrace()
                        if (bridge.dialog != null)
                            bridge.dialog!!.dismiss()
                    }

                })



        }
    }

    @ColorInt
    private fun getColorRes(@ColorRes id: Int): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) mContext.resources.getColor(id, null) else mContext.resources.getColor(
            id
        )
    }


    override fun getItemCount(): Int {
        return mData.size
    }


    /**
     * These are the same lookups as the friends list row, plus the accept button.
     */
    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        var country: TextView = view.findViewById(R.id.country)
        var names: TextView = view.findViewById(R.id.name)
        var card: RelativeLayout = view.findViewById(R.id.card)
        var imageView : CircleImageView = view.findViewById(R.id.image)
        var accept : Button = view.findViewById(R.id.accept)


    }
}

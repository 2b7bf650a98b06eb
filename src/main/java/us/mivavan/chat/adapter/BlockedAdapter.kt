/*
 * Shows blocked users in a RecyclerView and lets each one be unblocked. Each row binds country, a
 * display name and an avatar from a Blocked entry. Tapping the card asks the host activity,
 * through Bridge, to open that user's profile. The accept button sends a delete request through
 * the shared Config. Only a successful answer removes the entry from the backing list, which is
 * the caller's own ArrayList, so the removal shows there too.
 */
package us.mivavan.chat.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject
import com.loopj.android.http.AsyncHttpResponseHandler
import com.squareup.picasso.Picasso

import cz.msebera.android.httpclient.Header

import de.hdodenhof.circleimageview.CircleImageView

import us.mivavan.chat.R
import us.mivavan.chat.activity.MainActivity
import us.mivavan.chat.classes.Blocked
import us.mivavan.chat.configuration.Config
import us.mivavan.chat.fragments.ProfileFragment
import us.mivavan.chat.interfaces.Bridge

class BlockedAdapter(
    private val mContext: Context,
    private val mData: ArrayList<Blocked>
) : RecyclerView.Adapter<BlockedAdapter.ViewHolder>() {

    private val config: Config = Config.instance
    /**
     * The context is cast to MainActivity, so this adapter can only be built from that activity;
     * any other context throws ClassCastException at construction.
     */
    private val bridge: Bridge = mContext as MainActivity

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var country: TextView = view.findViewById(R.id.country)
        var names: TextView = view.findViewById(R.id.name)
        var card: RelativeLayout = view.findViewById(R.id.card)
        var imageView: CircleImageView = view.findViewById(R.id.image)
        var accept: Button = view.findViewById(R.id.accept)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.blocked_user, parent, false)
        return ViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.country.text = mData[position].country_name
        holder.card.setOnClickListener {
            bridge.switchToFragment(ProfileFragment.newInstance(mData[position].user_id), false)
        }

        // A null or empty image name shows the placeholder drawable; anything else becomes a full
        // URL through Config.getUrlImage and is loaded by Picasso.
        if (mData[position].user_image == null) {
            holder.imageView.setImageResource(R.drawable.ic_add_profile)
        } else if (mData[position].user_image == "") {
            holder.imageView.setImageResource(R.drawable.ic_add_profile)
        } else {
            Picasso.get().load(config.getUrlImage(mData[position].user_image!!))
                .into(holder.imageView)
        }

        // An empty full name falls back to the nickname.
        if (mData[position].user_fullname != "") {
            holder.names.text = mData[position].user_fullname
        } else {
            holder.names.text = mData[position].user_nickname
        }

        holder.accept.setOnClickListener {

            // The wait dialog stays up until one of the two callbacks below dismisses it.
            bridge.setDialog(R.string.wait_a_moment)
            // The row itself is kept: rows can move before the answer comes
            val blocked = mData[position]
            val jsonObject = JsonObject()
            jsonObject.addProperty("target_id", mData[position].user_id)
            // Sends a DELETE to the block endpoint with a body like {"target_id": <user_id>}.
            config.delete(mContext, config.BLOCK_USER, jsonObject.toString(), object : AsyncHttpResponseHandler() {
                override fun onSuccess(
                    statusCode: Int,
                    headers: Array<Header>,
                    responseBody: ByteArray
                ) {
                    val result = String(responseBody)
                    Log.e("delete_block", result)
                    bridge.dialog?.dismiss()
                    // Removal matches the kept entry rather than an index, then the whole list is
                    // redrawn.
                    mData.remove(blocked)
                    notifyDataSetChanged()

                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                    error.printStackTrace()
                    // On failure the row stays in place and only the dialog is closed.
                    bridge.dialog?.dismiss()
                }
            })
        }


    }

    override fun getItemCount(): Int {
        return mData.size
    }
}

/*
 * Shows search results as RecyclerView rows, each with a user's name, country, photo and a button
 * that adds or removes that user as a friend. Tapping a photo asks the hosting activity, through
 * Bridge, to open that user's profile fragment. The button sends a POST or DELETE to the friend
 * endpoint through Config and, on success, flips the item's flag and rebinds all rows. updateList
 * swaps in a whole new result set, and mData with its data list must be non-null whenever rows are
 * counted or bound.
 */
package us.mivavan.chat.adapter

import android.content.Context
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.SearchEvent
import com.google.gson.JsonObject
import com.loopj.android.http.AsyncHttpResponseHandler
import com.squareup.picasso.Picasso
import cz.msebera.android.httpclient.Header
import de.hdodenhof.circleimageview.CircleImageView
import us.mivavan.chat.R
import us.mivavan.chat.activity.MainActivity
import us.mivavan.chat.classes.Search
import us.mivavan.chat.configuration.Config
import us.mivavan.chat.fragments.ProfileFragment
import us.mivavan.chat.interfaces.Bridge

class SearchAdapter(val mContext : Context?, private var mData:Search?) : RecyclerView.Adapter<SearchAdapter.ViewHolder>() {

    val config = Config.instance
    /**
     * The cast runs at construction, so a null context or one that is not MainActivity makes
     * creating the adapter throw.
     */
    private val bridge: Bridge = (mContext as MainActivity)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val mInflater = LayoutInflater.from(mContext)
        val view = mInflater.inflate(R.layout.search_result, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.country!!.text = mData!!.data!![position].country_name
        // The label follows the item's friends flag: false shows the add text, true shows the
        // remove text, so one button serves both actions.
        if (!mData!!.data!![position].friends){
            holder.add!!.text = mContext!!.resources.getString(R.string.add_friends)
        }else{
            holder.add!!.text = mContext!!.resources.getString(R.string.remove_friends)
        }

        // Listeners read holder.adapterPosition when clicked rather than the bound position, so a
        // row that moved after binding still acts on its current item. The add button keeps that
        // item, as the row can be rebound or the list replaced before the answer comes.
        holder.imageView!!.setOnClickListener{

            bridge.switchToFragment(ProfileFragment.newInstance(mData!!.data!![holder.adapterPosition].user_id), false)
        }

        holder.add!!.setOnClickListener {

            val item = mData!!.data!![holder.adapterPosition]
            val obj = JsonObject()
            obj.addProperty("target_id", item.user_id)

            // With a null context no request is sent and the tap does nothing.
            if (mContext != null){
                // The same flag that picked the label picks the call: a non-friend gets a POST to
                // the friend endpoint, a friend gets a DELETE with the same target_id body.
                if (!item.friends){

                    config.post(mContext, config.FRIEND, obj.toString(), object : AsyncHttpResponseHandler() {
                        override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                            val result = String(responseBody)
                            Log.e("add_friend", result)
                            // The model flag is updated and the rows rebound, so the row showing
                            // this user shows the new state.
                            item.friends = true
                            notifyDataSetChanged()
                            Answers.getInstance().logSearch(SearchEvent()
                                    .putQuery("add friend"))
                        }

                        // On failure only the stack trace is printed, so the flag and the button
                        // label stay as they were.
                        override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                            error.printStackTrace()
                        }
                    })
                }else{

                    config.delete(mContext, config.FRIEND, obj.toString(), object : AsyncHttpResponseHandler() {
                        override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                            val result = String(responseBody)
                            Log.e("delete_friend", result)
                            item.friends = false
                            notifyDataSetChanged()
                            Answers.getInstance().logSearch(SearchEvent()
                                    .putQuery("remove friend"))
                        }

                        override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                            error.printStackTrace()
                        }
                    })
                }
            }
        }

        // An empty or null image name both fall back to the placeholder drawable; any other value
        // becomes a full URL through config.getUrlImage before Picasso loads it into the view.
        if (mData!!.data!![position].user_image == ""){
            holder.imageView!!.setImageResource(R.drawable.ic_add_profile)
        } else if (mData!!.data!![position].user_image == null){
            holder.imageView!!.setImageResource(R.drawable.ic_add_profile)
        } else {
            Picasso.get()
                    .load(config.getUrlImage(mData!!.data!![position].user_image!!))
                    .into(holder.imageView!!)
        }

        holder.names!!.text = mData!!.data!![position].user_fullname
    }

    private fun getColorRes(colorId: Int): Int {
        // From API 23 (M) the overload taking a theme is used, passing null for no theme; older
        // versions only have the one-argument form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mContext!!.resources.getColor(colorId, null)
        } else {
            mContext!!.resources.getColor(colorId)
        }
    }

    /**
     * The reference is replaced and every row rebound, with no diff against the old list, so any
     * request still in flight updates an item of the old list.
     */
    fun updateList(data: Search){
        mData = data
        notifyDataSetChanged()
    }


    override fun getItemCount(): Int {
        // An empty list gives zero rows, but a null mData or null data list throws here.
        return mData!!.data!!.size
    }

    /**
     * Each view is looked up once per holder; a layout missing one of these ids leaves that field
     * null, and the !! in onBindViewHolder would then throw.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var country: TextView? = view.findViewById(R.id.country)
        var names: TextView? = view.findViewById(R.id.name)
        var imageView: CircleImageView? = view.findViewById(R.id.image)
        var add: Button? = view.findViewById(R.id.add)
    }
}

/*
 * Binds each friend entry to a friends_results row showing country, avatar and display name, and
 * opens that friend's profile when the card is tapped. Navigation goes through the hosting
 * activity seen as a Bridge. Avatars load through Picasso from config.getUrlImage, and a
 * placeholder icon stands in for a missing image. The list is held by reference and only read
 * here.
 */
package us.mivavan.chat.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import java.text.SimpleDateFormat
import us.mivavan.chat.R
import us.mivavan.chat.activity.MainActivity
import us.mivavan.chat.classes.Friends
import us.mivavan.chat.configuration.Config
import us.mivavan.chat.fragments.ProfileFragment
import us.mivavan.chat.interfaces.Bridge

class FriendsAdapter(private val mContext: Context, private val mData: ArrayList<Friends.DetailsFriend>): RecyclerView.Adapter<FriendsAdapter.ViewHolder>() {

    private val config: Config = Config.instance
    /**
     * The context must be a MainActivity: any other context makes this cast throw when the adapter
     * is built.
     */
    private val bridge : Bridge = mContext as MainActivity
    private val inFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    private val outFormat = SimpleDateFormat("d/M/yy")



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(mContext).inflate(R.layout.friends_results, parent, false)
        return ViewHolder(view)
    }



    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.country.text = mData[position].country_name
        // The lambda reads mData[position] when tapped, not when bound, and passes that entry's
        // user_id to ProfileFragment.
        holder.card.setOnClickListener {
            bridge.switchToFragment(ProfileFragment.newInstance(mData[position].user_id), false)
        }

        // Null and empty names both get the placeholder, so only a non-empty name reaches the !!
        // and getUrlImage below.
        if (mData[position].user_image == null)
            holder.imageView.setImageResource(R.drawable.ic_add_profile)
        else if (mData[position].user_image == "")
            holder.imageView.setImageResource(R.drawable.ic_add_profile)
        else
            Picasso.get().load(config.getUrlImage(mData[position].user_image!!)).into(holder.imageView)

        // Only an exactly empty full name falls back to the nickname: full name "" with nickname
        // "sam" shows "sam", while a null full name is still assigned as the text.
        if (mData[position].user_fullname!= "")
            holder.names.text = mData[position].user_fullname
        else
            holder.names.text = mData[position].user_nickname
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
     * The four views are looked up once per inflated row and reused on every rebind.
     */
    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        var country: TextView = view.findViewById(R.id.country)
        var names: TextView = view.findViewById(R.id.name)
        var card: RelativeLayout = view.findViewById(R.id.card)
        var imageView : CircleImageView = view.findViewById(R.id.image)


    }
}

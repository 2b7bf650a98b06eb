/*
 * Binds one row per Conversation, showing the other user's avatar and name, the last message text,
 * a marker circle, an optional sender prefix and the last message time. Tapping a row asks the
 * host MainActivity, through Bridge, to open that conversation's chat. Times arrive as UTC strings
 * and are reformatted in the device's time zone while binding. updateList appends new
 * conversations and redraws everything.
 */
package us.mivavan.chat.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import us.mivavan.chat.R
import us.mivavan.chat.activity.MainActivity
import us.mivavan.chat.classes.Conversation
import us.mivavan.chat.configuration.Config
import us.mivavan.chat.fragments.ChatFragment
import us.mivavan.chat.interfaces.Bridge

class ConversationsAdapter(
    private val mContext: Context,
    private val mData: ArrayList<Conversation>
) : RecyclerView.Adapter<ConversationsAdapter.ViewHolder>() {

    private val config: Config = Config.instance
    private val bridge: Bridge = mContext as MainActivity

    /**
     * Both formats are instance fields reused by every row, and their time zones are reset on each
     * bind.
     */
    var inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    var outputFormat = SimpleDateFormat("H:mm d MMM", Locale.getDefault())

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var message: TextView = view.findViewById(R.id.text)
        var date: TextView = view.findViewById(R.id.accept)
        var names: TextView = view.findViewById(R.id.names)
        var sender: TextView = view.findViewById(R.id.sender)
        var imageView: CircleImageView = view.findViewById(R.id.image)
        var relative: RelativeLayout = view.findViewById(R.id.relative)
        var circle: ImageView = view.findViewById(R.id.circle)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.conversation, parent, false)
        return ViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // A message with an image and empty text shows the generic image string instead of blank
        // text.
        if (mData[position].image != null && mData[position].text == "") {
            holder.message.setText(R.string.image)
        } else {
            holder.message.text = mData[position].text
        }

        // The circle shows only when mex_read is exactly 1; any other value hides it.
        if (mData[position].mex_read == 1) {
            holder.circle.visibility = View.VISIBLE
        } else {
            holder.circle.visibility = View.GONE
        }

        // Messages from anyone but the logged-in user get a "name: " prefix; the user's own get
        // none.
        if (mData[position].sender_id != config.userId) {
            holder.sender.text = mData[position].user_name + ": "
        } else {
            holder.sender.text = ""
        }

        // The position is read at click time, so the tap opens the row's current conversation
        // rather than the one bound earlier.
        holder.relative.setOnClickListener { bridge.switchToFragment(ChatFragment.newInstance(mData[holder.adapterPosition].conversation_id), false) }

        // target_user must be non-null here and below; a null one throws.
        if (mData[position].target_user!!.user_image.isNullOrEmpty()) {
            holder.imageView.setImageResource(R.drawable.ic_add_profile)
        } else {
            Picasso.get().load(config.getUrlImage(mData[position].target_user!!.user_image!!))
                .into(holder.imageView)
        }

        // The nickname is used only when both name and surname are empty; each form keeps a
        // trailing space.
        val name = if (mData[position].target_user!!.user_name == "" && mData[position].target_user!!.user_surname == "") {
            "${mData[position].target_user!!.user_nickname} "
        } else {
            "${mData[position].target_user!!.user_name} ${mData[position].target_user!!.user_surname} "
        }

        holder.names.text = name

        // Dates come in as UTC and are shown in the device's time zone
        try {
            // Calendar.getInstance uses the device's default zone, which becomes the output zone;
            // a value of 12:30 UTC shows as 14:30 on a device at UTC+2.
            val cal = Calendar.getInstance()
            inputFormat.timeZone = TimeZone.getTimeZone("UTC")
            val sourceTimeZone = cal.timeZone
            cal.time = inputFormat.parse(mData[position].date)
            outputFormat.timeZone = sourceTimeZone
            holder.date.text = outputFormat.format(cal.time)
        } catch (e: ParseException) {
            e.printStackTrace()
            holder.date.setText(R.string.not_visible)
        }

    }


    @Suppress("DEPRECATION")
    private fun getColorRes(colorId: Int): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mContext.resources.getColor(colorId, null)
        } else {
            mContext.resources.getColor(colorId)
        }
    }

    fun updateList(data: ArrayList<Conversation>) {
        // Appends without clearing the current rows, so passing items already shown lists them
        // twice.
        mData.addAll(data)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return mData.size
    }

}

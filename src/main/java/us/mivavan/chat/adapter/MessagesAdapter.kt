/*
 * RecyclerView adapter that shows a list of chat messages, using one bubble layout for the current
 * user's messages and another for everyone else's. Binding fills the text, loads an optional image
 * through Picasso, and sets day and hour labels from a UTC timestamp. The screen width is measured
 * once in the init block and is later used to shrink wide images. The three date formatters are
 * shared by every bind instead of being created for each row.
 */
package us.mivavan.chat.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.daasuu.bl.BubbleLayout
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone

import us.mivavan.chat.R
import us.mivavan.chat.classes.Messages
import us.mivavan.chat.configuration.Config
import us.mivavan.chat.elements.RoundedImageView
import us.mivavan.chat.elements.RoundedTransformationBuilder

class MessagesAdapter(private val mContext: Context?, private val mData: ArrayList<Messages>) : RecyclerView.Adapter<MessagesAdapter.ViewHolder>() {
    private val config = Config.instance
    /**
     * Parses timestamps that carry no zone; onBindViewHolder sets it to UTC before each parse.
     */
    private val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    private val dayFormat = SimpleDateFormat("d/M/yy")
    private val hourFormat = SimpleDateFormat("HH:mm")
    /**
     * Stays 0 when the context is null or the API is below HONEYCOMB_MR2, and 0 turns off image
     * scaling in onBindViewHolder.
     */
    private var xScreen = 0
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View
        // View type 0 comes from getItemViewType and marks a message sent by the current user.
        if (viewType == 0) {
            view = LayoutInflater.from(mContext).inflate(R.layout.message_mine, parent, false)
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.message_other, parent, false)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) view.setHasTransientState(true) else ViewCompat.setHasTransientState(view, true)
        return ViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        // The sender_id is compared with the logged-in user id from Config.
        return if (mData[position].sender_id == config.userId) 0 else 1
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.message.text = mData[position].text
        // An image is shown only when it has a name and both stored dimensions are nonzero;
        // otherwise the image view is hidden.
        if (mData[position].image != null && mData[position].image_height != 0 && mData[position].image_width != 0) {
            var w = mData[position].image_width
            var h = mData[position].image_height
            // Scale wide images down to the screen width minus a margin, keeping the aspect ratio
            if (w > xScreen - 200 && xScreen > 0) {
                w = xScreen - 200
                // Height is scaled by the same ratio as width; for example, with xScreen 1080 the
                // limit is 880, so a 1760x1000 image becomes 880x500.
                h = (mData[position].image_height / (mData[position].image_width.toDouble() / (xScreen - 200).toDouble())).toInt()
            }
            val layout_params: ViewGroup.LayoutParams = holder.imageView.layoutParams
            layout_params.width = w
            layout_params.height = h
            holder.imageView.setLayoutParams(layout_params)
            holder.imageView.visibility = View.VISIBLE
            // The progress bar is hidden only in Picasso's onSuccess callback, so it stays visible
            // if loading fails.
            holder.progressBar.visibility = View.VISIBLE
            val transformation = RoundedTransformationBuilder().borderColor(Color.TRANSPARENT).borderWidthDp(0f)
                    .cornerRadiusDp(5f).oval(false).build()
            holder.imageView.requestLayout()
            Picasso.get().load(config.getUrlImageMex(mData[position].image!!))
                    .resize(w,h)
                    .transform(transformation)
                    .into(holder.imageView, object : Callback {
                        override fun onSuccess() {
                            holder.progressBar.visibility = View.GONE
                        }

                        override fun onError(e: Exception) {

                        }
                    })
        } else {
            holder.imageView.visibility = View.GONE
        }
        try {
            inputFormat.timeZone = TimeZone.getTimeZone("UTC")
            val calendar = Calendar.getInstance()
            val tz = calendar.timeZone
            val date = inputFormat.parse(mData[position].date)
            // The day label is hidden when this message's time minus the next message's time is
            // under 86,400,000 ms (24 hours). For example, 10:00 followed by 09:00 gives 3,600,000
            // and hides it, and any later next message gives a negative difference and hides it
            // too.
            if (position + 1 < itemCount) {
                val dateMore = inputFormat.parse(mData[position + 1].date)
                if (date.time - dateMore!!.time < 1000 * 60 * 60 * 24) {
                    holder.date.visibility = View.GONE
                } else {
                    holder.date.visibility = View.VISIBLE
                }
            }
            // Day and hour are printed in the device's default zone, while the parsed instant is
            // read as UTC.
            dayFormat.timeZone = tz
            holder.date.text = dayFormat.format(date)
            holder.hour.text = hourFormat.format(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        holder.bubble.requestLayout()
    }

    private fun getColorRes(resource: Int): Int {
        // Calls the overload that takes a theme on API 23 and later, and the older single-argument
        // form below that.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mContext!!.resources.getColor(resource, null)
        } else mContext!!.resources.getColor(resource)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    /**
     * Both message_mine and message_other must contain every id looked up here, because each field
     * is non-null.
     */
    class ViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
        var message: TextView = view.findViewById(R.id.text)
        var date: TextView = view.findViewById(R.id.accept)
        var hour: TextView = view.findViewById(R.id.hour)
        var bubble: BubbleLayout = view.findViewById(R.id.bubble)
        var relative: RelativeLayout = view.findViewById(R.id.relative)
        var imageView: RoundedImageView = view.findViewById(R.id.imageView)
        var progressBar: ProgressBar = view.findViewById(R.id.progress_bar)
    }

    /**
     * Runs after the property initializers, so xScreen is overwritten only when a context is
     * available.
     */
    init {
        if (mContext != null) {
            val wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val size = Point()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                display.getSize(size)
            }
            xScreen = size.x
        }
    }
}

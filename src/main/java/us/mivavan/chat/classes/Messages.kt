/*
 * Builds a message whose date is stamped once, at construction, as a UTC timestamp string; the
 * other fields start at their defaults.
 */
package us.mivavan.chat.classes

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

class Messages constructor(text: String, sender_id: Int) {

    var id: Int = 0
    var sender_id: Int = 0
    var coversation_id: Int = 0
    var text: String
    /**
     * Used only inside init, so date is never refreshed after construction.
     */
    private val dt: SimpleDateFormat
    var date: String
    var image: String? = null
    var image_width: Int = 0
    var image_height: Int = 0

    init {
        this.text = text
        this.sender_id = sender_id
        val c = Calendar.getInstance()
        // The pattern carries no zone suffix, so readers must assume UTC.
        dt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        // Without this line the formatter would use the device's default time zone.
        dt.timeZone = TimeZone.getTimeZone("UTC")
        this.date = dt.format(c.time)
    }
}

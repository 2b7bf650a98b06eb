/*
 * Holds one conversation row, with user name and image fields, sender_id, mex_read, date, text and
 * an optional nested Target record.
 */
package us.mivavan.chat.classes

class Conversation {
    var conversation_id: Int = 0
    var user_image: String? = null
    var user_name: String? = null
    var user_surname: String? = null
    var image: String? = null
    var sender_id: Int = 0
    var mex_read: Int = 0
    var target_user: Target? = null
    /**
     * date is kept as a plain string rather than a parsed date type.
     */
    var date: String? = null
    var text: String? = null

    /**
     * As an inner class, each Target needs an enclosing Conversation instance to be constructed.
     */
    inner class Target {
        var conversation_id: Int = 0
        var user_name: String? = null
        var user_surname: String? = null
        var user_nickname: String? = null
        var user_birthday: String? = null
        var user_image: String? = null
        var user_type: String? = null
    }

}

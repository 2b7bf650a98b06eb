/*
 * Mutable record for one blocked-user entry; ids default to 0 and text fields to null.
 */
package us.mivavan.chat.classes

class Blocked {
    var country_name: String? = null
    var id: Int = 0
    var user_fullname: String? = null
    var user_id: Int = 0
    var user_image: String? = null
    var user_nickname: String? = null
}

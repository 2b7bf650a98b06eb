/*
 * Splits friend entries into two nullable lists, friends and to_accept, which share the
 * DetailsFriend shape.
 */
package us.mivavan.chat.classes

import java.util.ArrayList

class Friends {
    var friends: ArrayList<DetailsFriend>? = null
    var to_accept: ArrayList<DetailsFriend>? = null


    /**
     * Being inner, a DetailsFriend can only be built from an existing Friends instance.
     */
    inner class DetailsFriend {
        var id: Int = 0
        var user_image: String? = null
        var user_nickname: String? = null
        var user_fullname: String? = null
        var user_id: Int = 0
        var date_friendship: String? = null
        var country_name: String? = null
    }
}

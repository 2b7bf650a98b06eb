/*
 * Holds a search result: an integer total and a nullable list of user entries.
 */
package us.mivavan.chat.classes

import java.util.ArrayList

class Search {

    var total: Int = 0

    var data: ArrayList<Data>? = null

    /**
     * Being inner, each Data instance must be created through an enclosing Search instance.
     */
    inner class Data {

        var country_name: String? = null

        var user_fullname: String? = null

        var user_gender: String? = null

        var user_id: Int = 0

        var user_image: String? = null

        var user_nickname: String? = null

        var friends: Boolean = false

    }

}

/*
 * Profile data for one user, with optional social account ids and a friends flag that defaults to
 * false.
 */
package us.mivavan.chat.classes

class Profile {
    var user_id: Int = 0
    /**
     * This is a nullable String here, unlike the Char gender fields elsewhere.
     */
    var user_gender: String? = null
    var user_birthday: String? = null
    var user_fullname: String? = null
    var user_country: String? = null
    var facebook_id: String? = null
    var twitter_id: String? = null
    var google_id: String? = null
    var user_image: String? = null
    var friends: Boolean = false

}

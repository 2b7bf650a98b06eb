/*
 * Holds a user's filter settings as integers, each defaulting to 0 until assigned.
 */
package us.mivavan.chat.classes

class Filters {
    var user_id: Int = 0
    var filter_country: Int = 0
    var filter_age: Int = 0
    var filter_gender: Int = 0
    var filter_distance: Int = 0
    var filter_friendship_common: Int = 0
    var filter_recently_active: Int = 0
}

/*
 * Holder with uppercase names for filter values and the user's id, gender and country code.
 */
package us.mivavan.chat.classes

class InfoUser {
    var FILTER_DISTANCE: Int = 0
    var FILTER_AGE: Int = 0
    var FILTER_COUNTRY: Int = 0
    var FILTER_GENDER: Int = 0
    var FILTER_RECENTLY_ACTIVE: Int = 0
    /**
     * Defaults to a space character, not null, until a gender is assigned.
     */
    var USER_GENDER: Char = ' '
    var USER_ID: Int = 0
    var FILTER_FRIENDSHIP_COMMON: Int = 0
    var USER_COUNTRY_CODE: String? = null
}

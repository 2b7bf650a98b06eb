/*
 * Holds a conversation id and a nested Target profile, with gender stored as a Char and location
 * as Float latitude and longitude.
 */
package us.mivavan.chat.classes

class NewChat {
    var target: Target? = null
    var conversation_id: Int = 0


    /**
     * An inner class, so a Target exists only through an enclosing NewChat instance.
     */
    inner class Target {
        var user_id: Int = 0
        var user_name: String? = null
        var user_surname: String? = null
        var user_nickname: String? = null
        var user_gender: Char = ' '
        var user_birthday: String? = null
        var user_email: String? = null
        var user_nation: String? = null
        var user_latitude: Float = 0f
        var user_longitude: Float = 0f
        var user_image: String? = null
    }
}

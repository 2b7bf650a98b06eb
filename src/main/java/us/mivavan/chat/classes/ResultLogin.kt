/*
 * Login result holding a token, a type code, a user id, names and an image.
 */
package us.mivavan.chat.classes

class ResultLogin {
    var token: String? = null
    var type: Int = 0
    var userid: Int = 0
    var user_name: String? = null
    var user_image: String? = null
    var name: String? = null
}

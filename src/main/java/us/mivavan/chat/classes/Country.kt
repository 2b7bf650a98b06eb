/*
 * Plain country record whose text fields start as empty strings and are never null.
 */
package us.mivavan.chat.classes

class Country {
    var id: Int = 0
    var code: String = ""
    var name: String = ""
    var ios3: String = ""
}

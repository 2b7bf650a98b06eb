/*
 * Bundles one Participant, a nullable message list and a message count; total_messages is stored
 * apart from the list and is not derived from its size.
 */
package us.mivavan.chat.classes

import java.util.ArrayList

class Chat {

    var participants: Participant? = null
    var messages: ArrayList<Messages>? = null
    var total_messages: Int = 0


    /**
     * Because it is an inner class, a Participant can only be constructed through an existing Chat
     * instance.
     */
    inner class Participant {
        var conversation_id: Int = 0
        var user_id: Int = 0
        var user_name: String? = null
        var user_surname: String? = null
        var user_nickname: String? = null
        var user_image: String? = null
    }
}

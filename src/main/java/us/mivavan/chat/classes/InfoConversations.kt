/*
 * Pairs a nullable Conversation list with InfoUser and a separately stored total.
 */
package us.mivavan.chat.classes

import java.util.ArrayList

class InfoConversations {
    var total: Int = 0
    var info: InfoUser? = null
    var conversations: ArrayList<Conversation>? = null
}

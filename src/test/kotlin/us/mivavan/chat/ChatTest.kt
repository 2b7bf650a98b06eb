/*
 * Opens MainActivity's chat screen for one user against the chat server and checks what it shows
 * and sends. open() posts any history through the server's message handler, signs in, builds the
 * activity and switches to a ChatFragment for that conversation. rows() turns the drawn list into
 * strings. A second socket.io client plays the other user in the live exchange. Each test builds a
 * MainActivity, so the socket in Config exists when closeSocket runs.
 */
package us.mivavan.chat

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import host.ChatServer
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import us.mivavan.chat.activity.MainActivity
import us.mivavan.chat.configuration.Config
import us.mivavan.chat.fragments.ChatFragment
import java.util.concurrent.CopyOnWriteArrayList

class ChatTest : AppTest() {
    private lateinit var ann: ChatServer.User
    private lateinit var bob: ChatServer.User
    private lateinit var screen: ActivityController<MainActivity>
    private val main get() = screen.get()

    @After
    fun closeSocket() {
        // JUnit runs this before AppTest's stopHost, so the app's socket closes while the server
        // is still up.
        Config.instance.socket!!.disconnect()
    }

    @Before
    fun users() {
        ann = server.newUser("ann@example.com", "pw", "Ann", "Lee", "ann", "F", "1990-01-02", "IT", 1)
        bob = server.newUser("bob@example.com", "pw", "Bob", "Ray", "bob", "M", "1991-03-04", "FR", 1)
    }

    /** Ann opens her conversation with Bob as ConversationsAdapter does; waits for its history. */
    private fun open(vararg history: Pair<ChatServer.User, String>): ChatFragment {
        // History is posted before the screen opens, so it arrives as loaded history rather than
        // over the socket.
        val id = server.conversationWith(ann.id, bob.id).id
        history.forEach { (u, text) -> say(u, id, text) }
        signIn(ann)
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val chat = ChatFragment.newInstance(id)
        main.switchToFragment(chat, false)
        waitFor("history") { chat.adapter != null }
        return chat
    }

    /**
     * Calls the server's handler directly, with the authorization header that user's client would
     * send.
     */
    private fun say(u: ChatServer.User, conversation: Int, text: String) =
        server.handle("POST", "/messages", "token " + u.token,
            JsonObject().apply { addProperty("conversation_id", conversation); addProperty("text", text) }.toString())

    /** The rows the user sees, oldest first: "> " marks own messages (bubble on the right). */
    private fun rows(chat: ChatFragment): List<String> {
        // Rows are told apart by position, so wait until the list has been laid out.
        waitFor { !chat.messages!!.isLayoutRequested }
        val list = chat.messages!!
        // Children are walked last to first because the newest message is at child 0. A bubble
        // whose right edge meets the row's right padding is the user's own: with row width 1080
        // and padding 16, bubble.right must be 1064.
        return (list.childCount - 1 downTo 0).map { list.getChildAt(it) as ViewGroup }.map { row ->
            val bubble = row.findViewById<View>(R.id.bubble)
            (if (bubble.right == row.width - row.paddingRight) "> " else "< ") +
                row.findViewById<TextView>(R.id.text).text
        }
    }

    @Test
    fun aConversationOpensWithItsHistory() {
        val chat = open(ann to "hi", bob to "hello")
        // The title is the other user's first and last name followed by a space.
        assertEquals("Bob Ray ", main.view<TextView>(R.id.name).text.toString())
        assertEquals(View.VISIBLE, main.view<View>(R.id.image_profile).visibility)
        assertEquals(listOf("> hi", "< hello"), rows(chat))
    }

    @Test
    fun twoUsersExchangeMessagesOverTheSocket() {
        val chat = open()
        val conversation = server.conversationWith(ann.id, bob.id)
        val seen = CopyOnWriteArrayList<JSONObject>()
        val bobSocket = IO.socket(server.url)
        // The second client announces its id on connect and joins the conversation's room only
        // after the server answers status true. Every newmessage it receives is collected.
        bobSocket.on(Socket.EVENT_CONNECT) { bobSocket.emit("connected", bob.id) }
            .on("status") { if (it[0] as Boolean) bobSocket.emit("conversation", conversation.id, bob.id) }
            .on("newmessage") { seen.add(it[0] as JSONObject) }
        bobSocket.connect()
        try {
            // A count of two means both the app and the second client have joined before anything
            // is sent.
            waitFor("both in the room") { server.inRoom(conversation.id) == 2 }
            main.view<EditText>(R.id.to_send).setText("hi Bob")
            main.view<View>(R.id.send).performClick()
            // The own message shows at once, with no wait for the server.
            assertEquals(listOf("> hi Bob"), rows(chat))
            waitFor("Bob sees it") { seen.isNotEmpty() }
            assertEquals(ann.id, seen[0].getInt("sender_id"))
            assertEquals("hi Bob", seen[0].getString("message"))
            // A message posted through the server reaches the app over the socket.
            say(bob, conversation.id, "hi Ann")
            waitFor("Ann sees it") { rows(chat).size == 2 }
            assertEquals(listOf("> hi Bob", "< hi Ann"), rows(chat))
            assertEquals(listOf("hi Bob", "hi Ann"), conversation.messages.map { it.text })
            // Blank text reaches neither the list nor the server.
            main.view<EditText>(R.id.to_send).setText("   ")
            main.view<View>(R.id.send).performClick()
            assertEquals(2, rows(chat).size)
            assertEquals(2, conversation.messages.size)
            // Pausing the activity makes the app leave the room.
            screen.pause()
            waitFor("Ann leaves the room") { server.inRoom(conversation.id) == 1 }
        } finally {
            bobSocket.disconnect()
        }
    }

    @Test
    fun whatFailsInAChatIsToldAndARefusedMessageIsTakenBack() {
        // Resetting after each match keeps a later told() from passing on the same toast.
        fun told() = waitFor("the error") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.there_was_an_error) }
            .also { ShadowToast.reset() }
        signIn(ann)
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Conversation 999 isn't on the server, so loading it fails.
        main.switchToFragment(ChatFragment.newInstance(999), false)
        told()
        // The first screen is torn down before open() builds a new one into the same field.
        screen.pause().stop().destroy()
        val chat = open(bob to "hello")
        // With a block between the two users the server refuses the message, and the app takes it
        // off the list.
        server.blocks.add(ChatServer.Block(99, bob.id, ann.id))
        main.view<EditText>(R.id.to_send).setText("hi")
        main.view<View>(R.id.send).performClick()
        told()
        assertEquals(listOf("< hello"), rows(chat))
        Config.instance.userId = 0 // a user the socket server doesn't know
        // On resume the socket joins again with that id, and the failure shows the same toast.
        screen.pause().resume()
        told()
    }

    private fun menuDialog(item: Int): AlertDialog {
        // Each toolbar item opens a dialog, and the latest dialog shown is that one.
        main.view<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(item, 0)
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Depth-first search for the first EditText in the dialog's view tree, or null if there is
     * none.
     */
    private fun input(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { input(g.getChildAt(it)) } }

    @Test
    fun blockAndReportReachTheServerWithTheOtherId() {
        open()
        menuDialog(R.id.block).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("block") { server.blocks.isNotEmpty() }
        // The block records the signed-in user as by and the conversation's other user as target.
        assertEquals(ann.id to bob.id, server.blocks[0].by to server.blocks[0].target)
        // The blank report is dropped, so only "rude" reaches the server.
        for (text in listOf("   ", "rude")) {
            val dialog = menuDialog(R.id.report)
            input(dialog.window!!.decorView)!!.setText(text)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        waitFor("report") { server.reports.isNotEmpty() }
        assertEquals(listOf(Triple(ann.id, bob.id, "rude")), server.reports.map { Triple(it.by, it.target, it.text) })
    }
}

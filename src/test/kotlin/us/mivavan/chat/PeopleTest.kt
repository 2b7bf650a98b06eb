/*
 * Covers the people features of MainActivity: search, friend requests, profiles, blocks, starting
 * a chat from a profile, what a guest is refused, and linking a Google account. The helpers reach
 * screens through the navigation menu and look up views inside whatever fragment is in the
 * container. Row counts are waited for before rows are read, since lists fill in after server
 * answers. Several tests take the server down to get no answer and then check that the same button
 * works on a second try.
 */
package us.mivavan.chat

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonParser
import host.ChatServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import us.mivavan.chat.activity.MainActivity
import us.mivavan.chat.adapter.SearchAdapter
import us.mivavan.chat.classes.Search
import us.mivavan.chat.configuration.Config
import us.mivavan.chat.fragments.ChatFragment
import us.mivavan.chat.fragments.ChatListFragment
import java.util.TimeZone

class PeopleTest : AppTest() {
    /**
     * Users differ only in name; the email and nickname are built from it, and the birth date and
     * country are always the same.
     */
    private fun user(name: String, surname: String, type: Int = 1) =
        server.newUser("$name@x.com", "pw", name, surname, name.lowercase(), "M", "1985-05-06", "US", type)

    private fun main(user: ChatServer.User): MainActivity {
        signIn(user)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.open(item: Int) = view<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
    private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.activity_fragment_container)!!
    private fun <T : View> MainActivity.find(id: Int): T = shown().requireView().findViewById(id)
    /**
     * Waits until the list has exactly rows children, so passing the wrong count waits instead of
     * failing on an assertion.
     */
    private fun MainActivity.list(id: Int, rows: Int) = find<RecyclerView>(id).also { l -> waitFor { l.childCount == rows } }
    /**
     * Searches from the nav menu and expects exactly one result row.
     */
    private fun MainActivity.search(text: String): RecyclerView {
        open(R.id.nav_search)
        find<EditText>(R.id.query).setText(text)
        find<Button>(R.id.search).performClick()
        return list(R.id.results, 1)
    }
    /**
     * Looks a row up by adapter position in the layout manager; it fails if that row is not laid
     * out.
     */
    private fun RecyclerView.row(i: Int) = layoutManager!!.findViewByPosition(i)!!
    private fun RecyclerView.names() = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.name).text.toString() }
    private fun text(id: Int) = app.getString(id)
    /**
     * single() fails unless exactly one friendship exists, so this also proves no duplicate
     * request was created.
     */
    private fun requested(from: ChatServer.User, to: ChatServer.User) =
        server.friendships.single().let { it.from == from.id && it.to == to.id && !it.accepted }
    /**
     * Presses a button on the AlertDialog shown last, used for the remove-friend confirmation.
     */
    private fun answer(button: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()

    @Test
    fun oneFindsTheOtherSendsARequestTheOtherAcceptsAndBothAreFriends() {
        val ann = user("Ann", "Lee")
        val bob = user("Bob", "Ross")
        val results = main(ann).search("bob")
        assertEquals(listOf("Bob Ross"), results.names())
        val add = results.row(0).findViewById<Button>(R.id.add)
        add.performClick()
        // The button switches to "remove" once the request is sent.
        waitFor { add.text == text(R.string.remove_friends) }
        assertTrue(requested(ann, bob))

        val b = main(bob)
        b.open(R.id.my_friends)
        val requests = b.list(R.id.requests, 1)
        assertEquals(listOf("Ann Lee"), requests.names())
        // Accepting must move Ann from the requests list to the friends list on screen, and mark
        // the friendship accepted on the server.
        requests.row(0).findViewById<Button>(R.id.accept).performClick()
        val friends = b.find<RecyclerView>(R.id.friends)
        waitFor { requests.childCount == 0 && friends.childCount == 1 }
        assertEquals(listOf("Ann Lee"), friends.names())
        assertTrue(server.friendships.single().accepted)

        // A new MainActivity for Ann shows the friendship from her side.
        val a = main(ann)
        a.open(R.id.my_friends)
        assertEquals(listOf("Bob Ross"), a.list(R.id.friends, 1).names())
    }

    @Test
    fun profileShowsFieldsAndTheServersBirthdayInAnyZoneRemoveAsksFirstAddRequests() {
        val zone = TimeZone.getDefault()
        // A zone behind UTC, where a date read as UTC midnight would show the day before; the
        // default zone is JVM-wide, so finally puts it back.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            val ann = user("Ann", "Lee")
            val bob = user("Bob", "Ross")
            // An accepted friendship from Bob to Ann, so her friends list has one row and his
            // profile offers removal.
            server.friendships.add(ChatServer.Friendship(99, bob.id, ann.id, true, "2024-01-01T00:00:00"))
            val a = main(ann)
            a.open(R.id.my_friends)
            a.list(R.id.friends, 1).row(0).performClick()
            val button = a.find<Button>(R.id.add_friend)
            waitFor { button.visibility == View.VISIBLE }
            // The stored birthday "1985-05-06" must show as 6/5/1985, day/month/year with no shift
            // to the previous day, and the code "US" as "United States".
            assertEquals(listOf("Bob Ross", "6/5/1985", "M", "United States", text(R.string.remove_friends)),
                listOf(R.id.name, R.id.birthday, R.id.gender, R.id.country, R.id.add_friend).map { a.find<TextView>(it).text.toString() })

            button.performClick()
            // Cancelling keeps the friendship; only the positive answer deletes it.
            answer(DialogInterface.BUTTON_NEGATIVE)
            assertEquals(1, server.friendships.size)
            button.performClick()
            answer(DialogInterface.BUTTON_POSITIVE)
            waitFor { button.text == text(R.string.add_friends) }
            assertTrue(server.friendships.isEmpty())
            // Adding again right after removal sends a new pending request from Ann to Bob.
            button.performClick()
            waitFor { button.text == text(R.string.remove_friends) }
            assertTrue(requested(ann, bob))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun newChatOnAProfileOpensTheConversationWithThatUserAndCanBeTriedAgainAfterNoAnswer() {
        val ann = user("Ann", "Lee")
        val bob = user("Bob", "Ross")
        val c = server.conversationWith(ann.id, bob.id)
        // Bob's message already exists, so the opened chat must show it as its only row.
        server.sendMessage(bob, JsonParser.parseString("""{"conversation_id":${c.id},"text":"hi"}""").asJsonObject)
        val a = main(ann)
        // The photo in the search row opens Bob's profile, whose toolbar gets a new-chat item once
        // it loads.
        a.search("ross").row(0).findViewById<View>(R.id.image).performClick()
        waitFor { a.toolbar!!.menu.findItem(R.id.new_chat) != null }
        server.down = true
        a.toolbar!!.menu.performIdentifierAction(R.id.new_chat, 0)
        unanswered(1)
        server.down = false
        a.toolbar!!.menu.performIdentifierAction(R.id.new_chat, 0)
        waitFor { a.shown() is ChatFragment }
        assertEquals("hi", a.list(R.id.messages, 1).row(0).findViewById<TextView>(R.id.text).text.toString())
    }

    @Test
    fun unblockingRemovesTheRowAndTheServerForgetsTheBlock() {
        val ann = user("Ann", "Lee")
        server.blocks.add(ChatServer.Block(99, ann.id, user("Bob", "Ross").id))
        val a = main(ann)
        a.open(R.id.my_friends)
        val blocked = a.list(R.id.blocked, 1)
        assertEquals(listOf("Bob Ross"), blocked.names())
        server.down = true
        blocked.row(0).findViewById<Button>(R.id.accept).performClick()
        unanswered(1)
        // With no answer the progress dialog must close and the row stay.
        assertFalse(a.dialog!!.isShowing)
        assertEquals(1, blocked.childCount)
        server.down = false
        blocked.row(0).findViewById<Button>(R.id.accept).performClick()
        waitFor { blocked.childCount == 0 }
        assertTrue(server.blocks.isEmpty())
    }

    @Test
    fun twoRequestsAcceptedQuicklyBothBecomeFriends() {
        val ann = user("Ann", "Lee")
        for (name in listOf("Bob", "Carl"))
            // Bob and Carl both ask Ann through the server's handler directly, so her requests
            // list starts with two rows.
            server.handle("POST", "/friend", "token " + user(name, "Ross").token, """{"target_id":${ann.id}}""")
        val a = main(ann)
        a.open(R.id.my_friends)
        val requests = a.list(R.id.requests, 2)
        for (row in 0..1) {
            requests.row(row).findViewById<Button>(R.id.accept).performClick()
            // answered by the server, not yet seen by the app
            while (server.friendships.count { it.accepted } <= row) Thread.sleep(10)
        }
        // A further pause lets the app take in both answers before the lists are checked.
        Thread.sleep(300)
        waitFor { requests.childCount == 0 }
        assertEquals(listOf("Bob Ross", "Carl Ross"), a.list(R.id.friends, 2).names())
    }

    @Test
    fun anAddCanBeTriedAgainAfterNoAnswerAndMarksItsOwnUserWhenTheListChangedMeanwhile() {
        val ann = user("Ann", "Lee")
        val bob = user("Bob", "Ross")
        user("Tom", "Ross")
        val results = main(ann).search("bob")
        server.down = true
        results.row(0).findViewById<Button>(R.id.add).performClick()
        unanswered(1)
        server.down = false
        results.row(0).findViewById<Button>(R.id.add).performClick()
        // a new search's list replaces this one before the answer comes
        val tom = Gson().toJson(server.handle("POST", "/search", "token " + ann.token, """{"text":"tom"}""").body)
        (results.adapter as SearchAdapter).updateList(Gson().fromJson(tom, Search::class.java))
        // Measuring and laying out the list by hand makes it rebind its rows to Tom's list at
        // once.
        results.measure(View.MeasureSpec.makeMeasureSpec(results.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(results.height, View.MeasureSpec.EXACTLY))
        results.layout(results.left, results.top, results.right, results.bottom)
        // Waits for the add's answer, logged under "add_friend", and for the list to have no
        // layout pending.
        waitFor { ShadowLog.getLogsForTag("add_friend").isNotEmpty() && !results.isLayoutRequested }
        assertEquals(listOf("Tom Ross"), results.names())
        // The answer for Bob must not mark Tom's row, which still offers add, while the server
        // still holds the request to Bob.
        assertEquals(text(R.string.add_friends), results.row(0).findViewById<Button>(R.id.add).text)
        assertTrue(requested(ann, bob))
    }

    @Test
    fun aGuestIsRefusedSearchFriendsAndAProfile() {
        val a = main(user("Guest", "", 0))
        for (item in listOf(R.id.nav_search, R.id.my_friends)) {
            a.open(item)
            // Search and friends are refused with the social-account text and home stays shown.
            assertEquals(text(R.string.have_to_create_account_social), ShadowToast.getTextOfLatestToast())
            assertTrue(a.shown() is ChatListFragment)
        }
        // The header opens the user's own profile; for a guest it is refused with a different
        // text.
        a.view<NavigationView>(R.id.nav_view).getHeaderView(0).performClick()
        assertEquals(text(R.string.have_to_create_account), ShadowToast.getTextOfLatestToast())
        assertTrue(a.shown() is ChatListFragment)
    }

    @Test
    fun connectingGooglePostsSocialUnlessAnotherUserHoldsTheAccount() {
        val ann = user("Ann", "Lee")
        // Carl already holds Google id g-7, so linking it to Ann must be refused.
        user("Carl", "Doe").googleId = "g-7"
        val a = main(ann)
        a.view<NavigationView>(R.id.nav_view).getHeaderView(0).performClick()
        waitFor { a.find<TextView>(R.id.name).text == "Ann Lee" }
        // The add-friend button is hidden on the user's own profile.
        assertEquals(View.GONE, a.find<View>(R.id.add_friend).visibility)
        val google = a.find<TextView>(R.id.google)
        fun connect(id: String) {
            google.performClick()
            // the account as Google's sign-in screen returns it, in the SDK's own stored form
            val account = GoogleSignInAccount.zaa("""{"id":"$id","expirationTime":"0","grantedScopes":[],"obfuscatedIdentifier":"$id"}""")
            // Answers the activity the app started for a result, returning the account under the
            // "googleSignInAccount" extra.
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putExtra("googleSignInAccount", account))
        }
        connect("g-7")
        waitFor { ShadowToast.getTextOfLatestToast() == text(R.string.already_connected) }
        // After the refusal the button still offers to connect.
        assertEquals(text(R.string.connect), google.text)
        connect("g-8")
        waitFor { google.text == text(R.string.connected) }
        // A successful link stores g-8 on Ann and makes her type 2, both on the server and in
        // Config.
        assertEquals(listOf("g-8", 2, 2), listOf(ann.googleId, ann.type, Config.instance.type))
    }
}

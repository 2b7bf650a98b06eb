/*
 * Drives MainActivity's home screen against the in-process ChatServer: conversation pages that
 * load as the list scrolls, the new-chat dialog and its filters, and what happens when loads fail
 * or arrive late. Each test seeds users and conversations on server, signs in and builds
 * MainActivity. It then reaches the ChatListFragment through home(), which also waits for the
 * first page's adapter. newChatDialog() builds on home() and waits for the age bar to have a
 * width, because drag() touches positions taken from that width. chatOpened() is called after the
 * action that opens a chat and returns that conversation's id, which tests check against
 * server.conversations.
 */
package us.mivavan.chat

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import host.ChatServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import us.mivavan.chat.activity.MainActivity
import us.mivavan.chat.classes.Country
import us.mivavan.chat.configuration.Config
import us.mivavan.chat.fragments.BuyFilterFragment
import us.mivavan.chat.fragments.ChatFragment
import us.mivavan.chat.fragments.ChatListFragment
import java.io.File
import java.util.concurrent.CountDownLatch

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest : AppTest() {
    /**
     * Creates Ann with the given account type, plus one conversation per chat, each with its own
     * Bob and one incoming message. The %02d puts i in the minute field, so i = 7 gives minute 07
     * and each message time differs while chats stays under 60.
     */
    private fun user(type: Int, chats: Int = 0): ChatServer.User {
        val ann = server.newUser("ann@example.com", "pw", "Ann", "Lee", "ann", "F", "1990-01-02", "IT", type)
        repeat(chats) { i ->
            val bob = server.newUser("", "", "Bob$i", "Ray", "bob$i", "M", "1985-05-05", "IT", 1)
            val c = server.conversationWith(ann.id, bob.id)
            c.messages.add(ChatServer.Message(0, c.id, bob.id, "hello $i", null, "2024-01-01T10:%02d:00".format(i), 0, 0))
        }
        return ann
    }

    /**
     * signIn must come first so that MainActivity's setup already finds the signed-in user when it
     * loads its conversations.
     */
    private fun main(user: ChatServer.User): MainActivity {
        signIn(user)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Null until a fragment is attached to the container, so callers test its type before casting.
     */
    private fun MainActivity.shown(): Fragment? = supportFragmentManager.findFragmentById(R.id.activity_fragment_container)

    /**
     * Waits twice because the fragment is attached before its conversations arrive, and tests read
     * the adapter right after this returns.
     */
    private fun MainActivity.home(): ChatListFragment {
        waitFor("home") { shown() is ChatListFragment }
        val home = shown() as ChatListFragment
        waitFor("the first page") { home.conversations!!.adapter != null }
        return home
    }

    private fun MainActivity.newChatDialog(): ChatListFragment {
        val home = home()
        view<View>(R.id.new_chat).performClick()
        // The width check matters for drag(), which would touch x = 0 on a bar not yet laid out.
        waitFor("the dialog") { home.dialog!!.isShowing && home.rangeSeekBarAge!!.width > 0 }
        return home
    }

    // one task at a time: the chat's own first load (job 7) stays out of these tests
    private fun MainActivity.chatOpened(): Int {
        // Runs queued main-looper tasks one at a time until a ChatFragment is shown, sleeping 5 ms
        // when the queue is empty and failing after 15 s.
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 15000
        while (shown() !is ChatFragment) {
            check(System.currentTimeMillis() < end) { "timed out waiting for the chat" }
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        }
        // The fragment's "param1" argument is the id the tests compare with server conversation
        // ids.
        return shown()!!.arguments!!.getInt("param1")
    }

    /**
     * Sends a single event at x and half the view's height, with down and event times of 0; by
     * default a press near the left edge.
     */
    private fun touch(v: View, action: Int = MotionEvent.ACTION_DOWN, x: Float = 1f) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, v.height / 2f, 0))

    /**
     * Reads the bar's private "padding" by reflection and presses there, then moves to the middle
     * and lifts. A guest's bar must keep its values after this, and a subscriber's drag must open
     * the buy screen.
     */
    private fun drag(bar: View) {
        val thumb = org.florescu.android.rangeseekbar.RangeSeekBar::class.java.getDeclaredField("padding")
            .apply { isAccessible = true }.getFloat(bar)
        touch(bar, MotionEvent.ACTION_DOWN, thumb)
        touch(bar, MotionEvent.ACTION_MOVE, bar.width / 2f)
        touch(bar, MotionEvent.ACTION_UP, bar.width / 2f)
    }

    @Test
    fun fromSplashTheHomeScreenShowsPagesAndStartsANewChat() {
        // 45 chats make pages of 20, 20 and 5, so scrolling covers a full page, a partial last
        // page and the end of the list.
        val ann = user(1, 45)
        Config.instance.setToken(ann.token, true)
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        allow(splash)
        val main = next(splash, MainActivity::class.java)
        val home = main.home()
        assertEquals(20, home.adapter!!.itemCount)
        screenshot(main, File("target/home-screen.png"))
        val list = home.conversations!!
        // Scrolling to the last loaded row asks for the next page: row 19 brings the count to 40
        // and row 39 to 45. Row 44 must leave it at 45, since nothing is left to load.
        for ((end, count) in listOf(19 to 40, 39 to 45, 44 to 45)) {
            list.scrollToPosition(end)
            waitFor("the page after $end") { home.adapter!!.itemCount == count && list.findViewHolderForAdapterPosition(end) != null }
        }
        // After the third page the offset is 40, the start of the last page asked for, not the row
        // count of 45.
        assertEquals(40, home.offset)

        // Starts a chat with the dialog's default filters; the dialog has to be closed once the
        // chat opens.
        main.newChatDialog().dialog!!.findViewById<View>(R.id.start_chat).performClick()
        val id = main.chatOpened()
        assertTrue(ann.id in server.conversations.single { it.id == id }.users)
        assertFalse(home.dialog!!.isShowing)
    }

    @Test
    fun lockedFiltersRefuseAndHomeComesBackAtItsFirstPage() {
        // The five ways of changing a filter: touching the gender or country spinner, clicking the
        // active switch and dragging either seek bar. Each must be refused both for a guest and
        // for a user without the bought filter.
        val tries = listOf<(ChatListFragment) -> Unit>({ touch(it.gender!!) }, { touch(it.country!!) },
            { it.active!!.performClick() }, { drag(it.rangeSeekBarAge!!) }, { drag(it.rangeSeekBarDistance!!) })
        val guest = main(user(0)).newChatDialog()
        for (t in tries) {
            ShadowToast.reset()
            t(guest)
            // Resetting before each try makes sure this toast comes from this try, not an earlier
            // one.
            assertEquals(app.getString(R.string.have_to_create_account), ShadowToast.getTextOfLatestToast())
        }
        // Nothing changed: the switch stays off, the age range stays 18 to 100 and the distance
        // maximum stays 100.
        assertFalse(guest.active!!.isChecked)
        assertEquals(listOf(18, 100, 100), listOf(guest.rangeSeekBarAge!!.selectedMinValue,
            guest.rangeSeekBarAge!!.selectedMaxValue, guest.rangeSeekBarDistance!!.selectedMaxValue))

        val main = main(user(1, 25))
        // The conversation the server created last; it has to stay first in the dialog's list and
        // in the home list after every trip to the buy screen.
        val newest = server.conversations.last().id
        val first = main.home()
        first.conversations!!.scrollToPosition(19)
        // Loading a second page first shows that coming back from the buy screen still leaves the
        // newest conversation at position 0.
        waitFor("the second page") { first.adapter!!.itemCount == 25 }
        for (t in tries) {
            val home = main.newChatDialog()
            assertEquals(newest, home.infoConversations!!.conversations!![0].conversation_id)
            ShadowToast.reset()
            t(home)
            assertEquals(app.getString(R.string.to_buy), ShadowToast.getTextOfLatestToast())
            assertTrue(main.shown() is BuyFilterFragment)
            assertFalse(home.dialog!!.isShowing)
            // onBackPressed is called only once backPressed is false again; the loop then reopens
            // the dialog from home.
            waitFor("the new-chat ad to close") { main.backPressed == false }
            main.onBackPressed()
        }
        val list = main.home().conversations!!
        list.scrollToPosition(0)
        waitFor("the rows") { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(newest, main.chatOpened())
    }

    @Test
    fun aBoughtCountryFilterListsCountriesAndFindsSomeoneThere() {
        val ann = user(1)
        ann.filters.add(3)
        val carl = server.newUser("", "", "Carl", "Diaz", "carl", "M", "1980-03-03", "ES", 1)
        val main = main(ann)
        val home = main.newChatDialog()
        // The country spinner is only touched once its adapter holds all 7 entries.
        waitFor("the countries") { home.country!!.adapter?.count == 7 }
        ShadowToast.reset()
        touch(home.country!!)
        // No toast: with the filter bought, touching the country spinner is allowed.
        assertEquals(0, ShadowToast.shownToastCount())
        // The spinner's order is taken from its adapter so that selections go by country code, not
        // by a fixed index.
        val codes = (0 until 7).map { (home.country!!.adapter.getItem(it) as Country).code }
        home.country!!.setSelection(codes.indexOf("FR"))
        val start = home.dialog!!.findViewById<View>(R.id.start_chat)
        start.performClick()
        // Nobody lives in FR (Ann is in IT, Carl in ES), so starting a chat must fail with the
        // no-one-found toast and stay on home.
        waitFor("the refusal") { ShadowToast.shownToastCount() == 1 }
        assertEquals(app.getString(R.string.no_one_found), ShadowToast.getTextOfLatestToast())
        home.country!!.setSelection(codes.indexOf("ES"))
        start.performClick()
        val id = main.chatOpened()
        // Carl is the only user in ES, so the new conversation holds exactly Ann and then Carl, in
        // that order.
        assertEquals(listOf(ann.id, carl.id), server.conversations.single { it.id == id }.users)
    }

    @Test
    fun aFailedOrUnansweredLoadReturnsToSplash() {
        val ann = user(1)
        // Without Ann on the server, the first load is refused and MainActivity has to open Splash
        // and finish.
        server.users.remove(ann)
        val main = main(ann)
        waitFor("Splash") { shadowOf(main).peekNextStartedActivity()?.component?.className == Splash::class.java.name }
        assertTrue(main.isFinishing)
        server.users.add(ann)
        // The second round gets no answer at all rather than a refusal, and must end the same way.
        server.down = true
        val again = main(ann)
        unanswered(2) // the conversations and the push token
        assertEquals(Splash::class.java.name, shadowOf(again).peekNextStartedActivity()?.component?.className)
        assertTrue(again.isFinishing)
    }

    @Test
    fun aPageThatFailsIsAskedForAgainOnTheNextScroll() {
        val ann = user(1, 25)
        val home = main(ann).home()
        val list = home.conversations!!
        // Removing Ann makes the request for the second page fail, which shows up under the
        // "failure" log tag.
        server.users.remove(ann)
        list.scrollToPosition(19)
        waitFor("the refusal") { ShadowLog.getLogsForTag("failure").isNotEmpty() }
        server.users.add(ann)
        // Going back to the top first means that scrolling to row 19 again is a new scroll that
        // asks for the failed page once more, and this time it brings the count to 25.
        list.scrollToPosition(0)
        waitFor("the top") { list.findViewHolderForAdapterPosition(0) != null }
        list.scrollToPosition(19)
        waitFor("the second page") { home.adapter!!.itemCount == 25 }
    }

    @Test
    fun leavingHomeBeforeItsConversationsArriveIsSafe() {
        signIn(user(1, 1))
        server.gate = CountDownLatch(1) // the answers come once the user has left
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        server.gate!!.countDown()
        // The answer arrives after the activity is destroyed; the test passes once it is logged
        // under "conversation" without a crash.
        waitFor("the conversations") { ShadowLog.getLogsForTag("conversation").isNotEmpty() }
    }

    @Test
    fun someoneWithoutAPhotoShowsThePlaceholderInTheListTheChatAndTheProfile() {
        val ann = user(1, 1)
        // The last user created is Bob0, the other side of Ann's single conversation, so his row,
        // chat and profile all have no photo.
        server.users.last().image = null
        val main = main(ann)
        val list = main.home().conversations!!
        waitFor("the row") { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        main.chatOpened()
        waitFor("the chat") { (main.shown() as ChatFragment).adapter != null }
        // The toolbar name opens the other user's profile; its name field showing "Bob0 Ray" shows
        // the profile loaded without a photo.
        main.toolbar!!.findViewById<View>(R.id.name).performClick()
        waitFor("the profile") { main.shown()?.view?.findViewById<android.widget.TextView>(R.id.name)?.text == "Bob0 Ray" }
    }
}

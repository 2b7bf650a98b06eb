/*
 * Drives the app's photo flows under Robolectric: picking from the gallery or a camera, cropping,
 * and the upload that follows, on the sign-up form, the profile screen and a chat. Each test
 * builds a known image with photo and passes it to pick, which opens the photo dialog, answers the
 * started picker intent and presses crop. The test then waits on the fake server or StorageServer
 * and checks the stored bytes with assertCropped. StorageServer.refuse is shared static state that
 * some tests set to make uploads fail, and accept clears it after every test.
 */
package us.mivavan.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonParser
import com.isseiaoki.simplecropview.CropImageView
import host.ChatServer
import host.StorageServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import us.mivavan.chat.activity.LoginActivity
import us.mivavan.chat.activity.MainActivity
import us.mivavan.chat.fragments.ChatFragment
import java.io.File
import kotlin.math.abs

/**
 * Native graphics mode makes Bitmap, Canvas and image encoding real, so pixel colours and sizes
 * read back from stored images carry meaning.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoTest : AppTest() {
    /**
     * Runs after every test, failing ones included, so a refusal set mid-test never reaches the
     * next test.
     */
    @After fun accept() { StorageServer.refuse = false }

    /** A w x h photo file: green, with the centred 75% square red on its left half and blue on its right. */
    private fun photo(w: Int, h: Int): Uri {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // The square's side is 75% of the shorter edge. For example, 200 x 100 gives s = 75, x =
        // 62.5 and y = 12.5, and the tests expect a crop that keeps exactly this square.
        val s = minOf(w, h) * 0.75f
        val (x, y) = (w - s) / 2 to (h - s) / 2
        Canvas(b).apply {
            drawColor(Color.GREEN)
            drawRect(x, y, x + s / 2, y + s, Paint().apply { color = Color.RED })
            drawRect(x + s / 2, y, x + s, y + s, Paint().apply { color = Color.BLUE })
        }
        // The file name carries only the width, so two photos of the same width share one file;
        // each Uri is used right after it is made.
        val file = File(app.cacheDir, "photo$w.png")
        file.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun assertCropped(stored: ByteArray?, size: Int) {
        val b = BitmapFactory.decodeByteArray(stored, 0, stored!!.size)
        assertEquals(size to size, b.width to b.height)
        // Compares the blue, green and red bytes (shifts 0, 8 and 16; alpha is ignored) and
        // accepts a summed difference under 60, which leaves room for lossy encoding of the stored
        // .jpg.
        fun near(x: Int, y: Int, c: Int) = b.getPixel(x, y).let { p -> (0..16 step 8).sumOf { abs((p shr it and 255) - (c shr it and 255)) } < 60 }
        // Samples 2 px in from each corner. With size 75, e = 72, so (2,2) and (2,72) must be red
        // and (72,2) and (72,72) blue; this holds only if the crop kept the centred square
        // unflipped and unrotated.
        val e = size - 3
        assertTrue(near(2, 2, Color.RED) && near(2, e, Color.RED) && near(e, 2, Color.BLUE) && near(e, e, Color.BLUE))
    }

    /**
     * Taps the view that opens the photo dialog, picks the Uri in the gallery (or the camera saves
     * it where it is told, and answers with no intent) and, once shown, crops it.
     */
    private fun pick(activity: FragmentActivity, opener: Int, uri: Uri, crop: Boolean = true, camera: Boolean = false) {
        // opener is the view whose click shows the dialog: rel_edit on the sign-up and profile
        // screens, attach in a chat.
        activity.view<View>(opener).performClick()
        // The dialog fragment may be added after the click returns, so the test waits for the
        // "dialog" tag before using its buttons.
        waitFor("the photo dialog") { activity.supportFragmentManager.findFragmentByTag("dialog") != null }
        (activity.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog!!
            .findViewById<View>(if (camera) R.id.camera else R.id.gallery).performClick()
        // Peeks rather than pops, so the started intent stays recorded; receiveResult then
        // delivers the answer as if the picker returned.
        val picker = shadowOf(activity).peekNextStartedActivityForResult().intent
        if (camera) {
            // EXTRA_OUTPUT is where the app asked the camera to write. The test copies the photo
            // there and answers RESULT_OK with a null intent, the way a camera reports a photo
            // saved to that Uri.
            val out = picker.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            app.contentResolver.openOutputStream(out)!!.use { o -> app.contentResolver.openInputStream(uri)!!.use { it.copyTo(o) } }
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, null)
        } else {
            assertEquals(Intent.ACTION_PICK, picker.action)
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        }
        // With crop false the photo is expected never to reach the crop screen, as for an
        // unreadable file, so waiting for CropImageView would only time out.
        if (!crop) return
        // Crop is pressed only once CropImageView shows a drawable, so the crop runs on the loaded
        // photo.
        waitFor("the photo to load") { activity.findViewById<CropImageView>(R.id.cropImageView)?.drawable != null }
        activity.view<View>(R.id.crop_button).performClick()
    }

    private fun signUpForm(): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.view<View>(R.id.sign_up).performClick()
        // Idles the main looper so the screen opened by sign_up is in place before normal is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle()
        login.view<View>(R.id.normal).performClick()
        // The test treats the country spinner's adapter as the sign that the form is ready to use.
        waitFor("countries") { login.findViewById<Spinner>(R.id.country)?.adapter != null }
        return login
    }

    private fun fill(login: LoginActivity) = mapOf(R.id.name to "Bo", R.id.surname to "Ray", R.id.email to "bo@example.com",
        R.id.nickname to "bo", R.id.pwd to "pw", R.id.birthday to "02/01/1990").forEach { (id, text) -> login.view<TextView>(id).text = text }

    private fun main(user: ChatServer.User): MainActivity {
        signIn(user)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun ann() = server.newUser("ann@example.com", "pw", "Ann", "Lee", "ann", "F", "1990-01-02", "IT", 1)

    /** Ann's chat with Bo, who has sent [said], opened as ChatListFragment opens it. */
    private fun chat(me: ChatServer.User, vararg said: String): Pair<MainActivity, ChatServer.Conversation> {
        val bo = server.newUser("bo@example.com", "pw", "Bo", "Ray", "bo", "M", "1991-01-02", "IT", 1)
        val chat = server.conversationWith(me.id, bo.id)
        // Each text is posted to the fake server as a message from Bo, so the chat already holds
        // it when Ann opens it. The text goes into the JSON unescaped, so it must contain no
        // quotes or backslashes.
        said.forEach { server.sendMessage(bo, JsonParser.parseString("""{"conversation_id":${chat.id},"text":"$it"}""").asJsonObject) }
        val main = main(me)
        main.switchToFragment(ChatFragment.newInstance(chat.id), false)
        return main to chat
    }

    /**
     * Tests call this before attaching a photo, and again after coming back from a crop screen.
     */
    private fun loaded(main: MainActivity) = waitFor("messages") { main.findViewById<RecyclerView>(R.id.messages)?.adapter != null }

    @Test
    fun signUpWithAPhotoStoresItAndRegistersItsPath() {
        val login = signUpForm()
        // The 2000 x 1800 photo yields a 1350 px square (75% of 1800), yet the form and storage
        // both expect 1280 px, so the cropped photo must come out scaled down to that size.
        pick(login, R.id.rel_edit, photo(2000, 1800))
        // The form is filled only after the spinner has its adapter again, once the crop screen
        // has closed.
        waitFor("countries") { login.findViewById<Spinner>(R.id.country)?.adapter != null }
        assertEquals(1280, login.view<ImageView>(R.id.image).drawable.intrinsicWidth)
        fill(login)
        login.view<View>(R.id.send).performClick()
        waitFor("registration") { login.isFinishing }
        val image = server.users.single { it.email == "bo@example.com" }.image!!
        // The server keeps the path with a leading slash; drop(1) turns it into the key form that
        // StorageServer.stored takes.
        assertTrue(image, image.matches(Regex("/media/users/\\w+\\.jpg")))
        assertCropped(StorageServer.stored(image.drop(1)), 1280)
    }

    @Test
    fun newProfilePhotoIsStoredPostedAndShownInTheDrawer() {
        val me = ann()
        val main = main(me)
        // Tapping the drawer header leads to the screen whose rel_edit opens the photo dialog.
        main.view<NavigationView>(R.id.nav_view).getHeaderView(0).performClick()
        pick(main, R.id.rel_edit, photo(200, 100))
        waitFor("/image") { !me.image.isNullOrEmpty() }
        assertTrue(me.image, me.image!!.matches(Regex("/media/users/\\w+\\.jpg")))
        // 200 x 100 gives a 75 px square, which is stored at that size unscaled.
        assertCropped(StorageServer.stored(me.image!!.drop(1)), 75)
        val drawer = main.view<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<ImageView>(R.id.image_profile)
        // The header is checked by its bitmap width: 75 shows that the new photo reached the
        // drawer.
        waitFor("the drawer photo") { (drawer.drawable as? BitmapDrawable)?.bitmap?.width == 75 }
    }

    @Test
    fun photoMessageIsStoredSentAndShownInTheChat() {
        val me = ann()
        // Bo's one earlier message means the photo message makes the count two.
        val (main, chat) = chat(me, "Hola Mira")
        loaded(main)
        pick(main, R.id.attach, photo(200, 100))
        waitFor("the message") { chat.messages.size == 2 }
        val image = chat.messages.last().image!!
        // Unlike profile photos, a chat message keeps only the file name; the file itself lives
        // under media/others/.
        assertTrue(image, image.matches(Regex("\\w+\\.jpg")))
        assertCropped(StorageServer.stored("media/others/$image"), 75)
        // The row counts as showing the photo only when its progress bar is gone and its ImageView
        // is visible and 75 px wide, the stored photo's size.
        waitFor("the photo in the chat") {
            val row = main.findViewById<RecyclerView>(R.id.messages)?.getChildAt(0)
            row?.findViewById<View>(R.id.progress_bar)?.visibility == View.GONE &&
                row.findViewById<ImageView>(R.id.imageView).let { it.visibility == View.VISIBLE && it.layoutParams.width == 75 }
        }
    }

    @Test
    fun aPhotoFromTheCameraReachesEachCropScreen() {
        // Registers an activity for ACTION_IMAGE_CAPTURE, so a camera intent resolves in the
        // test's package manager.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        val me = ann()
        val (main, chat) = chat(me)
        loaded(main)
        // The camera path is run on all three crop screens in turn, each with its own width and so
        // its own file. 300 x 100 and 400 x 100 still give 75 px squares.
        pick(main, R.id.attach, photo(200, 100), camera = true)
        // The chat starts empty, so one message means the photo was sent, and a missing crop
        // button means the crop screen has closed.
        waitFor("the message") { chat.messages.size == 1 && main.findViewById<View>(R.id.crop_button) == null }
        main.view<NavigationView>(R.id.nav_view).getHeaderView(0).performClick()
        pick(main, R.id.rel_edit, photo(300, 100), camera = true)
        waitFor("/image") { !me.image.isNullOrEmpty() }
        val login = signUpForm()
        pick(login, R.id.rel_edit, photo(400, 100), camera = true)
        waitFor("the form") { login.findViewById<ImageView>(R.id.image)?.drawable?.intrinsicWidth == 75 }
    }

    @Test
    fun leavingACropScreenWhileItCropsKeepsThePhotoThatWasThere() {
        val login = signUpForm()
        pick(login, R.id.rel_edit, photo(200, 100))
        // Back is pressed right after crop is clicked, while cropping may still be running. The
        // form had no photo, so its bitmap must stay null.
        login.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(login.bitmap)
        val main = main(ann())
        main.view<NavigationView>(R.id.nav_view).getHeaderView(0).performClick()
        pick(main, R.id.rel_edit, photo(200, 100))
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(main.bitmap)
    }

    @Test
    fun aSignUpPhotoThatCannotBeUploadedLetsTheUserSendAgain() {
        val login = signUpForm()
        pick(login, R.id.rel_edit, photo(200, 100))
        waitFor("countries") { login.findViewById<Spinner>(R.id.country)?.adapter != null }
        fill(login)
        // Refusal is switched on only after the photo is picked and the form filled, so only the
        // uploads that send starts are refused.
        StorageServer.refuse = true
        login.view<View>(R.id.send).performClick()
        waitFor("the error") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.there_was_an_error) }
        StorageServer.refuse = false
        // checkedPerformClick fails if the send button is hidden or disabled, so this shows the
        // error left it usable.
        shadowOf(login.view<View>(R.id.send)).checkedPerformClick()
        waitFor("registration") { login.isFinishing }
    }

    @Test
    fun aPhotoMessageTheServerDoesNotAnswerLeavesTheCropScreenOpen() {
        val (main, chat) = chat(ann())
        loaded(main)
        // With the fake server down, the photo message gets no answer.
        server.down = true
        pick(main, R.id.attach, photo(200, 100))
        unanswered(1)
        // No dialog is left showing, and the crop screen stays open with nothing sent.
        assertNull(main.dialog?.takeIf { it.isShowing })
        assertTrue(main.findViewById<View>(R.id.crop_button) != null && chat.messages.isEmpty())
    }

    @Test
    fun photosThatCannotBeReadOrUploadedAreNotSaved() {
        val me = ann()
        val (main, chat) = chat(me)
        // Checks the toast count as well as the text, because ShadowToast keeps earlier toasts and
        // the latest text alone would still match after the first error.
        fun error(count: Int) = waitFor("an error") {
            ShadowToast.shownToastCount() == count && ShadowToast.getTextOfLatestToast() == app.getString(R.string.there_was_an_error)
        }
        loaded(main)
        // gone.jpg is never written, so the photo is expected to fail before the crop screen; crop
        // = false keeps pick from waiting for it.
        pick(main, R.id.attach, Uri.fromFile(File(app.cacheDir, "gone.jpg")), crop = false)
        error(1)
        waitFor("back in the chat") { main.findViewById<View>(R.id.crop_button) == null }
        // From here uploads are refused: the chat photo must leave no message and no open dialog.
        StorageServer.refuse = true
        loaded(main)
        pick(main, R.id.attach, photo(200, 100))
        waitFor("back in the chat") { main.findViewById<View>(R.id.crop_button) == null }
        assertTrue(chat.messages.isEmpty())
        assertNull(main.dialog?.takeIf { it.isShowing })
        main.view<NavigationView>(R.id.nav_view).getHeaderView(0).performClick()
        pick(main, R.id.rel_edit, photo(200, 100))
        error(2)
        // The refused profile photo must leave Ann's image as the empty string, with no new path.
        assertEquals("", me.image)
    }
}

/*
 * Checks the app's photo upload through LoadImage against the local StorageServer, and that
 * Picasso can then download the stored file. Each test starts the storage server before it runs
 * and stops it afterwards, clearing refuse so a refusing test does not leak into the next one.
 * upload() returns the transfer's final state, so one test can check success and stored bytes and
 * the other failure and an empty slot.
 */
package us.mivavan.chat

import android.graphics.Bitmap
import android.os.Looper
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import host.StorageServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import us.mivavan.chat.configuration.Config
import us.mivavan.chat.configuration.LoadImage
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoadImageTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() = StorageServer.start()

    @After fun stop() {
        StorageServer.refuse = false
        StorageServer.stop()
    }

    /** Uploads through the app's LoadImage and idles the main looper until the transfer ends. */
    private fun upload(name: String): TransferState? {
        var end: TransferState? = null
        // A small 8×6 bitmap, whose size is checked again after Picasso downloads it.
        val bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)
        LoadImage.getInstance().startLoader(app, "media/users/", name, bitmap).setTransferListener(object : TransferListener {
            override fun onStateChanged(id: Int, state: TransferState) {
                if (state == TransferState.COMPLETED || state == TransferState.FAILED) end = state
            }
            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {}
            // Any error ends the wait as FAILED, even if no FAILED state change follows.
            override fun onError(id: Int, ex: Exception) { end = TransferState.FAILED }
        })
        val deadline = System.currentTimeMillis() + 20_000
        while (end == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return end
    }

    @Test
    fun uploadedPhotoIsStoredAndPicassoLoadsIt() {
        val name = LoadImage.getInstance().getNameImage()
        assertEquals(TransferState.COMPLETED, upload(name))
        // The stored bytes must equal the JPEG the app wrote as name.jpg in its files directory
        // before uploading.
        assertArrayEquals(File(app.filesDir, "$name.jpg").readBytes(), StorageServer.stored("media/users/$name.jpg"))

        Robolectric.setupContentProvider(PicassoProvider::class.java) // what Android does with the manifest's provider
        var loaded: Bitmap? = null
        // Picasso's synchronous get() refuses to run on the main thread, so it runs on a worker
        // thread and join waits for the bitmap.
        thread { loaded = Picasso.get().load(Config.instance.getUrlImage("/media/users/$name.jpg")).get() }.join()
        assertEquals(8, loaded!!.width)
        assertEquals(6, loaded!!.height)
    }

    @Test
    fun refusedUploadFails() {
        StorageServer.refuse = true
        assertEquals(TransferState.FAILED, upload("refused"))
        // A refused upload must leave nothing stored under its key.
        assertNull(StorageServer.stored("media/users/refused.jpg"))
    }
}

/*
 * Lets the user take a photo or choose one from the gallery, then gives the image Uri to an
 * ImageCropFragment through the hosting LoginActivity. onCreate stores the host as a CommonLogin
 * bridge, and onCreateDialog wires the two icons to launch the camera or the picker, each with its
 * own request code. selectedImage carries the camera's target Uri from takePhoto to
 * onActivityResult. That method checks the code and RESULT_OK, picks the Uri, calls callCrop and
 * then dismisses the dialog.
 */
package us.mivavan.chat.dialog

import android.app.Activity.RESULT_OK
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment

import java.io.File

import us.mivavan.chat.R
import us.mivavan.chat.activity.LoginActivity
import us.mivavan.chat.fragments.ImageCropFragment
import us.mivavan.chat.interfaces.CommonLogin

class DialogGetDataFrom : DialogFragment() {

    lateinit var camera: ImageView
    lateinit var gallery: ImageView

    /**
     * Set to the FileProvider Uri before the camera launches, then replaced by whatever Uri the
     * result delivers.
     */
    private var selectedImage: Uri? = null
    private var bridge: CommonLogin? = null

    lateinit var alertDialog: AlertDialog

    companion object {
        /**
         * Only their difference matters: each result is matched back to the action that launched
         * it.
         */
        private const val REQUEST_IMAGE_CAPTURE = 1
        private const val PICTURE_TAKEN_FROM_GALLERY = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the host is not a LoginActivity, and leaves bridge null if there is
        // no activity.
        bridge = activity as LoginActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(activity!!)
        val view = activity!!.layoutInflater.inflate(R.layout.take_photo, null)

        camera = view.findViewById(R.id.camera)
        gallery = view.findViewById(R.id.gallery)

        // Clicks only start another activity, and all handling of the image happens later in
        // onActivityResult.
        camera.setOnClickListener { takePhoto() }
        gallery.setOnClickListener { getPictureFromGallery() }
        builder.setView(view)

        alertDialog = builder.create()

        return alertDialog
    }

    private fun takePhoto() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera saves the photo to a file of the app's, shared through its FileProvider
        selectedImage = FileProvider.getUriForFile(activity!!, activity!!.packageName + ".photos",
            File(activity!!.cacheDir, "photo.jpg"))
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImage)
        // With no camera app installed the intent is skipped silently, and the dialog stays open.
        if (takePictureIntent.resolveActivity(activity!!.packageManager) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
        }
    }

    private fun getPictureFromGallery() {
        val photoPickerIntent = Intent(Intent.ACTION_PICK)
        photoPickerIntent.type = "image/*"
        startActivityForResult(photoPickerIntent, PICTURE_TAKEN_FROM_GALLERY)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A RESULT_OK is needed in each branch, so a cancelled capture or pick leaves
        // selectedImage unused.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            val extras = data?.extras
            // The result may carry no intent or no Uri: the photo is in the file given above
            selectedImage = data?.data ?: selectedImage
            callCrop(selectedImage)
            // This runs only after onCreateDialog has set alertDialog, because the lateinit field
            // throws if it was never assigned.
            alertDialog.dismiss()
        }

        if (requestCode == PICTURE_TAKEN_FROM_GALLERY && resultCode == RESULT_OK) {
            // A gallery result without an intent throws here, since only the camera branch falls
            // back to a stored Uri.
            selectedImage = data!!.data
            callCrop(selectedImage)
            alertDialog.dismiss()
        }
    }


    /**
     * Wraps the Uri in a new crop fragment and asks the host, through CommonLogin.replaceFragment,
     * to show it.
     */
    private fun callCrop(bitmap: Uri?) {


        // A null Uri throws here, so a gallery result must carry data.data.
        bridge!!.replaceFragment(
            ImageCropFragment.newInstance(bitmap!!)
        )


    }
}

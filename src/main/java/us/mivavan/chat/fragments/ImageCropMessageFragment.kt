/*
 * Lets the user crop an image given by uri and send it as an image message in a conversation.
 * newInstance packs the uri and conversation id into the arguments, onCreate reads them back into
 * fields, and onCreateView loads the image into a CropImageView styled with the bubble colour and
 * wires the crop button. Pressing the button crops to a Bitmap and hands it to LoadImage under a
 * fresh name. When the transfer reports COMPLETED, a JSON message naming that file with a ".jpg"
 * suffix is posted to the MESSAGES endpoint. The wait dialog held by mBridge is opened on click
 * and dismissed by the crop, transfer and post outcomes.
 */
package us.mivavan.chat.fragments

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.google.gson.JsonObject
import com.isseiaoki.simplecropview.CropImageView
import com.isseiaoki.simplecropview.callback.CropCallback
import com.isseiaoki.simplecropview.callback.LoadCallback
import com.isseiaoki.simplecropview.callback.SaveCallback
import com.loopj.android.http.AsyncHttpResponseHandler
import cz.msebera.android.httpclient.Header
import kotlin.text.Charsets
import us.mivavan.chat.R
import us.mivavan.chat.common.BaseFragment
import us.mivavan.chat.configuration.Config
import us.mivavan.chat.configuration.LoadImage

/**
 * Use the [ImageCropMessageFragment.newInstance] factory method to
 * create an instance of this fragment.
 * Fragment for crop image and send in a conversation
 */
class ImageCropMessageFragment : BaseFragment() {

    /**
     * Returns the same constant name for this fragment on every call.
     */
    override fun getFragmentTag(): String {
        return "ImageCropMessageFragment"
    }

    /**
     * Image to crop, read from the arguments; it stays null when no arguments were set, and then
     * onCreateView loads nothing and wires no button.
     */
    private var uri: Uri? = null
    /**
     * Conversation the message is sent to; it stays 0 when there are no arguments, and getInt also
     * yields 0 when the key is absent.
     */
    private var conversation_id: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the values newInstance stored under the same keys; without arguments both fields
        // keep their defaults.
        if (arguments != null) {
            uri = arguments!!.getParcelable(ARG_PARAM1)
            conversation_id = arguments!!.getInt(ARG_PARAM2)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_crop_message, container, false)
        val cropImageView: CropImageView = view.findViewById(R.id.cropImageView)
        // Limits the cropped output to at most 1280 pixels on each side.
        cropImageView.setOutputMaxSize(1280, 1280)

        // Everything below runs only when uri is set; with a null uri the inflated view is
        // returned with no image and no click handling.
        uri?.let {
            cropImageView.startLoad(it, object : LoadCallback {
                // A successful load needs no further action.
                override fun onSuccess() {}

                // When the image cannot be loaded, shows an error toast and backs out of the
                // screen, but only while the fragment is still attached to an activity.
                override fun onError(e: Throwable?) {
                    Toast.makeText(activity, R.string.there_was_an_error, Toast.LENGTH_SHORT).show()
                    if (this@ImageCropMessageFragment.activity != null) {
                        this@ImageCropMessageFragment.activity!!.onBackPressed()
                    }
                }
            })
            // The crop frame starts at 75% of the image.
            cropImageView.setInitialFrameScale(0.75f)

            // Frame, handles and guides all use the same bubble colour, resolved through mBridge.
            this@ImageCropMessageFragment.mBridge!!
                    .let { cropImageView.setFrameColor(it.getColorRes(R.color.bubble_blue)) }

            this@ImageCropMessageFragment.mBridge!!
                    .let { cropImageView.setHandleColor(it.getColorRes(R.color.bubble_blue)) }

            this@ImageCropMessageFragment.mBridge!!
                    .let { cropImageView.setGuideColor(it.getColorRes(R.color.bubble_blue)) }

            // JPEG output, matching the ".jpg" suffix the sent message gives the file name.
            cropImageView.setCompressFormat(Bitmap.CompressFormat.JPEG)

            // Handles stay visible at all times, while the guide lines appear only during a touch.
            cropImageView.setHandleShowMode(CropImageView.ShowMode.SHOW_ALWAYS)
            cropImageView.setGuideShowMode(CropImageView.ShowMode.SHOW_ON_TOUCH)

            val button_crop: Button = view.findViewById(R.id.crop_button)

            button_crop.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The wait dialog opens before cropping and stays up through crop, upload and
                    // post. A crop error and each upload or post callback below close it.
                    this@ImageCropMessageFragment.mBridge!!.setDialog(R.string.wait_a_moment)
                    // Crops with no save destination; the cropped Bitmap arrives in onSuccess, and
                    // the SaveCallback only reports errors with a toast.
                    cropImageView.startCrop(null, object : CropCallback {
                        override fun onSuccess(cropped: Bitmap) {

                            // The name is generated once and used both for the transfer and for
                            // the message's image field, so both refer to the same file: a name N
                            // is sent as "N.jpg".
                            val nameImage = LoadImage.getInstance().getNameImage()

                            // Passes the cropped bitmap and the message-image folder from config
                            // to LoadImage, then attaches a listener to the transfer it returns.
                            LoadImage.getInstance().startLoader(this@ImageCropMessageFragment.activity!!,
                                    this@ImageCropMessageFragment.config!!.IMAGE_FOLDER_MEX,
                                    nameImage, cropped)
                                    .setTransferListener(object : TransferListener {
                                // Progress is not shown anywhere.
                                override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {

                                }

                                // Only COMPLETED triggers the post; every other state is ignored
                                // here.
                                override fun onStateChanged(id: Int, state: TransferState) {
                                    if (state == TransferState.COMPLETED) {
                                        // Message body: the conversation id, empty text and the
                                        // image file name with its ".jpg" suffix.
                                        val obj = JsonObject()
                                        obj.addProperty("conversation_id", conversation_id)
                                        obj.addProperty("text", "")
                                        obj.addProperty("image", "$nameImage.jpg")

                                        // Sends the JSON string through config.post to the
                                        // MESSAGES endpoint, with this activity as context.
                                        this@ImageCropMessageFragment.config!!
                                                .post(this@ImageCropMessageFragment.activity!!,
                                                        this@ImageCropMessageFragment.config!!
                                                                .MESSAGES, obj.toString(),
                                                        object : AsyncHttpResponseHandler() {
                                                            override fun onSuccess(statusCode: Int,
                                                                                   headers: Array<Header>,
                                                                                   responseBody: ByteArray) {
                                                                // Logs the server response, decoded as UTF-8, under
                                                                // the tag send_image.
                                                                Log.e("send_image", String(responseBody, Charsets.UTF_8))
                                                                // Closes the wait dialog only if one exists and is
                                                                // still showing.
                                                                this@ImageCropMessageFragment.mBridge!!.let {
                                                                    if (it.dialog != null) {
                                                                        val dialog = it.dialog!!
                                                                        if (dialog.isShowing) {
                                                                            dialog.dismiss()
                                                                        }
                                                                    }
                                                                }
                                                                // On a successful post the screen is left first, and
                                                                // only afterwards is the analytics event recorded.
                                                                this@ImageCropMessageFragment.activity!!.onBackPressed()


                                                                // Records a "Send image" event carrying the sender's
                                                                // user id from config.
                                                                Answers.getInstance().logCustom(CustomEvent("Send image")
                                                                        .putCustomAttribute("Sender id", this@ImageCropMessageFragment.config!!.userId))
                                                            }

                                                            // A failed post prints the error and closes the
                                                            // dialog, but unlike success it stays on this screen
                                                            // and shows no toast.
                                                            override fun onFailure(statusCode: Int,
                                                                                   headers: Array<Header>?,
                                                                                   responseBody: ByteArray?,
                                                                                   error: Throwable) {
                                                                error.printStackTrace()
                                                                this@ImageCropMessageFragment.mBridge!!.let {
                                                                    if (it.dialog != null) {
                                                                        val dialog = it.dialog!!
                                                                        if (dialog.isShowing) {
                                                                            dialog.dismiss()
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        })
                                    }
                                }

                                // A transfer error prints the exception, closes the dialog and
                                // leaves the screen, with no toast and no message posted.
                                override fun onError(id: Int, ex: Exception) {
                                    ex.printStackTrace()
                                    this@ImageCropMessageFragment.mBridge!!.let {
                                        if (it.dialog != null) {
                                            val dialog = it.dialog!!
                                            if (dialog.isShowing) {
                                                dialog.dismiss()
                                            }
                                        }
                                    }

                                    this@ImageCropMessageFragment.activity!!.onBackPressed()
                                }
                            })
                        }

                        // A crop failure closes any dialog and shows an error toast, while staying
                        // on this screen.
                        override fun onError(e: Throwable?) {
                            e!!.printStackTrace()
                            this@ImageCropMessageFragment.mBridge!!.dialog?.dismiss()
                            Toast.makeText(activity, R.string.there_was_an_error, Toast.LENGTH_SHORT).show()
                        }

                        fun onError() {}
                    }, object : SaveCallback {
                        // Nothing is done on save success; an error only shows a toast.
                        override fun onSuccess(outputUri: Uri) {}

                        override fun onError(e: Throwable?) {
                            Toast.makeText(activity, R.string.there_was_an_error, Toast.LENGTH_SHORT).show()
                        }
                    })
                }
            })
        }
        return view
    }

    companion object {
        /**
         * Argument keys stay private, so only newInstance writes them and only onCreate reads
         * them.
         */
        private val ARG_PARAM1 = "param1"
        private val ARG_PARAM2 = "param2"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.

         * @return A new instance of fragment ImageCropMessageFragment.
         */
        fun newInstance(uri: Uri, conversation_id: Int): ImageCropMessageFragment {
            // Stores the uri as a Parcelable and the id as an Int in a new Bundle, so onCreate can
            // read them back under the same keys.
            val fragment = ImageCropMessageFragment()
            val args = Bundle()
            args.putParcelable(ARG_PARAM1, uri)
            args.putInt(ARG_PARAM2, conversation_id)
            fragment.arguments = args
            return fragment
        }
    }
}

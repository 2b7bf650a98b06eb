/*
 * Shows a picked image in a square crop view and, when the user taps the crop button, hands the
 * cropped bitmap to the hosting LoginActivity through its Bitmaps property and then goes back.
 * newInstance puts the image Uri into the arguments. onCreate reads the Uri back and takes the
 * activity as the place to put the result. onCreateView then loads the image and wires the crop
 * button. A load failure leaves the screen at once, while crop and save failures show a short
 * error toast.
 */
package us.mivavan.chat.fragments

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import com.isseiaoki.simplecropview.CropImageView
import com.isseiaoki.simplecropview.callback.CropCallback
import com.isseiaoki.simplecropview.callback.LoadCallback
import com.isseiaoki.simplecropview.callback.SaveCallback

import us.mivavan.chat.R
import us.mivavan.chat.activity.LoginActivity
import us.mivavan.chat.common.BaseLoginFragment
import us.mivavan.chat.interfaces.Bitmaps

class ImageCropFragment : BaseLoginFragment() {

    /**
     * The image to crop, read from the arguments in onCreate; when it is null, onCreateView
     * neither loads an image nor wires the crop button, so the screen shows an empty crop view.
     */
    private var uri: Uri? = null

    var bitmaps: Bitmaps? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            uri = this.arguments!!.getParcelable(ARG_PARAM1)
        }
        // The host must be a LoginActivity, which is used as the Bitmaps receiver; any other host
        // makes this cast throw.
        bitmaps = activity as LoginActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_image_crop, container, false)
        val cropImageView: CropImageView = view.findViewById(R.id.cropImageView)
        // Caps the cropped output at 1280 by 1280 pixels; with the 1:1 ratio set below, the result
        // is a square no larger than that.
        cropImageView.setOutputMaxSize(1280, 1280)
        if (uri != null) {
            cropImageView.startLoad(uri, object : LoadCallback {
                override fun onError(e: Throwable?) {
                    if (activity != null) {
                        // An image that cannot be loaded leaves nothing to crop, so the screen
                        // closes itself; the activity check avoids a crash when the fragment is
                        // already detached.
                        activity!!.onBackPressed()
                    }
                }

                override fun onSuccess() {

                }
            })
            cropImageView.initialFrameScale = 0.75f
            cropImageView.setCustomRatio(1, 1)
            cropImageView.setFrameColor(bridge!!.getColorRes(R.color.bubble_blue))
            cropImageView.setHandleColor(bridge!!.getColorRes(R.color.bubble_blue))
            cropImageView.setGuideColor(bridge!!.getColorRes(R.color.bubble_blue))
            cropImageView.compressFormat = Bitmap.CompressFormat.JPEG
            cropImageView.handleShowMode = CropImageView.ShowMode.SHOW_ALWAYS
            cropImageView.guideShowMode = CropImageView.ShowMode.SHOW_ON_TOUCH
            val btnCrop: Button = view.findViewById(R.id.crop_button)
            btnCrop.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    cropImageView.startCrop(null, object : CropCallback {
                        override fun onError(e: Throwable) {
                            if (activity != null)
                                Toast.makeText(activity, activity!!.resources.getString(R.string.there_was_an_error), Toast.LENGTH_SHORT).show()
                        }

                        override fun onSuccess(cropped: Bitmap) {
                            // A crop that ends after the user has left this screen is dropped.
                            if (activity == null) return
                            // The bitmap is set before the back press, so it is already stored on
                            // the activity when this screen is left.
                            bitmaps!!.bitmap = cropped
                            activity!!.onBackPressed()
                        }

                    }, object : SaveCallback {
                        override fun onSuccess(outputUri: Uri) {

                        }

                        override fun onError(e: Throwable) {
                            if (activity != null) {
                                Toast.makeText(activity!!, activity!!.resources.getString(R.string.there_was_an_error), Toast.LENGTH_SHORT).show()
                            }
                        }
                    })
                }

            })
        }
        return view
    }

    companion object {

        private val ARG_PARAM1 = "param1"

        fun newInstance(uri: Uri): ImageCropFragment {
            val fragment = ImageCropFragment()
            val args = Bundle()
            args.putParcelable(ARG_PARAM1, uri)
            fragment.arguments = args
            return fragment
        }
    }


}
